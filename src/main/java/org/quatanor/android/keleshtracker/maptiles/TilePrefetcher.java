/*
 * Keeps an offline area of map tiles cached around the device. onLocation is the entry point: it
 * skips the work when prefetching is off, the chosen source does not allow it, the device is
 * offline, or the position lies within half the radius of the last fully cached center. Otherwise
 * a single background thread downloads the missing tiles of zooms PREFETCH_MIN_ZOOM to
 * PREFETCH_MAX_ZOOM inside the disc computed by tiles, and stores the new center only when every
 * tile was cached. The static running flag, shared across calls, allows only one download at a
 * time.
 */
package org.quatanor.android.keleshtracker.maptiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quatanor.android.keleshtracker.R;

// offline map area: downloads tiles within a radius around the current location,
// again once the location moves away by half the radius
public class TilePrefetcher {
    /**
     * The last fully cached center and source type; the area counts as cached only for the same
     * source.
     */
    private static final String KEY_LAST_LAT = "offline_area_lat";
    private static final String KEY_LAST_LON = "offline_area_lon";
    private static final String KEY_LAST_SOURCE = "offline_area_map";

    private static final double EARTH_RADIUS_KM = 6371;

    /**
     * Shared by all callers in the process, so locations arriving during a download are dropped,
     * not queued.
     */
    private static final AtomicBoolean running = new AtomicBoolean();

    public static int radiusKm(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("offline_radius", context.getString(R.string.default_offline_radius));
        // The preference is stored as text; a value that is not an integer makes parseInt throw.
        return Integer.parseInt(value);
    }

    // latitude range that tile counts below are estimated for
    private static final double ESTIMATE_LATITUDE = 42.7;
    private static final long TILE_BYTES = 25600L;

    public static long estimateBytes(int radiusKm) {
        if (radiusKm <= 0)
            return 0;
        // The count is taken for a disc around a fixed point, not the user's position. Example:
        // 1000 tiles give 1000 * 25600 = 25,600,000 bytes.
        return tiles(ESTIMATE_LATITUDE, 25, radiusKm).size() * TILE_BYTES;
    }

    public static void onLocation(Context context, Location location) {
        int radiusKm = radiusKm(context);
        if (radiusKm <= 0)
            return; // prefetching disabled

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        TileSource source = TileSource.forType(prefs.getString("map_type",
                context.getString(R.string.default_map_type)));
        if (source == null || !source.prefetch)
            return;
        if (!TileStore.isOnline(context))
            return;

        if (source.type.equals(prefs.getString(KEY_LAST_SOURCE, null))
                && prefs.contains(KEY_LAST_LAT)) {
            float[] distance = new float[1];
            Location.distanceBetween(prefs.getFloat(KEY_LAST_LAT, 0), prefs.getFloat(KEY_LAST_LON, 0),
                    location.getLatitude(), location.getLongitude(), distance);
            // Example: a radius of 10 km gives 10 * 1000 / 2 = 5000 m, so moves shorter than 5 km
            // keep the old area.
            if (distance[0] < radiusKm * 1000 / 2.0f)
                return; // still inside the already cached area
        }

        if (!running.compareAndSet(false, true))
            return;

        // The application context is used because the thread can outlive the caller.
        Context appContext = context.getApplicationContext();
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        new Thread(() -> {
            try {
                // The center is saved only after a complete run, so a partial download is retried
                // at the next location.
                if (download(appContext, source, lat, lon, radiusKm))
                    prefs.edit().putFloat(KEY_LAST_LAT, (float) lat)
                            .putFloat(KEY_LAST_LON, (float) lon)
                            .putString(KEY_LAST_SOURCE, source.type).apply();
            } finally {
                // Cleared even when the download throws, or no later prefetch could ever start.
                running.set(false);
            }
        }, "tile-prefetch").start();
    }

    private static boolean download(Context context, TileSource source, double lat, double lon, int radiusKm) {
        TileStore store = TileStore.get(context);

        List<TileXYZ> missing = new ArrayList<>();
        for (TileXYZ tile : tiles(lat, lon, radiusKm))
            if (!store.has(source, tile.x, tile.y, tile.zoom))
                missing.add(tile);
        Log.i("kelesh-tracker", "offline map area: " + missing.size() + " tiles to download");
        if (missing.isEmpty())
            return true;

        // Two threads download at once; shutdown lets submitted tasks finish but accepts no new
        // ones.
        ExecutorService executor = Executors.newFixedThreadPool(2);
        List<Future<?>> futures = new ArrayList<>();
        for (TileXYZ tile : missing)
            futures.add(executor.submit(() -> store.download(source, tile.x, tile.y, tile.zoom)));
        executor.shutdown();

        boolean allCached = true;
        for (Future<?> future : futures) {
            try {
                // A null result or an exception from any tile marks the run incomplete, while the
                // loop still waits for every task.
                allCached &= future.get() != null;
            } catch (Exception e) {
                allCached = false;
            }
        }

        // Runs after all futures are collected, whether or not every tile was cached.
        store.trim();
        return allCached;
    }

    // tiles of all prefetched zooms inside a disc around the location
    private static List<TileXYZ> tiles(double lat, double lon, int radiusKm) {
        List<TileXYZ> result = new ArrayList<>();
        // Radius turned into degrees of arc, e.g. 10 km gives 10 / 6371 rad, about 0.0899 degrees.
        double latitudeDelta = Math.toDegrees(radiusKm / EARTH_RADIUS_KM);
        // A degree of longitude shrinks by cos(lat), so the span widens toward the poles: at 60
        // degrees it doubles.
        double longitudeDelta = latitudeDelta / Math.cos(Math.toRadians(lat));

        for (int zoom = TileSource.PREFETCH_MIN_ZOOM; zoom <= TileSource.PREFETCH_MAX_ZOOM; zoom++) {
            // A zoom level has 2^zoom tiles along each axis.
            int n = 1 << zoom;
            int minX = tileX(lon - longitudeDelta, n);
            int maxX = tileX(lon + longitudeDelta, n);
            int minY = tileY(lat + latitudeDelta, n); // smaller y is further north
            int maxY = tileY(lat - latitudeDelta, n);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    // test against the tile box, not only its center
                    double top = tileLat(y, n);
                    double bottom = tileLat(y + 1, n);
                    // The point of the tile nearest the center is the center clamped into the
                    // tile's box, so edge tiles that only touch the disc are kept.
                    double nearestLat = Math.max(bottom, Math.min(top, lat));
                    double left = x * 360.0 / n - 180;
                    double right = (x + 1) * 360.0 / n - 180;
                    double nearestLon = Math.max(left, Math.min(right, lon));

                    double dy = Math.toRadians(nearestLat - lat) * EARTH_RADIUS_KM;
                    // Flat distance with longitude scaled by cos(lat), accurate enough for radii
                    // of a few tens of kilometres.
                    double dx = Math.toRadians(nearestLon - lon) * EARTH_RADIUS_KM * Math.cos(Math.toRadians(lat));
                    if (dx * dx + dy * dy <= radiusKm * radiusKm)
                        result.add(new TileXYZ(x, y, zoom));
                }
            }
        }
        return result;
    }

    private static int tileX(double lon, int n) {
        int x = (int) Math.floor((lon + 180) / 360 * n);
        // Clamped to 0..n-1 so that a disc crossing the date line or a pole does not yield invalid
        // indices.
        return Math.max(0, Math.min(n - 1, x));
    }

    private static int tileY(double lat, int n) {
        double rad = Math.toRadians(lat);
        // Mercator projection of latitude to a fractional tile row, 0 at the northern edge of the
        // map.
        double y = (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * n;
        return Math.max(0, Math.min(n - 1, (int) Math.floor(y)));
    }

    // latitude of the northern edge of a tile row
    private static double tileLat(int y, int n) {
        // Inverse of the projection in tileY; y = 0 gives about 85.05 degrees and y = n gives
        // about -85.05.
        double rad = Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / n)));
        return Math.toDegrees(rad);
    }

    private static class TileXYZ {
        final int x, y, zoom;

        TileXYZ(int x, int y, int zoom) {
            this.x = x;
            this.y = y;
            this.zoom = zoom;
        }
    }
}
