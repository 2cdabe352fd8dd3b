/*
 * Robolectric tests that drive SettingsActivity's preference screen the way a user would. Each
 * test opens the activity through TestPhone, clicks preferences by key, picks list items or
 * presses dialog buttons, and then checks summaries, saved preferences, started services and
 * activities, toasts, and server state read back through TestPhone.api. After every UI action the
 * helpers run the main looper idle so that posted work and new dialogs appear. resultOf waits
 * until a progress dialog's positive button is enabled before it reads the message. The Installer
 * shadow keeps the status receiver from a session commit, so the update test can send the
 * installer's answers itself.
 */
package org.quatanor.android.keleshtracker.settings;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.MyService;
import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.TestPhone;
import org.quatanor.android.keleshtracker.maptiles.TileStore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Returned by TestPhone.setUp; the push and update tests configure it.
     */
    private StubServer server;
    /**
     * activity and fragment are set only by open(), so click and the preference lookups need
     * open() to have run first.
     */
    private SettingsActivity activity;
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        server = TestPhone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void nameRegeneratesAndTrackingSettingsApply() throws Exception {
        open();
        AlertDialog d = click("kelesh_name");
        EditText edit = d.findViewById(android.R.id.edit);
        // After regeneration the name must be a first name from the raw list, directly followed by
        // a last name, followed by three digits.
        d.findViewById(R.id.regenerate_name).performClick();
        String name = edit.getText().toString();
        List<String> first = words(R.raw.first_names), last = words(R.raw.last_names);
        assertTrue(name, name.matches(".+\\d{3}") && first.stream().anyMatch(f -> name.startsWith(f)
                && last.contains(name.substring(f.length(), name.length() - 3))));
        press(d, BUTTON_POSITIVE);
        assertEquals(name, fragment.findPreference("kelesh_name").getSummary());

        d = click("location_precision");
        assertEquals("High\nGPS all the time", d.getListView().getAdapter().getItem(0).toString());
        // Clears the services started so far, so the service checked below is the one started by
        // this choice.
        shadowOf(app).clearStartedServices();
        choose(d, 0);
        assertEquals("High: GPS all the time\nHigher precision uses more battery.",
                fragment.findPreference("location_precision").getSummary().toString());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        choose(click("location_interval"), 3);
        assertEquals("Every 5 minutes", fragment.findPreference("location_interval").getSummary());
        // "Every 5 minutes" is stored as seconds, "300".
        assertEquals("300", prefs("location_interval"));
        assertNotNull(shadowOf(app).getNextStartedService());

        // Cleared first, so the assertion shows that the click set the flag.
        MyService.restartNeeded = false;
        fragment.findPreference("location_hidden").performClick();
        assertTrue(MyService.restartNeeded);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("location_hidden", false));

        // With the permission denied, the click must request it from the activity.
        shadowOf(app).denyPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        fragment.findPreference("slow_when_still").performClick();
        assertEquals(Manifest.permission.ACTIVITY_RECOGNITION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A point 30 hours old: kept under a 168-hour retention, but past the 1-day retention
        // chosen below, after which the server is expected to drop it.
        long old = System.currentTimeMillis() - 30 * 3600_000L;
        TestPhone.api("action", "addLocation", "unique_id", TestPhone.ME, "latitude", "1", "longitude", "2",
                "ts", "" + old, "retention_hours", "168");
        assertEquals(1, track().length());
        choose(click("location_retention"), 0);
        assertEquals("The server keeps your locations for 1 day",
                fragment.findPreference("location_retention").getSummary());
        TestPhone.waitFor(() -> track().length() == 0);

        // without an id for this phone the server refuses the change: the old value is back
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        choose(click("location_retention"), 2);
        TestPhone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The retention could not be changed", ShadowToast.getTextOfLatestToast());
        // The retention shown and saved stays at 24 hours, the value set before the refused
        // change.
        assertEquals("24", prefs("location_retention"));
    }

    @Test
    public void offlineAreaAndStorageLimitAreChecked() throws Exception {
        // TileStore is one per process; let it start afresh on this test's files
        java.lang.reflect.Field store = TileStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // The field is static, so the target is null; the next TileStore.get builds a new store
        // over the files written below.
        store.set(null, null);
        // A 60,000,000-byte tile with the older time and a 50,000,000-byte one with the newer
        // time, 110 MB in all, which is the figure the limit summary must show.
        File oldTile = tile("1/0/0", 60_000_000, 1_000_000L), newTile = tile("1/0/1", 50_000_000, 2_000_000L);
        open();
        Preference radius = fragment.findPreference("offline_radius");
        Preference limit = fragment.findPreference("tile_storage_limit");
        // The default map type is not one that is saved for offline use, so the radius summary
        // says so.
        assertTrue(radius.getSummary().toString().endsWith("The chosen map type is not saved for offline use."));
        // Item 8 is a map type that is saved offline; the radius summary then gives the area's
        // size.
        choose(click("map_type"), 8);
        assertEquals("Saves the map within 5 km (about 58 MB) of where you are", radius.getSummary());
        TestPhone.waitFor(() -> limit.getSummary().toString().equals("Limit 500 MB, 110 MB used"));

        // Item 4 is 20 km, about 870 MB; twice that is more than the 500 MB limit, so a dialog
        // refuses and the radius stays at 5.
        choose(click("offline_radius"), 4);
        AlertDialog d = latest();
        assertEquals("An offline area of 20 km takes about 870 MB, and the storage limit must hold twice that."
                + " Raise the limit to at least 2.0 GB first.", message(d));
        assertEquals("5", ((androidx.preference.ListPreference) radius).getValue());
        press(d, BUTTON_POSITIVE);

        // A 100 MB limit is below twice 58 MB (116 MB), so it is refused while the radius is 5 km.
        choose(click("tile_storage_limit"), 0);
        assertEquals("A limit of 100 MB cannot hold twice the offline area of 5 km (about 58 MB)."
                + " Make the offline area smaller first.", message(latest()));
        assertEquals("500", prefs("tile_storage_limit"));
        press(latest(), BUTTON_POSITIVE);

        // A smaller radius at item 1 lets the 100 MB limit through, and the store then trims the
        // older 60 MB tile to get under 100 MB.
        choose(click("offline_radius"), 1);
        choose(click("tile_storage_limit"), 0);
        assertEquals("100", prefs("tile_storage_limit"));
        TestPhone.waitFor(() -> limit.getSummary().toString().equals("Limit 100 MB, 50 MB used"));
        assertFalse(oldTile.exists());
        assertTrue(newTile.exists());
    }

    @Test
    public void trackIsExportedAndCleared() throws Exception {
        // A point from now, so it falls inside the default last-day export.
        TestPhone.api("action", "addLocation", "unique_id", TestPhone.ME, "latitude", "51.5", "longitude", "-0.12",
                "ts", "" + System.currentTimeMillis());
        open();
        AlertDialog d = click("export_track");
        d.findViewById(R.id.formatKml).performClick();
        press(d, BUTTON_POSITIVE);
        Intent chooser = started();
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the app's file provider, and the file name ends with the period and
        // the format chosen.
        assertTrue(uri.toString(), uri.toString().startsWith("content://org.quatanor.kelesh_tracker.fileprovider/")
                && uri.toString().endsWith("_last-day.kml"));
        // KML writes coordinates as longitude,latitude.
        assertTrue(exported(uri).contains("<coordinates>\n-0.12,51.5\n"));

        d = click("export_track");
        d.findViewById(R.id.periodWeek).performClick();
        d.findViewById(R.id.formatGpx).performClick();
        // The negative button opens the export with ACTION_VIEW instead of sharing it.
        press(d, BUTTON_NEGATIVE);
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString().endsWith("_last-week.gpx"));
        assertTrue(exported(open.getData()).contains("<trkpt lat=\"51.5\" lon=\"-0.12\">"));

        d = click("clear_track");
        assertEquals("Delete all locations of this phone from the server?", message(d));
        press(d, BUTTON_POSITIVE);
        TestPhone.waitFor(() -> "Track cleared".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, track().length());
    }

    @Test
    public void pairingIsShownUnpairedAndMadeWithACode() throws Exception {
        // Paired on the server first, so the summary loads the pairing once the screen opens.
        TestPhone.api("action", "pairDevice", "unique_id", TestPhone.ME, "code", "ADA-1234");
        open();
        Preference pairing = fragment.findPreference("pairing");
        TestPhone.waitFor(() -> "Paired with Ada Lovelace (ada@example.org)".equals(pairing.getSummary()));
        AlertDialog d = click("pairing");
        // The neutral button starts unpairing and asks for confirmation in a new dialog.
        press(d, BUTTON_NEUTRAL);
        d = latest();
        assertEquals("Unpair this phone from Ada Lovelace (ada@example.org)?", message(d));
        press(d, BUTTON_POSITIVE);
        AlertDialog progress = latest();
        TestPhone.waitFor(() -> message(progress).equals("This phone is no longer paired"));
        assertEquals("Enter a pairing code to link this phone to your account.", pairing.getSummary());
        assertFalse(TestPhone.api("action", "getPairing", "unique_id", TestPhone.ME).has("account"));
        press(progress, BUTTON_POSITIVE);

        List<String> results = new ArrayList<>();
        // A wrong code, then a valid code padded with spaces; the padded one must still pair.
        for (String code : new String[] {"NOPE-0000", " BORIS-2468 "}) {
            d = click("pairing");
            // The dialog's EditText has no known id here, so it is found by searching the view
            // tree.
            edit(d.getWindow().getDecorView()).setText(code);
            press(d, BUTTON_POSITIVE);
            results.add(resultOf(latest()));
        }
        assertEquals(List.of("Pairing failed. Check the code and try again.",
                "Paired with Boris Petrov (boris@example.org)"), results);
        assertEquals("Paired with Boris Petrov (boris@example.org)", pairing.getSummary());
        assertEquals("boris@example.org", TestPhone.api("action", "getPairing", "unique_id", TestPhone.ME)
                .getJSONObject("account").getString("email"));
    }

    @Test
    public void pairingLinkAsksAndPairs() throws Exception {
        PairDeviceActivity pair = TestPhone.<PairDeviceActivity>launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://tracker.example/pair?code=CHEN-1357"))).get();
        AlertDialog d = latest();
        assertEquals("Pair this phone with the account that made this link?", message(d));
        press(d, BUTTON_POSITIVE);
        AlertDialog progress = latest();
        TestPhone.waitFor(() -> message(progress).equals("Paired with Chen Wei (chen@example.org)"));
        assertTrue(TestPhone.api("action", "getPairing", "unique_id", TestPhone.ME).has("account"));
        // The activity stays open until the result dialog is dismissed, then finishes; a link with
        // no code finishes at once.
        assertFalse(pair.isFinishing());
        press(progress, BUTTON_POSITIVE);
        assertTrue(pair.isFinishing());
        assertTrue(TestPhone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/pair")))
                .get().isFinishing());
    }

    @Test
    public void pushTestReportsEachStep() throws Exception {
        open();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // With notifications switched off, the message is shown straight away and no progress
        // dialog is involved.
        shadowOf(nm).setNotificationsEnabled(false);
        assertEquals("Notifications are switched off for this app.", message(click("test_push")));
        shadowOf(nm).setNotificationsEnabled(true);
        // Until a push sender is set, the server reports that push is off.
        assertEquals("The server has push messages switched off.", resultOf(click("test_push")));
        List<String> sent = new ArrayList<>();
        // Records each push as "token value-of-test", so the final check proves exactly one
        // message was sent to this phone's token.
        server.setPushSender((to, data) -> sent.add(to + " " + data.get("test")));
        // The server does not know this phone's token yet.
        assertEquals("The server could not send the message: token not registered", resultOf(click("test_push")));
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        TestPhone.api("action", "GCMRegister", "unique_id", TestPhone.ME, "token", token);
        assertEquals("The test message was sent. It should arrive in a moment.", resultOf(click("test_push")));
        assertEquals(List.of(token + " 1"), sent);
    }

    /** Robolectric's installer answers a commit at once and without a status; this one waits, as Android does. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static so that the test can read it; it holds the receiver of the last commit and is
         * null until a commit happens.
         */
        static IntentSender status;

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            status = statusReceiver;
        }
    }

    @Test
    @Config(shadows = Installer.class)
    public void checkForUpdateDownloadsAndInstalls() throws Exception {
        open();
        assertEquals("Installed version: 3.20", fragment.findPreference("check_update").getSummary());
        // By default the server offers no newer version.
        assertEquals("You have the latest version.", updateCheck());

        // Build 121 is offered; without permission to install packages, the app asks for it first.
        server.setUpdateVersionCode(121);
        click("check_update");
        TestPhone.waitFor(() -> message(latest()).equals("To install version build 121, allow this app to install updates."));
        press(latest(), BUTTON_POSITIVE);
        // The positive button opens the settings page for this package, identified by a package:
        // URI.
        assertEquals("package:" + app.getPackageName(), started().getData().toString());

        // With installs allowed, the click downloads the update and opens a package installer
        // session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog installing = click("check_update");
        TestPhone.waitFor(() -> installing.getButton(BUTTON_POSITIVE).isEnabled());
        assertEquals("Installing version build 121…", message(installing));
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getMySessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Reporting STATUS_PENDING_USER_ACTION makes the dialog ask for confirmation and start the
        // confirm intent.
        installerAnswers(confirm);
        assertEquals("Confirm the installation of version build 121.", message(installing));
        assertEquals(confirm.getAction(), started().getAction());

        // Once the dialog is dismissed, a second pending status surfaces as notification 3
        // instead.
        press(installing, BUTTON_POSITIVE);
        installerAnswers(confirm);
        assertEquals("An update is ready. Tap to install it.", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(3).extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Sends the status the way the system installer would; it needs a commit to have happened,
     * since until then Installer.status is null. The looper idle delivers the broadcast.
     */
    private void installerAnswers(Intent confirm) throws Exception {
        Installer.status.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm), null, null);
        idle();
    }

    private String updateCheck() throws Exception {
        return resultOf(click("check_update"));
    }

    /**
     * Waits as long as TestPhone.waitFor allows, reads the message, then dismisses the dialog so
     * the next click starts from a clean screen.
     */
    private static String resultOf(AlertDialog d) throws Exception {
        TestPhone.waitFor(() -> d.getButton(BUTTON_POSITIVE).isEnabled());
        String text = message(d);
        press(d, BUTTON_POSITIVE);
        return text;
    }

    /**
     * The looper idle lets the fragment attach before it is looked up in android.R.id.content.
     */
    private void open() throws Exception {
        activity = TestPhone.<SettingsActivity>launch(new Intent(app, SettingsActivity.class)).get();
        idle();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private AlertDialog click(String key) {
        fragment.findPreference(key).performClick();
        idle();
        return latest();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(AlertDialog d, int item) {
        ListView list = d.getListView();
        // The row view comes straight from the adapter, and the position also serves as the item
        // id.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    private static String message(AlertDialog d) {
        // Reads the standard message TextView that AlertDialog shows for setMessage.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search that returns the first EditText found, or null if there is none.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private Intent started() throws InterruptedException {
        // Peeks while waiting so that the poll does not consume the intent, then takes it.
        TestPhone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private String exported(Uri uri) throws Exception {
        // The export lives in cache/exports under the URI's last path segment, so the content URI
        // is mapped back to that file.
        return new String(Files.readAllBytes(new File(new File(app.getCacheDir(), "exports"),
                uri.getLastPathSegment()).toPath()), "UTF-8");
    }

    private String prefs(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    /**
     * Splits the raw resource on whitespace, one word per entry.
     */
    private List<String> words(int res) {
        List<String> list = new ArrayList<>();
        Scanner in = new Scanner(app.getResources().openRawResource(res), "UTF-8");
        while (in.hasNext()) list.add(in.next());
        return list;
    }

    private File tile(String path, long size, long time) throws Exception {
        File f = new File(app.getFilesDir(), "tiles/osm/" + path + ".png");
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its size without writing data; the size is what the store
            // counts as used.
            raf.setLength(size);
        }
        // The modification time is the file's age for the store's least-recently-used trimming.
        f.setLastModified(time);
        return f;
    }

    /**
     * Reads this phone's track with group -1; checked exceptions are wrapped so the method can be
     * used inside waitFor lambdas.
     */
    private static org.json.JSONArray track() {
        try {
            return TestPhone.api("action", "getTrack", "unique_id", TestPhone.ME, "requester", TestPhone.ME,
                    "group_id", "-1").getJSONArray("track_data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void idle() {
        // Runs every task currently due on the main looper, which is where dialogs, clicks and
        // background results get processed.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
