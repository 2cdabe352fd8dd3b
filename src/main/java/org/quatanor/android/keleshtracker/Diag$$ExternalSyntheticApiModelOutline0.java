package org.quatanor.android.keleshtracker;

import android.app.NotificationChannel;

/**
 * Wraps the NotificationChannel constructor; callers must be on API 26 or later.
 */
public final class Diag$$ExternalSyntheticApiModelOutline0 {
    /* creates a notification channel (API 26+) */
    public static NotificationChannel m(String string, CharSequence charSequence, int i) {
        return new NotificationChannel(string, charSequence, i);
    }

    public static void m() {}
}
