/*
 * Takes a one-off snapshot of the battery in the constructor, read from the sticky
 * ACTION_BATTERY_CHANGED broadcast, and hands it out as a JSON object that never changes
 * afterwards.
 */
package org.quatanor.android.keleshtracker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryState {

    private boolean isCharging;
    private boolean usbCharge;
    private boolean acCharge;
    private float batteryLevel;

    public BatteryState(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging as well as one that is charging.
        isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        // Any other plug value, such as wireless or unplugged, leaves both flags false.
        acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // This is a fraction, not a percent: level 57 on scale 100 gives 0.57.
        batteryLevel = (float)level / scale;
    }

    public JSONObject getJSON() {
        JSONObject batteryState = new JSONObject();
        try {
            batteryState.put("is_charging", isCharging);
            batteryState.put("usb_charge", usbCharge);
            batteryState.put("ac_charge", acCharge);
            // Sent as a string with two decimals in the US locale, so 0.5714 becomes "0.57" with a
            // dot on any device.
            batteryState.put("battery_level", String.format(Locale.US,"%.2f", batteryLevel));
        } catch (JSONException e) {
            // The failure is only logged, and the object returned keeps the fields put before it.
            Log.e("kelesh-tracker", "error creating json battery state");
        }
        return batteryState;
    }

}
