/*
 * Robolectric tests of Updater against the stub server returned by TestPhone.setUp: only one check
 * may run at a time, hash and download failures fail the check, install status broadcasts go to
 * the last check's listener, and background checks are limited to one per six hours. Outcomes
 * arrive through listener, a method reference that appends to outcomes. tearDown unregisters it,
 * since install broadcasts after stopListening no longer reach it.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private Application app;
    private StubServer server;
    private final List<Updater.Outcome> outcomes = new ArrayList<>();
    /**
     * Held in a field because each evaluation of a method reference may create a new object;
     * stopListening must get the same reference that checkNow was given.
     */
    private final Updater.Listener listener = outcomes::add;

    @Before
    public void setUp() throws Exception {
        server = TestPhone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        Updater.stopListening(listener);
    }

    @Test
    public void aSecondCheckWhileOneRunsIsRefused() throws Exception {
        // The second call, made while the first is running, reports CHECK_FAILED at once with no
        // error. The first later finishes as UP_TO_DATE for build 120, and a new check after it
        // runs normally.
        Updater.checkNow(app, listener);
        Updater.checkNow(app, listener);
        assertEquals(1, outcomes.size());
        assertEquals(Updater.Outcome.CHECK_FAILED, outcomes.get(0).state);
        assertNull(outcomes.get(0).error);
        TestPhone.waitFor(() -> outcomes.size() == 2);
        assertEquals(Updater.Outcome.UP_TO_DATE, outcomes.get(1).state);
        assertEquals("build 120", outcomes.get(1).versionName);
        Updater.checkNow(app, listener);
        TestPhone.waitFor(() -> outcomes.size() == 3);
        assertEquals(Updater.Outcome.UP_TO_DATE, outcomes.get(2).state);
    }

    @Test
    public void aWrongHashOrAMissingApkFailsTheCheck() throws Exception {
        server.setUpdateVersionCode(121);
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        // A leftover apk for an older build sits in the updates cache before the check.
        assertTrue(new File(updates, "kelesh-tracker-119.apk").createNewFile());
        String[] versionFile = {version("0".repeat(64), "/app/kelesh-tracker-121.apk")};
        // A loopback server on a free port serves whatever versionFile[0] holds; the one-element
        // array lets the handler see the reply that is swapped in for the second check.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            byte[] body = versionFile[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        fake.start();
        String realUrl = System.getProperty(StubServer.UPDATE_URL_PROPERTY);
        // The update URL comes from a system property here; it is restored in finally so later
        // tests use the stub server again.
        System.setProperty(StubServer.UPDATE_URL_PROPERTY, "http://127.0.0.1:" + fake.getAddress().getPort() + "/v.json");
        try {
            Updater.checkNow(app, listener);
            TestPhone.waitFor(() -> outcomes.size() == 1);
            assertEquals(Updater.Outcome.CHECK_FAILED, outcomes.get(0).state);
            assertTrue(outcomes.get(0).error, outcomes.get(0).error.startsWith("sha256 mismatch"));
            // After the mismatch, both the download and the older apk are gone, leaving the
            // directory empty.
            assertEquals(0, updates.list().length);

            versionFile[0] = version("ab", "/app/none.apk");
            Updater.checkNow(app, listener);
            TestPhone.waitFor(() -> outcomes.size() == 2);
            assertEquals(Updater.Outcome.CHECK_FAILED, outcomes.get(1).state);
            // A path the stub server does not serve fails with HTTP 404 rather than with a hash
            // error.
            assertTrue(outcomes.get(1).error, outcomes.get(1).error.startsWith("HTTP 404"));
        } finally {
            System.setProperty(StubServer.UPDATE_URL_PROPERTY, realUrl);
            fake.stop(0);
        }
    }

    @Test
    public void installResultsGoToTheListenerOfTheLastCheck() throws Exception {
        Updater.checkNow(app, listener);
        TestPhone.waitFor(() -> outcomes.size() == 1);
        // The installer's failure becomes INSTALL_FAILED, carrying the version name and message
        // from the broadcast. The success that follows adds no outcome, and after stopListening
        // the late failure is not delivered.
        installerSays(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        assertEquals(2, outcomes.size());
        assertEquals(Updater.Outcome.INSTALL_FAILED, outcomes.get(1).state);
        assertEquals("build 121", outcomes.get(1).versionName);
        assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", outcomes.get(1).error);
        installerSays(PackageInstaller.STATUS_SUCCESS, null);
        Updater.stopListening(listener);
        installerSays(PackageInstaller.STATUS_FAILURE, "late");
        assertEquals(2, outcomes.size());
    }

    @Test
    public void backgroundCheckAsksAtMostEverySixHours() throws Exception {
        List<String> offered = new ArrayList<>();
        server.setUpdateVersionCode(121);
        // The first background check offers build 121; a second check right after it offers
        // nothing, being within six hours.
        Updater.checkAvailable(app, offered::add);
        TestPhone.waitFor(() -> offered.size() == 1);
        assertEquals("build 121", offered.get(0));
        Updater.checkAvailable(app, offered::add);
        TestPhone.settle();
        assertEquals(1, offered.size());
    }

    /**
     * Sends the status to StatusReceiver as an explicit broadcast, then idles the main looper, so
     * the listener has already run when this returns.
     */
    private void installerSays(int status, String message) throws Exception {
        app.sendBroadcast(new Intent(app, Updater.StatusReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra("versionName", "build 121"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a version reply for code 121 whose url is the stub server's base url plus the given
     * path.
     */
    private String version(String sha256, String path) {
        return "{\"versionCode\":121,\"versionName\":\"build 121\",\"sha256\":\"" + sha256 + "\",\"url\":\""
                + server.baseUrl() + path + "\"}";
    }
}
