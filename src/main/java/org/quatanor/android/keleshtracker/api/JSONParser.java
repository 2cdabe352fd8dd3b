/*
 * Fetches a URL with an HTTP GET and parses the whole body as one JSON object. fetch delegates to
 * urlToJSON, which gets the text from urlToString.
 */
package org.quatanor.android.keleshtracker.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    Context context;

    public JSONParser(Context context) {
        this.context = context;
    }

    public JSONObject fetch(String url) {
        return urlToJSON(url);
    }

    /**
     * Returns null when the text is not a JSON object, including the empty string a failed fetch
     * leaves; the raw text is logged.
     */
    private static JSONObject urlToJSON(String url) {

        String ret = urlToString(url);
        JSONObject json = null;

        try {
            json = new JSONObject(ret);
        } catch (JSONException e) {
            Log.e("kelesh-tracker", "Cannot create json from url: " + url + " ret: " + ret);
            Log.e("kelesh-tracker", e.getMessage());
        }

        return json;
    }

    /**
     * Lines are joined without separators. Waits are capped at 15 s to connect and 20 s for data,
     * and an IOException returns whatever was read, empty if nothing.
     */
    private static String urlToString(String url) {
        String ret        = "";
        String line;

        try {
            URL link = new URL(url);
            HttpURLConnection con = (HttpURLConnection) link.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(con.getInputStream())))) {
                while ((line = reader.readLine()) != null) {
                    ret += line;
                }
            } finally {
                // Runs even when reading throws.
                con.disconnect(); /*kill the connection*/
            }

        } catch (IOException ex) {
            Log.e("kelesh-tracker", "Cannot fetch url: " + url);
        }

        return ret;
    }


}
