package org.quatanor.android.keleshtracker;

public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "org.quatanor.kelesh_tracker";

    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 120;

    public static final String VERSION_NAME = "3.20";

    public static final String API_URL = "https://tracker.example/api/v2";

    public static final String WEB_URL = "https://tracker.example";
}
