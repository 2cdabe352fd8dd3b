package org.quatanor.android.keleshtracker.maptiles;

import android.content.Context;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

// serves raster tiles from TileStore to the maps library
public class MapTileProvider implements TileProvider {
    /**
     * every tile is handed to the maps library as a 256 x 256 pixel image.
     */
    private static final int SIZE = 256;

    private final TileStore store;
    private final TileSource source;

    public MapTileProvider(Context context, TileSource source) {
        this.store = TileStore.get(context);
        this.source = source;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // NO_TILE tells the maps library there is nothing to draw here, while null makes it ask
        // again later.
        if (zoom > source.maxZoom)
            return NO_TILE; // beyond the source's highest zoom

        byte[] data = store.tile(source, x, y, zoom);
        if (data == null)
            return null; // not available yet, maps library retries
        if (data.length == 0)
            return NO_TILE; // empty data: no tile exists
        return new Tile(SIZE, SIZE, data);
    }
}
