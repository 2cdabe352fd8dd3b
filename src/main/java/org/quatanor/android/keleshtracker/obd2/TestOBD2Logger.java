/*
 * Replaces the adapter input and output of OBD2Logger: obd2write remembers the last command and
 * obd2read returns a fixed reply for it.
 */
package org.quatanor.android.keleshtracker.obd2;

import android.content.Context;

/*
    Test OBD2 class - returns fixed responses for the last command
 */
public class TestOBD2Logger extends OBD2Logger {
    /**
     * Null until the first obd2write, so obd2read depends on a write having come first.
     */
    private String lastCommand;

    public TestOBD2Logger(Context context) {
        super(context);
    }
    @Override
    protected String obd2read() {
        String response = "OK";
        // Spaces are removed, so "01 00" and "0100" both hit case "0100"; any other command, AT
        // commands included, gets "OK".
        String command = lastCommand.replaceAll(" ","");
        switch (command) {
            case "0100":
                response = "41 00 98 3B 40 11";
                break;
            case "0120":
                response = "41 20 A0 00 00 00";
                break;
            case "0140":
                response = "41 40 00 00 00 00";
                break;
            case "0104":
                response = "41 04 4F";
                break;
            case "0160":
                response = "41 60 00 00 00 00";
                break;
            case "0180":
                response = "41 80 00 00 00 00";
                break;
        }

        return response;
    }

    @Override
    protected void obd2write(String command) {
        lastCommand = command;
    }
}
