/*
 * Checks the app's manifest through PackageManager: each component resolves from the intent that
 * starts it, and the FileProvider maps only the cache exports folder. The helpers activity,
 * services and receivers resolve an intent within this package and return component class names,
 * so a missing filter, action or entry shows up as a failed match. The second test writes one file
 * under the cache directory and reads its name and size back through the provider.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.car.app.CarAppService;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Every component resolves from the intent that starts it, and the FileProvider shares exports. */
@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    /**
     * Prefix for class names; nested receivers such as Updater$StatusReceiver use the binary name
     * with "$".
     */
    private static final String APP = "org.quatanor.android.keleshtracker.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    private final String pkg = app.getPackageName();

    @Test
    public void componentsResolveFromTheirIntents() throws Exception {
        assertEquals(APP + "MainActivity", pm.getLaunchIntentForPackage(pkg).getComponent().getClassName());
        // Deep links must reach their activity through their scheme, host and path alone.
        assertEquals(APP + "groups.JoinGroupActivity", activity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://groupmap.example/join-group?group_id=3&invite=ab12"))));
        assertEquals(APP + "settings.PairDeviceActivity", activity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://tracker.example/pair?code=ADA-1234"))));
        // These activities have no filters to check, so each is resolved by its explicit class
        // name.
        for (String name : new String[] {"MyLocation2Activity", "settings.SettingsActivity", "groups.GroupCreateActivity",
                "mapnotes.MapNoteCreateActivity", "obd2.TestOBD2", "obd2.BluetoothSelectActivity"})
            assertEquals(APP + name, activity(new Intent().setClassName(pkg, APP + name)));

        assertEquals(List.of(APP + "push.MyFirebaseMessagingService"), services("com.google.firebase.MESSAGING_EVENT"));
        assertEquals(List.of(APP + "car.KeleshCarAppService"), services(CarAppService.SERVICE_INTERFACE));
        ServiceInfo tracker = pm.resolveService(new Intent().setClassName(pkg, APP + "MyService"), 0).serviceInfo;
        // The tracking service must declare the location foreground service type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, tracker.getForegroundServiceType());

        assertEquals(List.of(APP + "MyReceiver"), receivers(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertEquals(List.of(APP + "MyReceiver"), receivers(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)));
        // These receivers are reached only by class name, not by a broadcast action.
        for (String name : new String[] {"StillReceiver", "Updater$StatusReceiver"})
            assertEquals(List.of(APP + name), receivers(new Intent().setClassName(pkg, APP + name)));
    }

    @Test
    public void fileProviderSharesOnlyTheCacheExportsFolder() throws Exception {
        File exports = new File(app.getCacheDir(), "exports");
        exports.mkdirs();
        File track = new File(exports, "track.gpx");
        Files.write(track.toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        // The authority is built from the application id, which is not the Java package name, as
        // the expected URI shows.
        Uri uri = FileProvider.getUriForFile(app, pkg + ".fileprovider", track);
        assertEquals("content://org.quatanor.kelesh_tracker.fileprovider/exports/track.gpx", uri.toString());
        try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
            file.moveToFirst();
            assertEquals("track.gpx", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Six is the byte length of the UTF-8 text "<gpx/>" written above.
            assertEquals(6, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A file outside exports has no mapping, so getUriForFile throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () ->
                FileProvider.getUriForFile(app, pkg + ".fileprovider", new File(app.getCacheDir(), "other.txt")));
    }

    private String activity(Intent intent) {
        // resolveActivity picks a single match; a missing entry fails here with a
        // NullPointerException.
        return pm.resolveActivity(intent, 0).activityInfo.name;
    }

    private List<String> services(String action) {
        // setPackage keeps other apps' components out of the result, so the list holds only this
        // app's names.
        return pm.queryIntentServices(new Intent(action).setPackage(pkg), 0).stream()
                .map(r -> r.serviceInfo.name).collect(Collectors.toList());
    }

    private List<String> receivers(Intent intent) {
        return pm.queryBroadcastReceivers(intent.setPackage(pkg), 0).stream()
                .map(r -> r.activityInfo.name).collect(Collectors.toList());
    }
}
