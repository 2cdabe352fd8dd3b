// Stand-in for Google Play services (maps): a line on the map view.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final MapSurface map;
    List<LatLng> points;
    final float width;
    final int color;

    Polyline(MapSurface map, PolylineOptions options) {
        this.map = map;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    // A copy: changing it changes nothing until setPoints.
    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        map.invalidate();
    }

    public void remove() {
        map.lines.remove(this);
        map.invalidate();
    }
}
