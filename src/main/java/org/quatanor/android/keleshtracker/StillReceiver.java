/*
 * Handles activity-recognition transition broadcasts and mirrors the latest one into the shared
 * MyService.still flag, calling MyService.stillChanged only when that flag actually flips.
 */
package org.quatanor.android.keleshtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

public class StillReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that carry no transition result are ignored.
        if (!ActivityTransitionResult.hasResult(intent)) {
            return;
        }
        List<ActivityTransitionEvent> events = ActivityTransitionResult.extractResult(intent).getTransitionEvents();
        if (events.isEmpty()) {
            return;
        }
        // Only the latest transition counts
        ActivityTransitionEvent event = events.get(events.size() - 1);
        // Any other event, such as leaving STILL or entering walking, counts as moving.
        boolean still = event.getActivityType() == DetectedActivity.STILL && event.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER;
        Log.e("kelesh-tracker", "StillReceiver: still=" + still);
        Diag.log(context, "activity recognition: " + (still ? "still" : "moving"));
        // Repeated broadcasts of the same state leave the flag alone and trigger no stillChanged
        // call.
        if (still != MyService.still) {
            MyService.still = still;
            MyService.stillChanged(context);
        }
    }
}
