/*
 * Wraps creation of a NotificationChannel, a class available only from API 26, in one static
 * helper.
 */
package org.quatanor.android.keleshtracker;

import android.app.NotificationChannel;

public final class NotificationChannels {
    /* creates a notification channel (API 26+) */
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void m() {}
}
