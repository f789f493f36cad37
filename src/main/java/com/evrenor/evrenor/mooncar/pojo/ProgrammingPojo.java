/*
 * One step of a command list: a type code, a value that can be edited after creation, and a
 * one-way flag marking the step as run. getActionText builds the label from the current value on
 * every call, so an edited value shows up in the next label.
 */
package com.evrenor.evrenor.mooncar.pojo;

/**
 * 编程列表中的一条命令
 * type：0 前进，1 后退，2 左转，3 右转，6 左帆，7 右帆，8 桅杆
 * val：距离(cm)、角度(°)，帆板桅杆为 1 开 / 0 关
 */
public class ProgrammingPojo {

    private int actionType;
    private int actionVal;
    // 是否已经执行
    private boolean isExecute = false;

    public ProgrammingPojo(int actionType, int actionVal) {
        this.actionType = actionType;
        this.actionVal = actionVal;
    }

    public int getActionType() {
        return actionType;
    }

    public int getActionVal() {
        return actionVal;
    }

    public void setActionVal(int actionVal) {
        this.actionVal = actionVal;
    }

    public boolean isExecute() {
        return isExecute;
    }

    /**
     * There is no way back to false; a step once marked stays marked for the object's life.
     */
    public void doExecuted() {
        isExecute = true;
    }

    // 列表显示的文字，按当前数值生成
    public String getActionText() {
        // Computed for every type but used only by codes 6 to 8, where any nonzero value reads as
        // on; for example val 2 gives 开.
        String onOff = actionVal != 0 ? "开" : "关";
        switch (actionType) {
            case 0:
                return "前进 " + actionVal + "cm";
            case 1:
                return "后退 " + actionVal + "cm";
            case 2:
                return "左转 " + actionVal + "°";
            case 3:
                return "右转 " + actionVal + "°";
            case 6:
                return "左帆 " + onOff;
            case 7:
                return "右帆 " + onOff;
            case 8:
                return "桅杆 " + onOff;
            // Codes 4 and 5, and any other unlisted type, give an empty label.
            default:
                return "";
        }
    }
}
