/*
 * Connects to a Bluetooth OBD2 adapter over RFCOMM and supplies the base logger's byte-level read
 * and write. The constructor does all setup in order: it opens a socket to the adapter whose
 * address is stored in the "obd2_bluetooth_address" preference, takes the socket's streams, then
 * sends the base class's init commands. Only when every step succeeds is the state left READY,
 * which the base class's periodic cycle needs before it queries anything. Any exception leaves the
 * state FAILED, so every later cycle is skipped.
 */
package org.quatanor.android.keleshtracker.obd2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothOBD2Logger extends OBD2Logger {
    /**
     * The standard Serial Port Profile UUID, used for the first connection attempt.
     */
    private static final String DEFAULT_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private InputStream inStream;
    private OutputStream outStream;
    BluetoothSocket socket;

    public BluetoothOBD2Logger(Context c) {
        super(c);

        try {
            state = OBD2Logger.STATE_STOPPED;
            socket = bluetoothConnect();

            state = OBD2Logger.STATE_CONNECTED;
            outStream = socket.getOutputStream();
            inStream = socket.getInputStream();

            obd2Init();
            state = OBD2Logger.STATE_READY;
        } catch (Exception ex) {
            state = OBD2Logger.STATE_FAILED;
        }
    }

    @Override
    public void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.stop();
    }

    /**
     * Checks, in this order, that an adapter exists, that permission is granted, that the adapter
     * is enabled and that an address is stored, and throws with a message on the first check that
     * fails. An IOException from the SPP connect leads to a second attempt on RFCOMM channel 1
     * through createRfcommSocket, called by reflection. If that also fails, the socket is closed
     * and a generic exception is thrown.
     */
    private BluetoothSocket bluetoothConnect() throws Exception {
        BluetoothDevice remoteDevice;
        BluetoothSocket socket = null;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            throw new Exception("Device does not support Bluetooth");

        if (!hasBluetoothPermission(context))
            throw new Exception("No Bluetooth permission");

        if (!mBluetoothAdapter.isEnabled())
            throw new Exception("Bluetooth is not enabled");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String btAddress = sharedPrefs.getString("obd2_bluetooth_address", "");
        if (btAddress.length() <= 0)
            throw new Exception("No Bluetooth OBD2 adapter selected");

        remoteDevice = mBluetoothAdapter.getRemoteDevice(btAddress);
        try {
            socket = remoteDevice.createRfcommSocketToServiceRecord(UUID.fromString(DEFAULT_UUID));
            socket.connect();
        } catch (IOException e1) {
            try {
                if (socket != null)
                    socket.close();
                Method m = remoteDevice.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(remoteDevice, 1);
                socket.connect();
            } catch (IOException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e2) {
                Log.e("kelesh-tracker", "Err2" +  e2.getMessage());
                if (socket != null)
                    socket.close();
                throw new Exception("Cannot connect to Bluetooth OBD2 adapter");
            }
        }
        return socket;
    }

    /**
     * Collects bytes until the adapter's '>' prompt or the end of the stream, then normalizes the
     * text. Carriage returns become newlines, the SEARCHING, BUS INIT and BUSINIT markers and all
     * dots are removed, and outer whitespace is trimmed. For example "SEARCHING...\r41 00 BE 3F A8
     * 13\r\r" becomes "41 00 BE 3F A8 13". On an IOException it returns whatever arrived before
     * it.
     */
    @Override
    protected String obd2read() {
        StringBuilder sb = new StringBuilder();
        char ch;

        try {
            byte b;
            while ((b = (byte) inStream.read()) > -1) {
                ch = (char) b;
                if (ch == '>') {
                    break;
                } else {
                    sb.append(ch);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        String ret = sb.toString();
        ret = ret
                .replaceAll("\r", "\n")
                .replaceAll("SEARCHING", "")
                .replaceAll("(BUS INIT)|(BUSINIT)|(\\.)", "")
                .replaceAll("^\\s+", "")
                .replaceAll("\\s+$", "")
        ;
        Log.d("kelesh-tracker", "<" + ret.replaceAll("\n", " "));

        return ret;
    }

    @Override
    protected void obd2write(String data) {
        try {
            // The carriage return ends the command for the adapter.
            outStream.write(data.concat("\r").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("kelesh-tracker", "> " + data);
    }

    /**
     * Replaces the base class's debug log of each cycle's data with no action.
     */
    @Override
    protected void obd2LogData(OBD2Data data) {
    }
}
