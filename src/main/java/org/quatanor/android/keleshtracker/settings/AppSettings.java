/*
 * Defines the shared string keys under which settings are stored, the integer codes stored under
 * some of them, and a fixed id allow-list. Other code reads and writes settings through these
 * constants so every part agrees on one key. knownDevices builds the allow-list, and isKnownDevice
 * tests an id against it.
 */
package org.quatanor.android.keleshtracker.settings;

import java.util.ArrayList;

public class AppSettings {
    public static final String KEY_USERNAME = "kelesh_name";
    public static final String KEY_LAST_UPLOAD = "last_upload";

    public static final String TRACKER_ENABLED = "tracker_enabled";
    /**
     * The stop-reason codes are not contiguous (2 is followed by 6), so compare against the named
     * constants instead of assuming a range.
     */
    public static final int VALUE_STOPPED_MANUALLY = 0;
    public static final int VALUE_STOPPED_ON_BATT_LOW = 1;
    public static final int VALUE_STOPPED_LOCATION_DISABLED = 2;
    public static final int VALUE_STOPPED_NO_LOC_PERM = 6;
    public static final String KEY_STOPPED_BECAUSE = "tracker_stopped_because";

    public static final String KEY_DIAGNOSTICS = "diagnostics_log";

    public static final String KEY_OBD2_ENABLE = "obd2_enable";
    public static final String KEY_OBD2_BLUETOOTH = "obd2_bluetooth_address";

    // Offline tiles
    public static final String KEY_OFFLINE_RADIUS = "offline_radius";
    public static final String KEY_TILE_STORAGE = "tile_storage_limit";
    public static final String KEY_MAP_TYPE = "map_type"; // map style

    // Location privacy
    public static final String KEY_LOCATION_HIDDEN = "location_hidden";
    public static final String KEY_LOCATION_INTERVAL = "location_interval";
    public static final String KEY_LOCATION_PRECISION = "location_precision";
    public static final String KEY_LOCATION_RETENTION = "location_retention";

    // Stop tracking when battery is low
    public static final String KEY_STOP_ON_BATTERY_LOW = "stop_on_battery_low";

    public static final String KEY_SLOW_WHEN_STILL = "slow_when_still";

    public static final String KEY_SESSION = "session";

    public static final String KEY_FULL_SYNC_ONLY_ON_WIFI = "full_sync_only_on_wifi";

    // Lock location state
    public static final String LOCK_LOCATION = "lock_location";
    public static final String LOCK_LOCATION_LAT = "lock_location_lat";
    public static final String LOCK_LOCATION_LNG = "lock_location_lng";

    public static final String SETTINGS_RESET = "settings_reset";

    public static final String GROUP_ID = "group_id";
    public static final String SELECTED_GROUP ="selected_group";
    public static final String DEVICE_LIST = "device_list";

    /**
     * Lock states use the values 0, 1, 3, 4 and 5, with 2 unused, so test by name rather than by
     * ordering or arithmetic.
     */
    public static final int LOCK_LOCATION_NONE = 0;
    public static final int LOCK_LOCATION_PREPARE_DRIFT = 1;
    public static final int LOCK_LOCATION_DRIFT = 3;
    public static final int LOCK_LOCATION_LOCK = 4;
    public static final int LOCK_LOCATION_CLEAR = 5;

    /**
     * A new list is built on every call, so a caller that modifies the returned list does not
     * affect later calls.
     */
    public static ArrayList<String> knownDevices(){
        ArrayList<String> list = new ArrayList<>();

        list.add("6d8c7bf6dcd0e523");
        list.add("2f324d06ae54bb5a");
        list.add("843c909996bfe94f");

        return list;
    }

    /**
     * ArrayList.contains compares with equals, so a match must be exact and case-sensitive; a null
     * id returns false because the list holds no null entry.
     */
    public static boolean isKnownDevice(String id){
        ArrayList<String> devices =  knownDevices();

        if (devices.contains(id))
            return true;

        else return false;
    }

}
