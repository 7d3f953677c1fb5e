/*
 * Shows the licence screen in the white or dark layout chosen by preference, applies
 * Application.fitViewWidth to the main layout on tablets, and closes on a click.
 */
package com.soldatra.clicksmartapp.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class ActivityLicense extends ControlBarActivity {
    private boolean whiteTheme = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.lockOrientation(this);
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        setContentView(whiteTheme ?
                R.layout.white_activity_license : R.layout.activity_license);

        setBackButton(R.string.back);

        if (Application.isTablet()) {
            Application.fitViewWidth((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.id.mainLayout);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
    }

    @Override
    public void onClick(View v) {
        // Every click routed here closes the screen, whichever view sent it.
        finish();
    }

}
