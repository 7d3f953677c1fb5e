package com.soldatra.clicksmartapp.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.activity.ActivityAdvancedSettings;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.model.CameraDevice;
import com.soldatra.clicksmartapp.provider.CameraTable;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraJobsTest.DrawnSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {

    /** The host's SurfaceView has no frame or canvas; this one draws into a bitmap, as a screen would. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        static final Bitmap SCREEN = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Rect getSurfaceFrame() {
                return new Rect(0, 0, 320, 240);
            }

            @Override
            public Canvas lockCanvas() {
                return new Canvas(SCREEN);
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private Stands s;

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /** Settings ▶ advanced settings ▶ cameras. */
    private static Activity camerasSettings() {
        Activity adv = Robolectric.buildActivity(ActivityAdvancedSettings.class).setup().get();
        ((ListView) adv.findViewById(R.id.settingsList)).performItemClick(null, 7, 0);
        return Robolectric.buildActivity(ActivityCamerasSettings.class, shadowOf(adv).getNextStartedActivity()).setup().get();
    }

    /** Camera settings: add, fill the fields, pick the type at the given row, save. */
    private Activity addCamera(Activity a, String name, String host, int typeRow) throws Exception {
        a.findViewById(R.id.addCamera).performClick();
        ((EditText) a.findViewById(R.id.cameraName)).setText(name);
        ((EditText) a.findViewById(R.id.cameraAddress)).setText(host);
        ((EditText) a.findViewById(R.id.cameraUsername)).setText("admin");
        ((EditText) a.findViewById(R.id.cameraPassword)).setText("secret");
        a.findViewById(R.id.cameraType).performClick();
        Stands.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(typeRow);
        a.findViewById(R.id.saveCamera).performClick();
        return a;
    }

    private Activity addCamera(String name, int typeRow) throws Exception {
        return addCamera(camerasSettings(), name, "http://127.0.0.1:" + s.elan.port(), typeRow);
    }

    @Test
    public void cameraNeedsNameAddressAndType() throws Exception {
        Activity a = camerasSettings();
        a.findViewById(R.id.addCamera).performClick();
        a.findViewById(R.id.saveCamera).performClick();
        assertEquals(a.getString(R.string.pleaseAddName), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.cameraName)).setText("Door");
        a.findViewById(R.id.saveCamera).performClick();
        assertEquals(a.getString(R.string.pleaseAddURL), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.cameraAddress)).setText("127.0.0.1");
        a.findViewById(R.id.saveCamera).performClick();
        assertEquals(a.getString(R.string.pleaseAddCameraType), ShadowToast.getTextOfLatestToast());
        assertEquals(0, CameraTable.count());
    }

    @Test
    public void addEditDeleteCamerasThenWatchFromHome() throws Exception {
        Activity a = addCamera("Door", 1);
        addCamera(a, "Yard", "127.0.0.1:1", 1);
        ListView list = a.findViewById(R.id.cameraList);
        assertTrue(Stands.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        ((EditText) a.findViewById(R.id.cameraName)).setText("Front door");
        a.findViewById(R.id.saveCamera).performClick();
        assertTrue(Stands.waitFor(() -> CameraTable.getAllCameras().get(0).title.equals("Front door"), 5000));
        list.layout(0, 0, 480, 800);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stands.waitFor(() -> CameraTable.count() == 1, 5000));
        CameraDevice kept = CameraTable.getAllCameras().get(0);
        assertEquals("Front door", kept.title);
        assertEquals("http://127.0.0.1:" + s.elan.port() + "/mjpg/video.mjpg", kept.location);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.nextLeft).performClick();
        Stands.idle();
        assertEquals(main.getString(R.string.cameras).toUpperCase(), ((TextView) main.findViewById(R.id.actual)).getText().toString());
        GridView grid = main.getCurrentFragment().t().findViewById(R.id.cameraGrid);
        assertTrue(Stands.waitFor(() -> grid.getAdapter().getCount() == 1, 5000));
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        DrawnSurfaceView.SCREEN.eraseColor(Color.BLACK);
        Robolectric.buildActivity(ActivityCamera.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Stands.waitFor(() -> Color.red(DrawnSurfaceView.SCREEN.getPixel(160, 120)) > 50, 10000));
    }

    @Test
    public void steerAxisCamera() throws Exception {
        addCamera("Yard", 1);
        Activity a = watch();
        // spreading two fingers zooms in, as the zoom-in button below does
        android.view.View video = a.findViewById(R.id.video);
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        video.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        video.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 200));
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("GET /axis-cgi/com/ptz.cgi?rzoom=")), 10000));
        assertTrue(s.elan.requests().stream().noneMatch(r -> r.startsWith("GET /axis-cgi/com/ptz.cgi?rzoom=-300")));
        a.findViewById(R.id.cameraLeftBtn).performClick();
        a.findViewById(R.id.cameraZoomInBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("GET /axis-cgi/com/ptz.cgi?move=left"))
                && s.elan.requests().stream().anyMatch(r -> r.startsWith("GET /axis-cgi/com/ptz.cgi?rzoom=300")), 10000));
        a.findViewById(R.id.cameraViewModeBtn).performClick();
    }

    /** Two fingers down on one line, this far apart. */
    private static MotionEvent twoFingers(int action, float gap) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 100;
        at[1].x = 100 + gap;
        return MotionEvent.obtain(0, 0, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private Activity watch() throws Exception {
        ArrayList<CameraDevice> cameras = new ArrayList<>(CameraTable.getAllCameras());
        return Robolectric.buildActivity(ActivityCamera.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class).putParcelableArrayListExtra("cameras", cameras)).setup().get();
    }

    @Test
    public void dahuaDoorButtonOpensTheDoor() throws Exception {
        CameraDevice dahua = new CameraDevice();
        dahua.title = "Gate";
        dahua.label = "127.0.0.1:" + s.elan.port();
        dahua.deviceId = "admin";
        dahua.model = "secret";
        dahua.cameraType = CameraDevice.CameraType.Dahua;
        dahua.location = "http://" + dahua.label + "/cgi-bin/snapshot.cgi?channel=1";
        dahua.path = "http://" + dahua.label + "/cgi-bin/accessControl.cgi?action=openDoor&channel=1&UserID=101&Type=Remote";
        CameraTable.insertCamera(RuntimeEnvironment.getApplication().getContentResolver(), dahua);
        Activity a = watch();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.cameraDoorBtn).getVisibility());
        a.findViewById(R.id.cameraDoorBtn).performClick();
        assertTrue(Stands.waitFor(() -> s.elan.requests().stream().anyMatch(r -> r.startsWith("GET /cgi-bin/accessControl.cgi?action=openDoor")), 10000));
    }

    @Test
    public void epCameraPlaysItsAudioWhileShown() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        addCamera("Hall", 0);
        org.robolectric.android.controller.ActivityController<ActivityCamera> c = Robolectric.buildActivity(ActivityCamera.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class).putParcelableArrayListExtra("cameras", new ArrayList<>(CameraTable.getAllCameras()))).setup();
        assertTrue(Stands.waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED, 5000));
        assertEquals(DataSource.toDataSource("http://admin:secret@127.0.0.1:" + s.elan.port() + "/audio.cgi"), player[0].getDataSource());
        c.pause();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player[0].getState());
        c.resume();
        assertTrue(Stands.waitFor(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED, 5000));
        c.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    }
}
