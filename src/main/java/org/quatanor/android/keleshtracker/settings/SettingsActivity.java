/*
 * Hosts the app's settings screen: the activity only adds an up button and one SettingsFragment,
 * which loads the preference XML and attaches summary providers and change listeners to the
 * preferences. Values the background service reads on start either restart it once the value is
 * saved or only set MyService.restartNeeded. Retention and track clearing are sent to the server
 * through ApiClient. The offline-map radius and storage limit are checked against each other in
 * both directions, with tile usage scanned on worker threads and posted back to the main looper.
 * Location precision swaps the stock list dialog for one that shows a description under each
 * title.
 */
package org.quatanor.android.keleshtracker.settings;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;

import org.quatanor.android.keleshtracker.BuildConfig;
import org.quatanor.android.keleshtracker.Diag;
import org.quatanor.android.keleshtracker.MainActivity;
import org.quatanor.android.keleshtracker.MyService;
import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.maptiles.TilePrefetcher;
import org.quatanor.android.keleshtracker.maptiles.TileSource;
import org.quatanor.android.keleshtracker.maptiles.TileStore;
import org.quatanor.android.keleshtracker.push.PushTest;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the existing fragment, so adding one only
        // when there is no saved state keeps a single SettingsFragment in android.R.id.content.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes this activity and returns to whatever started it, rather than
        // navigating to a declared parent.
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PERM_ACTIVITY_RECOGNITION restarts the service. The grant results are not inspected,
        // so the restart happens whether or not the permission was granted.
        if (requestCode == MainActivity.PERM_ACTIVITY_RECOGNITION)
            MyService.restart(this);
    }

    /** The service reads these on start; restart so new values take effect. We
     *  post to the main looper so the restart runs after the new value is saved. */
    private static void restartAfterSave(Context context) {
        // The restart uses the application context, not the passed one, so the posted Runnable
        // does not depend on the fragment or activity still being alive when it runs.
        new Handler(Looper.getMainLooper()).post(
                () -> MyService.restart(context.getApplicationContext()));
    }

    /**
     * All wiring happens in onCreatePreferences; the other methods are the dialogs and helpers
     * those listeners call.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);

            // The developer entry is always removed from the screen here. The asserts in this
            // method document that each key exists in the XML; with assertions off, a missing key
            // shows up as a NullPointerException on first use instead.
            Preference dev = findPreference("developer");
            assert dev != null;
            getPreferenceScreen().removePreference(dev);

            EditTextPreference kelesh_name =
                    findPreference("kelesh_name");
            assert kelesh_name != null;

            kelesh_name.setSummaryProvider(
                    EditTextPreference.SimpleSummaryProvider.getInstance());

            // Runs each time the edit dialog binds its field: words are capitalised, the field
            // stays on one line, and the whole current name is selected so typing replaces it.
            kelesh_name.setOnBindEditTextListener(editText -> {
                int inputType = InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                editText.setInputType(inputType);
                editText.setSingleLine(true);
                editText.selectAll();

                // The dialog layout may provide a regenerate button next to the field.
                View regen = ((View) editText.getParent()).findViewById(R.id.regenerate_name);
                // findViewById returns null when the dialog layout has no such button, and the
                // field then works without regeneration.
                if (regen != null)
                    regen.setOnClickListener(v -> {
                        // This only changes the text in the field; the name is stored when the
                        // dialog is confirmed, which also runs restartRequired.
                        editText.setText(NameGenerator.generate(requireContext()));
                        editText.selectAll();
                    });
            });

            ListPreference locationMode =
                    findPreference("location_precision");
            assert locationMode != null;
            locationMode.setSummaryProvider(pref -> {
                // findIndexOfValue gives -1 when the stored value is unset or not among the entry
                // values, and a null summary then shows nothing. Otherwise the entry and the
                // description at the same index are joined, so the descriptions array must follow
                // the entries order and be at least as long; idx 1 yields entries[1] + ": " +
                // descs[1], then the shared note on a new line.
                int idx = locationMode.findIndexOfValue(locationMode.getValue());
                if (idx < 0)
                    return null;
                String[] descs = getResources()
                        .getStringArray(R.array.location_precision_descriptions);
                return locationMode.getEntries()[idx] + ": " + descs[idx] + "\n"
                        + getString(R.string.location_precision_common);
            });

            ListPreference update_interval =
                    findPreference("location_interval");
            assert update_interval != null;
            // getEntry is null when no entry matches the stored value, and the null summary leaves
            // the line empty.
            update_interval.setSummaryProvider(pref ->
                    update_interval.getEntry() == null ? null :
                            getString(R.string.location_update_interval_summary,
                                    update_interval.getEntry()));

            ListPreference retention = findPreference("location_retention");
            assert retention != null;
            retention.setSummaryProvider(pref ->
                    retention.getEntry() == null ? null :
                            getString(R.string.location_retention_summary, retention.getEntry()));
            // Always accepts the new value. When the upload fails, the old value is put back and
            // the user is told.
            retention.setOnPreferenceChangeListener((pref, newValue) -> {
                // Read before the change is stored, so a failed upload can put it back.
                String old = retention.getValue();
                // Push the new retention to the server once the value is saved.
                new Handler(Looper.getMainLooper()).post(() ->
                        new ApiClient(requireContext().getApplicationContext())
                                .setRetention(new ApiClient.ApiCallbacks() {
                                    @Override public void OnCallComplete(int req, JSONObject resp) { }
                                    @Override public void OnCallFailed(int req) {
                                        // ListPreference.setValue stores the old value and
                                        // refreshes the summary without calling the change
                                        // listener, so restoring it starts no second upload.
                                        retention.setValue(old);
                                        Toast.makeText(pref.getContext(), R.string.retention_failed, Toast.LENGTH_LONG).show();
                                    }
                                }));
                return true;
            });

            findPreference("clear_track").setOnPreferenceClickListener(pref -> {
                // clearTrack only shows a confirmation dialog; the server call waits for the user
                // to confirm.
                clearTrack();
                return true;
            });

            findPreference("export_track").setOnPreferenceClickListener(pref -> {
                // A new TrackExport per tap; it keeps the activity for its dialog and for the API
                // callback.
                new TrackExport(requireActivity()).show();
                return true;
            });


            ListPreference map_type =
                    findPreference("map_type");
            assert map_type != null;
            map_type.setSummaryProvider(pref ->
                    map_type.getEntry() == null ? null :
                                getString(R.string.map_type_summary, map_type.getEntry()));


            // mapType is passed in so the offline-radius summary can read the map type and the
            // map_type change listener can be set there.
            setupOfflineMap(map_type);

            // Unlike restartServiceOnChange, this only sets a flag for a restart done elsewhere;
            // the service is not restarted here.
            Preference.OnPreferenceChangeListener restartRequired =
                    (pref, newValue) -> {
                        MyService.restartNeeded = true;
                        return true;
                    };

            kelesh_name.setOnPreferenceChangeListener(restartRequired);
            findPreference("location_hidden").setOnPreferenceChangeListener(restartRequired);

            // Restarting the service picks up the new pref values; enabling slow mode
            // also asks for the activity-recognition permission.
            Preference.OnPreferenceChangeListener restartServiceOnChange = (pref, newValue) -> {
                String key = pref.getKey();
                // Only slow_when_still asks for the permission, and only when switched on;
                // switching it off still restarts the service. A permission result with
                // MainActivity.PERM_ACTIVITY_RECOGNITION reaching onRequestPermissionsResult
                // restarts the service once more.
                if ("slow_when_still".equals(key)) {
                    if (Boolean.TRUE.equals(newValue))
                        MainActivity.requestActivityPermission(requireActivity());
                }
                restartAfterSave(requireContext());
                return true;
            };
            locationMode.setOnPreferenceChangeListener(restartServiceOnChange);
            update_interval.setOnPreferenceChangeListener(restartServiceOnChange);
            findPreference("slow_when_still").setOnPreferenceChangeListener(restartServiceOnChange);

            // Diagnostics: record a log of events to a local file and share it as a
            // text file.
            findPreference("diagnostics_log").setOnPreferenceChangeListener((pref, newValue) -> {
                Context app = requireContext().getApplicationContext();
                // Switching off clears the recorded log at once, while switching on only writes a
                // first entry.
                if (Boolean.TRUE.equals(newValue))
                    // defer so the log call runs after the new value is saved
                    new Handler(Looper.getMainLooper())
                            .post(() -> Diag.log(app, "diagnostics switched on"));
                else
                    Diag.clear(app);
                return true;    // the preference persists its own value
            });

            findPreference("diagnostics_share").setOnPreferenceClickListener(pref -> {
                try {
                    // A null Uri is answered with the diagnostics_empty toast and no chooser is
                    // opened.
                    Uri uri = Diag.report(requireContext());
                    if (uri == null) {
                        Toast.makeText(requireContext(), R.string.diagnostics_empty, Toast.LENGTH_SHORT)
                                .show();
                        return true;
                    }
                    Intent send = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.diagnostics_title))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // ClipData carries the read grant over to the chosen app
                    send.setClipData(ClipData.newRawUri(getString(R.string.diagnostics_title), uri));
                    startActivity(Intent.createChooser(
                            send, getString(R.string.diagnostics_share_title)));
                } catch (IOException e) {
                    // An IOException from building the report is shown with its message; the click
                    // still counts as handled.
                    Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return true;
            });

            Preference checkUpdate = findPreference("check_update");
            assert checkUpdate != null;
            // The summary embeds the installed version name from BuildConfig.
            checkUpdate.setSummary(getString(R.string.update_check_summary, BuildConfig.VERSION_NAME));
            checkUpdate.setOnPreferenceClickListener(pref -> {
                checkForUpdate();
                return true;
            });

            // "Pairing": summary shows the paired account; tapping opens the
            // pairing dialog.
            Preference pairing = findPreference("pairing");
            assert pairing != null;
            // Used for the first call, for Pairing.refresh and for the pairing dialog. isAdded
            // drops callbacks that arrive after the fragment is detached, where requireContext
            // would throw.
            Pairing.Listener pairingUi = () -> {
                if (!isAdded()) return;
                String account = Pairing.account(requireContext());
                pairing.setSummary(account == null ? getString(R.string.pairing_summary)
                        : getString(R.string.pairing_paired_with, account));
            };
            // Called once directly so the summary is filled before Pairing.refresh reports back.
            pairingUi.onChanged();
            Pairing.refresh(requireContext(), pairingUi);
            pairing.setOnPreferenceClickListener(pref -> {
                Pairing.showSettingsDialog(requireActivity(), pairingUi);
                return true;
            });

            findPreference("test_push").setOnPreferenceClickListener(pref -> {
                PushTest.run(requireActivity());
                return true;
            });

        }

        private boolean lockLocation(Preference pref, Object newValue) {
            SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            SharedPreferences.Editor editor = sp.edit();

            editor.putInt("lock_location", AppSettings.LOCK_LOCATION_CLEAR);
            editor.commit();

            return true;
        }

        // Locale-aware human-readable size ("250 MB", "8.3 GB").
        private String formatSize(long bytes) {
            return Formatter.formatShortFileSize(requireContext(), bytes);
        }

        // All offline-map sizes are decimal (×1000000): 1 MB = 1e6 B.
        private static final long MB = 1_000_000L;

        /**
         * Preference values are stored as strings; a value that is not a decimal integer throws
         * NumberFormatException, and null throws NullPointerException.
         */
        private static int intValue(Object value) {
            return Integer.parseInt(value.toString());
        }

        /**
         * Offline-map storage: list the available radii together with the
         * estimated download size, and refuse values the storage limit
         * cannot hold.
         */
        private void setupOfflineMap(ListPreference mapType) {
            final ListPreference offlineRadius =
                    findPreference("offline_radius");
            final ListPreference tileStorage =
                    findPreference("tile_storage_limit");

            // Entries are built from the fixed entry values, so the
            // translatable texts render in whatever locale is selected.
            CharSequence[] radiusValues = offlineRadius.getEntryValues();
            // Each radius label shows the kilometres with the estimated download size, and value 0
            // becomes the off label. Labels are built index by index from the values, so value and
            // label stay aligned.
            CharSequence[] radiusEntries = new CharSequence[radiusValues.length];
            for (int i = 0; i < radiusValues.length; i++) {
                int km = intValue(radiusValues[i]);
                radiusEntries[i] = km == 0
                        ? getString(R.string.offline_radius_off)
                        : getString(R.string.offline_radius_entry, km,
                        formatSize(TilePrefetcher.estimateBytes(km)));
            }
            offlineRadius.setEntries(radiusEntries);

            CharSequence[] limitValues = tileStorage.getEntryValues();
            CharSequence[] limitEntries = new CharSequence[limitValues.length];
            // intValue returns int and MB is long, so the product is computed in long and large
            // limits do not overflow; "500" gives 500,000,000 bytes, which formatSize renders for
            // the current locale.
            for (int i = 0; i < limitValues.length; i++)
                limitEntries[i] = formatSize(intValue(limitValues[i]) * MB);
            tileStorage.setEntries(limitEntries);

            final Preference.SummaryProvider<ListPreference> radiusSummary = pref -> {
                // An unset or zero radius means offline maps are off. Otherwise the other-map note
                // is added when the selected map type has no TileSource or its source has prefetch
                // set to false.
                if (offlineRadius.getValue() == null || intValue(offlineRadius.getValue()) == 0)
                    return getString(R.string.offline_radius_summary_off);
                TileSource source = TileSource.forType(mapType.getValue());
                String summary = getString(R.string.offline_radius_summary,
                        offlineRadius.getEntry());
                return source != null && source.prefetch
                        ? summary
                        : summary + "\n" + getString(R.string.offline_radius_other_map);
            };
            offlineRadius.setSummaryProvider(radiusSummary);
            // Setting the same provider again is how the summary is redrawn, because
            // setSummaryProvider notifies a change and the provider reads mapType.getValue() at
            // that moment.
            mapType.setOnPreferenceChangeListener((pref, newValue) -> {
                // re-evaluate the "other map" note once the new value is committed
                new Handler(Looper.getMainLooper()).post(
                        () -> offlineRadius.setSummaryProvider(radiusSummary));
                return true;
            });

            // Storage summary shows configured limit + current usage; the usage
            // is scanned off the main thread.
            final String[] usedText = {"…"};
            // usedText is a one-element array so the lambdas can swap its text while the captured
            // variable stays final; it shows the ellipsis until the first scan finishes.
            final Preference.SummaryProvider<ListPreference> storageSummary = pref ->
                    tileStorage.getEntry() == null ? null :
                            getString(R.string.tile_storage_summary, tileStorage.getEntry(),
                                    usedText[0]);
            tileStorage.setSummaryProvider(storageSummary);

            final Context app = requireContext().getApplicationContext();
            final Handler main = new Handler(Looper.getMainLooper());
            // Each run starts a new thread for usedBytes and posts the formatted size back to the
            // main thread, where views may be touched. isAdded drops the result once the fragment
            // is detached, since formatSize needs requireContext, and setting the provider again
            // redraws the summary.
            final Runnable refreshUsage = () -> new Thread(() -> {
                long used = TileStore.get(app).usedBytes();
                main.post(() -> {
                    if (!isAdded())
                        return;
                    usedText[0] = formatSize(used);
                    tileStorage.setSummaryProvider(storageSummary);
                });
            }).start();
            // Runs once at setup so the real usage replaces the placeholder.
            refreshUsage.run();

            // The storage limit must hold at least twice the offline area;
            // otherwise suggest the smallest limit that does.
            offlineRadius.setOnPreferenceChangeListener((pref, newValue) -> {
                // Checked against the limit already saved. If estimateBytes(km) were 300,000,000,
                // need is 600,000,000: a saved 1000 MB limit accepts it and a 500 MB limit rejects
                // it.
                int km = intValue(newValue);
                long areaBytes = TilePrefetcher.estimateBytes(km);
                long need = 2 * areaBytes;
                if (need <= TileStore.limitBytes(app))
                    return true;
                // Walks the limit values in listed order and stops at the first that reaches need;
                // with values 250, 500, 1000 and need 600,000,000 it stops at 1000 MB. If none
                // reaches it, minimumLimit is left at the last value.
                long minimumLimit = 0;
                for (CharSequence value : limitValues) {
                    minimumLimit = intValue(value) * MB;
                    if (minimumLimit >= need)
                        break;
                }
                offlineTooBig(getString(R.string.offline_radius_too_big, km,
                        formatSize(areaBytes), formatSize(minimumLimit)));
                // Returning false leaves the stored radius unchanged.
                return false;
            });

            // Lowering the limit below twice the configured offline area is
            // refused; otherwise the store is trimmed and the usage refreshed.
            tileStorage.setOnPreferenceChangeListener((pref, newValue) -> {
                long limitBytes = intValue(newValue) * MB;
                // Compared with the saved radius: a 500,000,000-byte limit with a 300,000,000-byte
                // area needs 600,000,000 and is refused.
                int km = TilePrefetcher.radiusKm(app);
                long areaBytes = TilePrefetcher.estimateBytes(km);
                if (2 * areaBytes > limitBytes) {
                    offlineTooBig(getString(R.string.tile_storage_too_small,
                            formatSize(limitBytes), km, formatSize(areaBytes)));
                    return false;
                }
                // Posting starts the trim after the listener returns and the new limit is stored.
                // The trim runs on a worker thread, then refreshUsage is posted, which scans on
                // another thread.
                main.post(() -> new Thread(() -> {
                    TileStore.get(app).trim();
                    main.post(refreshUsage);
                }).start());
                return true;
            });
        }

        /** Explains why an offline-map setting value cannot be applied. */
        private void offlineTooBig(String message) {
            // The dialog only informs; OK has no action, and the rejected value has already been
            // refused by the caller.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.offline_too_big_title)
                    .setMessage(message)
                    .setIcon(R.drawable.ic_pref_storage)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        private void clearTrack() {
            // Nothing is sent until the confirm button; Cancel just closes the dialog.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.clear_track_title)
                    .setMessage(R.string.clear_track_message)
                    .setIcon(R.drawable.ic_delete_sweep)
                    .setPositiveButton(R.string.clear_track_confirm, (d, w) -> {
                        // the fragment may be gone when the result arrives, so
                        // hold the application context instead
                        Context app = requireContext().getApplicationContext();
                        new ApiClient(app).trackClear(new ApiClient.ApiCallbacks() {
                            @Override
                            public void OnCallComplete(int request_type, JSONObject response) {
                                Toast.makeText(app, R.string.clear_track_done, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void OnCallFailed(int request_type) {
                                Toast.makeText(app, R.string.clear_track_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // Only location_precision gets the custom dialog; every other dialog preference uses
            // the stock one.
            if ("location_precision".equals(preference.getKey()))
                showModeDialog((ListPreference) preference);
            else
                super.onDisplayPreferenceDialog(preference);
        }

        private void showModeDialog(ListPreference pref) {
            CharSequence[] titles = pref.getEntries();
            String[] descs = getResources().getStringArray(R.array.location_precision_descriptions);
            // read the grey "secondary text" color via the theme (works in light
            // AND dark mode) instead of a hardcoded shade
            int descColor;
            // If the theme lacks the attribute, getColor returns the default 0; recycle hands the
            // TypedArray back and must come after the read.
            TypedArray ta = requireContext().obtainStyledAttributes(
                    new int[]{ R.attr.colorOnSurfaceVariant });
            descColor = ta.getColor(0, 0);
            ta.recycle();

            CharSequence[] items = new CharSequence[titles.length];
            for (int i = 0; i < titles.length; i++) {
                // title + description, the latter smaller and grey
                SpannableStringBuilder choice = new SpannableStringBuilder(titles[i]).append("\n");
                // start marks where the description begins, so both spans cover only the
                // description, not the title or the newline.
                int start = choice.length();
                choice.append(descs[i]);
                choice.setSpan(new RelativeSizeSpan(0.85f), start, choice.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                choice.setSpan(new ForegroundColorSpan(descColor), start, choice.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                items[i] = choice;
            }
            // two-line titles+descriptions don't fit one-line single-choice rows,
            // so render each row as its own TextView (wrapping allowed)
            ArrayAdapter<CharSequence> adapter =
                    new ArrayAdapter<CharSequence>(
                            requireContext(), R.layout.item_mode_choice, items) {
                        @NonNull @Override
                        public View getView(int position, View convertView,
                                            @NonNull ViewGroup parent) {
                            // Reuses a recycled row when the list supplies one, otherwise inflates
                            // item_mode_choice, whose root must be a TextView for these casts.
                            TextView tv = convertView != null ? (TextView) convertView :
                                    (TextView) LayoutInflater.from(getContext())
                                            .inflate(R.layout.item_mode_choice, parent, false);
                            tv.setText(getItem(position));
                            return tv;
                        }
                    };
            // The checked row is the index of the stored value; -1 when nothing matches, so no row
            // starts checked.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(pref.getTitle())
                    .setSingleChoiceItems(adapter, pref.findIndexOfValue(pref.getValue()),
                            (dialog, which) -> {
                                String newValue = pref.getEntryValues()[which].toString();
                                // callChangeListener runs restartServiceOnChange as the stock
                                // dialog would, and setValue stores the choice only if that
                                // listener accepts it. The dialog closes on any tap, so one tap
                                // selects and confirms.
                                if (pref.callChangeListener(newValue))
                                    pref.setValue(newValue);
                                dialog.dismiss();
                            })
                    .setNegativeButton(R.string.Cancel, null)
                    .show();
        }

        private void checkForUpdate() {
            // Checking and installing live in UpdateDialogs, which gets the host activity rather
            // than the fragment.
            UpdateDialogs.checkAndInstall(requireActivity());
        }
    }
}
