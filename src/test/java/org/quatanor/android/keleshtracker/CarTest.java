/*
 * Drives the Android Auto screen under Robolectric the way a host would: open() binds the car app
 * service through its manifest action, resumes a session and takes the first screen it pushes.
 * Each test seeds devices, pairings or groups through TestPhone, opens a screen and then waits on
 * properties of the PlaceListMapTemplate the screen returns, since results arrive after the screen
 * is shown. The helpers template, rows and titles ask the screen for a new template on each call,
 * so every check sees the current state. The car field is replaced by each open(), so started-app
 * intents are read from the latest session.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.car.app.CarAppService;
import androidx.car.app.CarContext;
import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.model.OnClickDelegate;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Android Auto: the device list on the car's screen, refresh, navigate, and what a failed load shows. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() and holds the latest session's context; navigation clicks are checked against
     * the intents it recorded.
     */
    private TestCarContext car;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
    }

    @Test
    public void carListsMyDevicesRefreshesAndNavigates() throws Exception {
        // Three devices report, but only the two paired below are expected on the car's list, so
        // the stranger must stay out.
        TestPhone.report(TestPhone.ME, "Sam", 51.5007, -0.1246);
        TestPhone.report("ada-tablet", "Ada tablet", 51.5033, -0.1196);
        TestPhone.report("stranger", "Stranger", 48.8584, 2.2945);
        TestPhone.api("action", "pairDevice", "unique_id", TestPhone.ME, "code", "ADA-1234");
        TestPhone.api("action", "pairDevice", "unique_id", "ada-tablet", "code", "ADA-5678");
        Screen screen = open();
        // The first template is a loading one; checking this before the wait shows the screen does
        // not hold back its template until the request returns.
        assertTrue(template(screen).isLoading());
        TestPhone.waitFor(() -> !template(screen).isLoading());
        // The own device carries the "(this phone)" suffix; the tablet is expected first in the
        // list.
        assertEquals(List.of("Ada tablet", "Sam (this phone)"), titles(screen));

        // The tablet moves after the first load, so only a new request can show latitude 51.6.
        TestPhone.report("ada-tablet", "Ada tablet", 51.6, -0.2);
        // The first action on the strip is the refresh; row 0 reaching 51.6 proves the click
        // reloaded without waiting for a timer.
        click(template(screen).getActionStrip().getActions().get(0).getOnClickDelegate());
        TestPhone.waitFor(() -> rows(screen).get(0).getMetadata().getPlace().getLocation().getLatitude() == 51.6);

        // Tapping a row asks the host to navigate, using the row's coordinates from the report
        // above.
        click(rows(screen).get(0).getOnClickDelegate());
        Intent navigate = car.getStartCarAppIntents().get(0);
        assertEquals(CarContext.ACTION_NAVIGATE, navigate.getAction());
        // The geo URI is built from the row's place, here latitude 51.6 and longitude -0.2.
        assertEquals("geo:51.6,-0.2", navigate.getDataString());
    }

    @Test
    public void aFailedLoadKeepsTheOldRowsAsStaleOrSaysSo() throws Exception {
        // Creates a group owned by this phone; its id is stored under group_id so the screen loads
        // that group.
        int group = TestPhone.api("action", "groupCreate", "unique_id", TestPhone.ME, "name", "Crew", "anyoneCanInvite", "0")
                .getJSONObject("group_data").getInt("id");
        TestPhone.report(TestPhone.ME, "Sam", 51.5, -0.12);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("group_id", group).commit();
        Screen screen = open();
        TestPhone.waitFor(() -> !template(screen).isLoading());
        // A plain title means the last load succeeded.
        assertEquals("Devices", template(screen).getTitle().toCharSequence().toString());

        // the group is gone by the next timed refresh
        TestPhone.api("action", "groupLeave", "unique_id", TestPhone.ME, "group_id", "" + group);
        // Thirty seconds of main-looper time fire the timed refresh; with the group left, that
        // request fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // A failed refresh keeps the earlier rows and marks the title instead of clearing the
        // list.
        TestPhone.waitFor(() -> "Devices (not updated)".contentEquals(template(screen).getTitle().toCharSequence()));
        assertEquals(List.of("Sam (this phone)"), titles(screen));

        // A new screen has no earlier rows to fall back on, so the failure shows as the list's
        // empty message.
        Screen fresh = open();
        TestPhone.waitFor(() -> !template(fresh).isLoading());
        assertEquals("The devices could not be loaded",
                template(fresh).getItemList().getNoItemsMessage().toCharSequence().toString());
    }

    @Test
    public void aStoppedScreenAsksTheServerNoMore() throws Exception {
        TestPhone.report(TestPhone.ME, "Sam", 51.5, -0.12);
        Screen screen = open();
        // Moving to CREATED stops the screen while its first request is out; the wait below shows
        // that response is still applied.
        new ScreenController(screen).moveToState(Lifecycle.State.CREATED);   // stopped while the first request is out
        TestPhone.waitFor(() -> !template(screen).isLoading());
        TestPhone.report(TestPhone.ME, "Sam", 51.6, -0.2);
        // Two minutes would cover several timed refreshes, yet the row must still read 51.5, so a
        // stopped screen asks for nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // Lets pending work finish, so the unchanged latitude is not just a slow reply.
        TestPhone.settle();
        assertEquals(51.5, rows(screen).get(0).getMetadata().getPlace().getLocation().getLatitude(), 0);

        // Resuming starts refreshing again and picks up the 51.6 report.
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        TestPhone.waitFor(() -> rows(screen).get(0).getMetadata().getPlace().getLocation().getLatitude() == 51.6);
    }

    /** The host's part: binds the service through its manifest action and shows the session's first screen. */
    private Screen open() throws Exception {
        // Resolving by action rather than class name also checks that the manifest declares the
        // service.
        Intent bind = new Intent(CarAppService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        // get(0) throws if nothing in the package answers the action.
        ResolveInfo found = app.getPackageManager().queryIntentServices(bind, 0).get(0);
        @SuppressWarnings("unchecked")
        Class<? extends CarAppService> type = (Class<? extends CarAppService>) Class.forName(found.serviceInfo.name);
        CarAppService service = Robolectric.buildService(type, bind).create().get();
        car = TestCarContext.createCarContext(app);
        // Resuming the session makes it create its first screen and push it onto the test screen
        // manager.
        new SessionController(service.onCreateSession(), car, new Intent()).moveToState(Lifecycle.State.RESUMED);
        Screen screen = car.getCarService(TestScreenManager.class).getScreensPushed().get(0);
        // The screen itself must reach RESUMED too; the stopped-screen test shows its refreshing
        // follows its own lifecycle.
        new ScreenController(screen).moveToState(Lifecycle.State.RESUMED);
        return screen;
    }

    private static void click(OnClickDelegate delegate) {
        // An empty callback is enough; idling the main looper then runs whatever the click posted.
        delegate.sendClick(new OnDoneCallback() { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlaceListMapTemplate template(Screen screen) {
        // Calls onGetTemplate anew each time, so reads are never stale.
        return (PlaceListMapTemplate) screen.onGetTemplate();
    }

    private static List<Row> rows(Screen screen) {
        // Every item is cast to Row; any other item type would throw ClassCastException.
        return template(screen).getItemList().getItems().stream().map(i -> (Row) i).collect(Collectors.toList());
    }

    private static List<String> titles(Screen screen) {
        return rows(screen).stream().map(r -> r.getTitle().toCharSequence().toString()).collect(Collectors.toList());
    }
}
