/*
 * Finds nearby devices with one fixed name for the user to choose from and returns the chosen
 * address to the caller. Nothing is scanned until the scan button is pressed; that clears the
 * lists, starts an LE scan and a 5-second timer whose finish stops the scan and restores the title
 * and button. Results from the LE callback and from classic discovery broadcasts both go through
 * findDevice, which keeps one row per address. Tapping a row returns its address with RESULT_OK,
 * while backing out leaves the RESULT_CANCELED set at start.
 */
package com.evrenor.evrenor.PioneerOne;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.TimerGroup.TimerEvent;
import com.evrenor.evrenor.tools.TimerGroup.TimerManager;

import java.util.ArrayList;

public class PoDeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private Button scanButton;
    // Ends the LE scan after 5 s; stopped at destroy with the scan.
    private TimerManager timeCheckDevice;

    //自定义变量
    private ArrayList<String> devicesList = new ArrayList<>();
    /**
     * Both the LE scan callback and the ACTION_FOUND broadcast feed findDevice. Duplicates are
     * filtered there by address. The LE callback comes on a binder thread, so it hands over to the
     * UI thread, where the list and the adapter are changed.
     */
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findDevice(device);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.pioneer_bt_device_list);
        setTitle(R.string.select_device);

        // Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);

        // The button hides itself while a scan runs and finishScan shows it again, so a scan
        // cannot be started twice at once.
        scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                // The rows and the address list are cleared together so the duplicate check in
                // findDevice matches what is shown.
                mNewDevicesArrayAdapter.clear();
                devicesList.clear();
                doDiscovery();
            }
        });

        mPairedDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.pioneer_bt_device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, R.layout.pioneer_bt_device_name);

        ListView pairedListView =  findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView)findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // One receiver handles both found and discovery-finished broadcasts; it is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        mBtAdapter.getBondedDevices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
            mBtAdapter.stopLeScan(mLeScanCallback);
        }
        if (timeCheckDevice != null) {
            timeCheckDevice.stop();
        }

        this.unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");

        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Any classic discovery still running is cancelled before the LE scan starts.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        //Scan device here 5s
        timeCheckDevice = new TimerManager(5000, 1, new TimerEvent() {
            @Override
            public void doAction(int phase) {
            }

            @Override
            public void atFinish() {

                mBtAdapter.stopLeScan(mLeScanCallback);
                finishScan();
            }

            @Override
            public void onStop() {

            }
        });
        timeCheckDevice.start();
        mBtAdapter.startLeScan(mLeScanCallback);
    }

    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

            mBtAdapter.cancelDiscovery();

            // Each row reads name, newline, address, so the last 17 characters are the address in
            // the colon-separated XX:XX:XX:XX:XX:XX form.
            String info = ((TextView) v).getText().toString();
            // The row finishScan adds when nothing was found holds no address.
            if (info.equals(getString(R.string.none_found))) return;
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                findDevice(device);

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                finishScan();
            }
        }
    };

    private void findDevice(final BluetoothDevice device){
        System.out.println("找到设备 ************ " + device.getName());

        // The null check comes first because a device may report no name; only the one fixed name
        // is listed.
        if (device.getName() != null
                && device.getName().equals("JDY-16")){
            String device_name = device.getName() + "\n" + device.getAddress();
            System.out.println("是否存在？ " + devicesList.contains(device.getAddress()));
            // An address already in devicesList is skipped, so a device seen by both the LE scan
            // and discovery appears once.
            if (!devicesList.contains(device.getAddress())){
                mNewDevicesArrayAdapter.add(device_name);
                devicesList.add(device.getAddress());
            }
        }
    }

    private void finishScan(){
        setProgressBarIndeterminateVisibility(false);
        setTitle(R.string.select_device);
        // With no matches a placeholder row is added; the click handler ignores it and the next
        // scan clears it.
        if (mNewDevicesArrayAdapter.getCount() == 0) {
            String noDevices = getResources().getText(R.string.none_found).toString();
            mNewDevicesArrayAdapter.add(noDevices);
        }

        // Showing the button is posted to the UI thread, since finishScan is also reached from the
        // timer callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
