/*
 * Handles an invite link by reading group_id and invite from the intent URI and fetching the group
 * with that invite. If the answer says the device is already a member, it selects the group at
 * once. Otherwise a dialog asks for confirmation before groupJoin is sent. A successful join or
 * existing membership stores the group selection in default preferences and restarts MainActivity.
 * Any failure shows one toast and closes.
 */
package org.quatanor.android.keleshtracker.groups;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.quatanor.android.keleshtracker.MainActivity;
import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.json.JSONObject;

public class JoinGroupActivity extends Activity implements ApiClient.ApiCallbacks {
    private ApiClient apiClient;
    private String unique_id;
    private int group_id = 0;
    private String invite = null;
    /**
     * Stays empty until the group answer arrives; it fills the dialog and the toasts.
     */
    private String groupName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        // For a link like ".../join-group?group_id=12&invite=x" the group id is 12. No data, no
        // group_id or a non-number all throw RuntimeException.
        try {
            group_id = Integer.parseInt(data.getQueryParameter("group_id"));
            invite = data.getQueryParameter("invite");
        } catch (RuntimeException ex) {
            group_id = 0;   // URI does not make sense
        }
        // A bad link takes the failure path before any request, so apiClient is never created in
        // that case.
        if (group_id <= 0 || invite == null || invite.isEmpty()) {
            OnCallFailed(ApiClient.API_CALL_GROUP_JOIN);
            return;
        }
        apiClient = new ApiClient(this);
        unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The overload that takes the invite code.
        apiClient.groupGet(this, unique_id, group_id, invite);
    }

    private void confirmJoin() {
        // A confirmed join answers as API_CALL_GROUP_JOIN.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.join_group_title)
                .setMessage(getString(R.string.join_group_confirm, groupName))
                .setPositiveButton(R.string.join_group_join, (d, w) ->
                        apiClient.groupJoin(this, unique_id, group_id, invite))
                .setNegativeButton(R.string.Cancel, (d, w) -> rejected())
                .setOnCancelListener(d -> rejected())
                .show();
    }

    /**
     * Closes without a request, so no result reaches OnCallComplete.
     */
    private void rejected() {
        Toast.makeText(this, getString(R.string.join_group_rejected, groupName), Toast.LENGTH_LONG)
                .show();
        finish();
    }

    /** Selects the joined group and starts the main activity after joining or an already done join */
    private void showGroup() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("device_list", Group.GROUP_DEVICES);
        editor.putInt("selected_group", group_id);
        // commit() writes before returning, so the selection is stored before MainActivity is
        // started.
        editor.commit();
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, activities above an existing MainActivity in the task are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void OnCallComplete(int callId, JSONObject jsonObject) {
        switch (callId) {
            case ApiClient.API_CALL_GROUP_GET:     // group loaded with the invite
                JSONObject data = jsonObject.optJSONObject("group_data");
                // A missing group_data leaves the name empty in the later messages.
                groupName = data != null ? data.optString("name", "") : "";
                // A "member" flag of true skips the dialog; when it is absent or false,
                // confirmation is requested.
                if (jsonObject.optBoolean("member", false)) {
                    Toast.makeText(this, getString(R.string.join_group_already, groupName),
                            Toast.LENGTH_LONG).show();
                    showGroup();
                } else {
                    confirmJoin();
                }
                break;
            case ApiClient.API_CALL_GROUP_JOIN:     // group joined
                Toast.makeText(this, getString(R.string.join_group_joined, groupName),
                        Toast.LENGTH_LONG).show();
                showGroup();
                break;
        }
    }

    @Override
    public void OnCallFailed(int callId) {
        // One message for every failure
        Toast.makeText(this, R.string.cannot_join_group, Toast.LENGTH_LONG).show();
        finish();
    }
}
