/*
 * Lists the background map sources with their tile address pattern, highest zoom, attribution text
 * and whether offline prefetching may use them. forType maps a stored preference value back to a
 * source, and url builds the address of one tile.
 */
package org.quatanor.android.keleshtracker.maptiles;

import java.util.Locale;

// map tile providers usable as background maps
public enum TileSource {
    OSM("osm", "https://tile.openstreetmap.org/%d/%d/%d.png", 19,
            "© OpenStreetMap contributors", false),
    OSM_TOPO("osm_topo", "https://tile.opentopomap.org/%d/%d/%d.png", 17,
            "© OpenStreetMap contributors · OpenTopoMap", false),
    OSM_CYCLOSM("osm_cyclosm", "https://a.tile-cyclosm.openstreetmap.fr/cyclosm/%d/%d/%d.png", 20,
            "© OpenStreetMap contributors · CyclOSM", false),
    OSM_HOT("osm_hot", "https://a.tile.openstreetmap.fr/hot/%d/%d/%d.png", 19,
            "© OpenStreetMap contributors · HOT", false),
    BGMOUNTAINS("bgmountains", "https://bgmtile.kade.si/%d/%d/%d.png", 18,
            "© BGMountains.org", true);

    // zoom range downloaded for offline use
    public static final int PREFETCH_MIN_ZOOM = 8;
    /**
     * Used together with maxZoom only for display; prefetching covers all of these zooms.
     */
    public static final int PREFETCH_MAX_ZOOM = 17;

    public final String type;
    public final int maxZoom; // highest zoom with tiles
    public final String attribution;
    /**
     * Only sources with true are downloaded by TilePrefetcher.
     */
    public final boolean prefetch;

    private final String url;

    TileSource(String type, String url, int maxZoom, String attribution, boolean prefetch) {
        this.type = type;
        this.url = url;
        this.maxZoom = maxZoom;
        this.attribution = attribution;
        this.prefetch = prefetch;
    }

    public String url(int x, int y, int zoom) {
        // The pattern takes zoom, x and y in that order; Locale.ROOT keeps the digits ASCII, and
        // the system property, when set, replaces the scheme prefix.
        return String.format(Locale.ROOT, System.getProperty("kelesh.tile_url") == null ? url
                : url.replace("https://", System.getProperty("kelesh.tile_url") + "/"), zoom, x, y);
    }

    /**
     * Returns null for an unknown or null type, which callers have to check.
     */
    public static TileSource forType(String type) {
        for (TileSource source : values())
            if (source.type.equals(type))
                return source;
        return null;
    }
}
