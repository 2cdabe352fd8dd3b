package org.quatanor.android.keleshtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.Collections;
import java.util.Locale;

import org.quatanor.android.keleshtracker.settings.AppSettings;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the fixes of our own request; the passive and boost requests use the two inner
 * callbacks so each source can be told apart.
 */
public class PlayServicesLocationHelper extends LocationCallback {
    private static final int NO_REQUEST = -1;
    private static final long PASSIVE_INTERVAL = 30 * 1000; // 30 seconds in milliseconds
    // How long a GPS boost may run at most
    private static final long BOOST_DURATION = 90 * 1000; // milliseconds
    // An own fix worse than this triggers a boost
    private static final float BOOST_TRIGGER = 50f; // meters
    // What the booster tries to achieve
    private static final float BOOST_GOOD = 25f; // meters
    // Beyond this, a fix counts as rough
    private static final float ROUGH_ACCURACY = 150f; // meters
    // A rough own fix is skipped while a good fix is no older than this
    private static final long GOOD_FIX_VALID = 30 * 60 * 1000; // 30 minutes in milliseconds
    // If the boost didn't find a good fix, not again before this long
    private static final long BOOST_BACKOFF = 30 * 60 * 1000;

    /** Access to sharedPreferences */
    private SharedPreferences sharedPref;
    /** Lock mode from the preferences, re-read at most once a minute */
    private int lockLocation = AppSettings.LOCK_LOCATION_NONE;
    /**
     * Static, so it survives a new helper instance, but start() zeroes it so the lock mode is
     * re-read on the first saved fix.
     */
    static private long lastCheck = 0;
    private final Context context;
    private final DBHelper dbHelper;
    private final FusedLocationProviderClient fusedLocationClient;
    // -1 means no request of our own; otherwise the priority of our own request.
    private int priority = NO_REQUEST;
    /**
     * These three are static, so duplicate detection, the good-fix time and the boost backoff
     * carry over when the helper is recreated within the same process.
     */
    private static long lastSavedTime = 0;
    private static long lastGoodFixTime = 0;
    private static long lastFailedBoost = 0;
    // The boost: a short high-accuracy request started when an own fix is too rough
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable boostTimeout = () -> endBoost(false);
    private long boostStart;
    // Best location so far during the boost; null while no boost runs
    private Location boostBest;

    // Passive: taps locations gotten for other apps' requests, never triggers anything.
    private final LocationCallback passiveCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            onLocations(result, false, false);
        }
    };

    // Our own request.
    @Override
    public void onLocationResult(LocationResult result) {
        onLocations(result, true, true);
    }

    // The boost's high-accuracy request
    private final LocationCallback boostCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            onBoostLocations(result);
        }
    };

    public PlayServicesLocationHelper(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public void start() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        lastCheck=0;

        /* "high": our own request always asks for high accuracy. "powersave": no request of our own,
        only the passive listener. "mixed": high accuracy while charging, otherwise balanced. */
        switch (MyService.locPrecision) {
            case "high":
                priority = Priority.PRIORITY_HIGH_ACCURACY;
                break;
            case "mixed":
                // Charging is checked only here, so a change of charging state takes effect only
                // on the next start().
                priority = MyService.isCharging(context) ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
            case "powersave":
                priority = NO_REQUEST;
                break;
            default:
                priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
                break;
        }
        // For example, syncFrequency 300 gives 300000 ms; while still that becomes 3600000 ms.
        long interval = MyService.syncFrequency * 1000L; // milliseconds
        // While still, our own request comes no more often than once an hour
        if (MyService.still) {
            interval = Math.max(interval, MyService.HOUR);
        }
        // While still, other apps' locations are taken no more often than our own interval
        long sinceRead = MyService.still ? interval : PASSIVE_INTERVAL;
        long gap = MyService.uploadGap();
        Log.d("kelesh-tracker", "Location priority " + priority + ", interval " + interval + ", upload gap " + gap);
        Diag.log(context, "requests: " + (priority == NO_REQUEST ? "none of its own"
                : "own (priority " + priority + ") every " + interval / 60000 + " min")
                + ", other apps' at most every " + sinceRead / 1000 + " s, upload at most every " + gap / 60000 + " min"
                + (MyService.still ? " (still)" : ""));
        // PRIORITY_PASSIVE never makes the provider work by itself; it only hands over fixes
        // computed for other requests.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_PASSIVE, sinceRead)
                .setMinUpdateIntervalMillis(sinceRead)
                // Batched delivery, delayed at most by the upload gap (or the interval when there is none)
                .setMaxUpdateDelayMillis(gap > 0 ? gap : interval)
                .build();

        try {
            fusedLocationClient.requestLocationUpdates(request, passiveCallback, Looper.getMainLooper());
            if (priority != NO_REQUEST) {
                LocationRequest ownRequest = new LocationRequest.Builder(priority, interval)
                        .setMinUpdateIntervalMillis(interval)
                        .setWaitForAccurateLocation(true)
                        .build();
                // Registered only after the passive request, so that request is already in place
                // if this call throws.
                fusedLocationClient.requestLocationUpdates(ownRequest, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            //The user didn't give this app permission to receive location updates
            Log.d("kelesh-tracker", "We don't have yet location permissions");
            Diag.log(context, "requests refused: no location permission");
        }
    }

    public void stop() {
        fusedLocationClient.removeLocationUpdates(passiveCallback);
        //Remove update requests set up in start()
        fusedLocationClient.removeLocationUpdates(this);
        //Remove any boost going on
        stopBoost();
    }

    /** Sorts one received batch out; stands in for the per-location Android update callback. */
    private void onLocations(LocationResult result, boolean ours, boolean boostable) {
        // The boost check comes before the rough filter, so a rough own fix that starts or feeds a
        // boost is never saved directly; the boost result is saved instead.
        for (Location location : result.getLocations()) {
            Diag.log(context, String.format(Locale.US, "received %s location: %.5f,%.5f \u00b1%.0f m, %d s old", ours ? "own" : "other apps'", location.getLatitude(), location.getLongitude(), location.getAccuracy(), (System.currentTimeMillis() - location.getTime()) / 1000));
            if (boostable && wantsBoost(location)) {
                startBoost(location);
                continue;
            }
            /* A rough fix from other apps is skipped; a rough own fix only while a good fix is
            recent enough. */
            if (location.hasAccuracy() && location.getAccuracy() > ROUGH_ACCURACY) {
                if (!ours) {
                    Diag.log(context, "skipped: other apps' location is rough");
                    continue;
                }
                // Compares fix times, not the clock; a rough fix older than the last good one
                // gives a negative gap and is skipped too.
                if ((location.getTime() - lastGoodFixTime) < GOOD_FIX_VALID) {
                    Diag.log(context, "skipped: rough, a better location from " + ((location.getTime() - lastGoodFixTime) / (60 * 1000)) + " min ago");
                    continue;
                }
            } else {
                // A fix without accuracy lands here and counts as good. max() keeps an older fix
                // in a batch from moving the time back.
                lastGoodFixTime = Math.max(lastGoodFixTime, location.getTime());
            }
            onLocationChanged(location);
        }
    }

    /** Whether an own fix rougher than BOOST_TRIGGER under high accuracy should start (or feed) a GPS boost. */
    private boolean wantsBoost(Location location) {
        if (priority != Priority.PRIORITY_HIGH_ACCURACY) {
            return false;
        }
        if (!location.hasAccuracy() || location.getAccuracy() <= BOOST_TRIGGER) {
            return false;
        }
        // While a boost runs, rough fixes only feed it, so the backoff is not checked.
        if (boostBest != null) {
            return true;
        }
        // The last booster found no good fix: don't try again too soon
        if (System.currentTimeMillis() - lastFailedBoost < BOOST_BACKOFF) {
            Diag.log(context, "no GPS boost: the last one found no good fix " + ((System.currentTimeMillis() - lastFailedBoost) / (60 * 1000)) + " min ago");
            return false;
        }
        return true;
    }

    private void startBoost(Location first) {
        if (boostBest != null) {
            // Accuracy is present here, since wantsBoost() only passes fixes that have it.
            if (first.getAccuracy() < boostBest.getAccuracy()) {
                boostBest = first;
            }
            return;
        }
        boostBest = first;
        boostStart = System.currentTimeMillis();
        Diag.log(context, String.format(Locale.US, "GPS boost started: own location ±%.0f m", first.getAccuracy()));
        // setDurationMillis makes the provider end the request by itself; the handler timeout ends
        // our side at the same time.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                .setDurationMillis(BOOST_DURATION)
                .build();
        try {
            fusedLocationClient.requestLocationUpdates(request, boostCallback, Looper.getMainLooper());
            handler.postDelayed(boostTimeout, BOOST_DURATION);
        } catch (SecurityException e) {
            // No permission: no boost, the first fix is handled as it is
            endBoost(false);
        }
    }

    private void onBoostLocations(LocationResult result) {
        // Deliveries arriving after the boost ended are ignored.
        if (boostBest == null) {
            return;
        }
        for (Location location : result.getLocations()) {
            if (!location.hasAccuracy()) {
                // Fixes without accuracy can't be compared
                continue;
            }
            if (location.getAccuracy() < boostBest.getAccuracy()) {
                boostBest = location;
            }
            if (location.getAccuracy() <= BOOST_GOOD) {
                endBoost(true);
                // endBoost() has cleared boostBest, so the loop must stop before it reads
                // boostBest again.
                break;
            }
        }
    }

    private void endBoost(boolean good) {
        // Kept in a local because stopBoost() clears the field. The null check makes a second end,
        // such as a late timeout, do nothing.
        Location best = boostBest;
        if (best == null) {
            return;
        }
        stopBoost();
        // Only a timed-out boost starts the BOOST_BACKOFF wait; a good one leaves the next boost
        // free.
        if (!good) {
            lastFailedBoost = System.currentTimeMillis();
        }
        Diag.log(context, String.format(Locale.US, "GPS boost %s after %d s: ±%.0f m", good ? "found a good location" : "timed out", (System.currentTimeMillis() - boostStart) / 1000, best.getAccuracy()));
        // Handled through the usual path, without boosting again
        onLocations(LocationResult.create(Collections.singletonList(best)), true, false);
    }

    private void stopBoost() {
        handler.removeCallbacks(boostTimeout);
        fusedLocationClient.removeLocationUpdates(boostCallback);
        boostBest = null;
    }

    private void onLocationChanged(Location location) {
        /* The provider can hand the same fix back again; it is recognized by its time. */
        if (location.getTime() == lastSavedTime) {
            Diag.log(context, "skipped: the same fix again");
            return;
        }
        lastSavedTime = location.getTime();

        Log.d("kelesh-tracker", "RestartNeeded: " + MyService.restartNeeded);
        if (MyService.restartNeeded) {
            // Settings changed: restart instead of saving
            Diag.log(context, "not saved: settings changed, restarting the tracking");
            restartMyService();
            return;
        }

        Log.e("kelesh-tracker", MyService.username + " / " + location.toString());

        // This will be encoded as jSON and saved with the location
        JSONObject userData = new JSONObject();
        // Battery state, only when enabled in the settings
        if (sharedPref.getBoolean("battery_log", context.getResources().getBoolean(R.bool.setting_battery_log))) {
            BatteryState batteryState = new BatteryState(context);
            try {
                userData.put("batteryState", batteryState.getJSON());
            } catch (JSONException ignored) {
            }
        }
        String userDataString=userData.toString();

        long currentTime=System.currentTimeMillis();
        Log.e("kelesh-tracker", lastCheck + " / " + (currentTime-lastCheck));
        // The lock mode is read from the preferences at most once a minute, so a change takes up
        // to a minute to apply.
        if(currentTime-lastCheck > 60*1000) {
            lockLocation = checkLockLocation();
            lastCheck=currentTime;
        }

        // The lock is applied before saving, so the saved location is the changed one.
        if(lockLocation != AppSettings.LOCK_LOCATION_NONE)
            applyLocationLock(location);

        MyService.saveLocation(context, dbHelper, location, MyService.unique_id, userDataString);

		Log.e("kelesh-tracker", lockLocation+" "+MyService.username + " / " + location.toString());


    }

    /**
     * Check if Location prefs settings wanted to randomize or lock
     * @return the lock mode; 0 means neither randomize nor lock
     */
    private int checkLockLocation() {
        return sharedPref.getInt("lock_location", AppSettings.LOCK_LOCATION_NONE);
    }

    /**
     * Apply lat and lng values to fake location
     * @param location the location to change
     */
    private void applyLocationLock(Location location) {

        // LOCK_LOCATION_PREPARE_DRIFT stores offset = stored point minus this fix, then switches to
        // LOCK_LOCATION_DRIFT, so this and later fixes are shifted by that offset.
        if(lockLocation==AppSettings.LOCK_LOCATION_PREPARE_DRIFT) {
            double latRandomize = sharedPref.getFloat("lock_location_lat", 0);
            double lngRandomize = sharedPref.getFloat("lock_location_lng", 0);

            latRandomize -= location.getLatitude();
            lngRandomize -= location.getLongitude();

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("lock_location_lat", (float)latRandomize);
            editor.putFloat("lock_location_lng", (float)lngRandomize);
            editor.putInt("lock_location", AppSettings.LOCK_LOCATION_DRIFT);
            editor.apply();

            lockLocation = AppSettings.LOCK_LOCATION_DRIFT;
        }

        if(lockLocation == AppSettings.LOCK_LOCATION_DRIFT) {
            // add the stored offset

            float latRandomize = sharedPref.getFloat("lock_location_lat", 0);
            float lngRandomize = sharedPref.getFloat("lock_location_lng", 0);

            location.setLatitude(location.getLatitude()+latRandomize);
            location.setLongitude(location.getLongitude()+lngRandomize);
        }

        // Mode 4 ignores the real fix and picks a random point around the stored one: each
        // coordinate moves by up to ±100 / 40000 = ±0.0025 degrees.
        if(lockLocation == AppSettings.LOCK_LOCATION_LOCK) {
            float latRandomize = sharedPref.getFloat("lock_location_lat", 0);
            float lngRandomize = sharedPref.getFloat("lock_location_lng", 0);

            double metersDiv = 200;

            location.setLatitude(latRandomize + ((Math.random() * metersDiv - metersDiv/2) / 40000.0));
            location.setLongitude(lngRandomize + ((Math.random() * metersDiv - metersDiv/2) / 40000.0));

        }


        // Mode 5 clears the stored point and sets the mode back to 0 in the preferences; the fix
        // itself is left unchanged.
        if(lockLocation == AppSettings.LOCK_LOCATION_CLEAR) {

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat("lock_location_lat", 0);
            editor.putFloat("lock_location_lng", 0);
            editor.putInt("lock_location", AppSettings.LOCK_LOCATION_NONE);
            editor.putBoolean("settings_reset", false);
            editor.commit();
        }
    }


    public void restartMyService() {
        // Restart the tracker
        Log.e("kelesh-tracker", "restartMyService();");
        MyService.restart(context);
    }
}
