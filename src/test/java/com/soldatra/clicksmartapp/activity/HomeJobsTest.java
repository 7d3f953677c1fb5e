/*
 * Exercises the phone home screen against the eLAN added in setUp. On first launch an install
 * fills the rooms and starts ActivityMain again. The page arrows move through the pages that
 * preferences switch on, and the side menu starts the screens it lists. A launch counter in the
 * package preferences gates a rating dialog. An eLAN alarm state reaches the screen through a
 * WebSocketService started by the test itself. The service controller is kept in a field so
 * tearDown can destroy it before stopping the rest; it stays null in tests that never start it.
 */
package com.soldatra.clicksmartapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.Stands;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.WebSocketService;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.view.RoomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

/** Home screen (phone): rooms page, page swipe, side menu, rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private Stands s;
    private ServiceController<WebSocketService> ws;
    /**
     * Robolectric's application, used for string resources, preferences, permissions, and for
     * reading activities started outside any single activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        s = Stands.start();
        s.addElan();
    }

    @After
    public void tearDown() {
        // Only the alarm test starts the service, so the null check keeps the other tests'
        // teardown from failing.
        if (ws != null) ws.destroy();
        s.stop();
    }

    @Test
    public void roomsFromTheInstallAppearOnTheHomePageAndOpenOnTap() throws Exception {
        ActivityMain first = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // the install that the home screen starts fills the rooms, and its end re-opens the home screen
        Stands.runStartedRequests();
        // One-element array, because the lambda can only capture effectively final locals; it
        // hands the found intent back out.
        Intent[] reopen = new Intent[1];
        assertTrue(Stands.waitFor(() -> (reopen[0] = shadowOf(first).getNextStartedActivity()) != null, 20000));
        assertEquals(ActivityMain.class.getName(), reopen[0].getComponent().getClassName());
        // A new activity is built from the reopening intent, since Robolectric only records the
        // start and does not launch it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, reopen[0]).setup().get();
        RoomView roomView = main.findViewById(R.id.roomView);
        // The view is drawn into a 480 by 1600 bitmap before and after the tap; per the asserts
        // below, the tap at 40,60 must land on the Garage tile with room id 3.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 1600, Bitmap.Config.ARGB_8888));
        roomView.draw(canvas);
        Stands.tap(roomView, 40, 60);
        roomView.draw(canvas);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityRoomMain.class.getName(), open.getComponent().getClassName());
        assertEquals("Garage", open.getStringExtra("actualRoom"));
        assertEquals("3", open.getStringExtra("actualRoomId"));
    }

    private static String text(ActivityMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void arrowsSwipeThroughThePagesThatTheSettingsTurnOn() throws Exception {
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.alarmKey), true);
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.enableWeather), true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("ROOMS", text(main, R.id.actual));
        assertTrue(main.getCurrentFragment() instanceof MainRoomsFragment);
        main.findViewById(R.id.nextRight).performClick();
        // The condition already holds, so the result is ignored; the call is used only as a step
        // between the click and the label reads.
        Stands.waitFor(() -> true, 0);
        assertEquals("SCENES", text(main, R.id.actual));
        assertEquals("ROOMS", text(main, R.id.nextLeft));
        assertEquals("WEATHER", text(main, R.id.nextRight));
        main.findViewById(R.id.nextLeft).performClick();
        // Two steps left from SCENES pass ROOMS and land on ALARM. With weather also on, that
        // makes four pages, matching the children of slideTecky.
        main.findViewById(R.id.nextLeft).performClick();
        Stands.waitFor(() -> true, 0);
        assertEquals("ALARM", text(main, R.id.actual));
        assertTrue(main.getCurrentFragment() instanceof AlarmFragment);
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.slideTecky)).getChildCount());

        // a single room: the devices page stands in for the rooms page
        Room room = new Room();
        room.key = "1";
        room.label = "Living room";
        room.type = Room.RoomType.living_room;
        // Saving exactly one room and turning the alarm off changes the page set for the next
        // activity; its first page and empty left label show there is no page before it.
        RoomContract.save(room);
        PrefsStore.INSTANCE.setBoolean(app.getString(R.string.alarmKey), false);
        ActivityMain single = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals("DEVICES", text(single, R.id.actual));
        assertEquals("", text(single, R.id.nextLeft));
        assertTrue(single.getCurrentFragment() instanceof FragDevices);
    }

    @Test
    public void sideMenuOpensTheScreensItNames() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View menu = main.findViewById(R.id.sideMenu);
        assertFalse(menu.isShown());
        main.findViewById(R.id.sideMenuBtn).performClick();
        assertTrue(menu.isShown());
        // Buttons and expected screens are paired by index, so the two arrays must keep the same
        // length and order.
        int[] buttons = {R.id.settingsBtn, R.id.historyBtn, R.id.eshopBtn, R.id.signInOutBtn};
        Class<?>[] screens = {ActivitySettings.class, ActivityHistory.class, ActivityEshop.class, ActivityAppLoginForm.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // A second press of sign-in/out is checked for the extra that marks the started login
        // screen as a sign-out.
        main.findViewById(R.id.signInOutBtn).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("signout", false));

        // Storage permissions are granted before pressing help, whose started intent must carry
        // the PDF type.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.helpBtn).performClick();
        assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());

        main.findViewById(R.id.exitBtn).performClick();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running idle work lets the dialog's positive action start ExitActivity before the
        // started intent is read.
        Stands.idle();
        assertEquals(ExitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingPromptComesFromTheTenthLaunchAndOpensTheStore() throws Exception {
        SharedPreferences launches = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // Starting from 9, the next launch raises the count to 10 and shows no prompt. The launch
        // after it shows the prompt. Pressing 'maybe' leaves KEY_RATING_DONE unset, so a further
        // launch prompts again.
        launches.edit().putInt(FirmwareTypes.KEY_LAUNCH_COUNT, 9).commit();
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(10, launches.getInt(FirmwareTypes.KEY_LAUNCH_COUNT, 0));

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        rating.findViewById(R.id.rate_dialog_maybe).performClick();
        assertFalse(launches.getBoolean(FirmwareTypes.KEY_RATING_DONE, false));

        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_dialog_yes).performClick();
        // Pressing 'yes' opens the market: details page for this package and sets KEY_RATING_DONE.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(launches.getBoolean(FirmwareTypes.KEY_RATING_DONE, false));
    }

    @Test
    public void detectorAlarmSoundsShowsTheBarAndMuteSilencesIt() throws Exception {
        s.install();
        // The service is taken through onCreate and onStartCommand with start id 1. The wait needs
        // both an open socket on the eLAN side and the connected flag in preferences.
        ws = Robolectric.buildService(WebSocketService.class, new Intent(app, WebSocketService.class)).create().startCommand(0, 1);
        assertTrue(Stands.waitFor(() -> s.elan.openSockets() > 0 && PrefsStore.INSTANCE.getBoolean("IS_WEBSOCKET_CONNECTED"), 15000));
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        View bar = main.findViewById(R.id.alarmBar);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));

        // Device 8 entering alarm must show the bar with its label and start vibration; pressing
        // mute must hide the bar and stop vibration together.
        s.elan.setState("8", "alarm", true);
        assertTrue(Stands.waitFor(bar::isShown, 15000));
        assertEquals("ALARM! Window detector", text(main, R.id.alarmTxt));
        assertTrue(vibrator.isVibrating());
        main.findViewById(R.id.mute).performClick();
        assertFalse(bar.isShown());
        assertFalse(vibrator.isVibrating());

        s.elan.setState("8", "alarm", false);
        // Clearing the alarm is confirmed through the active-detector count reaching 0, after
        // which the bar must stay hidden.
        assertTrue(Stands.waitFor(() -> PrefsStore.INSTANCE.getInteger(app.getString(R.string.numberOfDetectorsActive)) == 0, 15000));
        assertFalse(bar.isShown());

        // with the app in the background a new alarm brings the home screen to the front
        controller.pause();
        s.elan.setState("8", "alarm", true);
        Intent[] front = new Intent[1];
        // The application's started intents are polled, since no resumed activity starts the
        // screen. The flag is checked because Android requires FLAG_ACTIVITY_NEW_TASK for a start
        // from a non-activity context.
        assertTrue(Stands.waitFor(() -> (front[0] = shadowOf(app).getNextStartedActivity()) != null
                && front[0].getComponent().getClassName().equals(ActivityMain.class.getName()), 15000));
        assertTrue((front[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(vibrator.isVibrating());
    }
}
