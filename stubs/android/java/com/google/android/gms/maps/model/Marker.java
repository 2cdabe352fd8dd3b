// Stand-in for Google Play services (maps): a marker on the map view; changes redraw the view.
package com.google.android.gms.maps.model;

/**
 * This stub keeps only what it needs; unlike the Play services Marker, it offers no getTitle,
 * getSnippet, setAlpha or setRotation.
 */
public final class Marker {
    private final MapSurface map;
    LatLng position;
    BitmapDescriptor icon;
    final float anchorU;
    final float anchorV;
    float zIndex;
    boolean visible = true;
    final boolean draggable;
    final String title;
    final String snippet;

    Marker(MapSurface map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        draggable = options.draggable;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() { return position; }
    public boolean isVisible() { return visible; }

    public void setPosition(LatLng latLng) { position = latLng; map.invalidate(); }
    public void setIcon(BitmapDescriptor descriptor) { icon = descriptor; map.invalidate(); }
    public void setZIndex(float z) { zIndex = z; map.invalidate(); }
    public void setVisible(boolean visible) { this.visible = visible; map.invalidate(); }

    public void showInfoWindow() { map.showInfo(this); }
    public boolean isInfoWindowShown() { return map.info == this; }

    public void hideInfoWindow() {
        if (map.info == this) { map.showInfo(null); }
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
        map.invalidate();
    }
}
