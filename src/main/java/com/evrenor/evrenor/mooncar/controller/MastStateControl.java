/*
 * Tracks whether the left sail (type 6), right sail (type 7) and mast (type 8) are open, using two
 * static sets of flags shared by the whole process. The simulated flags record actions as they
 * pass illegalCheck. The real flags are public and are set from outside. Opening must go left
 * sail, then right sail, then mast, and closing goes in the reverse order; illegalCheck returns a
 * message when a step breaks this order. syncState copies the real flags over the simulated ones
 * after 500 ms, and deleteMast rolls back a single simulated step.
 */
package com.evrenor.evrenor.mooncar.controller;

import com.evrenor.evrenor.tools.SystemUtils.ThreadUtils;

// 使用模拟状态来临时判断操作是否合理
public class MastStateControl {


    // 左帆是否打开
    private static boolean isSimulationLeftOpen = false;
    // 右帆是否打开
    private static boolean isSimulationRightOpen = false;
    // 桅杆是否打开
    private static boolean isSimulationMastOpen = false;

    /**
     * Hardware state, written by code outside this class; illegalCheckOrder and syncState read it.
     */
    public static boolean isRealRightOpen = false;
    public static boolean isRealLeftOpen = false;
    public static boolean isRealMastOpen = false;

    /**
     * A string code rather than a boolean, so callers compare the result with this value and
     * otherwise show the returned text.
     */
    public static final String checkActionSuccess = "0";

    // type：6 = 左帆，7 = 右帆，8 = 桅杆
    public static String illegalCheck(int type, int endState) {
        // Only when a check succeeds is the simulated flag updated to the target state. Types
        // other than 6, 7 and 8 change nothing and return success.
        switch (type) {
            case 6:
                String checkTitle = checkLeft(endState);
                if (checkTitle.equals(checkActionSuccess)) {
                    isSimulationLeftOpen = intToBoolean(endState);
                } else {
                    return checkTitle;
                }
                break;
            case 7:
                checkTitle = checkRight(endState);
                if (checkTitle.equals(checkActionSuccess)) {
                    isSimulationRightOpen = intToBoolean(endState);
                } else {
                    return checkTitle;
                }
                break;
            case 8:
                checkTitle = checkMast(endState);
                if (checkTitle.equals(checkActionSuccess)) {
                    isSimulationMastOpen = intToBoolean(endState);
                } else {
                    return checkTitle;
                }
        }

        return checkActionSuccess;
    }


    /**
     * Returns true when the requested state differs from the real hardware state, meaning the
     * order would change something. For example, type 8 with param 1 while the mast is really open
     * returns false. Unknown types return false.
     */
    public static boolean illegalCheckOrder(int type, int orderParams) {
        switch (type) {
            case 6:
                return intToBoolean(orderParams) != isRealLeftOpen;
            case 7:
                return intToBoolean(orderParams) != isRealRightOpen;
            case 8:
                return intToBoolean(orderParams) != isRealMastOpen;
            default:
                return false;
        }
    }

    /**
     * Sets the simulated flag to the opposite of endState, which undoes a recorded action. For
     * example, deleting an open of the right sail (7, 1) leaves the right sail simulated as
     * closed.
     */
    public static void deleteMast (int type, int endState) {
        switch (type) {
            case 6:
                isSimulationLeftOpen = !intToBoolean(endState);
                break;
            case 7:
                isSimulationRightOpen = !intToBoolean(endState);
                break;
            case 8:
                isSimulationMastOpen = !intToBoolean(endState);
        }
    }

    // 延迟将模拟状态同步为硬件的真实状态
    public static void syncState () {
        // The simulated flags are overwritten only after 500 ms, so a check made within that
        // window still sees the old simulated state.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.out.println("debug，桅杆测试 isRealMastOpen：" + isRealMastOpen);
                isSimulationLeftOpen = isRealLeftOpen;
                isSimulationRightOpen = isRealRightOpen;
                isSimulationMastOpen = isRealMastOpen;
            }
        }, 500);
    }

    // 检查该动作是否符合安全规定
    // param：目标情况
    private static String checkLeft (int endState) {
        // 目标状态与当前状态相同
        if (isSimulationLeftOpen == intToBoolean(endState)) {
            // A target equal to the current state is rejected with an "already open" or "already
            // closed" message instead of success.
            return isSimulationLeftOpen ? "左帆已打开" : "左帆已关闭";
        } else {
            // The left sail opens with no precondition; it can close only while the right sail is
            // closed.
            if (intToBoolean(endState)) {
                return checkActionSuccess;
            }else {
                if (isSimulationRightOpen){
                    return "请先关闭右帆";
                }else {
                    return checkActionSuccess;
                }
            }
        }
    }

    private static String checkRight (int endState) {
        // 目标状态与当前状态相同
        if (isSimulationRightOpen == intToBoolean(endState)) {
            return isSimulationRightOpen ? "右帆已打开" : "右帆已关闭";
        } else {
            // The right sail opens only while the left sail is open and closes only while the mast
            // is closed. For example, with left open and right closed, (7, 1) returns success.
            if (intToBoolean(endState)){
                if (isSimulationLeftOpen){
                    return checkActionSuccess;
                }else {
                    return "请先开启左帆";
                }
            }else {
                if (isSimulationMastOpen) {
                    return "请先关闭桅杆";
                }else {
                    return checkActionSuccess;
                }
            }
        }
    }

    private static String checkMast (int endState) {
        if (isSimulationMastOpen == intToBoolean(endState)) {
            return isSimulationMastOpen ? "桅杆已打开" : "桅杆已关闭";
        } else {
            // The mast closes with no precondition and opens only while the right sail is
            // simulated open.
            if (!intToBoolean(endState)) {
                return checkActionSuccess;
            }else {
                if (isSimulationRightOpen) {
                    return checkActionSuccess;
                }else {
                    return "请先开启右帆";
                }
            }
        }
    }

    private static boolean intToBoolean (int value) {
        // Any nonzero value counts as open; for example, 2 and -1 both mean open.
        return value != 0;
    }

    public static boolean isMast(int orderType) {
        return orderType == 8
                || orderType == 6
                || orderType == 7;
    }

}
