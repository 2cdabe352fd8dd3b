/*
 * Runs the push check behind a progress dialog and reports through Pairing.showResult on that same
 * dialog; every path, local or server side, ends in one such result. The server call goes through
 * ApiClient.testPush with the device's ANDROID_ID and the current FCM token.
 */
package org.quatanor.android.keleshtracker.push;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.settings.Pairing;
import org.json.JSONObject;

/*
    Settings button to check the push chain. Checks what the client itself
    can check (notification permission, FCM token), then asks the server to
    send a test push.
 */
public class PushTest {

    public static void run(Activity activity) {
        // The application context is kept for the callbacks, which may run after the activity is
        // gone.
        final Context context = activity.getApplicationContext();
        final AlertDialog dialog = Pairing.progressDialog(activity, R.string.push_test_title, R.string.push_test_progress);

        // Local checks first
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Pairing.showResult(dialog, context.getString(R.string.push_test_notifications_off));
            return;
        }
        try {
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            tokenTask.addOnSuccessListener(token -> sendTest(context, dialog, token));
            // The error message fills the format argument of the push_test_no_token text.
            tokenTask.addOnFailureListener(e -> Pairing.showResult(dialog, context.getString(R.string.push_test_no_token, String.valueOf(e.getMessage()))));
        } catch (IllegalStateException e) {
            // getInstance throws IllegalStateException when Firebase is not set up; the same
            // no-token message is shown.
            Pairing.showResult(dialog, context.getString(R.string.push_test_no_token, String.valueOf(e.getMessage())));
        }
    }

    private static void sendTest(Context context, AlertDialog dialog, String token) {
        final String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        new ApiClient(context).testPush(new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject response) {
                // optString gives "" when the key is missing, which falls to the last branch:
                // {"push":"sent"} reports sent, {"push":"error"} reports failed with "error".
                String push = response.optString("push");
                if (push.equals("sent"))
                    Pairing.showResult(dialog, context.getString(R.string.push_test_sent));
                else if (push.equals("disabled"))
                    Pairing.showResult(dialog, context.getString(R.string.push_test_server_disabled));
                else
                    Pairing.showResult(dialog, context.getString(R.string.push_test_server_failed, push));
            }

            @Override
            public void OnCallFailed(int call) {
                // A call that never reached the server shows the offline message rather than a
                // server failure.
                Pairing.showResult(dialog, context.getString(R.string.push_test_offline));
            }
        }, android_id, token);
    }
}
