package com.soldatra.clicksmartapp.callback;

/**
 * Callback pair for the left (back) and right (primary) buttons of the control bar.
 */
public interface ActionCallback {
    void onNavigateBack();
    void onPrimaryAction();
}
