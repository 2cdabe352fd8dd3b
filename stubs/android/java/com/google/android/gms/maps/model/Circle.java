// Stand-in for Google Play services (maps): a circle on the ground, drawn by the map view.
package com.google.android.gms.maps.model;

public final class Circle {
    private final MapSurface map;
    LatLng center;
    double radius;
    final int strokeColor;
    final float strokeWidth;
    final int fillColor;

    Circle(MapSurface map, CircleOptions options) {
        this.map = map;
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        fillColor = options.fillColor;
    }

    public void setCenter(LatLng center) { this.center = center; map.invalidate(); }
    public void setRadius(double radius) { this.radius = radius; map.invalidate(); }
}
