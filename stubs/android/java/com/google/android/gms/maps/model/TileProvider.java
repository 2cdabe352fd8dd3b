// Stand-in for Google Play services (maps): serves tiles by x, y and zoom, called off the main
// thread. NO_TILE means there is none; null means ask again later.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
