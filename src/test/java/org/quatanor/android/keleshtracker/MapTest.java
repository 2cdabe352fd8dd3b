/*
 * Drives the map screen of MainActivity end to end under Robolectric. Each test first seeds the
 * test backend through TestPhone with phone reports, map notes or preferences. It then launches
 * the activity and replays touches on the map's touch frame, reading back panels, markers, camera
 * state, dialogs and started intents. Screen points come from the MapSurface projection, and the
 * time a gesture takes comes from idling the main looper, not from event timestamps. The activity,
 * map, frame and surface fields are set only by open(), which must run before any touch or lookup
 * helper; calling it again replaces all four.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapSurface;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.search.SearchView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteCreateActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Filled in by open() and null before it; a second open() in one test points them at the newly
     * launched activity.
     */
    private MainActivity activity;
    private TrackerMapFragment map;
    private MapTouchFrame frame;
    private MapSurface surface;

    @Before
    public void setUp() throws Exception {
        // Resets the test backend before every test; unlike MessagingTest, these tests have no use
        // for the server it returns.
        TestPhone.setUp();
    }

    // A phone of this phone's account reports a position (now, in real time, so it is kept in its track).
    private static void phone(String id, String name, double lat, double lon, String... more) throws Exception {
        TestPhone.report(id, name, lat, lon, more);
        // Runs after every report, including a repeated report for one id, so that id is paired
        // with this phone before the map loads.
        TestPhone.api("action", "pairDevice", "unique_id", id, "code", "ADA-1234");
    }

    private void open(boolean markers) throws Exception {
        // launch hands back an activity controller, and get() yields the running MainActivity.
        activity = TestPhone.<MainActivity>launch(TestPhone.launcher()).get();
        map = (TrackerMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainMap);
        frame = map.getView().findViewById(R.id.mapContainer);
        // Polls until the frame has a tap listener, meaning the map is ready. When markers is true
        // it also waits for at least one marker. Tests that report no phone pass false, because no
        // marker would ever appear for them.
        TestPhone.waitFor(() -> frame.onTap != null && (!markers || !map.markers.isEmpty()));
        // The frame's first child is the map view; tests use it as a MapSurface for projection,
        // camera and map type.
        surface = (MapSurface) frame.getChildAt(0);
        // Lets pending camera work on the main looper finish before any screen point is computed.
        idle(100);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now. Long-press detection therefore depends on the
        // looper time idled between down and up.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * up moves the touch that many pixels above the point. For example, tap(at(51.51, -0.10), 5)
     * lands 5 px above Bob's position, and 0 hits the point itself. The 50 ms hold keeps it a tap.
     */
    private void tap(Point p, int up) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y - up);
        idle(50);
        touch(MotionEvent.ACTION_UP, p.x, p.y - up);
        idle(0);
    }

    private void longPress(Point p) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        // A hold of 1000 ms of looper time is long enough to count as a long press.
        idle(1000);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
        idle(0);
    }

    /**
     * Uses the current camera, so a point must be computed again after any camera move.
     */
    private Point at(double lat, double lon) {
        return surface.toScreen(new LatLng(lat, lon));
    }

    private Marker person(String name) {
        // markersData and markers are parallel lists: entry i of one belongs to entry i of the
        // other. A missing name fails the test with an AssertionError carrying that name.
        for (int i = 0; i < map.markersData.size(); i++)
            if (map.markersData.get(i).username().equals(name)) return map.markers.get(i);
        throw new AssertionError(name);
    }

    private String text(int id) {
        return ((TextView) map.getView().findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return map.getView().findViewById(id).getVisibility();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, for example
        // "overlays" on MapSurface and "style" on GoogleMap.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the message TextView of a standard dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tappingAPersonShowsThePanelTheTrackAndDirections() throws Exception {
        // A reported speed of 0 makes the own phone's panel read "Not moving".
        phone(TestPhone.ME, "Me", 51.5, -0.12, "speed", "0");
        // Bob reports twice, so his track has two points: the older 51.505,-0.11, then
        // 51.51,-0.10. Only the second report carries speed, bearing and a battery level of
        // "0.80".
        phone("p-bob", "Bob", 51.505, -0.11);
        phone("p-bob", "Bob", 51.51, -0.10, "speed", "5", "bearing", "100",
                "extra", "{\"batteryState\":{\"battery_level\":\"0.80\"}}");
        open(true);
        tap(at(51.51, -0.10), 5);
        assertEquals(View.VISIBLE, shown(R.id.personPanel));
        assertEquals("Bob", text(R.id.personName));
        // Distance from Me (51.5,-0.12) to Bob (51.51,-0.10): 0.01° of latitude is about 1.11 km,
        // and 0.02° of longitude at cos 51.5° ≈ 0.62 is about 1.39 km. The square root of 1.24 +
        // 1.92 is about 1.78, shown as 1.8 km.
        assertEquals("Last seen just now · 1.8 km away", text(R.id.personLastSeen));
        // The speed is taken as m/s: 5 × 3.6 = 18 km/h. A bearing of 100° reads as east.
        assertEquals("18 km/h", text(R.id.personSpeed));
        assertEquals("Heading east", text(R.id.personHeading));
        assertEquals("80%", text(R.id.personBattery));
        // The track arrives after the panel opens, so the test waits for it.
        TestPhone.waitFor(() -> !map.tracks.isEmpty());
        List<LatLng> track = map.tracks.get(0).getPoints();
        assertEquals(2, track.size());
        assertEquals(51.505, track.get(0).latitude, 0);
        assertEquals(-0.10, track.get(1).longitude, 0);

        click(R.id.personDirections);
        Intent nav = shadowOf(activity).getNextStartedActivity();
        // -0.10 is written as -0.1, the way Double.toString formats it.
        assertEquals("google.navigation:q=51.51,-0.1", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getPackage());
        // With checking on, Robolectric's startActivity throws when no activity resolves the
        // intent. The next click therefore takes the path where no navigation app is found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(R.id.personDirections);
        assertEquals("No navigation app found", message(ShadowDialog.getLatestDialog()));

        // The own phone: no distance, battery not shared, no directions; a second tap closes the panel
        tap(at(51.5, -0.12), 5);
        assertEquals("This phone · just now", text(R.id.personLastSeen));
        assertEquals("Not moving", text(R.id.personSpeed));
        assertEquals("Battery not shared", text(R.id.personBatteryNote));
        assertEquals(View.GONE, shown(R.id.personDirections));
        tap(at(51.5, -0.12), 5);
        assertEquals(View.GONE, shown(R.id.personPanel));
        // Closing the panel also removes the person's track.
        assertTrue(map.tracks.isEmpty());
    }

    @Test
    public void overlappingBalloonsStackAndOpenIntoARingOrZoomIn() throws Exception {
        // Ann and Ben are about 13 m apart and Cid and Dan about 660 m apart, while Me stands
        // alone.
        phone(TestPhone.ME, "Me", 51.5, -0.12);
        phone("p-ann", "Ann", 51.6, -0.3);
        phone("p-ben", "Ben", 51.6001, -0.3001);
        phone("p-cid", "Cid", 51.4, 0.1);
        phone("p-dan", "Dan", 51.405, 0.105);
        open(true);
        // At the opening camera each close pair overlaps and is drawn as a stack, so its members'
        // own markers are hidden.
        assertFalse(person("Ann").isVisible());
        assertFalse(person("Ben").isVisible());
        assertFalse(person("Cid").isVisible());
        assertTrue(person("Me").isVisible());

        // 13 m apart: the stack opens into a ring around its place, and a member can be tapped there
        Point a = at(51.6, -0.3), b = at(51.6001, -0.3001);
        // The stack is tapped at the midpoint of its two members' screen points.
        tap(new Point((a.x + b.x) / 2, (a.y + b.y) / 2), 5);
        assertTrue(person("Ann").isVisible() && person("Ben").isVisible());
        // In the ring, Ann's marker is drawn away from her true latitude by more than 1e-5°.
        assertNotEquals(51.6, person("Ann").getPosition().latitude, 1e-5);
        // The tap aims at her displaced marker, not at her real position.
        tap(surface.toScreen(person("Ann").getPosition()), 10);
        assertEquals("Ann", text(R.id.personName));
        // A tap on the bare map closes the panel and the ring
        tap(new Point(160, 400), 0);
        assertEquals(View.GONE, shown(R.id.personPanel));
        assertFalse(person("Ann").isVisible());

        // 660 m apart: the stack zooms in until they stand apart
        float zoom = surface.camera().zoom;
        Point c = at(51.4, 0.1), d = at(51.405, 0.105);
        tap(new Point((c.x + d.x) / 2, (c.y + d.y) / 2), 5);
        // An extra idle lets the zoom-in camera move finish.
        idle(0);
        // The camera zooms in by more than two levels before Cid and Dan stand apart.
        assertTrue(surface.camera().zoom > zoom + 2);
        assertTrue(person("Cid").isVisible() && person("Dan").isVisible());
    }

    @Test
    public void myLocationButtonCentresOnThisPhoneThenFitsAll() throws Exception {
        phone(TestPhone.ME, "Me", 51.5, -0.12);
        phone("p-bob", "Bob", 51.6, -0.3);
        open(true);
        // Keeps the fit-all zoom of the opening camera for comparison after the second press.
        float all = surface.camera().zoom;
        View button = activity.findViewById(R.id.myLocationButton);
        click(R.id.myLocationButton);
        assertEquals(51.5, surface.camera().target.latitude, 1e-6);
        assertEquals(-0.12, surface.camera().target.longitude, 1e-6);
        // The first press centres on this phone's last report at zoom 14.
        assertEquals(14, surface.camera().zoom, 0.01);
        // The description names what the next press will do.
        assertEquals("Show everyone", button.getContentDescription());
        click(R.id.myLocationButton);
        assertEquals(all, surface.camera().zoom, 0.01);
        assertEquals("My location", button.getContentDescription());

        // Dragging the map drops the pending "show all"
        click(R.id.myLocationButton);
        // The 50 px move makes this a drag rather than a tap.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 150);
        touch(MotionEvent.ACTION_UP, 150, 150);
        idle(0);
        assertEquals("My location", button.getContentDescription());
    }

    @Test
    public void mapTypeChoiceShowsTilesWithAttributionAndBack() throws Exception {
        phone(TestPhone.ME, "Me", 51.5, -0.12);
        // The cache directory for "osm" tiles under the app's files directory.
        File tiles = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tiles/osm");
        Field store = org.quatanor.android.keleshtracker.maptiles.TileStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // Clears the static TileStore instance left by an earlier test, so this test starts
        // without one.
        store.set(null, null);
        open(true);
        click(R.id.mapTypeButton);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 4 in the map-type list is the OpenStreetMap choice.
        choices.performItemClick(null, 4, 4);
        idle(0);
        assertEquals(View.VISIBLE, shown(R.id.mapAttribution));
        assertEquals("© OpenStreetMap contributors", text(R.id.mapAttribution));
        // With tiles the Google base map is switched to MAP_TYPE_NONE, so only the overlay is
        // drawn.
        assertEquals(GoogleMap.MAP_TYPE_NONE, surface.mapType);
        // list() stays null until the directory exists, so this waits until a tile has been stored
        // on disk.
        TestPhone.waitFor(() -> tiles.list() != null);

        click(R.id.mapTypeButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle(0);
        assertEquals(View.GONE, shown(R.id.mapAttribution));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, surface.mapType);
        // The choice persists as a string under "map_type".
        assertEquals("satellite", PreferenceManager.getDefaultSharedPreferences(activity).getString("map_type", null));
    }

    @Test
    public void mapLookSwitchesBetweenGoogleTypesAndTileOverlays() throws Exception {
        open(false);
        // A one-slot array lets the callback lambda hand out the GoogleMap, and the idle that
        // follows runs that callback.
        GoogleMap[] holder = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.mapContainer))
                .getMapAsync(m -> holder[0] = m);
        idle(0);
        GoogleMap google = holder[0];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TextView attribution = new TextView(activity);
        Configuration dark = new Configuration(activity.getResources().getConfiguration());
        // A night-mode copy of the configuration, so MapLook.apply sees dark mode.
        dark.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        Context night = activity.createConfigurationContext(dark);
        // This is the live list, so later assertions see what each apply adds or removes.
        List<?> overlays = (List<?>) field(surface, "overlays");
        LatLng here = new LatLng(51.5, -0.12);

        // commit() writes at once, so the apply on the next line already reads the new type.
        prefs.edit().putString("map_type", "osm").commit();
        MapLook.apply(night, google, attribution);
        Object osm = overlays.get(0);
        assertEquals(GoogleMap.MAP_TYPE_NONE, surface.mapType);
        assertNull(field(google, "style"));
        // Asking for zoom 21 on the osm overlay lands at 19, its cap.
        surface.move(here, 21);
        assertEquals(19, surface.camera().zoom, 0);
        // The same source keeps its overlay; another one replaces it with its own zoom cap
        MapLook.apply(night, google, attribution);
        // Applying the same source again keeps one overlay, the very same object.
        assertEquals(1, overlays.size());
        assertSame(osm, overlays.get(0));
        prefs.edit().putString("map_type", "osm_topo").commit();
        MapLook.apply(night, google, attribution);
        assertEquals(1, overlays.size());
        assertNotEquals(osm, overlays.get(0));
        // osm_topo brings a lower cap, and the camera at 19 is pulled down to 17.
        assertEquals(17, surface.camera().zoom, 0);
        assertEquals("© OpenStreetMap contributors · OpenTopoMap", attribution.getText().toString());

        // A Google type drops the overlay and its zoom cap, with the night style in dark mode only
        prefs.edit().putString("map_type", "terrain").commit();
        MapLook.apply(night, google, attribution);
        assertTrue(overlays.isEmpty());
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, surface.mapType);
        assertEquals(View.GONE, attribution.getVisibility());
        assertNotNull(field(google, "style"));
        surface.move(here, 21);
        // With no overlay, zoom 21 is no longer capped.
        assertEquals(21, surface.camera().zoom, 0);
        prefs.edit().putString("map_type", "unknown").commit();
        // An unknown value falls back to the normal map. Because the activity's own context is not
        // in night mode, no style is set.
        MapLook.apply(activity, google, attribution);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, surface.mapType);
        assertNull(field(google, "style"));
    }

    @Test
    public void placeSearchDropsAPinAndOpensTheHerePanel() throws Exception {
        phone(TestPhone.ME, "Me", 51.5, -0.12);
        open(true);
        click(R.id.drawerSearch);
        SearchView search = map.getView().findViewById(R.id.placeSearch);
        ListView results = map.getView().findViewById(R.id.placeResults);
        assertTrue(search.isShowing());
        search.getEditText().setText("zzz");
        // 400 ms of looper time lets the search for the typed text run.
        idle(400);
        assertEquals(View.VISIBLE, shown(R.id.placeSearchStatus));
        assertEquals("No places found", text(R.id.placeSearchStatus));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the search fails before any request, and the status shows the
        // network error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        search.getEditText().setText("tower");
        idle(400);
        assertEquals("Search failed: Network error: no connection", text(R.id.placeSearchStatus));
        // Restores the network for the rest of the test.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // "tow" is replaced by "tower" after only 100 ms; the status is then hidden and the list
        // holds two results.
        search.getEditText().setText("tow");
        idle(100);
        search.getEditText().setText("tower");
        idle(400);
        assertEquals(View.GONE, shown(R.id.placeSearchStatus));
        assertEquals(2, results.getAdapter().getCount());
        // The keyboard's search action picks a result, which becomes the here panel's title and
        // address.
        search.getEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle(500);
        assertEquals(View.VISIBLE, shown(R.id.herePanel));
        assertEquals("Tower of London", text(R.id.hereTitle));
        assertEquals("London EC3N 4AB, UK", text(R.id.hereCoords));
        assertEquals(51.508112, surface.camera().target.latitude, 1e-6);
        // The camera centres on the chosen place at zoom 16, and the search closes.
        assertEquals(16, surface.camera().zoom, 0);
        assertFalse(search.isShowing());

        click(R.id.hereMapNote);
        Intent note = shadowOf(activity).getNextStartedActivity();
        // The map note screen is started with the place's title and coordinates, and the here
        // panel closes.
        assertEquals(MapNoteCreateActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("Tower of London", note.getStringExtra("title"));
        assertEquals(-0.075949, note.getDoubleExtra("longitude", 0), 1e-6);
        assertEquals(View.GONE, shown(R.id.herePanel));
    }

    @Test
    public void longPressDropsAPinAndLockDriftIsForKnownDevicesOnly() throws Exception {
        phone(TestPhone.ME, "Me", 51.5, -0.12);
        open(true);
        Point p = new Point(100, 150);
        // The coordinates of the press point are taken before the press, while the camera is
        // unchanged.
        LatLng spot = surface.fromScreen(p.x, p.y);
        longPress(p);
        assertEquals(View.VISIBLE, shown(R.id.herePanel));
        assertEquals("Here", text(R.id.hereTitle));
        // The panel shows coordinates with five decimals and a dot separator, hence Locale.US.
        assertEquals(String.format(java.util.Locale.US, "%.5f, %.5f", spot.latitude, spot.longitude), text(R.id.hereCoords));
        // The test row stays hidden for a device that is not known.
        assertEquals(View.GONE, shown(R.id.hereTestRow));
        // The pin can be dragged; the panel follows it
        Point pin = surface.toScreen(spot);
        // Pressing 8 px above the pin and holding 1000 ms picks it up. Moving 60 px right then
        // drops it there.
        touch(MotionEvent.ACTION_DOWN, pin.x, pin.y - 8);
        idle(1000);
        touch(MotionEvent.ACTION_MOVE, pin.x + 60, pin.y);
        touch(MotionEvent.ACTION_UP, pin.x + 60, pin.y);
        idle(0);
        LatLng moved = surface.fromScreen(pin.x + 60, pin.y);
        assertEquals(String.format(java.util.Locale.US, "%.5f, %.5f", moved.latitude, moved.longitude), text(R.id.hereCoords));
        click(R.id.hereDirections);
        // %s formats each double in full, unlike the five-decimal panel text.
        assertEquals(String.format("google.navigation:q=%s,%s", moved.latitude, moved.longitude),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, shown(R.id.herePanel));

        // Sets a fixed ANDROID_ID and opens the map again, so the known-device check sees it and
        // shows the test row.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "6d8c7bf6dcd0e523");
        open(false);
        longPress(p);
        assertEquals(View.VISIBLE, shown(R.id.hereTestRow));
        click(R.id.hereLock);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Lock stores mode 4 and the pressed latitude; the float preference is compared within
        // 1e-4.
        assertEquals(4, prefs.getInt("lock_location", 0));
        assertEquals(surface.fromScreen(p.x, p.y).latitude, prefs.getFloat("lock_location_lat", 0), 1e-4);
        longPress(p);
        click(R.id.hereDrift);
        // Drift changes the stored mode to 1.
        assertEquals(1, prefs.getInt("lock_location", 0));
    }

    @Test
    public void mapNotesShowTheirInfoAndOnlyTheOwnerDeletes() throws Exception {
        phone(TestPhone.ME, "Me", 51.5, -0.12);
        phone("p-bob", "Bob", 51.6, -0.3);
        // One note is saved by this phone and one checkpoint by Bob, both with group 0 and no
        // expiry.
        TestPhone.api("action", "saveMapNote", "unique_id", TestPhone.ME, "type", "note", "title", "Picnic",
                "text", "bring food", "group_id", "0", "latitude", "51.55", "longtitude", "-0.25", "expires", "0");
        TestPhone.api("action", "saveMapNote", "unique_id", "p-bob", "type", "checkpoint", "title", "CP1",
                "text", "gate", "group_id", "0", "latitude", "51.53", "longtitude", "-0.18", "expires", "0");
        open(true);
        TestPhone.waitFor(() -> map.mapNotes.size() == 2);
        // The notes' order is not fixed, so the picnic's index is found by title. mapNotes and
        // mapNotesData are parallel lists.
        Marker picnic = map.mapNotes.get(map.mapNotesData.get(0).title.equals("Picnic") ? 0 : 1);
        // With exactly two notes at indices 0 and 1, index ^ 1 gives the other one.
        Marker cp = map.mapNotes.get(map.mapNotes.indexOf(picnic) ^ 1);
        View info = surface.infoWindowAdapter.getInfoContents(picnic);
        assertEquals("bring food", ((TextView) info.findViewById(R.id.line1)).getText().toString());
        assertEquals("from: Me", ((TextView) info.findViewById(R.id.line2)).getText().toString());
        assertEquals("For Everyone", ((TextView) info.findViewById(R.id.line3)).getText().toString());
        // line4 shows on this phone's own note and stays hidden on Bob's checkpoint.
        assertEquals(View.VISIBLE, info.findViewById(R.id.line4).getVisibility());
        info = surface.infoWindowAdapter.getInfoContents(cp);
        assertEquals("Checkpoint · For Everyone", ((TextView) info.findViewById(R.id.line3)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.line4).getVisibility());

        // Someone else's checkpoint: its window opens, a tap on it offers nothing
        Point c = surface.toScreen(cp.getPosition());
        // A tap 8 px right of the checkpoint and 20 px up opens its info window.
        tap(new Point(c.x + 8, c.y), 20);
        assertTrue(cp.isInfoWindowShown());
        Dialog before = ShadowDialog.getLatestDialog();
        // 40 px up falls on the open window; the window stays shown and no new dialog appears.
        tap(c, 40);
        assertTrue(cp.isInfoWindowShown());
        assertSame(before, ShadowDialog.getLatestDialog());

        Point n = surface.toScreen(picnic.getPosition());
        tap(n, 10);
        assertTrue(picnic.isInfoWindowShown());
        // 55 px up on the picnic's open window asks to delete it.
        tap(n, 55);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete this map note?", message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestPhone.waitFor(() -> map.mapNotes.size() == 1);
        // The server now keeps only Bob's checkpoint.
        JSONArray left = TestPhone.api("action", "getLocations", "unique_id", TestPhone.ME, "group_id", "0")
                .getJSONArray("map_note_data");
        assertEquals(1, left.length());
        assertEquals("CP1", left.getJSONObject(0).getString("title"));
    }
}
