package org.quatanor.android.keleshtracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * The tracking service announces itself instead of quietly doing its
 * thing in the background.
 *
 * The tracking notification is silent and low-importance: it is there
 * so the user knows, not to interrupt. The alerts channel has default
 * importance.
 */
public class Notifications {

    /**
     * Notification IDs must stay distinct, because a notify with an existing ID replaces that
     * notification. The tracking notification is shown through startForeground.
     */
    public static final int ID_TRACKING = 1;
    public static final int ID_ALERT = 2;

    public static final String CHANNEL_TRACKING = "tracking";
    public static final String CHANNEL_ALERTS = "alerts";

    public static final int ID_UPDATE = 3;

    // Tracking could not start. Deliberately not on the tracking channel -
    // a refusal is not a status display, it has to announce itself
    public static final int ID_START_REFUSED = 4;

    /**
     * Called before every notification is built. Creating an existing channel again does not reset
     * the user's importance settings. There are no channels before Android 8, and the builders'
     * channel IDs are ignored there.
     */
    public static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager nm = context.getSystemService(NotificationManager.class);

        NotificationChannel tracking = new NotificationChannel(CHANNEL_TRACKING,
                context.getString(R.string.channel_tracking),
                NotificationManager.IMPORTANCE_LOW);
        tracking.setShowBadge(false);
        nm.createNotificationChannel(tracking);

        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                context.getString(R.string.channel_alerts),
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    // Opens MainActivity, passing the message (if any) along
    public static PendingIntent openMainActivity(Context context, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        // bring an existing MainActivity forward, closing anything above it
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (text != null) intent.putExtra("notificationMessage", text);

        // requestCode must differ per message, otherwise UPDATE_CURRENT delivers
        // the same intent - containing the old extra - again and again. hashCode
        // is good enough here, a rare collision only costs one shared tap; 0 is
        // kept for the intent without a message
        return PendingIntent.getActivity(context,
                text == null ? 0 : text.hashCode() == 0 ? 1 : text.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static Notification tracking(Context context) {
        createChannels(context);
        return new NotificationCompat.Builder(context, CHANNEL_TRACKING)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.tracking_active))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openMainActivity(context, null))
                .build();
    }

    // BigTextStyle shows the whole message
    public static Notification alert(Context context, String text) {
        createChannels(context);
        return new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openMainActivity(context, text))
                .build();
    }

    // Tells the user that tracking could not start; needs the notification
    // permission on Android 13 and later
    public static void startRefused(Context context) {
        // From Android 13, without this permission the notification would be dropped. The refusal
        // is then only in the logs.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        createChannels(context);

        // the advice depends on the permission state: without "all the time"
        // location access, the text asks for it
        boolean hasBackground = MyService.hasBackgroundLocationPermission(context);
        String text = context.getString(hasBackground
                ? R.string.start_refused_text
                : R.string.start_refused_text_all_the_time);

        NotificationManagerCompat.from(context).notify(ID_START_REFUSED,
                new NotificationCompat.Builder(context, CHANNEL_ALERTS)
                        .setSmallIcon(android.R.drawable.ic_dialog_map)
                        .setContentTitle(context.getString(R.string.tracking_stopped_title))
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(openMainActivity(context, null))
                        .build());
    }

    public static void cancelStartRefused(Context context) {
        // Called after every successful foreground start, so a stale refusal notice does not
        // linger.
        NotificationManagerCompat.from(context).cancel(ID_START_REFUSED);
    }
}
