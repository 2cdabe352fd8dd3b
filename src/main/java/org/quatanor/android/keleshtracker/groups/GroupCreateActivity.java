/*
 * Form that creates a group or edits one, depending on whether the "group_id" extra is positive.
 * In edit mode it first loads the group with groupGet, fills the name field and share box, and
 * only then enables the save button. Saving sends groupSave or groupCreate with the name and a
 * closed flag. Answers are routed by callId in OnCallComplete: a save returns the group id as the
 * activity result, a load fills the form, and any failure shows a toast and cancels.
 */
package org.quatanor.android.keleshtracker.groups;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupCreateActivity extends AppCompatActivity implements ApiClient.ApiCallbacks {
    ApiClient apiClient;
    private String unique_id;
    /**
     * Zero means create mode; a positive value means the group is being edited.
     */
    int group_id = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        apiClient = new ApiClient(this);
        unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            group_id = extras.getInt("group_id", 0);
        }

        Button createGroupBT = findViewById(R.id.createGroupButton);

        if (group_id > 0) {
            this.setTitle(R.string.group_edit);
            apiClient.groupGet(this, unique_id, group_id);
            // Keeps the form from being saved with empty fields before the group has loaded.
            createGroupBT.setEnabled(false);    // enabled after group load
        } else {
            this.setTitle(R.string.group_create);
        }
        createGroupBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callGroupSave();
            }
        });
    }

    private void callGroupSave() {
        // Disabled while the request is pending, so a second tap cannot send it twice.
        findViewById(R.id.createGroupButton).setEnabled(false);

        String groupName = ((EditText) findViewById(R.id.groupNameEdit)).getText().toString();
        // A checked box means closed, matching the load step, which checks it when the group is
        // not open.
        Boolean closed = !((CheckBox) findViewById(R.id.groupShareCB)).isChecked();

        if (group_id > 0)
            apiClient.groupSave(this, unique_id, group_id, groupName, closed);
        else
            apiClient.groupCreate(this, unique_id, groupName, closed);
    }

    @Override
    public void OnCallComplete(int callId, JSONObject jsonObject) {
        switch (callId) {
            case ApiClient.API_CALL_GROUP_SAVE:     // group saved or created
            case ApiClient.API_CALL_GROUP_CREATE:
                Intent intent = new Intent();
                // The result id is group_data.id when present. For example, a create answer with
                // {"group_data":{"id":42}} returns 42; without group_data, a create returns 0 and
                // an edit returns the edited id.
                intent.putExtra("group_id",
                        jsonObject.optJSONObject("group_data") == null ? group_id :
                                jsonObject.optJSONObject("group_data").optInt("id", group_id));
                setResult(RESULT_OK, intent);
                finish();
                break;
            case ApiClient.API_CALL_GROUP_GET:     // group loaded for editing
                try {
                    JSONObject data = jsonObject.getJSONObject("group_data");
                    // The server sends owner and open as integers, and only 1 counts as true.
                    Group group = new Group(data.getInt("id"), data.getString("name"),
                            data.getInt("owner") == 1, data.getInt("open") == 1);
                    ((EditText) findViewById(R.id.groupNameEdit)).setText(group.name());
                    ((CheckBox) findViewById(R.id.groupShareCB)).setChecked(!group.open());
                    findViewById(R.id.createGroupButton).setEnabled(true);
                } catch (JSONException ex) {
                    // the save button stays disabled
                }
                break;
        }
    }

    @Override
    public void OnCallFailed(int callId) {
        // A failed load also lands here, so the screen closes with RESULT_CANCELED instead of
        // showing an unfilled form.
        Toast.makeText(this, group_id > 0 ? R.string.group_save_failed :
                R.string.group_create_failed, Toast.LENGTH_LONG).show();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
