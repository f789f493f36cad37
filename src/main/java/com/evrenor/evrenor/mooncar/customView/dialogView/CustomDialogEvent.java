package com.evrenor.evrenor.mooncar.customView.dialogView;

public interface CustomDialogEvent {
    void onCancel();
    /**
     * actionVal is the entered number, or 1 for on and 0 for off when sent from OnOffDialog.
     */
    void onSubmit(int actionType, int actionVal, boolean isAdd);
}
