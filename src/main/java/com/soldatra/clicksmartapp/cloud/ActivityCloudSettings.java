/*
 * Shows a single screen holding CloudElanFragment, with the title text taken from the selectElan
 * string and the layout chosen by the enableWhite preference. The left control box finishes the
 * activity, other clicks are ignored, and onResume and onPause add nothing beyond calling super.
 */
package com.soldatra.clicksmartapp.cloud;

import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ControlBarActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class ActivityCloudSettings extends ControlBarActivity {
    private boolean whiteTheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Application.lockOrientation(this);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        setContentView(whiteTheme?R.layout.white_activity_cloud_settings:R.layout.activity_cloud_settings);

        ((TextView) findViewById(R.id.cloudTxt)).setText(getString(R.string.selectElan));

        setBackButton(R.string.back);

        showCloudFragment();

        if (Application.isTablet()) {

            ViewGroup view = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Application.fitViewWidth(view, R.id.mainLayout);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();


    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.controlBoxLeft:
                finish();
                break;

            default:

                break;

        }

    }

    /**
     * Shows R.id.content and hides mainChildLayout, then passes a CloudElanFragment, created by
     * class name with no arguments, to t.b for R.id.content.
     */
    public void showCloudFragment() {

        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.mainChildLayout).setVisibility(View.GONE);

        x t = e().a();

        t.b(R.id.content, m.a(this, CloudElanFragment.class.getName(), null));
        t.b();

    }

}
