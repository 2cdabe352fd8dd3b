package org.quatanor.android.keleshtracker.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/**
 * Android Auto example: does the car host's part. Other phones report to the stand-in server, then
 * the car app service is bound through its manifest action, its host validator and session are
 * asked for, and the session's first screen is started on a test car context (the car app library's
 * own stand-in for the host); the template it returns is printed. With -Dserver=off the app is
 * pointed at a closed port and the "failed" message is printed. README: mvn ... -Dtest=CarExample
 */
@RunWith(RobolectricTestRunner.class)
public class CarExample {
    private static final String ME = "5a1e0c0ffee01234";

    @Test
    public void car() throws Exception {
        StubServer server = StubServer.shared();
        String api = server.baseUrl() + "/api/v2";
        // this phone and a tablet paired to the same account ("my devices"), and a stranger's phone
        report(api, ME, "Sam phone", 51.5007, -0.1246);
        report(api, "ada-tablet", "Ada tablet", 51.5033, -0.1196);
        report(api, "stranger", "Stranger", 48.8584, 2.2945);
        post(api, "action=pairDevice&unique_id=" + ME + "&code=ADA-1234");
        post(api, "action=pairDevice&unique_id=ada-tablet&code=ADA-5678");
        if ("off".equals(System.getProperty("server"))) {
            StubServer closed = StubServer.start(0);
            closed.stop();
            System.setProperty(StubServer.API_URL_PROPERTY, closed.baseUrl() + "/api/v2");
        }

        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ME);
        Intent bind = new Intent(CarAppService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().queryIntentServices(bind, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends CarAppService> type = (Class<? extends CarAppService>) Class.forName(found.serviceInfo.name);
        CarAppService service = Robolectric.buildService(type, bind).create().get();
        HostValidator validator = service.createHostValidator();
        System.out.println("Host validator: " + (validator == HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
                ? "all hosts" : "the hosts in the allow list"));

        Session session = service.onCreateSession();
        TestCarContext carContext = TestCarContext.createCarContext(app);
        new SessionController(session, carContext, new Intent()).moveToState(Lifecycle.State.RESUMED);
        Screen screen = carContext.getCarService(TestScreenManager.class).getScreensPushed().get(0);
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);   // shown on the car's display
        print((PlaceListMapTemplate) screen.onGetTemplate());
        for (int i = 0; i < 50; i++) {   // the screen's call to the server answers on the main looper
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print((PlaceListMapTemplate) screen.onGetTemplate());
    }

    private static void print(PlaceListMapTemplate template) {
        System.out.println("Template: " + template.getTitle());
        if (template.isLoading()) {
            System.out.println("  (loading)");
            return;
        }
        ItemList list = template.getItemList();
        if (list.getItems().isEmpty())
            System.out.println("  " + list.getNoItemsMessage());
        for (Object item : list.getItems())
            System.out.println("  " + ((Row) item).getTitle() + " | " + ((Row) item).getTexts().get(0));
    }

    private static void report(String api, String id, String name, double latitude, double longitude) throws Exception {
        post(api, "action=addLocation&unique_id=" + id + "&username=" + URLEncoder.encode(name, "UTF-8")
                + "&latitude=" + latitude + "&longitude=" + longitude + "&longtitude=" + longitude
                + "&ts=" + System.currentTimeMillis() + "&id=1&location_hidden=0&speed=12");
    }

    private static void post(String api, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        connection.getInputStream().readAllBytes();
    }
}
