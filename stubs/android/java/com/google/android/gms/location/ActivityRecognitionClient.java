// Stand-in for Google Play services (location): activity recognition from the accelerometer. The
// phone is STILL once its acceleration has stayed within STEADY of gravity for STILL_AFTER, and moving
// again at the first reading beyond it; each requested STILL transition is sent to the PendingIntent.
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Only the STILL activity is detected, from the accelerometer's magnitude alone, where Play
 * services reports several activity types such as walking, running or riding in a vehicle. Each
 * call returns an already completed Task with a null result, not one finished later by Play
 * services.
 */
public class ActivityRecognitionClient {
    private static final float STEADY = 0.5f; // m/s²
    private static final long STILL_AFTER = 60 * 1000; // milliseconds
    // Requests outlive the client, as in the Play services app.
    private static final Map<PendingIntent, Watcher> watchers = new HashMap<>();
    private final Context context;

    ActivityRecognitionClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent intent) {
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(
                Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no activity recognition permission");
        }
        removeActivityTransitionUpdates(intent);
        Watcher watcher = new Watcher(request, intent);
        watchers.put(intent, watcher);
        SensorManager sensors = context.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensors.registerListener(watcher, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent intent) {
        Watcher watcher = watchers.remove(intent);
        if (watcher != null) { context.getSystemService(SensorManager.class).unregisterListener(watcher); }
        return Tasks.forResult(null);
    }

    private class Watcher implements SensorEventListener {
        private final ActivityTransitionRequest request;
        private final PendingIntent intent;
        private long steadySince = -1;
        private boolean still;

        Watcher(ActivityTransitionRequest request, PendingIntent intent) {
            this.request = request;
            this.intent = intent;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] v = event.values;
            double acceleration = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
            long now = SystemClock.elapsedRealtime();
            if (Math.abs(acceleration - SensorManager.GRAVITY_EARTH) > STEADY) {
                steadySince = now;
                if (still) {
                    still = false;
                    send(ActivityTransition.ACTIVITY_TRANSITION_EXIT);
                }
            } else if (steadySince < 0) {
                steadySince = now;
            } else if (!still && now - steadySince >= STILL_AFTER) {
                still = true;
                send(ActivityTransition.ACTIVITY_TRANSITION_ENTER);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }

        private void send(int transition) {
            if (!request.wants(DetectedActivity.STILL, transition)) { return; }
            Intent fillIn = new Intent();
            new ActivityTransitionResult(Collections.singletonList(
                    new ActivityTransitionEvent(DetectedActivity.STILL, transition))).writeTo(fillIn);
            try {
                intent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeActivityTransitionUpdates(intent);
            }
        }
    }
}
