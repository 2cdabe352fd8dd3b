/*
 * Runs the push path inside the app without a live messaging service. deliver() finds the service
 * the app declares for the messaging-event action and passes it the data as string extras in one
 * start command. alerts() collects the text of every notification posted. The first test points
 * the stub server's push sender at deliver(); the second calls deliver() directly after changing
 * preferences.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Push: the token reaches the server, messages become alerts, "tracking_stopped" restarts tracking. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Keeps the stub server so a test can hook its push sender.
        server = TestPhone.setUp();
    }

    @Test
    public void openingTheAppRegistersTheTokenAndAPushShowsAnAlert() throws Exception {
        // Pushes the server sends are handed straight to deliver() for the app's service.
        server.setPushSender((token, data) -> deliver(data));
        try {
            TestPhone.launch(TestPhone.launcher());
            TestPhone.waitFor(() -> {
                try {
                    // Retried until push returns true. The checked exception is rethrown unchecked
                    // because the polled lambda may not throw it.
                    return server.push(TestPhone.ME, Map.of("message", "Ann is near"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            // Unhooks the sender even on failure, so no later push reaches deliver().
            server.setPushSender(null);
        }
        assertEquals(List.of("Ann is near"), alerts());
    }

    @Test
    public void alertsFollowTheSettingAndTrackingStoppedRestartsTracking() throws Exception {
        // With proximity alerts off, a plain message posts nothing, but the message flagged "test"
        // still shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("proximity_alerts", false).commit();
        deliver(Map.of("message", "Ann is near"));
        deliver(Map.of("gcm.notification.body", "Server test", "test", "1"));
        assertEquals(List.of("Server test"), alerts());

        // Drains services started earlier, so the next read sees only the restart.
        while (shadowOf(app).getNextStartedService() != null) { }
        deliver(Map.of("kind", "tracking_stopped", "message", "stopped"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The tracking_stopped message adds no notification, so the count stays at one.
        assertEquals(1, alerts().size());

        // With tracking disabled, tracking_stopped starts no service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tracker_enabled", false).commit();
        deliver(Map.of("kind", "tracking_stopped"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** As the Firebase stand-in delivers: string extras to the service declared for MESSAGING_EVENT. */
    private void deliver(Map<String, String> data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // get(0) throws if the app declares no service for this action.
        ResolveInfo found = app.getPackageManager().queryIntentServices(intent, 0).get(0);
        // Every entry becomes a String extra on the intent.
        data.forEach(intent::putExtra);
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(found.serviceInfo.name);
        // Creates the service, then runs one start command with flags 0 and start id 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private List<String> alerts() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .collect(Collectors.toList());
    }
}
