// Stand-in for Google Play services (maps): the map view of SupportMapFragment, behind GoogleMap.
// It keeps the camera (padding is the view's padding), projects with Web Mercator at 256 dp per tile
// at zoom 0, draws a plain background, overlay tiles, circles, lines, marker icons and the info
// window, fetches the visible tiles off the main thread, and turns taps, long presses and drags into
// the map's listeners. Not a real class of the library: the glue its classes share.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MapSurface extends View {
    public static final float MIN_ZOOM = 2;
    public static final float MAX_ZOOM = 21;
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final double MAX_LATITUDE = 85.05113;
    private static final double EARTH_RADIUS = 6378137;
    // Background per map type: none, normal, satellite, terrain, hybrid
    private static final int[] BACKGROUNDS = {0xffe5e5e5, 0xfff2efe9, 0xff3b4a3a, 0xffdde5d0, 0xff3b4a3a};
    private static final ExecutorService TILE_THREADS = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "map-tiles");
        thread.setDaemon(true);
        return thread;
    });

    public GoogleMap.OnMapClickListener mapClick;
    public GoogleMap.OnMapLongClickListener mapLongClick;
    public GoogleMap.OnMarkerClickListener markerClick;
    public GoogleMap.OnInfoWindowClickListener infoWindowClick;
    public GoogleMap.OnMarkerDragListener markerDrag;
    public GoogleMap.OnCameraMoveStartedListener moveStarted;
    public GoogleMap.OnCameraIdleListener cameraIdle;
    public GoogleMap.InfoWindowAdapter infoWindowAdapter;
    public int mapType = GoogleMap.MAP_TYPE_NORMAL;
    public float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> lines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<TileOverlay> overlays = new ArrayList<>();
    Marker info;
    private View infoView;

    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = () -> { if (cameraIdle != null) { cameraIdle.onCameraIdle(); } };
    private final GestureDetector gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap dot;
    private Marker dragged;
    private boolean scrolling;

    public MapSurface(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        // Only one-finger drags move the camera here, while the library's map view also zooms on
        // pinch and double tap, flings, and can rotate and tilt; this detector handles none of
        // those.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.draggable) {
                    dragged = marker;
                    if (markerDrag != null) { markerDrag.onMarkerDragStart(marker); }
                } else if (mapLongClick != null) {
                    mapLongClick.onMapLongClick(fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                if (!scrolling) {
                    scrolling = true;
                    if (moveStarted != null) {
                        moveStarted.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                    }
                }
                place(fromScreen(centerX() + dx, centerY() + dy), zoom);
                return true;
            }
        });
    }

    // Mercator position of a place, 0..1 across the world and from the north edge down.
    private static double mx(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double my(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng unproject(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    // The world's width in pixels at the camera's zoom
    private double size() {
        return 256 * density * Math.pow(2, zoom);
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    public Point toScreen(LatLng p) {
        double dx = mx(p) - mx(target);
        dx -= Math.round(dx); // the nearer copy of the world
        return new Point((int) Math.round(dx * size() + centerX()),
                (int) Math.round((my(p) - my(target)) * size() + centerY()));
    }

    public LatLng fromScreen(float x, float y) {
        return unproject(mx(target) + (x - centerX()) / size(), my(target) + (y - centerY()) / size());
    }

    public VisibleRegion visibleRegion() {
        return new VisibleRegion(new LatLngBounds(
                fromScreen(getPaddingLeft(), getHeight() - getPaddingBottom()),
                fromScreen(getWidth() - getPaddingRight(), getPaddingTop())));
    }

    public CameraPosition camera() {
        return new CameraPosition(target, zoom);
    }

    // A camera change made by the app: started, applied, then idle once the main thread is free.
    public void move(LatLng to, float newZoom) {
        if (moveStarted != null) { moveStarted.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION); }
        place(to, newZoom);
        idleLater();
    }

    public void scroll(float dx, float dy) {
        move(fromScreen(centerX() + dx, centerY() + dy), zoom);
    }

    // The largest zoom at which the bounds fit into width x height less the padding, centered.
    public void fit(LatLngBounds bounds, int width, int height, int padding) {
        if (width - 2 * padding <= 0 || height - 2 * padding <= 0) {
            throw new IllegalStateException("Map size can't be 0: the map view is not laid out yet");
        }
        double w = bounds.northeast.longitude - bounds.southwest.longitude;
        w = (w < 0 ? w + 360 : w) / 360;
        double h = my(bounds.southwest) - my(bounds.northeast);
        double scale = Math.min((width - 2.0 * padding) / w, (height - 2.0 * padding) / h);
        move(unproject(mx(bounds.southwest) + w / 2, my(bounds.northeast) + h / 2),
                (float) (Math.log(scale / (256 * density)) / Math.log(2)));
    }

    public void zoomRange(float min, float max) {
        minZoom = min;
        maxZoom = max;
        place(target, zoom);
    }

    private void place(LatLng to, float newZoom) {
        zoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
        target = new LatLng(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, to.latitude)), to.longitude);
        fetchTiles();
        invalidate();
    }

    private void idleLater() {
        handler.removeCallbacks(idle);
        handler.post(idle);
    }

    // The view's size or padding changed, so the same camera shows another area.
    public void changed() {
        fetchTiles();
        invalidate();
        idleLater();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        changed();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(this, options);
        lines.add(line);
        invalidate();
        return line;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        overlays.add(overlay);
        fetchTiles();
        return overlay;
    }

    private interface TileSpot { void at(String key, RectF rect); }

    // Every tile of the zoom level nearest the camera's that the view shows
    private void eachTile(TileSpot spot) {
        int z = Math.max(0, Math.round(zoom));
        int n = 1 << z;
        double tile = size() / n;
        double left = mx(target) * size() - centerX();
        double top = my(target) * size() - centerY();
        for (int ty = (int) Math.max(0, Math.floor(top / tile));
             ty <= Math.min(n - 1, Math.floor((top + getHeight()) / tile)); ty++) {
            for (int tx = (int) Math.floor(left / tile); tx <= Math.floor((left + getWidth()) / tile); tx++) {
                float x = (float) (tx * tile - left);
                float y = (float) (ty * tile - top);
                spot.at(z + "/" + ((tx % n + n) % n) + "/" + ty,
                        new RectF(x, y, x + (float) tile, y + (float) tile));
            }
        }
    }

    // Asks the providers for the visible tiles not held or asked for yet; null answers are asked again
    // on a later change.
    private void fetchTiles() {
        if (getWidth() == 0 || getHeight() == 0) { return; }
        for (TileOverlay overlay : overlays) {
            eachTile((key, rect) -> {
                if (overlay.tiles.containsKey(key) || !overlay.asked.add(key)) { return; }
                String[] zxy = key.split("/");
                TILE_THREADS.execute(() -> {
                    Tile tile = overlay.provider.getTile(Integer.parseInt(zxy[1]),
                            Integer.parseInt(zxy[2]), Integer.parseInt(zxy[0]));
                    Bitmap image = tile == null || tile.data == null ? null
                            : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                    handler.post(() -> {
                        overlay.asked.remove(key);
                        if (tile != null) {
                            overlay.tiles.put(key, image);
                            invalidate();
                        }
                    });
                });
            });
        }
    }

    private Bitmap icon(Marker marker) {
        if (marker.icon != null) { return marker.icon.bitmap(getContext()); }
        // With no icon set, a marker shows this 16 dp red dot, where the library draws its default
        // red pin.
        if (dot == null) {
            int size = Math.round(16 * density);
            dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
            red.setColor(0xffe53935);
            new Canvas(dot).drawCircle(size / 2f, size / 2f, size / 2f, red);
        }
        return dot;
    }

    private RectF iconRect(Marker marker) {
        Bitmap icon = icon(marker);
        Point tip = toScreen(marker.position);
        float left = tip.x - marker.anchorU * icon.getWidth();
        float top = tip.y - marker.anchorV * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    // The info window sits centered above its marker's icon.
    private RectF infoRect() {
        RectF icon = iconRect(info);
        float half = infoView.getMeasuredWidth() / 2f;
        return new RectF(icon.centerX() - half, icon.top - infoView.getMeasuredHeight(),
                icon.centerX() + half, icon.top);
    }

    private List<Marker> byZIndex() {
        List<Marker> sorted = new ArrayList<>(markers);
        sorted.sort((a, b) -> Float.compare(a.zIndex, b.zIndex));
        return sorted;
    }

    private Marker markerAt(float x, float y) {
        List<Marker> sorted = byZIndex();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker marker = sorted.get(i);
            if (marker.visible && iconRect(marker).contains(x, y)) { return marker; }
        }
        return null;
    }

    // The adapter's window, else its contents or the title and snippet in a plain frame
    void showInfo(Marker marker) {
        info = null;
        infoView = null;
        if (marker != null) {
            View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
                if (contents == null && marker.title == null) { invalidate(); return; }
                if (contents == null) {
                    // The plain frame shows title and snippet in one text view on a white box, not
                    // in the library's default bubble with its pointer.
                    TextView text = new TextView(getContext());
                    text.setText(marker.snippet == null ? marker.title : marker.title + "\n" + marker.snippet);
                    contents = text;
                }
                FrameLayout frame = new FrameLayout(getContext());
                frame.setBackgroundColor(Color.WHITE);
                int pad = Math.round(8 * density);
                frame.setPadding(pad, pad, pad, pad);
                frame.addView(contents);
                view = frame;
            }
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            info = marker;
            infoView = view;
        }
        invalidate();
    }

    private void tap(float x, float y) {
        if (info != null && infoRect().contains(x, y)) {
            if (infoWindowClick != null) { infoWindowClick.onInfoWindowClick(info); }
            return;
        }
        Marker marker = markerAt(x, y);
        if (marker != null) {
            // Unless the listener takes the click, the camera centers the marker and shows its window.
            if (markerClick == null || !markerClick.onMarkerClick(marker)) {
                // The camera jumps to the marker at once, where the library animates it there.
                move(marker.position, zoom);
                showInfo(marker);
            }
            return;
        }
        if (info != null) { showInfo(null); }
        if (mapClick != null) { mapClick.onMapClick(fromScreen(x, y)); }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (dragged != null && action == MotionEvent.ACTION_MOVE) {
            dragged.position = fromScreen(event.getX(), event.getY());
            invalidate();
            if (markerDrag != null) { markerDrag.onMarkerDrag(dragged); }
            return true;
        }
        gestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (dragged != null) {
                Marker marker = dragged;
                dragged = null;
                if (markerDrag != null) { markerDrag.onMarkerDragEnd(marker); }
            }
            if (scrolling) {
                scrolling = false;
                idleLater();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base map is only a flat color per map type, where the library draws roads, labels
        // and imagery, so here only tile overlays, shapes and markers show anything.
        canvas.drawColor(BACKGROUNDS[mapType]);
        for (TileOverlay overlay : overlays) {
            eachTile((key, rect) -> {
                Bitmap tile = overlay.tiles.get(key);
                if (tile != null) { canvas.drawBitmap(tile, null, rect, null); }
            });
        }
        for (Circle circle : circles) {
            Point center = toScreen(circle.center);
            double metersPerPixel = Math.cos(Math.toRadians(circle.center.latitude))
                    * 2 * Math.PI * EARTH_RADIUS / size();
            float radius = (float) (circle.radius / metersPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.fillColor);
            canvas.drawCircle(center.x, center.y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.strokeWidth);
            paint.setColor(circle.strokeColor);
            canvas.drawCircle(center.x, center.y, radius, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : lines) {
            Path path = new Path();
            for (int i = 0; i < line.points.size(); i++) {
                Point p = toScreen(line.points.get(i));
                if (i == 0) { path.moveTo(p.x, p.y); } else { path.lineTo(p.x, p.y); }
            }
            paint.setStrokeWidth(line.width);
            paint.setColor(line.color);
            canvas.drawPath(path, paint);
        }
        for (Marker marker : byZIndex()) {
            if (marker.visible) {
                RectF rect = iconRect(marker);
                canvas.drawBitmap(icon(marker), rect.left, rect.top, null);
            }
        }
        if (info != null) {
            RectF rect = infoRect();
            canvas.save();
            canvas.translate(rect.left, rect.top);
            // The window's view is drawn afresh on each redraw, so later changes to it show; the
            // library renders it once as an image until showInfoWindow is called again.
            infoView.draw(canvas);
            canvas.restore();
        }
    }
}
