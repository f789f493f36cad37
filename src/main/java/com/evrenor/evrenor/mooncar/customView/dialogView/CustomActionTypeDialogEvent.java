/*
 * Receives the integer action code picked from CustomActionTypeDialog's buttons.
 */
package com.evrenor.evrenor.mooncar.customView.dialogView;

public interface CustomActionTypeDialogEvent {
    void onViewOnClick(int actionType);
}
