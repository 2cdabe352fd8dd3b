/*
 * Lets the user pick the OBD2 adapter from the phone's bonded Bluetooth devices and saves its
 * address under "obd2_bluetooth_address", the preference BluetoothOBD2Logger reads when it
 * connects. onCreate checks its prerequisites in order: the connect permission on Android 12 and
 * later, then an adapter, then Bluetooth switched on. It shows an error and stops early when
 * either of the first two fails. Both the permission result and the enable result call recreate(),
 * so the list is rebuilt from scratch once the prerequisite is met. Tapping a row stores that
 * address and closes the screen, while the close button closes it without changing anything.
 */
package org.quatanor.android.keleshtracker.obd2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Set;

import org.quatanor.android.keleshtracker.R;

public class BluetoothSelectActivity extends AppCompatActivity {
    private SharedPreferences sharedPrefs;
    private ArrayList<BTDevice> btDevArray;
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_BT_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_select);

        // Find correct widgets
        TextView error = findViewById(R.id.errorMessage);
        ListView myListView = findViewById(R.id.btDevList);
        Button closeButton = findViewById(R.id.closeButton);

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The resource default only serves to preselect a row; nothing is written unless a row is
        // tapped.
        String btAddress = sharedPrefs.getString("obd2_bluetooth_address", getResources().getString(R.string.default_obd2_bluetooth_address));
        int i;

        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31), so older
        // versions skip this check. Without the permission the bonded devices can't be listed,
        // hence the early return until onRequestPermissionsResult recreates the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BT_PERMISSION);
                error.setText(R.string.bluetooth_permission_needed);
                error.setVisibility(TextView.VISIBLE);
                return;
            }
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            error.setText("Device does not support Bluetooth");
            error.setVisibility(TextView.VISIBLE);
            return;
        }

        /* Make sure Bluetooth is enabled */
        if (!btAdapter.isEnabled()) {
            // The enable request is asynchronous, so the list below is built without waiting for
            // the user's answer, and onActivityResult recreates the activity once Bluetooth is on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        btDevArray = new ArrayList<BTDevice>();
        // The activated layout lets the single checked row show as highlighted.
        ArrayAdapter adapter = new ArrayAdapter<BTDevice>(this, android.R.layout.simple_list_item_activated_1, btDevArray);

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                btDevArray.add(new BTDevice(device.getName(), device.getAddress()));
            }
            adapter.notifyDataSetChanged();
        }

        // Setup the List View
        myListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        myListView.setSelector(R.color.kt_primary_container);
        myListView.setAdapter(adapter);

        // Ends as the index of the last device whose address equals the stored one, or -1 when
        // none does, in which case no row is checked.
        int selection = -1;
        for (i = 0; i < btDevArray.size(); i++) {
            if (btDevArray.get(i).address().equals(btAddress)) {
                selection = i;
            }
        }
        if (selection >= 0) {
            myListView.setItemChecked(selection, true);
            myListView.setSelection(selection);
        }
        Log.e("kelesh-tracker", "selection: " + selection);

        // OnClick Listeners
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("obd2_bluetooth_address", btDevArray.get(position).address());
                // commit() writes synchronously, so the new address is saved before the activity
                // finishes.
                editor.commit();
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { finish(); }
        });
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant of the one requested permission rebuilds the screen; a denial or an empty
        // result leaves the error message showing.
        if (requestCode == REQUEST_BT_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth is on now: recreate() lists the bonded devices again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK)
            recreate();
    }

    /**
     * List item holding a bonded device's name and address. The adapter renders each row through
     * toString(), so "name (address)" is what the user sees.
     */
    private class BTDevice {
        private String name;
        private String address;
        public BTDevice(String n, String a) {
            name = n;
            address = a;
        }
        public String name() { return name; }
        public String address() { return address; }
        @Override
        public String toString() {
            return String.format("%s (%s)", name, address);
        }
    }
}
