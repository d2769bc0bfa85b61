/*
 * Callback with separate methods for an OK press and a Cancel press.
 */
package com.dalronor.mobiclock.interfaces;

public interface OkCancelListener {
    void onOkPressed();
    void onCancelPressed();
}
