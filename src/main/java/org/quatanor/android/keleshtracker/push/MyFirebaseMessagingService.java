/*
 * Keeps the server's copy of this device's FCM registration token current and turns incoming push
 * messages into local alerts. registerToken and onNewToken both hand the token to
 * sendRegistrationToServer, which registers it together with the device's ANDROID_ID and records
 * the outcome in the SENT_TOKEN_TO_SERVER preference. onMessageReceived either starts the tracking
 * service on a "tracking_stopped" message or shows the message text, subject to the proximity
 * alert setting and, on Android 13 and later, the notification permission.
 */
package org.quatanor.android.keleshtracker.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.quatanor.android.keleshtracker.MyService;
import org.quatanor.android.keleshtracker.Notifications;
import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /*
        Get latest client registration token from the FCM service
        and send it to the server
     */
    public static void registerToken(Context context) {
        try {
            // The token arrives later through the listeners below; this call only starts the
            // request.
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            // The application context is passed on so the pending callback does not keep the
            // caller's context, such as an Activity, alive.
            tokenTask.addOnSuccessListener(token -> sendRegistrationToServer(context.getApplicationContext(), token));
            tokenTask.addOnFailureListener(e -> Log.e("kelesh-tracker", "FCM token not available: " + e.getMessage()));
        } catch (IllegalStateException e) {
            // Firebase is not configured
            Log.e("kelesh-tracker", "Firebase is not configured: " + e.getMessage());
        }
    }
    private static void sendRegistrationToServer(Context context, String token) {
        // The flag is rewritten on every attempt: true after the server accepts the token, false
        // after a failed call.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        @SuppressLint("HardwareIds")
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        new ApiClient(context).GCMRegister(new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject response) {
                sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).apply();
            }

            @Override
            public void OnCallFailed(int call) {
                sharedPreferences.edit().putBoolean("SENT_TOKEN_TO_SERVER", false).apply();
            }
        }, android_id, token);
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Comparing from the literal side keeps a message without a "kind" key from failing here.
        if ("tracking_stopped".equals(remoteMessage.getData().get("kind"))) {
            // Server has stopped the tracking - start the service
            MyService.start(getApplicationContext());
            return;
        }
        // The data "message" field wins; the notification body is used only when it is absent, and
        // with neither nothing is shown.
        String msg = remoteMessage.getData().get("message");
        if (msg == null && remoteMessage.getNotification() != null) {
            msg = remoteMessage.getNotification().getBody();
        }
        if (msg != null)
            sendNotification(msg, "1".equals(remoteMessage.getData().get("test")));
    }

    private void sendNotification(String message, boolean test) {
        // Proximity alerts can be switched off; test pushes always show
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When the user has never set the option, the default comes from the
        // settings_proximity_alert resource.
        boolean enabled = prefs.getBoolean("proximity_alerts",
                getResources().getBoolean(R.bool.settings_proximity_alert));
        if (!enabled && !test)
            return;
        // From Android 13 on, posting needs POST_NOTIFICATIONS; without it the alert is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED)
            return;
        // Tag = message: the same message replaces its earlier notification
        NotificationManagerCompat.from(this).notify(message, Notifications.ID_ALERT,
                Notifications.alert(this, message));
    }
}
