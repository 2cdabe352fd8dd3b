package org.quatanor.android.keleshtracker;

import android.content.Context;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.Map;
import java.util.WeakHashMap;

import org.quatanor.android.keleshtracker.maptiles.MapTileProvider;
import org.quatanor.android.keleshtracker.maptiles.TileSource;

/** Applies the map type chosen in the preferences ("map_type") to a map: either a
 *  google maps type or a tile source shown as overlay. */
public class MapLook {

    /** tile overlay added to each map */
    private static final Map<GoogleMap, TileOverlay> overlays = new WeakHashMap<>();
    /** tile source of the overlay on each map; when the source has not changed,
        apply() leaves the overlay as it is. */
    private static final Map<GoogleMap, TileSource> overlaySources = new WeakHashMap<>();

    /**
     * Falls back to the default from resources when the user has never chosen a map type.
     */
    private static String type(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("map_type", context.getString(R.string.default_map_type));
    }

    /** Sets the type of the displayed map. Also removes a tile overlay set before. */
    public static void apply(Context context, GoogleMap map, TextView attribution) {
        String type = type(context);
        TileSource source = TileSource.forType(type);
        // Attribution text is only shown for tile sources.
        attribution.setText(source == null ? null : source.attribution);
        attribution.setVisibility(source == null ? View.GONE : View.VISIBLE);
        if (source != null) {
            // Compared by reference; the same source keeps the existing overlay instead of
            // reloading all its tiles.
            if (overlaySources.get(map) == source) {
                return;
            }
            removeOverlay(map);
            // Type NONE stops the google base tiles from loading under the overlay.
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            /* the tile map has its own labels, no style */
            map.setMapStyle(null);
            /* keep zooming within the levels the tile source offers */
            map.resetMinMaxZoomPreference();
            map.setMaxZoomPreference(source.maxZoom);
            overlays.put(map, map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(new MapTileProvider(context, source))));
            overlaySources.put(map, source);
            return;
        }
        // Switching back to a google type removes the overlay and its zoom cap.
        removeOverlay(map);
        map.resetMinMaxZoomPreference();
        /* google maps types; unknown values show the normal map */
        switch (type) {
            case "satellite":
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case "hybrid":
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case "terrain":
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            default:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        /* night style in dark mode, no style otherwise */
        boolean night = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // null also clears a night style left from before a dark mode change.
        map.setMapStyle(night ? MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style_night) : null);
    }

    /**
     * Also forgets the source, so a later apply() with a tile type adds a fresh overlay.
     */
    private static void removeOverlay(GoogleMap map) {
        TileOverlay overlay = overlays.remove(map);
        if (overlay != null) {
            overlay.remove();
        }
        overlaySources.remove(map);
    }
}
