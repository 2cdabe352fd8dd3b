/*
 * Handles an incoming link by reading its "code" query parameter and asking the user to confirm
 * pairing. On confirmation it delegates to Pairing.pair. The activity finishes on every path: when
 * the code is missing, on Cancel, on back, or when the user dismisses the pairing result.
 */
package org.quatanor.android.keleshtracker.settings;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.quatanor.android.keleshtracker.R;

/** Handles the pairing deep link by opening the in-app pairing dialog. */
public class PairDeviceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        String code = uri == null ? null : uri.getQueryParameter("code");

        // A code made only of whitespace counts as missing, so the activity closes without showing
        // any UI.
        if (code == null || code.trim().isEmpty()) {
            finish();
            return;
        }

        String msg = getString(R.string.pairing_confirm);
        // When a linked account is already stored, the message warns that pairing will replace it.
        if (Pairing.account(this) != null)
            msg += "\n\n" + getString(R.string.pairing_replaces, Pairing.account(this));

        // No listener is passed to pair; finishing is tied to the dismissal of the result dialog,
        // so the activity stays open until the user acknowledges the outcome.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.pairing_title)
                .setMessage(msg)
                .setPositiveButton(R.string.pairing_pair, (d, w) -> Pairing.pair(this, code.trim(), null,
                        dialog -> finish()))
                .setNegativeButton(R.string.Cancel, (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }
}
