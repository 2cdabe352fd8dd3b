/*
 * Holds one map marker read from a server JSON object, with its position, texts, group, type and a
 * deletable flag. The position and type accessors let callers tell checkpoints from notes and
 * place them.
 */
package org.quatanor.android.keleshtracker.mapnotes;

import org.json.JSONException;
import org.json.JSONObject;

public class MapNoteData {
    public static final String TYPE_NOTE = "note";
    public static final String TYPE_CHECKPOINT = "checkpoint";

    public int id;
    public String owner;
    public double latitude;
    public double longitude;
    public String title;
    public String text;
    public String group;
    public String type;
    public boolean deletable;
    public int markerHashCode;

    /**
     * Required keys are read first, so if one is missing the exception is logged and that field
     * and all later ones keep their Java defaults; timezoneId is not read.
     */
    public MapNoteData(JSONObject marker, String timezoneId) {
        try {
            id = marker.getInt("id");
            owner = marker.getString("username");
            latitude = marker.getDouble("latitude");
            longitude = marker.getDouble("longtitude");
            title = marker.getString("title");
            text = marker.getString("text");
            group = marker.optString("group", "");
            type = marker.optString("type", TYPE_NOTE);
            // Only a value of exactly 1 makes the marker deletable, and a missing key counts as 0.
            deletable = marker.optInt("deletable", 0) == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isCheckpoint() {
        return TYPE_CHECKPOINT.equals(type);
    }

    public double latitude() {
        return latitude;
    }

    public double longitude() {
        return longitude;
    }
}
