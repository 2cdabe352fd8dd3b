/*
 * Builds a form for creating a map note or a checkpoint at a given or freshly located position and
 * sends it to the server through ApiClient. onCreate fills the spinners, starts an asynchronous
 * group list request and, when no coordinates were passed, a location request. Both answers arrive
 * through callbacks that set groupsLoaded and locationKnown, and updateSaveButton enables saving
 * only when both are set. The group reply reaches updateGroups, which fills memberGroups and calls
 * updateType to rebuild the visible group list. Every server reply other than the group list
 * counts as a finished save and closes the activity with RESULT_OK, while any failed call closes
 * it with RESULT_CANCELED.
 */
package org.quatanor.android.keleshtracker.mapnotes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;

import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.groups.Group;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapNoteCreateActivity extends AppCompatActivity implements ApiClient.ApiCallbacks {
    private ApiClient apiClient;
    private String unique_id;
    private Spinner typeSpinner;
    private Spinner groupsSpinner;
    private Spinner expireSpinner;
    private Button saveButton;
    /**
     * Backing list of groupsAdapter, rebuilt by updateType from memberGroups plus, for notes only,
     * an "everyone" entry with id 0.
     */
    private ArrayList<Group> groupsArray;
    private ArrayAdapter groupsAdapter;
    /**
     * Groups parsed from the server reply, kept apart from groupsArray so that each type switch
     * can rebuild the list from them.
     */
    private final ArrayList<Group> memberGroups = new ArrayList<>();
    /**
     * Group to preselect once groups load; 0 when no extra is given, which matches the id of the
     * "everyone" entry.
     */
    private int defaultGroupId;
    /**
     * Both values 0.0 mean the position is unknown, as tested at the end of onCreate.
     */
    private double latitude = 0.0, longitude = 0.0;
    private boolean groupsLoaded = false;
    /**
     * False until updateType has run once with groups loaded, so that defaultGroupId wins over the
     * placeholder selection made before loading.
     */
    private boolean defaultApplied = false;
    /**
     * Starts true because passed coordinates are used as they are; onCreate sets it false only
     * when it has to ask for the location.
     */
    private boolean locationKnown = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_note_create);
        setTitle(getString(R.string.create_point));

        apiClient = new ApiClient(this);
        unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys default to 0.0, which onCreate later reads as "no position given".
            latitude = extras.getDouble("latitude", 0.0);
            longitude = extras.getDouble("longitude", 0.0);
            defaultGroupId = extras.getInt("groupId", 0);
            if (extras.containsKey("title"))
                ((TextView) findViewById(R.id.mapNoteTitle)).setText(extras.getString("title"));
        }

        groupsSpinner = findViewById(R.id.groups);
        groupsArray = new ArrayList<>();
        groupsAdapter = new ArrayAdapter(
                this, android.R.layout.simple_list_item_1, groupsArray
        );
        groupsSpinner.setAdapter(groupsAdapter);

        expireSpinner = findViewById(R.id.expire);
        ArrayList<ExpireValue> expireArray = new ArrayList<>();
        // Values are seconds: 3600, 86400 and 604800, passed to the server as the note's time to
        // live.
        expireArray.add(new ExpireValue(60 * 60, getString(R.string.expire_1_hour)));
        expireArray.add(new ExpireValue(24 * 60 * 60, getString(R.string.expire_1_day)));
        expireArray.add(new ExpireValue(7 * 24 * 60 * 60, getString(R.string.expire_1_week)));

        ArrayAdapter expireAdapter = new ArrayAdapter(
                this, android.R.layout.simple_list_item_1, expireArray
        );
        expireSpinner.setAdapter(expireAdapter);
        // Index 1 is the 86400-second entry in the list above.
        expireSpinner.setSelection(1); // one day default

        typeSpinner = findViewById(R.id.pointType);
        ArrayAdapter typeAdapter = new ArrayAdapter(
                this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.map_note), getString(R.string.checkpoint)}
        );
        typeSpinner.setAdapter(typeAdapter);
        // Position 1 of the type adapter is the checkpoint entry, which isCheckpoint relies on.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        saveButton = findViewById(R.id.saveMapNote);
        saveButton.setEnabled(false); // until groups and location known
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCreateMapNote();
            }
        });

        // The reply arrives in OnCallComplete with API_CALL_GROUPS_LIST and goes on to
        // updateGroups.
        apiClient.getGroups(this, unique_id);

        // A position of exactly 0,0 is taken as missing, so the device location is requested
        // instead.
        if (latitude == 0.0 && longitude == 0.0) {
            locationKnown = false;
            findCurrentLocation();
        }
    }

    private void findCurrentLocation() {
        // Either fine or coarse permission is enough; with neither, the activity closes at once
        // instead of asking for permission.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            noLocation();
            return;
        }
        // The listeners are registered with this activity, and a null location or a failed request
        // both close the form through noLocation.
        LocationServices.getFusedLocationProviderClient(this)
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener(this, location -> {
                    if (location == null) {
                        noLocation();
                        return;
                    }
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    locationKnown = true;
                    updateSaveButton();
                })
                .addOnFailureListener(this, e -> noLocation());
    }

    private void noLocation() {
        Toast.makeText(this, R.string.map_note_no_location, Toast.LENGTH_LONG).show();
        // The caller gets RESULT_CANCELED with no data, the same as a failed server call.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private boolean isCheckpoint() {
        return typeSpinner.getSelectedItemPosition() == 1;
    }

    // enables/disables controls for checkpoint and loads group options for type
    private void updateType() {
        boolean checkpoint = isCheckpoint();

        ((TextView) findViewById(R.id.pointTypeHelp)).setText(
                checkpoint ? R.string.checkpoint_help : R.string.map_note_type_help
        );
        expireSpinner.setVisibility(checkpoint ? View.GONE : View.VISIBLE);

        // remember the selected (or default) group to reselect after reload
        Group previous = (Group) groupsSpinner.getSelectedItem();
        // Example: before loading the list holds only "everyone" and defaultGroupId, say 5, is
        // used; after loading, group 5 is selected; switching type later keeps the user's current
        // choice by its id.
        int selectedGroup = (defaultApplied && previous != null)
                ? previous.id() : defaultGroupId;
        // The call made before groups load leaves this false, so the first call after loading
        // still applies defaultGroupId.
        defaultApplied = groupsLoaded; // default group applied only once groups loaded

        groupsArray.clear();
        // Checkpoints get no "everyone" entry, so their group always comes from memberGroups.
        if (!checkpoint)
            groupsArray.add(new Group(0, getString(R.string.map_note_for_everyone)));

        groupsArray.addAll(memberGroups);
        groupsAdapter.notifyDataSetChanged();

        // The loop does not stop at a match, so the last entry with the id is selected; with no
        // match, no selection is made here.
        for (int i = 0; i < groupsArray.size(); i++)
            if (groupsArray.get(i).id() == selectedGroup)
                groupsSpinner.setSelection(i);

        // A checkpoint with no member group cannot be saved, so the message replaces the spinner;
        // before loading this stays false to avoid showing it early.
        boolean noCheckpointGroup = checkpoint && groupsLoaded && memberGroups.isEmpty();
        findViewById(R.id.noGroup).setVisibility(noCheckpointGroup ? View.VISIBLE : View.GONE);
        groupsSpinner.setVisibility(noCheckpointGroup ? View.GONE : View.VISIBLE);

        updateSaveButton();
    }

    private void updateSaveButton() {
        saveButton.setEnabled(groupsLoaded && locationKnown
                && !(isCheckpoint() && memberGroups.isEmpty()));
    }

    private void callCreateMapNote() {
        // The button is never enabled again here; the activity closes in OnCallComplete or
        // OnCallFailed, so a second tap cannot send a second request.
        findViewById(R.id.saveMapNote).setEnabled(false);

        String title = ((TextView) findViewById(R.id.mapNoteTitle)).getText().toString();
        String text = ((TextView) findViewById(R.id.mapNoteText)).getText().toString();
        int groupId = ((Group) groupsSpinner.getSelectedItem()).id();
        boolean checkpoint = isCheckpoint();
        // Checkpoints are sent with a time to live of 0, while notes send the seconds of the
        // chosen ExpireValue.
        long ttl = checkpoint ? 0 : ((ExpireValue) expireSpinner.getSelectedItem()).value;

        apiClient.saveMapNote(this, unique_id, checkpoint ? "checkpoint" : "note",
                title, text, groupId, latitude, longitude, ttl);
    }

    @Override
    public void OnCallComplete(int callId, JSONObject resultObject) {
        if (callId == ApiClient.API_CALL_GROUPS_LIST) { // groups list loaded
            updateGroups(resultObject);
            return;
        }
        // Any call id other than the group list is taken as the answer to saveMapNote.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private void updateGroups(JSONObject groupsObject) {
        memberGroups.clear();

        try {
            JSONArray groupsArray = groupsObject.getJSONArray("groups");
            for (int i = 0; i < groupsArray.length(); i++) {
                JSONObject groupObject = groupsArray.getJSONObject(i);
                // A JSONException on any entry ends the loop; entries parsed before it stay in
                // memberGroups.
                int groupId = groupObject.getInt("group_id");
                String groupName = groupObject.getString("name");
                int open = groupObject.getInt("open");
                int owner = groupObject.getInt("owner");

                // The integer flags owner and open become booleans only when they equal 1.
                memberGroups.add(new Group(groupId, groupName, owner == 1, open == 1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set even when parsing failed, so the form still becomes usable with the groups read so
        // far.
        groupsLoaded = true;
        updateType();
    }

    @Override
    public void OnCallFailed(int callId) {
        // Covers both the group list and the save request, so a failed group load also closes the
        // form.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * Pairs a time to live in seconds with its label; ArrayAdapter shows items through toString,
     * which returns the label.
     */
    private class ExpireValue {
        public long value;
        public String name;

        public ExpireValue(int value, String name) {
            this.value = value;
            this.name = name;
        }

        // used on spinner elements
        @Override
        public String toString() {
            return name;
        }
    }
}
