package com.soldatra.clicksmartapp.callback;

/**
 * Callback pair reporting when an action starts and when it stops.
 */
public interface ActionCallback {
    void onStart();
    void onStop();
}
