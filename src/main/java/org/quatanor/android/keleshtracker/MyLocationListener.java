/*
 * Receives platform location updates and hands each fix to MyService.saveLocation together with
 * the device's ANDROID_ID, unless MyService has flagged a restart. start picks the provider from
 * MyService.locPrecision, the fine-location permission and the charging state. It then registers
 * this listener with an interval of MyService.syncFrequency seconds, and stop unregisters it.
 */
package org.quatanor.android.keleshtracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

/*
   triggers onLocationChanged when the location changes
   and stores the position in the database
 */

public class MyLocationListener implements LocationListener {
    private LocationManager locationManager;
    private final DBHelper dbHelper;
    /**
     * Settings.Secure.ANDROID_ID, saved with every fix as the device id.
     */
    private String unique_id = "";
    private final Context context;

    public MyLocationListener(Context context) {
        unique_id = Settings.Secure.getString(context.getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
        dbHelper = new DBHelper(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }

    @Override
    public void onLocationChanged( Location location) {
        //restart the service instead of saving when it has been flagged for a restart
        if (MyService.restartNeeded) {
            restartMyService();
            return;
        }
        // Logs every fix at error level, together with the username held by MyService.
        Log.e("kelesh-tracker", MyService.username + " / "
                             + location.toString());
        MyService.saveLocation(context, dbHelper, location, unique_id, "");
    }

    public void start() {
        String locationProvider;
        // Fine-location permission decides whether GPS is possible at all; without it, high and
        // mixed fall back to the network provider.
        boolean canUseGPS = ( ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED );
        //locPrecision ("optimize location") decides how GPS hungry the tracking is:
        // - high:      always GPS when the permission is granted
        // - mixed:     GPS only while charging, network otherwise
        // - powersave: passive, riding on updates requested by other apps
        // - anything else: network
        switch (MyService.locPrecision) {
            case "high": locationProvider = canUseGPS?LocationManager.GPS_PROVIDER
                                                     :LocationManager.NETWORK_PROVIDER; break;
            case "powersave": locationProvider = LocationManager.PASSIVE_PROVIDER; break;
            case "mixed": locationProvider = (canUseGPS && MyService.isCharging(context))
                                                 ?LocationManager.GPS_PROVIDER
                                                 :LocationManager.NETWORK_PROVIDER; break;
            default:     locationProvider = LocationManager.NETWORK_PROVIDER;
        }

        try {
            // minTime is syncFrequency seconds converted to milliseconds in long arithmetic, so 60
            // gives 60000 ms; a minDistance of 0 adds no distance filter.
            locationManager.requestLocationUpdates(locationProvider,
                 1000 * (long)MyService.syncFrequency, 0, this);
        }
        catch (SecurityException | IllegalArgumentException e) {   //no permission / no such provider
            Log.e("kelesh-tracker", "cannot request location updates: " + e.getMessage());
        }
    }

    public void stop() {
        // locationManager is null only if the system service lookup returned null.
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    public void restartMyService() {
        Log.e("kelesh-tracker", "restartMyService();");
        MyService.restart(context);
    }

    /**
     * Provider on/off and status changes need no action here, so these overrides are empty.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
