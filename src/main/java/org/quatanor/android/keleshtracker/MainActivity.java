/*
 * Runs the main screen: a map fragment, chips that pick which device list it shows, and a
 * bottom-sheet status drawer with tracking and group actions. Most state lives in the default
 * SharedPreferences. startStopTracker writes "tracker_enabled" and "tracker_stopped_because". The
 * chips write "device_list" and "selected_group", which updateMapGroup mirrors into "group_id"
 * once the group list has arrived in OnCallComplete. Missing location providers or permissions
 * stop tracking with a reason, and tracking resumes only when that same reason clears. The
 * remaining permissions are asked one dialog at a time through askNextPermission, and each answer
 * triggers the next question.
 */
package org.quatanor.android.keleshtracker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.chip.Chip;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.groups.Group;
import org.quatanor.android.keleshtracker.groups.GroupCreateActivity;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteCreateActivity;
import org.quatanor.android.keleshtracker.obd2.TestOBD2;
import org.quatanor.android.keleshtracker.push.MyFirebaseMessagingService;
import org.quatanor.android.keleshtracker.settings.AppSettings;
import org.quatanor.android.keleshtracker.settings.SettingsActivity;
import org.quatanor.android.keleshtracker.settings.UpdateDialogs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives ApiClient replies for the group list and group leave calls, and map fragment events
 * through TrackerMapFragment.Host.
 */
public class MainActivity extends AppCompatActivity implements ApiClient.ApiCallbacks, TrackerMapFragment.Host {

    public final static String TAG = "kelesh-tracker";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private final static int CREATE_GROUP = 1;
    private final static int EDIT_GROUP = 2;
    private final static int EDIT_SETTINGS = 3;
    private final static int OBD2_TEST = 4;
    private final static int CREATE_MAP_NOTE = 5;
    private final static int LOCATION_SETTINGS = 6;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Both onCreate and onResume call registerReceiver, so this flag stops a second registration;
     * onPause clears it after unregistering.
     */
    private boolean isReceiverRegistered = false;
    private boolean havePermissions = false;
    /**
     * Per-instance flags, so the notification, battery and background location prompts each appear
     * at most once while this activity lives.
     */
    private boolean notificationsAsked = false;
    private boolean batteryAsked = false;
    private boolean backgroundLocationAsked = false;
    /**
     * Permission request codes, routed in onRequestPermissionsResult; the activity recognition
     * code is public because requestActivityPermission uses it for any calling activity.
     */
    private static final int PERM_LOCATION = 1;
    private static final int PERM_NOTIFICATIONS = 2;
    private static final int PERM_BACKGROUND_LOCATION = 3;
    public static final int PERM_ACTIVITY_RECOGNITION = 4;
    /**
     * Persistent keys: the background one switches its dialog to the app-settings path on later
     * runs, and the activity one limits that dialog to a single showing ever.
     */
    private static final String KEY_BACKGROUND_LOCATION_ASKED = "background_location_asked";
    private static final String KEY_ACTIVITY_PERMISSION_ASKED = "activity_permission_asked";
    /**
     * Mirror of the "tracker_enabled" preference, re-read in onResume and in the preference
     * listener so that changes made elsewhere show up.
     */
    private boolean trackerEnabled;

    private SharedPreferences sharedPrefs;
    /**
     * The device's ANDROID_ID, passed to the group API calls to identify this device.
     */
    private String unique_id;

    private ApiClient apiClient;
    /**
     * Rebuilt on each group list reply with the built-in entry at index 0; the group menu uses
     * indexes into this list as item ids.
     */
    private ArrayList<Group> groupsArray;
    private Group selectedGroup;
    /**
     * Stays false until the first group list reply, so updateMapGroup cannot overwrite "group_id"
     * with a selection that is not loaded yet.
     */
    private boolean groupsLoaded = false;

    // Home / status screen
    private Chip chipAll, chipMine, chipGroup;
    private View statusPanel, topOverlay;
    private MaterialSwitch trackingSwitch;

    /**
     * Refreshes the status panel once a minute, so the "last sent" line stays current.
     */
    private final Handler statusTicker = new Handler(Looper.getMainLooper());
    /**
     * The first run comes from post in onResume, and the runnable then reposts itself every 60000
     * ms until onPause removes it.
     */
    private final Runnable statusTick = new Runnable() {
        @Override
        public void run() {
            updateStatusPanel();
            statusTicker.postDelayed(this, 60 * 1000);
        }
    };

    // Overlays hiding the status panel: the map's panel and the search.
    private boolean mapPanelShown = false;
    /**
     * The status panel is visible only while both flags are false.
     */
    private boolean searchShown = false;

    // The status panel as a bottom-sheet drawer over the map.
    private BottomSheetBehavior<View> drawer;
    /**
     * Enabled whenever the drawer is not collapsed, so the back gesture collapses it first.
     */
    private OnBackPressedCallback closeDrawer;

    private SharedPreferences.OnSharedPreferenceChangeListener spChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Falls back to the resource default when the preference has never been written.
        trackerEnabled = sharedPrefs.getBoolean("tracker_enabled", getResources().getBoolean(R.bool.setting_tracker_enabled));
        unique_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        apiClient = new ApiClient(this);

        // After a recreation the fragment manager restores the existing map, so adding it again
        // would stack a second map fragment.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.mainMap, TrackerMapFragment.newInstance())
                    .commit();

        // Must run before updateChips, because shownList reads the "device_list" key that it
        // creates.
        migrateGroupSelection();

        chipAll = findViewById(R.id.chipAll);
        chipMine = findViewById(R.id.chipMine);
        chipGroup = findViewById(R.id.chipGroup);

        // Each chip stores its list in "device_list"; the group chip also opens the group picker.
        chipAll.setOnClickListener(v -> selectList(Group.ALL_DEVICES));
        chipMine.setOnClickListener(v -> selectList(Group.MY_DEVICES));
        chipGroup.setOnClickListener(v -> {
            // Opening a group chip shows it; the menu lets the user switch groups.
            selectList(Group.GROUP_DEVICES);
            showGroupMenu();
        });
        chipGroup.setOnCloseIconClickListener(v -> showGroupMenu());

        groupsArray = new ArrayList<>();
        // groupsArray is still empty here, so shownGroup gives null and the group chip shows its
        // generic label until groups load.
        updateChips();

        statusPanel = findViewById(R.id.statusPanel);
        topOverlay = findViewById(R.id.topOverlay);

        trackingSwitch = findViewById(R.id.trackingSwitch);
        trackingSwitch.setChecked(trackerEnabled);
        // By the time the click listener runs, the switch has already toggled, so isChecked holds
        // the new state. The location checks that follow can turn tracking straight back off with
        // their own stop reason.
        trackingSwitch.setOnClickListener(v -> {
            startStopTracker(trackingSwitch.isChecked(), AppSettings.VALUE_STOPPED_MANUALLY, "6");
            checkLocationSettings();
            checkLocationPermissions();
        });

        // Creates the drawer before the inset listeners below, which read its peek height.
        setupDrawer();
        // Drawer actions.
        findViewById(R.id.drawerSearch).setOnClickListener(v -> {
            closeDrawer();
            TrackerMapFragment map = mapFragment();
            if (map != null) map.openSearch();
        });
        findViewById(R.id.drawerShareLocation).setOnClickListener(v ->
                startActivity(new Intent(this, MyLocation2Activity.class)));
        findViewById(R.id.drawerMapNote).setOnClickListener(v -> actionMapNoteHere());
        findViewById(R.id.drawerInvite).setOnClickListener(v -> actionGroupInvite());
        findViewById(R.id.drawerShareApp).setOnClickListener(v -> actionShareApp());
        findViewById(R.id.drawerCheckUpdate).setOnClickListener(v -> UpdateDialogs.checkAndInstall(this));
        findViewById(R.id.drawerSettings).setOnClickListener(v -> actionSettings());
        findViewById(R.id.groupEditButton).setOnClickListener(v -> actionGroupEdit());
        findViewById(R.id.groupLeaveButton).setOnClickListener(v -> actionGroupLeave());

        // The map's insets depend on how tall the panels laid out, which isn't known until
        // the first layout pass.
        View.OnLayoutChangeListener insets = (v, a, t, r, b, oa, ot, orr, ob) -> pushMapInsets();
        // A change in either panel's size re-sends the insets to the map.
        statusPanel.addOnLayoutChangeListener(insets);
        topOverlay.addOnLayoutChangeListener(insets);

        // Runs after trackingSwitch is bound; without it, updateStatusPanel returns early.
        updateStatusPanel();

        checkLocationSettings();
        checkLocationPermissions();

        // Only created here and registered in onResume. On a "tracker_enabled" change it restarts
        // the service, then re-reads the flag and redraws the panel.
        spChangeListener = (sharedPreferences, key) -> {
            if ("tracker_enabled".equals(key)) {
                restartMyService();
                trackerEnabled = sharedPreferences.getBoolean("tracker_enabled", trackerEnabled);
                updateStatusPanel();
            } else if ("last_upload".equals(key)) {
                updateStatusPanel();
            }
        };

        // OBD2 test: visibility is decided once, at startup
        Button obd2Test = findViewById(R.id.obd2TestButton);
        // Read once, so changing this setting takes effect only when the activity is created
        // again.
        boolean obd2_enable = sharedPrefs.getBoolean("obd2_enable", getResources().getBoolean(R.bool.setting_obd2_enable));
        if (obd2_enable) {
            obd2Test.setVisibility(View.VISIBLE);
            obd2Test.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), TestOBD2.class);
                    startActivityForResult(intent, OBD2_TEST);
                }
            });
        } else {
            obd2Test.setVisibility(View.GONE);
        }

        // Logs the outcome of the push token registration.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (sharedPrefs.getBoolean("SENT_TOKEN_TO_SERVER", false)) {
                    Log.e(TAG, "gcm send token");
                } else {
                    Log.e(TAG, "error sending token");
                }
            }
        };

        // Register to receive messages.
        registerReceiver();

        // Push is only used when Play services are enabled and available.
        if (checkPlayServices()) {
            // The push token is registered only when checkPlayServices passes, which needs the
            // "use_play_services" setting on and a successful availability check.
            MyFirebaseMessagingService.registerToken(this);
        }

        Notifications.createChannels(this);

        restartMyService();

        // Check notifications
        displayNotificationMessage();

    }

    /**
     * Opens the map note editor, attached to the shown group if there is one.
     */
    private void actionMapNoteHere() {
        // The editor gets a "groupId" extra only when a real group is shown in the group view.
        Intent intent = new Intent(getApplicationContext(), MapNoteCreateActivity.class);
        Group group = shownGroup();
        if (group != null)
            intent.putExtra("groupId", group.id());
        startActivityForResult(intent, CREATE_MAP_NOTE);
    }

    private void actionGroupEdit() {
        // When shownGroup is non-null it is selectedGroup, so the id read below is always the
        // shown group's.
        if (shownGroup() == null) return;
        Intent intent = new Intent(getApplicationContext(), GroupCreateActivity.class);
        Bundle b = new Bundle();
        b.putInt("group_id", selectedGroup.id());
        intent.putExtras(b);
        startActivityForResult(intent, EDIT_GROUP);
    }

    private void actionGroupInvite() {
        // Three paths. A shown group without an invite gets a toast. With no shown group, every
        // non-built-in group carrying an invite is collected. An empty result gives a toast, one
        // group is shared directly, and several open a picker.
        if (shownGroup() != null) {
            if (shownGroup().invite() == null) {
                Toast.makeText(this, R.string.cannot_invite, Toast.LENGTH_LONG).show();
            } else {
                shareInvite(shownGroup());
            }
        } else {
            // Nothing shown to invite from: offer any invitable group we belong to.
            ArrayList<Group> invitable = new ArrayList<>();
            for (Group g : groupsArray) {
                if (!g.builtIn() && g.invite() != null) invitable.add(g);
            }
            if (invitable.isEmpty()) {
                Toast.makeText(this, R.string.cannot_invite_any, Toast.LENGTH_LONG).show();
            } else if (invitable.size() == 1) {
                shareInvite(invitable.get(0));
            } else {
                // The names array follows the invitable list's order, so the picker's which index
                // maps straight back to a group.
                CharSequence[] names = new CharSequence[invitable.size()];
                for (int i = 0; i < invitable.size(); i++) names[i] = invitable.get(i).name();
                new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.invite_choose_group)
                        .setItems(names, (d, which) -> shareInvite(invitable.get(which)))
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
            }
        }
    }

    private void shareInvite(Group group) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Builds a join link from the group id and the invite; Uri.encode keeps characters such as
        // & or = in the invite from breaking the query string.
        intent.putExtra(Intent.EXTRA_TEXT,
                "https://groupmap.example/join-group"
                        + "?group_id=" + group.id()
                        + "&invite=" + Uri.encode(group.invite()));
        startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
    }

    /**
     * The same link is shown as a QR code and as text, and the dialog can share or copy it.
     */
    private static final String APP_URL = "https://groupmap.example/app";

    private void actionShareApp() {
        closeDrawer();
        // Inflated with no parent because the dialog supplies the container through setView.
        View view = getLayoutInflater().inflate(R.layout.dialog_share_app, null);
        ((ImageView) view.findViewById(R.id.shareAppQr)).setImageBitmap(qrCode(APP_URL, 512));
        ((TextView) view.findViewById(R.id.shareAppUrl)).setText(APP_URL);

        view.findViewById(R.id.shareAppShare).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, APP_URL);
            startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
        });
        view.findViewById(R.id.shareAppCopy).setOnClickListener(v -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), APP_URL));
            Toast.makeText(this, R.string.share_app_copied, Toast.LENGTH_SHORT).show();
        });

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.menu_share_app)
                .setView(view)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /** Renders a QR code with ZXing's plain writer — no embedded view needed. */
    private static Bitmap qrCode(String text, int size) {
        // Encodes the text into a size by size BitMatrix and copies each module into a row-major
        // pixel array at index y*size+x, black when set and white otherwise. For example, size 512
        // gives 262144 pixels. WriterException is rethrown unchecked.
        try {
            BitMatrix matrix = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    private void actionGroupCreate() {
        Intent intent = new Intent(getApplicationContext(), GroupCreateActivity.class);
        startActivityForResult(intent, CREATE_GROUP);
    }

    // Stop reason: the location permission is missing.
    private static final int TRACKER_LOCATION_MISSING = 6;

    private void startStopTracker(boolean enable, int reason, String source) {
        // The stop reason is removed on enable, so an old reason cannot later trigger an automatic
        // resume. commit writes synchronously, before reportTracking and the service restart run.
        trackerEnabled = enable;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("tracker_enabled", trackerEnabled);
        if (enable)
            editor.remove("tracker_stopped_because");
        else
            editor.putInt("tracker_stopped_because", reason);
        editor.commit();

        ApiClient.reportTracking(getApplicationContext(), enable);
        updateStatusPanel();
        restartMyService();
    }

    private int trackerStopReason() {
        // Gives 0 when no reason is stored; updateStatusPanel shows that case as a manual stop.
        return sharedPrefs.getInt("tracker_stopped_because", 0);
    }

    private void checkLocationSettings() {
        // Each provider counts as disabled if isProviderEnabled throws.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            //do nothing...
        }

        // When both providers are off, tracking is stopped with VALUE_STOPPED_LOCATION_DISABLED and
        // the user is offered the location settings. That screen's return calls this method again.
        if (!gps_enabled && !network_enabled) {
            // Stops tracking only when it is running, so an existing stop reason is not
            // overwritten by this one.
            if (trackerEnabled)
                startStopTracker(false, AppSettings.VALUE_STOPPED_LOCATION_DISABLED, "1");
            // notify user
            AlertDialog.Builder dialog = new MaterialAlertDialogBuilder(this);
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // The result returns to onActivityResult as LOCATION_SETTINGS, which runs this
                    // check again.
                    startActivityForResult(myIntent, LOCATION_SETTINGS);
                }
            });
            dialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {

                }
            });
            dialog.show();
        } else if (gps_enabled || network_enabled) {
            // Provider back on: resume tracking, but only if it was paused for this.
            if (!trackerEnabled && trackerStopReason() == AppSettings.VALUE_STOPPED_LOCATION_DISABLED)
                startStopTracker(true, trackerStopReason(), "2");

        }
    }

    private void displayNotificationMessage() {

        Log.e(TAG, "entered displayNotificationMessage");

        // Reads the launch intent. With no extras at all, the card keeps its layout state;
        // otherwise it shows the "notificationMessage" extra or is hidden and cleared.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.e(TAG, "extras not null");

            TextView notificationMessage = findViewById(R.id.notificationMessage);
            View notificationCard = findViewById(R.id.notificationCard);

            if (extras.containsKey("notificationMessage")) {
                String message = extras.getString("notificationMessage");
                notificationMessage.setText(message);
                notificationCard.setVisibility(View.VISIBLE);
            } else {
                notificationMessage.setText("");
                notificationCard.setVisibility(View.GONE);
            }
        }
    }

    private void registerReceiver() {
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("REGISTRATION_COMPLETE"));
            isReceiverRegistered = true;
        }
    }

    private void groupsGet() {
        // Asynchronous; the reply arrives in OnCallComplete as API_CALL_GROUPS_LIST.
        apiClient.getGroups(this, unique_id);
    }

    private void actionGroupLeave() {
        if (shownGroup() == null) return;

        // The id is captured before the dialog, so a selection change while it is open does not
        // change which group is left.
        final int group_id = selectedGroup.id();
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.leave_group_title) + " \"" + selectedGroup.name() + "\"")
                .setMessage(R.string.leave_group_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        leaveGroup(group_id);
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void leaveGroup(int group_id) {
        apiClient.groupLeave(this, unique_id, group_id);
    }

    /**
     * Converts the old single "which device list" integer preference (which doubled as the
     * group id) into the two prefs the map uses, once per existing install.
     */
    private void migrateGroupSelection() {
        // Runs only while "device_list" is missing. For example, an old "group_id" of 7 becomes
        // the group view plus "selected_group" 7, while a value of 0 or below is copied as the
        // list itself.
        if (sharedPrefs.contains("device_list")) return;
        int old = sharedPrefs.getInt("group_id",
                getResources().getInteger(R.integer.settings_default_group));
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt("device_list", old > 0 ? Group.GROUP_DEVICES : old);
        if (old > 0) edit.putInt("selected_group", old);
        edit.apply();
    }

    private void setSelectedGroup(Group group) {
        selectedGroup = group;
        // Persists the choice, then refreshes the chips, panel and map preference, which all read
        // selectedGroup.
        sharedPrefs.edit().putInt("selected_group", group.id()).apply();
        updateChips();
        updateStatusPanel();
        updateMapGroup();
    }

    // == Group / device-list chips ==

    // Device list: -1 all devices, 0 my devices, -2 the selected group.
    private int shownList() {
        return sharedPrefs.getInt("device_list", getResources().getInteger(R.integer.settings_default_group));
    }

    private void selectList(int list) {
        // Opening the group chip keeps whatever group was selected last.
        sharedPrefs.edit().putInt("device_list", list).apply();
        updateChips();
        updateStatusPanel();
        updateMapGroup();
    }

    private void updateChips() {
        // Exactly one chip is checked when the stored list matches one of the three constants; the
        // group chip's label is the shown group's name or a generic label.
        int list = shownList();
        chipAll.setChecked(list == Group.ALL_DEVICES);
        chipMine.setChecked(list == Group.MY_DEVICES);
        chipGroup.setChecked(list == Group.GROUP_DEVICES);
        chipGroup.setText(shownGroup() != null ? shownGroup().name() : getString(R.string.group_group_devices));
    }

    private void showGroupMenu() {
        PopupMenu popup = new PopupMenu(this, chipGroup);
        // Built-in groups are skipped. Each item's id and order is its index in groupsArray, so a
        // click can look the group up directly, and menu group 0 is single-choice.
        for (int i = 0; i < groupsArray.size(); i++) {
            Group g = groupsArray.get(i);
            if (g.builtIn()) continue;
            MenuItem item = popup.getMenu().add(0, i, i, g.name()).setCheckable(true);
            item.setChecked(selectedGroup != null && selectedGroup.id() == g.id());
        }
        popup.getMenu().setGroupCheckable(0, true, true);
        // The create entry sits in its own menu group, ordered after every group item.
        popup.getMenu().add(1, R.id.action_group_create, groupsArray.size(), R.string.group_create);
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_group_create) {
                actionGroupCreate();
            } else if (item.getItemId() < groupsArray.size()) {
                selectList(Group.GROUP_DEVICES);
                setSelectedGroup(groupsArray.get(item.getItemId()));
            }
            return true;
        });
        popup.show();
    }

    // == Status panel ==

    private void updateStatusPanel() {
        // Returns early when called before the views are bound.
        if (trackingSwitch == null) return;
        trackingSwitch.setChecked(trackerEnabled);

        TextView title = findViewById(R.id.statusTitle);
        TextView line = findViewById(R.id.statusLine);

        if (trackerEnabled) {
            title.setText(getString(R.string.status_tracking,
                    prefEntry("location_precision", R.string.default_location_precision,
                            R.array.location_precision_values, R.array.location_precision_names)));

            // "last_upload" is in epoch milliseconds, and 0 means nothing has been sent. For
            // example, 30 s ago shows "just now", and 5 minutes ago shows a relative span with
            // minute resolution.
            long last = sharedPrefs.getLong("last_upload", 0);
            long now = System.currentTimeMillis();
            if (last == 0)
                line.setText(R.string.status_nothing_sent);
            else if (now - last < 60 * 1000)
                line.setText(R.string.status_sent_just_now);
            else
                line.setText(getString(R.string.status_last_sent,
                        DateUtils.getRelativeTimeSpanString(last, now, 60 * 1000)));
        } else {
            title.setText(R.string.status_off);
            // Known stop reasons get their own line, and anything else, including 0 and a manual
            // stop, reads as stopped manually.
            switch (trackerStopReason()) {
                case AppSettings.VALUE_STOPPED_ON_BATT_LOW:
                    line.setText(R.string.status_stopped_battery);
                    break;
                case AppSettings.VALUE_STOPPED_LOCATION_DISABLED:
                    line.setText(R.string.status_stopped_location_off);
                    break;
                case TRACKER_LOCATION_MISSING:
                    line.setText(R.string.status_stopped_no_permission);
                    break;
                default:
                    line.setText(R.string.status_stopped_manually);
                    break;
            }
        }

        // The icon tint follows the tracking state: primary while on, neutral while off.
        View icon = findViewById(R.id.statusIcon);
        icon.setBackgroundTintList(ColorStateList.valueOf(
                MaterialColors.getColor(icon,
                        trackerEnabled ? R.attr.colorPrimaryContainer
                                : R.attr.colorSurfaceContainerHighest)));
        ((ImageView) findViewById(R.id.statusIconImage)).setImageTintList(
                ColorStateList.valueOf(
                        MaterialColors.getColor(icon,
                                trackerEnabled ? R.attr.colorOnPrimaryContainer
                                        : R.attr.colorOnSurfaceVariant)));

        // Builds a one-line settings summary joined by " · ": the precision name, then the
        // interval unless precision is "powersave", then a note when slowing down while still is
        // on.
        StringBuilder summary = new StringBuilder(prefEntry("location_precision",
                R.string.default_location_precision, R.array.location_precision_values,
                R.array.location_precision_names));
        // The interval isn't listed in power-save precision.
        if (!"powersave".equals(sharedPrefs.getString("location_precision",
                getString(R.string.default_location_precision)))) {
            summary.append(" · ").append(prefEntry("location_interval",
                    R.string.setting_location_interval,
                    R.array.location_intervals, R.array.location_interval_names));
        }
        if (sharedPrefs.getBoolean("slow_when_still",
                getResources().getBoolean(R.bool.default_slow_when_still))) {
            summary.append(" · ").append(getString(R.string.status_slows_when_still));
        }
        ((TextView) findViewById(R.id.settingsSummary)).setText(summary);

        // The group the devices map belongs to, with the actions for it. Hidden in the
        // "my devices" and "all devices" views, which have no group.
        Group group = shownGroup();
        // Shown only when shownGroup is non-null. The edit button appears only for owners, and the
        // invite line depends on whether the group carries an invite.
        findViewById(R.id.groupSection).setVisibility(group != null ? View.VISIBLE : View.GONE);
        if (group != null) {
            ((TextView) findViewById(R.id.groupName)).setText(group.name());
            ((TextView) findViewById(R.id.groupLine)).setText(group.invite() != null
                    ? R.string.group_can_invite : R.string.group_only_owner_invites);
            findViewById(R.id.groupEditButton).setVisibility(
                    group.owner() ? View.VISIBLE : View.GONE);
        }
    }

    private String prefEntry(String key, int defaultRes, int valuesRes, int namesRes) {
        // Maps a stored value to its display name through two parallel arrays. The loop stops at
        // the shorter array, and a value with no match is returned as it is.
        String value = sharedPrefs.getString(key, getString(defaultRes));
        String[] values = getResources().getStringArray(valuesRes);
        String[] names = getResources().getStringArray(namesRes);
        for (int i = 0; i < values.length && i < names.length; i++) {
            if (values[i].equals(value)) return names[i];
        }
        return value;
    }

    private TrackerMapFragment mapFragment() {
        return (TrackerMapFragment) getSupportFragmentManager().findFragmentById(R.id.mainMap);
    }

    /**
     * Turns the status panel into a bottom-sheet drawer over the map. Its peek height follows
     * the summary row and is passed on to the map as an inset.
     */
    private void setupDrawer() {
        // Not hideable, so the drawer always rests at least at its peek height.
        drawer = BottomSheetBehavior.from(statusPanel);
        drawer.setHideable(false);
        drawer.setSkipCollapsed(false);

        View handle = findViewById(R.id.statusHandle);
        View.OnClickListener toggle = v -> drawer.setState(
                drawer.getState() == BottomSheetBehavior.STATE_EXPANDED
                        ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
        handle.setOnClickListener(toggle);
        // The summary row itself answers a tap, not just the small handle above it.
        findViewById(R.id.statusRow).setOnClickListener(toggle);

        // Collapsed, the drawer shows the summary row plus a small margin.
        findViewById(R.id.statusRow).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // The peek is the summary row's bottom plus 16 dp in pixels; for example, a bottom of
            // 120 px at density 2 gives 152. Only a changed value updates the drawer and insets,
            // so a layout pass that leaves it the same does nothing.
            int peek = b + Math.round(16 * getResources().getDisplayMetrics().density);
            if (drawer.getPeekHeight() != peek) {
                drawer.setPeekHeight(peek);
                pushMapInsets();
            }
        });

        // While the drawer is open the back gesture closes it rather than leaving the app.
        closeDrawer = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                closeDrawer();
            }
        };
        // Tied to this activity's lifecycle; it starts disabled and is enabled by the state
        // callback below.
        getOnBackPressedDispatcher().addCallback(this, closeDrawer);

        drawer.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                boolean expanded = newState == BottomSheetBehavior.STATE_EXPANDED;
                // Enabled while expanded, dragging or settling, so back collapses the drawer
                // whenever it is off its resting state.
                closeDrawer.setEnabled(newState != BottomSheetBehavior.STATE_COLLAPSED);
                handle.setContentDescription(getString(
                        expanded ? R.string.close : R.string.status_expand));
                pushDrawerOffset();
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                pushDrawerOffset();
            }
        });
    }

    private void closeDrawer() {
        drawer.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Tells the map how much of it the top overlay and the collapsed drawer cover.
     */
    private void pushMapInsets() {
        TrackerMapFragment map = mapFragment();
        // The top inset is the overlay's bottom edge and the bottom inset is the collapsed peek
        // height; the offset is pushed as well because it depends on the peek.
        if (map != null && drawer != null)
            map.setInsets(topOverlay.getBottom(), drawer.getPeekHeight());
        pushDrawerOffset();
    }

    private void pushDrawerOffset() {
        TrackerMapFragment map = mapFragment();
        if (map == null || drawer == null) return;
        // Visible height is the root height minus the panel's top edge, and the map gets whatever
        // is above the peek. For example, root 2000, top 1400 and peek 200 give 400. The offset is
        // 0 when the panel is hidden or not laid out.
        int visible = findViewById(R.id.mainRoot).getHeight() - statusPanel.getTop();
        map.setDrawerOffset(statusPanel.getVisibility() == View.VISIBLE && statusPanel.getTop() > 0
                ? Math.max(0, visible - drawer.getPeekHeight()) : 0);
    }

    @Override
    public void onMapPanelChanged(boolean shown) {
        // A map panel opening collapses the drawer; the status panel stays hidden while this or
        // the search is shown.
        mapPanelShown = shown;
        if (shown) closeDrawer();
        statusPanel.setVisibility(mapPanelShown || searchShown ? View.INVISIBLE : View.VISIBLE);
        pushDrawerOffset();
    }

    @Override
    public void onSearchChanged(boolean shown) {
        searchShown = shown;
        // Search also hides the top overlay; INVISIBLE keeps both views' layout size, so the
        // insets stay valid.
        topOverlay.setVisibility(shown ? View.INVISIBLE : View.VISIBLE);
        statusPanel.setVisibility(mapPanelShown || searchShown ? View.INVISIBLE : View.VISIBLE);
        pushDrawerOffset();
    }

    @Override
    public void onSettingsButton() {
        actionSettings();
    }

    /**
     * The group currently worth editing or leaving: selected, real (not built-in), and actually
     * shown in the group view.
     */
    private Group shownGroup() {
        // Returns a group only in the group view, with a selection that is not built-in; every
        // group action goes through this check.
        if (shownList() == Group.GROUP_DEVICES
                && selectedGroup != null && !selectedGroup.builtIn()) return selectedGroup;
        return null;
    }

    /**
     * Keeps the "group_id" preference the map reads in agreement with the chosen device list:
     * the list value itself, or in the group view the shown group's id (-1 when there is none).
     *
     * Gated on {@link #groupsLoaded} so the panel's transient defaults can't clobber a saved
     * selection before the real group list has arrived.
     */
    private void updateMapGroup() {
        // For example, the group view with group 12 shown writes 12, and with no shown group
        // writes -1. It writes only when the value differs, so preference listeners are not
        // triggered needlessly.
        if (!groupsLoaded) return;
        int groupId = shownList();
        if (groupId == Group.GROUP_DEVICES)
            groupId = shownGroup() != null ? shownGroup().id() : -1;
        if (sharedPrefs.getInt("group_id",
                getResources().getInteger(R.integer.settings_default_group)) != groupId)
            sharedPrefs.edit().putInt("group_id", groupId).apply();
    }

    public void restartMyService() {
        Log.e(TAG, "restartMyService();");
        // Sets up the alarm and restarts the service; called after any tracking or settings
        // change.
        MyReceiver.setupAlarm(this);
        MyService.restart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preference listener was unregistered while paused, so the tracker flag is re-read
        // here, groups are fetched again, and the status tick starts with an immediate run.
        sharedPrefs.registerOnSharedPreferenceChangeListener(spChangeListener);
        registerReceiver();
        groupsGet();
        UpdateDialogs.askIfAvailable(this);
        trackerEnabled = sharedPrefs.getBoolean("tracker_enabled", trackerEnabled);
        statusTicker.post(statusTick);
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up: the receiver, the preference listener and the per-minute
        // tick.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(spChangeListener);
        statusTicker.removeCallbacks(statusTick);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A created group's id is stored as "selected_group"; the group fetch in onResume then
        // finds it in the new list and selects it.
        if (requestCode == CREATE_GROUP) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Toast.makeText(this, R.string.group_created, Toast.LENGTH_LONG).show();
                // groupsGet() runs in onResume and adopts the new selection from its reply.
                sharedPrefs.edit().putInt("selected_group", data.getIntExtra("group_id", 0)).apply();
            }
        } else if (requestCode == EDIT_SETTINGS) {
            restartMyService();
        } else if (requestCode == LOCATION_SETTINGS) {
            //location settings changed
            checkLocationSettings();
        }
    }

    private void actionSettings() {
        startActivityForResult(new Intent(this, SettingsActivity.class), EDIT_SETTINGS);
    }

    @Override
    public void OnCallComplete(int callId, JSONObject data) {
        // Rebuilds the list with a built-in entry of id 0 first, then the server's groups. A JSON
        // error keeps whatever parsed before it. A saved id not found leaves index 0, and with
        // duplicate ids the last match wins.
        if (callId == ApiClient.API_CALL_GROUPS_LIST) {
            int group_id = sharedPrefs.getInt("selected_group", 0);
            int group_id_index = 0;
            groupsArray.clear();

            // Built-in first entry, ahead of the groups from the server
            Group builtInGroup = new Group(0, getString(R.string.group_all_devices));
            groupsArray.add(builtInGroup);

            try {
                JSONArray jsonArray = data.getJSONArray("groups");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject line = jsonArray.getJSONObject(i);
                    int _id = line.getInt("group_id");
                    String _name = line.getString("name");
                    int _open = line.getInt("open");
                    int _owner = line.getInt("owner");
                    // A missing invite gives null, which the invite and status code read as
                    // "cannot invite".
                    String _invite = line.optString("invite", null);
                    Group group = new Group(_id, _name, _owner == 1, _open == 1, _invite);
                    groupsArray.add(group);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < groupsArray.size(); i++) {
                if (groupsArray.get(i).id() == group_id) group_id_index = i;
            }

            // From here the map may follow the panel.
            groupsLoaded = true;
            setSelectedGroup(groupsArray.get(group_id_index));
        } else if (callId == ApiClient.API_CALL_GROUP_LEAVE) {
            // Refresh so the now-removed group disappears from the menu and chip.
            groupsGet();
        }
    }

    @Override
    public void OnCallFailed(int callId) {

    }

    /**
     * @return true if Google Play services are enabled in the settings and available,
     * false otherwise.
     */
    private boolean checkPlayServices() {
        // With the setting off, it returns false without querying Play services. An error the user
        // can resolve shows the library's dialog, and any other error finishes this activity; both
        // return false.
        if (!sharedPrefs.getBoolean("use_play_services", getResources().getBoolean(R.bool.setting_use_play_services)))
            return false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(resultCode)) {
                googleAPI.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void checkLocationPermissions() {
        // Running tracking is stopped first so the panel shows the permission reason;
        // onRequestPermissionsResult resumes it once location is granted.
        if (!MyService.hasLocationPermission(this)) {
            // Running tracking is stopped with TRACKER_LOCATION_MISSING first, so the status panel
            // explains why. It is restarted in onRequestPermissionsResult once the permission is granted.
            if (trackerEnabled)
                startStopTracker(false, TRACKER_LOCATION_MISSING, "4");

            List<String> perms = new ArrayList<>();
            perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Ask for the notification permission in the same request where it is needed.
            if (needsNotificationPermission()) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS);
                notificationsAsked = true;
            }
            ActivityCompat.requestPermissions(
                    this,
                    perms.toArray(new String[0]),
                    PERM_LOCATION);
        } else {
            askNextPermission();
        }
    }

    /**
     * After location is settled: ask notifications, then background location, then
     * activity recognition, then note battery. At most one dialog at a time.
     */
    private void askNextPermission() {
        // Each check returns true when it opened a dialog or request. That dialog's buttons or the
        // permission result call this method again, which moves on to the next step.
        if (checkNotificationPermission()) return;
        if (checkBackgroundLocationPermission()) return;
        if (checkActivityPermission()) return;
        checkBatteryOptimization();
    }

    private boolean needsNotificationPermission() {
        // Notification permission exists only from API 33, so older versions never need it.
        return Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkNotificationPermission() {
        if (notificationsAsked || !needsNotificationPermission()) return false;
        notificationsAsked = true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERM_NOTIFICATIONS);
        return true;
    }

    private boolean checkBackgroundLocationPermission() {
        // Skipped while tracking is off, when already granted, or once already asked in this
        // instance.
        if (backgroundLocationAsked || !trackerEnabled
                || MyService.hasBackgroundLocationPermission(this)) return false;
        backgroundLocationAsked = true;

        // False only the first time ever; later runs tell the user to use the app settings,
        // because the earlier answer is read from the stored flag.
        boolean permanent = sharedPrefs.getBoolean(KEY_BACKGROUND_LOCATION_ASKED, false);
        sharedPrefs.edit().putBoolean(KEY_BACKGROUND_LOCATION_ASKED, true).apply();

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.background_location_title)
                .setMessage(permanent
                        ? R.string.background_location_message_settings
                        : R.string.background_location_message)
                .setPositiveButton(R.string.OK, (d, w) -> {
                    if (permanent) {
                        // Asked before: send the user to the app's settings instead.
                        openAppSettings();
                        // Opening settings gives no result, so the chain continues immediately.
                        askNextPermission();
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                PERM_BACKGROUND_LOCATION);
                    }
                })
                .setNegativeButton(R.string.Cancel, (d, w) -> askNextPermission())
                .setOnCancelListener(d -> askNextPermission())
                .show();
        return true;
    }

    private void openAppSettings() {
        try {
            startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException ignored) {
            // No settings screen to send him to: nothing more we can do.
        }
    }

    /** Asks once for activity recognition while slowing down when still is switched on. */
    private boolean checkActivityPermission() {
        // Shown once ever, only while slowing down when still is on and the permission is missing.
        // OK leads to a request whose result, under PERM_ACTIVITY_RECOGNITION, continues the
        // chain.
        if (!sharedPrefs.getBoolean("slow_when_still",
                        getResources().getBoolean(R.bool.default_slow_when_still))
                || MyService.hasActivityPermission(this)
                || sharedPrefs.getBoolean(KEY_ACTIVITY_PERMISSION_ASKED, false)) return false;
        sharedPrefs.edit().putBoolean(KEY_ACTIVITY_PERMISSION_ASKED, true).apply();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.activity_permission_title)
                .setMessage(R.string.activity_permission_message)
                .setPositiveButton(R.string.OK, (d, w) -> requestActivityPermission(this))
                .setNegativeButton(R.string.Cancel, (d, w) -> askNextPermission())
                .setOnCancelListener(d -> askNextPermission())
                .show();
        return true;
    }

    /**
     * This is public and static so other screens can request the permission. Its result goes to
     * the calling activity under PERM_ACTIVITY_RECOGNITION.
     */
    public static void requestActivityPermission(Activity activity) {
        // Does nothing when the permission is already held, so callers may call it freely.
        if (MyService.hasActivityPermission(activity)) return;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, PERM_ACTIVITY_RECOGNITION);
    }

    private void checkBatteryOptimization() {
        // Last step of the chain, with no follow-up. It is skipped while tracking is off, below
        // API 23, or when the app is already exempt.
        if (batteryAsked || !trackerEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        batteryAsked = true;

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.battery_unrestricted_title)
                .setMessage(R.string.battery_unrestricted_message)
                .setPositiveButton(R.string.OK, (d, w) -> requestBatteryUnrestricted())
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    private void requestBatteryUnrestricted() {
        try {
            // Asks directly for this package's exemption; if no screen handles that, the general
            // optimization list opens instead, and failing both, nothing happens.
            startActivity(new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            // Fall back to the general battery optimization list.
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
                // no-op
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When location is granted, tracking resumes only if it stopped for the missing
        // permission, and the chain continues. When denied, the chain stops here.
        if (requestCode == PERM_LOCATION) {
            havePermissions = MyService.hasLocationPermission(this);
            if (havePermissions) {
                // Resume tracking only if it stopped for exactly this reason.
                if (!trackerEnabled && trackerStopReason() == TRACKER_LOCATION_MISSING)
                    startStopTracker(true, trackerStopReason(), "5");
                askNextPermission();
            }
        } else if (requestCode == PERM_NOTIFICATIONS || requestCode == PERM_BACKGROUND_LOCATION) {
            askNextPermission();
        } else if (requestCode == PERM_ACTIVITY_RECOGNITION) {
            // Restart so the service picks up the new permission.
            restartMyService();
            askNextPermission();
        }
    }
}
