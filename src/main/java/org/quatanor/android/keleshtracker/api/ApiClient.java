/*
 * Sends each tracker request as a form POST to one API endpoint and hands the parsed JSON reply to
 * an ApiCallbacks object. Every request method fills a parameter map whose "action" entry selects
 * the server operation, tags it with an API_CALL_* code and starts a new makeApiCall task. The
 * task adds the stored session cookie and posts through JSONPostParser on a worker thread. Back on
 * the main thread it checks the reply's "status" and calls OnCallComplete or OnCallFailed with
 * that code. After each accepted reply, the session id is refreshed from the shared cookie store.
 */
package org.quatanor.android.keleshtracker.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import org.quatanor.android.keleshtracker.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * The endpoint comes from the "kelesh.api_url" system property when it is set, else from the
     * built-in default; every request below posts to it.
     */
    private static final String API_URL = System.getProperty("kelesh.api_url", "https://location-service.example/api/v2");
    /**
     * These codes are passed back through ApiCallbacks, so one callback object shared by several
     * requests can tell which request finished; each request method sends exactly one code.
     */
    public static final int API_CALL_SAVE_LOCATION = 1;
    public static final int API_CALL_GET_LOCATIONS = 2;
    public static final int API_CALL_GET_TRACK = 3;
    public static final int API_CALL_GROUP_CREATE = 4;
    public static final int API_CALL_GROUPS_LIST = 5;
    public static final int API_CALL_GROUP_LEAVE = 6;
    public static final int API_CALL_GROUP_JOIN = 7;
    public static final int API_CALL_GROUP_GET = 8;
    public static final int API_CALL_GROUP_SAVE = 9;
    public static final int API_CALL_GCM_REGISTER = 10;
    public static final int API_CALL_EXPORT_TRACK = 11;
    public static final int API_CALL_SAVE_MAP_NOTE = 12;
    public static final int API_CALL_CLEAR_TRACK = 13;
    public static final int API_CALL_PAIR_DEVICE = 14;
    public static final int API_CALL_GET_PAIRING = 15;
    public static final int API_CALL_UNPAIR_DEVICE = 16;
    public static final int API_CALL_TEST_PUSH = 17;
    public static final int API_CALL_DELETE_MAP_NOTE = 18;
    public static final int API_CALL_SET_RETENTION = 19;
    public static final int API_CALL_SET_TRACKING = 20;

    /**
     * The process-wide default cookie store, chosen in the constructor; it is read before each
     * request to seed the session cookie and after each accepted reply to pick up a new one.
     */
    private CookieManager cookieManager;

    /**
     * Sent as the "session_id" cookie; it starts as the "session" preference (empty string when
     * absent) and changes only after an accepted reply carries a different value.
     */
    private String session_id = null;

    private final SharedPreferences sharedPrefs;

    /**
     * Pairs a JSON reply with the wall-clock time, in milliseconds, at which it was stored.
     */
    private class CacheEntry {
        public CacheEntry(Long mtime, JSONObject value) {
            this.mtime = mtime;
            this.value = value;
        }
        Long mtime;
        JSONObject value;
    }

    /**
     * What makeApiCall needs: the target URL, the API_CALL_* code to report back, and the form
     * parameters.
     */
    private class ApiCallData {
        public ApiCallData(String url, int call, HashMap<String, String> params) {
            this.url = url;
            this.call = call;
            this.params = params;
        }

        private String url;
        private int call;
        private HashMap<String, String> params;
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so callbacks
     * always run on the main thread; each request needs a new instance because an AsyncTask
     * executes only once.
     */
    private class makeApiCall extends AsyncTask<ApiCallData, Void, JSONObject> {
        private int call;
        private String url;
        private HashMap<String, String> params;

        @Override
        protected JSONObject doInBackground(ApiCallData... calls) {

            // Only the first ApiCallData is used; the fields are kept so onPostExecute can report
            // the code and log the URL.
            this.url = calls[0].url;
            this.params = calls[0].params;
            this.call = calls[0].call;

            try {
                // Stores the current session id in the shared cookie store for the request's host
                // with path "/", so HttpURLConnection sends it with the POST; a malformed URL or
                // URI is only printed and the fetch still runs.
                HttpCookie cookie = new HttpCookie("session_id", session_id);
                String host = new URL(url).getHost();
                cookie.setDomain(host);
                cookie.setPath("/");
                cookieManager.getCookieStore().add(new URI(url), cookie);
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            }

            // Null here means the reply could not be fetched or parsed as JSON.
            return new JSONPostParser(context).fetch(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            // With no usable reply, failure is reported with this task's code.
            if (json == null) {
                Log.e("kelesh-tracker", "No result frop API");
                cbacks.OnCallFailed(call);
                return;
            }

            // A reply counts as success only when checkStatus accepts it; the caller is notified
            // first and the cookie store is scanned afterwards.
            if (checkStatus(url, json)) {
                cbacks.OnCallComplete(call, json);
                CacheEntry cacheEntry  = new CacheEntry(System.currentTimeMillis(), json);
                // Every cookie named "session_id" in the whole store is checked, whatever its
                // domain; a value that differs from the current one becomes the session and is
                // written to the "session" preference, so later clients start with it.
                for (int i = 0; i < cookieManager.getCookieStore().getCookies().size(); i++) {
                    HttpCookie cookie = cookieManager.getCookieStore().getCookies().get(i);
                    if (cookie.getName().equals("session_id")) {
                        String ses = cookie.getValue();
                        if (!ses.equals(session_id)) {
                            session_id = ses;
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putString("session", session_id);
                            editor.apply();
                        }
                    }
                }
            } else {
                cbacks.OnCallFailed(call);
            }


        }
    }

    /**
     * Accepts a reply only when its "status" field reads exactly "OK"; a missing field makes
     * getString throw, which lands in the catch. Every rejection is logged with the URL.
     */
    private boolean checkStatus(String url, JSONObject json) {
        try {
            String status = json.getString("status");
            if (status == null) {
                Log.e("kelesh-tracker", "Unsuccessfull call to " + url + ". No status.");
                return false;
            } else if(!status.equals("OK")) {
                Log.e("kelesh-tracker", "Unsuccessfull call to " + url + ". Status not OK.");
                return false;
            }

        } catch (JSONException e) {
            Log.e("kelesh-tracker", "Unsuccessfull call to " + url + ". Cannot parse status.");
            return false;
        }

        return true;
    }


    /**
     * Every request method overwrites this field, and it is read only when a reply arrives, so
     * with overlapping requests on one instance every reply goes to the callbacks set most
     * recently.
     */
    ApiCallbacks cbacks;
    Context context;


    /**
     * OnCallComplete gets the whole reply whose status was "OK"; OnCallFailed gets only the code,
     * whether the fetch, the parsing or the status check failed.
     */
    public interface ApiCallbacks {
        void OnCallComplete(int call, JSONObject result);
        void OnCallFailed(int call);
    }

    public ApiClient(Context context) {
        this.context = context;

        // A null context is only logged with the current stack trace; construction goes on.
        if (context == null) {
            Exception e = new Exception();
            Log.e("kelesh-tracker", Log.getStackTraceString(e));
        }

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.session_id = sharedPrefs.getString("session", "");

        // All ApiClients share the process-wide default CookieManager, which the first one
        // installs. HttpURLConnection in JSONPostParser uses that default for sending and storing
        // cookies.
        if (CookieHandler.getDefault() instanceof CookieManager)
            cookieManager = (CookieManager) CookieHandler.getDefault();
        else {
            cookieManager = new CookieManager();
            CookieHandler.setDefault(cookieManager);
        }
    }

    private void initCookieManager() {
    }

    /**
     * Uploads one location fix, tagged with the caller's identifiers and group id; locationHidden
     * is unboxed, so it must not be null.
     */
    public void saveLocation(
            ApiCallbacks callbacks,
            Location location,
            String uniqueID,
            String username,
            Boolean locationHidden,
            long groupId,
            String extra)
    {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",    "addLocation");
        params.put("ts",         String.valueOf(location.getTime()));
        params.put("latitude",   String.valueOf(location.getLatitude()));
        params.put("longitude",  String.valueOf(location.getLongitude()));
        // Longitude is sent under both the "longitude" and "longtitude" keys, with the same value.
        params.put("longtitude", String.valueOf(location.getLongitude()));
        // Accuracy, altitude, speed and bearing are sent only when the fix has them, so the key is
        // absent rather than zero.
        if (location.hasAccuracy())
            params.put("accuracy",   String.valueOf(location.getAccuracy()));
        if (location.hasAltitude())
            params.put("altitude",   String.valueOf(location.getAltitude()));
        if (location.hasSpeed())
            params.put("speed",      String.valueOf(location.getSpeed()));
        if (location.hasBearing())
            params.put("bearing",    String.valueOf(location.getBearing()));

        params.put("username",      username);
        params.put("unique_id",     uniqueID);
        params.put("location_hidden", locationHidden ? "1" : "0");
        params.put("id",            String.valueOf(groupId));
        params.put("extra",         extra);
        // Every upload also carries the current retention setting.
        params.put("retention_hours", retentionHours());

        ApiCallData data = new ApiCallData(API_URL, API_CALL_SAVE_LOCATION, params);

        new makeApiCall().execute(data);
    }

    /**
     * Returns the "location_retention" preference as a string, or the resource default when it was
     * never set.
     */
    private String retentionHours()
    {
        return sharedPrefs.getString(
                "location_retention", context.getString(R.string.default_location_retention));

    }

    /**
     * Sends the stored retention setting for this device's own id, separately from any location
     * upload.
     */
    public void setRetention(ApiCallbacks callbacks)
    {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",    "setRetention");
        params.put("unique_id",     ownUniqueId());
        params.put("retention_hours", retentionHours());

        ApiCallData data = new ApiCallData(API_URL, API_CALL_SET_RETENTION, params);
        new makeApiCall().execute(data);
    }

    /**
     * Fire-and-forget report: a fresh client on the application context with empty callbacks, so
     * no caller hears the result and no caller's callbacks are replaced.
     */
    public static void reportTracking(Context context, boolean enabled) {
        ApiClient client = new ApiClient(context.getApplicationContext());
        client.setTracking(enabled);
    }

    private void setTracking(boolean enabled) {
        // These no-op callbacks give onPostExecute something to call.
        cbacks = new ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject result) {
            }

            @Override
            public void OnCallFailed(int call) {
            }
        };

        final HashMap<String, String> params = new HashMap<>();
        params.put("action", "setTracking");
        params.put("unique_id", ownUniqueId());
        params.put("enabled", enabled ? "1" : "0");

        ApiCallData data = new ApiCallData(API_URL, API_CALL_SET_TRACKING, params);
        new makeApiCall().execute(data);
    }

    /**
     * Asks for a group's locations on behalf of this device's own id.
     */
    public void getLocations(ApiCallbacks callbacks, int group_id) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "getLocations");
        params.put("unique_id",     ownUniqueId());
        params.put("group_id",      String.valueOf(group_id));
        ApiCallData data = new ApiCallData(API_URL, API_CALL_GET_LOCATIONS, params);

        new makeApiCall().execute(data);
    }

    /**
     * unique_id names whose track is wanted, while "requester" is always this device's own id.
     */
    public void getTrack(ApiCallbacks callbacks, String unique_id, int group_id) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "getTrack");
        params.put("unique_id",     unique_id);

        params.put("requester",     ownUniqueId());
        params.put("group_id",      String.valueOf(group_id));
        ApiCallData data = new ApiCallData(API_URL, API_CALL_GET_TRACK, params);

        new makeApiCall().execute(data);

    }

    public void groupCreate(ApiCallbacks callbacks, String unique_id, String name, boolean anyoneCanInvite) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "groupCreate");
        params.put("unique_id",     unique_id);
        params.put("name",          name);
        // Booleans are sent as "1" or "0".
        params.put("anyoneCanInvite", anyoneCanInvite ? "1" : "0");

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GROUP_CREATE, params);

        new makeApiCall().execute(data);
    }

    public void groupLeave(ApiCallbacks callbacks, String unique_id, int group_id) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "groupLeave");
        params.put("unique_id",     unique_id);
        params.put("group_id",      String.valueOf(group_id));

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GROUP_LEAVE, params);

        new makeApiCall().execute(data);

    }

    public void getGroups(ApiCallbacks callbacks, String unique_id) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "groupsList");
        params.put("unique_id",     unique_id);

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GROUPS_LIST, params);

        new makeApiCall().execute(data);

    }

    public void groupJoin(ApiCallbacks callbacks, String unique_id, int group_id, String invite) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "groupJoin");
        params.put("unique_id",     unique_id);
        params.put("group_id",      String.valueOf(group_id));
        // A null invite is sent as an empty "invite" value, whereas the groupGet overload below
        // leaves the key out.
        params.put("invite",        invite == null ? "" : invite);

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GROUP_JOIN, params);

        new makeApiCall().execute(data);

    }

    /**
     * Same request, with no "invite" key sent.
     */
    public void groupGet(ApiCallbacks callbacks, String unique_id, int group_id) {
        groupGet(callbacks, unique_id, group_id, null);
    }
    public void groupGet(ApiCallbacks callbacks, String unique_id, int group_id, String invite) {

        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "groupGet");
        params.put("unique_id",     unique_id);
        params.put("group_id",      String.valueOf(group_id));
        if (invite != null)
            params.put("invite", invite);

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GROUP_GET, params);

        new makeApiCall().execute(data);

    }

    public void groupSave(ApiCallbacks callbacks, String unique_id, int group_id, String name, boolean anyoneCanInvite) {

        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "groupSave");
        params.put("unique_id",     unique_id);
        params.put("group_id",      String.valueOf(group_id));
        params.put("name",          name);
        params.put("anyoneCanInvite", anyoneCanInvite ? "1" : "0");

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GROUP_SAVE, params);

        new makeApiCall().execute(data);

    }

    public void GCMRegister(ApiCallbacks callbacks, String unique_id, String token) {

        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "GCMRegister");
        params.put("unique_id",     unique_id);
        params.put("token",         token);

        ApiCallData data = new ApiCallData(API_URL, API_CALL_GCM_REGISTER, params);

        new makeApiCall().execute(data);

    }

    /**
     * format and hours are sent as decimal strings, for example hours 24 becomes "24".
     */
    public void exportTrack(ApiCallbacks callbacks, String unique_id, int format, int hours)
    {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "exportTrack");
        params.put("unique_id",     unique_id);
        params.put("format",        String.valueOf(format));
        params.put("hours",         String.valueOf(hours));

        ApiCallData data = new ApiCallData(API_URL, API_CALL_EXPORT_TRACK, params);

        new makeApiCall().execute(data);

    }

    public void saveMapNote(
            ApiCallbacks callbacks,
            String unique_id,
            String type,
            String title,
            String text,
            int group_id,
            double latitude,
            double longitude,
            long expires) {

        cbacks = callbacks;
        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "saveMapNote");
        params.put("type",          type);
        params.put("unique_id",     unique_id);
        params.put("title",         title);
        params.put("text",          text);
        params.put("group_id",      String.valueOf(group_id));
        params.put("latitude",      String.valueOf(latitude));
        // Here longitude goes only under "longtitude", unlike saveLocation, which sends both keys;
        // expires is sent as a decimal long.
        params.put("longtitude",    String.valueOf(longitude));
        params.put("expires",       String.valueOf(expires));

        ApiCallData data = new ApiCallData(API_URL, API_CALL_SAVE_MAP_NOTE, params);

        new makeApiCall().execute(data);

    }

    public void deleteMapNote(
            ApiCallbacks callbacks,
            String unique_id,
            int note_id) {

        cbacks = callbacks;
        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "deleteMapNote");
        params.put("unique_id",     unique_id);
        // The note id travels under the "id" key.
        params.put("id",            String.valueOf(note_id));

        ApiCallData data = new ApiCallData(API_URL, API_CALL_DELETE_MAP_NOTE, params);

        new makeApiCall().execute(data);
    }

    public void trackClear(ApiCallbacks callbacks) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "clearTrack");
        // Always clears the track of this device's own id, not of a caller-supplied one.
        params.put("unique_id",      ownUniqueId());
        ApiCallData data = new ApiCallData(API_URL, API_CALL_CLEAR_TRACK, params);

        new makeApiCall().execute(data);
    }

    public void pairDevice(ApiCallbacks callbacks, String unique_id, String pair_code)
    {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "pairDevice");
        params.put("unique_id",      unique_id);
        params.put("code",          pair_code);
        ApiCallData data = new ApiCallData(API_URL, API_CALL_PAIR_DEVICE, params);

        // Pairing and push-test requests run on the thread pool, so they start without waiting
        // behind requests started with plain execute(), which run one at a time in order on
        // AsyncTask's serial executor.
        new makeApiCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    public void getPairing(ApiCallbacks callbacks, String unique_id)
    {

        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "getPairing");
        params.put("unique_id",     unique_id);
        ApiCallData data = new ApiCallData(API_URL, API_CALL_GET_PAIRING, params);

        new makeApiCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    public void unpairDevice(ApiCallbacks callbacks, String unique_id)
    {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action",        "unpairDevice");
        params.put("unique_id",     unique_id);
        ApiCallData data = new ApiCallData(API_URL, API_CALL_UNPAIR_DEVICE, params);

        new makeApiCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }


    public void testPush(ApiCallbacks callbacks, String unique_id, String token) {
        cbacks = callbacks;

        final HashMap<String, String> params = new HashMap<>();
        params.put("action", "testPush");
        params.put("unique_id", unique_id);
        params.put("token", token);
        ApiCallData data = new ApiCallData(API_URL, API_CALL_TEST_PUSH, params);

        new makeApiCall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    /**
     * Settings.Secure.ANDROID_ID for this device, used by the methods that take no unique_id
     * argument.
     */
    private String ownUniqueId() {
        return  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
