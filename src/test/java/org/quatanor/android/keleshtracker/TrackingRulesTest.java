/*
 * Robolectric tests of the tracking rules that sit below the service: the DBHelper upload queue,
 * MyService's upload gap and point saving, PlayServicesLocationHelper's GPS boost, rough-location
 * filtering and location lock, and the Diag log with its shared report. Each test starts from
 * TestPhone.setUp and resetStatics, so tracking state left in statics by an earlier test cannot
 * leak in, and it sets MyService's identity statics before calling in. Server state is checked
 * with points(), which asks the test server for this phone's track. Local state is checked with
 * saved(), which reads location_log rows directly. Several helpers are package-visible statics
 * that TrackingTest reuses.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    /**
     * One minute in milliseconds, used for timestamps and upload gaps; for example 30 * MIN is
     * 1,800,000.
     */
    private static final long MIN = 60000;
    private Application app;
    private SharedPreferences prefs;
    private DBHelper db;

    @Before
    public void setUp() throws Exception {
        // The returned server handle is not kept here; only UpdaterTest uses it.
        TestPhone.setUp();
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        db = new DBHelper(app);
        // The phone id set here is the same one points() asks the server about, so uploaded points
        // are counted for this phone.
        MyService.unique_id = TestPhone.ME;
        MyService.username = "Me";
        MyService.syncFrequency = 60;
    }

    @After
    public void tearDown() throws Exception {
        resetStatics();
    }

    /** The app keeps its tracking state in statics that outlive a test. */
    static void resetStatics() throws Exception {
        MyService.still = false;
        MyService.restartNeeded = false;
        MyService.locPrecision = null;
        setStatic(MyService.class, "lastUpload", 0L);
        setStatic(DBHelper.class, "runningSince", 0L);
        // Each of the helper's three timing statics is cleared by name; a name that no longer
        // exists throws NoSuchFieldException and fails setUp.
        for (String name : new String[]{"lastSavedTime", "lastGoodFixTime", "lastFailedBoost"})
            setStatic(PlayServicesLocationHelper.class, name, 0L);
        // FileProvider keeps the first test's cache directory
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /**
     * Sets a static field of any access by reflection: the instance argument is null because the
     * field is static, and a boxed value such as 0L is unwrapped into a long field.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** How many points of this phone's track the server holds. */
    static int points() {
        // A request failure becomes an unchecked AssertionError, so this can be called inside
        // lambdas and assertions without a throws clause; a reply without track_data counts as
        // zero points.
        try {
            JSONArray track = TestPhone.api("action", "getTrack", "unique_id", TestPhone.ME,
                    "requester", TestPhone.ME, "group_id", "0").optJSONArray("track_data");
            return track == null ? 0 : track.length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shared file behind a report uri (cache-path "exports" in file_paths.xml). */
    static String read(Uri uri) throws Exception {
        // The authority must be the package name plus .fileprovider; the uri path, leading slash
        // included, such as /exports/name, is resolved under the cache directory and read whole as
        // UTF-8.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".fileprovider", uri.getAuthority());
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(),
                uri.getPath()).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds a GPS-provider location with the given accuracy in meters and wall-clock time; the
     * elapsed-realtime stamp is always the current clock, whatever time is passed in.
     */
    private static Location fix(double lat, double lon, float accuracy, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Wraps one location in the fused-provider result type that the helper's onLocationResult
     * takes.
     */
    private static LocationResult result(Location fix) {
        return LocationResult.create(Collections.singletonList(fix));
    }

    /** Rows of the local queue as "lat,lon" (or the extra column), oldest first. */
    private List<String> saved(String columns) {
        // With one column, each row is read as a string; with two, both are read as doubles and
        // joined, so latitude 2 and longitude 2 come out as 2.0,2.0. The column list is pasted
        // into the SQL text, and ordering by id gives insertion order.
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase sql = db.getReadableDatabase();
             Cursor c = sql.rawQuery("SELECT " + columns + " FROM location_log ORDER BY id", null)) {
            while (c.moveToNext())
                rows.add(c.getColumnCount() == 1 ? c.getString(0) : c.getDouble(0) + "," + c.getDouble(1));
        }
        return rows;
    }

    /**
     * Gives every queued row the same synced time, so a test can age send attempts; the first test
     * shows that countWaiting depends on how old this stamp is.
     */
    private void stampAll(long synced) {
        ContentValues values = new ContentValues();
        values.put("synced", synced);
        try (SQLiteDatabase sql = db.getWritableDatabase()) {
            sql.update("location_log", values, null, null);
        }
    }

    /**
     * Counts the GPS listeners on the shadow LocationManager; the boost test compares this count
     * against the value taken right after start().
     */
    private int gpsListeners() {
        return shadowOf(app.getSystemService(LocationManager.class))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void uploadQueueWaitsResendsAfterTenMinutesAndRunsOneAtATime() throws Exception {
        long now = System.currentTimeMillis();
        // a single send the server refuses (no id) waits again at once
        db.logLocation(fix(1, 1, 5, now), "", "Me", false, "{}", false);
        // The send runs off the test thread, so the count is polled rather than asserted at once.
        TestPhone.waitFor(() -> db.countWaiting() == 1);
        // With the last argument true, the row is only queued, so the count is two at once,
        // without waiting.
        db.logLocation(fix(2, 2, 5, now + 1), TestPhone.ME, "Me", false, "{}", true);
        assertEquals(2, db.countWaiting());

        // a second run is refused while the first (failing) one is sending
        db.syncAll("", "Me", "test");
        db.syncAll(TestPhone.ME, "Me", "test");
        // Lets the background runs finish before the server and the queue are checked; neither
        // point arrived.
        TestPhone.settle();
        assertEquals(0, points());
        assertEquals(2, db.countWaiting());

        // a send attempt under ten minutes old is in flight, an older one is sent again
        stampAll(now - 5 * MIN);
        // Both rows now carry a recent send stamp, so neither counts as waiting; at eleven minutes
        // old, both count again.
        assertEquals(0, db.countWaiting());
        stampAll(now - 11 * MIN);
        assertEquals(2, db.countWaiting());

        // a run stuck for more than ten minutes no longer blocks; a single send that works
        // starts a run for the waiting ones
        setStatic(DBHelper.class, "runningSince", now - 11 * MIN);
        db.logLocation(fix(3, 3, 5, now + 2), TestPhone.ME, "Me", false, "{}", false);
        // Three points: the two that were waiting plus the new one; afterwards the local queue is
        // empty.
        TestPhone.waitFor(() -> points() == 3);
        TestPhone.waitFor(() -> saved("id").isEmpty());
    }

    @Test
    public void uploadGapBatchesPointsAndPointsCarryTheAppVersion() throws Exception {
        // The gap between uploads follows the precision setting: zero for high, 30 minutes for
        // powersave, and 60 minutes with still set on top of powersave.
        MyService.locPrecision = "high";
        assertEquals(0, MyService.uploadGap());
        MyService.locPrecision = "powersave";
        assertEquals(30 * MIN, MyService.uploadGap());
        MyService.still = true;
        assertEquals(60 * MIN, MyService.uploadGap());

        long now = System.currentTimeMillis();
        // Setting lastUpload 59 minutes back keeps it inside the 60-minute gap, so these three
        // saves only queue.
        setStatic(MyService.class, "lastUpload", now - 59 * MIN);
        MyService.saveLocation(app, db, fix(1, 1, 5, now), TestPhone.ME, null);
        MyService.saveLocation(app, db, fix(2, 2, 5, now + 1), TestPhone.ME,
                "{\"batteryState\":{\"battery_level\":\"0.45\"},\"appVersion\":\"1.0\"}");
        MyService.saveLocation(app, db, fix(3, 3, 5, now + 2), TestPhone.ME, "not json");
        assertEquals(3, db.countWaiting());
        // The extra column gains appVersion and appVersionCode. A null extra becomes an object
        // with just those two. A JSON object gets its appVersion overwritten in place and the code
        // appended. Text that is not JSON is stored unchanged.
        assertEquals("[{\"appVersion\":\"3.20\",\"appVersionCode\":120}, "
                + "{\"batteryState\":{\"battery_level\":\"0.45\"},\"appVersion\":\"3.20\",\"appVersionCode\":120}, "
                + "not json]", saved("extra").toString());
        TestPhone.settle();
        assertEquals(0, points());

        // the hour is over: the next queued point sends the whole batch
        setStatic(MyService.class, "lastUpload", now - 61 * MIN);
        // The fourth save, made with an empty extra, sends it together with the three queued
        // points, four in all.
        MyService.saveLocation(app, db, fix(4, 4, 5, now + 3), TestPhone.ME, "");
        TestPhone.waitFor(() -> points() == 4);
    }

    @Test
    public void gpsBoostEndsOnAGoodFixOrTimesOutAndBacksOff() throws Exception {
        // still keeps saved points in the queue, where they can be read
        MyService.locPrecision = "high";
        MyService.still = true;
        setStatic(MyService.class, "lastUpload", System.currentTimeMillis());
        PlayServicesLocationHelper helper = new PlayServicesLocationHelper(app);
        helper.start();
        // The baseline: GPS listeners held outside any boost.
        int own = gpsListeners();
        long t = System.currentTimeMillis();

        // An 80 m reading is not saved. It starts a boost, which shows up as one extra GPS
        // listener.
        helper.onLocationResult(result(fix(1, 1, 80, t)));
        assertEquals(Collections.emptyList(), saved("latitude, longtitude"));
        assertEquals(own + 1, gpsListeners());
        // a good fix ends the boost, without a backoff
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(2, 2, 10, t + 1000));
        // The simulated location is delivered on the main looper, so the looper must be idled
        // before the count drops back and the 10 m reading appears as saved.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(own, gpsListeners());
        assertEquals("[2.0,2.0]", saved("latitude, longtitude").toString());

        // the next rough fix boosts again; after 90 s the best fix seen is saved
        helper.onLocationResult(result(fix(3, 3, 80, t + 2000)));
        // Two rough readings during a boost; neither is saved yet, so the queue still holds one
        // row.
        helper.onLocationResult(result(fix(4, 4, 60, t + 3000)));
        assertEquals(1, saved("id").size());
        // Idling 91 seconds passes the 90-second boost limit. The better of the two readings, 60 m
        // over 80 m, is saved, and the extra listener is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(own, gpsListeners());
        assertEquals("[2.0,2.0, 4.0,4.0]", saved("latitude, longtitude").toString());

        // that boost found nothing good: no new boost for a while, the rough fix is saved as it is
        helper.onLocationResult(result(fix(5, 5, 80, t + 4000)));
        // The count stays at the baseline, so no boost began.
        assertEquals(own, gpsListeners());
        assertEquals("[2.0,2.0, 4.0,4.0, 5.0,5.0]", saved("latitude, longtitude").toString());
    }

    @Test
    public void roughFixesAreSkippedWhileAGoodOneIsRecent() throws Exception {
        MyService.locPrecision = "powersave";
        setStatic(MyService.class, "lastUpload", System.currentTimeMillis());
        PlayServicesLocationHelper helper = new PlayServicesLocationHelper(app);
        helper.start();
        long t = System.currentTimeMillis();
        // Trace in powersave. The 300 m reading at t is saved, since nothing better exists. The 20
        // m reading at t+1 min is saved. The 300 m reading at t+20 min is skipped, because the
        // accurate one is 19 minutes old. The 300 m reading at t+32 min, 31 minutes after it, is
        // saved.
        helper.onLocationResult(result(fix(1, 1, 300, t)));
        helper.onLocationResult(result(fix(2, 2, 20, t + MIN)));
        helper.onLocationResult(result(fix(3, 3, 300, t + 20 * MIN)));
        helper.onLocationResult(result(fix(4, 4, 300, t + 32 * MIN)));
        assertEquals("[1.0,1.0, 2.0,2.0, 4.0,4.0]", saved("latitude, longtitude").toString());

        // other apps' fixes: a good one is taken, a rough one never
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The 300 m passive reading at t+80 min comes 40 minutes after the accurate one at t+40
        // min, past the 31 minutes at which an active rough reading was saved; it is still
        // refused.
        shadowOf(locationManager).simulateLocation(LocationManager.PASSIVE_PROVIDER, fix(5, 5, 20, t + 40 * MIN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        shadowOf(locationManager).simulateLocation(LocationManager.PASSIVE_PROVIDER, fix(6, 6, 300, t + 80 * MIN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1.0,1.0, 2.0,2.0, 4.0,4.0, 5.0,5.0]", saved("latitude, longtitude").toString());
    }

    @Test
    public void lockShiftsOrScattersTheSavedLocationAndResetClearsIt() throws Exception {
        MyService.locPrecision = "powersave";
        setStatic(MyService.class, "lastUpload", System.currentTimeMillis());
        PlayServicesLocationHelper helper = new PlayServicesLocationHelper(app);
        long t = System.currentTimeMillis();

        // 1: the first fix moves to the stored point, later ones keep that offset (mode 3)
        prefs.edit().putInt("lock_location", 1).putFloat("lock_location_lat", 10)
                .putFloat("lock_location_lng", 20).commit();
        // Each lock mode is written while the helper is stopped, then the helper is started again.
        helper.start();
        helper.onLocationResult(result(fix(50, 60, 5, t)));
        helper.onLocationResult(result(fix(51, 61, 5, t + 1)));
        // Worked offset: 50,60 is moved to 10,20, an offset of -40,-40, and 51,61 plus that offset
        // gives 11,21. Afterwards the mode is stored as 3.
        assertEquals("[10.0,20.0, 11.0,21.0]", saved("latitude, longtitude").toString());
        assertEquals(3, prefs.getInt("lock_location", 0));

        // 4: a random point near the stored one
        helper.stop();
        prefs.edit().putInt("lock_location", 4).putFloat("lock_location_lat", 10)
                .putFloat("lock_location_lng", 20).commit();
        helper.start();
        helper.onLocationResult(result(fix(50, 60, 5, t + 2)));
        // The third row must fall within 0.0025 degrees of the stored 10,20 on each axis, whatever
        // the real location was.
        String[] drift = saved("latitude, longtitude").get(2).split(",");
        assertEquals(10, Double.parseDouble(drift[0]), 0.0025);
        assertEquals(20, Double.parseDouble(drift[1]), 0.0025);

        // 5: the real fix again, the lock is cleared
        helper.stop();
        prefs.edit().putInt("lock_location", 5).commit();
        helper.start();
        helper.onLocationResult(result(fix(50, 60, 5, t + 3)));
        assertEquals("50.0,60.0", saved("latitude, longtitude").get(3));
        // Both the mode and the latitude read back as 0, not as the -1 defaults, so they are
        // written as zero rather than removed.
        assertEquals(0, prefs.getInt("lock_location", -1));
        assertEquals(0, prefs.getFloat("lock_location_lat", -1), 0);
    }

    @Test
    public void diagnosticsLogRotatesAtOneMegabyteAndTheReportKeepsOrder() throws Exception {
        prefs.edit().putBoolean("diagnostics_log", true).putString("location_precision", "high")
                .putString("kelesh_name", "Secret Name").commit();
        // With logging on but nothing written yet, report returns null.
        assertNull(Diag.report(app));
        Diag.log(app, "first line");
        File log = new File(app.getFilesDir(), "diagnostics.log");
        // Appending 1 MiB of zero bytes pushes the log past the rotation size. The next log call
        // then moves the whole file to diagnostics.old.log and starts a new file holding only the
        // new line.
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            out.write(new byte[1024 * 1024]);
        }
        Diag.log(app, "second line");
        assertTrue(log.length() < 1000);
        assertTrue(new File(app.getFilesDir(), "diagnostics.old.log").length() > 1024 * 1024);

        // With logging off, log writes nothing, but report still builds from both files.
        prefs.edit().putBoolean("diagnostics_log", false).commit();
        Diag.log(app, "not logged");
        Uri uri = Diag.report(app);
        String report = read(uri);
        // The report opens with a title, then the app version name and code. It includes
        // location_precision, leaves out the kelesh_name value, and puts the older file's lines
        // first.
        assertTrue(report.startsWith("Kelesh Tracker diagnostics\napp 3.20 (120)"));
        assertTrue(report.contains(" location_precision=high"));
        assertFalse(report.contains("Secret Name"));
        assertTrue(report.indexOf("first line") < report.indexOf("second line"));
        assertFalse(report.contains("not logged"));
    }
}
