/*
 * Wraps a bound BlueTooth4p0_Service so callers can reach its Bluetooth operations through plain
 * method calls. The constructor starts an asynchronous bind. When the connection callback delivers
 * the binder, it stores the service reference, sets the bound flag and calls the listener's
 * onBindSuccess. Every service-backed method checks that flag first and returns false, null or
 * nothing until then. The permission check goes to PermissionHelper and does not need the binding.
 */
package com.evrenor.evrenor.tools.BlueToothGroup;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.evrenor.evrenor.PioneerOne.OrderUtils;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionCheckEvent;
import com.evrenor.evrenor.tools.PermissionGroup.PermissionHelper;

/**
 * BT4.0助手，暴露和BT相关的基础api
 */
public class BlueTooth4p0_Helper {

    private final String Tag = "BT4.0_Helper";

    /**
     * Set only from the binder in onServiceConnected and null before that.
     */
    private BlueTooth4p0_Service btService;

    /**
     * Guards every call into btService. onServiceConnected sets it true and unbindBTService sets
     * it false.
     */
    private boolean isBindBTService = false;

    private Context context;

    private BTServiceBindListener btBindListener;

    /**
     * The listener must be non-null, because onServiceConnected calls onBindSuccess on it without
     * a check.
     */
    public BlueTooth4p0_Helper(Context context, BTServiceBindListener listener) {
        this.context = context;
        this.btBindListener = listener;
        // Binding is asynchronous. btService stays null until onServiceConnected runs, so the
        // guarded methods return false or null, or do nothing, until onBindSuccess fires.
        bindBTService();
    }


    /**
     * 绑定服务
     */
    public void bindBTService(){
        if (!isBindBTService){
            Intent intent = new Intent(context,BlueTooth4p0_Service.class);
            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone is
            // enough to start it.
            context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 解绑BT服务
     */
    public void unbindBTService(){
        if (isBindBTService){
            context.unbindService(connection);
            // Once the flag is cleared, later calls get their false or null results again and
            // never reach btService.
            this.isBindBTService = false;
        }
    }

    /**
     * 查询蓝牙是否可用
     */
    public boolean isBTEnable(){
        if (isBindBTService) return btService.isBTEnable();
        return false;
    }

    /**
     * 设置蓝牙可用状态
     * @param enable 可用？
     * @return 设置结果
     */
    public boolean setBTEnable(boolean enable){
        if (isBindBTService) return btService.setBTEnable(enable);
        return false;
    }

    /**
     * 扫描蓝牙设备，监听蓝牙扫描结果可通过{@link BlueTooth4p0_Service.BTStateListener#onBTDeviceFound(BluetoothDevice)}获取
     */
    public void scanBTDevice(){
        if (isBindBTService) btService.scanBTDevice();
    }

    /**
     * 停止扫描蓝牙设备
     */
    public void stopScanBTDevice(){
        if (isBindBTService) btService.stopScanBTDevice();
    }

    /**
     * 连接默认蓝牙设备
     * @param device 蓝牙设备（允许为空）
     */
    public void connectionBTDevice(BluetoothDevice device){
        if (isBindBTService) btService.connectBTDevice(context,device);
    }

    /**
     * 连接制定Mac地址的蓝牙设备
     * @param mac mac地址
     */
    public void connectionBTDevice(String mac){
        if (isBindBTService) btService.connectBTDevice(context,mac);
    }

    /**
     * 与已经连接的蓝牙进行断开连接
     */
    public void disconnectBTDevice(){
        // Checks isBTConnecting instead of the bound flag, so a disconnect only happens after
        // service discovery has marked the link connected.
        if (isBTConnecting()) btService.unConnectBTDevice();
    }

    /**
     * 设置蓝牙状态监听
     * @param listener 监听实例
     */
    public void setBTListener(BlueTooth4p0_Service.BTStateListener listener){
        if (isBindBTService) btService.setBtStateListener(listener);
    }

    /**
     * 检查蓝牙相关权限
     * @param activity 当前activity
     * @param handler 检查结果响应实例
     */
    public void checkBTPermission(Activity activity, PermissionCheckEvent handler){
        // Asks for both location permissions and works whether or not the service is bound.
        PermissionHelper.checkPermission(activity,handler,"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * 查询当前蓝牙连接状态
     * @return 连接状态，已连接？
     */
    public boolean isBTConnecting(){
        if (isBindBTService) return btService.isBTConnecting();
        return false;
    }

    public OrderUtils getPoOrderUtils() {
        if (isBindBTService) return btService.getPoOrderUtils();
        return null;
    }

    /**
     * onServiceDisconnected leaves the bound flag and btService as they are.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i(Tag,"蓝牙Service绑定成功");
            //强转成Binder，调用getService获得BT对象
            BlueTooth4p0_Service.BT40S_Binder bt40S_binder = (BlueTooth4p0_Service.BT40S_Binder) binder;
            btService = bt40S_binder.getService();
            // The flag is set before the listener runs, so code in onBindSuccess can call the
            // guarded methods at once.
            isBindBTService = true;
            btBindListener.onBindSuccess();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Called once the service can be used through this helper.
     */
    public interface BTServiceBindListener{
        void onBindSuccess();
    }
}
