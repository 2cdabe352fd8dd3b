/*
 * Tests the OBD2 features against Bluetooth faked in setUp: the adapter is on and two devices are
 * bonded, a headset and then OBDII offering the SPP UUID. adapterAnswers() stores OBDII as the
 * chosen adapter and queues ELM327-style replies on its socket before the test screen starts.
 * TestOBD2 sends its commands on its own thread, so tests poll its output text, which shows each
 * command after ">" and each reply after "<". Other tests cover a denied permission, no adapter
 * chosen, a slow connect, Bluetooth turned on late, and logging by the tracking service.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.obd2.BluetoothSelectActivity;
import org.quatanor.android.keleshtracker.obd2.TestOBD2;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** OBD2: the adapter chooser, the test screen talking to the adapter, logging in the tracking service. */
@RunWith(RobolectricTestRunner.class)
public class ObdTest {
    private static final String SPP = "00001101-0000-1000-8000-00805F9B34FB";
    private static final String ADDRESS = "00:1D:A5:68:98:8B";
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothDevice obd;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(headset).setName("Headset");
        obd = adapter.getRemoteDevice(ADDRESS);
        shadowOf(obd).setName("OBDII");
        shadowOf(obd).setUuids(new ParcelUuid[] {ParcelUuid.fromString(SPP)});
        // Insertion order fixes the list positions: Headset at 0 and OBDII at 1.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(headset, obd)));
    }

    @Test
    public void adapterChosenFromSettingsAnswersOnTheTestScreen() throws Exception {
        // Inflates the preferences XML to read the intent of the address preference, proving
        // settings open the chooser.
        Intent open = new androidx.preference.PreferenceManager(app).inflateFromResource(app, R.xml.preferences, null)
                .findPreference("obd2_bluetooth_address").getIntent();
        assertEquals(BluetoothSelectActivity.class.getName(), open.resolveActivity(app.getPackageManager()).getClassName());
        BluetoothSelectActivity chooser = TestPhone.<BluetoothSelectActivity>launch(open).get();
        ListView list = chooser.findViewById(R.id.btDevList);
        assertEquals("OBDII (" + ADDRESS + ")", list.getItemAtPosition(1).toString());
        // Picking OBDII stores its address and closes the chooser.
        shadowOf(list).performItemClick(1);
        assertTrue(chooser.isFinishing());
        assertEquals(ADDRESS, PreferenceManager.getDefaultSharedPreferences(app).getString("obd2_bluetooth_address", ""));

        BluetoothSocket socket = adapterAnswers();
        TestOBD2 screen = TestPhone.<TestOBD2>launch(new Intent(app, TestOBD2.class)).get();
        waitForReplies(screen);
        // The "SEARCHING..." line before OK in the reply to AT SP 0 does not appear in the output.
        assertEquals(">AT Z\n<ELM327 v1.5\n>AT E0\n<OK\n>AT L0\n<OK\n>AT ST 3e\n<OK\n>AT SP 0\n<OK\n>AT RV\n<12.6V\n",
                ((TextView) screen.findViewById(R.id.output)).getText().toString());
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        // Every command is sent ending in a carriage return. All bytes written so far are read
        // back.
        assertEquals("AT Z\rAT E0\rAT L0\rAT ST 3e\rAT SP 0\rAT RV\r",
                new String(sent.readNBytes(sent.available()), StandardCharsets.US_ASCII));
    }

    @Test
    public void withoutBluetoothPermissionBothScreensSaySo() throws Exception {
        // Without BLUETOOTH_CONNECT the chooser shows the message and asks for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothSelectActivity chooser = TestPhone.<BluetoothSelectActivity>launch(new Intent(app, BluetoothSelectActivity.class)).get();
        TextView error = chooser.findViewById(R.id.errorMessage);
        assertEquals("The Bluetooth permission is needed to use an OBD2 adapter.", error.getText().toString());
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);

        TestOBD2 screen = TestPhone.<TestOBD2>launch(new Intent(app, TestOBD2.class)).get();
        // The test screen reports the missing permission by toast and writes nothing to its
        // output.
        TestPhone.waitFor(() -> "The Bluetooth permission is needed to use an OBD2 adapter.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) screen.findViewById(R.id.output)).getText().toString());
    }

    @Test
    public void testScreenWithNoAdapterChosenSaysSo() throws Exception {
        TestOBD2 screen = TestPhone.<TestOBD2>launch(new Intent(app, TestOBD2.class)).get();
        TestPhone.waitFor(() -> "No Bluetooth OBD2 adapter selected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", ((TextView) screen.findViewById(R.id.output)).getText().toString());
    }

    @Test
    public void adapterWithNoCachedServiceUuidsAnswers() throws Exception {
        // A device with no cached UUIDs must still connect and answer.
        shadowOf(obd).setUuids(null);
        adapterAnswers();
        waitForReplies(TestPhone.<TestOBD2>launch(new Intent(app, TestOBD2.class)).get());
    }

    @Test
    public void testScreenIsUpWhileTheAdapterIsSlowToConnect() throws Exception {
        BluetoothSocket socket = adapterAnswers();
        // connect() now waits. The helper thread unblocks it within 20 s, so the test cannot hang.
        shadowOf(socket).blockConnect();
        Thread slow = new Thread(() -> {   // the adapter connects after 20 s at the latest
            try { Thread.sleep(20000); } catch (InterruptedException e) { return; }
            shadowOf(socket).unblockConnect();
        });
        slow.start();
        TestOBD2 screen = TestPhone.<TestOBD2>launch(new Intent(app, TestOBD2.class)).get();
        // The screen is already up with empty output while connect() still waits.
        assertEquals("", ((TextView) screen.findViewById(R.id.output)).getText().toString());
        slow.interrupt();
        // Interrupts the helper and unblocks at once.
        shadowOf(socket).unblockConnect();
        waitForReplies(screen);
    }

    @Test
    public void testScreenConnectsOnceBluetoothIsTurnedOn() throws Exception {
        BluetoothSocket socket = adapterAnswers();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // With Bluetooth off, the screen asks to turn it on via ACTION_REQUEST_ENABLE.
        shadowOf(adapter).setEnabled(false);
        ActivityController<TestOBD2> screen = TestPhone.launch(new Intent(app, TestOBD2.class));
        TestPhone.waitFor(() -> shadowOf(screen.get()).peekNextStartedActivityForResult() != null);
        Intent enable = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        TestPhone.settle();
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());   // nothing sent while Bluetooth is off
        shadowOf(adapter).setEnabled(true);
        // Acts as the user accepting; idling the looper delivers the result and the screen
        // connects.
        shadowOf(screen.get()).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        waitForReplies(screen.get());
    }

    @Test
    public void chooserListsAdaptersOnceBluetoothIsTurnedOn() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Copies the bonded devices before they are cleared.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices());
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>());   // an adapter that is off lists none
        ActivityController<BluetoothSelectActivity> chooser = TestPhone.launch(new Intent(app, BluetoothSelectActivity.class));
        assertEquals(0, ((ListView) chooser.get().findViewById(R.id.btDevList)).getCount());
        Intent enable = shadowOf(chooser.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(bonded);
        // Once the result arrives the chooser lists both devices again.
        shadowOf(chooser.get()).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.get().findViewById(R.id.btDevList);
        assertEquals(2, list.getCount());
        assertEquals("OBDII (" + ADDRESS + ")", list.getItemAtPosition(1).toString());
    }

    @Test
    public void trackingServiceLogsObdDataWhenEnabled() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("obd2_enable", true).commit();
        // With OBD2 on, the boot broadcast makes the app start a service. That intent is then used
        // to build MyService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, start).create().startCommand(0, 1);
        // Nothing is logged at start; one log line appears after a second of looper time.
        assertEquals(List.of(), obdLogs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("OBD2 LOG DATA: {\"01 00\":\"41 00 98 3B 40 11\",\"01 01\":\"OK\",\"01 04\":\"41 04 4F\","
                + "\"01 05\":\"OK\",\"01 0B\":\"OK\",\"01 0C\":\"OK\",\"01 0D\":\"OK\",\"01 0F\":\"OK\",\"01 10\":\"OK\","
                + "\"01 12\":\"OK\",\"01 1C\":\"OK\",\"01 20\":\"41 20 A0 00 00 00\",\"01 21\":\"OK\",\"01 23\":\"OK\"}"), obdLogs());
        service.destroy();   // the logger stops with the service
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // Thirty minutes later there is still only the one line.
        assertEquals(1, obdLogs().size());
    }

    /** The adapter chosen in the settings, with its replies, ELM327 style, each ended by its prompt. */
    private BluetoothSocket adapterAnswers() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("obd2_bluetooth_address", ADDRESS).commit();
        // Replies are queued before any command is sent, each ended by a ">" prompt: six of them,
        // for AT Z, E0, L0, ST 3e, SP 0 and RV in that order.
        BluetoothSocket socket = obd.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        shadowOf(socket).getInputStreamFeeder().write(
                "ELM327 v1.5\r\r>OK\r\r>OK\r\r>OK\r\r>SEARCHING...\rOK\r\r>12.6V\r\r>".getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** The test screen, on its own thread, has sent every command and shown the last reply. */
    private static void waitForReplies(Activity screen) throws InterruptedException {
        TextView output = screen.findViewById(R.id.output);
        // The last command with its reply marks every command as done.
        TestPhone.waitFor(() -> output.getText().toString().endsWith(">AT RV\n<12.6V\n"));
    }

    private static List<String> obdLogs() {
        // Keeps only the OBD2 data lines logged under the app's log tag.
        return ShadowLog.getLogsForTag("kelesh-tracker").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("OBD2 LOG DATA")).collect(Collectors.toList());
    }
}
