/*
 * Process-wide holder of the one ProgressDialogFragment it references. Before each show method
 * builds a new fragment from a string resource id, it calls b() on the current one and drops it.
 * The new fragment is then passed to a(fragmentManager, dialogType).
 */
package com.soldatra.clicksmartapp.common;

import android.support.v4.b.r;

import com.soldatra.clicksmartapp.view.ProgressDialogFragment;

public enum DialogManager {

    INSTANCE;

    private ProgressDialogFragment currentDialog = null;

    public void showDialog(int messageStringID, r fragmentManager, String dialogType) {
        if (currentDialog != null) {
            currentDialog.b();
            currentDialog = null;
        }
        currentDialog = ProgressDialogFragment.newInstance(messageStringID);
        currentDialog.a(fragmentManager, dialogType);
    }

    /**
     * Same replacement as showDialog, but the fragment comes from the factory that takes the
     * cancel flag. showDialogWithOptions passes both flags.
     */
    public void showDialogCancelable(int messageStringID, r fragmentManager, String dialogType, boolean isCancelable){
        if (currentDialog != null) {
            currentDialog.b();
            currentDialog = null;
        }
        currentDialog = ProgressDialogFragment.newInstanceCanceledOnTouchOutside(messageStringID, isCancelable);
        currentDialog.a(fragmentManager, dialogType);
    }

    public void showDialogWithOptions(int messageStringID, r fragmentManager, String dialogType, boolean isCancelable, boolean canceledOnTouchOutside){
        if (currentDialog != null) {
            currentDialog.b();
            currentDialog = null;
        }
        currentDialog = ProgressDialogFragment.newInstanceWithOptions(messageStringID, isCancelable, canceledOnTouchOutside);
        currentDialog.a(fragmentManager, dialogType);
    }

    /**
     * An IllegalStateException from b() is printed and never reaches the caller.
     */
    public void dismissDialog() {
        try {
            if (currentDialog != null) {
                currentDialog.b();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

}
