/*
 * Exercises MainActivity's main screen: map balloons, tracking status, the device chips and group
 * menu, group actions and the drawer. Tests seed server state through TestPhone.api and
 * TestPhone.report, open the activity, then poll with waitFor because map and group data arrive
 * after the screen is shown. The package-private static helpers open, text and
 * serverSeesTrackingOff are also used by MainPermissionsTest, so changing them affects both
 * classes. balloons reads marker titles by reflection on private fields of MapSurface and Marker,
 * so it depends on those field names.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.MapSurface;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.chip.Chip;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.groups.GroupCreateActivity;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteCreateActivity;
import org.quatanor.android.keleshtracker.obd2.TestOBD2;
import org.quatanor.android.keleshtracker.settings.SettingsActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static MainActivity open(Intent intent) throws Exception {
        // Launches the activity through TestPhone and returns the created instance.
        return TestPhone.<MainActivity>launch(intent).get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names on the balloons drawn on the map, sorted. */
    @SuppressWarnings("unchecked")
    static String balloons(MainActivity activity) {
        try {
            // Both fragments are found by their layout ids, so a renamed id fails here with a
            // NullPointerException.
            TrackerMapFragment map = (TrackerMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainMap);
            MapSurface surface = (MapSurface) map.getChildFragmentManager().findFragmentById(R.id.mapContainer).getView();
            // The marker list and titles are private fields; renaming either surfaces as an
            // AssertionError at run time, not a compile error.
            Field markers = MapSurface.class.getDeclaredField("markers");
            Field title = Marker.class.getDeclaredField("title");
            markers.setAccessible(true);
            title.setAccessible(true);
            List<String> names = new ArrayList<>();
            for (Marker marker : (List<Marker>) markers.get(surface))
                if (title.get(marker) != null) names.add((String) title.get(marker));
            // Sorted so checks do not depend on drawing order, giving for example "[Ann, Me]".
            Collections.sort(names);
            return names.toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int createGroup(String owner, String name) throws Exception {
        // anyoneCanInvite "0" leaves inviting to the owner, which the Club case in the
        // group-actions test relies on.
        return TestPhone.api("action", "groupCreate", "unique_id", owner, "name", name, "anyoneCanInvite", "0")
                .getJSONObject("group_data").getInt("id");
    }

    /**
     * Returns the invite code as the given member sees it, or null if that member's list lacks the
     * group.
     */
    static String invite(String member, int group) throws Exception {
        JSONArray groups = TestPhone.api("action", "groupsList", "unique_id", member).getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++)
            if (groups.getJSONObject(i).getInt("group_id") == group) return groups.getJSONObject(i).getString("invite");
        return null;
    }

    static void join(String phone, int group, String owner) throws Exception {
        // Uses the owner's invite, so the owner must already see the group in its list.
        TestPhone.api("action", "groupJoin", "unique_id", phone, "group_id", "" + group, "invite", invite(owner, group));
    }

    private static void pickFromGroupMenu(MainActivity activity, int index) {
        activity.findViewById(R.id.chipGroup).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Runs the item's action directly instead of clicking the popup.
        menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String sharedText(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The text sits in the intent wrapped inside the chooser, not in the chooser itself.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void openingTheAppShowsBalloonsStatusAndNotification() throws Exception {
        TestPhone.api("action", "pairDevice", "unique_id", TestPhone.ME, "code", "ADA-1234");
        TestPhone.api("action", "pairDevice", "unique_id", "phone-ann", "code", "ADA-5678");
        TestPhone.report(TestPhone.ME, "Me", 51.5, -0.12);
        // last_upload set 5 * 60 * 1000 = 300000 ms in the past reads "Last sent 5 minutes ago".
        prefs.edit().putLong("last_upload", System.currentTimeMillis() - 5 * 60 * 1000).commit();
        // The notificationMessage extra fills the notification card.
        MainActivity activity = open(TestPhone.launcher().putExtra("notificationMessage", "Meet at noon"));
        // Only "[Me]": the own-devices chip is checked at start and phone-ann has not reported
        // yet.
        TestPhone.waitFor(() -> balloons(activity).equals("[Me]"));

        assertEquals("Tracking: Mixed", text(activity, R.id.statusTitle));
        assertEquals("Last sent 5 minutes ago", text(activity, R.id.statusLine));
        assertEquals("Mixed · 1 minute", text(activity, R.id.settingsSummary));
        assertTrue(((Chip) activity.findViewById(R.id.chipMine)).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notificationCard).getVisibility());
        assertEquals("Meet at noon", text(activity, R.id.notificationMessage));
        assertEquals(View.GONE, activity.findViewById(R.id.obd2TestButton).getVisibility());
        prefs.edit().putLong("last_upload", System.currentTimeMillis()).commit();
        // The status line follows the preference right after the commit, without a reload.
        assertEquals("Last sent just now", text(activity, R.id.statusLine));

        // A paired phone that reports later shows up with the next refresh, a minute on.
        TestPhone.report("phone-ann", "Ann", 48.85, 2.35);
        // Fifty seconds bring no change, then ten more reach the one-minute refresh that adds Ann;
        // settle rules out a reply that is merely late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        TestPhone.settle();
        assertEquals("[Me]", balloons(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestPhone.waitFor(() -> balloons(activity).equals("[Ann, Me]"));
    }

    static boolean serverSeesTrackingOff() {
        try {
            // Asks with group_id "0" and reads the first entry's lu_time; a value ending in
            // "tracking off" marks a stopped tracker.
            return TestPhone.api("action", "getLocations", "unique_id", TestPhone.ME, "group_id", "0")
                    .getJSONArray("user_data").getJSONObject(0).getString("lu_time").endsWith("tracking off");
        } catch (Exception e) {
            // Turns checked exceptions into an AssertionError so the method can serve as a waitFor
            // condition.
            throw new AssertionError(e);
        }
    }

    @Test
    public void trackingSwitchStoresReportsAndStartsOrStopsTheService() throws Exception {
        TestPhone.report(TestPhone.ME, "Me", 51.5, -0.12);
        MainActivity activity = open(TestPhone.launcher());
        View trackingSwitch = activity.findViewById(R.id.trackingSwitch);

        // Tracking starts on; one click stores false, stops MyService and tells the server.
        trackingSwitch.performClick();
        assertFalse(prefs.getBoolean("tracker_enabled", true));
        assertEquals("Tracking is off", text(activity, R.id.statusTitle));
        assertEquals("Stopped by you", text(activity, R.id.statusLine));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        TestPhone.waitFor(MainScreenTest::serverSeesTrackingOff);

        // Clears recorded starts so getNextStartedService returns the start caused by the second
        // click.
        shadowOf(app).clearStartedServices();
        trackingSwitch.performClick();
        assertTrue(prefs.getBoolean("tracker_enabled", false));
        assertEquals("Tracking: Mixed", text(activity, R.id.statusTitle));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        TestPhone.waitFor(() -> !serverSeesTrackingOff());
    }

    @Test
    public void chipsAndGroupMenuChooseTheDevicesOnTheMap() throws Exception {
        // Bob joins Hikers and this phone joins Club, so "All" shows three devices while Hikers
        // shows Bob and Me.
        int hikers = createGroup(TestPhone.ME, "Hikers");
        int club = createGroup("phone-carl", "Club");
        join("phone-bob", hikers, TestPhone.ME);
        join(TestPhone.ME, club, "phone-carl");
        TestPhone.report(TestPhone.ME, "Me", 51.5, -0.12);
        TestPhone.report("phone-bob", "Bob", 48.85, 2.35);
        TestPhone.report("phone-carl", "Carl", 52.52, 13.4);
        MainActivity activity = open(TestPhone.launcher());
        TestPhone.waitFor(() -> balloons(activity).equals("[Me]"));

        activity.findViewById(R.id.chipAll).performClick();
        TestPhone.waitFor(() -> balloons(activity).equals("[Bob, Carl, Me]"));

        activity.findViewById(R.id.chipGroup).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // One item per joined group, then Create group last.
        assertEquals(3, menu.size());
        assertEquals("Hikers", menu.getItem(0).getTitle().toString());
        assertEquals("Club", menu.getItem(1).getTitle().toString());
        assertEquals("Create group", menu.getItem(2).getTitle().toString());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Chip chipGroup = activity.findViewById(R.id.chipGroup);
        assertEquals("Hikers", chipGroup.getText().toString());
        assertTrue(chipGroup.isChecked());
        TestPhone.waitFor(() -> balloons(activity).equals("[Bob, Me]"));

        // The choice is remembered the next time the app opens.
        MainActivity again = open(TestPhone.launcher());
        TestPhone.waitFor(() -> balloons(again).equals("[Bob, Me]"));
        assertEquals("Hikers", ((Chip) again.findViewById(R.id.chipGroup)).getText().toString());
        assertTrue(((Chip) again.findViewById(R.id.chipGroup)).isChecked());

        again.findViewById(R.id.chipGroup).performClick();
        // Selects Create group by its id rather than its position.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_group_create, 0);
        assertEquals(GroupCreateActivity.class.getName(), started(again));
    }

    @Test
    public void groupActionsEditLeaveInviteAndShareApp() throws Exception {
        int hikers = createGroup(TestPhone.ME, "Hikers");
        int club = createGroup("phone-carl", "Club");
        join(TestPhone.ME, club, "phone-carl");
        // Seeds the stored selection directly: device_list -2 with selected_group makes the screen
        // open on Hikers.
        prefs.edit().putInt("device_list", -2).putInt("selected_group", hikers).commit();
        MainActivity activity = open(TestPhone.launcher());
        // The group section appears only after the group details have loaded.
        TestPhone.waitFor(() -> activity.findViewById(R.id.groupSection).getVisibility() == View.VISIBLE);

        assertEquals("Hikers", text(activity, R.id.groupName));
        assertEquals("You can invite others to this group", text(activity, R.id.groupLine));
        activity.findViewById(R.id.groupEditButton).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupCreateActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(hikers, edit.getIntExtra("group_id", 0));
        activity.findViewById(R.id.drawerInvite).performClick();
        // The shared link carries the group id and the owner's invite code from the server.
        assertEquals("https://groupmap.example/join-group?group_id=" + hikers + "&invite=" + invite(TestPhone.ME, hikers),
                sharedText(activity));

        // In a group of someone else's, without an invite: no edit, no invite.
        pickFromGroupMenu(activity, 1);
        assertEquals("Club", text(activity, R.id.groupName));
        assertEquals(View.GONE, activity.findViewById(R.id.groupEditButton).getVisibility());
        activity.findViewById(R.id.drawerInvite).performClick();
        // Without invite rights a toast replaces the share sheet.
        assertEquals("Only the owner can invite to this group", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.groupLeaveButton).performClick();
        AlertDialog leave = latestDialog();
        assertEquals("Leave group \"Club\"", ((TextView) leave.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        leave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving hides the group section once the server confirms.
        TestPhone.waitFor(() -> activity.findViewById(R.id.groupSection).getVisibility() == View.GONE);
        // The chip falls back to its plain label, and only Hikers is left in the list on the
        // server.
        assertEquals("Group", ((Chip) activity.findViewById(R.id.chipGroup)).getText().toString());
        assertEquals(1, TestPhone.api("action", "groupsList", "unique_id", TestPhone.ME).getJSONArray("groups").length());

        activity.findViewById(R.id.drawerShareApp).performClick();
        AlertDialog share = latestDialog();
        assertEquals("https://groupmap.example/app", ((TextView) share.findViewById(R.id.shareAppUrl)).getText().toString());
        // The QR image must have been drawn into the dialog.
        assertNotNull(((ImageView) share.findViewById(R.id.shareAppQr)).getDrawable());
        share.findViewById(R.id.shareAppShare).performClick();
        assertEquals("https://groupmap.example/app", sharedText(activity));
        share.findViewById(R.id.shareAppCopy).performClick();
        assertEquals("https://groupmap.example/app",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerOpensSearchScreensUpdateCheckAndObd2Test() throws Exception {
        // obd2_enable shows the OBD2 test button, which is GONE otherwise, as the first test
        // checks.
        prefs.edit().putBoolean("obd2_enable", true).commit();
        MainActivity activity = open(TestPhone.launcher());

        activity.findViewById(R.id.drawerSearch).performClick();
        // Idling runs the posted change that hides the top overlay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.topOverlay).getVisibility());

        activity.findViewById(R.id.drawerShareLocation).performClick();
        assertEquals(MyLocation2Activity.class.getName(), started(activity));
        activity.findViewById(R.id.drawerMapNote).performClick();
        assertEquals(MapNoteCreateActivity.class.getName(), started(activity));
        activity.findViewById(R.id.drawerSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.obd2TestButton).getVisibility());
        activity.findViewById(R.id.obd2TestButton).performClick();
        assertEquals(TestOBD2.class.getName(), started(activity));

        activity.findViewById(R.id.drawerCheckUpdate).performClick();
        AlertDialog update = latestDialog();
        TextView message = update.findViewById(android.R.id.message);
        // The update check ends after the dialog is shown, so its message is polled.
        TestPhone.waitFor(() -> message.getText().toString().equals("You have the latest version."));
    }
}
