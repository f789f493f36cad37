/*
 * Bound Android service that owns one GATT connection to a BLE serial module and turns its events
 * into broadcasts. A client binds, gets the instance through LocalBinder, calls initialize and
 * then connect with a device address. The callback broadcasts the connection and starts service
 * discovery; only after ACTION_GATT_SERVICES_DISCOVERED can enable_JDY_ble and writeData find the
 * data characteristic. Notifications and reads arrive in mGattCallback and leave as
 * ACTION_DATA_AVAILABLE intents carrying the bytes as a String. mBluetoothGatt is the shared
 * state: disconnect keeps it for a later reconnect, while close releases it and clears it.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙 BLE 服务：连接 JDY 模块（服务 ffe0，特征 ffe1），通过广播把连接状态和收到的数据交给控制界面。
 * 收到的数据是模块发来的文本（如 "41123"、"5101230987"），原样转成 String 放在 EXTRA_DATA 中。
 */
public class KTZ_BluetoothLeService extends Service {

    /**
     * Intent actions sent with sendBroadcast; a receiver must register an IntentFilter with these
     * same strings to get the events.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Service and characteristic looked up by getJdyCharacteristic; the same characteristic is
     * used for incoming notifications and for outgoing writes.
     */
    private static final UUID UUID_JDY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_JDY_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that enable_JDY_ble writes to switch notifications on or off on the device side.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the last new connection, compared in connect to decide whether mBluetoothGatt can
     * be reused.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null until connect creates it and again after close; every method that uses it checks for
     * null first, directly or through getJdyCharacteristic.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * getService hands out the service object itself, so a bound client calls its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        KTZ_BluetoothLeService getService() {
            return KTZ_BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery starts on every connect; until its result arrives in
                // onServicesDiscovered, getJdyCharacteristic returns null and enable_JDY_ble and
                // writeData do nothing.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Only the broadcast is sent; mBluetoothGatt is kept, so a later connect to the
                // same address reuses it until close is called. Other states, such as connecting,
                // send nothing.
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Called for each notification once enable_JDY_ble(true) has taken effect; each call
            // becomes its own intent, so the receiver sees the text in whatever pieces the device
            // sent.
            broadcastData(characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    // 模块发来的是文本数字，界面按字符解析，所以直接转成字符串
    private void broadcastData(byte[] data) {
        // Null or empty values are dropped, so EXTRA_DATA is never an empty string.
        if (data == null || data.length == 0) return;
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // Decoded with the platform default charset.
        intent.putExtra(EXTRA_DATA, new String(data));
        sendBroadcast(intent);
    }

    /**
     * Must run before connect, which returns false while mBluetoothAdapter is null. The manager is
     * looked up once and kept; the adapter is read again on each call. Returns false when the
     * device has no Bluetooth.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) return false;
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) return false;

        // 同一地址重连时复用已有的 BluetoothGatt
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Reconnects the existing object and passes its boolean back.
            return mBluetoothGatt.connect();
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address instead of
        // returning null.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) return false;
        // autoConnect false makes a direct attempt; the outcome arrives later in
        // onConnectionStateChange, so returning true only means the attempt started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) return;
        // Keeps mBluetoothGatt so that connect with the same address can reuse it;
        // ACTION_GATT_DISCONNECTED follows through the callback.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) return;
        // A closed BluetoothGatt cannot be used again, so the field is cleared and the next
        // connect builds a new connection.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before connect or after close; the list stays empty until discovery has finished.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * Null when not connected, before discovery, or when the device lacks the service or the
     * characteristic; both callers then return without doing anything.
     */
    private BluetoothGattCharacteristic getJdyCharacteristic() {
        if (mBluetoothGatt == null) return null;
        BluetoothGattService service = mBluetoothGatt.getService(UUID_JDY_SERVICE);
        if (service == null) return null;
        return service.getCharacteristic(UUID_JDY_DATA);
    }

    // 打开/关闭 ffe1 的数据通知
    public void enable_JDY_ble(boolean enable) {
        BluetoothGattCharacteristic characteristic = getJdyCharacteristic();
        if (characteristic == null) return;
        // Only enables local delivery to onCharacteristicChanged; the device starts sending once
        // the descriptor below is written too.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CCC);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Asynchronous; Android runs one GATT operation at a time, so a writeData issued
            // before this write completes can be refused.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // 向 ffe1 写数据
    public void writeData(byte[] data) {
        BluetoothGattCharacteristic characteristic = getJdyCharacteristic();
        if (characteristic == null) return;
        characteristic.setValue(data);
        // Only starts the write; its return value and completion callback are not used here.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }
}
