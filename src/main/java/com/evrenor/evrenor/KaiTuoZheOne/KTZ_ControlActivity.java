/*
 * Runs a full-screen remote control for a Bluetooth LE device whose address, name and signal
 * strength arrive as launch extras. It binds KTZ_BluetoothLeService and reconnects once a second
 * while the link is down. A broadcast receiver turns link events and incoming text records into
 * fields. A UI-refresh thread polls the sliders about every 10 ms and shows warnings from the
 * received values. A transmit thread sends one fixed-layout byte frame about every 200 ms, built
 * from those same fields. The two threads, the receiver and the dialogs share plain fields and
 * boolean flags. Both threads are started at the end of onCreate and stop once onDestroy clears
 * their loop flags.
 */
package com.evrenor.evrenor.KaiTuoZheOne;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrenor.evrenor.R;
import com.evrenor.evrenor.tools.StatusController;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class KTZ_ControlActivity extends Activity {

    private final static String TAG = KTZ_ControlActivity.class.getSimpleName();

    /**
     * Keys into the launch extras. All three are read with getString, so a value stored under one
     * of these keys as another type reads back as null.
     */
    protected static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    protected static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    protected static String EXTRAS_DEVICE_RSSI = "RSSI";

    private TextView mTextView_ConnectionState;                   //声明一个文本框

    private Button mButton_SetName;
    private EditText mEditText_Name;                    //名字设置

    /**
     * onCreate reads this without a null check, so the activity must be started with extras.
     */
    private Bundle BluetoothDevice_Bundle;                  //用于接收参数
    private String mDeviceName;
    private String mDeviceAddress;
    private String mDeviceRssi;


    private VerticalSeekBar mVerticalSeekBar_Gas_L;               //左电机油门
    private VerticalSeekBar mVerticalSeekBar_Gas_R;               //右电机油门

    private static final String UUID_KEY_DATA = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Static, so it is shared by every instance of this activity. It is set in onServiceConnected
     * and cleared in onServiceDisconnected and onDestroy; the timer handler and onResume only use
     * it when it is non-null.
     */
    private static KTZ_BluetoothLeService mBluetoothLeService = null;      //创建一个BluetoothLeService对象

    private Button mButton_SetMode;

    private RadioButton mRadioButton_ManualMode;        //手动模式
    private RadioButton mRadioButton_SemiMode;          //半自动模式
    private RadioButton mRadioButton_AutomaticMode;     //自动模式

    private SeekBar mSeekBar_Lamplight;                 //声明灯光大小
    private SeekBar mSeekBar_Head;                      //声明舵机大小

    private ProgressBar mProgressBar_Barrier;           //请注意障碍距离
    private TextView mTextView_Warning;                 //声明警告日志

    /**
     * Last text record from ACTION_DATA_AVAILABLE; its first two characters choose how the rest is
     * parsed.
     */
    private String Rx_Data;

    private byte[] Rx_Data_Byte;            //接收的数据
    private byte[] BLE_Data;                //发送的数据

    /**
     * Name, its encoded bytes and their usable count are written by the name dialog and read by
     * the transmit thread once Name_Flag is set.
     */
    private String Name;
    private int Name_Size = 0;
    private boolean Name_Flag = false;

    /**
     * 0, 1 and 2 match the manual, semi-automatic and automatic radio buttons; 1 is the starting
     * mode. Mode_Flag asks the transmit thread to send one mode frame.
     */
    private int Mode = 1;
    private boolean Mode_Flag = false;
    /**
     * Voice fills byte 4 of the voice frame; Voice_Flag is cleared after that frame is sent.
     */
    private int Voice = 0;
    private boolean Voice_Flag = true;
    private byte[] Name_Byte;


    /**
     * Gives the reconnect ticks; cancelled and set to null in onDestroy.
     */
    Timer timer = new Timer();

    /**
     * Becomes true only when services are discovered after a connected broadcast; the timer
     * handler retries connect while this is false.
     */
    private boolean mConnected = false;
    /**
     * Set by the connected broadcast and cleared on disconnect; BLE_Tx writes nothing while it is
     * false.
     */
    boolean connect_status_bit = false;
    boolean Start_Flag = false;
    boolean Eye_Flag = true;

    int Tx_State = 0;

    int mTextView_EyeData = 0;
    int mTextView_HeadData = 0;

    /**
     * Loop conditions for the two worker threads. Each thread re-checks its flag only after its
     * sleep, so it can run one more pass after the flag is cleared.
     */
    private boolean UIRenewRunnable_flag = false;
    private boolean BLE_TxRunnable_flag = false;


    private Thread T_UI;
    private Thread T_BLE;

    /**
     * Frame templates reused for every send. Indexes 0 to 3 are a fixed header and only the
     * payload bytes are overwritten, so a frame keeps whatever an earlier send left in bytes it
     * does not touch.
     */
    private byte[] Tx_Mode_Data = {0x2A, 0x02, 0x23, (byte) 0xF2, 0x01};
    private byte[] Tx_Voice_Data = {0x2A, 0x02, 0x23, (byte) 0xF3, 0x00};
    private byte[] Tx_Name_Data = {0x2A, 0x00, 0x23, (byte) 0xF1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] Tx_Parameter_Data = {0x2A, 0x06, 0x23, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Different layout: a three-byte header, then 12 address characters at indexes 3 to 14.
     */
    private byte[] Tx_Address_Data = {0x0F, 0x0C, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private RadioButton mRadioButton_Voice1;
    private RadioButton mRadioButton_Voice2;
    private RadioButton mRadioButton_Voice3;
    private RadioButton mRadioButton_Voice4;
    private RadioButton mRadioButton_Voice5;
    private RadioButton mRadioButton_Voice6;
    private RadioButton mRadioButton_Voice7;
    private RadioButton mRadioButton_Voice8;
    private RadioButton mRadioButton_Voice9;
    private RadioButton mRadioButton_Voice10;
    private RadioButton mRadioButton_Voice11;
    private RadioButton mRadioButton_Voice12;


    /**
     * Filled from "51" records; a value above 900 on either side selects a motor warning in the UI
     * loop.
     */
    private int mLeftMotorValue;
    private int mRightMotorValue;

    /**
     * Filled from "41" records and shown on the barrier progress bar.
     */
    private int mBarrierValue;

    private int mLamplightValue;
    private int mHeadValue;

    /**
     * Reset to 2000 by each recognised record and lowered by one every UI pass of at least 10 ms.
     * Without new records it reaches 0 after roughly 20 s, and Warning_5 is shown.
     */
    private int EquipmentConnectTime = 0;

    /**
     * When true, the name dialog expects a 12-character address, the transmit thread sends the
     * address frame instead of control frames, and the mode button shows Mode_3.
     */
    private boolean RemoteControl_Flag = false;

    /**
     * Slider positions after the UI loop maps them into 0 to 200; the transmit thread sends them
     * as motor bytes.
     */
    private int mVerticalSeekBar_GasData_L;
    private int mVerticalSeekBar_GasData_R;



    /**
     * Sets up in a fixed order: read the extras, find the views, start the reconnect timer, bind
     * the service, install the two dialogs, and only then start both threads. The UI loop
     * dereferences the slider views, so they must already be found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktz1_activity_control);                         //设置控制界面的控制xml
        StatusController.setFullScreen(this, StatusController.WindowStyle.Full_Screen);         //全屏模式

        findViewById(R.id.toBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving goes through onPause and onDestroy, which unregister, unbind and stop
                // the loops.
                finish();
            }
        });
        //创建线程

        UIRenewRunnable mUIRenewRunnable = new UIRenewRunnable();
        BLE_TxRunnable mBLE_TxRunnable = new BLE_TxRunnable();
        T_UI = new Thread(mUIRenewRunnable);
        T_BLE = new Thread(mBLE_TxRunnable);

        // Must be true before the threads start, or each loop exits at once.
        UIRenewRunnable_flag = true;
        BLE_TxRunnable_flag = true;
        RemoteControl_Flag = false;

        //声明BLE的数据库
        BLE_Data = new byte[20];

        Intent intent = getIntent();
        BluetoothDevice_Bundle = intent.getExtras();                                          //获取传入的数据
        mDeviceAddress = BluetoothDevice_Bundle.getString(EXTRAS_DEVICE_ADDRESS);           //获取蓝牙地址
        mDeviceName = BluetoothDevice_Bundle.getString(EXTRAS_DEVICE_NAME);                 //获取蓝牙名字
        mDeviceRssi = BluetoothDevice_Bundle.getString(EXTRAS_DEVICE_RSSI);                 //获取蓝牙信号

        //初始化XML控件
        mVerticalSeekBar_Gas_L = (VerticalSeekBar) findViewById(R.id.verticalSeekBar_Gas_L);
        mVerticalSeekBar_Gas_R = (VerticalSeekBar) findViewById(R.id.verticalSeekBar_Gas_R);
        mTextView_ConnectionState = (TextView) findViewById(R.id.textView_ConnectionState);    //连接状态
        mButton_SetName = (Button) findViewById(R.id.button_SetName);
        mSeekBar_Lamplight = (SeekBar) findViewById(R.id.seekBar_Lamplight);
        mButton_SetMode = (Button)findViewById(R.id.button_SetMode);
        mSeekBar_Head = (SeekBar) findViewById(R.id.seekBar_Head);
        mProgressBar_Barrier = (ProgressBar) findViewById(R.id.progressBar_Barrier);
        mTextView_Warning = (TextView) findViewById(R.id.textView_Warning);


        // First tick after 1 s, then every 1 s; each tick ends in a connect attempt on the main
        // thread while the link is down.
        timer.schedule(task, 1000, 1000);
        Intent gattServiceIntent = new Intent(this, KTZ_BluetoothLeService.class);                 //获取一个新的服务
        // Binding is asynchronous; the first connect happens in onServiceConnected, and
        // BIND_AUTO_CREATE creates the service if needed.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);                        //进行服务绑定

        updateConnectionStateText(R.string.connecting);                                                 //初始时为正在连接

        updateConnectionStateTextColor(Color.BLUE);                                                      //初始时颜色为蓝色

        mButton_SetName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Start_Flag = false;
                final View nameView = LayoutInflater.from(KTZ_ControlActivity.this).inflate(R.layout.ktz1_layout_name, null);
                mEditText_Name = (EditText) nameView.findViewById(R.id.EditText_Name);
                new AlertDialog.Builder(KTZ_ControlActivity.this)
                        .setTitle("设备名字设置")
                        .setView(nameView)
                        .setPositiveButton("确定",                //点击确认
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // getBytes uses the platform default charset, so Name_Size
                                        // counts encoded bytes, not characters.
                                        Name = String.valueOf(mEditText_Name.getText());
                                        Name_Byte = Name.getBytes();
                                        Name_Size = Name_Byte.length;
                                        // In normal mode, any non-empty name is sent, cut to its
                                        // first 10 bytes. In remote mode, the text must be
                                        // exactly 12 characters from 0-9 or uppercase A-F. One
                                        // character outside that set clears the flag again.
                                        if(!RemoteControl_Flag){
                                                if (Name_Size != 0) {
                                                    Name_Flag = true;
                                                }
                                                if (Name_Size > 10) {
                                                    Name_Size = 10;
                                                }
                                            }
                                            else {
                                                if(Name_Size == 12){
                                                    Name_Flag = true;
                                                }
                                            for(int i = 0;i<Name_Size;i++){
                                                if((Name_Byte[i] <= '9' && Name_Byte[i]>= '0')||(Name_Byte[i] <= 'F' && Name_Byte[i]>= 'A'))
                                                {
                                                }
                                                else {
                                                    Name_Flag = false;
                                                }
                                                // Logs each byte as its numeric value.
                                                Log.e(TAG, "onClick: " + Name_Byte[i]);

                                            }
                                        }
                                    }
                                }
                        )
                        .setNeutralButton("取消", null)
                        .create().show();
            }
        });

        // Pre-checks the radio button that matches the current Mode. On OK, the checks run in
        // order, so the last checked button decides Mode.
        mButton_SetMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View modeView = LayoutInflater.from(KTZ_ControlActivity.this).inflate(R.layout.ktz1_layout_mode, null);       //读入模式选择的层
                mRadioButton_ManualMode = (RadioButton) modeView.findViewById(R.id.RadioButton_ManualMode);
                mRadioButton_SemiMode = (RadioButton) modeView.findViewById(R.id.RadioButton_SemiMode);
                mRadioButton_AutomaticMode = (RadioButton) modeView.findViewById(R.id.RadioButton_AutomaticMode);
                if(Mode == 0){
                    mRadioButton_ManualMode.setChecked(true);
                }
                else if(Mode == 1){
                    mRadioButton_SemiMode.setChecked(true);
                }
                else if(Mode == 2){
                    mRadioButton_AutomaticMode.setChecked(true);
                }
                new AlertDialog.Builder(KTZ_ControlActivity.this)
                        .setTitle(getString(R.string.Mode_3))
                        .setView(modeView)
                        .setPositiveButton(getString(R.string.dialog_ok),                        //申请确定
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mRadioButton_ManualMode.isChecked()) {
                                            Mode = 0;
                                        }
                                        if (mRadioButton_SemiMode.isChecked()) {
                                            Mode = 1;
                                        }
                                        if (mRadioButton_AutomaticMode.isChecked()) {
                                            Mode = 2;
                                        }
                                        // Set even when the mode is unchanged, so every OK sends a
                                        // mode frame.
                                        Mode_Flag = true;
                                        RemoteControl_Flag = false;
                                    }
                                }
                        )
                        .setNeutralButton(getString(R.string.dialog_cancel), null)
                        .create().show();                   //弹出提示框
            }
        });

        T_UI.start();
        T_BLE.start();

    }

    //当连接状态更新时进行回调这个函数
    private void updateConnectionStateText(final int resourceId) {
        // The update helpers are called from the worker threads; runOnUiThread moves each view
        // change onto the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView_ConnectionState.setText(resourceId);              //进行文本框的改变
            }
        });
    }

    //当连接状态字体颜色更新时进行调用这个函数
    private void updateConnectionStateTextColor(final int color) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView_ConnectionState.setTextColor(color);      //进行文本框的颜色类型
            }
        });
    }

    private void updateBarrier(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar_Barrier.setProgress(progress);          //进行进度条的改变
            }
        });
    }


    private void updateWarning(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView_Warning.setText(resourceId);      //进行警告文本的改变
            }
        });
    }

    private void updateModeText(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButton_SetMode.setText(resourceId);      //进行模式按钮文本的改变
            }
        });
    }

    //onRestume()方法在每次activity从onPause()中恢复或者第一次被创建的时候调用。
    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so records are only received while the
        // screen is in the foreground.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        // On the first resume the service is usually not bound yet and this is skipped;
        // onServiceConnected connects instead.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.connect(mDeviceAddress);
        }
    }

    //onPause()方法在系统准备去启动或者恢复另一个activity的时候调用
    @Override
    protected void onPause() {
        super.onPause();
        // While paused no records arrive, but the UI thread keeps counting down, so Warning_5
        // appears about 20 s later.
        unregisterReceiver(mGattUpdateReceiver);
        Start_Flag = false;
    }

    //onDestroy()在activity被完全系统移除的时候调用
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tears down in order: unbind, disconnect and close the link, then stop the timer and
        // clear the loop flags.
        unbindService(mServiceConnection);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }
        mBluetoothLeService = null;
        timer.cancel();
        timer = null;
        Start_Flag = false;
        UIRenewRunnable_flag = false;
        BLE_TxRunnable_flag = false;
        RemoteControl_Flag = false;
    }


    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast relies on the service returning its LocalBinder, which holds only when the
            // service runs in this process.
            mBluetoothLeService = ((KTZ_BluetoothLeService.LocalBinder) service).getService();              //获取服务
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBluetoothLeService.connect(mDeviceAddress);                         //连接bluetoothLeService
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    //创建广播机制，操作蓝牙
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (KTZ_BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // Only marks the link as usable for writes; mConnected waits until services are
                // discovered.
                connect_status_bit = true;
            } else if (KTZ_BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                mConnected = false;
                updateConnectionStateText(R.string.disconnected);                                        //回调显示界面状态
                updateConnectionStateTextColor(Color.RED);                                               //颜色为红色
                connect_status_bit = false;
                Start_Flag = false;
            } else if (KTZ_BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Runs on the main thread, so the 100 ms sleep inside displayGattServices blocks
                // the UI for that time.
                displayGattServices(mBluetoothLeService.getSupportedGattServices());    //用于接受搜索到的服务
            } else if (KTZ_BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                try {

                    Rx_Data = intent.getStringExtra(KTZ_BluetoothLeService.EXTRA_DATA);
                    // The first two characters name the record; the rest are fixed-width decimal
                    // fields. "41123" gives barrier 123. "5109500030" gives left 950 and right 30,
                    // which leads to Warning_3. A short, null or non-numeric record throws and is
                    // dropped in the catch. Unknown types are ignored and do not reset
                    // EquipmentConnectTime.
                    switch (Rx_Data.subSequence(0, 2).toString()) {
                        case "41":
                            mBarrierValue = (Integer.parseInt(Rx_Data.subSequence(2, 5).toString()));
                            EquipmentConnectTime = 2000;
                            break;
                        case "51":
                            mLeftMotorValue = (Integer.parseInt(Rx_Data.subSequence(2, 6).toString()));
                            mRightMotorValue = (Integer.parseInt(Rx_Data.subSequence(6, 10).toString()));
                            EquipmentConnectTime = 2000;
                            break;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so handleMessage runs there and may call
     * connect and post view updates.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //主线程主要干的活：不能是耗时操作，不然堵塞UI线程，影响用户体验。
                    if (mBluetoothLeService != null && !mConnected) {

                        updateConnectionStateText(R.string.connecting);                      //设置连接状态为连接中...
                        updateConnectionStateTextColor(Color.BLUE);                          //字体颜色设置为蓝色
                        final boolean result = mBluetoothLeService.connect(mDeviceAddress);  //进行连接，并且返回状态
                        Log.d(TAG, "Connect request result=" + result);                      //打印状态
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };

    //定时发送重连消息
    TimerTask task = new TimerTask() {
        // Runs on the Timer's own thread; sending a message moves the work onto the handler's main
        // thread.
        @Override
        public void run() {
            //启动一个 Message 消息
            Message message = new Message();
            message.what = 1;       //类似于标志位
            handler.sendMessage(message);      //进行消息发送
        }
    };


    //当开启服务之后mBluetoothLeService会搜索服务，并且回调这个函数
    private void displayGattServices(List<BluetoothGattService> gattServices) {

        // A null list from the service is ignored, and the connection state stays unchanged.
        if (gattServices == null) return;

        // Only a link already reported as connected is marked connected and has data reception
        // enabled. Otherwise a toast is shown and the timer keeps retrying.
        if (connect_status_bit) {

            mConnected = true;

            mBluetoothLeService.enable_JDY_ble(true);

            try {
                // Pauses the calling thread for 100 ms between the two enable_JDY_ble calls.
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mBluetoothLeService.enable_JDY_ble(true);           //开启数据接收

            updateConnectionStateText(R.string.connected);
            updateConnectionStateTextColor(Color.GREEN);

        } else {
            Toast.makeText(this, "设备没有连接！", Toast.LENGTH_SHORT).show();
            mConnected = false;
        }
    }

    //下面这个函数在需要接收那些消息类型的时候可以使用，起到过滤消息的作用。
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Lists the four service actions that mGattUpdateReceiver handles; any other action is not
        // delivered to it.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(KTZ_BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Drops the frame when no connected broadcast has been seen. Write failures are printed and
     * not retried, and the next pass sends fresh data anyway.
     */
    private void BLE_Tx(byte[] Tx_Data) {
        if (connect_status_bit) {
            try {
                mBluetoothLeService.writeData(Tx_Data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private class UIRenewRunnable implements Runnable {
        @Override
        public void run() {
            // Each pass of about 10 ms samples the controls, refreshes the barrier bar, the
            // warning and the mode label, and counts down EquipmentConnectTime.
            while (UIRenewRunnable_flag) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mVerticalSeekBar_GasData_L = mVerticalSeekBar_Gas_L.getProgress();
                mVerticalSeekBar_GasData_R = mVerticalSeekBar_Gas_R.getProgress();

                // Clamps progress to 20..220 and then subtracts 20, giving 0..200 with a dead band
                // at each end. Progress 10 becomes 0, 150 becomes 130, and 240 becomes 200.
                if (mVerticalSeekBar_GasData_L > 220) {
                    mVerticalSeekBar_GasData_L = 220;
                }
                if (mVerticalSeekBar_GasData_L < 20) {
                    mVerticalSeekBar_GasData_L = 20;
                }
                mVerticalSeekBar_GasData_L -= 20;


                if (mVerticalSeekBar_GasData_R > 220) {
                    mVerticalSeekBar_GasData_R = 220;
                }
                if (mVerticalSeekBar_GasData_R < 20) {
                    mVerticalSeekBar_GasData_R = 20;
                }
                mVerticalSeekBar_GasData_R -= 20;

                mLamplightValue = mSeekBar_Lamplight.getProgress();
                mHeadValue = mSeekBar_Head.getProgress();                   //舵机大小

                updateBarrier(mBarrierValue);

                // Warning order: both motors over 900, then left only, then right only, then no
                // recent record, then normal. The counter is held at 0 so it does not keep falling
                // below zero.
                EquipmentConnectTime--;
                if (mLeftMotorValue > 900 && mRightMotorValue > 900) {
                    updateWarning(R.string.Warning_2);
                } else if (mLeftMotorValue > 900) {
                    updateWarning(R.string.Warning_3);
                } else if (mRightMotorValue > 900) {
                    updateWarning(R.string.Warning_4);
                } else if (EquipmentConnectTime <= 0) {
                    updateWarning(R.string.Warning_5);
                    EquipmentConnectTime = 0;
                } else {
                    updateWarning(R.string.Warning_1);
                }

                // Remote mode overrides the mode label; any Mode outside 0 to 2 leaves the label
                // as it was.
                if(RemoteControl_Flag){
                    updateModeText(R.string.Mode_3);
                }
                else if (Mode == 0) {
                    updateModeText(R.string.Mode_0);
                } else if (Mode == 1) {
                    updateModeText(R.string.Mode_1);
                } else if (Mode == 2) {
                    updateModeText(R.string.Mode_2);
                }
            }
        }
    }


    private class BLE_TxRunnable implements Runnable {
        @Override

        public void run() {
            // Each pass sends at most one frame: a name or address frame takes precedence over
            // control frames.
            while (BLE_TxRunnable_flag) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is cleared before sending, so each confirmed dialog produces one frame.
                if (Name_Flag) {
                    Name_Flag = false;
                    if(!RemoteControl_Flag) {
                        // Byte 1 of every frame equals the number of bytes from index 3 onward,
                        // counting the command byte. A name of "abc" gives 4 here, with the
                        // characters at indexes 4 to 6. The name is capped at 10 bytes, so
                        // indexes 4 to 13 always fit the 14-byte frame.
                        Tx_Name_Data[1] = (byte) (Name_Size + 1);
                        for (int i = 0; i < Name_Size; i++) {
                            Tx_Name_Data[i + 4] = Name_Byte[i];
                        }
                        BLE_Tx(Tx_Name_Data);
                    }
                    else {
                       // Copies exactly 12 bytes, which the dialog only allows after checking the
                       // length is 12.
                       for (int i = 0; i < 12; i++) {
                            Tx_Address_Data[i + 3] = Name_Byte[i];
                        }
                        BLE_Tx(Tx_Address_Data);
                    }
                    // After the frame is handed to the service, the app opens the home screen and
                    // ends its own process, so a name or address change ends the session.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else if (!RemoteControl_Flag) {

                    // Only one frame goes out per 200 ms pass, in priority order: mode, then
                    // voice, then the regular parameter frame. Voice_Flag starts true, so the
                    // first frame after start carries voice 0. A mode change delays one parameter
                    // frame.
                    if (Mode_Flag) {
                        Mode_Flag = false;
                        Tx_Mode_Data[4] = (byte) Mode;
                        BLE_Tx(Tx_Mode_Data);
                    } else if (Voice_Flag) {
                        Voice_Flag = false;
                        Tx_Voice_Data[4] = (byte) Voice;
                        BLE_Tx(Tx_Voice_Data);
                    } else {
                        // Each int is cast to a byte, keeping its low 8 bits: motor value 130 goes
                        // out as 0x82, and a lamp or head value above 255 wraps around. Byte 6 is
                        // always 0xF0.
                        Tx_Parameter_Data[4] = (byte) mVerticalSeekBar_GasData_L;
                        Tx_Parameter_Data[5] = (byte) mVerticalSeekBar_GasData_R;
                        Tx_Parameter_Data[6] = (byte) 0xF0;
                        Tx_Parameter_Data[7] = (byte) mLamplightValue;
                        Tx_Parameter_Data[8] = (byte) mHeadValue;
                        BLE_Tx(Tx_Parameter_Data);
                    }
                }
            }
        }
    }
}
