/*
 * Lists nearby Bluetooth devices whose names match a fixed list and opens a control screen for the
 * one the user taps. The "AppType" extra picks the name list, the title and which control activity
 * opens. The scan button starts classic discovery and a TimerManager at the same time. mReceiver
 * adds matching devices to LeDeviceListAdapter while discovery runs. When the timer ends or is
 * stopped, discovery is cancelled and onScanOver reports whether anything was found. The adapter's
 * device list and the activity's rssis list grow together, so one index refers to the same device
 * in both.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.StatusController;
import com.evrenor.evrenor.tools.TimerGroup.TimeCallBack;
import com.evrenor.evrenor.tools.TimerGroup.TimerManager;
import com.evrenor.evrenor.tools.ToastUtils;

import java.util.ArrayList;

public class KTZ_MainActivity extends AppCompatActivity {

    /**
     * Read in onCreate: 0, or a missing extra, selects the KTZ name list and KTZ_ControlActivity;
     * any other value selects the PHC list and KTZ_ControlActivity_phc.
     */
    public static final String IntentKey_AppType = "AppType";
    public static final int IntentVal_AppType_KTZ = 0;
    public static final int IntentVal_AppType_PHC = 1;

    private static final String TAG = KTZ_MainActivity.class.getSimpleName();
    Button My_button_scan;
    ListView My_listView_scan;
    BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    /**
     * In milliseconds; divided by 1000 it gives the count of 10 handed to the scan timer.
     */
    private static final long SCAN_PERIOD = 10000; // 10 秒
    private TextView scanTV;
    private TimerManager scanTimeManager;

    /**
     * 蓝牙列表适配器
     */
    LeDeviceListAdapter mleDeviceListAdapter;

    //保存设备的信号强度
    private ArrayList<Integer> rssis;

    /**
     * Request code sent with the system prompt that asks to turn Bluetooth on.
     */
    int REQUEST_ENABLE_BT = 1;

    private int currentAppType = 0;
    /**
     * checkDeviceName accepts a device only when its name equals one of these entries exactly,
     * with case counted.
     */
    private final String[] ktzDeviceList = new String[]{"JDY-08", "JYD-08"};
    private final String[] phcDeviceList = new String[]{"JDY-16", "JYD-16"};
    /**
     * Starts as the KTZ list; onCreate replaces it to match the app type.
     */
    private String[] currentDeviceList = ktzDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktz1_activity_main);

        currentAppType = getIntent().getIntExtra(IntentKey_AppType, IntentVal_AppType_KTZ);

        TextView titleTV = findViewById(R.id.titleTV);
        if (currentAppType == IntentVal_AppType_KTZ) {
            titleTV.setText(getString(R.string.ktz1_name));
            currentDeviceList = ktzDeviceList;
        } else {
            titleTV.setText(R.string.phc_name);
            currentDeviceList = phcDeviceList;
        }

        StatusController.setHideActionBar(this); // 隐藏 ActionBar
        StatusController.changeStatusBGColor(this, ContextCompat.getColor(this, R.color.blue)); //改变状态栏背景色

        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        scanTV = findViewById(R.id.scanTV);

        // 判断是否支持 Android 蓝牙低功耗
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, getString(R.string.no_bluetooth), Toast.LENGTH_LONG).show();
            finish();
        }

        // 获取手机的蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Either a missing adapter or a switched-off one raises the system prompt to enable
        // Bluetooth.
        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        My_listView_scan = (ListView) findViewById(R.id.listView_scan);
        mleDeviceListAdapter = new LeDeviceListAdapter();
        My_listView_scan.setAdapter(mleDeviceListAdapter);
        mHandler = new Handler();
        My_button_scan = (Button) findViewById(R.id.button_scan);
        My_button_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(true);
            }
        });

        // 发现蓝牙设备
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        registerReceiver(mReceiver, filter);
        // 结束搜索蓝牙设备
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Built with 1000 and SCAN_PERIOD / 1000 (10 for 10000 ms); its callbacks end the scan.
        scanTimeManager = new TimerManager(1000, (int) (SCAN_PERIOD / 1000), new TimeCallBack() {
            @Override
            public void onStop() {
                // A manual stop and a natural finish share the same cleanup: cancel discovery,
                // then report the result.
                atFinish();
            }

            @Override
            public void atFinish() {
                mBluetoothAdapter.cancelDiscovery();
                System.out.println("触发停止扫描蓝牙");
                onScanOver();
            }
        });

        My_listView_scan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the list view, so it indexes both the device list and
                // rssis.
                final BluetoothDevice device = mleDeviceListAdapter.getDevice(position);
                if (device == null) {
                    return;
                }

                Intent intent;
                if (currentAppType == IntentVal_AppType_KTZ) {
                    intent = new Intent(KTZ_MainActivity.this, KTZ_ControlActivity.class);
                } else {
                    intent = new Intent(KTZ_MainActivity.this, KTZ_ControlActivity_phc.class);
                }
                intent.putExtra(KTZ_ControlActivity.EXTRAS_DEVICE_NAME, device.getName());
                intent.putExtra(KTZ_ControlActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());

                // rssis.get(position) matches the tapped device only because addDevice appends to
                // both lists at the same time; the value is passed on as text.
                intent.putExtra(KTZ_ControlActivity.EXTRAS_DEVICE_RSSI, rssis.get(position).toString());

                // Ends a scan still in progress before the control screen opens.
                if (scanTimeManager.isRunning()) {
                    scanTimeManager.finish();
                }

                startActivity(intent);
            }
        });
    }

    /**
     * Passing true starts the timer and discovery only when no scan is running, so extra taps
     * during a scan do nothing. Passing false ends the timer. The list is not cleared, so devices
     * from earlier scans remain.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            if (!scanTimeManager.isRunning()) {
                scanTimeManager.reStart();
                mBluetoothAdapter.startDiscovery();
                scanTV.setText(getString(R.string.scanning));
            }
        } else {
            scanTimeManager.finish();
        }
    }

    private void onScanOver() {
        // The choice depends only on the adapter's count when the scan ends; zero devices shows
        // the "no device" toast and label.
        if (mleDeviceListAdapter.getCount() < 1) {
            ToastUtils.normalToast(this, getString(R.string.no_device_toast), true);
            scanTV.setText(getString(R.string.no_deviceTV));
        } else {
            ToastUtils.normalToast(this, getString(R.string.find_device_toast), true);
            scanTV.setText("");
        }
    }

    //    自定义蓝牙设备列表（ListView）适配器
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Kept parallel to the activity's rssis list: each add and each clear changes both lists
         * together.
         */
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;

        public LeDeviceListAdapter() {
            super();
            // Creating an adapter replaces the activity's rssis list with a new, empty one.
            rssis = new ArrayList<Integer>();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflater = KTZ_MainActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device, int rssi) {
            // A device already in the list is ignored, so it keeps the RSSI from its first report.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                rssis.add(rssi);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
            rssis.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item id is just the position.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call and never reuses the recycled view that is passed
            // in.
            view = mInflater.inflate(R.layout.ktz1_listitem, null);

            TextView tv_macAddress = (TextView) view.findViewById(R.id.tv_deviceAddr);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_deviceName);
            TextView tv_rssi = (TextView) view.findViewById(R.id.tv_rssi);

            BluetoothDevice device = mLeDevices.get(i);
            tv_macAddress.setText(device.getAddress());
            tv_name.setText(device.getName());
            // Concatenating with "" turns the stored Integer into display text.
            tv_rssi.setText("" + rssis.get(i));

            return view;
        }
    }

    /*
    检查蓝牙名字是不是指定蓝牙
     */
    private boolean checkDeviceName(String name) {
        System.out.println("获取到 Wifi 名字：" + name);
        // Returns true at the first entry equal to the name. The caller has already rejected null
        // names, because name.equals needs a non-null receiver.
        for (String deviceName : currentDeviceList) {
            if (name.equals(deviceName)) {
                return true;
            }
        }
        return false;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Devices found by discovery are stored with an RSSI of 0.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                System.out.println("发现设备：" + device.getName());
                // Devices with no name are skipped before checkDeviceName is called.
                if (device.getName() != null && checkDeviceName(device.getName())) {
                    mleDeviceListAdapter.addDevice(device, 0);
                    mleDeviceListAdapter.notifyDataSetChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends a scan still in progress when the screen closes, before the receiver is removed.
        if (scanTimeManager.isRunning()) {
            scanTimeManager.finish();
        }
        unregisterReceiver(mReceiver); // 注销广播
    }


    /*
    发现蓝牙设备
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // The adapter is changed and notified on the UI thread, because the list view reads
            // that data there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("发现设备：" + device.getName());
                    if (device.getName() != null && checkDeviceName(device.getName())) {
                        mleDeviceListAdapter.addDevice(device, rssi);
                        mleDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };
}
