package org.quatanor.android.keleshtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Fires when the device's network state changes and, once connected,
 * sends the waiting locations. Whether that is allowed on the current
 * network is decided by MyService.uploadWaiting.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Registered by MyService only below API 24. Unlike the newer callback, a connected network
     * here is not checked for working internet before uploading.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNet = cm == null ? null : cm.getActiveNetworkInfo();
        // no active network: nothing to upload
        boolean up = activeNet != null && activeNet.isConnected();
        Diag.log(context, up
                ? "network: " + activeNet.getTypeName() + " connected"
                : "network: none");
        if (up) {
            MyService.uploadWaiting(context, "network connected");
        }
    }
}
