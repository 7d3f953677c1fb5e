/*
 * Tests a room's device grid against the local eLAN. It covers which state requests go out when a
 * room opens or swipes to the next room, a pull-down refresh, and spoken commands that switch a
 * device. Each test opens a room through Stands.openRoom with its label and server id, runs the
 * started request services itself, and then reads the eLAN's request log. requestsSince() cuts
 * that log at a length taken just before the action, so only the requests that action caused are
 * checked.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.voice.VoicePopUp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A room's device grid: open a room, swipe between rooms. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    private Stands s;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
        s.install();
        // The room labels, server ids and device ids used below rely on exactly these three rooms
        // being installed.
        assertEquals(3, RoomContract.getCount());
    }

    @After
    public void tearDown() {
        s.stop();
    }

    /**
     * Returns a view of the log from index from to its current end; with 12 entries and from = 9
     * it holds the last three requests.
     */
    private List<String> requestsSince(int from) {
        List<String> all = s.elan.requests();
        return all.subList(from, all.size());
    }

    @Test
    public void openedRoomShowsItsDevicesAndASwipeLoadsTheNextRoomsStates() throws Exception {
        ActivityRoomMain room = Stands.openRoom("Kitchen", "2");
        assertEquals("KITCHEN", ((TextView) room.findViewById(R.id.actual)).getText().toString());
        String shown = Stands.texts(room.findViewById(R.id.fragmentPager));
        assertTrue(shown, shown.contains("[Socket]") && shown.contains("[Shutters]"));
        // The log length is taken before the started requests run, so requests made while opening
        // the room are not counted.
        int from = s.elan.requests().size();
        Stands.runStartedRequests();
        // Kitchen's devices 5, 6 and 8 must each be asked for their state within 20 seconds.
        // Device 1, which the next room asks for after the swipe, must not be.
        assertTrue(Stands.waitFor(() -> requestsSince(from).containsAll(Arrays.asList(
                "GET /api/devices/5/state ", "GET /api/devices/6/state ", "GET /api/devices/8/state ")), 20000));
        assertFalse(requestsSince(from).contains("GET /api/devices/1/state "));

        // After moving right, the title must read LIVING ROOM and the left arrow must show
        // KITCHEN.
        room.findViewById(R.id.nextRight).performClick();
        assertEquals("LIVING ROOM", ((TextView) room.findViewById(R.id.actual)).getText().toString());
        assertEquals("KITCHEN", ((TextView) room.findViewById(R.id.nextLeft)).getText().toString());
        int next = s.elan.requests().size();
        Stands.runStartedRequests();
        assertTrue(Stands.waitFor(() -> requestsSince(next).containsAll(Arrays.asList(
                "GET /api/devices/1/state ", "GET /api/devices/13/state ")), 20000));
    }

    @Test
    public void pullingTheGridDownFetchesEverythingAgain() throws Exception {
        ActivityRoomMain room = Stands.openRoom("Garage", "3");
        Stands.runStartedRequests();
        // Device 7's state on the eLAN changes after the room has loaded, so only a fresh fetch
        // can bring motor = true into the local store.
        s.elan.setState("7", "motor", true);
        View swipe = room.findViewById(R.id.swipeContainer);
        long t = SystemClock.uptimeMillis();
        // A down at y 50, moves every 20 px from 60 to 400 with rising event times, and an up at
        // 400 make a 350 px downward drag that the swipe container is expected to take as a pull
        // to refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 400; y += 20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // Under Robolectric a started service is only recorded, so the refresh intent is taken
        // from the application and executed with Stands.run. It must carry requestType getAll.
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(RequestService.RequestType.getAll, refresh.getSerializableExtra("requestType"));
        int from = s.elan.requests().size();
        Stands.run(refresh);
        // The test passes only when the log shows the state request for device 7 and the stored
        // motor state reads true.
        assertTrue(Stands.waitFor(() -> requestsSince(from).contains("GET /api/devices/7/state ")
                && DeviceContract.findByServerId("7").getState("motor").value.equals("true"), 20000));
    }

    @Test
    public void spokenOnAndOffCommandsSwitchTheNamedDevice() throws Exception {
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.voiceControl), true);
        ActivityRoomMain room = Stands.openRoom("Kitchen", "2");
        Intent start;
        // Started services are taken in order until the VoicePopUp intent turns up; other services
        // the room started before it are skipped.
        do start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(VoicePopUp.class.getName()));
        VoicePopUp voice = Robolectric.buildService(VoicePopUp.class, start).create().get();
        WindowManager windows = (WindowManager) voice.getSystemService(Context.WINDOW_SERVICE);
        // The popup's views are read from the shadow window manager, and the last view added is
        // taken as the microphone to tap.
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        View mic = shown.get(shown.size() - 1);
        Stands.tap(mic, 10, 10);
        // The main looper is advanced one second after the tap, and only then is the latest speech
        // recognizer looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getLastRecognizerIntent().getAction());

        Bundle heard = new Bundle();
        // Results go straight to the recognizer's listener. The first phrase must switch device 5
        // off on the eLAN and appear as the latest toast, and the second, "on Socket", must switch
        // it back on.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("vypni socket")));
        recognizer.triggerOnResults(heard);
        // opt returns null until the eLAN's state has an "on" key, and Boolean.FALSE.equals treats
        // that null as not yet switched.
        assertTrue(Stands.waitFor(() -> Boolean.FALSE.equals(s.elan.deviceState("5").opt("on")), 15000));
        assertEquals("vypni socket", ShadowToast.getTextOfLatestToast());
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("on Socket")));
        recognizer.triggerOnResults(heard);
        assertTrue(Stands.waitFor(() -> Boolean.TRUE.equals(s.elan.deviceState("5").opt("on")), 15000));
    }
}
