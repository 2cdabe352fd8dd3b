package org.quatanor.android.keleshtracker;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.List;

import org.quatanor.android.keleshtracker.maptiles.TilePrefetcher;
import org.quatanor.android.keleshtracker.obd2.OBD2Logger;
import org.quatanor.android.keleshtracker.obd2.TestOBD2Logger;
import org.quatanor.android.keleshtracker.settings.NameGenerator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Foreground location service. Settings live in static fields so that the static helpers can read
 * them: the upload batching, and the calls made by receivers without a running service.
 */
public class MyService extends Service {

    /**
     * Cleared by restart() and at the end of every startTracking(), whether or not tracking came
     * on.
     */
    public static Boolean restartNeeded = false;

    /**
     * These statics are filled only by getConfig() while the tracker is enabled. When it is
     * disabled they keep their earlier values, and they stay null or zero before the first such
     * run.
     */
    static String username;
    static String unique_id;
    private static SharedPreferences sharedPref;
    static int syncFrequency;
    static String locPrecision;
    private static boolean use_google_services;
    static boolean locationHidden;
    static boolean slowWhenStill;
    private static boolean trackerEnabled;
    private MyLocationListener locationListener;
    private PlayServicesLocationHelper mPlayServicesLocationHelper;
    private boolean obd2_enable;
    private OBD2Logger obd2Logger;
    private MyReceiver batteryReceiver;

    private static final String ACTION_STILL_CHANGED =
            "org.quatanor.android.keleshtracker.STILL_CHANGED";
    private static final String ACTION_RELOAD =
            "org.quatanor.android.keleshtracker.RELOAD";

    // True while the phone is reported as still; lengthens the upload gap
    // (see uploadGap)
    static volatile boolean still = false;

    // Logs screen, power saving, idle and interruption filter changes to the
    // diagnostics log
    private final BroadcastReceiver diagReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = String.valueOf(intent.getAction());
            Diag.log(context, "system: "
                    + action.substring(action.lastIndexOf('.') + 1));
        }
    };

    private PendingIntent stillIntent;

    final static long HOUR = 3600000;

    // Upload batching: while the phone is still, or in powersave mode, points
    // wait in the local database and go out together as one batch.
    private static final long POWERSAVE_UPLOAD_GAP = HOUR / 2;
    /**
     * Shared by the whole process. Zero means the first queued point after process start passes
     * any gap and uploads at once.
     */
    private static long lastUpload = 0;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ConnectivityManager.NetworkCallback networkCallback =
            new ConnectivityManager.NetworkCallback() {

                // The network last seen as validated. Repeated capability callbacks for the same
                // network then trigger only one upload.
                private Network validated;

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    boolean works = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    if (works && !network.equals(validated)) {
                        validated = network;
                        Diag.log(MyService.this, "network: internet works ("
                                + (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                ? "Wi-Fi" : "mobile data or other") + ")");
                        // This callback does not run on the main thread; uploadWaiting touches the
                        // database and the sync layer, so keep it on the main thread.
                        mainHandler.post(() -> uploadWaiting(MyService.this, "the internet works"));
                    } else if (!works && network.equals(validated)) {
                        validated = null;
                        Diag.log(MyService.this, "network: connected, but no internet");
                    }
                }

                @Override
                public void onLost(Network network) {
                    // Forgetting the network lets a reconnect to the same network trigger an
                    // upload again.
                    if (network.equals(validated)) validated = null;
                    Diag.log(MyService.this, "network: lost");
                }
            };

    private NetworkStateReceiver networkReceiver;

    /**
     * Starts the service only when the tracker switch is on and some location permission is
     * granted; otherwise it stops it.
     */
    public static void start(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "tracker_enabled", context.getResources().getBoolean(R.bool.setting_tracker_enabled))) {
            if (!hasLocationPermission(context)) {
                // no permission, no service
                Log.e("kelesh-tracker", "no location permission, not starting service");
                return;
            }

            try {
                // Every start goes through startForegroundService, so onStartCommand must call
                // startForeground first on each command.
                ContextCompat.startForegroundService(context, new Intent(context, MyService.class));
            } catch (IllegalStateException e) {
                // Android refused the start: leave a trace in the logs AND a
                // message the user actually sees
                Log.e("kelesh-tracker", "cannot start service from background: " + e.getMessage());
                Diag.log(context, "service start refused by Android: " + e.getMessage());
                Notifications.startRefused(context);
            }
        } else {
            stop(context);
        }
    }

    /**
     * Sends ACTION_RELOAD, which makes onStartCommand run stopTracking() and startTracking() even
     * while tracking is already running.
     */
    public static void restart(Context context) {
        // Reload the settings in the running service, or shut it down when
        // the tracker was switched off or the location permission is gone
        restartNeeded = false;
        Intent i = new Intent(context, MyService.class).setAction(ACTION_RELOAD);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "tracker_enabled", context.getResources().getBoolean(R.bool.setting_tracker_enabled))
                && hasLocationPermission(context)) {
            // starting a foreground service from the background can be
            // refused - leave a footprint instead of failing silently
            try {
                ContextCompat.startForegroundService(context, i);
            } catch (IllegalStateException e) {
                Log.e("kelesh-tracker", "cannot restart service from background: " + e.getMessage());
                Diag.log(context, "service restart refused by Android: " + e.getMessage());
                Notifications.startRefused(context);
            }
        } else {
            stop(context);
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, MyService.class));
    }

    // Hands the new still/moving state over to the service, which restarts
    // its location updates accordingly.
    static void stillChanged(Context context) {
        try {
            ContextCompat.startForegroundService(context,
                    new Intent(context, MyService.class).setAction(ACTION_STILL_CHANGED));
        } catch (IllegalStateException e) {
            // background refusal: leave a trace, not a silent crash. No
            // user-visible message here, only the still/moving change is lost.
            Log.e("kelesh-tracker", "cannot notify service: " + e.getMessage());
            Diag.log(context, "still/moving change not passed on, refused by Android: " + e.getMessage());
        }
    }

    // Activity Recognition is a runtime permission only on Android 10 and later
    public static boolean hasActivityPermission(Context context) {
        return Build.VERSION.SDK_INT < 29
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * registerReceiver with a null receiver only returns the last sticky battery broadcast and
     * registers nothing. With no broadcast the status is -1, which counts as not charging. A full
     * battery counts as charging.
     */
    static boolean isCharging(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int status = battery != null
                ? battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                : -1;

        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    // How many milliseconds must pass between uploads. Zero means upload
    // every point. One hour while still, half an hour in powersave mode
    static long uploadGap() {
        // Still wins over powersave: a still phone waits 3,600,000 ms in every mode, powersave
        // alone waits 1,800,000 ms, and anything else gets 0.
        if (still) return HOUR;
        return "powersave".equals(locPrecision) ? POWERSAVE_UPLOAD_GAP : 0;
    }

    // Stores a location in the local database; it is either uploaded right
    // away or left waiting for the batched upload.
    static void saveLocation(Context context, DBHelper db,
                             Location location, String deviceId, String poiType) {
        String poiJson = withAppVersion(poiType);
        boolean queued = uploadGap() > 0;
        Diag.log(context, queued ? "saved, waiting for the hourly upload" : "saved, uploading now");
        // The point is stored before uploadQueue runs, so a batch sent now already contains it.
        db.logLocation(location, deviceId, username, locationHidden, poiJson, queued);
        TilePrefetcher.onLocation(context, location);
        // Called after every queued save; uploadQueue throttles itself by uploadGap().
        if (queued) uploadQueue(context);
    }

    // Adds the app version to the JSON attributes of a point; on invalid JSON
    // the input is returned unchanged
    private static String withAppVersion(String poiJson) {

        try {
            JSONObject json = (poiJson == null || poiJson.isEmpty())
                    ? new JSONObject() : new JSONObject(poiJson);

            // Any appVersion keys already in poiType are overwritten. A null or empty poiType
            // gives an object holding only these two keys.
            json.put("appVersion", BuildConfig.VERSION_NAME);
            json.put("appVersionCode", BuildConfig.VERSION_CODE);

            return json.toString();
        } catch (JSONException e) {
            // The input is returned as it came, which may be null.
            return poiJson;
        }
    }

    // Sends the whole local queue as one batch, at most once per uploadGap()
    static void uploadQueue(Context context) {
        long now = System.currentTimeMillis();
        // Without unique_id (getConfig has not run with the tracker on) nothing is sent.
        // lastUpload is set before syncAll, so the next batch waits a full gap whatever syncAll
        // does. With a one-hour gap, a point 40 minutes after the last upload only waits; with a
        // gap of 0 this never returns early.
        if (unique_id == null || now - lastUpload < uploadGap()) return;
        lastUpload = now;
        new DBHelper(context).syncAll(unique_id, username, "batched upload");
    }

    // Sends all waiting locations, unless "Full Sync only on WiFi" is set and
    // the phone is not on Wi-Fi; then they keep waiting in the local database
    static void uploadWaiting(Context context, String trigger) {

        // Can run without a started service, for example from NetworkStateReceiver. It therefore
        // falls back to ANDROID_ID and the stored name. It ignores uploadGap() and leaves
        // lastUpload untouched.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean("full_sync_only_on_wifi",
                context.getResources().getBoolean(R.bool.default_full_sync_only_on_wifi))
                && !onWifi(context)) {
            Diag.log(context, "waiting locations not sent (" + trigger + "): not on Wi-Fi, Settings → Full Sync only on WiFi");
            return;
        }

        String id = unique_id != null ? unique_id
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String user = username != null ? username
                : prefs.getString("kelesh_name", context.getResources().getString(R.string.settings_username)).trim();

        new DBHelper(context).syncAll(id, user, trigger);
    }

    /**
     * Returns false when there is no connectivity manager or no active network. API 23 and later
     * use the active network's capabilities; older versions use the deprecated NetworkInfo.
     */
    private static boolean onWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        if (Build.VERSION.SDK_INT >= 23) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null
                    : connectivityManager.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            @SuppressWarnings("deprecation")
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        }
    }

    /**
     * Either fine or coarse location is enough to run the service.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // "all the time" location access: only on 10+ is a separate permission
        // needed, below that the plain permission already covers everything
        return Build.VERSION.SDK_INT < 29
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /* NON-STATIC FROM HERE ON */

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getConfig() reads this field, so it must be set before any onStartCommand runs. The
        // service lifecycle runs onCreate first.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        batteryReceiver = new MyReceiver();
        IntentFilter batteryFilter = new IntentFilter();
        batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Not exported: system broadcasts still arrive, but other apps cannot send to this
        // receiver.
        ContextCompat.registerReceiver(this, batteryReceiver, batteryFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // system events that are logged for diagnostics: screen, power
        // saving, Doze and the interruption filter
        IntentFilter diagFilter = new IntentFilter();
        diagFilter.addAction(Intent.ACTION_SCREEN_ON);
        diagFilter.addAction(Intent.ACTION_SCREEN_OFF);
        diagFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        if (Build.VERSION.SDK_INT >= 23) {
            diagFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            diagFilter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
        }
        ContextCompat.registerReceiver(this, diagReceiver, diagFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Diag.log(this, "service created");

        // networkReceiver stays null from API 24 on. onDestroy relies on that to choose which of
        // the two to unregister, so the branches must stay exclusive.
        if (Build.VERSION.SDK_INT >= 24) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.registerDefaultNetworkCallback(networkCallback);
        } else {
            networkReceiver = new NetworkStateReceiver();
            ContextCompat.registerReceiver(this, networkReceiver, new IntentFilter(
                            ConnectivityManager.CONNECTIVITY_ACTION),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // startForeground() throws if the system refuses the foreground
        // service start. Without this catch the service would die here before
        // anything registers: no listeners, no log
        try {
            // Comes first on every command, including STILL_CHANGED and RELOAD, because they were
            // all sent with startForegroundService. The location type is passed from API 29 on.
            ServiceCompat.startForeground(this, Notifications.ID_TRACKING, Notifications.tracking(this),
                    Build.VERSION.SDK_INT >= 29
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        } catch (RuntimeException e) {
            // report the termination visibly instead of failing silently
            Log.e("kelesh-tracker", "cannot enter foreground: " + e.getMessage());
            Diag.log(this, "service STOPPED, Android refused the foreground: " + e.getMessage());
            Notifications.startRefused(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A successful start removes an earlier refusal notice.
        Notifications.cancelStartRefused(this);

        // A null intent means Android recreated the service after START_STICKY.
        Diag.log(this, "service start: " + (intent == null ? "restarted by Android" : intent.getAction()));

        boolean reload = intent != null && ACTION_RELOAD.equals(intent.getAction());

        // In listener mode, or before tracking started, a still change falls through to the next
        // branch. It only starts tracking there if nothing is running yet.
        if (intent != null && ACTION_STILL_CHANGED.equals(intent.getAction())
                && mPlayServicesLocationHelper != null) {
            // still/moving only matters while the Play Services helper is running
            Log.e("kelesh-tracker", still ? "phone is still" : "phone is moving");
            Diag.log(this, still ? "phone is still: slowing down" : "phone is moving: normal tracking");
            mPlayServicesLocationHelper.stop();
            mPlayServicesLocationHelper.start();
            // send the queue now if the new upload gap allows it
            uploadQueue(this);
        } else if (reload || (mPlayServicesLocationHelper == null && locationListener == null)) {
            stopTracking();
            startTracking();
        }

        // If anything above shut tracking off again (tracker toggle in
        // settings, reload while disabled), don't keep the service alive
        // just to report that it was stopped.
        if (!trackerEnabled) {
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Expects stopTracking() to have run. Otherwise the old helper or listener would be replaced
     * without being stopped.
     */
    private void startTracking() {

        // read the settings
        getConfig();
        if (trackerEnabled) {
            Log.e("kelesh-tracker", "starting service");
            Diag.log(this, "tracking started: mode " + locPrecision + ", every "
                    + syncFrequency / 60 + " min, slow down when still "
                    + slowWhenStill + ", play services " + use_google_services);
            if (use_google_services) {
                watchStill();
                mPlayServicesLocationHelper = new PlayServicesLocationHelper(this);
                mPlayServicesLocationHelper.start();
            } else {
                // Listener mode never watches activity. Clearing still keeps uploadGap() from
                // holding points back for an hour.
                still = false;
                locationListener = new MyLocationListener(this);
                locationListener.start();
            }

            if (obd2_enable) {
                Log.e("kelesh-tracker", "Starting OBD2 Logger too");
                obd2Logger = new TestOBD2Logger(getApplicationContext());
            }
        } else {
            Log.e("kelesh-tracker", "tracker disabled, not starting");
            Diag.log(this, "tracking is off (switch or low battery), not started");
        }
        restartNeeded = false;
    }

    /**
     * Asks for STILL enter and exit transitions, delivered to StillReceiver. Without the setting
     * or the permission, still is cleared so uploads are not slowed.
     */
    private void watchStill() {
        if (!slowWhenStill || !hasActivityPermission(this)) {
            still = false;
            return;
        }

        List<ActivityTransition> transitions = new ArrayList<>();
        for (int transition : new int[]{
                ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                ActivityTransition.ACTIVITY_TRANSITION_EXIT}) {
            transitions.add(new ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.STILL)
                    .setActivityTransition(transition)
                    .build());
        }

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // which removeActivityTransitionUpdates needs to match. From Android 12 it must be
        // mutable, because Activity Recognition adds the result extras to it.
        stillIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, StillReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));

        try {
            ActivityRecognition.getClient(this)
                    .requestActivityTransitionUpdates(
                            new ActivityTransitionRequest(transitions), stillIntent);
        } catch (SecurityException e) {
            Log.e("kelesh-tracker", "cannot watch for still: " + e.getMessage());
            still = false;
        }
    }

    /**
     * May run when nothing is running. Every part is null-checked and then cleared, so calling it
     * twice does nothing more.
     */
    private void stopTracking() {
        if (stillIntent != null) {
            try {
                ActivityRecognition.getClient(this)
                        .removeActivityTransitionUpdates(stillIntent);
            } catch (SecurityException e) {
                Log.e("kelesh-tracker", "cannot stop watching for still: " + e.getMessage());
            }
            stillIntent = null;
        }

        if (mPlayServicesLocationHelper != null) {
            mPlayServicesLocationHelper.stop();
            mPlayServicesLocationHelper = null;
        }
        if (locationListener != null) {
            locationListener.stop();
            locationListener = null;
        }
        if (obd2Logger != null) {
            obd2Logger.stop();
            obd2Logger = null;
        }
    }

    /**
     * With the tracker off, only trackerEnabled is updated; the other settings keep their old
     * values.
     */
    public void getConfig(){

        // is tracking switched on?
        trackerEnabled = sharedPref.getBoolean(
                "tracker_enabled", getResources().getBoolean(R.bool.setting_tracker_enabled));

        if(trackerEnabled) {

            // do we use Google Play Services for geolocations?
            use_google_services = sharedPref.getBoolean(
                    "use_play_services", getResources().getBoolean(R.bool.setting_use_play_services));

            // get an unique id for logging
            unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // get name for logging
            String keleshName = sharedPref.getString(
                    "kelesh_name", getResources().getString(R.string.settings_username));

            // A blank name is replaced by a generated one and stored, so the same name is used
            // next time.
            if (keleshName.trim().isEmpty()) {
                keleshName = NameGenerator.generate(this);
                sharedPref.edit().putString("kelesh_name", keleshName).apply();
            }

            username = keleshName.trim();

            // get update frequency
            syncFrequency = Integer.parseInt(sharedPref.getString(
                    "location_interval", getResources().getString(R.string.setting_location_interval)));

            // get location precision level
            locPrecision = sharedPref.getString(
                    "location_precision", getResources().getString(R.string.default_location_precision));

            // slow down when the phone is still?
            slowWhenStill = sharedPref.getBoolean(
                    "slow_when_still", getResources().getBoolean(R.bool.default_slow_when_still));

            // Hidden mode
            locationHidden = sharedPref.getBoolean(
                    "location_hidden", getResources().getBoolean(R.bool.setting_location_hidden));

            // enable OBD2 processing too
            obd2_enable = sharedPref.getBoolean("obd2_enable",
                    getResources().getBoolean(R.bool.setting_obd2_enable));

        }
    }

    // stop location updates and unregister the receivers
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("kelesh-tracker", "stopping service");
        Diag.log(this, "service destroyed");
        unregisterReceiver(diagReceiver);
        stopTracking();
        unregisterReceiver(batteryReceiver);
        // networkReceiver is set only below API 24, where no network callback was registered.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        } else {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        }
    }
}
