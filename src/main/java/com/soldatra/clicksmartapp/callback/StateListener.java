/*
 * Callback pair told when something is shown and when it is hidden.
 */
package com.soldatra.clicksmartapp.callback;

public interface StateListener {
    void onShow();
    void onHide();
}
