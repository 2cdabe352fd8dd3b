/*
 * Keeps an append-only diagnostics file in the app's files directory, each line stamped with the
 * time and the phone's power state. Writing to the file happens only while the preference is on,
 * but every message reaches logcat. Once the file passes 1 MiB it becomes the single old file and
 * a new one starts. report() joins a header, the old file and the current file into one text file
 * in the cache and returns a FileProvider uri for sharing it.
 */
package org.quatanor.android.keleshtracker;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** On-device diagnostics log, enabled in the settings ("diagnostics_log"). It records
 *  (with timestamps) what the service did and the power state of the phone at the
 *  time: charging, doze, battery saver, screen off. */
public class Diag {

    private static final String FILE = "diagnostics.log";
    private static final String OLD_FILE = "diagnostics.old.log";
    /**
     * 1 MiB, so the two files together stay near 2 MiB.
     */
    private static final long MAX_SIZE = 1024 * 1024;

    public static boolean enabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("diagnostics_log", false);
    }

    /**
     * Synchronized on the class, so the rotation and append of one call finish before another
     * thread starts.
     */
    public static synchronized void log(Context context, String text) {
        /* always visible in logcat, the file needs a context */
        Log.i("kelesh-tracker", "diag: " + text);
        if (context == null || !enabled(context)) {
            return;
        }
        context = context.getApplicationContext();
        File file = new File(context.getFilesDir(), FILE);
        // The size is checked before writing, so the current file can pass MAX_SIZE by one line.
        // The old file is deleted first so the rename does not meet an existing file.
        if (file.length() > MAX_SIZE) {
            File old = new File(context.getFilesDir(), OLD_FILE);
            old.delete();
            file.renameTo(old);
        }
        // A line reads like "2024-01-31 08:05:09.123 [battery doze screen-off] text". The US
        // locale keeps the digits ASCII.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(new Date()) + " [" + state(context) + "] " + text + "\n";
        // The stream opens in append mode. An IOException is only logged, so a failed write loses
        // that line without stopping the caller.
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(line);
        } catch (IOException e) {
            Log.e("kelesh-tracker", "diagnostics: " + e.getMessage());
        }
    }

    /** state relevant for "why did it stop" */
    private static String state(Context context) {
        // The state starts with "charging" or "battery" and adds one word per active flag. For
        // example, on battery with the screen off while still, it gives "battery screen-off
        // still".
        StringBuilder result = new StringBuilder(MyService.isCharging(context)
                ? "charging" : "battery");
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            // isDeviceIdleMode exists from API 23, while light idle is checked only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && power.isDeviceIdleMode()) {
                result.append(" doze");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && power.isDeviceLightIdleMode()) {
                result.append(" light-doze");
            }
            if (power.isPowerSaveMode()) {
                result.append(" battery-saver");
            }
            if (!power.isInteractive()) {
                result.append(" screen-off");
            }
        }
        if (MyService.still) {
            result.append(" still");
        }
        return result.toString();
    }

    /**
     * Both files are removed; the results of delete are not checked.
     */
    public static void clear(Context context) {
        new File(context.getFilesDir(), FILE).delete();
        new File(context.getFilesDir(), OLD_FILE).delete();
    }

    /** Builds a text report (device state, settings, log) in the app cache
     *  and gives its shareable uri. null when nothing has been logged yet. */
    public static Uri report(Context context) throws IOException {
        File log = new File(context.getFilesDir(), FILE);
        File old = new File(context.getFilesDir(), OLD_FILE);
        // Null only when neither file exists. A single remaining old file still yields a report.
        if (!log.exists() && !old.exists()) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "exports");
        // The name carries the minute, so a second report within the same minute overwrites the
        // first.
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
        File report = new File(dir, "kelesh_diagnostics_" + stamp + ".txt");
        try (OutputStream out = new FileOutputStream(report)) {
            out.write(header(context).getBytes(StandardCharsets.UTF_8));
            // The old file goes first, so the copied log reads in time order.
            for (File part : new File[]{old, log}) {
                if (part.exists()) {
                    try (InputStream in = new FileInputStream(part)) {
                        byte[] buffer = new byte[65536];
                        int length;
                        // Copies 64 KiB at a time until read returns -1 at the end of the file.
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                }
            }
        }
        // getUriForFile throws unless a provider with this authority is configured to cover the
        // cache exports directory.
        return FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", report);
    }

    private static String header(Context context) {
        StringBuilder result = new StringBuilder("Kelesh Tracker diagnostics\n");
        result.append("app ").append(BuildConfig.VERSION_NAME)
                .append(" (").append(BuildConfig.VERSION_CODE).append(")");
        result.append(", Android ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")");
        result.append(", ").append(Build.MANUFACTURER).append(" ")
                .append(Build.MODEL).append("\n");
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Both the battery-optimization and do-not-disturb lines are added only from API 23 and
        // only when the system service is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && power != null) {
            result.append("battery optimization ignored: ")
                    .append(power.isIgnoringBatteryOptimizations(context.getPackageName()))
                    .append("\n");
        }
        NotificationManager notifications = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && notifications != null) {
            result.append("do not disturb filter: ")
                    .append(notifications.getCurrentInterruptionFilter())
                    .append("\n");
        }
        result.append("location permission: ").append(MyService.hasLocationPermission(context))
                .append(", all the time: ").append(MyService.hasBackgroundLocationPermission(context))
                .append(", activity recognition: ").append(MyService.hasActivityPermission(context))
                .append("\n");
        result.append("settings:");
        for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context)
                .getAll().entrySet()) {
            String key = entry.getKey();
            // Only keys starting with "location_" plus the seven named ones are copied. They
            // appear in the order of the preferences map, so no order is fixed.
            if (key.startsWith("location_") || key.equals("tracker_enabled")
                    || key.equals("slow_when_still") || key.equals("battery_log")
                    || key.equals("use_play_services")
                    || key.equals("full_sync_only_on_wifi")
                    || key.equals("stop_on_battery_low")
                    || key.equals("tracker_stopped_because")) {
                result.append(" ").append(key).append("=").append(entry.getValue());
            }
        }
        // A blank line separates the header from the copied log.
        return result.append("\n\n").toString();
    }

    /** current level 0..100, or -1 when unknown */
    static int batteryPercent(Context context) {
        // With a null receiver this only returns the last sticky battery broadcast, or null if
        // there is none.
        Intent battery = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division truncates, so level 57 of 100 gives 57 and level 199 of 200 gives 99.
        // Missing extras (-1) or a zero scale give -1 instead of dividing by zero.
        return (level >= 0 && scale > 0) ? level * 100 / scale : -1;
    }
}
