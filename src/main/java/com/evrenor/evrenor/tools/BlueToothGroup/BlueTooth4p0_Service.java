/*
 * An Android bound service that drives one Bluetooth Low Energy link: it scans for devices, opens
 * a GATT connection, checks that a configured service UUID exists and turns on notifications for a
 * configured characteristic. Calls come in through scanBTDevice and connectBTDevice. Results come
 * back through the adapter scan callback and the GATT callback, which update isServiceConnected
 * and report to the single BTStateListener. The adapter field must first be filled by setBTEnable,
 * directly or through the MAC overload of connectBTDevice, because isBTEnable only checks that
 * field for null. Every GATT teardown goes through clearGattService, which also reports
 * onBTDisconnect to the listener.
 */
package com.evrenor.evrenor.tools.BlueToothGroup;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.evrenor.evrenor.PioneerOne.OrderUtils;

import java.util.List;
import java.util.UUID;

public class BlueTooth4p0_Service extends Service {

    private final String Tag = "BT4.0_Service";


    /**
     * The scan and GATT callbacks call these methods directly, so they run on the thread that
     * delivers those callbacks, which need not be the main thread.
     */
    public interface BTStateListener {
        //开始连接蓝牙设备
        void onBTConnectStart();

        //蓝牙设备连接断开
        void onBTDisconnect();

        //蓝牙设备连接成功
        void onBTConnectSuccess();

        //蓝牙设备扫描到一个设备
        void onBTDeviceFound(BluetoothDevice device);

        //蓝牙设备扫描结束
        void onBTScanFinish();

    }
    /**
     * May be null, and every call site checks for that. setBtStateListener replaces it rather than
     * adding another.
     */
    private BTStateListener btStateListener ;

    /**
     * Stays null until setBTEnable runs. isBTEnable, scanning and MAC connects all depend on it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    //当前连接的蓝牙设备
    private BluetoothDevice currentDevice;
    //当前连接的服务
    private BluetoothGatt bluetoothGatt;

    /**
     * Defaults for the GATT service and its characteristics. setBTUUID can replace each one.
     */
    private UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private UUID UUID_WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private UUID UUID_NOTIFICATION = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    /**
     * True only after onServicesDiscovered finds the configured service. clearGattService clears
     * it.
     */
    private boolean isServiceConnected = false;

    /**
     * Created lazily by getPoOrderUtils.
     */
    private OrderUtils poOrderUtils;

    public class BT40S_Binder extends Binder {
        //获取BT4.0_Service，使用他的方法来扫描，连接蓝牙设备等
        BlueTooth4p0_Service getService(){ return BlueTooth4p0_Service.this;}
    }

    //Service保存的Binder
    private BT40S_Binder bt40S_binder = null;

    //onBind回调，放回service的Binder
    @Override
    public IBinder onBind(Intent intent) {
        if (null == bt40S_binder)
            return new BT40S_Binder();
        return bt40S_binder;
    }

    /**
     * 蓝牙是否可用
     * @return 可不可用
     */
    public boolean isBTEnable(){
        // Reports only whether the adapter field has been obtained, not whether the radio is on.
        // It returns false until setBTEnable has run once.
        return mBluetoothAdapter != null;
    }

    /**
     * 针对蓝牙开启和关闭
     * @param enable 状态
     * @return 成功与否
     */
    public boolean setBTEnable(boolean enable){
        if (mBluetoothAdapter == null){
            // The adapter field first gets its value here.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        // enable and disable only start the change and return whether it was started.
        if (enable) return mBluetoothAdapter.enable();
        else return mBluetoothAdapter.disable();
    }

    /**
     * 检查当前蓝牙连接状态
     * @return 连接状态
     */
    public boolean isBTConnecting(){
        // Reflects a connection that has passed service discovery, not just a raw GATT link.
        return isServiceConnected;
    }

    //是否正在扫描设备
    private boolean mScanning = false;
    /**
     * Serves only as the timer that stops a scan. The no-argument constructor binds it to the
     * current thread's looper, which is the main thread for a service.
     */
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * 蓝牙扫描结果的回调
     */
    final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.d(Tag, "onLeScan 找到设备了:  "+ device.getName() + " : " + rssi);
            // Each scan result the adapter reports is forwarded, so the listener may see the same
            // device more than once.
            if (btStateListener != null) btStateListener.onBTDeviceFound(device);
        }
    };

    /**
     * 扫描设备
     */
    public void scanBTDevice(){
        // Ignored while a scan runs or before the adapter field is set. The stop is scheduled
        // before the scan starts, so each started scan ends after at most 30000 ms unless it is
        // stopped sooner.
        if (!mScanning && isBTEnable()) {
            // Stops scanning after a pre-defined scan period.
            mhandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanBTDevice();
                }
            }, 30000);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }else {
            Log.e(Tag,"当前状态无法进行扫描操作");
        }
    }

    /**
     * 停止扫描
     */
    public void stopScanBTDevice(){
        // Does nothing unless a scan is running, so onBTScanFinish is reported once per scan,
        // whether the caller or the 30 s timer stops it.
        if (mScanning && isBTEnable()){
            mScanning = false;
            mhandler.removeCallbacksAndMessages(null); // Cancels the pending 30 s stop of this scan.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if(btStateListener != null) btStateListener.onBTScanFinish();
        }
    }

    /**
     * 连接设备
     */
    public void connectBTDevice(Context context,String deviceMac){
        // Example: with the adapter field still null, isBTEnable is false, so setBTEnable(true)
        // fetches the adapter and asks to turn it on. If that request is accepted, the connect
        // runs at once. getRemoteDevice throws IllegalArgumentException for a malformed MAC.
        if (isBTEnable())
            connectBTDevice(context,mBluetoothAdapter.getRemoteDevice(deviceMac));
        else {
            if (setBTEnable(true)){
                connectBTDevice(context,mBluetoothAdapter.getRemoteDevice(deviceMac));
                System.out.println("重启蓝牙成功");
            }else{
                System.out.println("重启蓝牙失败");
            }
        }
    }

    public void connectBTDevice(Context context,BluetoothDevice device){
        // The device is recorded even when it is null. A null device leaves any existing
        // connection untouched.
        this.currentDevice = device;
        if (currentDevice != null){
            // Closes any earlier GATT first, which also reports onBTDisconnect, so only the new
            // connection remains.
            clearGattService(null);
            // autoConnect false asks for a direct connection. Progress arrives on mGattCallback.
            bluetoothGatt = currentDevice.connectGatt(context,false,mGattCallback);
        }
    }

    public void unConnectBTDevice(){
        // Acts only on links that have finished discovery.
        if (isServiceConnected){
            clearGattService(null);
        }
    }


    /**
     * 自定义设置UUID，必须在扫描，连接使用前使用
     * @param serviceUUID 服务 UUID
     * @param writeUUID 写的 UUID
     * @param notificationUUID 读的 UUID
     */
    public void setBTUUID(UUID serviceUUID,UUID writeUUID,UUID notificationUUID){
        // A null argument keeps the current value. The UUIDs are read in onServicesDiscovered, so
        // a change applies from the next discovery.
        if (serviceUUID != null) this.UUID_SERVICE = serviceUUID;
        if (writeUUID != null) this.UUID_WRITE = writeUUID;
        if (notificationUUID != null) this.UUID_NOTIFICATION = notificationUUID;
    }



    /**
     * 蓝牙连接回调
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(Tag, "onConnectionStateChange: " + newState);
            if (newState == BluetoothGatt.STATE_CONNECTED ){
                // On connect this only requests service discovery. The link counts as connected
                // once onServicesDiscovered succeeds.
                Log.i(Tag,"蓝牙连接成功，准备开始扫描服务 :" + bluetoothGatt.discoverServices());
            }else if (newState == BluetoothGatt.STATE_DISCONNECTED ){
                Log.d(Tag,"蓝牙连接断开");
                // Passing the callback's gatt closes it even if the field has already been
                // cleared.
                clearGattService(gatt);
            }else if (newState == BluetoothGatt.STATE_DISCONNECTING ){
                clearGattService(gatt);
                Log.d(Tag,"不知道触发条件，触发了再说");
            }else {
                Log.d(Tag,"触发其他状态：" + newState);

            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // A failed discovery leaves the link open with isServiceConnected still false.
            if (status == BluetoothGatt.GATT_SUCCESS && bluetoothGatt != null){

                // A device without the configured service cannot be driven, so its link is dropped.
                if (bluetoothGatt.getService(UUID_SERVICE) == null){
                    clearGattService(null);
                    return;
                }

                //通知特征
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_NOTIFICATION);

                //收数据
                if (characteristic != null){
                    // The local switch routes notifications to onCharacteristicChanged. Writing
                    // ENABLE_INDICATION_VALUE to each descriptor asks the device to send
                    // indications.
                    if(bluetoothGatt.setCharacteristicNotification(characteristic, true)){
                        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                        for (BluetoothGattDescriptor descriptor :descriptors){
                            if(descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)){
                                bluetoothGatt.writeDescriptor(descriptor);
                                Log.d(Tag, "startRead: 监听收数据");
                            }
                        }
                    }
                }else{
                    Log.e(Tag,"UUID_NOTIFICATION 通知是空的，按推测应该是无法接受到蓝牙设备传过来的数据");
                }

                // The link is marked connected even when the notification characteristic is
                // missing, so it can be up without any incoming data.
                isServiceConnected = true;
                Log.d(Tag,"蓝牙服务可用，连接成功");
                if (btStateListener != null) btStateListener.onBTConnectSuccess();
            }
        }


        //蓝牙读取数据的回调函数
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(Tag, "read value: " + characteristic.getValue()); // value may be null

            Log.d(Tag, "callback characteristic read status " + status
                    + " in thread " + Thread.currentThread());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(Tag, "read value: " + characteristic.getValue()); // value may be null
            }

        }

        //蓝牙写描述符后的回调
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(Tag, "onDescriptorWrite: 触发了");
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(Tag,"onDescriptorRead: 触发了");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(Tag, "onCharacteristicWrite8888: 发送成功" + status);
            // After each write, whatever its status, notification is turned on for that
            // characteristic and a read is issued. The read result arrives in
            // onCharacteristicRead.
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            bluetoothGatt.readCharacteristic(characteristic);
        }

        //蓝牙数据发生变化时的回调
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] values = characteristic.getValue();

            Log.d(Tag,"onCharacteristicChanged: " + values);

            // Incoming data is only logged. The length check keeps the read of values[1] in
            // bounds. Example: values {0x0A, 0xFF} logs "a、ff", then 10 and -1 as signed ints.
            if (values.length > 1) Log.d(Tag,"onCharacteristicChanged: " + Integer.toHexString(values[0] & 0xFF) + "、"
                    + Integer.toHexString(values[1] & 0xFF));

            for (byte b : values){
                Log.d(Tag,"onCharacteristicChanged: " + (int)b);
            }

        }
    };


    //蓝牙回调监听
    public void setBtStateListener(BTStateListener btStateListener) {
        this.btStateListener = btStateListener;
    }

    public OrderUtils getPoOrderUtils() {
        // OrderUtils is created once, and only when a GATT connection exists. Each call made while
        // one exists points it at the current GATT.
        if (poOrderUtils == null && bluetoothGatt != null){
            poOrderUtils = new OrderUtils(this);
        }
        // After a disconnect bluetoothGatt is null, so the existing instance comes back without
        // being pointed at a new GATT.
        if (bluetoothGatt != null) poOrderUtils.initWriteService(bluetoothGatt);
        return poOrderUtils;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(Tag,"蓝牙 Service 启动成功");
        // Only logs, then returns the framework default.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The last client has unbound: stop a running scan and drop the GATT connection.
        stopScanBTDevice();
        clearGattService(null);
        Log.i(Tag,"蓝牙 Service 被销毁");
    }


    /**
     * 销毁当前服务
     * @param gatt 回调中的连接，可为空
     */
    private  void clearGattService(BluetoothGatt gatt){
        // Closes the GATT passed in by a callback, then the stored one, so both are released when
        // they differ.
        if (null != gatt) gatt.close();

        if (bluetoothGatt != null){
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        // Reset and reported even when nothing was open, so the listener gets onBTDisconnect on
        // every call, including the one at the start of each connect.
        isServiceConnected = false;

        if (btStateListener != null) btStateListener.onBTDisconnect();
    }

}
