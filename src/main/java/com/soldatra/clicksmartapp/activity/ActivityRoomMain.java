/*
 * Runs the screen that pages through the rooms and then the selected cloud devices. A page index
 * below rooms.size() means that room; any higher index means device index minus rooms.size(). The
 * index fields, the current room or device, the caption labels, the dot indicators and the Elan
 * status bar all follow the page. Broadcast receivers and the ConnectionChecker poller are started
 * in onResume and stopped in onPause. Poller callbacks write connection state to ElanTable and
 * toggle the status bar. A side menu and several buttons open other activities, log out, mute the
 * alarm or confirm an exit.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.ManualViewer;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.devices.ActivityActionDevices;
import com.soldatra.clicksmartapp.model.ControlInfo;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.view.CustomViewPager;
import com.soldatra.clicksmartapp.view.DevicesPagerAdapter;
import com.soldatra.clicksmartapp.voice.VoicePopUp;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the menu, caption, mute and battery views, and as the
 * poller's listener.
 */
public class ActivityRoomMain extends ServiceActivity implements View.OnClickListener, ConnectionChecker.Listener {
    private LinearLayout sideMenu;

    /**
     * Loaded in setupSideMenu; the in-animation plays when the side menu opens, the out-animation
     * when it closes, either from the menu button or from back.
     */
    private Animation slideOutAnimation, slideInAnimation;
    private RelativeLayout.LayoutParams layoutParams;

    /**
     * Created in onCreate and handed to roomPager; the fragment manager it gets is the activity's
     * support one.
     */
    private DevicesPagerAdapter pagerAdapter;
    public CustomViewPager roomPager;

    /**
     * Public and written from several places: onCreate, the pager callback, updateElanStatusBar,
     * cloudUpdateReceiver and onPendingUpdated. The last writer decides whether it shows.
     */
    public LinearLayout elanStatusBar;
    public LinearLayout batteryStatusBar;
    private RelativeLayout alarmBar;
    private TextView elanStatusBarText, alarmText;

    private LinearLayout slideIndicator;

    /**
     * Room pages come first in pager order, then device pages, so every index conversion adds or
     * subtracts rooms.size().
     */
    private List<Room> rooms;
    /**
     * Starts as every row from CloudRoomTable, then is narrowed by filterVisibleDevices before any
     * index into it is computed.
     */
    private List<ControlInfo> devices;

    /**
     * actualRoom comes from the launching intent: a room label, or "label:description" for a cloud
     * device.
     */
    private String actualRoom, actualRoomId;
    private Room currentRoom;
    private ControlInfo currentDevice;
    /**
     * On a device page roomIndex is -1, and on a room page deviceIndex is -1. If no label matches
     * in onCreate, both stay at their default 0.
     */
    private int roomIndex, deviceIndex, pageCount = 0;
    /**
     * Holds Room.ownerId values; onCreate replaces this empty list with the "disconnected" intent
     * extra.
     */
    public List<String> disconnectedRooms = new ArrayList<>();

    /**
     * Made lazily on the first onResume and reused afterwards, so the listener is set only once.
     */
    private ConnectionChecker cloudPoller;

    private ImageView sideMenuButton;

    /**
     * Read once in onCreate; it picks the layout and the drawable variant for every icon swap
     * below.
     */
    private boolean whiteTheme = false, unusedFlag = false;

    /**
     * Registered in onResume only while the voiceControl preference is on; forwards the
     * "results_recognition" string list to handleVoiceCommand.
     */
    private BroadcastReceiver voiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleVoiceCommand(intent.getExtras().getStringArrayList("results_recognition"));
        }
    };

    /**
     * Rebuilds the alarm banner from two preferences: the active detector count and the alarmsOn
     * list. Entries in alarmsOn are separated by ';'. An entry without ':' is a server id for
     * DeviceContract; an entry with ':' is split into two keys for RoomDeviceTable.
     */
    private BroadcastReceiver detectorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int d = PrefsStore.INSTANCE.getInteger(getString(R.string.numberOfDetectorsActive));
            String deviceAlarmStr = PrefsStore.INSTANCE.getString(Application.getInstance().getString(R.string.alarmsOn));
            String deviceName = "";

            // A count of zero or less resets the text and hides the bar, whatever alarmsOn holds.
            if(d > 0) {
                // An empty list or a lone ";" leaves the previous text; only visibility is updated
                // then.
                if(!TextUtils.isEmpty(deviceAlarmStr) && !deviceAlarmStr.equals(";")) {
                    String[] deviceSplit = deviceAlarmStr.split(";");

                    // Example: "12;3:7" looks up server id "12", then
                    // RoomDeviceTable.getDevice("3", "7"). Each name found adds "name, ", and ids
                    // that resolve to null are skipped.
                    for (String aDeviceSplit : deviceSplit) {
                        if (!aDeviceSplit.contains(":")) {
                            Device2 device = DeviceContract.findByServerId(aDeviceSplit);
                            if (device != null) {
                                deviceName += device.name + ", ";
                            }
                        } else {
                            String[] arr = aDeviceSplit.split(":");

                            if (arr.length > 0) {
                                Device device = RoomDeviceTable.getDevice(arr[0], arr[1]);
                                if (device != null) {
                                    deviceName += device.name + ", ";
                                }
                            }
                        }

                    }

                    // Cuts the trailing ", ", so "Hall, Lamp, " becomes "Hall, Lamp". If nothing
                    // resolved, the banner reads "ALARM! " with no names.
                    if (deviceName.length() > 2) {
                        deviceName = deviceName.substring(0, deviceName.length() - 2);
                    }

                    alarmText.setText("ALARM! " + deviceName);
                }

                // The mute button in onClick sets this flag, so a muted alarm keeps the bar hidden
                // even while detectors stay active.
                if(PrefsStore.INSTANCE.getBoolean(getString(R.string.muteAlarmAndVibrator))) {
                    alarmBar.setVisibility(View.GONE);
                } else {
                    alarmBar.setVisibility(View.VISIBLE);
                }
            } else {
                alarmText.setText("ALARM!");
                alarmBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * On a battery broadcast it only runs the same cache call and hides the battery bar; nothing
     * in it shows the bar.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            clearDeviceCacheAndHideBattery();
        }
    };

    /**
     * Re-reads the Elan record for the current room, so a connection change written by the poller
     * can reach the bar.
     */
    private BroadcastReceiver cloudUpdateReceiver = new BroadcastReceiver() {  //při update cloudových zařízení
        @Override
        public void onReceive(Context context, Intent intent) {
            updateElanStatusBar();
        }
    };

    @Override
    protected void onCreate(Bundle i_savedInstanceState){
        super.onCreate(i_savedInstanceState);

        // Read before setContentView because it chooses which layout to inflate.
        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        setContentView(whiteTheme ? R.layout.white_activity_room_main : R.layout.activity_room_main);

        setTitle("Menu");
        // Must run before onBackPressed or onResume, which both read sideMenu.
        setupSideMenu();

        findViewById(R.id.signInOutBtn).setOnClickListener(this);
        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.helpBtn).setOnClickListener(this);
        findViewById(R.id.settingsBtn).setOnClickListener(this);
        findViewById(R.id.eshopBtn).setOnClickListener(this);
        findViewById(R.id.historyBtn).setOnClickListener(this);
        findViewById(R.id.nextLeft).setOnClickListener(this);
        findViewById(R.id.nextRight).setOnClickListener(this);

        // When the cloud is not connected, the sign-in/out button is relabelled as login with the
        // matching icon; otherwise the layout's own text and icon stay.
        if(!PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
            ((TextView) findViewById(R.id.signInOut)).setText(getString(R.string.login));
            ((ImageView) findViewById(R.id.signInOutImg)).setImageResource(whiteTheme ? R.drawable.w_nastaveni_prihlaseni_new : R.drawable.prihlaseni_nastaveni_new);
        }

        elanStatusBar = (LinearLayout)findViewById(R.id.elanStatusBar);
        elanStatusBarText = (TextView)findViewById(R.id.elanStatusBarTxt);

        batteryStatusBar = (LinearLayout)findViewById(R.id.baterryStatusBar);
        batteryStatusBar.setOnClickListener(this);

        alarmBar = (RelativeLayout)findViewById(R.id.alarmBar);
        alarmText = (TextView)findViewById(R.id.alarmTxt);
        findViewById(R.id.mute).setOnClickListener(this);

        // Rooms and filtered devices are both loaded before the index search, so deviceIndex
        // points into the filtered list.
        rooms = RoomContract.getAllRooms();
        devices = CloudRoomTable.getAll();
        filterVisibleDevices();

        final Intent intent = getIntent();

        actualRoom = intent.getStringExtra("actualRoom");
        actualRoomId = intent.getStringExtra("actualRoomId");
        disconnectedRooms = intent.getStringArrayListExtra("disconnected");
        // Example: "Lamp:abc" selects the device whose label is "Lamp" and whose description is
        // "abc". The loop does not break, so the last match wins.
        if(actualRoom.contains(":")) {
            String[] deviceCloud = actualRoom.split(":");
            for(int i = 0; i < devices.size(); i++) {
                if(devices.get(i).label.equals(deviceCloud[0]) && devices.get(i).description.equals(deviceCloud[1])) {
                    deviceIndex = i;
                    currentDevice = devices.get(i);
                    roomIndex = -1;
                    currentRoom = null;
                }
            }
        }

        else {
            // Rooms are matched by label only; with duplicate labels the last one is used.
            for(int i = 0; i < rooms.size(); i++) {
                if(rooms.get(i).label.equals(actualRoom)) {
                    roomIndex = i;
                    currentRoom = rooms.get(i);
                    deviceIndex = -1;
                    currentDevice = null;
                }
            }
        }

        // One page per room plus one per visible device; it sizes the dot indicators.
        pageCount = rooms.size() + devices.size();

        // Only room pages can show the bar at start, and only when the room's owner id came in the
        // disconnected extra.
        if(currentRoom != null && disconnectedRooms.size() > 0 && disconnectedRooms.contains(currentRoom.ownerId)) {
            elanStatusBar.setVisibility(View.VISIBLE);
        } else {
            elanStatusBar.setVisibility(View.GONE);
        }

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        pagerAdapter = new DevicesPagerAdapter(getSupportFragmentManager());

        roomPager = (CustomViewPager) findViewById(R.id.fragmentPager);
        roomPager.setAdapter(pagerAdapter);

        // Device pages sit after all rooms. Example: with 3 rooms, deviceIndex 1 opens page 4.
        if(deviceIndex != -1) {
            roomPager.setCurrentItem(deviceIndex + rooms.size());
        } else {
            roomPager.setCurrentItem(roomIndex);
        }

        slideIndicator = (LinearLayout)findViewById(R.id.slideTecky);

        final List<ImageView> indicators = new ArrayList<>();

        // Tags are assigned in reverse (pageCount-1 down to 0), and each dot is later inserted at
        // position 0. With 3 pages the tags 2, 1, 0 are added in that order, so the strip reads 0,
        // 1, 2 from left to right.
        for(int i = 0; i <= pageCount - 1; i++) {
            indicators.add(new ImageView(this));
            indicators.get(i).setTag(pageCount - 1 - i);
        }

        // Every dot gets a fixed width of 50 pixels.
        final LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(50, LinearLayout.LayoutParams.WRAP_CONTENT);

        for(ImageView img : indicators) {
            // Tags hold boxed ints, so equals compares them with the autoboxed index. When
            // roomIndex is -1 this branch matches no tag, and the device branch below picks the
            // dot.
            if(img.getTag().equals(roomIndex)) {
                img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
            } else if (img.getTag().equals(deviceIndex + rooms.size()) && roomIndex == -1) {
                img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
            } else {
                img.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
            }

            slideIndicator.addView(img, 0, itemLayoutParams);
        }

        final TextView actual = (TextView) findViewById(R.id.actual);
        final TextView nextLeft = (TextView) findViewById(R.id.nextLeft);
        final TextView nextRight = (TextView) findViewById(R.id.nextRight);

        //toto vyplní text v box nextLeft, actual a nextRight
        if(deviceIndex == -1) {
            actual.setText(rooms.get(roomIndex).label.toUpperCase());
        } else {
            actual.setText(devices.get(deviceIndex).label.toUpperCase());
        }

        // These two blocks assume a room page. On a device page roomIndex is -1, and the block
        // further down overwrites both labels.
        if(roomIndex > 0) {
            nextLeft.setText(rooms.get(roomIndex - 1).label.toUpperCase());
        } else {
            nextLeft.setText("");
        }

        if(roomIndex < rooms.size() - 1) {
            nextRight.setText(rooms.get(roomIndex + 1).label.toUpperCase());
        } else if(devices.size() > 0 && roomIndex == rooms.size() - 1) {
            nextRight.setText(devices.get(0).label.toUpperCase());
        } else {
            nextRight.setText("");
        }

        if(roomIndex == -1) {
            if(deviceIndex > 0) {
                nextLeft.setText(devices.get(deviceIndex - 1).label.toUpperCase());
            } else if(deviceIndex == 0 && rooms.size() > 0) {
                nextLeft.setText(rooms.get(rooms.size() - 1).label.toUpperCase());
            } else {
                nextLeft.setText("");
            }

            if(deviceIndex < devices.size() - 1) {
                nextRight.setText(devices.get(deviceIndex + 1).label.toUpperCase());
            } else {
                nextRight.setText("");
            }
        }


        // a_ receives a page index arg0 and applies the same index rules as onCreate: a room
        // branch below rooms.size() and a device branch above it. Each branch redraws the captions
        // and the dots.
        roomPager.a(new ViewPager.f() {  //hýbání textem při posouvání stránky
            @Override
            public void a_(int arg0) {  //při načtení fragmentu

                if(arg0 < rooms.size()) {
                    actual.setText(rooms.get(arg0).label.toUpperCase());

                    currentRoom = rooms.get(arg0);
                    roomIndex = arg0;
                    // On room pages the bar follows the disconnected list from the intent, not
                    // ElanTable.
                    if(disconnectedRooms.size() > 0 && disconnectedRooms.contains(currentRoom.ownerId)) {
                        elanStatusBar.setVisibility(View.VISIBLE);
                    } else {
                        elanStatusBar.setVisibility(View.GONE);
                    }

                    // Asks RequestService for the state of the room now shown, keyed by Room.key.
                    startService(new Intent(ActivityRoomMain.this, RequestService.class).putExtra("requestType", RequestService.RequestType.stateRoom).putExtra("roomId", rooms.get(arg0).key));

                    // All dots are removed and re-inserted at position 0 in the same list order,
                    // which rebuilds the ascending strip with the new active dot.
                    slideIndicator.removeAllViews();

                    for(ImageView i: indicators) {
                        if(i.getTag().equals(arg0)) {
                            i.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
                        } else {
                            i.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
                        }

                        slideIndicator.addView(i, 0, itemLayoutParams);
                    }

                    if(arg0 > 0) {
                        nextLeft.setText(rooms.get(arg0 - 1).label.toUpperCase());
                    } else {
                        nextLeft.setText("");
                    }

                    if(arg0 < rooms.size() - 1) {
                        nextRight.setText(rooms.get(arg0 + 1).label.toUpperCase());
                    } else if(devices.size() > 0 && arg0 == rooms.size() - 1) {
                        nextRight.setText(devices.get(0).label.toUpperCase());
                    } else {
                        nextRight.setText("");
                    }
                }
                else {
                    // Example: with 3 rooms, arg0 5 selects device 2. currentRoom becomes null, so
                    // updateElanStatusBar also leaves the bar hidden.
                    currentDevice = devices.get(arg0 - rooms.size());
                    currentRoom = null;
                    roomIndex = -1;
                    actual.setText(currentDevice.label.toUpperCase());

                    elanStatusBar.setVisibility(View.GONE);
                    updateElanStatusBar();

                    slideIndicator.removeAllViews();

                    for(ImageView i: indicators) {
                        if(i.getTag().equals(arg0)) {
                            i.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on);
                        } else {
                            i.setImageResource(whiteTheme ? R.drawable.w_tecky_stranky_off : R.drawable.tecky_stranky_off);
                        }

                        slideIndicator.addView(i, 0, itemLayoutParams);
                    }

                    // Index relative to the device list: 0 is the first device, whose left
                    // neighbour is the last room, if any.
                    if(arg0 - rooms.size() > 0) {
                        nextLeft.setText(devices.get(arg0 - rooms.size() - 1).label.toUpperCase());
                    } else if(rooms.size() > 0 && arg0 - rooms.size() == 0) {
                        nextLeft.setText(rooms.get(rooms.size() - 1).label.toUpperCase());
                    } else {
                        nextLeft.setText("");
                    }

                    if(arg0 - rooms.size() < devices.size() - 1) {
                        nextRight.setText(devices.get(arg0 - rooms.size() + 1).label.toUpperCase());
                    } else {
                        nextRight.setText("");
                    }
                }

            }

            // Left empty; only a_ does any work.
            @Override
            public void a(int arg0, float arg1, int arg2) {
            }

            @Override
            public void b(int arg0) {
            }
        });


        // On ACTION_DOWN the parent is told not to intercept, so drags stay with the pager;
        // ACTION_UP lifts that. Other actions keep the last setting. The event is always passed to
        // the pager's own onTouchEvent and reported as consumed.
        roomPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {

                switch (arg1.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // disable scrollview
                        arg0.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // allow scrollview
                        arg0.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                arg0.onTouchEvent(arg1);

                return true;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    // Runs before the UI is hidden and before any room request, on every return to the screen.
    Application.resetFontScale();

        Application.hideSystemUi(getWindow().getDecorView());

        // On a room page, checks by server key that the room still exists. If it is gone,
        // ActivityMain is brought back with CLEAR_TOP; otherwise the room's state is requested
        // again.
        if(roomIndex != -1 && rooms != null) {
            if(RoomContract.getRoomByServerId(rooms.get(roomIndex).key) == null) {
                final Intent intent = new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                startService(new Intent(this, RequestService.class).putExtra("requestType", RequestService.RequestType.stateRoom).putExtra("roomId", rooms.get(roomIndex).key));
            }
        }

        // A menu left open when the screen was left is closed without animation, and the left
        // control box is shown again.
        sideMenu.setVisibility(View.GONE); //skrytí menu při návratu k aktivitě

        findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);

        // onPause checks the same preference before unregistering, so the voice receiver and
        // VoicePopUp are paired on both sides.
        if(PrefsStore.INSTANCE.getBoolean(getString(R.string.voiceControl))) {
            startService(new Intent(this, VoicePopUp.class));
            registerReceiver(voiceReceiver, new IntentFilter("VOICE_ACTION"));
        }

        // These three receivers are unregistered together in onPause, so each resume registers
        // them afresh.
        registerReceiver(detectorReceiver, new IntentFilter("detector_active_notification"));
        registerReceiver(batteryReceiver, new IntentFilter("battery_notification"));
        registerReceiver(cloudUpdateReceiver, new IntentFilter("CLOUD_DEVICE_UPDATE_IS_AVAILABLE"));

        Application.updateAlarmState();

        // Runs again after polling starts further down; both calls pass a null id list and hide
        // the battery bar.
        clearDeviceCacheAndHideBattery();

        if(cloudPoller == null) {
            cloudPoller = new ConnectionChecker();
            cloudPoller.setListener(this);
        }

        // Restarts polling each time the screen resumes; onPause stops it, so it polls only while
        // the screen is in front.
        cloudPoller.startPolling();

        findViewById(R.id.signInOutBtn).setVisibility(View.VISIBLE);
        findViewById(R.id.signInOutLine).setVisibility(View.VISIBLE);

        clearDeviceCacheAndHideBattery();

        // Last step, so the bar reflects ElanTable after the receivers and poller are set up.
        updateElanStatusBar();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Polling ends whenever the screen leaves the front; onDestroy stops it again.
        if(cloudPoller != null) {
            cloudPoller.stopPolling();
        }

        if(PrefsStore.INSTANCE.getBoolean(getString(R.string.voiceControl))) {
            unregisterReceiver(voiceReceiver);
            stopService(new Intent(this, VoicePopUp.class));
        }

        // Exceptions from unregistering are swallowed, for example a receiver that is not
        // registered.
        try {
            unregisterReceiver(detectorReceiver);
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(cloudUpdateReceiver);
        } catch(Exception e) { }

        // Closes any dialog that DialogManager is showing, so none stays above the paused screen.
        DialogManager.INSTANCE.dismissDialog();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Guards the poller once more on destroy; a NullPointerException is only printed.
            if(cloudPoller != null) {
                cloudPoller.stopPolling();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open side menu, with the same animation and icon swap as the menu
        // button. Only a second back leaves for ActivityMain with CLEAR_TOP.
        if(sideMenu.getVisibility() == View.VISIBLE) {
            sideMenu.startAnimation(slideOutAnimation);
            sideMenu.setVisibility(View.GONE);
            findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
            if(whiteTheme) {
                sideMenuButton.setImageResource(R.drawable.white_tecky_nastaveni);
            }
        } else {
            final Intent i = new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    //Listener
    @Override
    public void onClick(View view) {

            // Each case matches one view id that was given this listener.
            switch (view.getId()) {
                case R.id.controlBoxLeft:
                    final Intent intent1 = new Intent(this, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent1);
                    break; // prechod na main, hlaveni menu
                case R.id.nextLeft:
                    if(roomPager != null) {
                        // Keeps the requested item at 0 or above.
                        if(roomPager.getCurrentItem() > 0)
                            roomPager.a(roomPager.getCurrentItem() - 1, true);
                    }
                    break;
                case R.id.nextRight:
                    if(roomPager != null) {
                        // Allows a step while the current item is below pageCount, the room count
                        // plus the device count.
                        if(roomPager.getCurrentItem() < rooms.size() + devices.size())
                            roomPager.a(roomPager.getCurrentItem() + 1, true);
                    }
                    break;
                case R.id.historyBtn:
                    final Intent goToHistory = new Intent(this, ActivityHistory.class);
                    startActivity(goToHistory);
                    break;
                case R.id.settingsBtn:
                    final Intent goToSettings = new Intent(this, ActivitySettings.class);
                    startActivity(goToSettings);
                    break;
                case R.id.helpBtn:
                    ManualViewer.INSTANCE.openManual(this);
                    break;
                case R.id.eshopBtn:
                    final Intent goToEshop = new Intent(this, ActivityEshop.class);
                    startActivity(goToEshop);
                    break;
                case R.id.signInOutBtn:
                    // Opens the login form with "signout" set to true, clearing the task above it.
                    final Intent intent = new Intent(this, ActivityAppLoginForm.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("signout", true);
                    startActivity(intent);
                    break;
                case R.id.exitBtn:
                    // Only the listener given with android.R.string.yes calls
                    // ExitActivity.exitApplication; the no button has none.
                    new android.support.v7.a.c.a_2(this, R.style.MaterialDialog)
                            .b(R.string.confirm_exit_dialog_title)
                            .b(android.R.string.no, null)
                            .a(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ExitActivity.exitApplication(ActivityRoomMain.this);
                                }
                            })
                            .b().show();
                    break;
                case R.id.baterryStatusBar:
                    // Opens the device list with "batteryList" set to true.
                    final Intent b = new Intent(this, ActivityActionDevices.class).putExtra("batteryList", true);
                    startActivity(b);
                    break;
                case R.id.mute:
                    // Stops the alarm and stores the mute flag, which detectorReceiver reads to
                    // keep the bar hidden on later broadcasts.
                    Application.stopAlarm();
                    PrefsStore.INSTANCE.setBoolean(getString(R.string.muteAlarmAndVibrator), true);

                    alarmBar.setVisibility(View.GONE);
                    break;
            }

    }

    private void clearDeviceCacheAndHideBattery() {
        // Called with a null id list, and its result is discarded; only the call is made.
        DeviceContract.getDevicesByServerIdsOrdered(getContentResolver(), null);

        batteryStatusBar.setVisibility(View.GONE);
    }

    public void updateElanStatusBar() {
        // Shows the bar only for a room whose ElanTable record exists and is not connected. A
        // device page or a missing record hides it.
        if(currentRoom != null) {
            // The lookup keys are Room.floor and Room.isLoaded, used as they stand.
            Device3 device = ElanTable.getByMacAndCloud(currentRoom.floor, currentRoom.isLoaded);

            if(device != null) {
                elanStatusBar.setVisibility(device.connected ? View.GONE : View.VISIBLE);
            } else {
                elanStatusBar.setVisibility(View.GONE);
            }
        } else {
            elanStatusBar.setVisibility(View.GONE);
        }
    }

    private void filterVisibleDevices() {
        // Builds a new list of the devices whose description CloudDeviceTable reports as selected,
        // keeping their order.
        List<ControlInfo> selectedRoomDevices = new ArrayList<>();

        for(ControlInfo info : devices) {
            if(CloudDeviceTable.isDeviceSelected(info.description)) {
                selectedRoomDevices.add(info);
            }
        }

        // Replaces the field, so later index math sees only the selected devices.
        devices = selectedRoomDevices;
    }

    public void setupSideMenu() {
        // Starts hidden; visibility is what the menu button and back check to choose open or
        // close.
        sideMenu = (LinearLayout)findViewById(R.id.sideMenu);
        sideMenu.setVisibility(View.GONE);

        final TextView version = (TextView)findViewById(R.id.versionCode);
        version.setText(getString(R.string.version) + " 2.0.106");

        //Load the animation
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_left);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_right);

        sideMenuButton = (ImageView)findViewById(R.id.sideMenuBtn);
        // Keeps the menu button above the menu so it can still close it.
        sideMenuButton.bringToFront();

        final RelativeLayout.LayoutParams itemLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        sideMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening shows the menu with the in-animation and raises the button and R.id.test
                // above it. The left box becomes INVISIBLE, so it keeps its space.
                if(sideMenu.getVisibility() == View.GONE) {
                    sideMenu.setVisibility(View.VISIBLE);
                    sideMenu.startAnimation(slideInAnimation);

                    sideMenuButton.bringToFront();
                    findViewById(R.id.test).bringToFront();
                    findViewById(R.id.controlBoxLeft).setVisibility(View.INVISIBLE);

                    // Adds the left-align rule to a params object that the shown code does not
                    // attach to any view.
                    itemLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    if(whiteTheme) {
                        sideMenuButton.setImageResource(R.drawable.tecky_nastaveni);
                    }
                } else {

                    // Closing plays the out-animation, hides the menu, restores the left box and,
                    // in the white theme, the white icon.
                    sideMenu.startAnimation(slideOutAnimation);
                    sideMenu.setVisibility(View.GONE);
                    findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);

                    if(whiteTheme) {
                        sideMenuButton.setImageResource(R.drawable.white_tecky_nastaveni);
                    }
                }
            }
        });
    }

    public void handleVoiceCommand(List<String> results_recognition) {
        // Only the first recognition result is used; an empty list does nothing.
        if (results_recognition.size() != 0) {
            Log.e(null, results_recognition.get(0));

            if(results_recognition.size() > 0) {
                Toast.makeText(this, results_recognition.get(0), Toast.LENGTH_SHORT).show();
            }

            String[] words = results_recognition.get(0).split(" ");

            // Words are split on single spaces, and a phrase of fewer than two words is ignored.
            if(words.length < 2) return;

            ArrayList<VoiceCommand> commands = new ArrayList<VoiceCommand>();
            int state = -1;

            // Each on word sets state to 1 and each off word sets it to 0. "a" and any word before
            // the first on/off word are skipped. Every other word becomes a command with the
            // current state. Example: "on lamp a fan off heater" gives lamp on, fan on, heater
            // off.
            for (int i = 0; i < words.length; i++) {
                String word = words[i];

                if (word.equalsIgnoreCase("zapnout") || word.equalsIgnoreCase("zapni") || word.equalsIgnoreCase("on")) {
                    state = 1;
                } else if (word.equalsIgnoreCase("vypnout") || word.equalsIgnoreCase("vypni") || word.equalsIgnoreCase("off")) {
                    state = 0;
                } else if (word.equals("a") || state == -1) {
                    continue;
                } else {
                    VoiceCommand c = new VoiceCommand();
                    c.word = words[i];
                    c.turnOn = state == 1;
                    commands.add(c);
                }
            }

            if (commands.size() != 0) {
                for (VoiceCommand c : commands) {
                    Device2 selectedDevice = null;

                    // first device whose name (plain or transformed) matches the spoken word
                    for (final Device2 d : DeviceContract.getAllDevices(getContentResolver())) {
                        String name = org.apache.commons.lang3.StringUtils.stripAccents(d.name);

                        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(d.name, c.word) || org.apache.commons.lang3.StringUtils.equalsIgnoreCase(name, c.word) ||
                                org.apache.commons.lang3.StringUtils.containsIgnoreCase(d.name, c.word) || org.apache.commons.lang3.StringUtils.containsIgnoreCase(name, c.word)) {
                            selectedDevice = d;
                            break;
                        }
                    }

                    if (selectedDevice != null) {
                        // Words that match no device are skipped without feedback.
                        Device2.sendCurrentState(selectedDevice, c.turnOn);
                    }
                }
            }
        }
    }

    @Override
    public void onPendingUpdated(List<String> roomServerIds) {
        if(currentRoom != null) {
            if(roomServerIds.size() > 0 && roomServerIds.contains(currentRoom.ownerId)) {
                elanStatusBar.setVisibility(View.VISIBLE);
            } else {
                elanStatusBar.setVisibility(View.GONE);
            }
        }

        if(roomServerIds.size() == 0) {
            elanStatusBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDeviceConnected(Device3 device) {
        // Only the stored record changes; the bar is not touched here.
        device.connected = true;
        ElanTable.updateAvailable(device);
    }

    @Override
    public void onDeviceDisconnected(Device3 device) {
        device.connected = false;
        ElanTable.updateAvailable(device);
    }

    /**
     * One parsed voice instruction: the spoken word to match against device names and whether to
     * switch it on.
     */
    public static class VoiceCommand {
        public String word;
        public boolean turnOn;
    }
}
