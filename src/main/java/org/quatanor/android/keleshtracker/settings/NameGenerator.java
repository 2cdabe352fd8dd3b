/*
 * Builds a display name by drawing one random line from each of two word lists and appending a
 * three-digit number. Each call to pick re-reads its whole list, and generate joins the two picks
 * and the number.
 */
package org.quatanor.android.keleshtracker.settings;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.quatanor.android.keleshtracker.R;

/**
 * Random Kelesh name built from the first_names / last_names word lists kept in res/raw.
 * Output: "{FirstName}{LastName}{nnn}". Each part falls back to a plain generic word if its
 * word list can't be read.
 */
public class NameGenerator {

    /**
     * One SecureRandom is shared by both word picks and the numeric suffix.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate(Context context) {
        // nextInt(1000) yields 0 to 999, and "%03d" zero-pads it, so 7 becomes "007" and the
        // suffix is always three digits.
        return pick(context, R.raw.first_names, "Kelesh")
                + pick(context, R.raw.last_names, "Tracker")
                + String.format("%03d", RANDOM.nextInt(1000));
    }

    /** Reads one word per line from the raw resource and picks one at random. */
    private static String pick(Context context, int res, String fallback) {
        List<String> words = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(res), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String w = line.trim();
                // Blank or whitespace-only lines are dropped, so they can never be chosen.
                if (!w.isEmpty()) words.add(w);
            }
        } catch (Exception ignored) {
        }
        // If reading fails partway, the words read before the failure are still used; the fallback
        // applies only when no word was collected.
        return words.isEmpty() ? fallback : words.get(RANDOM.nextInt(words.size()));
    }
}
