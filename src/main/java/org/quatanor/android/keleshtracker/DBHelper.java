package org.quatanor.android.keleshtracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;

import org.quatanor.android.keleshtracker.api.ApiClient;
import org.json.JSONObject;

/**
 * Local queue of recorded locations. A row is deleted once the server has accepted it, so the
 * table only holds locations not yet uploaded.
 */
public class DBHelper extends SQLiteOpenHelper {

    private final Context context;
    private static final String DATABASE_NAME = "LOCATION";
    private static final int DATABASE_VERSION = 3;
    private static final String LOCATION_TABLE_NAME = "location_log";
    private static final String LOCATION_TABLE_CREATE =
            "CREATE TABLE " + LOCATION_TABLE_NAME + " ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, ts LONG, accuracy FLOAT, altitude DOUBLE, " +
                    "latitude DOUBLE, longtitude DOUBLE, speed FLOAT, hidden INT, extra TEXT, " +
                    "synced INT DEFAULT 0);";
    private static final String LOCATION_TABLE_INDEX_CREATE =
            "CREATE INDEX synced ON " + LOCATION_TABLE_NAME + " (synced)";

    /** A location counts as still waiting while it has not been sent (0) or while its
        last send attempt (timestamp stored as synced) is older than this, so a location
        is not sent again while a request for it may still be in flight. */
    private static final long RESEND_AFTER = 10 * 60 * 1000L;
    /**
     * synced holds 0 (never sent) or the time in ms of the last send attempt.
     */
    private static final String WAITING = "synced = 0 OR synced < ?";

    /** Start of the current upload run (0 = none). One run at a time, so two uploads
        triggered a moment apart cannot both send the same locations. Also updated for
        each location sent. */
    private static long runningSince;

    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(LOCATION_TABLE_CREATE);
        /* index for the waiting-locations queries */
        db.execSQL(LOCATION_TABLE_INDEX_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops the table, so locations not yet sent are lost.
        db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE_NAME);
        onCreate(db);
    }

    /**
     * With sync false, the location is sent right away on its own (count -1), outside any upload
     * run. With sync true, it only waits for the next run.
     */
    public void logLocation(Location location, String unique_id, String username, Boolean hidden, String extra, boolean sync) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ts", location.getTime());
        values.put("accuracy", location.getAccuracy());
        values.put("altitude", location.getAltitude());
        values.put("latitude", location.getLatitude());
        values.put("longtitude", location.getLongitude());
        values.put("speed", location.getSpeed());
        values.put("synced", 0);
        values.put("hidden", (hidden) ? 1 : 0);
        values.put("extra", extra);
        if (!sync) {
            // Stamping the send time keeps this row out of WAITING for RESEND_AFTER, so an upload
            // run started meanwhile does not send it a second time.
            values.put("synced", System.currentTimeMillis());
        }

        // This is the new row id, or -1 when the insert fails.
        long rowId = db.insert(LOCATION_TABLE_NAME, null, values);
        db.close();
        if (!sync) {
            sync(rowId, location, unique_id, username, hidden, extra, -1);
        }
    }

    public int countWaiting() {
        SQLiteDatabase db = getReadableDatabase();
        int count = (int) DatabaseUtils.queryNumEntries(db, LOCATION_TABLE_NAME, WAITING, waitingArgs());
        db.close();
        return count;
    }

    private static String[] waitingArgs() {
        // Cutoff for stale attempts, e.g. now 1,000,000,000 gives 999,400,000; a row with synced
        // 999,500,000 is still treated as in flight.
        return new String[]{String.valueOf(System.currentTimeMillis() - RESEND_AFTER)};
    }

    /** Sends all waiting locations to the server, oldest first, one run at a time. */
    public void syncAll(String unique_id, String username, String reason) {
        long now = System.currentTimeMillis();
        synchronized (DBHelper.class) {
            /* A run older than RESEND_AFTER counts as stuck, a fresh upload trigger
                then starts a new run. */
            if (runningSince == 0 || (now - runningSince) >= RESEND_AFTER) {
                runningSince = now;
            } else {
                return;
            }
        }
        int waiting = countWaiting();
        if (waiting == 0) {
            // Releases the run at once, so the next trigger is not blocked for RESEND_AFTER.
            ended();
            return;
        }
        Diag.log(context, "uploading " + waiting + " waiting locations, oldest first ("
                + reason + ")");
        sendNext(unique_id, username, 0);
    }

    private static synchronized void ended() {
        runningSince = 0;
    }

    /* Takes the oldest waiting location, marks it as being sent (synced = now) and
        sends it; when that works, the next one follows. */
    private void sendNext(String unique_id, String username, int count) {
        String where;
        String[] args;
        SQLiteDatabase db = this.getWritableDatabase();
        // Reading the oldest waiting row and marking it as being sent happen in one transaction.
        db.beginTransaction();
        Cursor cursor = null;
        long id = -1;
        Location location = null;
        boolean hidden = false;
        String extra = null;

        try {
            cursor = db.query(LOCATION_TABLE_NAME,
                    null, WAITING, waitingArgs(),
                    null, null, "id ASC", "1");
            if (cursor.moveToFirst()) {
                location = new Location("fromDB");
                location.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("ts")));
                location.setAccuracy(cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));
                location.setAltitude(cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")));
                location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longtitude")));
                location.setSpeed(cursor.getFloat(cursor.getColumnIndexOrThrow("speed")));
                hidden = (cursor.getInt(cursor.getColumnIndexOrThrow("hidden")) == 1);
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));

                ContentValues values = new ContentValues();
                values.put("synced", System.currentTimeMillis());
                where = "id=?";
                args = new String[]{String.valueOf(id)};
                db.update(LOCATION_TABLE_NAME, values, where, args);
            }
            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
            db.close();
        }
        if (location == null) {
            /* nothing left waiting, the run ends */
            Diag.log(context, "all waiting locations sent (" + count + ")");
            ended();
            return;
        }
        synchronized (DBHelper.class) {
            // Refreshed for each location, so a long run that keeps progressing is never taken as
            // stuck. Only a stall longer than RESEND_AFTER lets a new run start.
            runningSince = System.currentTimeMillis();
        }
        sync(id, location, unique_id, username, hidden, extra, count);
    }

    private void sync(long id, Location location, String unique_id, String username, Boolean hidden, String extra, int count) {

        new ApiClient(context).saveLocation(new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int code, JSONObject data) {
                // Whole minutes, e.g. 150,000 ms gives 2; the age is only logged from 2 minutes
                // on.
                long age = (System.currentTimeMillis() - location.getTime()) / 60000;
                Diag.log(context, "sent location " + id
                        + (age >= 2 ? ", recorded " + age + " min ago" : ""));
                // The row is deleted before sendNext queries again, so the next query cannot
                // return the same row.
                setSynced(id);
                /* time of the last successful upload */
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong("last_upload", System.currentTimeMillis()).apply();
                // count -1 marks a single send from logLocation; it never continues a run.
                if (count >= 0) {
                    /* the same run sends the next one */
                    sendNext(unique_id, username, count + 1);
                } else if (countWaiting() > 0) {
                    /* sending a fresh location works again while others are waiting,
                        start an upload run for those */
                    MyService.uploadWaiting(context, "an upload worked");
                }
            }

            @Override
            public void OnCallFailed(int code) {
                // Resetting to 0 makes the row waiting again at once, instead of after
                // RESEND_AFTER.
                setWaiting(id);
                if (count >= 0) {
                    // A failure ends the run; the rest waits for the next trigger. A failed single
                    // send leaves a running run alone.
                    ended();
                    Diag.log(context, "sending location " + id + " FAILED, stopped after "
                            + count + " sent, " + countWaiting() + " still waiting");
                } else {
                    Diag.log(context, "sending location " + id + " FAILED, "
                            + countWaiting() + " waiting now");
                }
            }
        }, location, unique_id, username, hidden, id, extra);
    }

    /** The location has been received by the server, remove it from the table. */
    private void setSynced(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where = "id=?";
        String[] args = new String[]{String.valueOf(id)};
        db.delete(LOCATION_TABLE_NAME, where, args);
        db.close();
    }

    /** Sending failed, the location is waiting to be sent again later. */
    private void setWaiting(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("synced", 0);
        String where = "id=?";
        String[] args = new String[]{String.valueOf(id)};
        db.update(LOCATION_TABLE_NAME, values, where, args);
        db.close();
    }
}
