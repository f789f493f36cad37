/*
 * Drives a two-channel remote control over Bluetooth LE for the device whose address arrives in
 * the launching Intent. It binds KTZ_BluetoothLeService, connects through it, and tracks
 * connection state from GATT broadcasts that the service sends. It also parses incoming "41" and
 * "51" text frames into fields. One background thread copies the two seek bar positions every 10
 * ms and clamps them to 1..255. A second thread packs them every 200 ms into a five-byte frame
 * with an XOR check byte and writes it while connected. A one-second timer posts to a handler,
 * which retries the connection until services are discovered.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import android.app.Activity;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.StatusController;
import com.evrenor.evrenor.tools.SystemUtils.ByteUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KTZ_ControlActivity_phc extends Activity {

    private final static String TAG = KTZ_ControlActivity_phc.class.getSimpleName();
    /**
     * Keys for string extras that the launching activity must put on the Intent; onCreate reads
     * all three.
     */
    protected static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    protected static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    protected static String EXTRAS_DEVICE_RSSI = "RSSI";
    /**
     * Static, so it is shared across instances of this activity. It is null until
     * onServiceConnected runs, and again after onServiceDisconnected or onDestroy.
     */
    private static KTZ_BluetoothLeService mBluetoothLeService = null;

    // 开拓者专用数据
    private static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";     // 开拓者

    private String mDeviceName;
    private String mDeviceAddress;
    private String mDeviceRssi;

    private Bundle BluetoothDevice_Bundle;// 上一个活动传来信息的Bundel
    private TextView mTextView_ConnectionState;// 连接状态的显示
    private VerticalSeekBar mVerticalSeekBar_Gas_L, mVerticalSeekBar_Gas_R;// 左右进气量

    /**
     * Fires the reconnect tick each second; onDestroy cancels it and drops the reference.
     */
    Timer timer = new Timer();
    /**
     * Becomes true only when services are discovered while connect_status_bit is set. While true,
     * the handler's reconnect ticks do nothing; a disconnect broadcast clears it.
     */
    private boolean mConnected = false;
    /**
     * Set by the GATT connected broadcast and cleared by the disconnected one; it gates both
     * BLE_Tx and displayGattServices.
     */
    boolean connect_status_bit = false;// 连接状态位
    boolean Start_Flag = false;

    //刷新UI的数据
    private int mVerticalSeekBar_GasData_L, mVerticalSeekBar_GasData_R;//拖动条进气量数据
    /**
     * Filled by onReceive: motor values from "51" frames, barrier value from "41" frames.
     */
    private int mLeftMotorValue,mRightMotorValue,mBarrierValue;//左右电机值,舵机值
    // 开关标志

    private boolean UIRenewRunnable_flag = false;

    /**
     * This flag and UIRenewRunnable_flag are the loop conditions of the two worker threads. They
     * are set true in onCreate before the threads start and cleared in onDestroy, so each loop
     * exits after its current sleep.
     */
    private boolean BLE_TxRunnable_flag = false;

    private String Rx_Data;//接收信息
    private int EquipmentConnectTime = 0;    //收到设备数据时设为2000
    // 发送命令缓冲区
    private byte[] Tx_Parameter_Data = {0x33,0x06,0x23,(byte) 0xF0,(byte) 0xCC};

    /**
     * Created in onCreate and started only at its end, after the seek bars are looked up, because
     * both loops read them from their first pass.
     */
    private Thread T_UI;
    private Thread T_BLE;

    private boolean RemoteControl_Flag = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any findViewById call below, or those lookups return null.
        setContentView(R.layout.ktz1_activity_control_phc);

        // 设置全屏
        StatusController.setFullScreen(this, StatusController.WindowStyle.Full_Screen);

        // 返回按钮
        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 初始化UI刷新和BLE发送的线程
        UIRenewRunnable UIRenewRunnable_class = new UIRenewRunnable();
        BLE_TxRunnable BLE_TxRunnable_class = new BLE_TxRunnable();

        T_UI = new Thread(UIRenewRunnable_class);
        T_BLE = new Thread(BLE_TxRunnable_class);

        // Set before start() so the loops do not exit on their first check.
        UIRenewRunnable_flag = true;
        BLE_TxRunnable_flag = true;
        RemoteControl_Flag = false;


        // 获取上一个活动传来的Bundle
        Intent intent = getIntent();
        // The launching Intent must carry extras; getExtras returns null when it has none.
        BluetoothDevice_Bundle = intent.getExtras();
        mDeviceAddress = BluetoothDevice_Bundle.getString(EXTRAS_DEVICE_ADDRESS);
        mDeviceName = BluetoothDevice_Bundle.getString(EXTRAS_DEVICE_NAME);
        mDeviceRssi = BluetoothDevice_Bundle.getString(EXTRAS_DEVICE_RSSI);

        // 初始化拖动条
        mVerticalSeekBar_Gas_L = (VerticalSeekBar) findViewById(R.id.verticalSeekBar_Gas_L);
        mVerticalSeekBar_Gas_R = (VerticalSeekBar) findViewById(R.id.verticalSeekBar_Gas_R);

        // 初始化文本
        mTextView_ConnectionState = (TextView) findViewById(R.id.textView_ConnectionState);

        // 初始化定时器
        timer.schedule(task, 1000, 1000); // 延时1000ms后执行，1000ms执行一次

        // 初始化控制类
        Intent gattServiceIntent = new Intent(this, KTZ_BluetoothLeService.class);
        // Binding is asynchronous; the first connect request is made in onServiceConnected, not
        // here.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        updateConnectionStateText(R.string.connecting);
        updateConnectionStateTextColor(Color.BLUE);

        // 开启线程
        T_UI.start();
        T_BLE.start();
    }

    // 用于管理服务的生命周期
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast only works for the in-process LocalBinder returned by
            // KTZ_BluetoothLeService.
            mBluetoothLeService = ((KTZ_BluetoothLeService.LocalBinder) iBinder).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up
            // initialization.
            mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    // 信息接收处理
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A link-level connect only sets the bit; the green "connected" state waits for
            // service discovery in displayGattServices.
            if (KTZ_BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                connect_status_bit = true;

            } else if (KTZ_BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                updateConnectionStateText(R.string.disconnected);
                updateConnectionStateTextColor(Color.RED);
                connect_status_bit = false;
                Start_Flag = false;

            } else if (KTZ_BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                displayGattServices(mBluetoothLeService.getSupportedGattServices());
            } else if (KTZ_BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {

                // 获取状态信息,做出相应的反应
                try {
                    // The first two characters select the frame type. For example, "41123" gives
                    // barrier 123, and "5101000200" gives left "0100" = 100 and right "0200" =
                    // 200. A missing extra, a short string or non-digits throws, is caught below,
                    // and leaves the earlier values in place.
                    Rx_Data = intent.getStringExtra(KTZ_BluetoothLeService.EXTRA_DATA);

                    switch (Rx_Data.subSequence(0,2).toString()) {

                        case "41"  :

                            // 解析障碍值
                            mBarrierValue = Integer.parseInt( Rx_Data.subSequence(2,5).toString() );
                            EquipmentConnectTime = 2000;
                            break;

                        case "51"  :

                            // 解析左右电机值
                            mLeftMotorValue = Integer.parseInt( Rx_Data.subSequence(2,6).toString() );
                            mRightMotorValue = Integer.parseInt( Rx_Data.subSequence(6,10).toString() );
                            EquipmentConnectTime = 2000;
                            break;

                        default :
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    };

    // handle和构建匿名类,配合定时器实现重连
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The handler is built while the activity is constructed on the main thread, so this
            // runs there and may touch views directly.
            switch (msg.what) {

                case 1:
                    // Retries only while the service is bound and discovery has not yet completed.
                    if ((mBluetoothLeService != null) && (!mConnected)) {
                        updateConnectionStateText(R.string.connecting);
                        updateConnectionStateTextColor(Color.BLUE);
                        final boolean result = mBluetoothLeService.connect(mDeviceAddress);
                        Log.d(TAG, "Connect request result=" + result);
                    }
                    break;
            }
            super.handleMessage(msg);
        }

        ;
    };

    TimerTask task = new TimerTask() {
        public void run() {
            // what = 1 is the only value handleMessage acts on.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    };

    // 连接状态显示
    private void updateConnectionStateText(final int resourceId) {
        // runOnUiThread lets both helpers be called from any thread; on the main thread the
        // Runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView_ConnectionState.setText(resourceId);
            }
        });
    }

    // 连接状态文本颜色变换
    private void updateConnectionStateTextColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView_ConnectionState.setTextColor(color);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so broadcasts sent while
        // paused are not seen here. If the service is already bound, a connect request is issued
        // again.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mGattUpdateReceiver);

        Start_Flag = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mServiceConnection);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        mBluetoothLeService = null;
        timer.cancel();
        timer = null;
        Start_Flag = false;

        // Clearing these ends both worker loops after their current sleep.
        UIRenewRunnable_flag = false;
        BLE_TxRunnable_flag = false;

        RemoteControl_Flag = false;
    }

    // 显示服务
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;

        // Services reported while the bit is false only raise a toast and leave mConnected false.
        if (connect_status_bit) {

            mConnected = true;
            // The call is issued twice, 100 ms apart. The sleep runs on the main thread, because
            // broadcasts to a receiver registered this way are delivered there.
            mBluetoothLeService.enable_JDY_ble(true);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBluetoothLeService.enable_JDY_ble(true);

            updateConnectionStateText(R.string.connected);
            updateConnectionStateTextColor(Color.GREEN);
        } else {
            Toast.makeText(KTZ_ControlActivity_phc.this, "设备没有连接！", Toast.LENGTH_SHORT).show();
            mConnected = false;
        }

    }

    /**
     * Depends on no instance state; its four actions match the four branches in onReceive.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    //发送数据
    private void BLE_Tx(byte[] txBytes) { /*  蓝牙模块的发送信息函数。 */
        // 如果建立了连接才发送信息
        if (connect_status_bit) {
            // Write exceptions are printed and dropped, so a failed frame is simply replaced by
            // the next 200 ms cycle.
            try {
                mBluetoothLeService.writeData(txBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //UI刷新线程
    private class UIRenewRunnable implements Runnable {
        @Override
        public void run() {
            // Samples the bars about every 10 ms; the sender reads the clamped fields written
            // here.
            while (UIRenewRunnable_flag) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mVerticalSeekBar_GasData_L = mVerticalSeekBar_Gas_L.getProgress();
                mVerticalSeekBar_GasData_R = mVerticalSeekBar_Gas_R.getProgress();

                // 限制在1~255之间
                if (mVerticalSeekBar_GasData_L>255){   mVerticalSeekBar_GasData_L = 255;   }
                // Clamping keeps each value within one unsigned byte and never 0, so the casts in
                // BLE_TxRunnable keep the exact bits.
                if (mVerticalSeekBar_GasData_L<1){   mVerticalSeekBar_GasData_L = 1;   }

                if (mVerticalSeekBar_GasData_R>255){   mVerticalSeekBar_GasData_R = 255;   }
                if (mVerticalSeekBar_GasData_R<1){   mVerticalSeekBar_GasData_R = 1;   }

            }
        }
    }//UI刷新线程 end

    //BLE信息发送线程
    private class BLE_TxRunnable implements Runnable {

        @Override
        public void run() {
            while (BLE_TxRunnable_flag) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only bytes 1 to 3 change; bytes 0 and 4 stay as initialised. A value such as 200
                // casts to a negative byte but keeps the bit pattern 0xC8. With L = 100 (0x64) and
                // R = 200 (0xC8), the check byte is 0x64 ^ 0xC8 = 0xAC.
                Tx_Parameter_Data[1] = (byte) mVerticalSeekBar_GasData_L;
                Tx_Parameter_Data[2] = (byte) mVerticalSeekBar_GasData_R;

                // 校验字节
                Tx_Parameter_Data[3] = (byte) (Tx_Parameter_Data[1] ^ Tx_Parameter_Data[2]);

                // Printed to standard output on every 200 ms cycle, including the five bytes as
                // bit strings.
                System.out.println( "左值："+mVerticalSeekBar_GasData_L );
                System.out.println( "右值："+mVerticalSeekBar_GasData_R );
                System.out.println( "发送命令为："+ ByteUtils.byteToBitString( Tx_Parameter_Data[0] ) +" , "+ ByteUtils.byteToBitString( Tx_Parameter_Data[1] )+" , "+ ByteUtils.byteToBitString( Tx_Parameter_Data[2] )
                        +" , "+ ByteUtils.byteToBitString( Tx_Parameter_Data[3] )   +" , "+ ByteUtils.byteToBitString( Tx_Parameter_Data[4] ) +" , ");

                // The same array is reused each cycle and reaches writeData only while
                // connect_status_bit is true.
                BLE_Tx(Tx_Parameter_Data);//信息发送函数 ！
            }
        }
    }//BLE信息发送线程 end

}
