/*
 * Hosts a RoomListFragment in the roomSettings container. It locks the orientation first, then
 * picks the white or default layout from the enableWhite preference. On tablets the content's root
 * view is fitted around that container, and each resume hides the system UI. The left header
 * button works through the fragment back stack before closing the activity.
 */
package com.soldatra.clicksmartapp.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class ActivityRoomSettings extends ServiceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);

        boolean whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        if (whiteTheme) {
            setContentView(R.layout.white_activity_room_settings);
        } else {
            setContentView(R.layout.activity_room_settings);
        }

        // A new fragment is created on every onCreate.
        RoomListFragment roomListFragment = RoomListFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.b(R.id.roomSettings, roomListFragment);
        fragmentTransaction.b();

        setBackButton(R.string.back);
        if (Application.isTablet()) {
            Application.fitViewWidth((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.id.roomSettings);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controlBoxLeft:
                // While the back stack has entries, the fragment manager handles the button; once
                // it is empty, the activity finishes.
                if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getSupportFragmentManager().c();
                } else {
                    finish();
                }
                break;
            default:
        }
    }
}
