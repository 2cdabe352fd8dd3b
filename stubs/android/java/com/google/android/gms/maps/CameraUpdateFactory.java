// Stand-in for Google Play services (maps): the camera updates the app uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> map.move(latLng, map.camera().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(map -> map.move(latLng, zoom));
    }

    // Fits the bounds into the map view less its padding; throws IllegalStateException before layout.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> map.fit(bounds,
                map.getWidth() - map.getPaddingLeft() - map.getPaddingRight(),
                map.getHeight() - map.getPaddingTop() - map.getPaddingBottom(), padding));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> map.fit(bounds, width, height, padding));
    }

    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate(map -> map.scroll(xPixel, yPixel));
    }
}
