// Stand-in for Google Play services (location): the transitions carried by the intent sent to a
// transition request's PendingIntent. They travel as one int[] extra named
// "com.google.android.gms.location.ActivityTransitionResult": activity type, then transition type,
// for each event, oldest first.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult {
    private static final String EXTRA = "com.google.android.gms.location.ActivityTransitionResult";
    private final List<ActivityTransitionEvent> events;

    ActivityTransitionResult(List<ActivityTransitionEvent> events) {
        this.events = events;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() { return events; }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) { return null; }
        int[] flat = intent.getIntArrayExtra(EXTRA);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i + 1 < flat.length; i += 2) {
            events.add(new ActivityTransitionEvent(flat[i], flat[i + 1]));
        }
        return new ActivityTransitionResult(events);
    }

    void writeTo(Intent intent) {
        int[] flat = new int[events.size() * 2];
        for (int i = 0; i < events.size(); i++) {
            flat[i * 2] = events.get(i).getActivityType();
            flat[i * 2 + 1] = events.get(i).getTransitionType();
        }
        intent.putExtra(EXTRA, flat);
    }
}
