/*
 * Checks how MainActivity asks for runtime permissions, reports why tracking is stopped and turns
 * it back on, with Robolectric playing the system's part. answer() replies to the activity's
 * request: it checks the request code, reads the names from the started REQUEST_PERMISSIONS intent
 * and returns one result for all of them. dialog(), message() and ok() read and confirm the latest
 * AlertDialog, and ok() idles the main looper so whatever the activity posts in reply has run
 * before the next check. The preference keys tracker_enabled and tracker_stopped_because seed the
 * stopped states the screen must show.
 */
package org.quatanor.android.keleshtracker;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quatanor.android.keleshtracker.MainScreenTest.open;
import static org.quatanor.android.keleshtracker.MainScreenTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainPermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The system's permission screen answers the app's request; returns what was asked. */
    private static String answer(MainActivity activity, int requestCode, int result) {
        // Request codes seen here: 1 for location, 2 for notifications, 3 for background location,
        // 4 for physical activity.
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Taking the request out of the started-activity queue means a later
        // getNextStartedActivity sees only what came after it.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every name gets the same result, so coarse and fine location are granted or refused
        // together.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Replying through receiveResult runs the activity's result callback as the real
        // permission screen would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Returned as Arrays.toString so tests compare with strings built the same way, in the
        // order requested.
        return Arrays.toString(names);
    }

    private static AlertDialog dialog(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // alertTitle is the AppCompat title view; a dialog without a title would fail here with a
        // NullPointerException.
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the activity's reaction, such as its next request, happen before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedLocationStopsTrackingUntilGranted() throws Exception {
        TestPhone.report(TestPhone.ME, "Me", 51.5, -0.12);
        // With location denied at launch, the screen shows the stopped state at once and the
        // server is told tracking is off.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        MainActivity activity = open(TestPhone.launcher());
        // Coarse before fine, the order the activity requests them in.
        String location = Arrays.toString(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION});
        assertEquals("Tracking is off", text(activity, R.id.statusTitle));
        assertEquals("Stopped: no location permission", text(activity, R.id.statusLine));
        TestPhone.waitFor(MainScreenTest::serverSeesTrackingOff);

        // Refused: nothing more is asked; switching on asks again and stays off.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertEquals(location, answer(activity, 1, PERMISSION_DENIED));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // No further request or settings screen follows a refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.trackingSwitch).performClick();
        // Switching on without permission leaves the switch unchecked and the stop reason
        // unchanged.
        assertFalse(((Checkable) activity.findViewById(R.id.trackingSwitch)).isChecked());
        assertEquals("Stopped: no location permission", text(activity, R.id.statusLine));

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Clears earlier starts, so the next started service is the one this grant causes.
        shadowOf(app).clearStartedServices();
        // The switch asked again; this time it is granted.
        assertEquals(location, answer(activity, 1, PERMISSION_GRANTED));
        assertEquals("Tracking: Mixed", text(activity, R.id.statusTitle));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestPhone.waitFor(() -> !MainScreenTest.serverSeesTrackingOff());
        // Once tracking is on, the battery prompt follows.
        dialog("Battery use");
    }

    @Test
    public void aManualStopOutlastsAGrantedPermission() throws Exception {
        // Tracking disabled with stop reason 0 is the stopped-by-you state, which a later grant
        // must not undo.
        prefs.edit().putBoolean("tracker_enabled", false).putInt("tracker_stopped_because", 0).commit();
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        MainActivity activity = open(TestPhone.launcher());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        answer(activity, 1, PERMISSION_GRANTED);
        assertEquals("Tracking is off", text(activity, R.id.statusTitle));
        assertEquals("Stopped by you", text(activity, R.id.statusLine));
    }

    @Test
    public void permissionChainAsksOneAtATimeAndLaterSendsToSettings() throws Exception {
        // With slow_when_still on, the chain also asks for physical activity after background
        // location.
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION);
        prefs.edit().putBoolean("slow_when_still", true).commit();
        MainActivity activity = open(TestPhone.launcher());
        // Location is not denied here, and the first request seen is code 2, notifications alone.
        assertEquals("[" + POST_NOTIFICATIONS + "]", answer(activity, 2, PERMISSION_DENIED));

        // Background location comes with an explanation dialog first; the request appears only
        // after OK.
        AlertDialog background = dialog("Location all the time");
        assertEquals("To keep tracking while the app is closed, choose \"Allow all the time\" on the next screen.",
                message(background));
        ok(background);
        assertEquals("[" + ACCESS_BACKGROUND_LOCATION + "]", answer(activity, 3, PERMISSION_DENIED));
        ok(dialog("Physical activity"));
        assertEquals("[" + ACTIVITY_RECOGNITION + "]", answer(activity, 4, PERMISSION_DENIED));
        ok(dialog("Battery use"));
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + app.getPackageName(), battery.getDataString());

        // Next time: background location through the app's settings page, activity not asked again.
        MainActivity again = open(TestPhone.launcher());
        // Notifications are asked again with code 2.
        answer(again, 2, PERMISSION_DENIED);
        background = dialog("Location all the time");
        assertEquals("To keep tracking while the app is closed, open the app settings and allow location access \"All the time\".",
                message(background));
        ok(background);
        // Physical activity is not asked again; the chain goes straight to the battery prompt.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(again).getNextStartedActivity().getAction());
        dialog("Battery use");
    }

    @Test
    public void stopReasonsShowAndLocationBackOnResumes() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Both providers off counts as location off for the activity.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = open(TestPhone.launcher());
        assertEquals("Stopped because location is off", text(activity, R.id.statusLine));
        AlertDialog off = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location is switched off on this phone.", message(off));
        // Filtering shown dialogs by message proves the location-off dialog appeared only once
        // during launch.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && message((AlertDialog) d).equals(message(off))).count());   // asked once
        ok(off);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Coming back from location settings with the network provider on is enough to resume
        // tracking and store tracker_enabled.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals("Tracking: Mixed", text(activity, R.id.statusTitle));
        assertTrue(prefs.getBoolean("tracker_enabled", false));

        // Stopped for a low battery: shown, not resumed, and no battery prompt while off.
        prefs.edit().putBoolean("tracker_enabled", false).putInt("tracker_stopped_because", 1).commit();
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity battery = open(TestPhone.launcher());
        assertEquals("Stopped because the battery was low", text(battery, R.id.statusLine));
        assertFalse(((Checkable) battery.findViewById(R.id.trackingSwitch)).isChecked());
        // Same dialog count: no battery or location prompt while tracking is off for this reason.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
