/*
 * Builds the car host's place-list map of the devices in the group stored under "group_id" in
 * preferences, and keeps it current while the screen is started. load() is run by onStart, by the
 * refresh action and by a timer, and asks ApiClient for locations. OnCallComplete turns the answer
 * into MarkerData and stores it in devices; OnCallFailed sets failed. Either one redraws the
 * screen and queues the next load. onGetTemplate renders from those two fields: a spinner before
 * the first answer, then rows capped by the host's limit, a stale title or a message. Tapping a
 * row starts navigation to that device.
 */
package org.quatanor.android.keleshtracker.car;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.constraints.ConstraintManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarLocation;
import androidx.car.app.model.Distance;
import androidx.car.app.model.DistanceSpan;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.Metadata;
import androidx.car.app.model.Place;
import androidx.car.app.model.PlaceListMapTemplate;
import androidx.car.app.model.PlaceMarker;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.quatanor.android.keleshtracker.MarkerData;
import org.quatanor.android.keleshtracker.R;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Place list map of the tracked devices of the selected group, refreshed periodically while
 * the screen is started.
 */
public class DevicesScreen extends Screen implements ApiClient.ApiCallbacks, DefaultLifecycleObserver {

    /**
     * Delay between an answer or a failure and the next load: 30 000 ms, that is 30 seconds.
     */
    private static final long REFRESH_MS = 30_000L;

    private final ApiClient apiClient;
    private final SharedPreferences sharedPrefs;
    /**
     * Handed to each MarkerData built in OnCallComplete.
     */
    private final String myUniqueId;
    /**
     * Bound to the main looper so the delayed refresh runs load() on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can find and drop the one that postDelayed
     * queued.
     */
    private final Runnable refresh = this::load;

    /**
     * Null until the first answer parses; after that it is replaced only by a later answer that
     * parses completely.
     */
    private List<MarkerData> devices;
    /**
     * Set by the outcome of the latest call. Together with devices it picks one of three template
     * states.
     */
    private boolean failed;

    public DevicesScreen(CarContext carContext) {
        super(carContext);
        apiClient = new ApiClient(carContext);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(carContext);
        myUniqueId = Settings.Secure.getString(carContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // Registering as an observer makes the screen lifecycle deliver onStart and onStop to this
        // class.
        getLifecycle().addObserver(this);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        load();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // The queued refresh is cancelled. One posted later by an answer to a request already
        // sent finds the screen stopped in load().
        handler.removeCallbacks(refresh);
    }

    private void load() {
        // A screen that is not started sends no request, which ends the refresh cycle until
        // onStart runs again.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        // Drops a pending timer refresh when the action is tapped, so the tap does not leave a
        // second load queued; the answer queues a new one.
        handler.removeCallbacks(refresh);
        // The group id comes from the "group_id" preference, or from the resource default when
        // that preference is unset.
        int groupId = sharedPrefs.getInt("group_id", getCarContext().getResources()
                .getInteger(R.integer.settings_default_group));
        apiClient.getLocations(this, groupId);
    }

    @Override
    public void OnCallComplete(int callId, JSONObject jsonObject) {
        // Entries go into a fresh list, so an error part way through leaves the previous devices
        // untouched.
        List<MarkerData> list = new ArrayList<>();
        try {
            JSONArray data = jsonObject.getJSONArray("user_data");
            for (int i = 0; i < data.length(); i++) {
                list.add(new MarkerData(data.getJSONObject(i), myUniqueId));
            }
        } catch (JSONException ignored) {
            // A missing "user_data" array or a malformed entry is handled like a failed call.
            OnCallFailed(callId);
            return;
        }
        devices = list;
        failed = false;
        // invalidate() makes the host call onGetTemplate again with the new list.
        invalidate();
        // The timer counts from this answer, not from the request.
        handler.postDelayed(refresh, REFRESH_MS);
    }

    @Override
    public void OnCallFailed(int callId) {
        // The last loaded list is kept and shown with a stale title; retried later.
        failed = true;
        invalidate();
        handler.postDelayed(refresh, REFRESH_MS);
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        PlaceListMapTemplate.Builder template = new PlaceListMapTemplate.Builder()
                .setTitle(getCarContext().getString(R.string.car_title))
                .setHeaderAction(Action.APP_ICON)
                .setActionStrip(new ActionStrip.Builder()
                        .addAction(new Action.Builder()
                                .setTitle(getCarContext().getString(R.string.car_refresh))
                                .setOnClickListener(this::load)
                                .build())
                        .build());
        // Only before the first answer is there a spinner. If the first call fails, the code falls
        // through and shows the failure message instead.
        if (devices == null && !failed) {
            return template.setLoading(true).build();
        }
        ItemList.Builder list = new ItemList.Builder();
        // The host limits how many places a list may show
        int limit = getCarContext().getCarService(ConstraintManager.class)
                .getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_PLACE_LIST);
        int rows = devices == null ? 0 : Math.min(limit, devices.size());
        for (int i = 0; i < rows; i++) {
            list.addItem(row(devices.get(i)));
        }
        // The cases: a failure with no list shows car_load_failed; an empty loaded list shows
        // car_no_devices; a failure with rows still shown switches to the stale title.
        if (rows == 0) {
            list.setNoItemsMessage(getCarContext().getString(
                    failed ? R.string.car_load_failed : R.string.car_no_devices));
        } else if (failed) {
            template.setTitle(getCarContext().getString(R.string.car_title_stale));
        }
        return template.setItemList(list.build()).build();
    }

    private Row row(MarkerData marker) {
        String name = marker.username();
        PlaceMarker.Builder icon = new PlaceMarker.Builder()
                .setLabel(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.getDefault()))
                .setColor(marker.own() ? CarColor.BLUE : CarColor.PRIMARY);
        Place place = new Place.Builder(CarLocation.create(
                marker.latitude(), marker.longitude())).setMarker(icon.build()).build();
        return new Row.Builder()
                .setTitle(marker.own()
                        ? getCarContext().getString(R.string.car_this_phone, name) : name)
                .addText(withDistance(marker, details(marker)))
                .setMetadata(new Metadata.Builder().setPlace(place).build())
                .setOnClickListener(() -> navigate(marker))
                .build();
    }

    // A place list wants a distance on every row: here, from this phone when it is in the list.
    private CharSequence withDistance(MarkerData marker, String text) {
        // metres[0] stays 0 when no entry is marked own, so every row then shows 0 km. If several
        // entries are own, the last one in the list sets the distance. The own row measures to
        // itself, which gives 0.
        float[] metres = new float[1];
        for (MarkerData own : devices)
            if (own.own())
                Location.distanceBetween(own.latitude(), own.longitude(), marker.latitude(), marker.longitude(), metres);
        // The DistanceSpan covers only index 0 to 1, the first added space. The host shows the
        // distance in its place, and the second space separates it from the details.
        SpannableString span = new SpannableString("  " + text);
        // distanceBetween gives metres, so 2500 m becomes 2.5 km.
        span.setSpan(DistanceSpan.create(Distance.create(metres[0] / 1000.0, Distance.UNIT_KILOMETERS)),
                0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return span;
    }

    private String details(MarkerData marker) {
        // Short update time, then speed (only when moving) and battery level if known
        StringBuilder sb = new StringBuilder(marker.updated_at_short());
        // Speeds below 5 km/h are left out. For example, 4.9 adds nothing and 62.4 adds " · 62
        // km/h".
        if (marker.speed_kmph() >= 5.0) {
            sb.append(String.format(Locale.getDefault(), " \u00b7 %.0f km/h", marker.speed_kmph()));
        }
        if (!marker.batteryLevel().isEmpty()) {
            sb.append(" \u00b7 ").append(marker.batteryLevel());
        }
        return sb.toString();
    }

    private void navigate(MarkerData marker) {
        // The URI takes the form "geo:<latitude>,<longitude>", and ACTION_NAVIGATE asks the host
        // to open a navigation app for it.
        getCarContext().startCarApp(new Intent(CarContext.ACTION_NAVIGATE, Uri.parse(
                "geo:" + marker.latitude() + "," + marker.longitude())));
    }
}
