/*
 * Shows live camera content for the cameras passed in the launching intent and sends camera
 * commands over the network. onCreate reads the "cameras" extra and adds the single-camera
 * fragment only when exactly one camera was passed. The fragment reports commands back through
 * sendCommand, which hands them to a FetchTask.
 */
package com.soldatra.clicksmartapp.camera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.model.CameraDevice;
import com.soldatra.clicksmartapp.network.FetchTask;

import java.util.ArrayList;

public class ActivityCamera extends FragmentActivity implements View.OnClickListener, BaseCameraFragment.CommandListener {
    /**
     * Replaced in onCreate by the intent's "cameras" extra, so the initial empty list is only what
     * exists before onCreate runs.
     */
    private ArrayList<CameraDevice> cameras = new ArrayList<CameraDevice>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        cameras = getIntent().getParcelableArrayListExtra("cameras");
        setContentView(R.layout.activity_camera);
        // With zero or several cameras no fragment is added, and the container stays empty.
        if (cameras.size() == 1)
            showCameraFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Application.hideSystemUi(getWindow().getDecorView());
    }

    private void showCameraFragment() {
        // Non-Foscam cameras let the sensor rotate the screen; a Foscam camera keeps the
        // orientation locked in onCreate.
        if (cameras.get(0).cameraType != CameraDevice.CameraType.Foscam)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        FragSingleCamera fragCamera = FragSingleCamera.newInstance(cameras);
        FragmentTransaction beginTx = getSupportFragmentManager().beginTransaction();
        beginTx.b(R.id.cameraFragContainer, fragCamera);
        beginTx.b();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void sendCommand(String command, String username, String pass) {
        // A null command is ignored; otherwise the task gets username, password and command in
        // that argument order.
        if (command != null) {
            FetchTask fetchTask = new FetchTask();
            fetchTask.execute(username, pass, command);
        }
    }
}
