/*
 * Parses OBD2 mode-01 replies and collects one cycle's results as a JSON object keyed by request
 * string. obd2parse turns a command and its hex reply into payload bytes, and parseAvailablePids
 * expands a supported-PIDs bitmap into request strings. set and toString store and serialize the
 * raw reply text.
 */
package org.quatanor.android.keleshtracker.obd2;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class OBD2Data {

    private JSONObject obd2Values;

    /**
     * @param pidData bytes of AVAILABLE PIDS data
     * @param pidMode the mode of the original AVAILABLE PIDS request in PID-string format (e.g. 4100)
     * @param startNum the first PID returned by this request
     */
    public static ArrayList<String> parseAvailablePids(byte[] pidData, String pidMode, int startNum) {
        ArrayList<String> availablePids = new ArrayList<>();
        // Bits are read most significant first, and each set bit j of byte i names PID startNum +
        // 8i + j + 1. For example, with startNum 32 a first byte of 0x80 yields "01 21".
        for (int i = 0; i < pidData.length; i++) {
            for (int j = 0; j < 8; j++) {
                if ((pidData[i] & (1 << (7 - j))) == (1 << (7 - j))) {
                    availablePids.add(String.format("01 %02X", (j + 1) + startNum + (8 * i)));
                }
            }
        }
        return availablePids;
    }

    /**
     * Big-endian unsigned value: {0x01, 0x02} gives 258.
     */
    private static long byteArrayValue(byte[] bytes)
    {
        long val = 0;
        for (int i=0 ; i<bytes.length; i++)
        {
            val = (val <<8) + (bytes[i]& 0xff);
        }
        return val;
    }

    /**
     * Each pair of hex digits becomes one byte, so "41A0" gives {0x41, 0xA0}, and an odd trailing
     * character is dropped. The logs show the input and each character's code.
     */
    private static byte[] hexStringToByteArray(String s) {
        String tmp = "";
        for (int i = 0; i < s.length(); i++)
            tmp += " " + String.valueOf((int)s.charAt(i));
        Log.d("kelesh-tracker", "str > " + s + " < str");
        Log.d("kelesh-tracker", "hex > " + tmp + " < hex");

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static byte[] obd2parse(String pid, String result) throws Exception {

        byte[] bpid = hexStringToByteArray(pid.replaceAll("[ \r\n]", ""));
        byte[] bres = hexStringToByteArray(result.replaceAll("[ \r\n]", ""));

        // check first bytes
        // result: [ pid[0]+0x40 | pid[1] | ...

        if (bpid.length == 0)
            throw new Exception("Invalid command");

        if (bres.length < bpid.length)
            throw new Exception("Invalid response: " + bpid + " => " + bres);

        // The reply must echo the command with its first byte raised by 0x40, so command 0100
        // expects a reply starting 41 00.
        bpid[0] += 0x40;
        for (int i=0; i < bpid.length; i++)
            if (bpid[i] != bres[i])
                throw new Exception("Invalid response");

        // Drops the two echo bytes, so "41 00 BE 3F A8 13" yields {0xBE, 0x3F, 0xA8, 0x13}.
        return Arrays.copyOfRange(bres, 2, bres.length);
    }

    public OBD2Data() {
        obd2Values = new JSONObject();
    }

    public void set(String pid, String value) {
        try {
            obd2Values.put(pid, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String toString() {
        return obd2Values.toString();
    }
}
