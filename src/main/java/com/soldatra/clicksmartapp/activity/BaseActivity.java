package com.soldatra.clicksmartapp.activity;

import android.support.v4.app.FragmentManager;
import android.view.View;

import com.soldatra.clicksmartapp.R;

/**
 * Settings screen base under its older names: the control bar of ControlBarActivity with the
 * alarm handling of ServiceActivity.
 */
public abstract class BaseActivity extends ServiceActivity {

    /**
     * Shows or hides the right slot of the control bar.
     */
    protected void setHomeVisible(boolean visible) {
        findViewById(R.id.controlBoxRight).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The fragment manager that progress dialogs of this screen are shown in.
     */
    protected FragmentManager getActivityContext() {
        return getSupportFragmentManager();
    }
}
