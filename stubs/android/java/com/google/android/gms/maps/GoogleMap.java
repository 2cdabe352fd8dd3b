// Stand-in for Google Play services (maps): the map handle. It passes everything on to its map view
// (MapSurface), which keeps the camera, the shapes and the listeners.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MapSurface;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

/**
 * A handle with no rendering of its own: map type and zoom range go to the MapSurface view, while
 * a map style is only kept in this object and never reaches the view.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnCameraIdleListener { void onCameraIdle(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapSurface map;
    private final UiSettings uiSettings = new UiSettings();
    private MapStyleOptions style;

    GoogleMap(MapSurface map) {
        this.map = map;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setOnMapClickListener(OnMapClickListener listener) { map.mapClick = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { map.mapLongClick = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { map.markerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { map.infoWindowClick = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { map.markerDrag = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { map.moveStarted = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { map.cameraIdle = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { map.infoWindowAdapter = adapter; }

    // The padding moves the camera's center into the uncovered part of the view.
    public void setPadding(int left, int top, int right, int bottom) {
        if (left == map.getPaddingLeft() && top == map.getPaddingTop()
                && right == map.getPaddingRight() && bottom == map.getPaddingBottom()) { return; }
        map.setPadding(left, top, right, bottom);
        map.changed();
    }

    public Marker addMarker(MarkerOptions options) { return map.addMarker(options); }
    public Polyline addPolyline(PolylineOptions options) { return map.addPolyline(options); }
    public Circle addCircle(CircleOptions options) { return map.addCircle(options); }
    public TileOverlay addTileOverlay(TileOverlayOptions options) { return map.addTileOverlay(options); }

    public void moveCamera(CameraUpdate update) { update.apply.accept(map); }
    // The stand-in does not animate: the camera jumps, then the idle listener is called.
    public void animateCamera(CameraUpdate update) { update.apply.accept(map); }
    public CameraPosition getCameraPosition() { return map.camera(); }
    public Projection getProjection() { return new Projection(map); }

    public void setMapType(int type) {
        map.mapType = type;
        map.invalidate();
    }

    /**
     * True is returned for any style, where Google Maps returns false when the style cannot be
     * parsed.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        return true;
    }

    public void resetMinMaxZoomPreference() { map.zoomRange(MapSurface.MIN_ZOOM, MapSurface.MAX_ZOOM); }
    public void setMaxZoomPreference(float maxZoom) { map.zoomRange(map.minZoom, maxZoom); }
}
