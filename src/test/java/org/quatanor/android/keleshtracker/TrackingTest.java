/*
 * End-to-end Robolectric tests that drive MyService as Android would and check the results on the
 * test server: uploaded points, last-seen text and notifications. startTracking calls
 * MyService.start, takes the started-service intent from the shadow application, and creates and
 * starts the service with it. TestPhone.fix then feeds a location, and points() or lastSeen() poll
 * the server. Setup and teardown share TrackingRulesTest.resetStatics, so static tracking state is
 * cleared around each test. Other tests cover boot and battery broadcasts, the hourly watchdog
 * alarm, a refused foreground start, offline map prefetch, and the diagnostics report shared from
 * settings.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.quatanor.android.keleshtracker.TrackingRulesTest.points;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.maptiles.TileStore;
import org.quatanor.android.keleshtracker.settings.SettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        TrackingRulesTest.resetStatics();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        TrackingRulesTest.resetStatics();
    }

    /** Switches tracking on as the app does, then lets Android run the service it asked for. */
    private ServiceController<MyService> startTracking() {
        // Start flags 0 and start id 1 match a first delivery of the intent that start() asked
        // for.
        MyService.start(app);
        return Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads lu_time of the first user in the getLocations reply. The tests check whether it ends
     * in tracking off, so a location must be reported first or the array is empty.
     */
    private static String lastSeen() {
        try {
            return TestPhone.api("action", "getLocations", "unique_id", TestPhone.ME, "group_id", "0")
                    .getJSONArray("user_data").getJSONObject(0).getString("lu_time");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A sticky broadcast stays available to later registerReceiver calls with a null receiver, so
     * any later battery read sees this percent out of a scale of 100.
     */
    private void setBattery(int percent) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Consumes the next started-service intent and checks that it targets MyService; if none was
     * started, getComponent throws NullPointerException.
     */
    private Intent nextStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void serviceShowsItsNotificationAndSendsFusedFixes() throws Exception {
        // Checks the foreground notification text. Then one location reaches the server and
        // nothing is left in the local queue.
        MyService service = startTracking().get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Sharing your location", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TestPhone.fix(48.2, 16.37);
        TestPhone.waitFor(() -> points() == 1);
        assertEquals(0, new DBHelper(app).countWaiting());
    }

    @Test
    public void withoutPlayServicesPowersaveSendsBatchesAndWaitingOnesWhenTheNetworkWorks() throws Exception {
        // Without Play Services, in powersave: the first location is sent, and a second one 61
        // seconds later is only queued, because the 30-minute upload gap has not passed.
        prefs.edit().putBoolean("use_play_services", false).putString("location_precision", "powersave").commit();
        startTracking();
        TestPhone.fix(48.2, 16.37);
        TestPhone.waitFor(() -> points() == 1);
        idleFor(61);
        TestPhone.fix(48.3, 16.4);
        TestPhone.settle();
        assertEquals(1, points());
        assertEquals(1, new DBHelper(app).countWaiting());

        // connected without internet, then the internet works
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network first reports capabilities without VALIDATED, then with VALIDATED
        // added; the queued point is sent after the second report.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        TestPhone.waitFor(() -> points() == 2);
    }

    @Test
    public void stillPhoneSlowsTrackingDown() throws Exception {
        // Two accelerometer events a minute apart, with only gravity on z, describe a phone lying
        // flat. The service then asks for its own restart, and after that second start command the
        // next location is only queued.
        prefs.edit().putBoolean("slow_when_still", true).commit();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ServiceController<MyService> service = startTracking();
        TestPhone.fix(48.2, 16.37);
        TestPhone.waitFor(() -> points() == 1);

        // the phone lies on a table for a minute: activity recognition reports STILL
        for (int i = 0; i < 2; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, SensorManager.GRAVITY_EARTH}).setTimestamp(i).build());
            idleFor(61);
        }
        service.withIntent(nextStartedService()).startCommand(0, 2);
        TestPhone.fix(48.3, 16.4);
        TestPhone.settle();
        assertEquals(1, points());
        assertEquals(1, new DBHelper(app).countWaiting());
    }

    @Test
    public void bootStartsTrackingBatteryLowStopsItAndBatteryOkayResumesIt() throws Exception {
        // A reported location gives lastSeen a user entry to read.
        TestPhone.report(TestPhone.ME, "Me", 48.2, 16.37);
        Intent started = null;
        // Both boot completed and package replaced start MyService; the service is built from the
        // second intent.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
            started = nextStartedService();
        }
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);

        // Battery low stops the service, sets tracker_enabled to false and tells the server that
        // tracking is off.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("tracker_enabled", true));
        TestPhone.waitFor(() -> lastSeen().endsWith("tracking off"));
        service.destroy();   // as Android does on stopService, which takes the service's receiver along

        // Battery okay starts the service again, re-enables tracking, and the server's last-seen
        // text stops ending in tracking off.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService();
        assertTrue(prefs.getBoolean("tracker_enabled", false));
        TestPhone.waitFor(() -> !lastSeen().endsWith("tracking off"));
    }

    @Test
    public void hourlyWatchdogResumesTrackingStoppedForLowBatteryAboveHalf() throws Exception {
        // stopped earlier for low battery, and reported so
        TestPhone.report(TestPhone.ME, "Me", 48.2, 16.37);
        TestPhone.api("action", "setTracking", "unique_id", TestPhone.ME, "enabled", "0");
        prefs.edit().putBoolean("tracker_enabled", false).putInt("tracker_stopped_because", 1).commit();
        // At 30%, the boot broadcast starts nothing and tracking stays off; the watchdog alarm is
        // scheduled instead.
        setBattery(30);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(prefs.getBoolean("tracker_enabled", true));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
        // The alarm is expected one hour ahead, with a minute of leeway.
        assertEquals(System.currentTimeMillis() + 3600000, watchdog.triggerAtTime, 60000);
        // At 80%, above half, firing the alarm restarts tracking and leaves exactly one alarm
        // scheduled.
        setBattery(80);
        alarms.fireAlarm(watchdog);
        shadowOf(Looper.getMainLooper()).idle();
        nextStartedService();
        assertTrue(prefs.getBoolean("tracker_enabled", false));
        assertEquals(1, alarms.getScheduledAlarms().size());
        TestPhone.waitFor(() -> !lastSeen().endsWith("tracking off"));
    }

    @Test
    public void refusedForegroundStartShowsANotification() throws Exception {
        MyService.start(app);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, nextStartedService()).create();
        // startForeground throws during the start command; the service then posts the refused
        // notification and stops itself.
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);
        Notification refused = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(Notifications.ID_START_REFUSED);
        assertEquals("Tracking stopped", refused.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Web Mercator tile column; at zoom z there are 2^z columns. For example, lon 18.42 at zoom 1
     * gives floor(198.42 / 360 * 2) = 1.
     */
    private static int tileX(double lon, int zoom) {
        return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
    }

    /**
     * Web Mercator tile row, counted down from the north edge, so the southern bound gives the
     * larger y; lat -33.92 at zoom 1 gives floor(1.2007) = 1.
     */
    private static int tileY(double lat, int zoom) {
        double rad = Math.toRadians(lat);
        return (int) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (1 << zoom));
    }

    @Test
    public void newLocationPrefetchesTheOfflineMapArea() throws Exception {
        prefs.edit().putString("map_type", "bgmountains").putString("offline_radius", "1").commit();
        // the store of this test; the area is cached already but for the tile under the phone
        TrackingRulesTest.setStatic(TileStore.class, "instance", null);
        File dir = new File(app.getFilesDir(), "tiles/bgmountains");
        // dLat is 1 km over the 6371 km Earth radius, about 0.00899 degrees; dLon widens it by 1 /
        // cos(lat) to about 0.0108 degrees at this latitude.
        double lat = -33.92, lon = 18.42, dLat = Math.toDegrees(1 / 6371.0), dLon = dLat / Math.cos(Math.toRadians(lat));
        // Every tile from zoom 8 to 17 that covers the box is created empty; then the zoom-17 tile
        // under the phone is deleted, so only that one is missing.
        for (int z = 8; z <= 17; z++)
            for (int x = tileX(lon - dLon, z); x <= tileX(lon + dLon, z); x++) {
                new File(dir, z + "/" + x).mkdirs();
                for (int y = tileY(lat + dLat, z); y <= tileY(lat - dLat, z); y++)
                    new File(dir, z + "/" + x + "/" + y + ".png").createNewFile();
            }
        File under = new File(dir, "17/" + tileX(lon, 17) + "/" + tileY(lat, 17) + ".png");
        assertTrue(under.delete());

        startTracking();
        TestPhone.fix(lat, lon);
        // The area center is stored once the prefetch has run, and the deleted tile comes back
        // with content.
        TestPhone.waitFor(() -> prefs.contains("offline_area_lat"));
        assertEquals(lat, prefs.getFloat("offline_area_lat", 0), 1e-4);
        assertTrue(under.length() > 0);
    }

    @Test
    public void diagnosticsLogIsSharedFromSettings() throws Exception {
        // With logging on, tracking writes lines. The settings share item packs them into a
        // report: clicking it starts a chooser whose inner send intent streams the report uri.
        prefs.edit().putBoolean("diagnostics_log", true).commit();
        startTracking();
        TestPhone.fix(48.2, 16.37);
        TestPhone.waitFor(() -> points() == 1);

        SettingsActivity settings = TestPhone.<SettingsActivity>launch(new Intent(app, SettingsActivity.class)).get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("diagnostics_share").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String report = TrackingRulesTest.read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The report holds the service, tracking-mode and upload lines written during this test's
        // own run.
        assertTrue(report.contains("service created"));
        assertTrue(report.contains("tracking started: mode mixed"));
        assertTrue(report.contains("sent location 1"));
    }
}
