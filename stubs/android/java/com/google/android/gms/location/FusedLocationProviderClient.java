// Stand-in for Google Play services (location): the fused location client, handing requests on to
// Android's LocationManager. High accuracy listens to GPS and network, balanced to network, passive
// to the passive provider; fixes reach the callback on the given looper.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the fused provider, which blends its sources into one stream, each LocationManager
 * provider here reports on its own. High accuracy therefore feeds two separate streams of GPS and
 * network fixes to the same callback, in whatever order they come.
 */
public class FusedLocationProviderClient {
    // Requests live as long as the process, as in the Play services app, whichever client made them.
    private static final Map<LocationCallback, List<LocationListener>> requests = new HashMap<>();
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private LocationManager manager() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("no location permission");
        }
        return context.getSystemService(LocationManager.class);
    }

    private static String[] providers(int priority) {
        switch (priority) {
            case Priority.PRIORITY_HIGH_ACCURACY:
                return new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            case Priority.PRIORITY_PASSIVE:
                return new String[] {LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[] {LocationManager.NETWORK_PROVIDER};
        }
    }

    // A new request with the same callback replaces the earlier one.
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationManager manager = manager();
        removeLocationUpdates(callback);
        android.location.LocationRequest androidRequest = new android.location.LocationRequest.Builder(request.interval)
                .setQuality(request.priority == Priority.PRIORITY_HIGH_ACCURACY
                        ? android.location.LocationRequest.QUALITY_HIGH_ACCURACY
                        : android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                .setMinUpdateIntervalMillis(request.minInterval)
                .setMaxUpdateDelayMillis(request.maxDelay)
                .setDurationMillis(request.duration)
                .build();
        Handler handler = new Handler(looper);
        List<LocationListener> listeners = new ArrayList<>();
        for (String provider : providers(request.priority)) {
            // Only onLocationResult is ever called, while Play services also tells the callback
            // through onLocationAvailability when fixes stop or resume.
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }

                @Override
                public void onLocationChanged(List<Location> locations) {
                    callback.onLocationResult(LocationResult.create(locations));
                }
            };
            manager.requestLocationUpdates(provider, androidRequest, handler::post, listener);
            listeners.add(listener);
        }
        requests.put(callback, listeners);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners = requests.remove(callback);
        if (listeners != null) {
            LocationManager manager = context.getSystemService(LocationManager.class);
            for (LocationListener listener : listeners) { manager.removeUpdates(listener); }
        }
        return Tasks.forResult(null);
    }

    // One fresh fix from the priority's first provider, or null when none comes in time.
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        CancellationSignal signal = new CancellationSignal();
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        if (cancellationToken != null) {
            result = new TaskCompletionSource<>(cancellationToken);
            cancellationToken.onCanceledRequested(signal::cancel);
        }
        manager().getCurrentLocation(providers(priority)[0], signal, context.getMainExecutor(), result::setResult);
        return result.getTask();
    }
}
