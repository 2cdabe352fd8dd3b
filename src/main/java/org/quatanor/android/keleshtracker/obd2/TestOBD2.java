/*
 * Opens an RFCOMM connection to the adapter whose address is stored in the default preferences,
 * writes a fixed list of AT commands, each ended by a carriage return, and reads each reply up to
 * the '>' prompt. All socket work runs on one background thread started in onCreate, and each view
 * or toast update is posted back through runOnUiThread. If Bluetooth is off, the connect step asks
 * the user to turn it on and returns null, and onActivityResult then recreates the activity so the
 * whole sequence starts again. The three read methods share one loop that stops at '>' or at end
 * of stream; the setup sequence uses readRawData3 followed by responseTrim.
 */
package org.quatanor.android.keleshtracker.obd2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

import org.quatanor.android.keleshtracker.R;

/**
 * Test screen that connects to the OBD2 adapter, sends the AT setup commands once on a thread
 * started from onCreate and prints each command and reply in the output view.
 */
public class TestOBD2 extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult when asking to enable Bluetooth, and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Standard Serial Port Profile UUID, used for the first connect attempt before the reflection
     * fallback.
     */
    private static final String DEFAULT_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Set in onCreate before the worker thread starts; the worker only changes it through
     * runOnUiThread.
     */
    private TextView outputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_obd2);

        Button closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        outputView = findViewById(R.id.output);

        // Connect, setup, read and close all run once, in this order, on a background thread so
        // a slow adapter does not freeze the screen.
        new Thread(() -> {
            // Null means no usable socket, for any reason from a missing adapter to both connect
            // attempts failing; the reason was already shown or logged.
            BluetoothSocket bluetoothSocket = bluetoothConnect();
            if (bluetoothSocket == null)
                return; // cant connect to bluetooth
            // Setup must finish before reading, and the disconnect comes last because a closed
            // socket's streams can no longer be used.
            obd2Init(bluetoothSocket);
            obd2Read(bluetoothSocket);
            bluetoothDisconnect(bluetoothSocket);
        }).start();


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth is on now: recreate() runs onCreate again, which connects.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
            recreate();
    }

    private void obd2Read(BluetoothSocket socket) {
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is =  socket.getInputStream();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Close errors are only printed, so failure paths in bluetoothConnect can call this without
     * handling another exception.
     */
    private void bluetoothDisconnect(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * "AT Z" goes out as the bytes "AT Z\r" and shows as the line ">AT Z". The echo is appended
     * even when the write failed, because the exception is caught above it.
     */
    private void writeAndLog(OutputStream os, String command, TextView outputView) {
        try {
            os.write((command+"\r").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        runOnUiThread(() -> outputView.append(">"+command+"\n"));
    }

    /**
     * Returns the reply unchanged so it can wrap a read call inline; the view gets it with a "<"
     * prefix.
     */
    private String responseLog(String response, TextView outputView) {
        runOnUiThread(() -> outputView.append("<"+response+"\n"));
        return response;
    }
    /**
     * Each command is written and its reply read up to the prompt before the next command goes
     * out, which keeps commands and replies paired. writeAndLog and readRawData3 catch their own
     * errors, so only fetching the streams can reach the catch below, and that skips every
     * command.
     */
    private void obd2Init(BluetoothSocket socket) {
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is =  socket.getInputStream();

            writeAndLog(os,"AT Z",outputView);
            responseLog(responseTrim(readRawData3(is)),outputView);

            writeAndLog(os,"AT E0",outputView);
            responseLog(responseTrim(readRawData3(is)),outputView);

            writeAndLog(os,"AT L0",outputView);
            responseLog(responseTrim(readRawData3(is)),outputView);

            // Integer.toHexString(62) gives "3e", so the line sent is "AT ST 3e".
            writeAndLog(os,"AT ST "+Integer.toHexString(62),outputView);
            responseLog(responseTrim(readRawData3(is)),outputView);

            writeAndLog(os,"AT SP 0",outputView);
            responseLog(responseTrim(readRawData3(is)),outputView);

            writeAndLog(os,"AT RV",outputView);
            responseLog(responseTrim(readRawData3(is)),outputView);

        } catch (IOException e) {
            Log.e("kelesh-tracker","Err"+e.getMessage());
        }
    }

    /**
     * Checks run in order: adapter present, permission granted, Bluetooth on, adapter address
     * stored. The first that fails shows a message and returns null; otherwise a connected socket
     * is returned.
     */
    private BluetoothSocket bluetoothConnect() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Posted to the UI thread because this method runs on the worker thread started in
            // onCreate.
            runOnUiThread(() -> Toast.makeText(this, "Device does not support Bluetooth",  Toast.LENGTH_LONG).show());
            return null;
        }
        if (!OBD2Logger.hasBluetoothPermission(this)) {
            runOnUiThread(() -> Toast.makeText(this, R.string.bluetooth_permission_needed, Toast.LENGTH_LONG).show());
            return null;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The request is started on the UI thread; its result arrives later in
            // onActivityResult, not here.
            runOnUiThread(() -> startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT));
            return null; // onActivityResult connects once Bluetooth is on
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default stands for no address chosen, which the length check turns into the
        // message below.
        String obd2BluetoothAddress = prefs.getString("obd2_bluetooth_address","");
        if (obd2BluetoothAddress.length() <= 0) {
            runOnUiThread(() -> Toast.makeText(this, "No Bluetooth OBD2 adapter selected", Toast.LENGTH_LONG).show());
            return null;
        }
        BluetoothDevice mmDevice = mBluetoothAdapter.getRemoteDevice(obd2BluetoothAddress);
        BluetoothSocket mmSocket = null;
        ParcelUuid[] uuids = mmDevice.getUuids();
        // Only logs the service UUIDs the device reports, null when none are cached. They do not
        // affect which socket is used.
        for (int i = 0; uuids != null && i < uuids.length; i++) {
            Log.e("kelesh-tracker", uuids[i].getUuid().toString());
        }

        try {
            // First attempt: socket bound to the SPP service record.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString(DEFAULT_UUID)); // default
            mmSocket.connect();

        } catch (IOException ex) {
            // The failed socket is closed before the second attempt so it is not left open.
            if (mmSocket != null)
                bluetoothDisconnect(mmSocket);
            // Fall back to the hidden createRfcommSocket method on channel 1
            try {
                // Looks up createRfcommSocket(int) at run time; a missing method, a failed call or
                // a failed connect all land in the catch below.
                Method method = mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
                mmSocket = (BluetoothSocket) method.invoke(mmDevice, Integer.valueOf(1));
                mmSocket.connect(); // it works !
            } catch (IOException | InvocationTargetException | IllegalAccessException | NoSuchMethodException ex2) {
                Log.e("kelesh-tracker","Err2"+ex2.getMessage());
                if (mmSocket != null)
                    bluetoothDisconnect(mmSocket);
                // Null tells the caller that both attempts failed.
                mmSocket = null;
            }
        }
        return mmSocket;
    }

    /**
     * Same loop as readRawData3, but logs every byte, passes IOException to the caller and turns
     * carriage returns into newlines: "OK\r\r>" returns "OK\n\n".
     */
    protected String readRawData2(InputStream is) throws IOException {
        byte b;
        char c;
        StringBuilder res = new StringBuilder();
        Log.e("kelesh-tracker","Starting readRawData2");
        //  Read until '>' arrives OR end of stream reached
        while (true) {
            b = (byte) is.read();
            if (b > -1) {
                c = (char) b;
                Log.e("kelesh-tracker","byte read: * "+b);
                Log.e("kelesh-tracker","byte read: "+c);
                if (c == '>') { // read until '>' arrives
                    Log.e("kelesh-tracker", "stopping: ");
                    break;
                }
                res.append(c);
            } else {
                break;
            }
        }
        return res.toString().replaceAll("\r", "\n") ;
    }
    /**
     * After reading to the prompt, strips "SEARCHING", all whitespace, bus init text and dots,
     * then parses each pair of characters as a hex byte and logs the list. "41 0C 1A F8" becomes
     * "410C1AF8" and then [65, 12, 26, 248].
     */
    protected void readRawData(InputStream is) throws IOException {
        byte b;
        char c;
        StringBuilder res = new StringBuilder();
        //  Read until '>' arrives OR end of stream reached
        while (true) {
            b = (byte) is.read();
            if (b > -1) {
                c = (char) b;
                if (c == '>') { // read until '>' arrives
                    break;
                }
                res.append(c);
            } else {
                break;
            }
        }
        Log.e("kelesh-tracker", ">>> "+res.toString());

        String buf = res.toString();
        buf = buf.replaceAll("SEARCHING", "");
        //  Remove all whitespace from the message text
        buf = buf.replaceAll("\\s","");
        buf = buf.replaceAll("\\s","");
        //  Remove bus init messages and dots
        buf = buf.replaceAll("(BUS INIT)|(BUSINIT)|(\\.)","");

        buf.matches("([0-9A-F])+");
        ArrayList<Integer> rawData = new ArrayList<>();
        rawData.clear();
        int begin = 0;
        int end = 2;
        // With an odd length the last single character is dropped: "410" yields [65]. A pair that
        // is not hex makes Integer.decode throw NumberFormatException, which is not caught here.
        while (end <= buf.length()) {
            String data = buf.substring(begin, end);
            rawData.add( Integer.decode("0x" + data) );
            begin = end;
            end += 2;
        }
        Log.e("kelesh-tracker", "bufff: "+rawData.toString());


    }
    /**
     * Never throws: an IOException ends the read and returns what was gathered so far. Carriage
     * returns are kept; responseTrim deals with them.
     */
    protected String readRawData3(InputStream is) {
        byte b;
        char c;
        StringBuilder res = new StringBuilder();

        try {
            while (true) {
                b = (byte) is.read();
                if (b > -1) {
                    c = (char) b;
                    if (c == '>') { // read until '>' arrives
                        break;
                    }
                    res.append(c);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res.toString();
    }

    /**
     * Example: "SEARCHING...\r41 00\r\r" becomes "41 00". Only "..." is removed, so a point inside
     * a value stays: "12.3V" is kept as it is.
     */
    private String responseTrim(String response) {
        String buf = response;
        // Carriage returns become newlines first so the trims below treat them as whitespace.
        buf = buf.replaceAll("\r", "\n");
        buf = buf.replaceAll("SEARCHING", "");
        buf = buf.replaceAll("(BUS INIT)|(BUSINIT)|(\\.\\.\\.)","");
        // Only leading and trailing whitespace is removed, so a newline between two reply lines
        // stays: "41 00\n41 00" is kept whole.
        buf = buf.replaceAll("^\\s+", "");
        buf = buf.replaceAll("\\s+$", "");
        return buf;
    }


}
