/*
 * Posts a form-encoded parameter map to a URL and parses the reply as one JSON object; ApiClient
 * sends every request this way. fetch calls urlToJSON, which turns the text from urlToString into
 * a JSONObject or null. The connection takes its cookies from the process default CookieHandler.
 */
package org.quatanor.android.keleshtracker.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONPostParser {

    Context context;

    public JSONPostParser(Context context) {
        this.context = context;
    }

    public JSONObject fetch(String url, HashMap<String, String> params) {
        return urlToJSON(url, params);
    }

    /**
     * Null when the text is not a JSON object, as with the empty string an IOException leaves.
     */
    private static JSONObject urlToJSON(String url, HashMap<String, String> params) {

        String ret = urlToString(url, params);
        JSONObject json = null;

        try {
            json = new JSONObject(ret);
        } catch (JSONException e) {
            Log.e("kelesh-tracker", "Cannot create json from url: " + url + " ret: " + ret);
            Log.e("kelesh-tracker", e.getMessage());
        }

        return json;
    }

    private static String urlToString(String url, HashMap<String, String> params) {
        String ret        = "";
        String line;

        try {
            URL link = new URL(url);
            HttpURLConnection con = (HttpURLConnection) link.openConnection();
            // Waits are capped at 15 s to connect and 20 s for data.
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);


            con.setDoInput(true);
            con.setDoOutput(true);

            // Build an URL-encoded form body from the parameters
            String content = null;
            // Each key and value is UTF-8 URL-encoded, a null value becomes empty, and pairs are
            // joined with "&" in HashMap iteration order. For example {action=clearTrack,
            // unique_id=a b} gives action=clearTrack&unique_id=a+b, or the same two pairs swapped.
            for (Map.Entry<String, String> entry : params.entrySet())
                content =
                        String.format("%s%s%s=%s",
                                content == null ? "" : content,
                                content == null ? "" : "&",
                                URLEncoder.encode(entry.getKey(), "UTF-8"),
                                URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));

            // The body is written and flushed before the reply is read; getInputStream throws
            // IOException for HTTP error statuses, which ends in the catch below.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()))) {
                writer.write(content);
                writer.flush();

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(con.getInputStream())))) {
                    // Reply lines are joined without newlines, which JSON parsing tolerates.
                    while ((line = reader.readLine()) != null) {
                        ret += line;
                    }
                }
            } finally {
                con.disconnect(); /*kill the connection*/
            }

        } catch (IOException ex) {
            // Failures are only logged; the caller gets the text read so far, usually empty.
            Log.e("kelesh-tracker", "Cannot fetch url: " + url + ex.getMessage());
        }

        return ret;
    }


}
