/*
 * Asks the user for a time span and a file format, requests the track export from the server
 * through ApiClient, and writes the returned text to a cache file that is then opened in a viewer
 * or shared. show() builds the dialog and its button listener, which saves the choice to shared
 * preferences and starts the API call with this object as callback. The chosen button and period
 * name stay in fields between that call and OnCallComplete, which uses them to name the file and
 * pick open or share. Files reach other apps as content Uris from FileProvider with a read grant.
 */
package org.quatanor.android.keleshtracker.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackExport implements ApiClient.ApiCallbacks {
    /**
     * The last choice is kept with the period in hours and the format as 0 for GPX or 1 for KML.
     */
    private static final String KEY_EXPORT_PERIOD = "export_period";
    private static final String KEY_EXPORT_FORMAT = "export_format";

    private final Activity activity;
    private final SharedPreferences sharedPrefs;
    /**
     * Set by the dialog listener before the API call and read when the response arrives, to choose
     * sharing over opening.
     */
    private boolean shareExport = false;
    private String exportPeriodName = "last-day";

    public TrackExport(Activity activity) {
        this.activity = activity;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }


    public void show()
    {
        // Chips are preselected from the saved choice: stored hours 1, 168 and 720 pick hour, week
        // and month, and any other value, including the default 24, picks day; only format 1 picks
        // KML.
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_export_track, null);

        // Initialize chips
        ChipGroup periodGroup = dialogView.findViewById(R.id.exportPeriod);
        ChipGroup formatGroup = dialogView.findViewById(R.id.exportFormat);

        // Set defaults
        periodGroup.check(sharedPrefs.getInt(KEY_EXPORT_PERIOD, 24) == 1
                ? R.id.periodHour
                : sharedPrefs.getInt(KEY_EXPORT_PERIOD, 24) == 168
                ? R.id.periodWeek
                : sharedPrefs.getInt(KEY_EXPORT_PERIOD, 24) == 720
                ? R.id.periodMonth
                : R.id.periodDay
        );

        formatGroup.check(sharedPrefs.getInt(KEY_EXPORT_FORMAT, 0) == 1
                ? R.id.formatKml
                : R.id.formatGpx
        );


        DialogInterface.OnClickListener listener = (d, which) -> {
            int pid = periodGroup.getCheckedChipId();
            // With no chip checked, getCheckedChipId returns View.NO_ID, which falls through to 24
            // hours and last-day; exportPeriodName later goes into the file name.
            int hours = pid == R.id.periodHour ? 1
                        : pid == R.id.periodWeek ? 168
                        : pid == R.id.periodMonth ? 720
                        : 24;
            exportPeriodName = pid == R.id.periodHour ? "last-hour"
                        : pid == R.id.periodWeek ? "last-week"
                        : pid == R.id.periodMonth ? "last-month"
                        : "last-day";

            int fid = formatGroup.getCheckedChipId();
            int format = (fid == R.id.formatKml) ? 1 : 0;  // 0=GPX, 1=KML

            // remember for next time
            sharedPrefs.edit()
                    .putInt(KEY_EXPORT_PERIOD, hours)
                    .putInt(KEY_EXPORT_FORMAT, format)
                    .apply();

            // The positive button is Share and the negative one Open; Cancel has no listener, so
            // only these two reach this line.
            shareExport = (which == DialogInterface.BUTTON_POSITIVE);

            // Detect Android ID
            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

            // The request carries the device's Android ID, the format code and the span in hours,
            // and its result comes back to this object.
            new ApiClient(activity).exportTrack(this, androidId, format, hours);
        };

        new MaterialAlertDialogBuilder(activity).setTitle(R.string.export_track_title).setView(dialogView)
                .setNegativeButton(R.string.export_open, listener).setPositiveButton(R.string.export_share, listener)
                .setNeutralButton(R.string.Cancel, null)
                .show();
    }

    @Override
    public void OnCallComplete(int request_type, JSONObject response) {
        // Only API_CALL_EXPORT_TRACK is handled. Responses arriving after the activity started
        // finishing are dropped.
        if (request_type != ApiClient.API_CALL_EXPORT_TRACK || activity.isFinishing()) return;
        saveAndOpenFile(response, shareExport);
    }

    @Override
    public void OnCallFailed(int request_type) {
    }

    private void saveAndOpenFile(JSONObject response, boolean share) {
        try {
            String extension = response.getString("extension");
            String data = response.getString("data");

            // Files go to an exports folder in the app cache; FileProvider.getUriForFile throws
            // IllegalArgumentException if that folder is not covered by the provider's paths.
            File exportDir = new File(activity.getCacheDir(), "exports");
            if (!exportDir.exists()) exportDir.mkdirs();

            // Get date for file name
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

            // A second export with the same date and period replaces the earlier file, for example
            // kelesh_track_<date>_last-week.gpx.
            File file = new File(exportDir, "kelesh_track_" + date + "_" + exportPeriodName + "." + extension);
            // The extension comes from the response, so the resolved path must stay inside
            // exports; an extension with path separators that resolves elsewhere fails here as an
            // IOException and ends in the failure toast.
            if (!file.getCanonicalPath().startsWith(exportDir.getCanonicalPath() + File.separator))
                throw new IOException("Export file name leaves the export directory");
            // Use UTF-8 explicitly: the export can hold non-ASCII text,
            // and the platform default charset differs across devices.
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8")) {
                writer.write(data);
            }

            // The cache is a private app directory, so a plain file:// Uri cannot be
            // handed to another app. FileProvider maps the file to a content://
            // Uri and grants read access to the target app.
            Uri fileUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", file);
            // An unknown extension falls back to a generic binary type so both intents still carry
            // a type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) mimeType = "application/octet-stream";

            if (share) {
                shareFile(fileUri, mimeType, file.getName());
            } else {
                // Open Intent: lets the user choose an installed viewer.
                Intent openIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(fileUri, mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(openIntent);
                } catch (ActivityNotFoundException noViewer) {
                    // No installed app handles this MIME type — fall back to sharing.
                    shareFile(fileUri, mimeType, file.getName());
                }
            }
        } catch (JSONException | IOException e) {
            // Missing JSON fields and write failures both end here with the same toast.
            e.printStackTrace();
            Toast.makeText(activity, R.string.export_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void shareFile(Uri uri, String mimeType, String subject) {
        // Handing a content:// Uri to another app requires an explicit read grant;
        // ClipData propagates the grant to the target app.
        Intent share = new Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setClipData(ClipData.newRawUri(subject, uri));
        // The chooser asks for the target app on each share, and the subject is the file name.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.export_share_using)));
    }
}
