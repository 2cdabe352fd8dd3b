// Stand-in for the Places SDK: searches and fetches the named places listed in places.tsv on the class path.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PlacesClient {
    private static final class Entry {
        String id, name, address;
        LatLng latLng;
    }

    private static List<Entry> places;
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    // One place a line: id, name, address, latitude, longitude, tab separated; '#' starts a comment line.
    private static synchronized List<Entry> places() {
        if (places == null) {
            List<Entry> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(PlacesClient.class.getClassLoader()
                    .getResourceAsStream("com/google/android/libraries/places/api/places.tsv"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.isEmpty() || line.startsWith("#")) { continue; }
                    String[] f = line.split("\t");
                    Entry e = new Entry();
                    e.id = f[0];
                    e.name = f[1];
                    e.address = f[2];
                    e.latLng = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
                    list.add(e);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            places = list;
        }
        return places;
    }

    // -1: no match; 0: a word of the name starts with the query, 2: only inside a word; +1 outside the bias.
    private static int rank(Entry place, String query, RectangularBounds bias) {
        String name = place.name.toLowerCase(Locale.ROOT);
        int at = name.indexOf(query);
        if (at < 0) { return -1; }
        int rank = 2;
        for (; at >= 0; at = name.indexOf(query, at + 1)) {
            if (at == 0 || !Character.isLetterOrDigit(name.charAt(at - 1))) {
                rank = 0;
                break;
            }
        }
        if (bias != null && !bias.contains(place.latLng.latitude, place.latLng.longitude)) { rank++; }
        return rank;
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        // like the real client, a search needs the network
        NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            // This is a plain IOException, while the Places SDK fails with an ApiException
            // carrying a status code, so a check for ApiException misses this one.
            return Tasks.forException(new IOException("Network error: no connection"));
        }
        String query = request.query.toLowerCase(Locale.ROOT);
        List<Entry> found = new ArrayList<>();
        // Only place names are matched, by plain substring, while the Places SDK also matches
        // addresses.
        for (Entry place : places()) {
            if (rank(place, query, request.locationBias) >= 0) { found.add(place); }
        }
        Collections.sort(found, (a, b) -> Integer.compare(
                rank(a, query, request.locationBias), rank(b, query, request.locationBias)));
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (Entry place : found) {
            predictions.add(new AutocompletePrediction(place.id, place.name, place.address));
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Entry place : places()) {
            if (place.id.equals(request.placeId)) {
                return Tasks.forResult(new FetchPlaceResponse(new Place(
                        request.fields.contains(Place.Field.NAME) ? place.name : null,
                        request.fields.contains(Place.Field.ADDRESS) ? place.address : null,
                        request.fields.contains(Place.Field.LAT_LNG) ? place.latLng : null)));
            }
        }
        // This is a plain Exception, where the Places SDK gives an ApiException with status
        // NOT_FOUND; the SDK also needs the network to fetch, but no connection is checked here.
        return Tasks.forException(new Exception("NOT_FOUND: no place with id " + request.placeId));
    }
}
