/*
 * Keeps the tracking service alive by reacting to system broadcasts and to an hourly alarm it
 * schedules to itself. Low battery can stop tracking and record VALUE_STOPPED_ON_BATT_LOW in
 * tracker_stopped_because. Battery okay, or a later restart that finds the battery above half,
 * clears that reason and turns tracking back on. Most other events end in restartAndSetupAlarm,
 * which starts the service, uploads queued data and re-arms the alarm, so each alarm schedules the
 * next.
 */
package org.quatanor.android.keleshtracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.settings.AppSettings;

/* this receiver ensures, that the service does not stop,
   in situations, where a system task has the intention to stop it
 */

public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        //every received broadcast is logged, with the battery level next to it
        Diag.log(context, action == null ? "watchdog alarm"
                : "system: " + action.substring(action.lastIndexOf('.') + 1)
                        + ", battery " + Diag.batteryPercent(context) + "%");
        // The alarm intent built in setupAlarm names only this class and carries no action, so it
        // arrives on this branch.
        if (action == null) {
            Log.e("kelesh-tracker", "MyReceiver.onReceive action is null");
            restartAndSetupAlarm(context, sharedPrefs);
        }
        else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            Log.e("kelesh-tracker", "MyReceiver.onReceive BOOT_COMPLETE");
            restartAndSetupAlarm(context, sharedPrefs);
        }
        else if (action.equals("android.intent.action.BATTERY_LOW")) {
            Log.e("kelesh-tracker", "MyReceiver.onReceive ACTION_BATTERY_LOW");
            // Acts only when stop_on_battery_low is on, with the resource value as the default.
            if (sharedPrefs.getBoolean("stop_on_battery_low", context.getResources().getBoolean(R.bool.default_stop_on_battery_low))) {
                MyService.stop(context);
                // The service's receiver goes with it: battery okay must still reach this class.
                ContextCompat.registerReceiver(context.getApplicationContext(), new MyReceiver(),
                        new IntentFilter(Intent.ACTION_BATTERY_OKAY), ContextCompat.RECEIVER_NOT_EXPORTED);
                SharedPreferences.Editor ed = sharedPrefs.edit();
                // Reason 1 marks a battery stop, so only stops of this kind are resumed on
                // BATTERY_OKAY.
                ed.putInt("tracker_stopped_because", AppSettings.VALUE_STOPPED_ON_BATT_LOW);    // battery low
                ed.putBoolean("tracker_enabled", false);
                ed.apply();
                ApiClient.reportTracking(context, false);
            }
        }
        else if (action.equals("android.intent.action.BATTERY_OKAY")) {
            Log.e("kelesh-tracker", "MyReceiver.onReceive ACTION_BATTERY_OK");
            if (sharedPrefs.getInt("tracker_stopped_because", 0) == AppSettings.VALUE_STOPPED_ON_BATT_LOW) {
                // tracker has been stopped since battery low, resume
                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putBoolean("tracker_enabled", true);
                ed.remove("tracker_stopped_because");
                // commit writes synchronously, so the enabled flag is stored before
                // MyService.start is called.
                ed.commit();
                ApiClient.reportTracking(context, true);
                MyService.start(context);
            }
        }
        else if (action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
            Log.e("kelesh-tracker", "MyReceiver.onReceive POWER_CONNECTED");
            // Both plug and unplug restart the service; the mixed precision mode in
            // MyLocationListener.start depends on the charging state.
            MyService.restart(context);
        }
        else if (action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
            Log.e("kelesh-tracker", "MyReceiver.onReceive POWER_DISCONNECTED");
            MyService.restart(context);
        }
        else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            //the app has been updated: let the updater know, then get the service running again
            Updater.installed(context);
            restartAndSetupAlarm(context, sharedPrefs);
        }
        else {
            Log.e("kelesh-tracker", "Unknown MyReceiver.onReceive: " + action);
            // Any other broadcast is handled like the watchdog alarm.
            restartAndSetupAlarm(context, sharedPrefs);
        }
    }

    private void restartAndSetupAlarm(Context context, SharedPreferences sharedPrefs) {
        if (sharedPrefs.getInt("tracker_stopped_because", 0) == AppSettings.VALUE_STOPPED_ON_BATT_LOW) {
            // tracker has been stopped since battery low, check if battery level is okay again
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float batteryPct = level / (float) scale;
            if (batteryPct > 0.5) {
                Log.e("kelesh-tracker", "Enabling tracker because battery is >50%");
                SharedPreferences.Editor ed = sharedPrefs.edit();
                ed.putBoolean("tracker_enabled", true);
                ed.remove("tracker_stopped_because");
                ed.commit();
                ApiClient.reportTracking(context, true);
            }
        }
        // The service is started whether or not tracking was re-enabled above.
        MyService.start(context);
        // A uploadGap above zero sends the queue at once; otherwise uploadWaiting runs, labelled
        // as the hourly check.
        if (MyService.uploadGap() > 0) {
            MyService.uploadQueue(context);
        } else {
            MyService.uploadWaiting(context, "hourly check");
        }
        setupAlarm(context);
    }

    /**
     * FLAG_CANCEL_CURRENT and the cancel call replace any earlier watchdog, and the alarm fires
     * once, so every delivery must re-arm it through restartAndSetupAlarm.
     */
    public static void setupAlarm(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, MyReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(
                                 context,
                                                   0,
                                                   i,
                   PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        mgr.cancel(pi);
        //hourly watchdog alarm, delivered back to this receiver
        mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MyService.HOUR, pi);
    }

}
