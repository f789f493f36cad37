/*
 * Builds 8-byte command packets and keeps sending them through wifination.naSentCmd from a
 * background loop while the state is running. sendActionOrder maps movement, sail and mast actions
 * to packets with type 1. sendOtherOrder handles resetting the id, resume, pause, a 360-degree
 * right turn and clearing, each gated by the current state except clear. The state, order id and
 * flags are static and shared by all instances; the constructor resets them. getOrderCode replaces
 * orderArr for each packet, and the loop reads it on every pass, so the newest packet is resent
 * every 100 ms until changeOrderState moves the state out of running.
 */
package com.evrenor.evrenor.mooncar.controller;

import com.joyhonest.wifination.wifination;
import com.evrenor.evrenor.tools.SystemUtils.ByteUtils;
import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;

public class SerialPortOrderController {

    // 其它命令类型
    public static final int order_type_stop_to_run = 0;
    public static final int order_type_continue_to_run = 1;
    public static final int order_type_turn_right_360 = 2;
    public static final int order_type_clean_order = 3;
    /**
     * Negative, so it cannot clash with the other order types 0 to 3 in the switch.
     */
    public static final int order_type_clean_order_id = -1;

    // 状态参数
    public static final int order_state_free_time = 0;
    public static final int order_state_running_time = 1;
    public static final int order_state_stop_time = 2;

    private byte[] orderArr;
    private byte[] onStopOrderArr;

    // 当前订单状态
    private static int currentOrderState = order_state_free_time;
    // 是否允许终止当前运行的命令
    public static boolean readyToStop = false;
    // 记录当前的命令ID
    private static int orderCount = 1;
    // 是否做了清空操作
    public static boolean isDoClean = false;
    // 刷新订单
    private Runnable orderRunnable = new Runnable() {
        @Override
        public void run() {
            // orderArr is read again on every pass, so a packet built while the loop runs, such as
            // a pause, replaces the old one on the next send.
            while (currentOrderState == order_state_running_time && orderArr != null) {
                // 高速发送
                System.out.println("debug 发送结果: " + wifination.naSentCmd(orderArr, orderArr.length));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.err.println("线程睡眠出错");
                }
            }
        }
    };

    // 重置命令
    public void resetOrderId() {
        orderCount = 1;
    }

    // 改变当前指令运行状态
    public void changeOrderState(int state) {
        currentOrderState = state;
        System.out.println("设置状态变更 : " + state);
    }

    // 获取当前的命令状态
    public static int getOrderState() {
        return currentOrderState;
    }

    // 获取当前命令ID
    public static int getOrderId() {
        return orderCount;
    }

    // 发送操作命令
    public void sendActionOrder(int type, int orderParams) {

        // 开始有动作
        currentOrderState = order_state_running_time;

        switch (type) {
            case 0:
                System.out.println("debug: 发送前进命令 " + orderParams +" cm");
                sendSerialPortOrder(1, 1, orderParams);
                break;
            case 1:
                System.out.println("debug: 发送后退命令 " + orderParams +" cm");
                sendSerialPortOrder(1, 2, orderParams);
                break;
            case 2:
                System.out.println("debug: 发送左转命令 " + orderParams + " 度");
                sendSerialPortOrder(1, 3, orderParams);
                break;
            case 3:
                System.out.println("debug: 发送右转命令 " + orderParams + " 度");
                sendSerialPortOrder(1, 4, orderParams);
                break;
            case 6:
                System.out.println("debug: 发送左帆命令 " + orderParams);
                sendSerialPortOrder(1, 7, orderParams);
                break;
            case 7:
                System.out.println("debug: 发送右帆命令 " + orderParams);
                sendSerialPortOrder(1, 8, orderParams);
                break;
            case 8:
                System.out.println("debug: 发送桅杆命令：" + orderParams);
                sendSerialPortOrder(1, 9, orderParams);
                break;
        }
    }

    public void sendOtherOrder(int type) {
        System.out.println("准备执行命令：" + type);
        System.out.println("currentOrderState 状态：" + currentOrderState);
        switch (type) {
            // 刷新命令ID
            case order_type_clean_order_id:
                // 只有在非运动状态下，才允许刷新命令
                if (currentOrderState == order_state_free_time) {
                    currentOrderState = order_state_running_time;
                    System.out.println("debug: 重置清空 OrderId ");
                    // Uses the four-argument overload with id 0, so the counter is not advanced.
                    // Every field is zero, giving the packet 0x66, 0, 0, 0, 0, 0, checksum 0,
                    // 0x99.
                    getOrderCode(0, 0, 0, 0);
                    startToSendOrder();
                    isDoClean = true;
                }
                break;
            // 继续运行
            case order_type_continue_to_run:
                if (currentOrderState == order_state_stop_time) {
                    System.out.println("debug: 发送继续执行命令 ");
                    // 让命令继续进行
                    currentOrderState = order_state_running_time;
                    // Byte 3 of the paused packet holds its action code; for example, a paused
                    // forward order gives 1, and resume sends type 1 with that code and param 0.
                    // If no packet was saved, the code is 0.
                    byte orderType = onStopOrderArr == null ? 0 : onStopOrderArr[3];
                    System.out.println("debug: 保留下来的命令是： " + orderType);
                    getOrderCode(1, orderType, 0);
                    startToSendOrder();
                }
                break;
            case order_type_stop_to_run:
                // 暂停执行
                if (currentOrderState == order_state_running_time) {
                    System.out.println("debug: 发送暂停执行命令 ");
                    // Saves the running packet before orderArr is replaced by the stop packet, so
                    // that resume can reuse its action code.
                    onStopOrderArr = orderArr;
                    // 停止命令
                    getOrderCode(2, 0, 0);
                    startToSendOrder();
                    readyToStop = true;
                }
                break;
            case order_type_turn_right_360:
                // 只有在非运动状态下，才允许刷新命令
                if (currentOrderState == order_state_free_time) {
                    currentOrderState = order_state_running_time;
                    System.out.println("debug: 右转360 命令 ");
                    getOrderCode(0, 4, 360);
                    startToSendOrder();
                }
                break;
            // 清除当前执行的命令
            case order_type_clean_order:
                // Runs in any state and forces running so that the clear packet is actually sent.
                currentOrderState = order_state_running_time;
                System.out.println("debug: 清除 当前执行 命令 ");
                getOrderCode(3, 0, 0);
                startToSendOrder();
        }
    }

    /**
     * Resetting the static fields here means creating any instance resets the shared state seen by
     * every other instance.
     */
    public SerialPortOrderController() {
        isDoClean = false;
        currentOrderState = order_state_free_time;
        readyToStop = false;
        orderCount = 1;
    }

    // 发送串口指令
    private void sendSerialPortOrder(int orderType, int orderState, int orderParams) {
        getOrderCode(orderType, orderState, orderParams);
        startToSendOrder();
    }

    // 获取命令数据包
    private void getOrderCode(int orderType, int orderState, int orderParams) {

        getOrderCode(orderType, orderState, orderParams, updateOrderId());

    }

    private void getOrderCode(int orderType, int orderState, int orderParams, int order_id) {
        // Splits the param into a low byte and a high byte; for example, 300 gives 44 and 1.
        // Values of 65536 and above lose bits when cast.
        int dataSectionOne = orderParams % 256;
        int dataSectionTwo = orderParams / 256;

        //数组全部都是10进制
        orderArr = new byte[8];
        orderArr[0] = 102; // 0x66
        // The cast keeps only the low 8 bits, which is enough because updateOrderId stays within 1
        // to 255.
        orderArr[1] = (byte) order_id;
        orderArr[2] = (byte) orderType;
        orderArr[3] = (byte) orderState;
        orderArr[4] = (byte) dataSectionOne;
        orderArr[5] = (byte) dataSectionTwo;
        // The checksum is the XOR of bytes 1 to 5. For id 2, type 1, state 1 and param 300, it
        // works out as 2^1^1^44^1 = 47.
        orderArr[6] = (byte) ((orderArr[1] ^ orderArr[2] ^ orderArr[3] ^ orderArr[4] ^ orderArr[5]) & 0xff);
        orderArr[7] = (byte) 153; // 0x99

        System.out.println("debug 5 ******************* orderArr.size : " + orderArr.length);
        for (byte item : orderArr) {
            System.out.println("debug 5 需要发送的byte数据: " + ( item)  + ", 10进制：" + ByteUtils.byteToInt(item));

        }
        System.out.println("debug 异或运算结果: " + (orderArr[1] ^ orderArr[2] ^ orderArr[3] ^ orderArr[4] ^ orderArr[5] & 0xff) );
    }

    // 更新命令ID
    private static int updateOrderId() {
        // The id is incremented before use, so the first packet after a reset carries 2. After 255
        // the id wraps to 1; the counter never produces 0, and only the clear-id packet sends 0.
        if (orderCount == 255) {
            orderCount = 1;
        } else {
            orderCount++;
        }
        return orderCount;
    }

    // 执行指令发送操作
    private void startToSendOrder () {
        // Does nothing unless the state is running, so every caller sets the running state before
        // calling this.
        if (currentOrderState == order_state_running_time) {
            ThreadUtils.post(orderRunnable);
        }
    }

}
