/*
 * Shows one camera full screen with pan, tilt, zoom and door buttons, plus the touch gestures from
 * BaseCameraFragment. With a "cameras" argument it shows the first camera in the list; without one
 * it runs in promo mode against a demo camera built from string resources. Foscam cameras use the
 * RTSP view. Every other type uses the MjpegView, which startVideoTask starts 500 ms after u() and
 * v() stops. ElkoEP cameras also get a StreamPlayer, which u() prepares, v() stops and w()
 * releases.
 */
package com.soldatra.clicksmartapp.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.CameraDevice;
import com.soldatra.clicksmartapp.view.MjpegView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragSingleCamera extends BaseCameraFragment {

    /**
     * Set when no camera list was passed. In that mode the door, view-mode and cancel buttons are
     * not wired and videoRtsp is never touched.
     */
    private boolean promoMode = false;
    public int selectedIndex = -3;
    private MjpegView videoView;
    private StreamPlayer player;
    private Integer lastId = new Integer(-1);

    public static FragSingleCamera newInstance(ArrayList<CameraDevice> cameras) {
        FragSingleCamera frag = new FragSingleCamera();
        Bundle args = new Bundle();
        args.putParcelableArrayList("cameras", cameras);
        frag.g(args);
        return frag;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;
        if (cameras != null) {
            layoutId = R.layout.frag_single_camera;
            promoMode = false;
        } else {
            layoutId = R.layout.frag_single_camera_promo;
            promoMode = true;
        }
        View view = inflater.inflate(layoutId, container, false);
        view.findViewById(R.id.cameraLeftBtn).setOnClickListener(this);
        view.findViewById(R.id.cameraUpBtn).setOnClickListener(this);
        view.findViewById(R.id.cameraDownBtn).setOnClickListener(this);
        view.findViewById(R.id.cameraRightBtn).setOnClickListener(this);
        view.findViewById(R.id.cameraZoomOutBtn).setOnClickListener(this);
        view.findViewById(R.id.cameraZoomInBtn).setOnClickListener(this);
        if (!promoMode) view.findViewById(R.id.cameraDoorBtn).setOnClickListener(this);
        if (cameras != null) {
            view.findViewById(R.id.cameraViewModeBtn).setOnClickListener(this);
            view.findViewById(R.id.cameraCancelBtn).setOnClickListener(this);
        }
        if (cameras != null) {
            camera = this.cameras.get(0);
        } else {
            camera = this.createPromoCamera();
        }
        // Only Dahua cameras make the door button visible; for other types it keeps the layout's
        // own visibility.
        if (camera.cameraType == CameraDevice.CameraType.Dahua) {
            view.findViewById(R.id.cameraDoorBtn).setVisibility(View.VISIBLE);
        }
        if (camera.cameraType == CameraDevice.CameraType.Foscam) {
            // hide pan/tilt controls and show the RTSP view instead of the MJPEG view
            view.findViewById(R.id.cameraLeftBtn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.cameraUpBtn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.cameraDownBtn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.cameraRightBtn).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.video).setVisibility(View.GONE);
            view.findViewById(R.id.videoRtsp).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.video).setVisibility(View.VISIBLE);
            if (!promoMode) view.findViewById(R.id.videoRtsp).setVisibility(View.GONE);
            videoView = ((MjpegView) view.findViewById(R.id.video));
            videoView.setOnTouchListener(this);
            videoView.setTag(camera);
            // The null check keeps one player when the view is created again. A player is created
            // only for ElkoEP cameras.
            if (player == null && camera.cameraType == CameraDevice.CameraType.ElkoEP) {
                player = new StreamPlayer(k(), camera);
            }
            // Held weakly so the camera object does not keep the view alive. onClick, v() and
            // startVideoTask reach the view through this reference.
            camera.viewRef = new WeakReference<>(videoView);
        }
        return view;
    }

    @Override
    public void u() {
        super.u();
        // Resets the mode to getViewMode's value on every call, so a mode picked with the
        // view-mode button lasts only until the next u().
        camera.index = getViewMode();
        if (camera.cameraType != CameraDevice.CameraType.Foscam) {
            // Video starts after a 500 ms delay posted on the root view. v() removes the task, so
            // a pause within that delay means setCamera is never called.
            t().postDelayed(startVideoTask, 500);
        }
        // The sound stopped on pause is prepared again; it starts once preparation finishes.
        if (player != null) player.prepare();
        if (cameras != null) {
            // Only with a camera list, because that is the only case where the view-mode button is
            // wired.
            setViewModeIcon((ImageView) t().findViewById(R.id.cameraViewModeBtn), camera.index);
        }
    }

    @Override
    public void v() {
        super.v();
        if (camera.cameraType != CameraDevice.CameraType.Foscam) {
            t().removeCallbacks(startVideoTask);
            camera.viewRef.get().stopRendering();
        }
        if (player != null) player.stop();
    }

    @Override
    public void w() {
        super.w();
        // release sets the player's MediaPlayer to null, so a later prepare() builds a fresh one.
        if (player != null) player.release();
    }

    @Override
    public void showControls() {
        View view = t();
        if (view != null) {
            // In promo mode the bottom container is shown and then hidden again, so only
            // controlsVisible changes.
            if (cameras != null) view.findViewById(R.id.cameraMenuTopContainer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.cameraMenuBottomContainer).setVisibility(View.VISIBLE);
            if (promoMode) {
                view.findViewById(R.id.cameraMenuBottomContainer).setVisibility(View.GONE);
            }
            controlsVisible = true;
        }
    }

    @Override
    public void hideControls() {
        View view = t();
        if (view != null) {
            if (cameras != null) view.findViewById(R.id.cameraMenuTopContainer).setVisibility(View.GONE);
            view.findViewById(R.id.cameraMenuBottomContainer).setVisibility(View.GONE);
            controlsVisible = false;
        }
    }

    private Runnable startVideoTask = new Runnable() {
        @Override
        public void run() {
            MjpegView.CameraType type;
            if (promoMode) {
                type = MjpegView.CameraType.classic;
            } else {
                // ElkoEP maps to elkoep, Dahua to dahua and every other type to classic. Promo
                // mode is always classic.
                type = camera.cameraType.equals(CameraDevice.CameraType.ElkoEP) ? MjpegView.CameraType.elkoep : camera.cameraType.equals(CameraDevice.CameraType.Dahua) ? MjpegView.CameraType.dahua : MjpegView.CameraType.classic;
            }
            camera.viewRef.get().setCamera(camera, camera.index, type);
        }
    };

    private CameraDevice createPromoCamera() {
        CameraDevice camera = new CameraDevice();
        camera.label = a(R.string.promoCameraUrl);
        // Command URLs go into the fields the BaseCameraFragment command methods send. host, user,
        // password and path serve left, right, down and up, and url and token serve the two zoom
        // steps.
        camera.host = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=left";
        camera.user = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=right";
        camera.password = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=down";
        camera.path = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?move=up";
        camera.url = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=-300";
        camera.token = "http://" + camera.label + "/axis-cgi/com/ptz.cgi?rzoom=300";
        // location holds the MJPEG stream address.
        camera.location = "http://" + camera.label + "/mjpg/video.mjpg";
        // deviceId and model are sent as sendCommand's second and third arguments with every
        // command.
        camera.deviceId = a(R.string.promoCameraUsername);
        camera.model = a(R.string.promoCameraPassword);
        return camera;
    }

}
