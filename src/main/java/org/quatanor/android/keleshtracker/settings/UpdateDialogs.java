/*
 * Shows update dialogs over an Activity, driven by callbacks from Updater. askIfAvailable asks the
 * user first and, on yes, hands off to checkAndInstall. checkAndInstall opens a progress dialog,
 * starts a check, and turns each Outcome state into a message, a follow-up dialog or a launched
 * intent. Dismissing the progress dialog unregisters the listener from Updater.
 */
package org.quatanor.android.keleshtracker.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.Updater;

public class UpdateDialogs {

    // Offers to install an update when one is available.
    public static void askIfAvailable(Activity activity) {
        Updater.checkAvailable(activity, versionName -> {
            // The callback can arrive after the user has left the screen, and building a dialog on
            // a finishing or destroyed activity would fail, so the offer is dropped.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.update_check_title)
                    .setMessage(activity.getString(R.string.update_available, versionName))
                    .setPositiveButton(android.R.string.yes, (d, w) -> checkAndInstall(activity))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        });
    }

    // Checks for an update and installs it, reporting progress in a dialog.
    public static void checkAndInstall(Activity activity) {
        AlertDialog dialog = Pairing.progressDialog(activity,
                R.string.update_check_title, R.string.update_checking);

        // The one-element array holds the listener so that the same instance given to checkNow is
        // the one passed to stopListening on dismiss.
        Updater.Listener[] holder = new Updater.Listener[1];
        holder[0] = outcome -> {
            // Once the progress dialog is gone, later outcomes are ignored rather than updating a
            // closed dialog.
            if (!dialog.isShowing()) return;
            switch (outcome.state) {
                case Updater.Outcome.UP_TO_DATE:
                    Pairing.showResult(dialog, activity.getString(R.string.update_none));
                    break;
                case Updater.Outcome.INSTALLING:
                    Pairing.showResult(dialog, activity.getString(R.string.update_found, outcome.versionName));
                    break;
                case Updater.Outcome.NEEDS_PERMISSION:
                    // Dismissing here also fires the dismiss handler below, so the listener is
                    // unregistered before the permission prompt replaces the progress dialog.
                    dialog.dismiss();
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.update_check_title)
                            .setMessage(activity.getString(R.string.update_needs_permission, outcome.versionName))
                            .setPositiveButton(R.string.update_allow, (d, w) -> activity.startActivity(outcome.intent))
                            .setNegativeButton(R.string.Cancel, null)
                            .show();
                    break;
                case Updater.Outcome.CONFIRM:
                    Pairing.showResult(dialog, activity.getString(R.string.update_confirm, outcome.versionName));
                    // Unlike the permission case, the progress dialog stays up with the confirm
                    // message while the outcome's intent opens.
                    activity.startActivity(outcome.intent);
                    break;
                case Updater.Outcome.CHECK_FAILED:
                    Pairing.showResult(dialog, activity.getString(R.string.update_failed));
                    break;
                case Updater.Outcome.INSTALL_FAILED:
                    dialog.dismiss();
                    String message = activity.getString(R.string.update_install_failed, outcome.versionName);
                    // When there is error detail, it follows the base message after a blank line;
                    // with a null error, only the base message shows.
                    if (outcome.error != null) message += "\n\n" + outcome.error;
                    new MaterialAlertDialogBuilder(activity)
                            .setTitle(R.string.update_check_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.update_download, (d, w) -> activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://updates.example/app"))))
                            .setNegativeButton(R.string.Cancel, null)
                            .show();
                    break;
            }
        };
        // This is registered before checkNow, so any dismissal, by the user or by the branches
        // above, removes the listener.
        dialog.setOnDismissListener(d -> Updater.stopListening(holder[0]));
        Updater.checkNow(activity, holder[0]);
    }
}
