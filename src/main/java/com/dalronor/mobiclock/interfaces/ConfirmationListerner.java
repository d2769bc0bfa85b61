/*
 * Callback with one method for confirm and one for cancel.
 */
package com.dalronor.mobiclock.interfaces;

public interface ConfirmationListerner {
    void onConfirm();
    void onCancel();
}
