/*
 * Drives the app's screens under Robolectric against the shared test server. Each test launches
 * activities through TestPhone.launch, clicks their views, and then pumps the main looper with
 * TestPhone.waitFor until the background calls post their results. A few tests switch ANDROID_ID
 * to play a second phone. Server state is set up and checked with direct API calls through the
 * helpers at the bottom (createGroup, groups, notes). The private fix helper feeds location fixes
 * with a given accuracy to the share-location screen.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.Chip;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.groups.GroupCreateActivity;
import org.quatanor.android.keleshtracker.groups.JoinGroupActivity;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteCreateActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Groups (create, edit, join by link), the map note editor and sharing the location. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The same Robolectric application for the whole test; TestPhone.setUp writes its ANDROID_ID
     * and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    @Test
    public void createdGroupIsSelectedAndTheSharedInviteLinkJoinsIt() throws Exception {
        ActivityController<MainActivity> main = TestPhone.launch(TestPhone.launcher());
        MainActivity activity = main.get();
        // Lets the calls made at startup finish before the group chip is used.
        TestPhone.settle();
        Chip chip = activity.findViewById(R.id.chipGroup);
        chip.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly, as a tap on the "create group" item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_group_create));
        // The main screen started the form for a result; that intent is launched here as a
        // separate activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        GroupCreateActivity form = TestPhone.<GroupCreateActivity>launch(started.intent).get();
        ((EditText) form.findViewById(R.id.groupNameEdit)).setText("Hikers");
        form.findViewById(R.id.createGroupButton).performClick();
        TestPhone.waitFor(form::isFinishing);
        // Pausing, delivering the form's result code and intent, and resuming copies how the main
        // screen returns from the form.
        main.pause();
        shadowOf(activity).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        main.resume();
        TestPhone.waitFor(() -> "Hikers".contentEquals(chip.getText()));
        assertTrue(chip.isChecked());
        JSONObject group = groups(TestPhone.ME).getJSONObject(0);
        // The creator's row in groupsList is expected to carry owner 1.
        assertEquals(1, group.getInt("owner"));

        // the invite shared from the drawer, opened on a friend's phone
        activity.findViewById(R.id.drawerInvite).performClick();
        // The drawer starts a chooser, and the share intent with the link text is inside it as
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = shared.getStringExtra(Intent.EXTRA_TEXT);
        // From here the app acts as the phone "phone-bob", so the join is made as another user.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-bob");
        // Recorded so that waitForDialog waits for a new dialog, not one left from the main
        // screen.
        Dialog before = ShadowDialog.getLatestDialog();
        JoinGroupActivity join = openLink(link);
        AlertDialog dialog = waitForDialog(before);
        assertEquals("Join the group \"Hikers\"? Its members will see where this phone is.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.waitFor(join::isFinishing);
        assertEquals("You joined Hikers", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
        // Joining also selects the new group in the preferences that the main screen reads.
        assertEquals(group.getInt("group_id"), PreferenceManager.getDefaultSharedPreferences(app).getInt("selected_group", 0));
        assertEquals("Hikers", groups("phone-bob").getJSONObject(0).getString("name"));
    }

    @Test
    public void joinLinksThatAreWrongRefusedOrAlreadyJoined() throws Exception {
        int id = createGroup("phone-ann", "Family");
        String invite = groups("phone-ann").getJSONObject(0).getString("invite");
        // The invite is left off so the loop can add a wrong one or the real one.
        String link = "https://groupmap.example/join-group?group_id=" + id + "&invite=";

        // Both a wrong invite and a link without group_id must close the screen with the same
        // toast.
        for (String wrong : new String[] {link + "nope", "https://groupmap.example/join-group?invite=" + invite}) {
            JoinGroupActivity join = openLink(wrong);
            TestPhone.waitFor(join::isFinishing);
            assertEquals("This invite cannot be used", ShadowToast.getTextOfLatestToast());
        }

        JoinGroupActivity join = openLink(link + invite);
        // The negative button declines, and ME must still be in no group afterwards.
        waitForDialog(null).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestPhone.waitFor(join::isFinishing);
        assertEquals("You did not join Family", ShadowToast.getTextOfLatestToast());
        assertEquals(0, groups(TestPhone.ME).length());

        // ME joins through the API first, so the next link finds it already a member.
        TestPhone.api("action", "groupJoin", "unique_id", TestPhone.ME, "group_id", "" + id, "invite", invite);
        Dialog before = ShadowDialog.getLatestDialog();
        join = openLink(link + invite);
        TestPhone.waitFor(join::isFinishing);
        assertEquals("You are already in Family", ShadowToast.getTextOfLatestToast());
        // The latest dialog is unchanged, which shows that no confirmation was shown for a group
        // already joined.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(join).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editingAGroupLoadsItAndSavesOnlyForTheOwner() throws Exception {
        int mine = createGroup(TestPhone.ME, "Old");
        // edit waits until the form has loaded the group, so the name field holds the stored name.
        GroupCreateActivity form = edit(mine);
        assertEquals("Old", ((EditText) form.findViewById(R.id.groupNameEdit)).getText().toString());
        ((EditText) form.findViewById(R.id.groupNameEdit)).setText("New");
        form.findViewById(R.id.createGroupButton).performClick();
        TestPhone.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The result carries the edited group's id as "group_id".
        assertEquals(mine, shadowOf(form).getResultIntent().getIntExtra("group_id", 0));
        JSONObject saved = groups(TestPhone.ME).getJSONObject(0);
        assertEquals("New", saved.getString("name"));
        // The group was created with anyoneCanInvite "0", and saving the new name keeps open at 0.
        assertEquals(0, saved.getInt("open"));

        int anns = createGroup("phone-ann", "Ann's");
        TestPhone.api("action", "groupJoin", "unique_id", TestPhone.ME, "group_id", "" + anns,
                "invite", groups("phone-ann").getJSONObject(0).getString("invite"));
        // ME is a member but not the owner of Ann's group, so the save must be refused.
        form = edit(anns);
        ((EditText) form.findViewById(R.id.groupNameEdit)).setText("Mine now");
        form.findViewById(R.id.createGroupButton).performClick();
        TestPhone.waitFor(form::isFinishing);
        assertEquals("The group could not be saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        // Ann's group keeps its name on the server.
        assertEquals("Ann's", groups("phone-ann").getJSONObject(0).getString("name"));
    }

    @Test
    public void mapNoteIsSavedAtTheCurrentLocationForTheGivenGroup() throws Exception {
        int hikers = createGroup(TestPhone.ME, "Hikers");
        MapNoteCreateActivity form = TestPhone.<MapNoteCreateActivity>launch(
                new Intent(app, MapNoteCreateActivity.class).putExtra("groupId", hikers)).get();
        Spinner groups = form.findViewById(R.id.groups);
        // The wait ends once the groups list has loaded, giving Hikers and one other entry.
        TestPhone.waitFor(() -> groups.getCount() == 2);
        assertEquals("Hikers", groups.getSelectedItem().toString());
        View save = form.findViewById(R.id.saveMapNote);
        // Save stays disabled until a location is known; TestPhone.fix then supplies one.
        assertFalse(save.isEnabled());
        TestPhone.fix(48.1, 11.5);
        TestPhone.waitFor(save::isEnabled);
        ((EditText) form.findViewById(R.id.mapNoteTitle)).setText("Summit");
        ((EditText) form.findViewById(R.id.mapNoteText)).setText("Tea here");
        save.performClick();
        TestPhone.waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JSONObject note = notes().getJSONObject(0);
        assertEquals("Summit", note.getString("title"));
        assertEquals("Tea here", note.getString("text"));
        assertEquals("Hikers", note.getString("group"));
        assertEquals("note", note.getString("type"));
        // The note is stored at the GPS fix, not at a given position.
        assertEquals(48.1, note.getDouble("latitude"), 1e-9);
    }

    @Test
    public void checkpointsNeedAGroupAndANoteWithoutLocationCloses() throws Exception {
        // Coordinates in the intent give the form a location, so save can be enabled without a GPS
        // fix.
        Intent here = new Intent(app, MapNoteCreateActivity.class).putExtra("latitude", 1.5).putExtra("longitude", 2.5);
        MapNoteCreateActivity form = TestPhone.<MapNoteCreateActivity>launch(here).get();
        View save = form.findViewById(R.id.saveMapNote);
        TestPhone.waitFor(save::isEnabled);
        ((Spinner) form.findViewById(R.id.pointType)).setSelection(1);
        // Runs the spinner's selection listener, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.noGroup).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.expire).getVisibility());
        // With no group to choose, the form shows the noGroup notice, hides the expiry field and
        // keeps save disabled.
        assertFalse(save.isEnabled());

        createGroup(TestPhone.ME, "Hikers");
        // A copy of the intent, so the earlier launch does not change the one reused here.
        form = TestPhone.<MapNoteCreateActivity>launch(new Intent(here)).get();
        Spinner groups = form.findViewById(R.id.groups);
        TestPhone.waitFor(() -> groups.getCount() == 2);
        ((Spinner) form.findViewById(R.id.pointType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a checkpoint shrinks the group list from two entries to the one real group.
        assertEquals(1, groups.getCount());
        assertEquals("Hikers", groups.getSelectedItem().toString());
        form.findViewById(R.id.saveMapNote).performClick();
        TestPhone.waitFor(form::isFinishing);
        JSONObject checkpoint = notes().getJSONObject(0);
        assertEquals("checkpoint", checkpoint.getString("type"));
        // The server returns the longitude under "longtitude".
        assertEquals(2.5, checkpoint.getDouble("longtitude"), 1e-9);

        // With location permissions denied and no coordinates in the intent, the form has no
        // location at all.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        form = TestPhone.<MapNoteCreateActivity>launch(new Intent(app, MapNoteCreateActivity.class)).get();
        // The form finishes during launch, with no wait needed.
        assertTrue(form.isFinishing());
        assertEquals("No location is known yet for the note", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLocationAveragesFixesByAccuracyAndSharesCopiesAndResets() throws Exception {
        MyLocation2Activity screen = TestPhone.<MyLocation2Activity>launch(new Intent(app, MyLocation2Activity.class)).get();
        TextView averaged = screen.findViewById(R.id.averagedPosition);
        // Share and copy stay disabled until the first fix arrives.
        assertFalse(screen.findViewById(R.id.shareButton).isEnabled() || screen.findViewById(R.id.copyButton).isEnabled());
        fix(10.0, 20.0, 5);
        assertTrue(screen.findViewById(R.id.shareButton).isEnabled() && screen.findViewById(R.id.copyButton).isEnabled());
        fix(10.5, 20.5, 10);
        // 10.1 matches weighting each fix by 1/accuracy²: (10 × 4 + 10.5 × 1) / 5 = 10.1.
        assertEquals("10.10000° N\n20.10000° E", averaged.getText().toString());
        assertEquals("Average of 2 fixes", ((TextView) screen.findViewById(R.id.averagedDetails)).getText().toString());

        screen.findViewById(R.id.formatMinutes).performClick();
        // Degrees and minutes: 0.1° is 6′.
        assertEquals("10° 6.0000′ N\n20° 6.0000′ E", averaged.getText().toString());
        screen.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text adds a map link with six decimals of the averaged position.
        assertEquals("My location: 10° 6.0000′ N, 20° 6.0000′ E\nhttps://maps.google.com/?q=10.100000,20.100000",
                share.getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.copyButton).performClick();
        assertEquals(share.getStringExtra(Intent.EXTRA_TEXT),
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // The clipboard must hold exactly the shared text.
        assertEquals("Location copied", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.resetButton).performClick();
        fix(-33.5, -70.25, 8);
        // Reset drops the earlier fixes. Negative values print as S and W, and 0.5° and 0.25° give
        // 30′ and 15′.
        assertEquals("33° 30.0000′ S\n70° 15.0000′ W", averaged.getText().toString());
        assertEquals("Average of 1 fix", ((TextView) screen.findViewById(R.id.averagedDetails)).getText().toString());
    }

    /**
     * Advances the main looper's clock by a second before each fix, so successive fixes carry
     * later time stamps. The idle afterwards runs the listener callbacks, so the screen is updated
     * when this returns.
     */
    private void fix(double latitude, double longitude, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A VIEW intent with the link, resolved through the manifest by TestPhone.launch, as a link
     * tapped in a browser would open.
     */
    private JoinGroupActivity openLink(String link) throws Exception {
        return TestPhone.<JoinGroupActivity>launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }

    /**
     * Waits for a dialog that differs from before and is showing; the cast expects the app's
     * AlertDialog.
     */
    private static AlertDialog waitForDialog(Dialog before) throws InterruptedException {
        TestPhone.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private GroupCreateActivity edit(int groupId) throws Exception {
        GroupCreateActivity form = TestPhone.<GroupCreateActivity>launch(
                new Intent(app, GroupCreateActivity.class).putExtra("group_id", groupId)).get();
        // The button is enabled only once the group has loaded, so the fields are filled before
        // the test reads them.
        TestPhone.waitFor(form.findViewById(R.id.createGroupButton)::isEnabled);
        return form;
    }

    /**
     * Creates the group on the server as the given phone and returns the new id from group_data.
     */
    private static int createGroup(String owner, String name) throws Exception {
        return TestPhone.api("action", "groupCreate", "unique_id", owner, "name", name, "anyoneCanInvite", "0")
                .getJSONObject("group_data").getInt("id");
    }

    /**
     * Lists the groups the given phone belongs to, as the server answers.
     */
    private static JSONArray groups(String phone) throws Exception {
        return TestPhone.api("action", "groupsList", "unique_id", phone).getJSONArray("groups");
    }

    private static JSONArray notes() throws Exception {
        // Reads the map notes that getLocations returns to ME with group_id "-1".
        return TestPhone.api("action", "getLocations", "unique_id", TestPhone.ME, "group_id", "-1")
                .getJSONArray("map_note_data");
    }
}
