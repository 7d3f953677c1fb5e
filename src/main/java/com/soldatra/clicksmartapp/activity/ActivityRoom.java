/*
 * Shows a room's devices through the FragDevices fragment and asks RequestService for current
 * states on every resume. A non-null room delivered through onConfigChanged is forwarded to the
 * fragment. The header buttons either go back or replace this screen with ActivitySettings.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ConfigListener;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.RequestService;

public class ActivityRoom extends ServiceActivity implements ConfigListener {
    private FragDevices devicesFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        devicesFragment = (FragDevices) getSupportFragmentManager().findFragmentById(R.id.fragDevices);
    }

    @Override
    public void onResume() {
        super.onResume();
        startService(new Intent(this, RequestService.class).putExtra("requestType", RequestService.RequestType.states));
    }

    @Override
    public void onConfigChanged(Room room) {
        if (room != null) {
            devicesFragment.selectRoom(room);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controlBoxRight:
                startActivity(new Intent(this, ActivitySettings.class));
                // Finishing removes this screen from the back stack, so leaving settings does not
                // return here.
                finish();
                break;

            case R.id.controlBoxLeft:
                onBackPressed();
                break;
            default:
        }
    }
}
