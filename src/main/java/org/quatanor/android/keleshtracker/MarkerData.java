/*
 * Holds one tracked position parsed from a JSON object, with accessors and a few derived display
 * values. All parsing happens once in the constructor, which also sets own by comparing the
 * record's unique_id with the caller's id.
 */
package org.quatanor.android.keleshtracker;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerData {
    private String username;
    private Boolean own = false;
    private double latitude;
    private double longitude;
    private String unique_id;
    private String updated_at;
    private double speed;
    private String luTime;
    private double bearing;
    private String battery_level;
    public boolean spread;
    public int markerHashCode;
    public int balloonWidth;
    public int balloonHeight;

    /**
     * A JSONException stops parsing at the first missing or mistyped required key and is
     * swallowed. Fields read before it keep their values, and later ones stay null, false or zero.
     * my_uid must not be null.
     */
    public MarkerData (JSONObject markerObject, String my_uid  ) {
        try {
            username = markerObject.getString("username");
            latitude = markerObject.getDouble("latitude");
            longitude = markerObject.getDouble("longtitude");
            unique_id = markerObject.getString("unique_id");
            // Ignores case, so ids differing only in letter case still mark the marker as the
            // user's own.
            if (my_uid.equalsIgnoreCase(unique_id)) own = true;
            updated_at = markerObject.getString("updated_at");
            speed = markerObject.getDouble("speed");
            luTime = markerObject.getString("lu_time");
            bearing = markerObject.getDouble("bearing");
            //battery level may be missing
            battery_level = markerObject.optString("battery_level", "");
        }
        catch (JSONException ignored) {}
    }

    public String username() {
        return username;
    }
    public Boolean own() {
        return own;
    }
    public double latitude() {
        return latitude;
    }
    public double longitude() {
        return longitude;
    }
    public String unique_id() {
        return unique_id;
    }
    public String updated_at()
    {
        return updated_at;
    }
    /**
     * Drops the first 11 characters of updated_at; a shorter value throws
     * StringIndexOutOfBoundsException.
     */
    public String updated_at_short() {
        return updated_at().substring(11);
    }
    public double speed() {
        return speed;
    }
    /**
     * Multiplies by 3.6, so 5 m/s gives 18 km/h.
     */
    public double speed_kmph() {
        return speed * 3.6;   // m/s to km/h
    }
    public String luTime() {
        return luTime;
    }
    public double bearing() {
        return bearing;
    }
    //empty when the value isn't known
    public String batteryLevel() {
        return battery_level == null ? "" : battery_level;
    }
}
