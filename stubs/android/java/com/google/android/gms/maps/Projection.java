// Stand-in for Google Play services (maps): screen pixels to and from places, for the camera the
// map view has when it is asked.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapSurface;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final MapSurface map;

    Projection(MapSurface map) {
        this.map = map;
    }

    public Point toScreenLocation(LatLng location) {
        return map.toScreen(location);
    }

    public LatLng fromScreenLocation(Point point) {
        return map.fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        return map.visibleRegion();
    }
}
