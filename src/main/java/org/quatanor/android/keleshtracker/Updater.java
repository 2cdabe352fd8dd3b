/*
 * Keeps the app current from a JSON version descriptor fetched over HTTP, which must hold an
 * integer versionCode and a versionName, plus sha256 and url when the code is newer.
 * checkAvailable is a throttled background probe that only reports a newer name, while checkNow
 * runs update, which downloads the APK into a cache folder, verifies its SHA-256, asks for the
 * unknown-sources permission where needed and streams the file into a PackageInstaller session.
 * Both entry points share the running flag, so at most one network check runs at a time, and their
 * results are posted to the main thread. The install result arrives later as a broadcast to
 * StatusReceiver, which reports to the listener saved by the last checkNow or, if there is none,
 * opens the confirmation itself and posts a notification.
 */
package org.quatanor.android.keleshtracker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Checks a version file for a newer build, downloads its APK into the cache and
  hands it to {@link PackageInstaller}. */
public class Updater {
  /** Minimum time between two background checks: six hours. */
  private static final long CHECK_INTERVAL = 6L * 60 * 60 * 1000;
  /**
   * Stores the wall-clock time in milliseconds of the last check. A missing value reads as 0, so
   * the first checkAvailable never hits the throttle.
   */
  private static final String KEY_LAST_CHECK = "update_last_check";
  /**
   * These two keys name the fields read from the JSON descriptor and also the extras carried by
   * the status intent back to StatusReceiver.
   */
  private static final String EXTRA_VERSION_CODE = "versionCode";
  private static final String EXTRA_VERSION_NAME = "versionName";

  /** Result of a check or install, handed to a {@link Listener}. */
  public static class Outcome {
    public static final int UP_TO_DATE = 0;
    public static final int CHECK_FAILED = 1;
    public static final int NEEDS_PERMISSION = 2;
    public static final int INSTALLING = 3;
    public static final int CONFIRM = 4;
    public static final int INSTALL_FAILED = 5;
    /**
     * Holds one of the constants above.
     */
    public final int state;
    /** Null on {@link #CHECK_FAILED}. */
    public final String versionName;
    /** Only on {@link #NEEDS_PERMISSION}, where it opens the settings screen for
      installing unknown apps, and on {@link #CONFIRM}, where it opens the
      installer's confirmation. */
    public final Intent intent;
    /** Only on {@link #CHECK_FAILED} and {@link #INSTALL_FAILED}; may be null. */
    public final String error;
    Outcome(int state, String versionName, Intent intent, String error) {
      this.state = state;
      this.versionName = versionName;
      this.intent = intent;
      this.error = error;
    }
  }

  /**
   * checkNow calls this through a main-thread Handler, but StatusReceiver calls it directly from
   * onReceive.
   */
  public interface Listener { void onUpdate(Outcome outcome); }

  public interface AvailableListener { void onAvailable(String versionName); }

  /** Listener of the last {@link #checkNow}, also told about install results by
    {@link StatusReceiver}. */
  private static Listener installListener;
  /**
   * Shared by checkAvailable and checkNow. compareAndSet claims the flag, and each worker thread
   * clears it in a finally block whether the fetch succeeds or fails.
   */
  private static final AtomicBoolean running = new AtomicBoolean();

  /** Reports a newer version on the main thread, checking at most once per
    {@link #CHECK_INTERVAL}. */
  public static void checkAvailable(Context context,
                                    AvailableListener listener) {
    final Context app = context.getApplicationContext();
    final SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(app);
    // Throttle example: a check 5 hours ago gives 18,000,000 ms, which is below 21,600,000, so the
    // call returns. A clock set back makes the difference negative, and that also returns.
    if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_CHECK, 0L) < CHECK_INTERVAL)
      return;
    // A check already in flight makes this call return silently, with no callback.
    if (!running.compareAndSet(false, true))
      return;
    new Thread(() -> {
      String available = null;
      try {
        final JSONObject info =
            new JSONObject(fetch(System.getProperty("kelesh.update_url", "https://app-updates.example/app/version.json")));
        // The time is saved only after the response parses as JSON, so network failures let the
        // next call retry at once.
        prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply();
        if (info.getInt(EXTRA_VERSION_CODE) > BuildConfig.VERSION_CODE)
          available = info.getString(EXTRA_VERSION_NAME);
      } catch (IOException | JSONException e) {
        Log.e("kelesh-tracker", "Update check failed: " + e);
      } finally {
        // The flag is released before posting, so the listener may start another check.
        running.set(false);
      }
      // The listener only hears about a newer version. Up-to-date results and failures produce no
      // callback.
      if (available != null) {
        final String version = available;
        new Handler(Looper.getMainLooper())
            .post(() -> listener.onAvailable(version));
      }
    }).start();
  }

  /** Checks right away and, if there is a newer version, downloads and installs it.
    A check already running is answered with {@link Outcome#CHECK_FAILED}. */
  public static void checkNow(Context context,
                              Listener listener) {
    final Context app = context.getApplicationContext();
    // When busy, this answers synchronously on the caller's thread with a null error instead of
    // posting.
    if (!running.compareAndSet(false, true)) {
      if (listener != null)
        listener.onUpdate(
            new Outcome(Outcome.CHECK_FAILED,
                        null, null, null));
      return;
    }
    // Saved before the thread starts so StatusReceiver can reach it. This replaces any earlier
    // listener, including with null.
    installListener = listener;
    new Thread(() -> {
      Outcome outcome;
      try {
        outcome = update(app);
      } catch (IOException | JSONException e) {
        Log.e("kelesh-tracker", "Update check failed: " + e);
        outcome =
          new Outcome(Outcome.CHECK_FAILED,
                      null, null, e.getMessage());
      } finally {
        running.set(false);
      }
      // With a null listener the outcome is dropped, but a started install still goes ahead.
      if (listener != null) {
        final Outcome result = outcome;
        new Handler(Looper.getMainLooper())
            .post(() ->
                  listener.onUpdate(result));
      }
    }).start();
  }

  public static void stopListening(Listener listener) {
    // The field is cleared only if it still holds this instance, so stopping an older listener
    // does not drop a newer checkNow's listener.
    if (installListener == listener)
      installListener = null;
  }

  private static Outcome update(Context app)
        throws IOException, JSONException {
    final SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(app);
    // Unlike checkAvailable, this saves the time before fetching, so even a failed manual check
    // delays the next background check by six hours.
    prefs.edit()
         .putLong(KEY_LAST_CHECK, System.currentTimeMillis())
         .apply();
    final JSONObject info = new JSONObject(fetch(System.getProperty("kelesh.update_url", "https://app-updates.example/app/version.json")));
    final int code = info.getInt(EXTRA_VERSION_CODE);
    final String name = info.getString(EXTRA_VERSION_NAME);
    // An equal code counts as current: with remote 42 and build 42, this returns UP_TO_DATE.
    if (code <= BuildConfig.VERSION_CODE)
      return new Outcome(Outcome.UP_TO_DATE, name, null, null);

    final File dir = new File(app.getCacheDir(), "updates");
    // The version code goes into the file name, for example kelesh-tracker-43.apk, so a finished
    // download is reused on later calls.
    final File apk = new File(dir, "kelesh-tracker-" + code + ".apk");
    final String sha256 = info.getString("sha256");
    // sha256() yields lowercase hex and equals is case-sensitive, so the descriptor's hash must be
    // lowercase to match.
    if (!apk.exists() || !sha256.equals(sha256(apk))) {
      // Drop older downloads before fetching this one.
      deleteAll(dir);
      // deleteAll removes only the files, so this recreates the folder only when it did not exist
      // yet.
      dir.mkdirs();
      download(info.getString("url"), apk);
      // A mismatched file is deleted and the IOException reaches checkNow as CHECK_FAILED with
      // this message.
      if (!sha256.equals(sha256(apk))) {
        apk.delete();
        throw new IOException("sha256 mismatch for " + info.getString("url"));
      }
    }

    // From Android O, installing needs a per-app grant. The verified APK stays cached, so a
    // checkNow after granting skips the download.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !app.getPackageManager().canRequestPackageInstalls()) {
      final Intent settings =
          new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                     Uri.parse("package:" + app.getPackageName()));
      return new Outcome(Outcome.NEEDS_PERMISSION, name, settings, null);
    }

    // INSTALLING only means the session was committed. The real result comes later through
    // StatusReceiver.
    install(app, apk, code, name);
    return new Outcome(Outcome.INSTALLING, name, null, null);
  }

  /** Writes the APK into a {@link PackageInstaller} session and commits it; the
    result arrives at {@link StatusReceiver}. The session is abandoned on failure. */
  private static void install(Context app, File apk,
                              int code, String name) throws IOException {
    final PackageInstaller installer =
        app.getPackageManager().getPackageInstaller();
    final PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(app.getPackageName());
    params.setSize(apk.length());
    // On S and later the session asks to install without a prompt. If the system still wants
    // confirmation, it reports STATUS_PENDING_USER_ACTION.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      params.setRequireUserAction(
          PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    final int sessionId = installer.createSession(params);
    try (PackageInstaller.Session session =
             installer.openSession(sessionId)) {
      try (InputStream in = new FileInputStream(apk);
           OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
          copy(in, out);
          // Flushes the written bytes to storage before the stream closes and the session is
          // committed.
          session.fsync(out);
      }
      final Intent status = new Intent(app, StatusReceiver.class)
          .putExtra(EXTRA_VERSION_CODE, code)
          .putExtra(EXTRA_VERSION_NAME, name);
      // Using sessionId as the request code keeps PendingIntents for different sessions apart.
      // FLAG_MUTABLE lets the installer add its status extras on S and later.
      session.commit(PendingIntent.getBroadcast(
          app, sessionId, status,
          PendingIntent.FLAG_UPDATE_CURRENT
              | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                     ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
    } catch (IOException | RuntimeException e) {
      // Any IO or runtime failure abandons the session, so no half-written session is left open,
      // and the failure is rethrown to the caller.
      installer.abandonSession(sessionId);
      throw e;
    }
  }

  /** Clears the update notification and the downloaded APKs. */
  public static void installed(Context app) {
    ((NotificationManager)
         app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Notifications.ID_UPDATE);
    // Only the files inside the updates folder are removed, not the folder itself.
    deleteAll(new File(app.getCacheDir(), "updates"));
  }

  private static void showNotification(Context context,
                                       String message,
                                       Intent confirm) {
    // The channel is created first because posting to a channel that does not exist shows nothing
    // on Android O and later.
    Notifications.createChannels(context);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its extras, while
    // the fixed notification ID replaces any earlier update notice.
    final PendingIntent pending =
        PendingIntent.getActivity(
            context, 0, confirm,
            PendingIntent.FLAG_IMMUTABLE
                | PendingIntent.FLAG_UPDATE_CURRENT);
    ((NotificationManager)
         context.getSystemService(Context.NOTIFICATION_SERVICE))
        .notify(Notifications.ID_UPDATE, new NotificationCompat.Builder(context, Notifications.CHANNEL_ALERTS)
                       .setSmallIcon(android.R.drawable.stat_sys_download_done)
                       .setContentTitle(context.getString(R.string.app_name))
                       .setContentText(message)
                       .setStyle(new NotificationCompat.BigTextStyle()
                                     .bigText(message))
                       .setAutoCancel(true)
                       .setContentIntent(pending)
                       .build());
  }

  private static HttpURLConnection open(String spec) throws IOException {
    final HttpURLConnection connection =
        (HttpURLConnection) new URL(spec).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    connection.setUseCaches(false);
    // getResponseCode performs the request. Any status other than 200 ends the connection and is
    // thrown with the code in the message.
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IOException("HTTP " + connection.getResponseCode() + " for " + spec);
    }
    return connection;
  }

  private static String fetch(String spec) throws IOException {
    final HttpURLConnection connection = open(spec);
    try (BufferedReader reader =
             new BufferedReader(new InputStreamReader(
                 connection.getInputStream(), "UTF-8"))) {
      final StringBuilder sb = new StringBuilder();
      // readLine drops line ends, which is harmless for JSON because raw newlines can only appear
      // between tokens.
      for (String line; (line = reader.readLine()) != null;)
        sb.append(line);
      return sb.toString();
    } finally {
      connection.disconnect();
    }
  }

  private static void download(String spec, File to) throws IOException {
    final HttpURLConnection connection = open(spec);
    try (InputStream in = connection.getInputStream();
         OutputStream out = new FileOutputStream(to)) {
      // FileOutputStream truncates the target, so a stale partial file is overwritten.
      copy(in, out);
    } finally {
      connection.disconnect();
    }
  }

  private static void copy(InputStream in, OutputStream out)
      throws IOException {
    final byte[] buf = new byte[64 * 1024];
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
  }

  private static String sha256(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      final MessageDigest md = MessageDigest.getInstance("SHA-256");
      final byte[] buf = new byte[64 * 1024];
      for (int n; (n = in.read(buf)) > 0;)
        md.update(buf, 0, n);
      final StringBuilder sb = new StringBuilder();
      // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters. A byte of -1
      // formats as "ff".
      for (byte b : md.digest())
        sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (NoSuchAlgorithmException doesNotHappen) {
      // Every Java platform must provide SHA-256, so this exception is only wrapped.
      throw new IOException(doesNotHappen);
    }
  }

  private static void deleteAll(File dir) {
    final File[] files = dir.listFiles();
    // listFiles returns null when the folder is missing. Subfolders are not recursed into, and
    // their delete fails if they are not empty.
    if (files != null)
      for (File file : files)
        file.delete();
  }

  /** Receives the result of a committed install session. */
  public static class StatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing status is treated as a failure.
      final int status =
          intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                             PackageInstaller.STATUS_FAILURE);
      final String version =
          intent.getStringExtra(EXTRA_VERSION_NAME);
      final String message =
          intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      Log.e("kelesh-tracker", "Update " + version + " install status: "
        + status + " " + message);
      // The field is read once, so a concurrent stopListening cannot change it between the null
      // check and the call.
      final Listener listener = installListener;
      if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirm == null) return;
        // NEW_TASK is required to start an activity from a receiver's context.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (listener != null) {
          listener.onUpdate(
              new Outcome(Outcome.CONFIRM,
                          version, confirm, null));
        } else {
          // With no listener, the receiver tries to open the confirmation directly, and the
          // notification keeps a way back to it if the start is refused or dismissed.
          try { context.startActivity(confirm); }
          catch (RuntimeException e) {
            Log.e("kelesh-tracker", "Cannot show the update confirmation: " + e);
          }
          showNotification(context,
                           context.getString(R.string.update_ready), confirm);
        }
      } else if (status != PackageInstaller.STATUS_SUCCESS && listener != null) {
        listener.onUpdate(
            new Outcome(Outcome.INSTALL_FAILED,
                        version, null,
                        message != null ? message
                                        : String.valueOf(status)));
      }
    }
  }
}
