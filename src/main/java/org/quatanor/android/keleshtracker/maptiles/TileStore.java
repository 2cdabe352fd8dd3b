package org.quatanor.android.keleshtracker.maptiles;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.quatanor.android.keleshtracker.R;

/**
 * On-disk slippy-map tile cache.
 *
 * <p>Tiles live as PNGs under {@code files/tiles/<source>/<z>/<x>/<y>.png}. A
 * tile that is missing is downloaded (when online); a tile that is stale
 * (older than a week) is re-fetched when online, and a failed re-fetch
 * falls back to the stale copy. A tile the server reports as missing is
 * stored and returned as {@link #NO_TILE}. Download requests carry an app
 * {@code User-Agent}.
 *
 * <p>Once a write pushes the store over the user's storage limit, tiles are
 * deleted in least-recently-used order.
 */
public class TileStore {

    /** Returned for a tile the server does not have; cannot be displayed. */
    public static final byte[] NO_TILE = new byte[0];

    /** Re-fetch tiles older than a week when online — stale wins if re-fetch fails. */
    private static final long FRESH_MS = 7L * 24 * 60 * 60 * 1000;

    private static final String USER_AGENT =
            "KeleshTracker/3.20 (+https://tracker-app.example)";

    private static TileStore instance;

    private final Context context;
    private final File root;
    /**
     * -1 means not scanned yet. Until the first scan finishes, write() skips the limit check, and
     * usedBytes() does the full walk.
     */
    private long usedBytes = -1; // -1 = not scanned yet

    private TileStore(Context context) {
        this.context = context;
        this.root = new File(context.getFilesDir(), "tiles");
        // a first full scan in the background keeps the UI responsive
        new Thread(this::usedBytes, "tile-count").start();
    }

    /** The process-wide store, bound to the application context. */
    public static synchronized TileStore get(Context context) {
        // The class lock keeps two threads from each building a store. Holding the application
        // context keeps the long-lived singleton from pinning an Activity.
        if (instance == null)
            instance = new TileStore(context.getApplicationContext());
        return instance;
    }

    private File file(TileSource source, int x, int y, int zoom) {
        return new File(root, source.type + "/" + zoom + "/" + x + "/" + y + ".png");
    }

    /** Any tile on disk, fresh or not. */
    public boolean has(TileSource source, int x, int y, int zoom) {
        return file(source, x, y, zoom).exists();
    }

    /**
     * Provide a tile, downloading it when necessary.
     *
     * @return the PNG bytes, {@link #NO_TILE} for a real miss, or null for a
     *         transient failure (offline without cache, network error).
     */
    public byte[] tile(TileSource source, int x, int y, int zoom) {
        File f = file(source, x, y, zoom);
        if (f.exists()) {
            // FRESH_MS is 604,800,000 ms. A file last modified 8 days ago counts as stale.
            boolean fresh = System.currentTimeMillis() - f.lastModified() < FRESH_MS;
            if (fresh || !isOnline(context)) return read(f);
            // stale, but refreshable: re-fetch, keep the stale copy on failure
            byte[] updated = download(source, x, y, zoom);
            return updated != null ? updated : read(f);
        }
        // A missing tile while offline gives null (a transient failure), not NO_TILE.
        return isOnline(context) ? download(source, x, y, zoom) : null;
    }

    /**
     * A 404 is saved as an empty file. Later lookups then read back an empty array without
     * touching the network, until the file goes stale.
     */
    byte[] download(TileSource source, int x, int y, int zoom) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(source.url(x, y, zoom)).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            // Freshness is judged by file age, so the HTTP layer's own cache is bypassed.
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", USER_AGENT);
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                write(file(source, x, y, zoom), NO_TILE); // remember: no such tile
                return NO_TILE;
            }
            // Any status other than 200 or 404 gives null. tile() then falls back to the stale
            // copy if there is one.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w("kelesh-tracker", "tile " + source.url(x, y, zoom) + ": HTTP " + code);
                return null;
            }
            byte[] data;
            try (InputStream in = con.getInputStream()) {
                data = readAll(in);
            }
            // If saving fails, the IOException is caught below and null is returned, even though
            // the bytes were downloaded.
            write(file(source, x, y, zoom), data);
            return data;
        } catch (IOException e) {
            Log.w("kelesh-tracker", "tile " + source.url(x, y, zoom) + ": " + e);
            return null;
        } finally {
            // Runs on every path, including the early returns above.
            if (con != null) con.disconnect();
        }
    }

    private byte[] read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            byte[] data = readAll(in);
            // The modification time doubles as the last-use stamp that trim() sorts on.
            f.setLastModified(System.currentTimeMillis()); // LRU bookkeeping
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Synchronized with usedBytes() and trim() so the running total is updated by one thread at a
     * time. old is 0 for a new file, so overwriting adds only the difference: replacing 20 KB with
     * 25 KB adds 5 KB.
     */
    private synchronized void write(File f, byte[] data) throws IOException {
        long old = f.length();
        f.getParentFile().mkdirs();
        // write-then-rename so a crash mid-write can't leave a truncated tile
        File tmp = new File(f.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        }
        // If the rename fails, the temp file is removed and the old tile is left as it was.
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("can't save " + f);
        }
        if (usedBytes >= 0 && (usedBytes += data.length - old) > limitBytes(context))
            trim();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024);
        byte[] buf = new byte[16 * 1024];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Bytes on disk — a directory walk the first time, tracked after that. */
    public synchronized long usedBytes() {
        if (usedBytes < 0) {
            long sum = 0;
            for (File f : allFiles()) sum += f.length();
            usedBytes = sum;
        }
        return usedBytes;
    }

    private List<File> allFiles() {
        List<File> files = new ArrayList<>();
        collect(root, files);
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        // listFiles gives null when root does not exist yet, which counts as no files.
        if (children == null) return;
        for (File c : children) {
            if (c.isDirectory()) collect(c, out);
            else out.add(c);
        }
    }

    /** The user storage limit in bytes. */
    public static long limitBytes(Context context) {
        String mb = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("tile_storage_limit",
                        context.getString(R.string.default_tile_storage));
        // The preference holds decimal megabytes as a whole-number string. "500" gives 500,000,000
        // bytes.
        return Long.parseLong(mb) * 1000 * 1000;
    }

    /** Delete oldest-used tiles until usage is back under 90% of the storage limit. */
    public synchronized void trim() {
        long limit = limitBytes(context);
        if (usedBytes() <= limit) return;
        List<File> files = allFiles();
        long[] lastUsed = new long[files.size()];
        Integer[] order = new Integer[files.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
            lastUsed[i] = files.get(i).lastModified();
        }
        // Times are captured once before sorting, so the comparator sees fixed values even if
        // files are touched meanwhile.
        Arrays.sort(order, (a, b) -> Long.compare(lastUsed[a], lastUsed[b]));
        // Trimming to 90% leaves headroom, so the next few writes don't trigger another full walk.
        // A 500,000,000 limit gives 450,000,000.
        long target = limit / 10 * 9;
        for (int i : order) {
            if (usedBytes <= target) break;
            File f = files.get(i);
            long len = f.length();
            // The count drops only for files actually deleted. A failed delete moves on to the
            // next-oldest.
            if (f.delete()) usedBytes -= len;
        }
        Log.i("kelesh-tracker", "map tiles trimmed to " + usedBytes + " bytes");
    }

    static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        return active != null && active.isConnected();
    }
}
