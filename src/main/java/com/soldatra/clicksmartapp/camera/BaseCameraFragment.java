/*
 * Shared camera-screen logic that turns control-button presses and touch gestures on a camera view
 * into command strings passed to the hosting activity's CommandListener. Both paths end in the
 * move, zoom and door methods, which read one command string from the current CameraDevice and
 * send it with that device's deviceId and model. Subclasses set the current camera, and every
 * touch replaces it with the touched view's tag. One hideControlsTask on the shared handler hides
 * the controls 3000 ms after the last button press or tap. Subclasses supply showControls and
 * hideControls.
 */
package com.soldatra.clicksmartapp.camera;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.model.CameraDevice;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCameraFragment extends m implements View.OnClickListener, View.OnTouchListener {

    /**
     * Implemented by the hosting activity. The first argument is a CameraDevice field chosen by
     * the calling method, the second is deviceId and the third is model.
     */
    public interface CommandListener {
        void sendCommand(String url, String debug, String username);
    }

    protected CommandListener listener;
    protected Handler handler = new Handler();

    protected List<CameraDevice> cameras;

    /**
     * Target of every command. It must be non-null before any button press, because onClick and
     * the command methods read its fields directly.
     */
    protected CameraDevice camera;

    /**
     * onTouch reads this to decide whether a short tap shows the controls or is left unconsumed.
     * Subclasses keep it in step with showControls and hideControls.
     */
    protected boolean controlsVisible;

    // 1 while a two-finger pinch is in progress, 0 otherwise
    private int touchMode = 0;
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    PointF dragStart = new PointF();
    PointF pinchCenter = new PointF();
    /**
     * Finger distance at the moment the second finger went down. It is the fixed baseline for
     * every pinch scale.
     */
    float pinchDistance = 1f;

    GestureDetector gestureDetector;

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // The cast throws ClassCastException if the activity does not implement CommandListener,
        // so every host activity must implement it.
        listener = (CommandListener) activity;
        gestureDetector = new GestureDetector(new GestureListener());
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (j() != null) {
            // Stays null when no arguments were set, and subclasses treat null as having no camera
            // list.
            cameras = j().getParcelableArrayList("cameras");
        }
    }

    @Override
    public void v() {
        super.v();
        // Drops any pending hide, so no hideControls call is left queued on the handler after this
        // point.
        handler.removeCallbacks(hideControlsTask);
    }

    @Override
    public void onClick(View v) {
        // Removing before posting keeps at most one pending hide. Each press restarts the 3000 ms
        // countdown instead of stacking timers.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 3000);
        switch (v.getId()) {
            case R.id.cameraCancelBtn:
                k().finish();
                break;
            case R.id.cameraViewModeBtn:
                ImageView button = (ImageView) v;
                // Cycles the mode 1, 4, 8, 1 and sets the icon for the new mode, as
                // setViewModeIcon does. Any other index is left unchanged, but setVideoMode is
                // still called with it.
                switch (camera.index) {
                    case 1:
                        button.setImageResource(R.drawable.kamera_dalsi_volby_auto);
                        camera.index = 4;
                        break;
                    case 4:
                        button.setImageResource(R.drawable.kamera_dalsi_volby_roztazeni);
                        camera.index = 8;
                        break;
                    case 8:
                        button.setImageResource(R.drawable.kamera_dalsi_volby_prizpusobeni);
                        camera.index = 1;
                        break;
                }
                camera.viewRef.get().setVideoMode(camera.index);
                break;
            case R.id.cameraLeftBtn:
                moveLeft();
                break;
            case R.id.cameraUpBtn:
                moveUp();
                break;
            case R.id.cameraDownBtn:
                moveDown();
                break;
            case R.id.cameraRightBtn:
                moveRight();
                break;
            case R.id.cameraDoorBtn:
                openDoor();
                break;
            case R.id.cameraZoomOutBtn:
                zoomOut();
                break;
            case R.id.cameraZoomInBtn:
                zoomIn();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touched view's tag becomes the target camera for every command this gesture sends.
        camera = (CameraDevice) v.getTag();
        // The detector sees each event first. The switch below runs whatever the detector
        // recognised.
        gestureDetector.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = 0;
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                pinchDistance = getPinchDistance(event);
                // Fingers closer than 10 px do not start a pinch. This also keeps the divisor of
                // the scale below away from zero.
                if (pinchDistance > 10f) {
                    setMidpoint(pinchCenter, event);
                    touchMode = 1;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {
                    float newDistance = getPinchDistance(event);
                    if (newDistance > 10f) {
                        // The scale is measured against the distance at the second finger's
                        // touch-down, which is never updated. For example, 200 px growing to 300
                        // px gives 1.5, and spreading the fingers zooms in. Every move event sends
                        // one command.
                        float scale = newDistance / pinchDistance;
                        if (scale > 1)
                            zoomIn();
                        else
                            zoomOut();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the finger after a pinch sends no swipe command. Pinch mode lasts until
                // the next ACTION_DOWN resets it.
                if (touchMode == 1)
                    break;
                upX = event.getX();
                upY = event.getY();
                // Each delta is start minus end, so dragging right gives a negative value. For
                // example, down at x 100 and up at x 300 gives -200, which moves left; dragging
                // down likewise moves up. A horizontal swipe wins when both axes pass 100 px.
                float deltaX = downX - upX;
                float deltaY = downY - upY;
                if (Math.abs(deltaX) > 100) {
                    if (deltaX < 0) {
                        moveLeft();
                        break;
                    }
                    if (deltaX > 0) {
                        moveRight();
                        break;
                    }
                }
                if (Math.abs(deltaY) > 100) {
                    if (deltaY < 0) {
                        moveUp();
                        break;
                    }
                    if (deltaY > 0) {
                        moveDown();
                        break;
                    }
                }
                // A tap moves under 100 px on both axes. It shows the controls and starts the hide
                // timer, or returns false so the event is not consumed if the controls are already
                // visible. A move of exactly 100 px on one axis matches no branch and is simply
                // consumed.
                if (Math.abs(deltaX) < 100 & Math.abs(deltaY) < 100) {
                    if (controlsVisible) {
                        return false;
                    } else {
                        showControls();
                        handler.removeCallbacks(hideControlsTask);
                        handler.postDelayed(hideControlsTask, 3000);
                    }
                }
                break;
        }
        return true;
    }

    private void setMidpoint(PointF outMidpoint, MotionEvent event) {
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        outMidpoint.set((x1 + x2) / 2, (y1 + y2) / 2);
    }

    /**
     * Determine the space between the first two fingers
     */
    private float getPinchDistance(MotionEvent event) {
        // With fewer than two pointers both components stay 0 and the distance is 0. Otherwise
        // pointers 0 and 1 are used: for example (0,0) and (30,40) give 50.
        float x = 0, y = 0;
        if (event.getPointerCount() >= 2) {
            x = (event.getX(0) - event.getX(1));
            y = (event.getY(0) - event.getY(1));
        }
        return (float) Math.sqrt(x * x + y * y);
    }


    /**
     * The same instance is posted and removed everywhere, which is what lets removeCallbacks
     * cancel a pending hide.
     */
    protected final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };

    abstract void showControls();

    abstract void hideControls();

    private int viewMode = -1;

    /**
     * Defaults lazily to 8. Nothing in this class assigns viewMode otherwise, so each call returns
     * 8.
     */
    protected int getViewMode() {
        if (viewMode == -1) {
            viewMode = 8;
        }
        return viewMode;
    }

    /**
     * Maps a stored mode to its icon, matching the icon onClick sets on reaching that mode. Other
     * values leave the icon unchanged.
     */
    protected void setViewModeIcon(ImageView button, int viewMode) {
        switch (viewMode) {
            case 1:
                button.setImageResource(R.drawable.kamera_dalsi_volby_prizpusobeni);
                break;
            case 4:
                button.setImageResource(R.drawable.kamera_dalsi_volby_auto);
                break;
            case 8:
                button.setImageResource(R.drawable.kamera_dalsi_volby_roztazeni);
                break;
        }
    }

    /**
     * Each command method sends a different CameraDevice field as the URL argument: host for left,
     * user for right, path for up, password for down, url for zoom in and token for zoom out.
     * createPromoCamera fills these same fields with command URLs.
     */
    public void moveLeft() {
        listener.sendCommand(camera.host, camera.deviceId, camera.model);
    }

    public void moveRight() {
        listener.sendCommand(camera.user, camera.deviceId, camera.model);
    }

    public void moveUp() {
        listener.sendCommand(camera.path, camera.deviceId, camera.model);
    }

    public void moveDown() {
        listener.sendCommand(camera.password, camera.deviceId, camera.model);
    }

    public void zoomIn() {
        listener.sendCommand(camera.url, camera.deviceId, camera.model);
    }

    public void zoomOut() {
        listener.sendCommand(camera.token, camera.deviceId, camera.model);
    }

    public void openDoor() {
        listener.sendCommand(camera.path, camera.deviceId, camera.model);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public void onLongPress(MotionEvent event) {
            ArrayList<CameraDevice> cameras = new ArrayList<CameraDevice>();
            cameras.add(camera);
        }
    }
}
