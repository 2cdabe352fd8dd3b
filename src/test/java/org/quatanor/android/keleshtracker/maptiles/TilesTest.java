/*
 * Robolectric tests of the map tile cache and of the prefetcher, run against StubServer. They
 * cover reading tiles through TileStore, trimming its disk use to the limit in preferences, and
 * fetching a disc of tiles around a location. setUp clears TileStore's static singleton so each
 * test gets a store built over that test's own files. The helpers write backdated tile files,
 * switch connectivity through the shadow ConnectivityManager, poll for background work and count
 * files. The x and y helpers give the usual Web Mercator tile column and row, which tell the
 * prefetch test which files should exist.
 */
package org.quatanor.android.keleshtracker.maptiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.TileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {
    /**
     * These bytes differ from any fetched tile, so an assertion can tell whether the store served
     * the disk copy or fetched again.
     */
    private static final byte[] OLD = "old tile".getBytes();
    /**
     * Milliseconds in a day, as a long, so products such as 8 * DAY are computed in long
     * arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Application app;
    private SharedPreferences prefs;
    private NetworkInfo network;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Makes sure the shared StubServer is running, so tile requests have a server to reach.
        StubServer.shared();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Keeps the real active network so that online(true) can put it back after online(false)
        // has replaced it with null.
        network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // Tiles are expected under this directory as source/zoom/x/y.png.
        root = new File(app.getFilesDir(), "tiles");
        // The store is one per process; each test starts with a store of its own files
        Field instance = TileStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; clearing it means the next
        // TileStore.get(app) is expected to build a new store.
        instance.set(null, null);
    }

    /**
     * A null active network is how the shadow ConnectivityManager reports being offline.
     */
    private void online(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? network : null);
    }

    /**
     * Writes the bytes and backdates the file's modification time by age milliseconds, creating
     * parent directories first; the file's age is what the store's freshness and LRU checks see.
     */
    private static File put(File f, byte[] data, long age) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /**
     * Polls at most 200 times, 50 ms apart (about 10 s), then asserts once more, so a timeout
     * fails the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Counts regular files recursively; a missing directory counts 0 because listFiles returns
     * null for it.
     */
    private static int count(File dir) {
        File[] children = dir.listFiles();
        int n = 0;
        for (File c : children == null ? new File[0] : children) n += c.isDirectory() ? count(c) : 1;
        return n;
    }

    @Test
    public void storeServesFreshStaleOfflineAndMissingTiles() throws Exception {
        TileStore store = TileStore.get(app);
        TileSource osm = TileSource.OSM;
        // The first read fetches from the server; index 1 of a PNG signature is the letter P.
        byte[] png = store.tile(osm, 1, 1, 2);
        assertEquals('P', png[1]);
        // tile(osm, 1, 1, 2) lands in osm/2/1/1.png, so the arguments run x, y, zoom and the path
        // runs zoom/x/y.
        File f = new File(root, "osm/2/1/1.png");
        assertArrayEquals(png, Files.readAllBytes(f.toPath()));

        // A 6-day-old copy is still served, while an 8-day-old one is fetched again, so the
        // freshness cut lies between 6 and 8 days.
        put(f, OLD, 6 * DAY);
        assertArrayEquals(OLD, store.tile(osm, 1, 1, 2));
        put(f, OLD, 8 * DAY);
        assertArrayEquals(png, store.tile(osm, 1, 1, 2));
        // Stale, and the tile server cannot be reached: the stale copy
        put(f, OLD, 8 * DAY);
        String url = System.getProperty(StubServer.TILE_URL_PROPERTY);
        // Nothing listens on port 1 of the loopback address, so the refetch fails even though the
        // phone is online.
        System.setProperty(StubServer.TILE_URL_PROPERTY, "http://127.0.0.1:1/tiles");
        try {
            assertArrayEquals(OLD, store.tile(osm, 1, 1, 2));
        } finally {
            // Restored in finally so that a failed assertion does not leave the unreachable URL
            // for later tests.
            System.setProperty(StubServer.TILE_URL_PROPERTY, url);
        }

        // Offline: what is on disk, stale or not; nothing yet for a tile never fetched
        put(f, OLD, 8 * DAY);
        online(false);
        assertArrayEquals(OLD, store.tile(osm, 1, 1, 2));
        assertNull(store.tile(osm, 2, 2, 2));
        MapTileProvider provider = new MapTileProvider(app, osm);
        // A tile with no file while offline gives null from the provider, unlike the NO_TILE
        // returned for a remembered 404 below.
        assertNull(provider.getTile(2, 2, 2));

        // A 404 is remembered as an empty file, and the map is told there is no tile
        online(true);
        // This request gets a 404, which the store returns as an empty array and keeps on disk as
        // a zero-length file.
        assertEquals(0, store.tile(osm, 5, 0, 1).length);
        assertEquals(0, new File(root, "osm/1/5/0.png").length());
        online(false);
        assertSame(TileProvider.NO_TILE, provider.getTile(5, 0, 1));
        // Zoom 20 gives NO_TILE even offline with nothing on disk.
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 20));
        // The 8-day-old file at 1/1/2 still gives a real tile when offline.
        Object tile = provider.getTile(1, 1, 2);
        assertNotNull(tile);
        assertNotSame(TileProvider.NO_TILE, tile);
    }

    @Test
    public void storeTrimsTheLeastRecentlyUsedTilesOverTheLimit() throws Exception {
        // The three files of 333,333 bytes total 999,999, which stays within this limit, while one
        // more fetched tile pushes the total over it.
        prefs.edit().putString("tile_storage_limit", "1").commit();
        byte[] third = new byte[333_333];
        // The ages are 3 h, 2 h and 1 h, so by modification time a is the oldest and c the newest.
        File a = put(new File(root, "osm/3/0/0.png"), third, 3 * 3600_000);
        File b = put(new File(root, "osm/3/0/1.png"), third, 2 * 3600_000);
        File c = put(new File(root, "osm/3/0/2.png"), third, 3600_000);
        TileStore store = TileStore.get(app);
        assertEquals(999_999, store.usedBytes());
        // Reading a makes it the most recently used, which leaves b as the least recently used
        // when the fetch of 1/1/3 goes over the limit.
        store.tile(TileSource.OSM, 0, 0, 3);
        byte[] added = store.tile(TileSource.OSM, 1, 1, 3);
        assertFalse(b.exists());
        assertTrue(a.exists() && c.exists());
        // b's 333,333 bytes are gone: 999,999 − 333,333 = 666,666, plus the new tile.
        assertEquals(666_666 + added.length, store.usedBytes());
    }

    @Test
    public void prefetchFetchesTheDiscTheEstimateCountsOnceAndAgainWhenFar() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(42.7);
        here.setLongitude(25);
        // Only a prefetch source, online, with a radius
        prefs.edit().putString("map_type", "osm").commit();
        // Nothing may be fetched with map type osm, with radius 0, or while offline; the sleep
        // gives any background fetch time to show up.
        TilePrefetcher.onLocation(app, here);
        prefs.edit().putString("map_type", "bgmountains").putString("offline_radius", "0").commit();
        TilePrefetcher.onLocation(app, here);
        prefs.edit().putString("offline_radius", "1").commit();
        online(false);
        TilePrefetcher.onLocation(app, here);
        Thread.sleep(300);
        assertFalse(root.exists());

        online(true);
        TilePrefetcher.onLocation(app, here);
        // The prefetch records its centre under offline_area_lat; its presence is taken as the
        // sign that the fetch has finished.
        waitFor(() -> prefs.contains("offline_area_lat"));
        File dir = new File(root, "bgmountains");
        int fetched = count(dir);
        // The estimate comes to 25,600 bytes for each tile of the disc, so the file count times
        // 25,600 must match it exactly.
        assertEquals(TilePrefetcher.estimateBytes(1), fetched * 25600L);
        assertEquals(0, TilePrefetcher.estimateBytes(0));
        // At every zoom from 8 to 17, the tile holding the centre must have been fetched.
        for (int z = 8; z <= 17; z++)
            assertTrue(new File(dir, z + "/" + x(25, z) + "/" + y(42.7, z) + ".png").exists());
        // At zoom 17 the disc reaches the middle of the bounding box's edges but not its corners
        double dLat = Math.toDegrees(1 / 6371.0), dLon = dLat / Math.cos(Math.toRadians(42.7));
        assertTrue(new File(dir, "17/" + x(25 - dLon, 17) + "/" + y(42.7, 17) + ".png").exists());
        assertFalse(new File(dir, "17/" + x(25 - dLon, 17) + "/" + y(42.7 + dLat, 17) + ".png").exists());
        assertTrue(new File(dir, "17/" + x(25, 17) + "/" + y(42.7 + dLat, 17) + ".png").exists());

        // Within half the radius of the last centre nothing is fetched; beyond it, the new disc
        here.setLatitude(42.703);
        TilePrefetcher.onLocation(app, here);
        Thread.sleep(300);
        assertEquals(fetched, count(dir));
        here.setLatitude(42.706);
        TilePrefetcher.onLocation(app, here);
        // The centre is stored as a float, so it is compared with the float literal rather than
        // the double.
        waitFor(() -> prefs.getFloat("offline_area_lat", 0) == 42.706f);
        assertTrue(count(dir) > fetched);
    }

    private static int x(double lon, int z) {
        // Longitude maps linearly to columns: lon 25 at zoom 8 gives 205 / 360 × 256 ≈ 145.8, so
        // column 145.
        return (int) Math.floor((lon + 180) / 360 * (1 << z));
    }

    private static int y(double lat, int z) {
        double rad = Math.toRadians(lat);
        // Web Mercator row: lat 42.7 at zoom 8 gives ln(tan + sec) ≈ 0.8257; (1 − 0.8257/π) / 2 ×
        // 256 ≈ 94.4, so row 94.
        return (int) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (1 << z));
    }
}
