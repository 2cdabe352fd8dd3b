/*
 * Shows the group's members on a map as name balloons, together with map notes and the track of
 * one chosen member, and keeps them current by asking ApiClient for locations every minute while
 * resumed. Answers arrive in OnCallComplete, which rebuilds the parallel marker and data lists and
 * then calls clusterMarkers. clusterMarkers merges overlapping balloons into stack markers using
 * screen positions, and can spread one opened stack into a ring around a dot. Taps from the map
 * container go to onMapTap, which picks the balloon, stack or dot that was hit and opens the
 * person panel or a stack. The person panel and the here panel (dropped pin or search result) are
 * never open together, and panelsChanged with applyInsets keeps the map padding and the buttons
 * above whichever one is showing.
 */
package org.quatanor.android.keleshtracker;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.search.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteCreateActivity;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteData;
import org.quatanor.android.keleshtracker.settings.AppSettings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackerMapFragment extends Fragment implements OnMapReadyCallback, ApiClient.ApiCallbacks,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener {

    /**
     * Parallel to markersData: entry i of one belongs to entry i of the other. drawMarkers fills
     * both together, and loops bound themselves by the smaller of the two sizes.
     */
    ArrayList<Marker> markers;
    /**
     * Polylines of the chosen member's track. Both clearTrack and drawTrack remove them from the
     * map before clearing the list.
     */
    ArrayList<Polyline> tracks;
    /**
     * Parallel to mapNotesData. A clicked marker is matched to its note through the stored
     * markerHashCode.
     */
    ArrayList<Marker> mapNotes;
    ArrayList<MarkerData> markersData;
    ArrayList<MapNoteData> mapNotesData;
    private SharedPreferences sharedPrefs;
    private GoogleMap mMap;
    private Handler handler;
    private ApiClient apiClient;
    private SearchView placeSearch;
    private FloatingActionButton myLocationButton;
    /**
     * The device's ANDROID_ID. It is passed to MarkerData and MapNoteData, which use it to mark
     * this phone's own entries, and to deleteMapNote.
     */
    private String my_unique_id;
    /**
     * Becomes true once the camera has framed the markers. It is saved in the instance state so a
     * recreated view does not frame again, and it is reset when the group changes.
     */
    private boolean map_init = false;
    /**
     * Read from preferences in onViewCreated, in onResume and whenever the group preference
     * changes.
     */
    int group_id = 0;
    /**
     * Largest balloon size among the current markers, in pixels. drawMarkers resets it to zero,
     * and cameraToMarkerBounds and keepVisible use it as a margin.
     */
    private int balloonWidth = 0;
    private int balloonHeight = 0;
    // The user whose track is drawn
    private String trackUniqueId = null;
    // The card shows telemetry for this selected user, it could be an other user, not the track user.
    private String selectedUniqueId = null;
    private View mapButtons;
    private TextView mapAttribution;
    private View personPanel;
    private View herePanel;
    /**
     * Enabled only while a panel or the search is open, so that Back closes those first instead of
     * leaving the screen.
     */
    private OnBackPressedCallback closePanels;
    // The next tap of the location button fits all markers instead of centering the own one.
    private boolean fitNext = false;
    // The amount of screen which is covered at the top and at the bottom
    private int topInset = 0;
    private int bottomInset = 0;
    // Group of ballooned users, the result of clustering
    private static class Stack {
        final Marker marker;
        final ArrayList<MarkerData> members;
        final int width;
        final int height;
        final float anchorX;

        Stack(Marker marker, ArrayList<MarkerData> members, int width, int height, float anchorX) {
            this.marker = marker;
            this.members = members;
            this.width = width;
            this.height = height;
            this.anchorX = anchorX;
        }
    }

    /**
     * Both icons are built on first use by dotIcon() and checkpointIcon() and then reused.
     */
    private BitmapDescriptor dotIcon;
    private BitmapDescriptor checkpointIcon;
    /**
     * Rebuilt from scratch on every clusterMarkers call.
     */
    private final ArrayList<Stack> stacks = new ArrayList<>();
    // Members of the open ring; they do not take part in clustering.
    private final HashSet<String> ringIds = new HashSet<>();
    /**
     * Not null while a ring is open. It holds the position the stack marker had when the stack was
     * opened, and it becomes the ring's centre.
     */
    private LatLng ringPlace = null;
    // Zoom level the ring was opened at, to see when the camera gets out of it
    private float ringZoom;
    /**
     * The dot and the connector lines are removed and drawn again on every clusterMarkers call.
     */
    private Marker ringDot = null;
    private final ArrayList<Polyline> ringLines = new ArrayList<>();

    public static TrackerMapFragment newInstance() {
        return new TrackerMapFragment();
    }

    /**
     * Called by the host whenever its bars change size. Returning early when nothing changed
     * avoids a needless layout pass.
     */
    public void setInsets(int top, int bottom) {
        if (top == topInset && bottom == bottomInset) { return; }
        topInset = top;
        bottomInset = bottom;
        applyInsets();
    }

    /**
     * Only shifts the buttons visually. For example an offset of 200 gives a translationY of -200,
     * and the layout margins set by applyInsets are left as they are.
     */
    public void setDrawerOffset(int offset) {
        if (mapButtons != null) { mapButtons.setTranslationY(-offset); }
    }

    /**
     * Keeps the icon and the content description in step with the flag. It needs myLocationButton,
     * which is assigned in onViewCreated.
     */
    private void setFitNext(boolean fit) {
        fitNext = fit;
        myLocationButton.setImageResource(
                fit ? R.drawable.ic_fit_screen : R.drawable.ic_my_location);
        myLocationButton.setContentDescription(
                getString(fit ? R.string.map_show_all : R.string.map_my_location));
    }

    /**
     * An open panel's height replaces the bottom inset rather than being added to it, and the
     * person panel wins over the here panel. For example, with bottomInset 48 and a 300 px here
     * panel, bottom becomes 300 and the buttons get dp(16)+300. Layout params are only set when
     * the margin changes, because this runs from layout-change listeners and would otherwise keep
     * asking for layout. Map padding moves the camera centre and the map's own controls above the
     * panel.
     */
    private void applyInsets() {
        if (getView() == null) { return; }
        int bottom = bottomInset;
        if (personPanel.getVisibility() == View.VISIBLE) {
            bottom = personPanel.getHeight();
        } else if (herePanel.getVisibility() == View.VISIBLE) {
            bottom = herePanel.getHeight();
        }
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) mapButtons.getLayoutParams();
        int bm = dp(16) + bottom;
        if (lp.bottomMargin != bm) { lp.bottomMargin = bm; mapButtons.setLayoutParams(lp); }
        FrameLayout.LayoutParams alp =
                (FrameLayout.LayoutParams) mapAttribution.getLayoutParams();
        int am = dp(32) + bottom;
        if (alp.bottomMargin != am) { alp.bottomMargin = am; mapAttribution.setLayoutParams(alp); }
        if (mMap != null) { mMap.setPadding(0, topInset, 0, bottom); }
    }

    /** Callbacks to the hosting activity. */
    public interface Host {
        /**
         * Each call is guarded by an instanceof check on the activity, so a host that does not
         * implement this interface simply gets no callbacks.
         */
        void onMapPanelChanged(boolean panelOpen);
        void onSearchChanged(boolean searching);
        void onSettingsButton();
    }

    /**
     * Must run after any panel visibility change or search transition: it re-enables Back
     * handling, tells the host and recomputes the insets.
     */
    private void panelsChanged() {
        boolean open = personPanel.getVisibility() == View.VISIBLE
                || herePanel.getVisibility() == View.VISIBLE;
        closePanels.setEnabled(open || placeSearch.isShowing());
        if (getActivity() instanceof Host) { ((Host) getActivity()).onMapPanelChanged(open); }
        applyInsets();
    }

    /**
     * Rounds to whole pixels. On a density of 2.75, for example, dp(16) is 44.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                value, getResources().getDisplayMetrics()));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("map_init", map_init);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_tracker_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restoring the flag keeps a rotation or recreation from moving the camera again.
        if (savedInstanceState != null) {
            map_init = savedInstanceState.getBoolean("map_init");
        }

        // After a recreation the child map fragment already exists and is reused. commitNow
        // attaches a new one at once, before getMapAsync is called on it.
        SupportMapFragment mapFragment = (SupportMapFragment)
            getChildFragmentManager().findFragmentById(R.id.mapContainer);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction()
                .replace(R.id.mapContainer, mapFragment).commitNow();
        }
        // The map arrives later in onMapReady. Until then mMap is null, and every method that uses
        // it checks for that.
        mapFragment.getMapAsync(this);

        // A Handler built without a Looper uses the current thread's Looper, here the main
        // thread's, so its posted runnables run on the UI thread.
        handler = new Handler();
        markers = new ArrayList<>();
        tracks = new ArrayList<>();
        markersData = new ArrayList<>();
        mapNotes = new ArrayList<>();
        mapNotesData = new ArrayList<>();

        my_unique_id = Settings.Secure.getString(
            requireContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        apiClient = new ApiClient(requireContext());

        group_id = selectedGroup();

        mapButtons = view.findViewById(R.id.mapButtons);
        mapAttribution = view.findViewById(R.id.mapAttribution);
        personPanel = view.findViewById(R.id.personPanel);
        herePanel = view.findViewById(R.id.herePanel);

        myLocationButton = view.findViewById(R.id.myLocationButton);
        // First tap: if the own marker is found, centre on it and switch the button to "show all".
        // Second tap: fit every marker and switch back. A gesture on the map also switches back
        // (see onMapReady).
        myLocationButton.setOnClickListener(v -> {
            if (fitNext) {
                cameraToMarkerBounds();
                setFitNext(false);
            } else if (cameraToOwnMarker()) {
                setFitNext(true);
            }
        });

        view.findViewById(R.id.mapTypeButton)
                .setOnClickListener(v -> chooseMapType());
        view.findViewById(R.id.settingsMapButton).setOnClickListener(v -> {
            if (getActivity() instanceof Host) { ((Host) getActivity()).onSettingsButton(); }
        });

        setupPlaceSearch(view);

        view.findViewById(R.id.personClose).setOnClickListener(v -> hidePerson());
        view.findViewById(R.id.personDirections).setOnClickListener(v -> {
            MarkerData selected = selectedMarkerData();
            if (selected != null) {
                navigateTo(new LatLng(selected.latitude(), selected.longitude()));
            }
        });

        view.findViewById(R.id.hereClose).setOnClickListener(v -> hideHere());
        // Each here action is given the dropped pin's position, and the panel is closed
        // afterwards.
        view.findViewById(R.id.hereDirections).setOnClickListener(v ->
                hereAction(this::navigateTo));
        view.findViewById(R.id.hereMapNote).setOnClickListener(v ->
                hereAction(this::createMapNote));
        view.findViewById(R.id.hereLock).setOnClickListener(v ->
                hereAction(this::lockMyLocation));
        view.findViewById(R.id.hereDrift).setOnClickListener(v ->
                hereAction(this::driftMyLocation));

        // The lock / drift test row is only offered to the known devices.
        view.findViewById(R.id.hereTestRow).setVisibility(
                AppSettings.isKnownDevice(my_unique_id) ? View.VISIBLE : View.GONE);

        // The inset is re-derived on every panel height change
        View.OnLayoutChangeListener resize = (v, l, t, r, b,
                oldL, oldT, oldR, oldB) -> {
            // Only a change in height matters. A panel that merely moves keeps the same inset.
            if (b - t != oldB - oldT) { applyInsets(); }
        };
        personPanel.addOnLayoutChangeListener(resize);
        herePanel.addOnLayoutChangeListener(resize);

        // Starts disabled and is switched by panelsChanged. An open search is closed before the
        // panels. Because it is registered with the view's lifecycle owner, it goes away with the
        // view.
        closePanels = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                if (placeSearch.isShowing()) {
                    placeSearch.hide();
                } else {
                    hidePerson();
                    hideHere();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(
                getViewLifecycleOwner(), closePanels);
    }

    /**
     * Falls back to the default group from resources when no group has been chosen yet.
     */
    private int selectedGroup() {
        return sharedPrefs.getInt("group_id",
                getResources().getInteger(R.integer.settings_default_group));
    }

    // A new group starts the map over
    private final SharedPreferences.OnSharedPreferenceChangeListener groupListener =
            (prefs, key) -> {
                // Other preference keys are ignored. Resetting map_init makes the next drawMarkers
                // frame the new group, and locations are fetched at once instead of waiting for
                // the next one-minute tick.
                if (!"group_id".equals(key)) { return; }
                group_id = selectedGroup();
                map_init = false;
                clearTrack();
                hidePerson();
                apiClient.getLocations(this, group_id);
            };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onPause unregisters it.
        sharedPrefs.registerOnSharedPreferenceChangeListener(groupListener);
        group_id = selectedGroup();
        if (mMap != null) { applyMapType(); }
        // A new runnable is built on every resume. It first runs after 1 ms and then reposts
        // itself every 60000 ms, until onPause removes the runnable stored here.
        mapRefresh = new Runnable() {
            @Override
            public void run() {
                refreshMap();
                handler.postDelayed(this, 60000);
            }
        };
        handler.postDelayed(mapRefresh, 1);
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(groupListener);
        handler.removeCallbacks(mapRefresh);
    }

    private Runnable mapRefresh;
    private PlacesClient placesClient;

    // The pin dropped by a long tap or by a search result
    private Marker lockLocationMarker;
    // The name of a searched place, also used as the map note title
    private String herePlaceName = null;

    private ArrayAdapter<AutocompletePrediction> predictionsAdapter;
    private final ArrayList<AutocompletePrediction> predictions = new ArrayList<>();
    private AutocompleteSessionToken searchSession;
    /**
     * A single final instance, so that removeCallbacks can cancel the search still waiting from
     * the previous keystroke.
     */
    private final Runnable searchNow = this::findPredictions;

    private void setupPlaceSearch(View view) {
        placeSearch = view.findViewById(R.id.placeSearch);
        // Status bar spacing is turned off here; the host reports the top inset through setInsets
        // instead.
        placeSearch.setStatusBarSpacerEnabled(false);
        ListView results = view.findViewById(R.id.placeResults);
        // Backed by the predictions list itself. Change that list first and then call
        // notifyDataSetChanged.
        predictionsAdapter = new ArrayAdapter<AutocompletePrediction>(requireContext(),
                R.layout.item_place, predictions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_place, parent, false);
                }
                AutocompletePrediction item = getItem(position);
                ((TextView) convertView.findViewById(R.id.placeName)).setText(item.getPrimaryText(null));
                ((TextView) convertView.findViewById(R.id.placeAddress)).setText(item.getSecondaryText(null));
                return convertView;
            }
        };
        results.setAdapter(predictionsAdapter);
        // The row position indexes predictions directly, because the adapter shows exactly that
        // list.
        results.setOnItemClickListener((parent, itemView, position, id) ->
                showPlace(predictions.get(position)));
        placeSearch.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Search once the typing pauses
                handler.removeCallbacks(searchNow);
                // For example, typing "a", "b", "c" less than 300 ms apart leaves only one pending
                // run, and only one request is sent, 300 ms after "c".
                handler.postDelayed(searchNow, 300);
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) { }
        });
        // The keyboard's action key opens the first prediction, if there is one. Returning true
        // consumes the action.
        placeSearch.getEditText().setOnEditorActionListener((v, actionId, event) -> {
            if (!predictions.isEmpty()) { showPlace(predictions.get(0)); }
            return true;
        });
        placeSearch.addTransitionListener((searchView, previousState, newState) -> {
            // Only the settled states are reported. The in-between transition states are ignored,
            // so the host gets one call per open or close.
            if (newState == SearchView.TransitionState.SHOWING
                    || newState == SearchView.TransitionState.HIDDEN) {
                if (getActivity() instanceof Host) {
                    ((Host) getActivity()).onSearchChanged(newState == SearchView.TransitionState.SHOWING);
                }
                panelsChanged();
            }
        });
    }

    public void openSearch() {
        // The places client is created on first use. Its key comes from the app's manifest
        // meta-data, and if package info cannot be read the search simply does not open.
        if (placesClient == null) {
            try {
                ApplicationInfo info = requireContext()
                        .getPackageManager()
                        .getApplicationInfo(requireContext().getPackageName(),
                                PackageManager.GET_META_DATA);
                if (!Places.isInitialized()) {
                    Places.initializeWithNewPlacesApiEnabled(
                        requireContext().getApplicationContext(),
                        info.metaData.getString("com.google.android.geo.API_KEY"));
                }
                placesClient = Places.createClient(requireContext());
            } catch (PackageManager.NameNotFoundException ignored) {
                return;
            }
        }
        // Each opening starts a new session token, which groups the autocomplete requests and the
        // final place fetch into one session.
        searchSession = AutocompleteSessionToken.newInstance();
        placeSearch.getEditText().setText("");
        predictions.clear();
        predictionsAdapter.notifyDataSetChanged();
        placeSearch.findViewById(R.id.placeSearchStatus).setVisibility(View.GONE);
        placeSearch.show();
    }

    /**
     * Runs after the typing pause. An empty query, or no client yet, just clears the list without
     * sending a request.
     */
    private void findPredictions() {
        String query = placeSearch.getText().toString().trim();
        if (query.isEmpty() || placesClient == null) {
            predictions.clear();
            predictionsAdapter.notifyDataSetChanged();
            return;
        }
        FindAutocompletePredictionsRequest.Builder request =
                FindAutocompletePredictionsRequest.builder()
                        .setQuery(query)
                        .setSessionToken(searchSession);
        if (mMap != null) { // Prefer places on the visible map
            request.setLocationBias(RectangularBounds
                    .newInstance(mMap.getProjection().getVisibleRegion().latLngBounds));
        }
        // The status line is set after the results arrive: it shows "no results" when the list is
        // empty, or the error text on failure.
        TextView status = placeSearch.findViewById(R.id.placeSearchStatus);
        placesClient.findAutocompletePredictions(request.build())
                .addOnSuccessListener(response -> {
                    // The query might have changed while the response was on its way
                    if (!isAdded() || !query.equals(
                            placeSearch.getText().toString().trim())) { return; }
                    predictions.clear();
                    predictions.addAll(response.getAutocompletePredictions());
                    predictionsAdapter.notifyDataSetChanged();
                    // "No results" and a failed search are two different pieces of news
                    status.setText(R.string.search_no_results);
                    status.setVisibility(predictions.isEmpty() ? View.VISIBLE : View.GONE);
                })
                .addOnFailureListener(e -> {
                    // The failure is logged even when the fragment is already detached; only the
                    // UI update is skipped in that case.
                    Log.e("kelesh-tracker", "place search: " + e.getMessage());
                    if (!isAdded()) { return; }
                    status.setText(getString(R.string.search_failed, e.getMessage()));
                    status.setVisibility(View.VISIBLE);
                });
    }

    private void showPlace(AutocompletePrediction prediction) {
        // Only the id, name, address and position are requested, under the same session token the
        // predictions used.
        FetchPlaceRequest request = FetchPlaceRequest.builder(prediction.getPlaceId(),
                        Arrays.asList(Place.Field.ID, Place.Field.NAME,
                                Place.Field.ADDRESS, Place.Field.LAT_LNG))
                .setSessionToken(searchSession)
                .build();
        placesClient.fetchPlace(request)
                .addOnSuccessListener(response -> {
                    Place place = response.getPlace();
                    // A place without a position, a map that is not ready or a detached fragment
                    // leaves everything unchanged.
                    if (!isAdded() || mMap == null || place.getLatLng() == null) {
                        return;
                    }
                    placeSearch.hide();
                    // Zooms to level 16 on the place, then drops a pin there and names it in the
                    // here panel.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 16));
                    dropPin(place.getLatLng());
                    showHere(place.getLatLng(), place.getName(), place.getAddress());
                })
                .addOnFailureListener(e -> {
                    Log.e("kelesh-tracker", "place details: " + e.getMessage());
                    if (!isAdded()) { return; }
                    Toast.makeText(requireContext(),
                            getString(R.string.search_failed, e.getMessage()),
                            Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Removes the pin and the searched name together. panelsChanged is only called if the panel
     * was not already gone, so no extra host callbacks are fired.
     */
    private void hideHere() {
        if (lockLocationMarker != null) {
            lockLocationMarker.remove();
            lockLocationMarker = null;
        }
        herePlaceName = null;
        if (herePanel != null && herePanel.getVisibility() != View.GONE) {
            herePanel.setVisibility(View.GONE);
            panelsChanged();
        }
    }

    // People ----------------------------------------------------------------

    private void selectPerson(MarkerData data) {
        LatLng position = new LatLng(data.latitude(), data.longitude());
        selectPerson(data, () -> {
            if (ringIds.contains(data.unique_id())) {
                showRing();
            } else {
                keepVisible(position);
            }
        });
    }

    private void selectPerson(MarkerData data, Runnable afterShow) {
        hideHere(); // Only one panel at a time
        selectedUniqueId = data.unique_id();
        trackUniqueId = data.unique_id(); // Its track is fetched and kept refreshing
        apiClient.getTrack(this, trackUniqueId, group_id);
        showPerson(data);
        updateMarkerIcons(); // Highlight the selected balloon
        // Once the panel has its real size
        personPanel.post(afterShow);
    }

    /**
     * Linear search of the latest data. It returns null when the chosen member is no longer in it.
     */
    private MarkerData selectedMarkerData() {
        for (MarkerData data : markersData) {
            if (data.unique_id().equals(selectedUniqueId)) { return data; }
        }
        return null;
    }

    /**
     * Called again on every refresh while someone is chosen, so it sets every field each time
     * instead of relying on earlier values.
     */
    private void showPerson(MarkerData data) {
        View p = personPanel;
        boolean own = data.own();

        TextView avatar = p.findViewById(R.id.personAvatar);
        // Uses the first code point, not the first char, so a letter outside the basic plane stays
        // whole. A blank or null name gives an empty avatar.
        String name = data.username() == null ? "" : data.username().trim();
        avatar.setText(name.isEmpty() ? "" : new String(Character.toChars(
                Character.toUpperCase(name.codePointAt(0)))));
        avatar.setBackgroundTintList(ColorStateList.valueOf(
                MaterialColors.getColor(avatar, own
                        ? com.google.android.material.R.attr.colorPrimary
                        : com.google.android.material.R.attr.colorTertiaryContainer)));
        avatar.setTextColor(MaterialColors.getColor(avatar, own
                ? com.google.android.material.R.attr.colorOnPrimary
                : com.google.android.material.R.attr.colorOnTertiaryContainer));

        ((TextView) p.findViewById(R.id.personName)).setText(name);

        String seen = getString(own ? R.string.person_this_phone : R.string.person_last_seen,
                data.luTime());
        String distance = own ? null : distanceFromHere(data);
        ((TextView) p.findViewById(R.id.personLastSeen))
                .setText(distance != null ? seen + " · " + distance : seen);

        double speed = data.speed_kmph();
        boolean moving = speed >= 1.0;
        // Puts any bearing into [0, 360). For example -90 gives (-90 % 360 + 360) % 360 = 270, and
        // 370 gives 10.
        float bearing = (float) ((data.bearing() % 360 + 360) % 360);

        ImageView arrow = p.findViewById(R.id.personArrow);
        arrow.setRotation(bearing);
        arrow.setAlpha(moving ? 1f : 0.3f);

        ((TextView) p.findViewById(R.id.personSpeed)).setText(moving
                ? String.format(Locale.getDefault(),
                        getString(R.string.person_speed), speed)
                : getString(R.string.person_not_moving));

        // The heading is only shown from 1 km/h on
        String[] compass = getResources().getStringArray(R.array.compass_directions);
        ((TextView) p.findViewById(R.id.personHeading)).setText(
                moving ? getString(R.string.person_heading,
                        compass[Math.round(bearing / 45f) % 8])
                : getString(R.string.person_slow));

        // An empty battery level means it is not shared, so a dash is shown with the matching
        // note.
        String battery = data.batteryLevel();
        ((TextView) p.findViewById(R.id.personBattery))
                .setText(battery.isEmpty() ? "—" : battery);
        ((TextView) p.findViewById(R.id.personBatteryNote)).setText(battery.isEmpty()
                ? R.string.person_battery_not_shared : R.string.person_battery);

        ((TextView) p.findViewById(R.id.personTrackNote))
                .setText(own ? R.string.person_track_own : R.string.person_track);

        // There is not any point to navigate to my own phone
        p.findViewById(R.id.personDirections)
                .setVisibility(own ? View.GONE : View.VISIBLE);

        // panelsChanged is only called when the panel actually becomes visible, not on every
        // refresh.
        if (personPanel.getVisibility() != View.VISIBLE) {
            personPanel.setVisibility(View.VISIBLE);
            panelsChanged();
        }
    }

    // "how far is this from me" for the card; null when my own phone is unknown
    private String distanceFromHere(MarkerData data) {
        for (MarkerData me : markersData) {
            if (!me.own()) { continue; }
            float[] results = new float[1];
            Location.distanceBetween(me.latitude(), me.longitude(),
                    data.latitude(), data.longitude(), results);
            float meters = results[0];
            if (meters < 1000) {
                return getString(R.string.person_distance_m,
                        Math.round(meters / 10f) * 10);
            }
            double km = meters / 1000.0;
            return String.format(Locale.getDefault(),
                    getString(km < 10 ? R.string.person_distance_km
                            : R.string.person_distance_km_whole), km);
        }
        return null;
    }

    private void hidePerson() {
        // Returns early when nothing is chosen and the panel is already gone. Clearing the track
        // drops trackUniqueId, so refreshMap stops fetching it.
        if (selectedUniqueId == null
                && (personPanel == null || personPanel.getVisibility() == View.GONE)) {
            return;
        }
        selectedUniqueId = null;
        clearTrack();
        updateMarkerIcons(); // Drop the highlight
        if (personPanel != null) {
            personPanel.setVisibility(View.GONE);
            panelsChanged();
        }
    }

    /**
     * Only one pin exists at a time. It can be dragged, and onMarkerDragEnd then reopens the here
     * panel at the new spot.
     */
    private void dropPin(LatLng position) {
        if (lockLocationMarker != null) { lockLocationMarker.remove(); }
        lockLocationMarker = mMap.addMarker(new MarkerOptions()
                .position(position).draggable(true));
    }

    // What the here panel does with the location
    private interface PlaceAction { void run(LatLng position); }

    /**
     * With no pin, nothing is run, but the panel is still closed.
     */
    private void hereAction(PlaceAction action) {
        if (lockLocationMarker != null) { action.run(lockLocationMarker.getPosition()); }
        hideHere();
    }

    private void showHere(LatLng position) {
        showHere(position, null, null);
    }

    // The panel can name the place : a tap is "Here", a search result comes by name
    private void showHere(LatLng position, String title, String address) {
        hidePerson(); // Only one panel at a time
        herePlaceName = title;
        // Locale.US keeps the decimal point a dot, for example "48.85837, 2.29448".
        String coordinates = String.format(Locale.US,
                "%.5f, %.5f", position.latitude, position.longitude);
        ((TextView) herePanel.findViewById(R.id.hereTitle))
                .setText(title != null ? title : getString(R.string.Here));
        ((TextView) herePanel.findViewById(R.id.hereCoords))
                .setText(address != null ? address : coordinates);
        herePanel.setVisibility(View.VISIBLE);
        panelsChanged();
    }

    // Map notes -------------------------------------------------------------

    private void createMapNote(LatLng position) {
        // The group is passed along, and a searched place also gives its name as the note title,
        // so the new note belongs to this map's group.
        Intent intent = new Intent(requireContext(), MapNoteCreateActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", position.latitude);
        bundle.putDouble("longitude", position.longitude);
        bundle.putInt("groupId", group_id);
        // A searched place passes its name as the title
        if (herePlaceName != null) { bundle.putString("title", herePlaceName); }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void navigateTo(LatLng position) {
        try {
            // A navigation URI sent to one fixed package. If that app is missing,
            // ActivityNotFoundException is caught and a dialog explains instead.
            Uri uri = Uri.parse("google.navigation:q=" +
                position.latitude + "," + position.longitude);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.google.android.apps.maps");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
            builder.setMessage(getString(R.string.navigation_not_found));
            builder.setPositiveButton(getResources().getString(R.string.OK), null);
            builder.show();
        }
    }

    private void lockMyLocation(LatLng position) {
        // Stores the pin position with the lock mode, written synchronously with commit, for the
        // code that reads these preference keys.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putFloat("lock_location_lat", (float) position.latitude);
        editor.putFloat("lock_location_lng", (float) position.longitude);
        editor.putInt("lock_location", AppSettings.LOCK_LOCATION_LOCK);
        editor.commit();
    }

    private void driftMyLocation(LatLng position) {
        // Same keys as lockMyLocation, but with the prepare-drift mode instead of lock.
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putFloat("lock_location_lat", (float) position.latitude);
        editor.putFloat("lock_location_lng", (float) position.longitude);
        editor.putInt("lock_location", AppSettings.LOCK_LOCATION_PREPARE_DRIFT);
        editor.commit();
    }

    private void refreshMap() {
        // fetch user data
        apiClient.getLocations(this, group_id);

        // The track is only fetched while a member is chosen; clearTrack sets the id back to null.
        if (trackUniqueId != null) {
            apiClient.getTrack(this, trackUniqueId, group_id);
        }
    }

    @Override
    public void OnCallFailed(int id) { }

    @Override
    public void OnCallComplete(int id, JSONObject result) {
        // Answers can arrive after the fragment is detached or before the map exists. Either way
        // the result is dropped, and a later refresh draws it.
        if (!isAdded()) { return; }
        if (mMap == null) { Log.e("kelesh-tracker", "Map not ready"); return; }

        switch (id) {
            case ApiClient.API_CALL_DELETE_MAP_NOTE:
                refreshMap();
                break;
            // One locations response carries both the user data and the map notes.
            case ApiClient.API_CALL_GET_LOCATIONS:
                drawMarkers(result);
                drawMapNotes(result);
                break;
            case ApiClient.API_CALL_GET_TRACK:
                // A track that arrives after the member was deselected is thrown away.
                if (trackUniqueId != null) { drawTrack(result); }
                break;
            default:
                Log.e("kelesh-tracker", "Unknown api call " + String.valueOf(id));
        }
    }

    // Without a track id, a track response arriving later is ignored.
    private void clearTrack() {
        for (Polyline track : tracks) { track.remove(); }
        tracks.clear();
        trackUniqueId = null;
    }

    /**
     * All points go into one polyline, in array order, read from the "latitude" and "longtitude"
     * keys. The polyline is only added after the loop, so a JSON error part way leaves no track at
     * all.
     */
    public void drawTrack(JSONObject result) {
        // Remove all previous track lines
        for (int i = 0; i < tracks.size(); i++) {
            tracks.get(i).remove();
        }
        tracks.clear();

        // Create a polyline
        PolylineOptions opt = new PolylineOptions()
            .width(dp(4))
            .color(ContextCompat.getColor(requireContext(), R.color.kt_primary));

        // Fill the polyline with server data
        try {
            JSONArray trackArray = result.getJSONArray("track_data");
            for (int i = 0; i < trackArray.length(); i++) {
                JSONObject current_object = trackArray.getJSONObject(i);
                Double lat = current_object.getDouble("latitude");
                Double lng = current_object.getDouble("longtitude");
                opt.add(new LatLng(lat, lng));
            }

            // Create the track line and save its reference
            tracks.add(mMap.addPolyline(opt));

        } catch (JSONException e) {
            Log.e("kelesh-tracker", "error fetching track_data");
            e.printStackTrace();
        }
    }

    /**
     * A full rebuild on every refresh. Each balloon is drawn first so its size can be stored in
     * the data and folded into the running maxima. A JSON error part way keeps the markers made so
     * far.
     */
    public void drawMarkers(JSONObject result) {
        // Remove all previous markers
        for (int i = 0; i < markers.size(); i++) {
            markers.get(i).remove();
        }
        markers.clear();
        markersData.clear();
        balloonWidth = 0;
        balloonHeight = 0;

        // Add markers to the map
        try {
            JSONArray marker_data = result.getJSONArray("user_data");
            for (int i = 0; i < marker_data.length(); i++) {
                JSONObject current_object = marker_data.getJSONObject(i);
                MarkerData data = new MarkerData(current_object, my_unique_id);
                Bitmap icon = textAsBitmap(data.username(), data.own(),
                        data.unique_id().equals(selectedUniqueId));
                balloonWidth = Math.max(balloonWidth, icon.getWidth());
                balloonHeight = Math.max(balloonHeight, icon.getHeight());
                data.balloonWidth = icon.getWidth();
                data.balloonHeight = icon.getHeight();
                BitmapDescriptor balloon = BitmapDescriptorFactory.fromBitmap(icon);
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(data.latitude(), data.longitude()))
                    .title(data.username())
                    // The tip points at the position
                    .anchor(0.5f, 1.0f)
                    .zIndex(markerZ(data))
                    .icon(balloon);
                Marker mark = mMap.addMarker(markerOptions);
                // The hash code is how a clicked marker is matched back to its data in
                // onMarkerClick.
                data.markerHashCode = mark.hashCode();
                markers.add(mark);
                markersData.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The data just changed, so the placement changed as well
        clusterMarkers();

        // A chosen member's card is refreshed with the new data, or closed if the member has gone
        // from it.
        if (selectedUniqueId != null) {
            MarkerData selected = selectedMarkerData();
            if (selected != null) {
                showPerson(selected);
            } else {
                hidePerson();
            }
        }

        // We only want to move the camera at the first run
        if (!map_init){
            cameraToMarkerBounds();
            map_init = true;
        }
    }

    // Redraw the balloons after the selection changed
    private void updateMarkerIcons() {
        for (int i = 0; i < markers.size() && i < markersData.size(); i++) {
            MarkerData data = markersData.get(i);
            Bitmap icon = textAsBitmap(data.username(), data.own(),
                    data.unique_id().equals(selectedUniqueId));
            data.balloonWidth = icon.getWidth();
            data.balloonHeight = icon.getHeight();
            markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(icon));
            markers.get(i).setZIndex(markerZ(data));
        }
        clusterMarkers();
    }

    /**
     * Z order used: other members 1000, own phone and stacks 1001, selected 1002, ring dot 1003,
     * ring members 1004, selected ring member 1005.
     */
    private static final float Z_BASE = 1000;

    private float markerZ(MarkerData data) {
        if (data.unique_id().equals(selectedUniqueId)) { return Z_BASE + 2; }

        return Z_BASE + (data.own() ? 1 : 0);
    }

    // A stack whose members are no farther apart than this is spread into a
    // ring instead of being zoomed into.
    private static final float RING_UP_TO_METERS = 150;

    // Stacking works in screen pixels, so a camera which left the ring's zoom
    // level closes it
    private static final float RING_ZOOM_SLACK = 0.5f;

    /**
     * Runs after each redraw, icon change, ring open or close, and each time the camera stops,
     * because stacking depends on screen pixels. It first removes the old stacks and ring. It then
     * checks whether the ring still holds, unions balloons that overlap, merges stacks that still
     * cross, adds one marker per stack, draws the ring, and finally puts the remaining balloons
     * back at their real places.
     */
    private void clusterMarkers() {
        // Remove the stacks and the ring from the map
        for (Stack stack : stacks) { stack.marker.remove(); }
        stacks.clear();
        if (ringDot != null) { ringDot.remove(); ringDot = null; }
        for (Polyline line : ringLines) { line.remove(); }
        ringLines.clear();

        // The smaller list size guards against the two lists getting out of step.
        int n = Math.min(markers.size(), markersData.size());
        if (mMap == null || getView() == null || n == 0) { return; }
        Projection projection = mMap.getProjection();

        // The ring closes when fewer than two of its members are still present, or when the camera
        // zoomed out more than the slack. Opened at zoom 15, for example, 14.4 is below 14.5 and
        // closes it, while 14.6 keeps it open.
        if (ringPlace != null) {
            int inRing = 0;
            for (int i = 0; i < n; i++) {
                if (ringIds.contains(markersData.get(i).unique_id())) { inRing++; }
            }
            if (inRing < 2 || mMap.getCameraPosition().zoom
                    < ringZoom - RING_ZOOM_SLACK) {
                ringPlace = null;
                ringIds.clear(); // The ring is closed
            }
        }

        int gap = dp(4);
        // Screen position of every balloon tip
        Point[] tips = new Point[n];
        // A union-find forest over marker indices: parent[i] == i marks a root, and rootOf walks
        // up the links.
        int[] parent = new int[n];
        boolean[] eligible = new boolean[n]; // Only markers outside the ring may join a stack
        for (int i = 0; i < n; i++) {
            MarkerData data = markersData.get(i);
            tips[i] = projection.toScreenLocation(
                    new LatLng(data.latitude(), data.longitude()));
            parent[i] = i;
            eligible[i] = !ringIds.contains(data.unique_id());
        }
        // Checks every pair once. When two eligible balloons overlap, b's root is linked under a's
        // root, so groups form transitively.
        for (int a = 0; a < n; a++) {
            for (int b = a + 1; b < n; b++) {
                if (!eligible[a] || !eligible[b]) { continue; }
                if (rootOf(parent, a) == rootOf(parent, b)) { continue; }
                if (balloonsCover(markersData.get(a), tips[a].x, tips[a].y,
                        markersData.get(b), tips[b].x, tips[b].y, gap)) {
                    parent[rootOf(parent, b)] = rootOf(parent, a);
                }
            }
        }

        // Merge the stacks until no two of them overlap : a stack is as wide
        // as its label, so two nearby stacks can cross each other
        float[] sx = new float[n], sy = new float[n];
        int[] count = new int[n];
        Bitmap[] badge = new Bitmap[n];
        HashMap<String, Bitmap> badgeCache = new HashMap<>();
        // Each pass recomputes the centroids and badges from the current forest, then merges at
        // most one crossing pair and starts again. A merge links root b under root a, so the
        // number of roots drops by one, and n passes are always enough.
        for (int pass = 0; pass < n; pass++) {
            Arrays.fill(sx, 0);
            Arrays.fill(sy, 0);
            Arrays.fill(count, 0);
            for (int i = 0; i < n; i++) {
                int root = rootOf(parent, i);
                sx[root] += tips[i].x;
                sy[root] += tips[i].y;
                count[root]++;
            }
            for (int i = 0; i < n; i++) {
                badge[i] = null;
                if (count[i] > 0) {
                    sx[i] /= count[i]; // Average of members = centroid
                    sy[i] /= count[i];
                }
                // Only groups of two or more get a stack badge. A single balloon keeps its own
                // icon.
                if (count[i] >= 2) {
                    badge[i] = stackBalloon(membersOf(parent, i), badgeCache);
                }
            }
            boolean merged = false;
            for (int a = 0; a < n && !merged; a++) {
                if (badge[a] == null) { continue; }
                for (int b = 0; b < n && !merged; b++) {
                    if (b == a || !eligible[b] || count[b] == 0) { continue; }
                    // A stack against a stack compares the two badges at their centroids. A stack
                    // against a single balloon compares the badge at its centroid with that
                    // balloon at its tip.
                    boolean crossing = count[b] >= 2
                            ? rectsCover(sx[a], sy[a], badge[a].getWidth(), badge[a].getHeight(),
                                         sx[b], sy[b], badge[b].getWidth(), badge[b].getHeight(), gap)
                            : rectsCover(sx[a], sy[a], badge[a].getWidth(), badge[a].getHeight(),
                                         tips[b].x, tips[b].y, markersData.get(b).balloonWidth,
                                         markersData.get(b).balloonHeight, gap);
                    if (crossing) {
                        parent[b] = a;
                        merged = true;
                    }
                }
            }
            if (!merged) { break; }
        }
        // Each stack marker sits at its members' screen centroid, turned back into a map position.
        for (int i = 0; i < n; i++) {
            if (count[i] < 2) { continue; }

            ArrayList<MarkerData> members = membersOf(parent, i);
            LatLng place = projection.fromScreenLocation(
                    new Point(Math.round(sx[i]), Math.round(sy[i])));
            // At most two copies are drawn behind the front balloon. Each copy shifts the bitmap
            // dp(4) to the right, so the front balloon's tip sits left of the bitmap centre. For
            // example, width 200 with 2 copies of 11 px gives (200 - 22) / 2 / 200 = 0.445.
            int copies = Math.min(2, members.size() - 1);
            float anchorX = (badge[i].getWidth() - copies * dp(4))
                    / 2f / badge[i].getWidth();
            Marker stackMarker = mMap.addMarker(new MarkerOptions()
                    .position(place)
                    .anchor(anchorX, 1.0f)
                    .zIndex(Z_BASE + 1)
                    .icon(BitmapDescriptorFactory.fromBitmap(badge[i])));
            stacks.add(new Stack(stackMarker, members,
                    badge[i].getWidth(), badge[i].getHeight(), anchorX));
        }

        // Members of the open ring are spread around the dot
        boolean[] inRing = new boolean[n];
        // drawRing marks each index it placed, so the loop below leaves those alone.
        if (ringPlace != null) { drawRing(tips, inRing); }

        for (int i = 0; i < n; i++) {
            MarkerData data = markersData.get(i);
            if (inRing[i]) { continue; } // The ring placed this one already
            if (data.spread) { // Was spread by a ring which was closed since
                Bitmap icon = textAsBitmap(data.username(), data.own(),
                        data.unique_id().equals(selectedUniqueId));
                data.balloonWidth = icon.getWidth();
                data.balloonHeight = icon.getHeight();
                markers.get(i).setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                markers.get(i).setZIndex(markerZ(data));
                data.spread = false;
            }
            // The real position is set again, because an earlier ring may have moved this marker.
            markers.get(i).setPosition(
                    new LatLng(data.latitude(), data.longitude()));
            // Stacked members are shown by their stack marker
            markers.get(i).setVisible(count[rootOf(parent, i)] < 2);
        }
    }

    /**
     * Calls rootOf for every index, so one call costs about n times the depth of the forest.
     */
    private ArrayList<MarkerData> membersOf(int[] parent, int root) {
        ArrayList<MarkerData> members = new ArrayList<>();
        for (int i = 0; i < parent.length; i++) {
            if (rootOf(parent, i) == root) { members.add(markersData.get(i)); }
        }
        return members;
    }

    // One balloon while the stack stays closed
    private Bitmap stackBalloon(ArrayList<MarkerData> members,
                                HashMap<String, Bitmap> cache) {
        MarkerData front = stackFront(members);
        boolean selected = front.unique_id().equals(selectedUniqueId);
        String name = front.username() + "  +" + (members.size() - 1);
        String key = name + (front.own() ? "/own" : "") + (selected ? "/selected" : "");
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = balloonBitmap(name, front.own(), selected, Math.min(2, members.size() - 1), true);
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    // The member named on the stack: the selected one, else the own phone, else the first
    private MarkerData stackFront(ArrayList<MarkerData> members) {
        MarkerData front = members.get(0);
        for (MarkerData member : members) {
            if (member.unique_id().equals(selectedUniqueId)) { return member; }
            if (member.own()) { front = member; }
        }
        return front;
    }

    // Spread the ring members around the dot, each with a thin polyline back
    // to its real place.
    private void drawRing(Point[] tips, boolean[] inRing) {
        Projection projection = mMap.getProjection();
        Point center = projection.toScreenLocation(ringPlace);

        // Indices of the markers whose ids are in the ring, sorted by the angle of their real tip
        // around the centre.
        ArrayList<Integer> ring = new ArrayList<>();
        for (int i = 0; i < markersData.size() && i < tips.length; i++) {
            if (ringIds.contains(markersData.get(i).unique_id())) { ring.add(i); }
        }
        // Around the dot in angle order, so the lines don't tangle up
        ring.sort((a, b) -> Double.compare(
                Math.atan2(tips[a].y - center.y, tips[a].x - center.x),
                Math.atan2(tips[b].y - center.y, tips[b].x - center.x)));

        int n = ring.size();
        Bitmap[] badge = new Bitmap[n];
        int maxWidth = 0, maxHeight = 0;
        for (int i = 0; i < n; i++) {
            MarkerData data = markersData.get(ring.get(i));
            badge[i] = balloonBitmap(data.username(), data.own(),
                    data.unique_id().equals(selectedUniqueId), 0, false);
            maxWidth = Math.max(maxWidth, badge[i].getWidth());
            maxHeight = Math.max(maxHeight, badge[i].getHeight());
        }
        // The circumference must leave room for the widest balloon on it.
        float between = Math.max(maxWidth, maxHeight * 2.2f) + dp(6);
        // On a regular n-gon the chord between neighbours is 2r·sin(π/n), so r = between / (2
        // sin(π/n)), and never below dp(56). For example, 4 members and 100 px give 100 / 1.414 ≈
        // 70.7 px. n is treated as at least 2 to avoid dividing by sin(π).
        float radius = Math.max(dp(56),
                between / (2f * (float) Math.sin(Math.PI / Math.max(n, 2))));

        // The ring starts in the direction of the first member, straight up
        // when it sits on the dot.
        double start = Math.atan2(
                tips[ring.get(0)].y - center.y, tips[ring.get(0)].x - center.x);
        if (tips[ring.get(0)].equals(center)) { start = -Math.PI / 2; }

        ringDot = mMap.addMarker(new MarkerOptions()
                .position(ringPlace)
                .anchor(0.5f, 0.5f)
                .zIndex(Z_BASE + 3)
                .icon(dotIcon()));

        int lineColor = ContextCompat.getColor(requireContext(), R.color.kt_outline);
        for (int i = 0; i < n; i++) {
            int index = ring.get(i);
            MarkerData data = markersData.get(index);
            // Evenly spaced from the start angle. Screen y grows downwards, so a growing angle
            // goes clockwise on screen.
            double angle = start + (2 * Math.PI * i) / n;
            float x = center.x + radius * (float) Math.cos(angle);
            float y = center.y + radius * (float) Math.sin(angle);
            LatLng real = new LatLng(data.latitude(), data.longitude());
            LatLng spot = projection.fromScreenLocation(new Point(Math.round(x), Math.round(y)));
            ringLines.add(mMap.addPolyline(new PolylineOptions()
                    .add(real, spot)
                    .width(dp(1.5f))
                    .color(lineColor)));
            data.balloonWidth = badge[i].getWidth();
            data.balloonHeight = badge[i].getHeight();
            data.spread = true;
            Marker marker = markers.get(index);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(badge[i]));
            // Ring badges have no tip, but the marker's anchor is at its bottom centre. Setting
            // the position half a badge lower puts the badge's centre on the ring point.
            marker.setPosition(projection.fromScreenLocation(
                    new Point(Math.round(x), Math.round(y + badge[i].getHeight() / 2f))));
            marker.setZIndex(Z_BASE + (data.unique_id().equals(selectedUniqueId) ? 5 : 4));
            marker.setVisible(true);
            inRing[index] = true;
        }
    }

    /**
     * Decides whether to zoom or to spread. metersApart is the largest ground distance between any
     * two members. projectedScale is how far the members' screen extent, plus one balloon, could
     * grow before filling the free area. For example, members 100 px apart with 150 px balloons
     * need 250 px; with 1000 px free the scale is 4.
     */
    private void openStack(Stack stack) {
        View view = getView();
        if (mMap == null || view == null) { return; }
        Projection projection = mMap.getProjection();
        // The screen extent of the members and their balloons, and their
        // largest distance apart on the ground
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        float metersApart = 0;
        float[] results = new float[1];
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int widestBalloon = 0, tallestBalloon = 0;
        for (MarkerData member : stack.members) {
            LatLng position = new LatLng(member.latitude(), member.longitude());
            bounds.include(position);
            Point point = projection.toScreenLocation(position);
            minX = Math.min(minX, point.x); maxX = Math.max(maxX, point.x);
            minY = Math.min(minY, point.y); maxY = Math.max(maxY, point.y);
            widestBalloon = Math.max(widestBalloon, member.balloonWidth);
            tallestBalloon = Math.max(tallestBalloon, member.balloonHeight);
            for (MarkerData other : stack.members) {
                Location.distanceBetween(member.latitude(), member.longitude(),
                        other.latitude(), other.longitude(), results);
                metersApart = Math.max(metersApart, results[0]);
            }
        }
        int padding = dp(16);
        View mapContainer = view.findViewById(R.id.mapContainer);
        int freeWidth = mapContainer.getWidth() - padding * 2;
        // The free height leaves out the top inset and the covered bottom, so the result matches
        // what the user can actually see.
        int freeHeight = mapContainer.getHeight() - topInset - visibleBottom() - padding * 2;
        double projectedScale = Math.min(
                freeWidth / (double) Math.max(1, maxX - minX + widestBalloon),
                freeHeight / (double) Math.max(1, maxY - minY + tallestBalloon));

        // Far enough apart and room to zoom at least twofold : zoom in to
        // separate them.
        boolean unfittable = metersApart > RING_UP_TO_METERS && projectedScale >= 2;
        if (unfittable) {
            closeRing();
            try {
                // The padding keeps the outermost balloons, which stand above their points, inside
                // the view after the zoom.
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    bounds.build(), Math.max(widestBalloon / 2, tallestBalloon) + dp(16)));
            } catch (IllegalStateException e) {
                // A map view which is not laid out yet throws
                Log.e("kelesh-tracker", "cannot fit the stack: " + e.getMessage());
            }
            return;
        }

        // Otherwise spread them out to tap the exact target.
        ringIds.clear();
        for (MarkerData member : stack.members) { ringIds.add(member.unique_id()); }
        ringPlace = stack.marker.getPosition();
        ringZoom = mMap.getCameraPosition().zoom;
        clusterMarkers();
        showRing();
    }

    /**
     * Does nothing when no ring is open, which keeps map clicks from re-clustering for nothing.
     */
    private void closeRing() {
        if (ringPlace == null) { return; }

        ringPlace = null;
        ringIds.clear();
        clusterMarkers();
    }

    // Scroll the camera so that the whole spread ring is on the screen
    private void showRing() {
        View view = getView();
        if (mMap == null || view == null || ringPlace == null) { return; }
        Projection projection = mMap.getProjection();
        // Holds min x, max x, min y and max y of the spread balloons. A balloon extends upwards
        // from its position, because its marker is anchored at the bottom.
        float[] bounds = new float[] {
            Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
        };
        for (int i = 0; i < markers.size() && i < markersData.size(); i++) {
            MarkerData data = markersData.get(i);
            if (!data.spread) { continue; }
            Point point = projection.toScreenLocation(markers.get(i).getPosition());
            bounds[0] = Math.min(bounds[0], point.x - data.balloonWidth / 2f);
            bounds[1] = Math.max(bounds[1], point.x + data.balloonWidth / 2f);
            bounds[2] = Math.min(bounds[2], point.y - data.balloonHeight);
            bounds[3] = Math.max(bounds[3], point.y);
        }
        // No spread marker was found, so the bounds are still inverted and there is nothing to
        // show.
        if (bounds[0] > bounds[1]) { return; }

        View mapContainer = view.findViewById(R.id.mapContainer);
        int margin = dp(8);
        float shiftX = 0, shiftY = 0;
        // The scroll equals the overshoot past the margin. For example, a left edge at -30 with a
        // margin of 22 gives shiftX = -52, which scrolls the view left.
        if (bounds[0] < margin) {
            shiftX = bounds[0] - margin;
        } else if (bounds[1] > mapContainer.getWidth() - margin) {
            shiftX = bounds[1] - (mapContainer.getWidth() - margin);
        }
        if (bounds[2] < topInset + margin) {
            shiftY = bounds[2] - (topInset + margin);
        } else if (bounds[3] > mapContainer.getHeight() - visibleBottom() - margin) {
            shiftY = bounds[3] - (mapContainer.getHeight() - visibleBottom() - margin);
        }
        if (shiftX != 0 || shiftY != 0) {
            mMap.animateCamera(CameraUpdateFactory.scrollBy(shiftX, shiftY));
        }
    }

    // The height covered at the bottom: the person panel when shown, else the inset
    private int visibleBottom() {
        // Unlike applyInsets, the here panel is not counted, since it is closed whenever a person
        // is chosen.
        return personPanel != null && personPanel.getVisibility() == View.VISIBLE
            ? personPanel.getHeight() : bottomInset;
    }

    // Taps are matched to balloons here, because the balloons overlap each other.
    private boolean onMapTap(float x, float y) {
        // The return value tells the caller whether the tap was taken. If it was not, the map goes
        // on to handle it, which ends up in the map click listener.
        if (mMap == null) { return false; }
        Projection projection = mMap.getProjection();
        float reach = dp(8); // How far from a balloon a tap still hits, in pixels
        float bestDistance = Float.MAX_VALUE;
        int bestPriority = -1;
        Object target = null;

        for (int i = 0; i < markers.size() && i < markersData.size(); i++) {
            Marker marker = markers.get(i);
            if (!marker.isVisible()) { continue; }
            MarkerData data = markersData.get(i);
            // The hit rectangle is rebuilt from the marker's tip and its stored balloon size:
            // centred horizontally and extending upwards.
            Point tip = projection.toScreenLocation(marker.getPosition());
            float distance = distanceToRect(x, y,
                    tip.x - data.balloonWidth / 2f, tip.y - data.balloonHeight,
                    tip.x + data.balloonWidth / 2f, tip.y);
            // On a tie a ring member wins, then the selected, then the own one
            int priority = data.spread ? 4
                    : data.unique_id().equals(selectedUniqueId) ? 3 : data.own() ? 1 : 0;
            if (isBetterHit(distance, priority, bestDistance, bestPriority, reach)) {
                bestDistance = distance;
                bestPriority = priority;
                target = data;
            }
        }
        for (Stack stack : stacks) {
            Point tip = projection.toScreenLocation(stack.marker.getPosition());
            // anchorX gives the tip's fraction of the width, so left = tip.x - anchorX·width.
            float left = tip.x - stack.anchorX * stack.width;
            float distance = distanceToRect(x, y,
                    left, tip.y - stack.height, left + stack.width, tip.y);
            // Stacks rank 2: above the own phone (1) and others (0), below the selected member (3)
            // and ring members (4).
            if (isBetterHit(distance, 2, bestDistance, bestPriority, reach)) {
                bestDistance = distance;
                bestPriority = 2;
                target = stack;
            }
        }
        if (ringDot != null) {
            Point dot = projection.toScreenLocation(ringDot.getPosition());
            float distance = distanceToRect(x, y,
                    dot.x - dp(5), dot.y - dp(5), dot.x + dp(5), dot.y + dp(5));
            // The dot is checked last, so the best distance and priority no longer need updating.
            if (isBetterHit(distance, 4, bestDistance, bestPriority, reach)) { target = ringDot; }
        }
        if (target == null) {
            return false;
        }
        // Any hit closes the here panel first.
        hideHere();
        if (target == ringDot) { // A tap on the dot closes the ring
            closeRing();
        } else if (target instanceof Stack) {
            openStack((Stack) target);
        } else {
            MarkerData selected = (MarkerData) target;
            // A tap on the member already shown closes the card; a tap on any other member shows
            // theirs.
            if (selected.unique_id().equals(selectedUniqueId)) {
                hidePerson();
            } else {
                selectPerson(selected);
            }
        }
        return true;
    }

    /**
     * Zero inside the rectangle. Outside it is the Euclidean gap, for example 10 px to the left
     * and 5 px below gives √125 ≈ 11.2.
     */
    private static float distanceToRect(float x, float y,
                                        float left, float top, float right, float bottom) {
        float dx = Math.max(0, Math.max(left - x, x - right));
        float dy = Math.max(0, Math.max(top - y, y - bottom));
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Within reach, a hit inside beats one beside; two hits inside go by
    // priority, two beside by distance.
    private static boolean isBetterHit(float distance, int priority,
                                       float bestDistance, int bestPriority, float reach) {
        // With a reach of 22 px, for example: a hit at distance 0 beats one at 5. Two hits at 0 go
        // by priority, and 5 beats 9.
        if (distance > reach) { return false; }
        boolean inside = distance == 0;
        if (inside != (bestDistance == 0)) { return inside; }
        if (inside) { return priority > bestPriority; }
        return distance < bestDistance;
    }

    private static int rootOf(int[] parent, int i) {
        // No path compression; with the small marker counts here, the chains stay short.
        while (parent[i] != i) { i = parent[i]; }

        return i;
    }

    // Two balloons cover each other if their rectangles overlap
    private static boolean balloonsCover(MarkerData a, float ax, float ay, MarkerData b, float bx, float by, int gap) {
        return rectsCover(ax, ay, a.balloonWidth, a.balloonHeight, bx, by, b.balloonWidth, b.balloonHeight, gap);
    }

    private static boolean rectsCover(float ax, float ay, int awidth, int aheight,
                                      float bx, float by, int bwidth, int bheight, int gap) {
        // Horizontally the centres must be closer than half the summed widths plus the gap; widths
        // of 100 and 80 with a gap of 11, for example, allow up to 101 px. Vertically each
        // rectangle extends up from its y by its height, and the two overlap within the gap.
        return Math.abs(ax - bx) < (awidth + bwidth) / 2f + gap
                && ay - aheight < by + gap
                && by - bheight < ay + gap;
    }

    private BitmapDescriptor dotIcon() {
        if (dotIcon == null) {
            int size = dp(10);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Filling the full circle and then a circle dp(2) smaller in the second colour leaves
            // a 2 dp rim.
            paint.setColor(ContextCompat.getColor(requireContext(), R.color.kt_surface_container_lowest));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(ContextCompat.getColor(requireContext(), R.color.kt_on_surface_variant));
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - dp(2), paint);
            dotIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return dotIcon;
    }

    private BitmapDescriptor checkpointIcon() {
        if (checkpointIcon == null) {
            int width = dp(26);
            int height = dp(34);
            // A post dp(3) wide down the full height, with a triangular flag at the top drawn
            // filled and then outlined. drawMapNotes anchors it at x 0.1, so the post stands on
            // the note's position.
            int post = dp(3);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xFF0B3C7A); // Fixed colors, the bitmap is not themed
            canvas.drawRect(0, 0, post, height, paint);
            Path flag = new Path();
            flag.moveTo(post, 0);
            flag.lineTo(width, dp(8));
            flag.lineTo(post, dp(16));
            flag.close();
            paint.setColor(0xFF1E6FD9);
            canvas.drawPath(flag, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0xFF0B3C7A);
            canvas.drawPath(flag, paint);
            checkpointIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        }
        return checkpointIcon;
    }

    // Bring the selected user's marker on the screen if it is not
    private void keepVisible(LatLng position) {
        // applyInsets runs first so the panel height used below is current. The balloon's top is
        // tested against the top inset, since balloons extend above their point.
        if (mMap == null || getView() == null) { return; }
        applyInsets();
        Point point = mMap.getProjection().toScreenLocation(position);
        View mapContainer = getView().findViewById(R.id.mapContainer);
        int bottomInset = personPanel.getVisibility() == View.VISIBLE
                ? personPanel.getHeight() : this.bottomInset;
        if (point.y - balloonHeight < topInset
                || point.y > mapContainer.getHeight() - bottomInset
                || point.x < 0 || point.x > mapContainer.getWidth()) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    /**
     * Rebuilt in full with each locations response, like drawMarkers. A JSON error part way keeps
     * the notes already added.
     */
    public void drawMapNotes(JSONObject result) {
        // Remove all previous markers
        for (int i = 0; i < mapNotes.size(); i++) {
            mapNotes.get(i).remove();
        }
        mapNotes.clear();
        mapNotesData.clear();

        // Add markers to the map
        try {
            JSONArray marker_data = result.getJSONArray("map_note_data");
            for (int i = 0; i < marker_data.length(); i++) {
                JSONObject current_object = marker_data.getJSONObject(i);
                MapNoteData data = new MapNoteData(current_object, my_unique_id);
                MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(data.latitude, data.longitude))
                    .title(data.title)
                    .snippet(data.text);
                if (data.isCheckpoint()) {
                    markerOptions.icon(checkpointIcon()).anchor(0.1f, 1.0f);
                } else {
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_note));
                }
                Marker mark = mMap.addMarker(markerOptions);
                data.markerHashCode = mark.hashCode();
                mapNotes.add(mark);
                mapNotesData.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Whichever of drawMarkers and drawMapNotes runs first does the framing, and only the
        // markers' positions are framed.
        if (!map_init){
            cameraToMarkerBounds();
            map_init = true;
        }
    }

    /**
     * The bounds box is shrunk by half a balloon plus an offset on each side, by the top inset and
     * by the covered bottom, which is taken from the buttons' margin minus its dp(16). When the
     * view has no usable size yet, it falls back to plain padding. The markers.size() check avoids
     * building bounds with nothing included.
     */
    private void cameraToMarkerBounds() {
        if (mMap == null) {
            return;
        }

        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        for (int i=0; i< markersData.size(); i++) {
            bounds.include(new LatLng(markersData.get(i).latitude(), markersData.get(i).longitude()));
        }

        if (markers.size() >= 1) {
            int offset = dp(12);

            View view = getView() == null ? null : getView().findViewById(R.id.mapContainer);
            int bottomInset = mapButtons == null ? 0
                : ((FrameLayout.LayoutParams) mapButtons.getLayoutParams()).bottomMargin - dp(16);
            int newWidth = view == null ? 0 : view.getWidth() - (balloonWidth / 2 + offset) * 2;
            int newHeight = view == null ? 0 : view.getHeight() - topInset - bottomInset - balloonHeight - offset * 2;
            if (newWidth > 0 && newHeight > 0) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), newWidth, newHeight, 0));
            } else { // No usable size for the map view yet
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), offset));
            }
        }
    }

    private boolean cameraToOwnMarker() {
        if (mMap == null) {
            return false;
        }

        for (int i=0; i<markersData.size(); i++) {
            if (markersData.get(i).own()) {
                // Two levels closer, kept within 14 to 17. For example, 10 gives 14, 13 gives 15
                // and 16 gives 17.
                float target_zoom = Math.max(14, Math.min(17, mMap.getCameraPosition().zoom + 2));

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(markersData.get(i).latitude(), markersData.get(i).longitude()), target_zoom)
                );
                return true;
            }
        }
        // Returning false keeps the location button from switching to "show all".
        Log.e("kelesh-tracker", "couldn't find own marker");
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Only notes marked deletable ask for confirmation; a click on any other info window does
        // nothing.
        for (MapNoteData data : mapNotesData) {
            if (data.markerHashCode == marker.hashCode() && data.deletable) {
                new MaterialAlertDialogBuilder(requireContext())
                        .setTitle(data.title)
                        .setMessage(R.string.map_note_delete_confirm)
                        .setPositiveButton(R.string.map_note_delete, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The deletion's answer reaches OnCallComplete, which reloads the
                                // locations.
                                apiClient.deleteMapNote(TrackerMapFragment.this, my_unique_id, data.id);
                            }
                        })
                        .setNegativeButton(R.string.close, null)
                        .show();
                break;
            }
        }
    }

    /**
     * A member balloon: a single balloon with a tip and no copies behind it.
     */
    private Bitmap textAsBitmap(String text, boolean own, boolean selected) {
        return balloonBitmap(text, own, selected, 0, true);
    }

    // A rounded label, optionally with a tip at the bottom center, and with
    // stride copies stacked behind it.
    private Bitmap balloonBitmap(String text, boolean own, boolean selected,
                                 int stride, boolean tip) {
        // Colours go by priority: selected first, then own, then anyone else. The selected balloon
        // also gets a thicker outline and larger, bold text.
        int fill = ContextCompat.getColor(requireContext(), selected ? R.color.kt_inverse_surface
                : own ? R.color.kt_primary : R.color.kt_tertiary_container);
        int textColor = ContextCompat.getColor(requireContext(), selected ? R.color.kt_inverse_on_surface
                : own ? R.color.kt_on_primary : R.color.kt_on_tertiary_container);
        int outline = ContextCompat.getColor(requireContext(), selected ? R.color.kt_surface : R.color.kt_outline_variant);
        float outlineWidth = selected ? dp(4) : dp(1);

        Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                selected ? 15 : 14, getResources().getDisplayMetrics()));
        txtPaint.setTypeface(Typeface.create("sans-serif-medium", selected ? Typeface.BOLD : Typeface.NORMAL));
        txtPaint.setColor(textColor);

        float textBaseline = -txtPaint.ascent(); // ascent() is negative
        // The text box is the measured text width and ascent plus descent, rounded to whole
        // pixels; a null text measures as empty.
        int width = (int) (txtPaint.measureText(text == null ? "" : text) + 0.5f);
        int height = (int) (txtPaint.descent() + textBaseline + 0.5f);

        int padding = dp(selected ? 13 : 12);
        int padV = dp(selected ? 7 : 6);
        int tail = dp(selected ? 8 : 7);
        int tailWidth = dp(selected ? 13 : 12);
        // Room for half the outline around the shape
        float inset = outlineWidth / 2f + 1;
        float boxWidth = width + padding * 2;
        float boxHeight = height + padV * 2;
        int shift = stride * dp(4);
        // The bitmap adds the outline inset on each side and the copies' shift to the right and
        // upwards. The tip's height is added only when there is a tip.
        int bitmapWidth = (int) Math.ceil(boxWidth + inset * 2) + shift;
        int bitmapHeight = (int) Math.ceil((tip ? tail : 0) + boxHeight + inset * 2) + shift;

        float left = inset;
        // The front balloon is pushed down by the shift, so that copies drawn up and to the right
        // still fit in the bitmap.
        float top = shift + inset;
        RectF rect = new RectF(left, top, left + boxWidth, top + boxHeight);
        Path balloon = new Path();
        float radius = boxHeight / 2;
        balloon.addRoundRect(rect, radius, radius, Path.Direction.CW);
        if (tip) {
            // The tip is merged into the rounded rectangle and reaches the bitmap bottom
            Path tailPath = new Path();
            float mid = rect.centerX();
            // The tail starts one pixel inside the box, so the union leaves no seam between them.
            tailPath.moveTo(mid - tailWidth / 2f, rect.bottom - 1);
            tailPath.lineTo(mid, bitmapHeight - inset);
            tailPath.lineTo(mid + tailWidth / 2f, rect.bottom - 1);
            tailPath.close();
            balloon.op(tailPath, Path.Op.UNION);
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fill);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeWidth(outlineWidth);
        strokePaint.setColor(outline);

        // Copies behind the front balloon of a stack
        for (int drop = stride; drop > 0; drop--) {
            RectF slice = new RectF(rect);
            slice.offset(drop * dp(4), -drop * dp(4));
            canvas.drawRoundRect(slice, radius, radius, fillPaint);
            canvas.drawRoundRect(slice, radius, radius, strokePaint);
        }
        // The selected one draws its outline under the fill
        if (selected) {
            // Drawn under the fill, only the outer half of the 4 dp outline shows, which makes a
            // halo around the selected balloon.
            canvas.drawPath(balloon, strokePaint);
            canvas.drawPath(balloon, fillPaint);
        } else {
            canvas.drawPath(balloon, fillPaint);
            canvas.drawPath(balloon, strokePaint);
        }

        canvas.drawText(text == null ? "" : text,
                left + padding, top + padV + textBaseline, txtPaint);

        return bitmap;
    }

    @Override
    public void onMarkerDragStart(@NonNull Marker marker) { }

    @Override
    public void onMarkerDrag(@NonNull Marker marker) { }

    @Override
    public void onMarkerDragEnd(@NonNull Marker marker) {
        // Only the pin reacts to a drag: its panel is reopened at the new position.
        if (marker.equals(lockLocationMarker)) { showHere(marker.getPosition()); }
    }

    private void applyMapType() {
        MapLook.apply(requireContext(), mMap, mapAttribution);
    }

    /**
     * The stored type's index is checked in the list, or -1 when it is not in the values, which
     * leaves no item checked. A choice is saved, applied at once when the map exists, and closes
     * the dialog.
     */
    private void chooseMapType() {
        String[] values = getResources().getStringArray(R.array.map_type_values);
        String[] names = getResources().getStringArray(R.array.map_type_names);
        String chosen = sharedPrefs.getString("map_type",
                getString(R.string.default_map_type));
        int checked = Arrays.asList(values).indexOf(chosen);

        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.map_type)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    sharedPrefs.edit().putString("map_type", values[which]).apply();
                    if (mMap != null) { applyMapType(); }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on mMap is set, so API results are drawn instead of dropped.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.setOnInfoWindowClickListener(this);
        mMap.setInfoWindowAdapter(new MyInfoWindowAdapter(getLayoutInflater()));
        applyMapType();
        applyInsets();

        // Frame the markers if that has not happened yet
        if (!map_init && !markers.isEmpty()) { cameraToMarkerBounds(); }

        mMap.setOnMarkerDragListener(this);
        mMap.setOnCameraMoveStartedListener(reason -> {
            // A user gesture cancels the pending "show all"
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && fitNext) {
                setFitNext(false);
            }
        });
        // Screen positions change after every camera move, so the stacks are worked out again once
        // it stops.
        mMap.setOnCameraIdleListener(this::clusterMarkers);
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                dropPin(latLng);
                showHere(latLng);
            }
        });
        // A tap that no balloon took closes everything that is open.
        mMap.setOnMapClickListener(latLng ->{
            hidePerson();
            hideHere();
            closeRing();
        });
        // Taps on the container are first offered to onMapTap, because overlapping balloons make
        // the map's own marker hit testing unreliable here.
        if (getView() != null) {
            ((MapTouchFrame) getView().findViewById(R.id.mapContainer)).onTap = TrackerMapFragment.this::onMapTap;
        }
        // Pins, stacks, the ring dot and people are handled here; other markers toggle their info window
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(@NonNull Marker targetMarker) {
                if (targetMarker.equals(lockLocationMarker)) {
                    showHere(targetMarker.getPosition());
                    return true;
                }
                // A stack opens up so the user can tap the exact one
                for (Stack stack : stacks) {
                    if (stack.marker.equals(targetMarker)) {
                        openStack(stack);
                        return true;
                    }
                }
                if (targetMarker.equals(ringDot)) {
                    closeRing();
                    return true;
                }
                // Matched by the hash code stored when the marker was added.
                for (MarkerData data : markersData) {
                    if (data.markerHashCode == targetMarker.hashCode()) {
                        if (data.unique_id().equals(selectedUniqueId)) {
                            hidePerson();
                        } else {
                            selectPerson(data);
                        }
                        return true;
                    }
                }
                // Returning true everywhere stops the map's default reaction, so the camera does
                // not move when a marker is clicked.
                if (targetMarker.isInfoWindowShown()) {
                    targetMarker.hideInfoWindow();
                } else {
                    targetMarker.showInfoWindow();
                }
                return true;
            }
        });
    }

    // Info window contents of the map notes
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final LayoutInflater layoutInflater;

        public MyInfoWindowAdapter(LayoutInflater layoutInflater) {
            this.layoutInflater = layoutInflater;
        }

        @Nullable
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            return null;
        }

        @Nullable
        @Override
        public View getInfoContents(@NonNull Marker marker) {
            // Inflated without a parent, because the map renders the returned view itself.
            @SuppressLint("InflateParams") View view = layoutInflater.inflate(R.layout.map_info_window_contents, null);

            TextView title = view.findViewById(R.id.title);
            TextView line1 = view.findViewById(R.id.line1);
            TextView line2 = view.findViewById(R.id.line2);
            TextView line3 = view.findViewById(R.id.line3);
            TextView line4 = view.findViewById(R.id.line4);
            ImageView image = view.findViewById(R.id.imageView);
            image.setVisibility(View.GONE);

            for (int i = 0; i< mapNotesData.size(); i++) {
                // Matched by hash code. A marker that matches no note shows the empty layout, with
                // the image hidden.
                if (mapNotesData.get(i).markerHashCode == marker.hashCode()) {
                    title.setText(mapNotesData.get(i).title);
                    line1.setText(mapNotesData.get(i).text);
                    line2.setText("from: " + mapNotesData.get(i).owner);
                    // An empty group means the note is for everyone, and a checkpoint puts its
                    // label first.
                    String group_text = getString(R.string.map_note_group, mapNotesData.get(i).group.isEmpty()
                            ? getString(R.string.map_note_for_everyone) : mapNotesData.get(i).group);
                    if (mapNotesData.get(i).isCheckpoint()) {
                        group_text = getString(R.string.checkpoint) + " · " + group_text;
                    }
                    line3.setText(group_text);
                    line3.setVisibility(View.VISIBLE);
                    // The fourth line is shown only on deletable notes, whose info window click
                    // leads to deletion.
                    line4.setVisibility(mapNotesData.get(i).deletable ? View.VISIBLE : View.GONE);
                }
            }

            return view;
        }
    }
}
