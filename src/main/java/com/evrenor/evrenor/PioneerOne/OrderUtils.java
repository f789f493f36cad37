/*
 * Sends control frames to a vehicle over a BLE GATT write characteristic. steeringWheelStart and
 * speedStart raise flags and start a sender thread. While either flag is set, that thread writes a
 * five-byte frame every 40 ms, built from currentSWVal, currentSpeedVal and the calibration
 * fields, which callers change directly. setInitOrder sends a limits frame and saves the limits in
 * SharedPreferences; updateVal loads them back. initWriteService must run before any frame can be
 * written. Both writers lock the instance, so a setValue and its matching write always stay
 * together.
 */
package com.evrenor.evrenor.PioneerOne;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;

import com.evrenor.evrenor.tools.AppConfig;
import com.evrenor.evrenor.tools.Helper.LocalStorageHelper;
import com.evrenor.evrenor.tools.SystemUtils.ByteUtils;

import java.util.UUID;

public class OrderUtils implements Runnable {
    /**
     * initWriteService looks up UUID_WRITE inside this service.
     */
    static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFICATION = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt btService;
    BluetoothGattCharacteristic characteristic;

    /**
     * Steering range and the two centre values. The defaults are 1 to 255 with 128 for both
     * centres; updateVal and setInitOrder replace them.
     */
    public int minSWVal = 1;
    public int maxSWVal = 255;
    public int normalSW_LC_Val = 128;
    public int normalSW_RC_Val = 128;

    public final int minSpeedVal = 1;
    public final int maxSpeedVal = 255;
    public final int normalSpeedVal = 128;

    /**
     * Reset to the left-centre value by the constructor, updateVal and setInitOrder.
     */
    public int currentSW_CenterVal; // 方向盘静止时的值
    public int currentSWVal;
    public int currentSpeedVal = normalSpeedVal;

    public boolean isForward = true; // 汽车是否正在前进

    /**
     * A 40 ms sleep between frames gives at most about 25 frames per second.
     */
    private final int orderSendingFrequency = 40; // 发送间隔（毫秒）
    /**
     * Volatile so the loop sees a newer thread being assigned. A loop whose thread is no longer
     * this reference exits.
     */
    private volatile Thread orderThread;
    private boolean isSendSW = false;
    private boolean isSendSpeed = false;
    private volatile boolean isSendOrder = false;

    public boolean isCalibration = false; // 是否正在进行校准
    /**
     * Sent in the speed slot of a calibration frame, chosen through changeCalibrationPosition.
     */
    public final byte calibration_position_max_left = -31;
    public final byte calibration_position_right_to_center = -30;
    public final byte calibration_position_left_to_center = -29;
    public final byte calibration_position_max_right = -28;
    public byte calibrationPosition = calibration_position_max_left; // 校准时发送的状态信号

    private Context context;

    public OrderUtils(Context context) {
        this.context = context;
        currentSW_CenterVal = normalSW_LC_Val;
        currentSWVal = normalSW_LC_Val;
        System.out.println("命令数值：");
        System.out.println("左最大值：" + minSWVal);
        System.out.println("左回中值：" + normalSW_LC_Val);
        System.out.println("右最大值：" + maxSWVal);
        System.out.println("右回中值：" + normalSW_RC_Val);
    }

    /**
     * This updates the limits locally without sending anything: the ones setInitOrder stored, else
     * the given ones. Steering resets to the left-centre value.
     */
    public void updateVal(int minSWVal, int LCVal, int maxSWVal, int RCVal) {
        SharedPreferences storage = LocalStorageHelper.getStorage(this.context);
        // Stored values take priority over the arguments, which apply only when a key is missing.
        // For example, a stored maxLeft of 20 with an argument of 1 gives minSWVal 20.
        minSWVal = storage.getInt(AppConfig.storage_po_maxLeft, minSWVal);
        LCVal = storage.getInt(AppConfig.storage_po_leftCenter, LCVal);
        maxSWVal = storage.getInt(AppConfig.storage_po_maxRight, maxSWVal);
        RCVal = storage.getInt(AppConfig.storage_po_rightCenter, RCVal);
        this.minSWVal = minSWVal;
        this.normalSW_LC_Val = LCVal;
        this.maxSWVal = maxSWVal;
        this.normalSW_RC_Val = RCVal;
        this.currentSW_CenterVal = LCVal;
        this.currentSWVal = LCVal;

        System.out.println("数据更新成功，minSWVal：" + minSWVal
                + "，normalSW_LC_Val：" + normalSW_LC_Val
                + "，maxSWVal：" + maxSWVal
                + "，normalSW_RC_Val：" + normalSW_RC_Val);
    }

    public void initWriteService(final BluetoothGatt btService) {
        this.btService = btService;
        // The GATT must already have discovered a service with UUID_SERVICE; otherwise getService
        // returns null and this line throws.
        characteristic = btService.getService(UUID_SERVICE).getCharacteristic(UUID_WRITE);
        // With no-response writes the 40 ms loop does not wait for an acknowledgement from the
        // device.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        System.out.println("OrderUtils初始化成功");
    }

    public void steeringWheelStart() {
        isSendSW = true;
        orderStart();
    }

    public void steeringWheelStop() {
        isSendSW = false;
        // Sending stops only when both the wheel and speed flags are clear; the loop notices after
        // its current sleep.
        checkOrder();
    }

    public void speedStart() {
        isSendSpeed = true;
        orderStart();
    }

    public void speedStop() {
        isSendSpeed = false;
        checkOrder();
    }

    public void setCalibration(boolean isCalibration) {
        this.isCalibration = isCalibration;
    }

    public void changeCalibrationPosition(byte position) {
        calibrationPosition = position;
    }

    private void checkOrder() {
        isSendOrder = isSendSW || isSendSpeed;
    }

    /**
     * A new sender thread starts only when no loop is running. Otherwise only the flag is
     * recomputed. A stop clears the flag, and the loop exits within one 40 ms sleep, or when it
     * wakes to find a newer sender thread started.
     */
    private void orderStart() {
        // Example: a wheel start with nothing running finds the flag false, sets it true and
        // starts a thread. A later speed start finds it true and only recomputes the flag.
        if (!isSendOrder) {
            checkOrder();
            orderThread = new Thread(this);
            orderThread.start();
        } else {
            checkOrder(); // 用来触发停止发送命令的操作
        }
    }

    @Override // 发送命令方法
    public void run() {
        // Both checks are needed: the flag stops sending, and the thread check retires an older
        // loop once a newer thread has replaced it.
        while (isSendOrder && orderThread == Thread.currentThread()) {
            byte position = ByteUtils.intToByte(currentSWVal);
            byte speed;
            int headerHex; // 包头码
            int endHex; // 结尾码

            // Calibration mode uses a different header and end byte and puts calibrationPosition
            // in the speed slot.
            if (!isCalibration) {
                headerHex = 0x66;
                endHex = 0x99;
                speed = ByteUtils.intToByte(currentSpeedVal);
            } else {
                headerHex = 0x55;
                endHex = 0xAA;
                speed = calibrationPosition;
            }

            StringBuilder msg = new StringBuilder();
            // Frame layout: header, position, speed, a check byte equal to position XOR speed,
            // then the end byte. Equal position and speed bytes give a check byte of 0.
            byte[] orders = new byte[]{(byte) headerHex, position, speed, (byte) (position ^ speed), (byte) endHex};
            for (int i = 0; i < orders.length; i++) {
                msg.append(ByteUtils.byteToInt(orders[i]));
                msg.append(" ");
            }
            System.out.println("sending order: currentSWVal : " + currentSWVal + " , currentSpeedVal :" + currentSpeedVal);
            System.out.println("sending order: " + msg);
            // Without a GATT the frame is still built and logged but not written, and the loop
            // keeps running.
            if (btService != null) { // 未连接时不发送
                // Locked together with setInitOrder's sender thread, because both threads call
                // setValue on the same characteristic.
                synchronized (this) {
                    characteristic.setValue(orders);
                    btService.writeCharacteristic(characteristic);
                }
            }
            try {
                Thread.sleep(orderSendingFrequency);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /*
    使用默认的传输值
     */
    public void setInitOrder() {
        // Re-sends the current limits, which also saves them to storage again.
        setInitOrder(ByteUtils.intToByte(this.minSWVal),
                ByteUtils.intToByte(this.normalSW_RC_Val),
                ByteUtils.intToByte(this.normalSW_LC_Val),
                ByteUtils.intToByte(this.maxSWVal));
    }

    public void setInitOrder(int maxLeft, int RTC, int LTC, int maxRight) {
        setInitOrder(ByteUtils.intToByte(maxLeft),
                ByteUtils.intToByte(RTC),
                ByteUtils.intToByte(LTC),
                ByteUtils.intToByte(maxRight));
    }

    /**
     * Sends one frame of E7 followed by the four limits on a separate thread, when a GATT is set.
     * The no-argument overload passes min, right-centre, left-centre, max in this order.
     */
    public void setInitOrder(final byte maxLeft, final byte RTC, final byte LTC, final byte maxRight) {
        System.out.println("初始化数值，maxLeft：" + ByteUtils.byteToInt(maxLeft)
                + "，LTC：" + ByteUtils.byteToInt(LTC)
                + "，maxRight：" + ByteUtils.byteToInt(maxRight)
                + "，RTC：" + ByteUtils.byteToInt(RTC));
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (btService == null) return; // 未连接时不发送
                // This frame starts with 0xE7 and has no check byte or end byte, unlike the loop's
                // frames.
                byte[] orders = new byte[]{(byte) 0xE7, maxLeft, RTC, LTC, maxRight};
                boolean isCelSW;
                synchronized (OrderUtils.this) {
                    characteristic.setValue(orders);
                    // The boolean says whether the write was started; it is only logged.
                    isCelSW = btService.writeCharacteristic(characteristic);
                }
                System.out.println("执行了校准 ：" + isCelSW);
                System.out.println("校准数据 ：" + ByteUtils.byteToBitString(maxLeft) + " , "
                        + ByteUtils.byteToBitString(RTC) + " , "
                        + ByteUtils.byteToBitString(LTC) + " , "
                        + ByteUtils.byteToBitString(maxRight));
            }
        }).start();

        // The fields update at once on the caller's thread and do not wait for the write;
        // byteToInt turns each byte back into an int.
        this.minSWVal = ByteUtils.byteToInt(maxLeft);
        this.maxSWVal = ByteUtils.byteToInt(maxRight);
        this.normalSW_LC_Val = ByteUtils.byteToInt(LTC);
        this.normalSW_RC_Val = ByteUtils.byteToInt(RTC);
        // Steering resets to the new left-centre value.
        this.currentSW_CenterVal = this.normalSW_LC_Val;
        this.currentSWVal = currentSW_CenterVal;
        SharedPreferences storage = LocalStorageHelper.getStorage(this.context);
        SharedPreferences.Editor editor = storage.edit();
        // Uses the same keys that updateVal reads, so the limits survive a restart; apply saves
        // them asynchronously.
        editor.putInt(AppConfig.storage_po_maxLeft, minSWVal);
        editor.putInt(AppConfig.storage_po_maxRight, maxSWVal);
        editor.putInt(AppConfig.storage_po_leftCenter, normalSW_LC_Val);
        editor.putInt(AppConfig.storage_po_rightCenter, normalSW_RC_Val);
        editor.apply();
    }
}
