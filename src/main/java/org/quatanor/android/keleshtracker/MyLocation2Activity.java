/*
 * Shows the device's position averaged over many high-accuracy fixes, draws it on a map and lets
 * the user share or copy it. MyLocationHelper delivers fixes on the main thread to updateLocation,
 * which adds each one to accuracy-weighted sums. updateLocationDisplay then refreshes the text,
 * the fix path, the accuracy circle, the averaged marker and the camera. The sums, lastLocation
 * and the map objects are shared state. The average restarts on every resume and on the reset
 * button, and map drawing waits until onMapReady has stored mMap.
 */
package org.quatanor.android.keleshtracker;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.List;
import java.util.Locale;

public class MyLocation2Activity extends AppCompatActivity implements OnMapReadyCallback {

    private SharedPreferences sharedPrefs;
    private MyLocationHelper myLocationHelper;

    /**
     * Running sums of the weighted average; latSum / weightSum is the averaged latitude, used only
     * while count is above zero.
     */
    private double weightSum = 0.;
    private double latSum = 0.;
    private double lngSum = 0.;
    private int count = 0;
    /**
     * Altitude keeps its own weight sum, because fixes without an altitude still count toward the
     * position but not toward this average.
     */
    private double altWeightSum = 0.;
    private double altSum = 0.;

    /**
     * Most recent raw fix, kept across resets so the display can fall back to it while count is
     * zero.
     */
    private Location lastLocation = null;

    private TextView averagedPosition;
    private TextView averagedDetails;
    private TextView currentPosition;
    private Button shareButton;
    private Button copyButton;

    private static final String KEY_FORMAT = "share_location_format";
    //0 = decimal degrees, 1 = degrees + decimal minutes, 2 = degrees + minutes + decimal seconds
    private int locationFormat = 0;

    private GoogleMap mMap = null;
    private Polyline fixesLine;
    private Circle accuracyCircle;
    private Marker averageMarker;
    /**
     * Set once the camera has jumped to the first averaged position; later updates animate
     * instead.
     */
    private boolean cameraPlaced = false;
    //keep the camera following the averaged position while it moves; once the map is
    //dragged, leave the camera alone until a marker is tapped or the average is reset
    private boolean followMarker = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location2);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then updateLocationDisplay refreshes
        // only the text.
        mapFragment.getMapAsync(this);

        averagedPosition = findViewById(R.id.averagedPosition);
        averagedDetails = findViewById(R.id.averagedDetails);
        currentPosition = findViewById(R.id.currentPosition);
        shareButton = findViewById(R.id.shareButton);
        copyButton = findViewById(R.id.copyButton);

        shareButton.setOnClickListener(view -> locationShare());
        copyButton.setOnClickListener(view -> locationCopy());

        //start averaging over again
        findViewById(R.id.resetButton).setOnClickListener(view -> {
            resetAverage();
            // Reset also turns following back on and redraws at once from lastLocation, starting a
            // new path with the latest fix instead of waiting for the next one.
            followMarker = true;
            updateLocationDisplay();
        });

        //coordinate notation
        locationFormat = sharedPrefs.getInt(KEY_FORMAT, 0);
        MaterialButtonToggleGroup formatGroup = findViewById(R.id.formatGroup);
        int checked = R.id.formatDegrees;
        if (locationFormat == 2) checked = R.id.formatSeconds;
        else if (locationFormat == 1) checked = R.id.formatMinutes;
        // The stored format is checked before the listener is added, so restoring it neither
        // writes the preference nor redraws.
        formatGroup.check(checked);
        formatGroup.addOnButtonCheckedListener((group, id, isChecked) -> {
            // The group also reports the previously selected button being unchecked; only the
            // newly checked one is handled.
            if (!isChecked) return;
            locationFormat = (id == R.id.formatSeconds) ? 2 : (id == R.id.formatMinutes) ? 1 : 0;
            sharedPrefs.edit().putInt(KEY_FORMAT, locationFormat).apply();
            updateLocationDisplay();
        });
        // Fills the format buttons with sample text before any fix exists; later calls pass the
        // averaged latitude.
        updateFormatSamples(42.69771);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the activity starts a fresh average and a fresh location request, and
        // onPause stops the helper made here.
        resetAverage();
        myLocationHelper = new MyLocationHelper(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        myLocationHelper.stop();
    }

    private void resetAverage() {
        weightSum = 0.;
        latSum = 0.;
        lngSum = 0.;
        count = 0;
        altWeightSum = 0.;
        altSum = 0.;
        // Removing the polyline makes the next display update start a new path; the accuracy
        // circle and averaged marker stay and are only moved.
        if (fixesLine != null) {
            fixesLine.remove();
            fixesLine = null;
        }
    }

    private void updateLocation(Location location) {
        lastLocation = location;
        // Weight is the inverse square of the accuracy radius, clamped at 1 m so a zero accuracy
        // cannot divide by zero: a 5 m fix weighs 0.04 and a 10 m fix 0.01. Fixes at latitude 10.0
        // (5 m) and 10.5 (10 m) average to (0.4 + 0.105) / 0.05 = 10.1.
        double weight = 1./Math.pow(Math.max(location.getAccuracy(), 1f), 2);
        weightSum += weight;
        latSum += location.getLatitude() * weight;
        lngSum += location.getLongitude() * weight;
        count++;
        //altitude is only kept when the fix actually has one
        if (location.hasAltitude() && location.getAltitude() != 0.) {
            altWeightSum += weight;
            altSum += location.getAltitude() * weight;
        }
        // Share and copy are enabled from the first fix on, because locationText needs
        // lastLocation.
        shareButton.setEnabled(true);
        copyButton.setEnabled(true);
        updateLocationDisplay();
    }

    private double averageLatitude() {
        // Falls back to the last raw fix while the average is empty, as right after a reset;
        // lastLocation must then be non-null.
        return count > 0 ? latSum / weightSum : lastLocation.getLatitude();
    }

    private double averageLongitude() {
        return count > 0 ? lngSum / weightSum : lastLocation.getLongitude();
    }

    private double averageAltitude() {
        // NaN when no fix has added an altitude and the last fix has none; callers leave out the
        // altitude line on NaN.
        return altWeightSum > 0. ? altSum / altWeightSum
                : (lastLocation.hasAltitude() ? lastLocation.getAltitude() : Double.NaN);
    }

    private String coordinates(double latitude, double longitude) {
        return degreeConvert(latitude, true) + ", " + degreeConvert(longitude, false);
    }

    private void updateLocationDisplay() {
        if (lastLocation == null) return;
        double averageLatitude = averageLatitude();
        double averageLongitude = averageLongitude();

        averagedPosition.setText(degreeConvert(averageLatitude, true) + "\n"
                + degreeConvert(averageLongitude, false));
        // The plural resource picks its wording from count, which is also the number inserted.
        String details = getResources().getQuantityString(R.plurals.share_location_fixes,
                count, count);
        double altitude = averageAltitude();
        if (!Double.isNaN(altitude)) {
            details = getString(R.string.share_location_altitude,
                    String.format(Locale.getDefault(), "%.0f", altitude)) + " · " + details;
        }
        averagedDetails.setText(details);

        currentPosition.setText(getString(R.string.share_location_current,
                coordinates(lastLocation.getLatitude(), lastLocation.getLongitude()),
                lastLocation.getAccuracy()));

        updateFormatSamples(averageLatitude);

        // Everything below needs the map delivered by onMapReady.
        if (mMap == null) return;

        LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        LatLng averagedLatLng = new LatLng(averageLatitude, averageLongitude);
        int accent = ContextCompat.getColor(this, R.color.kt_primary);

        //the path traced by the fixes
        if (fixesLine == null) {
            fixesLine = mMap.addPolyline(new PolylineOptions()
                    .color(ColorUtils.setAlphaComponent(accent, 128))
                    .width(4f));
        }
        // The point list is extended and set back, so every call appends lastLocation, including
        // calls from reset, format change and onMapReady that bring no new fix.
        List<LatLng> points = fixesLine.getPoints();
        points.add(currentLatLng);
        fixesLine.setPoints(points);

        //accuracy of the most recent fix
        if (accuracyCircle == null) {
            // Circle radius is in metres, the same unit as getAccuracy.
            accuracyCircle = mMap.addCircle(new CircleOptions()
                    .center(currentLatLng)
                    .radius(lastLocation.getAccuracy())
                    .strokeColor(accent)
                    .strokeWidth(2f)
                    .fillColor(ColorUtils.setAlphaComponent(accent, 48)));
        } else {
            accuracyCircle.setCenter(currentLatLng);
            accuracyCircle.setRadius(lastLocation.getAccuracy());
        }

        //the averaged position is what gets shared and what the camera follows
        if (averageMarker == null) {
            averageMarker = mMap.addMarker(new MarkerOptions()
                    .position(averagedLatLng)
                    .title(getString(R.string.share_location_averaged)));
        } else {
            averageMarker.setPosition(averagedLatLng);
        }
        if (!cameraPlaced) {
            //place the camera before the first move, so it never animates in from the default position
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(averagedLatLng, 18f));
            cameraPlaced = true;
        } else if (followMarker) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(averagedLatLng));
        }
    }

    /**
     * Shows this latitude in each notation on the format buttons. For 42.69771 they read 42.70°,
     * then 42° 41.9′ (0.69771 × 60 = 41.8626), then 42° 41′ 51″ (0.8626 × 60 = 51.756, floored).
     */
    private void updateFormatSamples(double latitude) {
        double abs = Math.abs(latitude);
        int degrees = (int) Math.floor(abs);
        double minutes = (abs - degrees) * 60.;
        int wholeMinutes = (int) Math.floor(minutes);
        double seconds = (minutes - wholeMinutes) * 60.;
        ((Button) findViewById(R.id.formatDegrees)).setText(
                String.format(Locale.US, "%.2f°", abs));
        ((Button) findViewById(R.id.formatMinutes)).setText(
                String.format(Locale.US, "%d° %.1f′", degrees, minutes));
        ((Button) findViewById(R.id.formatSeconds)).setText(
                String.format(Locale.US, "%d° %d′ %.0f″", degrees, wholeMinutes, Math.floor(seconds)));
    }

    //text for sharing and copying: averaged position, altitude and a map link
    private String locationText() {
        double averageLatitude = averageLatitude();
        double averageLongitude = averageLongitude();
        StringBuilder text = new StringBuilder(getString(R.string.share_location_subject))
                .append(": ").append(coordinates(averageLatitude, averageLongitude));
        double altitude = averageAltitude();
        if (!Double.isNaN(altitude)) {
            text.append("\n").append(getString(R.string.share_location_altitude,
                    String.format(Locale.getDefault(), "%.0f", altitude)));
        }
        // The link uses Locale.US so the decimal separator is always a point, with six decimals.
        text.append(String.format(Locale.US, "\nhttps://maps.google.com/?q=%.6f,%.6f",
                averageLatitude, averageLongitude));
        return text.toString();
    }

    //share the averaged position through an app chosen by the user
    private void locationShare() {
        // Guarded because the averages fall back to lastLocation when count is zero.
        if (lastLocation == null) return;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_location_subject));
        share.putExtra(Intent.EXTRA_TEXT, locationText());
        startActivity(Intent.createChooser(share, getString(R.string.share_location_using)));
    }

    //copy the averaged position to the clipboard
    private void locationCopy() {
        if (lastLocation == null) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(
                getString(R.string.share_location_subject), locationText()));
        Toast.makeText(this, R.string.share_location_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Formats one coordinate in the chosen notation with a hemisphere letter, where zero counts as
     * N or E. For latitude -0.5 the letter is S and abs is 0.5, so format 0 gives 0.50000° S,
     * format 1 gives 0° 30.0000′ S and format 2 gives 0° 30′ 0.00″ S.
     */
    private String degreeConvert(double coordinate, boolean isLatitude) {
        String dir;
        if (isLatitude) {
            dir = coordinate >= 0d ? "N" : "S";
        }
        else {
            dir = coordinate >= 0d ? "E" : "W";
        }
        double abs = Math.abs(coordinate);
        int degrees = (int)Math.floor(abs);
        double decimalMinutes = (abs - degrees) * 60d;
        int minutes = (int)Math.floor(decimalMinutes);
        double decimalSeconds = (decimalMinutes - minutes) * 60d;

        if (locationFormat == 1) {
            //..° ..,...′ (decimal minutes)
            return String.format(Locale.US, "%d° %.4f′ %s", degrees, decimalMinutes, dir);
        }
        else if (locationFormat == 2) {
            //..° ..′ ..,..″ (DMS)
            return String.format(Locale.US, "%d° %d′ %.2f″ %s", degrees, minutes, decimalSeconds, dir);
        }
        else {
            //..,..... = decimal degrees
            return String.format(Locale.US, "%.5f° %s", abs, dir);
        }
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        MapLook.apply(this, googleMap, findViewById(R.id.mapAttribution));
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        //follow the averaged position, but let the user navigate the map freely once dragged
        googleMap.setOnCameraMoveStartedListener(reason -> {
            // Only user gestures stop following; camera moves made by this activity leave it on.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) followMarker = false;
        });
        googleMap.setOnMarkerClickListener(marker -> {
            followMarker = true;
            return false;     //default behavior: centre on the marker, show its info window
        });
        // Draws the fix that arrived before the map was ready; the path begins here with
        // lastLocation, since earlier fixes were never added to it.
        updateLocationDisplay();
    }

    /**
     * Delivers fused location fixes to updateLocation from the moment it is built until stop is
     * called.
     */
    private class MyLocationHelper extends LocationCallback {

        private final FusedLocationProviderClient fusedLocationClient;

        public MyLocationHelper(Context context) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
            // Asks for high-accuracy fixes about once per second, and no more often than that.
            LocationRequest locationRequest = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    1000L)
                    .setMinUpdateIntervalMillis(1000L)
                    .build();
            // Without location permission the request is only logged, and no fix ever arrives.
            try {
                // Callbacks run on the main looper, so updateLocation may touch views directly.
                fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        this,
                        Looper.getMainLooper());
            } catch (SecurityException se) {
                Log.e("kelesh-tracker", "no location permission");
            }
        }

        public void stop() {
            fusedLocationClient.removeLocationUpdates(this);
        }

        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            // A result may batch several fixes; each is added to the average in order, with a
            // redraw after every one.
            for (Location location : locationResult.getLocations()) {
                updateLocation(location);
            }
        }
    }
}
