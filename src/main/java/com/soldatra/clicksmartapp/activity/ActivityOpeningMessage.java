/*
 * Shows an opening message with two buttons. The right button opens the application guide. The
 * left button resets the "appStart" preference to 0 and returns to ActivityAppLoading with the
 * EXIT extra. Back makes the same return without touching the preference, and the options-menu key
 * opens settings instead of showing a menu.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.common.Application;

public class ActivityOpeningMessage extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application.lockOrientation(this);

        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
            setContentView(R.layout.white_activity_opening_message);
        } else {
            setContentView(R.layout.activity_opening_message);
        }

        findViewById(R.id.leftButton).setOnClickListener(this);
        findViewById(R.id.rightButton).setOnClickListener(this);

        // Only the general message is shown; the installation-only text is hidden.
        findViewById(R.id.message).setVisibility(View.VISIBLE);
        findViewById(R.id.messageInstallationOnly).setVisibility(View.GONE);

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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no menu is displayed, so the key only opens settings.
        startActivity(new Intent(this, ActivitySettings.class));
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ActivityAppLoading.class);
        // CLEAR_TOP removes any activities stacked above an existing ActivityAppLoading, and the
        // EXIT extra is handed to that activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                PrefsStore.INSTANCE.setInteger("appStart", 0);
                startActivity(new Intent(this, ActivityAppLoading.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXIT", true));
                break;
            case R.id.rightButton:
                startActivity(new Intent(this, ActivityApplicationGuide.class));
                break;

        }
    }

}
