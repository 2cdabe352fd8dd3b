// Stand-in for the Places SDK: the area a search prefers.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class RectangularBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLngBounds bounds) {
        return new RectangularBounds(bounds.southwest, bounds.northeast);
    }

    public boolean contains(double latitude, double longitude) {
        if (latitude < southwest.latitude || latitude > northeast.latitude) { return false; }
        // A box across the 180th meridian has its west edge east of its east edge.
        return southwest.longitude <= northeast.longitude
                ? longitude >= southwest.longitude && longitude <= northeast.longitude
                : longitude >= southwest.longitude || longitude <= northeast.longitude;
    }
}
