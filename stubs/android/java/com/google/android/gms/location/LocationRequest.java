// Stand-in for Google Play services (location): a request for fused location updates.
package com.google.android.gms.location;

public final class LocationRequest {
    final int priority;
    final long interval;
    final long minInterval;
    final long maxDelay;
    final long duration;

    private LocationRequest(Builder builder) {
        priority = builder.priority;
        interval = builder.interval;
        minInterval = builder.minInterval < 0 ? builder.interval : builder.minInterval;
        maxDelay = builder.maxDelay;
        duration = builder.duration;
    }

    public static final class Builder {
        private final int priority;
        private final long interval;
        private long minInterval = -1;
        private long maxDelay;
        private long duration = Long.MAX_VALUE;

        /**
         * Neither the priority nor the interval is checked here, while Play services' builder
         * rejects a negative interval with IllegalArgumentException.
         */
        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.interval = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) { minInterval = millis; return this; }
        public Builder setMaxUpdateDelayMillis(long millis) { maxDelay = millis; return this; }
        public Builder setDurationMillis(long millis) { duration = millis; return this; }
        // The fused provider may hold back a first rough fix; this stand-in never does.
        public Builder setWaitForAccurateLocation(boolean wait) { return this; }

        public LocationRequest build() { return new LocationRequest(this); }
    }
}
