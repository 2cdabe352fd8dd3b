/*
 * Drives device pairing: the dialogs, the server calls, and the locally stored linked account.
 * showSettingsDialog branches on the stored account, showing either code entry or the paired-with
 * dialog with options to re-pair or unpair. pair and unpair call ApiClient while a blocking
 * progress dialog is shown. On success they rewrite the stored account before updating the dialog
 * and notifying the listener. The KEY_ACCOUNT preference is the only shared state: account reads
 * it, and only saveAccount writes it.
 */
package org.quatanor.android.keleshtracker.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONObject;

import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;

/**
 * Pairs this device with an account on the server. The linked account ("Name (email)") is
 * stored in SharedPreferences; server requests are keyed by the device's ANDROID_ID.
 */
public class Pairing {

    /**
     * A null value under this key means the device is unpaired.
     */
    private static final String KEY_ACCOUNT = "paired_account";

    /**
     * Called only after a successful refresh, pair or unpair has rewritten the stored account,
     * never after a failed call.
     */
    public interface Listener {
        void onChanged();
    }

    /** Linked account ("Name (email)") or null when unpaired. Cheap local read — does NOT call the server. */
    public static String account(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ACCOUNT, null);
    }

    /** Stores the linked account from a server response (null when unpaired). */
    private static void saveAccount(Context context, JSONObject response) {
        // A null response, or one without an "account" object, stores null and so marks the device
        // unpaired. For example, {"account":{"name":"A","email":"b"}} is stored as "A (b)".
        // Because optString returns "" for missing fields, a missing email gives "A ()".
        JSONObject account = response == null ? null : response.optJSONObject("account");
        String display = account == null
                ? null
                : account.optString("name") + " (" + account.optString("email") + ")";
        // apply writes to disk later but updates the in-memory preferences at once, so an
        // account() call right after this sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_ACCOUNT, display).apply();
    }

    /** Stable per-device id used as uniqueId. */
    private static String uniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Asks the server for the linked account and stores it. The stored status is read
     * locally via {@link #account}.
     */
    public static void refresh(Context context, Listener listener) {
        // The callbacks capture only the application context, never the caller's Activity.
        Context app = context.getApplicationContext();
        ApiClient client = new ApiClient(app);
        client.getPairing(new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject response) {
                // Every completed call overwrites the stored value, so a response lacking
                // "account" clears the pairing locally. Unlike in pair, listener is called without
                // a null check here, so callers must pass one.
                saveAccount(app, response);
                listener.onChanged();
            }

            // The listener is not notified on failure.
            @Override
            public void OnCallFailed(int call) {
                // keep the last known state on failure
            }
        }, uniqueId(app));
    }

    /** Shows the pairing dialog, or asks for a code when the device is not paired yet. */
    public static void showSettingsDialog(Activity activity, Listener listener) {
        String info = account(activity); // no API call here — cached linked account only

        // Without a stored account there is nothing to show, so the user goes straight to code
        // entry.
        if (info == null) {
            askCode(activity, listener);
            return;
        }

        // "Other account" reuses askCode, and a successful pair overwrites the stored account,
        // which replaces the current link.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.pairing_title)
                .setMessage(activity.getString(R.string.pairing_paired_with, info))
                .setPositiveButton(R.string.pairing_other_account, (d, w) -> askCode(activity, listener))
                .setNeutralButton(R.string.pairing_unpair, (d, w) -> confirmUnpair(activity, listener))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private static void askCode(Activity activity, Listener listener) {
        final EditText input = new EditText(activity);
        // These flags only shape the keyboard; the code is trimmed but not upper-cased before it
        // is sent.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine();
        FrameLayout container = new FrameLayout(activity);
        // Converts 20dp to pixels; for example, at density 2.0 this gives 40 px of padding on the
        // left and right.
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        container.setPadding(pad, 0, pad, 0);
        container.addView(input);

        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.pairing_title)
                .setMessage(R.string.pairing_summary)
                .setView(container)
                .setPositiveButton(R.string.pairing_pair, (d, w) -> {
                    String code = input.getText().toString().trim();
                    // An empty entry closes the dialog without any server call.
                    if (!code.isEmpty()) pair(activity, code, listener, null);
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private static void confirmUnpair(Activity activity, Listener listener) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.pairing_unpair)
                .setMessage(activity.getString(R.string.pairing_unpair_confirm, account(activity)))
                .setPositiveButton(R.string.pairing_unpair, (d, w) -> unpair(activity, listener))
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    /**
     * listener may be null. onDismiss runs when the user closes the result dialog, which is
     * possible only after the call has finished.
     */
    public static void pair(Activity activity, String code, Listener listener,
                            DialogInterface.OnDismissListener onDismiss) {
        Context app = activity.getApplicationContext();
        AlertDialog progress = progressDialog(activity, R.string.pairing_title, R.string.pairing_progress);
        progress.setOnDismissListener(onDismiss);

        new ApiClient(app).pairDevice(new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject response) {
                // Store the linked account first so the result message and the listener
                // read the new value.
                saveAccount(app, response);
                showResult(progress, app.getString(R.string.pairing_done, account(app)));
                if (listener != null) listener.onChanged();
            }

            @Override
            public void OnCallFailed(int call) {
                // On failure the stored account is left unchanged and the listener is not called.
                showResult(progress, app.getString(R.string.pairing_failed));
            }
        }, uniqueId(app), code);
    }

    /**
     * Like refresh, this calls listener without a null check, so callers must pass a non-null
     * listener.
     */
    private static void unpair(Activity activity, Listener listener) {
        Context app = activity.getApplicationContext();
        AlertDialog progress = progressDialog(activity, R.string.pairing_unpair, R.string.pairing_progress);

        new ApiClient(app).unpairDevice(new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject response) {
                // The response body is ignored; any successful unpair clears the stored account.
                saveAccount(app, null);
                showResult(progress, app.getString(R.string.pairing_unpaired));
                listener.onChanged();
            }

            @Override
            public void OnCallFailed(int call) {
                showResult(progress, app.getString(R.string.pairing_unpair_failed));
            }
        }, uniqueId(app));
    }

    // Result-style dialog: OK is disabled and the message is updated in place once the call
    // finishes. It can only be dismissed after the result is in.

    /** A non-dismissable progress dialog with a disabled OK button. */
    public static AlertDialog progressDialog(Activity activity, int title, int message) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .show();
        // The dialog creates its buttons only during show(), so the OK button can be disabled only
        // after that call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        return dialog;
    }

    /** Swaps in the result message and enables OK (also makes the dialog cancelable). */
    public static void showResult(AlertDialog dialog, String message) {
        // A dialog that is no longer showing is left untouched, and the result is not displayed.
        if (!dialog.isShowing()) return;
        dialog.setMessage(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        // From here, back or an outside touch can close the dialog; OK closes it because it has no
        // click listener, which dismisses by default.
        dialog.setCancelable(true);
    }
}
