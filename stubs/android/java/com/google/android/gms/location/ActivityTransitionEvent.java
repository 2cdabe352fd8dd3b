// Stand-in for Google Play services (location): one detected transition.
package com.google.android.gms.location;

/**
 * Unlike the Play services class, this stub event carries no elapsed-realtime timestamp and cannot
 * be built outside its package.
 */
public class ActivityTransitionEvent {
    private final int activityType;
    private final int transitionType;

    ActivityTransitionEvent(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public int getActivityType() { return activityType; }
    public int getTransitionType() { return transitionType; }
}
