// Stand-in for Google Play services (location): the transitions a PendingIntent is sent for.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
    final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    boolean wants(int activityType, int transitionType) {
        for (ActivityTransition t : transitions) {
            if (t.activityType == activityType && t.transitionType == transitionType) { return true; }
        }
        return false;
    }
}
