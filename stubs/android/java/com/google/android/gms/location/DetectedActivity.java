// Stand-in for Google Play services (location): kinds of activity.
package com.google.android.gms.location;

public class DetectedActivity {
    public static final int STILL = 3;
}
