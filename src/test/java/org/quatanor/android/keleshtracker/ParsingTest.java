/*
 * Checks that the app's parsers read what the server and an OBD2 adapter send back. The API test
 * drives ApiClient through its callbacks and watches the "session" preference. The map test stores
 * a location and a map note on the server through TestPhone.api, then builds MarkerData and
 * MapNoteData from the getLocations answer, removing fields to check the defaults. The OBD2 test
 * feeds request and reply strings straight to the static OBD2Data methods.
 */
package org.quatanor.android.keleshtracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatanor.android.keleshtracker.api.ApiClient;
import org.quatanor.android.keleshtracker.mapnotes.MapNoteData;
import org.quatanor.android.keleshtracker.obd2.OBD2Data;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    /**
     * Set in setUp, after TestPhone.setUp has reset the server and this phone, so each test starts
     * with no session and no data.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestPhone.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void apiCallsSucceedOnlyOnStatusOkAndKeepTheSession() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        List<String> results = new ArrayList<>();
        ApiClient.ApiCallbacks callbacks = new ApiClient.ApiCallbacks() {
            @Override
            public void OnCallComplete(int call, JSONObject result) {
                // The account object, or "null" if absent, goes into the result string, so the
                // asserts below compare the whole answer text.
                results.add(call + " " + result.optJSONObject("account"));
            }

            @Override
            public void OnCallFailed(int call) {
                results.add(call + " failed");
            }
        };
        // An unknown pairing code must end in OnCallFailed and must leave no session stored.
        new ApiClient(app).pairDevice(callbacks, TestPhone.ME, "NO-SUCH-CODE");
        TestPhone.waitFor(() -> results.size() == 1);
        assertEquals(ApiClient.API_CALL_PAIR_DEVICE + " failed", results.get(0));
        // Success needs both the account and a stored session; the later steps compare against
        // this session.
        assertEquals("", prefs.getString("session", ""));

        // A client kept while another is made, as the tracking report makes its own.
        ApiClient kept = new ApiClient(app);
        new ApiClient(app);
        kept.pairDevice(callbacks, TestPhone.ME, "ADA-1234");
        TestPhone.waitFor(() -> results.size() == 2);
        assertEquals(ApiClient.API_CALL_PAIR_DEVICE + " {\"name\":\"Ada Lovelace\",\"email\":\"ada@example.org\"}",
                results.get(1));
        String session = prefs.getString("session", "");
        assertFalse(session.isEmpty());

        new ApiClient(app).getPairing(callbacks, TestPhone.ME);
        TestPhone.waitFor(() -> results.size() == 3);
        // A follow-up call with a valid session must reuse it, not replace it.
        assertEquals(session, prefs.getString("session", ""));

        // commit rather than apply, so the next client reads the changed value at once.
        prefs.edit().putString("session", "expired").commit();
        new ApiClient(app).getPairing(callbacks, TestPhone.ME);
        TestPhone.waitFor(() -> results.size() == 4);
        // A rejected session must be replaced by a fresh one that differs from both the bad value
        // and the earlier session.
        assertNotEquals("expired", prefs.getString("session", ""));
        assertNotEquals(session, prefs.getString("session", ""));
    }

    @Test
    public void markersAndMapNotesAreReadFromTheServersAnswer() throws Exception {
        // speed and bearing are sent here so the marker asserts below can check the conversions.
        TestPhone.api("action", "addLocation", "unique_id", TestPhone.ME, "username", "Me", "latitude", "51.5",
                "longitude", "-0.12", "ts", "" + System.currentTimeMillis(), "speed", "5", "bearing", "90");
        TestPhone.api("action", "saveMapNote", "unique_id", TestPhone.ME, "type", "checkpoint", "title", "Gate",
                "text", "Meet here", "group_id", "0", "latitude", "51.6", "longtitude", "-0.2", "expires", "0");
        JSONObject answer = TestPhone.api("action", "getLocations", "unique_id", TestPhone.ME, "group_id", "0");

        JSONObject user = answer.getJSONArray("user_data").getJSONObject(0);
        // The id is upper case while ME is "phone-me", so own() is expected to match regardless of
        // case.
        MarkerData marker = new MarkerData(user, "PHONE-ME");
        assertTrue(marker.own());
        assertEquals(-0.12, marker.longitude(), 1e-9);
        // The stored speed of 5 comes back as 18.0, which is 5 × 3.6.
        assertEquals(18.0, marker.speed_kmph(), 1e-9);
        assertEquals(90.0, marker.bearing(), 1e-9);
        assertEquals("just now", marker.luTime());
        // The short time is expected to be updated_at from index 11 onward.
        assertEquals(user.getString("updated_at").substring(11), marker.updated_at_short());
        assertEquals("", marker.batteryLevel());
        assertFalse(new MarkerData(user, "someone-else").own());
        user.put("battery_level", "40%").remove("speed");
        // With battery_level set and speed removed, luTime is expected to become null and
        // batteryLevel to stay empty.
        marker = new MarkerData(user, "phone-me");
        assertEquals("Me", marker.username());
        assertNull(marker.luTime());
        assertEquals("", marker.batteryLevel());

        JSONObject json = answer.getJSONArray("map_note_data").getJSONObject(0);
        // The coordinate was saved under "longtitude", and longitude() is expected to return it.
        MapNoteData note = new MapNoteData(json, "UTC");
        assertTrue(note.isCheckpoint());
        assertTrue(note.deletable);
        assertEquals("Me", note.owner);
        assertEquals("Meet here", note.text);
        assertEquals(-0.2, note.longitude(), 1e-9);
        // Removing these fields checks the defaults: not a checkpoint, not deletable, and an empty
        // group string.
        json.remove("type");
        json.remove("deletable");
        json.remove("group");
        note = new MapNoteData(json, "UTC");
        assertFalse(note.isCheckpoint());
        assertFalse(note.deletable);
        assertEquals("", note.group);
        // Without a title, the note is expected to keep its latitude and to have a null text.
        json.remove("title");
        note = new MapNoteData(json, "UTC");
        assertEquals(51.6, note.latitude(), 1e-9);
        assertNull(note.text);
    }

    @Test
    public void obd2RepliesAreCheckedAndDecoded() throws Exception {
        byte[] data = OBD2Data.obd2parse("01 00", "41 00 BE 1F A8 13\r\n");
        assertArrayEquals(new byte[] {(byte) 0xBE, 0x1F, (byte) 0xA8, 0x13}, data);
        // The four data bytes are read as a bitmap of supported PIDs, each set bit giving one "01
        // xx" request string.
        assertEquals(List.of("01 01", "01 03", "01 04", "01 05", "01 06", "01 07", "01 0C", "01 0D", "01 0E",
                "01 0F", "01 10", "01 11", "01 13", "01 15", "01 1C", "01 1F", "01 20"),
                OBD2Data.parseAvailablePids(data, "4100", 0));
        // With offset 32, bit 1 of the first byte gives 0x21 (32 + 1) and bit 16 gives 0x30 (32 +
        // 16).
        assertEquals(List.of("01 21", "01 30"), OBD2Data.parseAvailablePids(new byte[] {(byte) 0x80, 1}, "4120", 32));
        // These cases must throw: a negative reply, a reply with no data, an empty request, and a
        // reply for a different PID than the one requested.
        for (String[] bad : new String[][] {{"0100", "7F 01 12"}, {"0100", "41"}, {"", "41 00"}, {"0120", "41 00 BE"}}) {
            try {
                OBD2Data.obd2parse(bad[0], bad[1]);
                // fail throws AssertionError, which is an Error and not an Exception, so the catch
                // below does not swallow it.
                fail(bad[0] + " / " + bad[1]);
            } catch (Exception expected) {
            }
        }
    }
}
