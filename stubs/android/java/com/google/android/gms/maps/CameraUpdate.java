// Stand-in for Google Play services (maps): a camera change, applied to the map view by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MapSurface;

import java.util.function.Consumer;

public final class CameraUpdate {
    final Consumer<MapSurface> apply;

    CameraUpdate(Consumer<MapSurface> apply) {
        this.apply = apply;
    }
}
