// Stand-in for Google Play services (maps): tiles over the map. The map view asks the provider for
// the visible tiles and keeps the last few hundred images, keyed "zoom/x/y" (null: no tile there).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TileOverlay {
    private final MapSurface map;
    final TileProvider provider;
    final Set<String> asked = new HashSet<>();
    final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 300; }
    };

    TileOverlay(MapSurface map, TileOverlayOptions options) {
        this.map = map;
        provider = options.provider;
    }

    public void remove() {
        map.overlays.remove(this);
        map.invalidate();
    }
}
