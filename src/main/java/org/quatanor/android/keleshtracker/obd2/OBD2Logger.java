/*
 * Base class that polls an OBD2 adapter on a timer. Subclasses supply obd2read and obd2write, and
 * the constructor schedules a Handler runnable that first fires after one second and then every
 * ten minutes. Each run queries the supported-PID bitmaps, requests every listed PID and passes
 * the collected replies to obd2LogData. The shared state field gates this: a run does work only in
 * READY, switches to BUSY for its duration, and otherwise just reschedules. stop() cancels all
 * pending runs.
 */
package org.quatanor.android.keleshtracker.obd2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public abstract class OBD2Logger {
    Context context;
    protected static final int AT_CMD_TIMEOUT = 60;

    protected static final int STATE_STOPPED = 0;
    protected static final int STATE_CONNECTED = 1;
    protected static final int STATE_READY = 2;
    protected static final int STATE_BUSY = 3;
    protected static final int STATE_FAILED = 4;

    int state;

    /**
     * 10 × 60000 ms, which is ten minutes between cycles.
     */
    protected static final long OBD2_LOG_INTERVAL = 10 * 60000;

    public static boolean hasBluetoothPermission(Context context) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public OBD2Logger(Context c) {
        context = c;
        state = STATE_READY;
        createRunnable();
    }

    protected abstract String obd2read();

    protected abstract void obd2write(String data);

    /**
     * ELM327-style setup: reset, echo off, linefeeds off, a response timeout of 60 sent in hex as
     * "3c", then automatic protocol. Each reply is read so that it is consumed up to the prompt.
     */
    protected void obd2Init() {
        obd2write("AT Z"); obd2read();
        obd2write("AT E0"); obd2read();
        obd2write("AT L0"); obd2read();
        obd2write("AT ST " + Integer.toHexString(AT_CMD_TIMEOUT)); obd2read();
        obd2write("AT SP 0"); obd2read();
    }

    private Handler mHandler;

    protected void createRunnable() {
        // The no-argument Handler binds to the looper of the thread that calls this, so every run
        // happens on that thread.
        mHandler = new Handler();
        Runnable logger = new Runnable() {
            @Override
            public void run() {
                if (state == OBD2Logger.STATE_READY) {
                    state = OBD2Logger.STATE_BUSY;
                    obd2LogData(obd2GetData());
                    state = OBD2Logger.STATE_READY;
                } else {
                    Log.d("kelesh-tracker", "OBD2 skipping a cycle, status: " + state);
                }
                mHandler.postDelayed(this, OBD2_LOG_INTERVAL);
            }
        };
        mHandler.postDelayed(logger, 1000);
    }

    protected void obd2LogData(OBD2Data data) {
        Log.d("kelesh-tracker", "OBD2 LOG DATA: " + data.toString());
    }

    protected OBD2Data obd2GetData() {
        OBD2Data data = new OBD2Data();
        ArrayList<String> pids = getPids();
        for (int i=0; i < pids.size(); i++) {
            String pid = pids.get(i);
            obd2write(pid);
            data.set(pid, obd2read());
        }
        return data;
    }

    /**
     * Always starts with "01 00". Each of the five bitmap requests, 0100 to 0180, adds the PIDs it
     * reports, offset by 32 per request, and a reply that fails to parse is skipped.
     */
    private ArrayList<String> getPids() {
        ArrayList<String> pids = new ArrayList<>();
        pids.add("01 00");

        String[] availablePidCommands = {"0100", "0120", "0140", "0160", "0180"};
        for (int i=0; i < availablePidCommands.length; i++) {
            String pid = availablePidCommands[i];
            obd2write(pid);
            String pidsData = obd2read();
            try {
                byte[] bpidsData = OBD2Data.obd2parse(pid, pidsData);
                pids.addAll(OBD2Data.parseAvailablePids(bpidsData, "4100", i * 32));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pids;
    }

    public void stop() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
