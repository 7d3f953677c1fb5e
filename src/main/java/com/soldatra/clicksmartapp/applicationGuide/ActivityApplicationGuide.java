/*
 * Runs a setup wizard built on a ViewFlipper of numbered pages with a left and a right button.
 * Each button either moves to another page, shows a fragment in place of the flipper, or starts
 * another activity to add hubs, rooms, devices, scenes, schedules, a login or cameras.
 * showNextPage and showPreviousPage change the page and relabel the buttons for the new page
 * index. onResume registers the install broadcast receivers and onPause unregisters them. When the
 * wizard finishes with the CLOUD_CONNECTED preference set, configureCloudDevices checks each
 * cloud-selected hub and waits for login broadcasts before openMainActivity launches the main
 * screen. Most fragment-opening methods share one arguments Bundle.
 */
package com.soldatra.clicksmartapp.applicationGuide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityAppLoginForm;
import com.soldatra.clicksmartapp.activity.ActivityMain;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.activity.AddDeviceFragment;
import com.soldatra.clicksmartapp.activity.AddRoomFragment;
import com.soldatra.clicksmartapp.activity.HelperFragment;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.camera.ActivityCamerasSettings;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.device_schedule.DeviceScheduleFragment;
import com.soldatra.clicksmartapp.elan.AddElanDialogFragment;
import com.soldatra.clicksmartapp.elan.AddElanFragment;
import com.soldatra.clicksmartapp.elan.ElanListFragment;
import com.soldatra.clicksmartapp.elan.ElanSearchFragment;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Room;
import com.soldatra.clicksmartapp.model.Schedule;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.scenes.ActivitySceneSettings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityApplicationGuide extends ServiceActivity implements ConnectionChecker.Listener {

    /**
     * The displayed child index chooses the button labels and what each button does. Page 6 is the
     * login page, and the last child is the finishing page shown while cloud setup runs.
     */
    private ViewFlipper pageFlipper;
    /**
     * counterText shows the tag of the current page, or an empty string when that page has no tag.
     */
    private TextView leftButtonText, rightButtonText,counterText;
    /**
     * initFragmentArguments builds this Bundle in onResume with isNew and fromGuide set to true.
     * The open methods add keys to the same Bundle, so a room, device or id put in earlier is
     * still present for later fragments until the next onResume rebuilds it.
     */
    private Bundle fragmentArguments;
    /**
     * Created once on the first onResume and reused after that. Its listener callbacks update hub
     * availability, and polling runs only between onResume and onPause.
     */
    private ConnectionChecker cloudConnector;
    /**
     * The handler and runnable are created lazily on the first startCloudWait and then kept, so
     * later calls can cancel the pending timeout before posting it again.
     */
    private Handler waitHandler;
    private Runnable timeoutRunnable;
    /**
     * cloudLoginDone becomes true only when the login broadcast count reaches the number of
     * cloud-selected hubs. The 30 second timeout reads it.
     */
    private boolean cloudLoginDone=false;
    /**
     * Set when saving a hub's cloud configuration fails. While it is set, a final "cloud ok login"
     * broadcast does not open the main screen. configureCloudDevices resets it.
     */
    private boolean cloudSetupFailed=false;
    private boolean installationFailed=false;
    /**
     * installationDone is false while an install runs and true after the end, error or success
     * broadcast. showListOnStart is a one-shot flag read from the intent and used up when page 1
     * is shown. cloudReconfigured records whether any hub needed reconfiguring.
     */
    public boolean installationDone=false, showingItemFragment=false,showListOnStart=false,cloudReconfigured=false;

    /**
     * cloudLoginCount counts login-status broadcasts and cloudResponseCount counts login-check
     * responses. Each run of configureCloudDevices resets both, and both are compared with the
     * size of the cloud-selected hub list.
     */
    private int cloudLoginCount=0,cloudResponseCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application.lockOrientation(this);
        // The enableWhite preference chooses between the white layout and the default layout.
        if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))){
            this.setContentView(R.layout.white_activity_application_guide);
        }else {
            this.setContentView(R.layout.activity_application_guide);
        }

        pageFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

        leftButtonText =(TextView) findViewById(R.id.leftButtonText);
        rightButtonText = (TextView) findViewById(R.id.rightButtonText);
        counterText =(TextView) findViewById(R.id.counterText);
        findViewById(R.id.leftButton).setOnClickListener(this);
        findViewById(R.id.rightButton).setOnClickListener(this);
        // With a toPageNo extra, the flipper jumps to that page and showNextPage then advances one
        // more. For example, toPageNo=2 ends on page 3 with page 3's labels set.
        if (getIntent().hasExtra("toPageNo")){
            pageFlipper.setDisplayedChild(getIntent().getIntExtra("toPageNo", 0));
            if (getIntent().hasExtra("showList")){
                showListOnStart=getIntent().getBooleanExtra("showList", false);
            }
            showNextPage();
        }

        // On the first page only the right control box is visible.
        if(pageFlipper.getDisplayedChild()<1){
        findViewById(R.id.controlBoxLeft).setVisibility(View.INVISIBLE);
            findViewById(R.id.controlBoxRight).setVisibility(View.VISIBLE);
        }
        setBackButton(R.string.back);
        setHelpButton(false);
        // On tablets, the first child of the content view is sized to fit mainLayout.
        if (Application.isTablet())
            Application.fitViewWidth((ViewGroup)((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), R.id.mainLayout);
    }

    @Override
    public void onResume(){
        super.onResume();

        Application.hideSystemUi(getWindow().getDecorView());
        // When isPromo is "true", every listed table is wiped and the preferences are cleared.
        // isPromo is then written back as "false", after the clear, so the flag survives the wipe.
        if (PrefsStore.INSTANCE.getString("isPromo").equalsIgnoreCase("true")) {
            //delete all tables
            RoomDeviceContract.deleteAll();
            RoomContract.deleteAll();
            DeviceContract.deleteAll();
            SceneStore.deleteByCloudFlag(false);
            FloorPlans.deleteAll();
            RoomTypeContract.deleteAll();
            DeviceTypeTable.deleteAll();
            ProductTypes.deleteAll();
            HeatSources.deleteAll();
            TempScheduleTable.deleteAllSchedules();
            ScheduleTable.deleteByCloudFlag(false);
            PrefsStore.INSTANCE.clear();
            PrefsStore.INSTANCE.setString("isPromo", "false");
            ElanTable.clearRuntimeFields();
        }
        // Reusing the existing checker means repeated onResume calls only restart polling and do
        // not add more listeners.
        if (cloudConnector==null){
            cloudConnector=new ConnectionChecker();
            cloudConnector.setListener(this);
        }
        cloudConnector.startPolling();
        // The action names are the package name plus a suffix. All four registrations must be
        // matched by the unregister calls in onPause.
        registerReceiver(installBeginReceiver, new IntentFilter(getPackageName()+ "INSTALLATION_BEGIN"));
        registerReceiver(installEndReceiver, new IntentFilter(getPackageName()+ "INSTALLATION_END"));
        registerReceiver(installSuccessReceiver, new IntentFilter(getPackageName()+ "INSTALLATION_SUCCESFULL"));
        registerReceiver(installErrorReceiver, new IntentFilter(getPackageName()+ "INSTALLATION_ERROR"));
        // Rebuilding here drops any room, device, schedule or id keys left from earlier screens
        // each time the activity returns to the foreground, for example after the scene or login
        // activity closes.
        initFragmentArguments();
        PrefsStore.INSTANCE.setString("isPromo", "false");
        // This flag stays true only while the activity is in the foreground; onPause writes false.
        PrefsStore.INSTANCE.setBoolean(getString(R.string.isInConfigurationMenu), true);
    }

    @Override
    public void onPause(){
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. A throw there is logged and skips the rest of the calls in this block.
        try{
            if (cloudConnector!=null)
                cloudConnector.stopPolling();
            unregisterReceiver(installEndReceiver);
            unregisterReceiver(installBeginReceiver);
            unregisterReceiver(installSuccessReceiver);
            unregisterReceiver(installErrorReceiver);
        }catch (IllegalArgumentException iae){
            Log.e(ActivityApplicationGuide.class.toString(), iae.getMessage(), iae);
        }
        PrefsStore.INSTANCE.setBoolean(getString(R.string.isInConfigurationMenu), false);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        unregisterCloudReceiver();
    }

    /**
     * Any exception is swallowed, so this can be called whether or not the receiver is registered.
     * configureCloudDevices calls it before registering to avoid a second registration.
     */
    private void unregisterCloudReceiver(){
        try {
            unregisterReceiver(cloudConnectReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed(){
        if (getSupportFragmentManager().e()>0)
            getSupportFragmentManager().c();
        // While the fragment area is visible, instanceof checks choose where back goes. The hub
        // add and search fragments go to the hub list, and the hub list returns to the pages. Room
        // add goes to the room summary, device add to the device welcome fragment, and schedule
        // add to the schedule completion fragment. The summary, welcome, completion and widget
        // list fragments advance to the next page.
        if (findViewById(R.id.fragmentContent).getVisibility()== View.VISIBLE) {
            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof AddElanFragment || getSupportFragmentManager().a(R.id.fragmentContent) instanceof ElanSearchFragment)
                openDeviceListFragment();

            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof ElanListFragment)
                hideFragmentContainer();

            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof AddRoomFragment)
                openSummaryFragment();

            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof RoomEditGuideFragment)
                    showNextPage();
            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof AddDeviceFragment)
                openWelcomeFragment();
            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof DeviceGuideFragment)
                showNextPage();
            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof DeviceScheduleFragment)
                openCompletionFragment();
            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof ScheduleGuideFragment)
                showNextPage();
            if (getSupportFragmentManager().a(R.id.fragmentContent) instanceof WidgetListFragment)
                showNextPage();

        }
        // When the flipper is visible on a page above 2 that is not the last page, back also steps
        // to the previous page.
        if (pageFlipper.getDisplayedChild()>2 && pageFlipper.getDisplayedChild()!= pageFlipper.getChildCount()-1 && pageFlipper.getVisibility()== View.VISIBLE)
            showPreviousPage();
       // The default back handling, which leaves the wizard, runs only on the first page.
       if (pageFlipper.getDisplayedChild()==0)
           super.onBackPressed();
    }

    private BroadcastReceiver installBeginReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Begin");
            // Shows a cancelable wait dialog tagged "wait" for the whole download and marks the
            // install as not yet done.
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getSupportFragmentManager(), "wait", true);
            installationDone=false;
        }
    };

    private BroadcastReceiver installEndReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation End");
            // When the lookup for tag "0" returns a non-null object, it is cast to HelperFragment
            // and its device list is reloaded. The error and success receivers do the same.
            if (getSupportFragmentManager().a("0")!=null)
                ((HelperFragment) getSupportFragmentManager().a("0")).loadDevices();

            DialogManager.INSTANCE.dismissDialog();

            // The dialog is dismissed before installationDone is set, so a reader of the flag
            // never sees true with the wait dialog still shown.
            installationDone=true;
        }
    };

    private BroadcastReceiver installErrorReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Error");
            if (getSupportFragmentManager().a("0")!=null)
                ((HelperFragment) getSupportFragmentManager().a("0")).loadDevices();
            // On error the device list is still reloaded so it shows whatever was stored. A
            // message dialog reports the failure, and installationDone still becomes true.
            installationFailed = true;

            showMessageDialog(getString(R.string.downloadingNewDataError), getString(R.string.downloadingNewData));
           installationDone=true;
        }
    };

    private BroadcastReceiver installSuccessReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Succesfull");
            if (getSupportFragmentManager().a("0")!=null)
                ((HelperFragment) getSupportFragmentManager().a("0")).loadDevices();
            // Clears any earlier failure and shows the success message with the same title as the
            // download dialog.
            installationFailed=false;

            showMessageDialog(getString(R.string.downloadingNewDataSuccesfull), getString(R.string.downloadingNewData));
            installationDone=true;
        }
    };

    private BroadcastReceiver cloudConnectReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carrying cloudConnectStatus increments cloudLoginCount, and only the
            // broadcast that makes the count equal to the number of cloud-selected hubs is judged.
            // With 3 hubs, broadcasts 1 and 2 only reset cloudLoginDone. Broadcast 3 opens the
            // main screen on "cloud ok login" if no save failed, or shows the error dialog on
            // "cloud error login". A status that matches neither leaves cloudLoginDone as it was.
            if (intent.hasExtra("cloudConnectStatus")){
                cloudLoginCount++;
                if (cloudLoginCount==ElanTable.getSelectedDevicesByCloud(false).size()) {
                    if (intent.getStringExtra("cloudConnectStatus").equalsIgnoreCase("cloud ok login") && !cloudSetupFailed) {
                        cloudLoginDone = true;
                        unregisterCloudReceiver();
                        openMainActivity();
                    } else if (intent.getStringExtra("cloudConnectStatus").equalsIgnoreCase("cloud error login")) {
                        cloudLoginDone=true;
                        showCloudErrorDialog();
                    }
                }else cloudLoginDone=false;
            }else
                cloudLoginDone=false;
        }
    };

    /**
     * The button listener has an empty body, so this dialog only informs the user and triggers
     * nothing when acknowledged.
     */
    public void showMessageDialog(String msg, String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MaterialDialog);

        builder.a(title).b(msg).a("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        builder.b().show();
    }

    public void showCloudErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MaterialDialog);

        // Continue stops listening for logins and opens the main screen anyway. Try again reruns
        // configureCloudDevices, which resets all counters and flags.
        builder.a(getString(R.string.configureCloud)).b(getString(R.string.smartboxNotResponded)).a(R.string.continueTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                unregisterCloudReceiver();
                openMainActivity();
            }
        }).b(R.string.tryAgain, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                configureCloudDevices();
            }
        });

        builder.b().show();
    }

    // Shows the cloud error dialog if not every hub has reported a login within 30 seconds
    public void startCloudWait(){
        // The wait dialog stays up until openMainActivity or the timeout dismisses it.
        DialogManager.INSTANCE.showDialog(R.string.waitPls, getSupportFragmentManager(), "waitDialog");
        cloudLoginDone=false;
        if (waitHandler==null && timeoutRunnable==null){
            waitHandler=new Handler();
            timeoutRunnable=new Runnable() {
                @Override
                public void run() {
                    // The error dialog appears if the final login broadcast has not set
                    // cloudLoginDone, or if fewer broadcasts than cloud-selected hubs have
                    // arrived.
                    if (!cloudLoginDone || cloudLoginCount<ElanTable.getSelectedDevicesByCloud(false).size()) {
                        DialogManager.INSTANCE.dismissDialog();
                        showCloudErrorDialog();
                    }
                }
            };
        }
        // Removing the pending runnable first means that several calls, one per reconfigured hub,
        // restart a single 30 second window instead of stacking timeouts. If two hubs are saved 10
        // seconds apart, the check runs 30 seconds after the second save.
        waitHandler.removeCallbacks(timeoutRunnable);
        waitHandler.postDelayed(timeoutRunnable, 30000);

    }

    @Override
    public void onClick(View view) {
        // The left button acts by page: 0 and 7 advance; 1 opens a new hub entry with id -1; 2, 3
        // and 5 open room, device and schedule editors with new objects; 4, 6 and 8 start the
        // scenes, login and cameras activities.
        switch (view.getId()) {
            case R.id.controlBoxLeft:
                // Steps back only on pages above 2 while the flipper is visible.
                if (pageFlipper.getDisplayedChild()>2 && pageFlipper.getVisibility()== View.VISIBLE)
                    showPreviousPage();
                break;
            case R.id.leftButton:
                if (pageFlipper.getDisplayedChild()<9 )
                    switch (pageFlipper.getDisplayedChild()){
                        case 0:
                            showNextPage();
                            break;
                        case 1:
                            openItemFragment(-1);
                            break;
                        case 2:
                            openRoomFragment(new Room());
                            break;
                        case 3:
                            openDeviceFragment(new Device2());
                            break;
                        case 4:
                            openSceneSettings();
                            break;
                        case 5:
                            openScheduleFragment(new Schedule());
                            break;
                        case 6:
                            openLoginForm();
                            break;
                        case 7:
                            showNextPage();
                            break;
                        case 8:
                            openCamerasSettings();
                            break;
                        case 9:
                            handleEmptyStep();
                            break;
                    }
                break;
            case R.id.rightButton:
                // Between the first and the last page, page 1 opens the hub search, page 6
                // finishes the wizard, and every other page advances. On the first or last page
                // the main screen starts at once, with no delay and no cloud setup.
                if (pageFlipper.getDisplayedChild()>0 && pageFlipper.getDisplayedChild()!= pageFlipper.getChildCount()-1)
              switch (pageFlipper.getDisplayedChild()){
                  case 1:
                    openElanFragment();
                      break;
                  case 6:
                      // Finishing jumps to the last page and hides the bottom and control areas.
                      // It then runs cloud setup when CLOUD_CONNECTED is set, otherwise it opens
                      // the main screen after the delay.
                      pageFlipper.setDisplayedChild(pageFlipper.getChildCount() - 1);
                      findViewById(R.id.bottomControll).setVisibility(View.INVISIBLE);

                      findViewById(R.id.controlBox).setVisibility(View.GONE);
                      if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"))
                          configureCloudDevices();
                      else openMainActivity();
                      break;
                  default:
                      showNextPage();
                      break;
              }
                else{
                    if (Application.isTablet())
                        startActivity(new Intent(this, ActivityMainTablet.class));
                    else
                        startActivity(new Intent(this, ActivityMain.class));

                }
                break;
        }

    }

    // Checks every cloud-selected hub and reconfigures those not bound to the selected cloud account
    private void configureCloudDevices() {
        // account.description is used both as the cloud name compared in responses and as the name
        // saved to hubs; account.note is also passed when saving.
        final com.soldatra.clicksmartapp.model.Record account= CloudAccountTable.getSelectedAccount();

        // With no selected account or no cloud-selected hubs, the wizard goes straight to the main
        // screen.
        if (account!=null && ElanTable.getSelectedDevicesByCloud(false).size()>0){
            unregisterCloudReceiver();
            registerReceiver(cloudConnectReceiver, new IntentFilter(getPackageName() + AddElanDialogFragment.cloudReceiverSuffix));
            // Counters and flags are reset before any request is sent, because responses and
            // broadcasts from this run are counted against the hub list size.
            cloudReconfigured=false;
            cloudResponseCount=0;
            cloudLoginCount=0;
            cloudSetupFailed=false;
            for (final Device3 device : ElanTable.getSelectedDevicesByCloud(false)){
                AddElanDialogFragment.checkLogin(device,getSupportFragmentManager(), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                       handleCloudResponse((JSONObject)response);
                    }

                    private void handleCloudResponse(JSONObject response){
                        try {
                            String cloudName=response.getString("CloudName");

                            // A hub is reconfigured when EnableCloudConnection is not 1 or its
                            // CloudName differs, ignoring case, from the account description. A
                            // response that cannot be read as JSON is also reconfigured.
                            if (response.getInt("EnableCloudConnection")!=1 || !cloudName.equalsIgnoreCase(account.description)){
                                configureCloudDevice(device, account);
                                cloudReconfigured=true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            configureCloudDevice(device, account);
                        }
                        // When every hub has responded and none needed reconfiguring, the main
                        // screen opens. For example, with 2 hubs where the second reports
                        // EnableCloudConnection 0, cloudReconfigured is true, so reaching 2 opens
                        // nothing here. Completion then depends on the login broadcasts or the
                        // timeout.
                        cloudResponseCount++;
                        if (cloudResponseCount==ElanTable.getSelectedDevicesByCloud(false).size() && !cloudReconfigured){
                            unregisterCloudReceiver();
                            openMainActivity();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed check request reconfigures the hub but is not counted in
                        // cloudResponseCount, so the all-responded path cannot fire in that run.
                        configureCloudDevice(device, account);
                    }
                });
            }
        }else{
            openMainActivity();
        }

    }

    private void configureCloudDevice(final Device3 device, com.soldatra.clicksmartapp.model.Record account){
        // Writes the account description and note to the hub through
        // AddElanDialogFragment.saveCloudConfig.
        AddElanDialogFragment.saveCloudConfig(device, this, account.description, account.note, getSupportFragmentManager(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onSaveSuccess(response);
            }

            // Each successful save restarts the shared 30 second wait for login broadcasts.
            private void onSaveSuccess(String response) {
                Toast.makeText(ActivityApplicationGuide.this, R.string.configureCloudSuccessful, Toast.LENGTH_SHORT).show();
                DialogManager.INSTANCE.dismissDialog();
                startCloudWait();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DialogManager.INSTANCE.dismissDialog();
                Toast.makeText(ActivityApplicationGuide.this, R.string.unexpectedError, Toast.LENGTH_SHORT).show();
                // Marks the run as failed, so a later "cloud ok login" broadcast does not open the
                // main screen; only the timeout or the error dialog's buttons move on.
                cloudSetupFailed=true;
            }
        });
    }

    // Opens the main screen after a 15 second delay
    private void openMainActivity(){
        // The wait dialog is dismissed at once, while the launch itself waits 15 seconds. Each
        // call posts its own delayed launch.
        DialogManager.INSTANCE.dismissDialog();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When CLOUD_CONNECTED is set, data sync is disabled before the main screen is
                // launched.
                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {
                    Application.getInstance().disableDataSync();
                }
                if (Application.isTablet()) {
                    startActivity(new Intent(ActivityApplicationGuide.this, ActivityMainTablet.class));
                } else {
                    startActivity(new Intent(ActivityApplicationGuide.this, ActivityMain.class));
                }
            }
        }, 15000);

    }

    @Override
    public void onPendingUpdated(List<String> list) {

    }

    @Override
    public void onDeviceConnected(Device3 hub) {
        hub.connected=true;
        ElanTable.updateAvailable(hub);
    }

    @Override
    public void onDeviceDisconnected(Device3 hub) {
        hub.connected=false;
        ElanTable.updateAvailable(hub);
    }

    /**
     * A fresh Bundle, so every key added by the open methods since the last call is dropped.
     */
    private void initFragmentArguments() {
        fragmentArguments = new Bundle();
        fragmentArguments.putBoolean("isNew", true);
        fragmentArguments.putBoolean("fromGuide", true);
    }

    /**
     * The reverse of showFragmentContainer: brings back the flipper and the control box. Back uses
     * it to leave the hub list.
     */
    public void hideFragmentContainer(){

        findViewById(R.id.fragmentContent).setVisibility(View.GONE);
        pageFlipper.setVisibility(View.VISIBLE);
        findViewById(R.id.controlBox).setVisibility(View.VISIBLE);
    }

    /**
     * The fragment area is closed and the flipper and controls are shown before advancing one
     * page. The right control box is hidden as well, and only onCreate's first-page branch shows
     * it again.
     */
    public void showNextPage() {

        if (getSupportFragmentManager().e() > 0) {
            getSupportFragmentManager().c();
        }
        findViewById(R.id.fragmentContent).setVisibility(View.GONE);
        pageFlipper.setVisibility(View.VISIBLE);
        findViewById(R.id.controlBox).setVisibility(View.VISIBLE);
        findViewById(R.id.controlBoxRight).setVisibility(View.INVISIBLE);
        pageFlipper.showNext();
        if (pageFlipper.getDisplayedChild() == 6)
        {
        }
        // The left control is visible from page 3 up to the page before the last. For example,
        // landing on page 2 hides it and landing on page 3 shows it.
        if (pageFlipper.getDisplayedChild()>=3 && pageFlipper.getDisplayedChild()!= pageFlipper.getChildCount()-1)
            findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
        else  findViewById(R.id.controlBoxLeft).setVisibility(View.INVISIBLE);
        switch (pageFlipper.getDisplayedChild()) {
            case 1:
                leftButtonText.setText(getString(R.string.manually));
                rightButtonText.setText(getString(R.string.auto));
                // When the intent asked for the list, it is opened once when page 1 is reached,
                // and the flag is cleared so later visits to page 1 stay on the page.
                if (showListOnStart){

                    showListOnStart=false;
                    openDeviceListFragment();
                }
                break;
            case 2:
                leftButtonText.setText(getString(R.string.addRoom));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 3:
                leftButtonText.setText(getString(R.string.addElements));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 4:
                leftButtonText.setText(getString(R.string.addScenes));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 5:
                leftButtonText.setText(getString(R.string.addSchedules));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 6:
                leftButtonText.setText(getString(R.string.login));
                rightButtonText.setText(getString(R.string.complete));
                break;
            case 7:
                // Page 7 is never left on screen going forward: reaching it jumps to the last page
                // and finishes the wizard, the same way the right button does on page 6.
                pageFlipper.setDisplayedChild(pageFlipper.getChildCount() - 1);
                findViewById(R.id.bottomControll).setVisibility(View.INVISIBLE);

                findViewById(R.id.controlBox).setVisibility(View.GONE);
                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"))
                    configureCloudDevices();
                else openMainActivity();
                break;
            case 8:
                leftButtonText.setText(getString(R.string.addCameras));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 9:
                leftButtonText.setText(getString(R.string.addIntercom));
                rightButtonText.setText(getString(R.string.complete));
                break;
            // Index 10 falls through to the default. Any index outside 1 to 9 hides the controls
            // and finishes the wizard, with cloud setup when CLOUD_CONNECTED is set.
            case 10:

            default:
                findViewById(R.id.bottomControll).setVisibility(View.INVISIBLE);

                findViewById(R.id.controlBox).setVisibility(View.GONE);
                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED"))
                    configureCloudDevices();
                else openMainActivity();
                break;
        }
        // The page tag, when present, supplies the progress counter text.
        if (pageFlipper.getChildAt(pageFlipper.getDisplayedChild()).getTag() !=null)
            counterText.setText(pageFlipper.getChildAt(pageFlipper.getDisplayedChild()).getTag().toString());
        else
            counterText.setText("");

    }
     public void handleEmptyStep(){

     }
    /**
     * Moves back one page, and once more if that lands on 6, so the login page is skipped
     * backwards. From 7, showPrevious gives 6 and the second call gives 5.
     */
    public void showPreviousPage() {
        if (getSupportFragmentManager().e()>0)
            getSupportFragmentManager().c();
        findViewById(R.id.fragmentContent).setVisibility(View.GONE);
        pageFlipper.setVisibility(View.VISIBLE);
        findViewById(R.id.controlBox).setVisibility(View.VISIBLE);
        pageFlipper.showPrevious();
        if (pageFlipper.getDisplayedChild() == 6) {
            pageFlipper.showPrevious();
        }
        if (pageFlipper.getDisplayedChild()>=3 && pageFlipper.getDisplayedChild()!= pageFlipper.getChildCount()-1)
            findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
        else  findViewById(R.id.controlBoxLeft).setVisibility(View.INVISIBLE);
        // Unlike showNextPage, case 7 only relabels the buttons and page 1 ignores
        // showListOnStart. The default case opens the main screen without cloud setup.
        switch (pageFlipper.getDisplayedChild()) {
            case 1:
                leftButtonText.setText(getString(R.string.manually));
                rightButtonText.setText(getString(R.string.auto));
                break;
            case 2:
                leftButtonText.setText(getString(R.string.addRoom));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 3:
                leftButtonText.setText(getString(R.string.addElements));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 4:
                leftButtonText.setText(getString(R.string.addScenes));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 5:
                leftButtonText.setText(getString(R.string.addSchedules));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 6:
                leftButtonText.setText(getString(R.string.login));
                rightButtonText.setText(getString(R.string.complete));
                break;
            case 7:
                leftButtonText.setText(getString(R.string.next));
                rightButtonText.setText(getString(R.string.complete));
                break;
            case 8:
                leftButtonText.setText(getString(R.string.addCameras));
                rightButtonText.setText(getString(R.string.next));
                break;
            case 9:
                leftButtonText.setText(getString(R.string.addContact));
                rightButtonText.setText(getString(R.string.complete));
                break;
            case 10:

            default:
                findViewById(R.id.bottomControll).setVisibility(View.INVISIBLE);

                findViewById(R.id.controlBox).setVisibility(View.GONE);
                openMainActivity();
                break;
        }
        if (pageFlipper.getChildAt(pageFlipper.getDisplayedChild()).getTag() !=null)
            counterText.setText(pageFlipper.getChildAt(pageFlipper.getDisplayedChild()).getTag().toString());
        else  counterText.setText("");


    }

    /**
     * Every fragment-opening method except the scene, login and camera activities calls this
     * first, so the flipper and the control box are hidden while a fragment is shown.
     */
    public void showFragmentContainer(){
        findViewById(R.id.fragmentContent).setVisibility(View.VISIBLE);
        pageFlipper.setVisibility(View.GONE);
        findViewById(R.id.controlBox).setVisibility(View.GONE);
    }


    public void openDeviceListFragment() {
        showFragmentContainer();
        // This can run from onCreate, through showNextPage with the showList extra, before
        // onResume has built the Bundle. That is why the Bundle is created here when missing and
        // fromGuide is ensured.
        if (fragmentArguments==null)
            initFragmentArguments();
        if (!fragmentArguments.containsKey("fromGuide"))
          fragmentArguments.putBoolean("fromGuide",true);

        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, ElanListFragment.class.getName(), fragmentArguments));
        tx.b();
    }

    /**
     * Passes the shared Bundle unchanged, so it relies on onResume having built it. It is reached
     * only from the right button on page 1.
     */
    public void openElanFragment() {
        showingItemFragment=false;
        showFragmentContainer();
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, ElanSearchFragment.class.getName(), fragmentArguments));
        tx.b();
    }

    public void openItemFragment(long id) {
        showingItemFragment=false;
        showFragmentContainer();
        // A non-negative id edits the hub with that id, and a negative id, such as -1 from page 1,
        // creates a new one. The id is stored in both cases.
        if (id >= 0) {
            fragmentArguments.putBoolean("isNew", false);
            fragmentArguments.putLong("id", id);
        } else {
            fragmentArguments.putBoolean("isNew", true);
            fragmentArguments.putLong("id", id);

        }

        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, AddElanFragment.class.getName(), fragmentArguments));
        tx.b();
    }

    /**
     * The room goes into the shared Bundle under "room" together with AddRoomFragment's class
     * name. A new Room comes from page 2.
     */
    public void openRoomFragment(Room r){
        showFragmentContainer();
        fragmentArguments.putSerializable("room",r);
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent,Fragment.a(this, AddRoomFragment.class.getName(), fragmentArguments));
        tx.b();
    }

    /**
     * Takes no arguments. Back from AddRoomFragment returns here, and back from here advances a
     * page.
     */
    public void openSummaryFragment(){
        showFragmentContainer();
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, RoomEditGuideFragment.class.getName()));
        tx.b();
    }

    /**
     * The device is stored under "device" in the shared Bundle, next to any room key left from
     * page 2.
     */
    public void openDeviceFragment(Device2 device){
        showFragmentContainer();
        fragmentArguments.putSerializable("device",device);
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent,Fragment.a(this, AddDeviceFragment.class.getName(), fragmentArguments));
        tx.b();

    }

    /**
     * Back from AddDeviceFragment returns here, and back from here advances a page.
     */
    public void openWelcomeFragment(){
        showFragmentContainer();
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, DeviceGuideFragment.class.getName()));
        tx.b();
    }

    /**
     * Runs as a separate activity with fromGuide set. Returning triggers onResume, which rebuilds
     * the shared Bundle.
     */
    public void openSceneSettings(){
        startActivity(new Intent(this, ActivitySceneSettings.class).putExtra("fromGuide",true));
    }

    /**
     * The schedule is stored under "deviceSchedule" for DeviceScheduleFragment; page 5 passes a
     * new Schedule.
     */
    public void openScheduleFragment(Schedule s){
        showFragmentContainer();
        fragmentArguments.putSerializable("deviceSchedule", s);
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, DeviceScheduleFragment.class.getName(), fragmentArguments));
        tx.b();
    }

    /**
     * Back from DeviceScheduleFragment returns here, and back from here advances a page.
     */
    public void openCompletionFragment(){
        showFragmentContainer();
        FragmentTransaction tx = getSupportFragmentManager().a();

        tx.b(R.id.fragmentContent, Fragment.a(this, ScheduleGuideFragment.class.getName()));
        tx.b();
    }

    public void openLoginForm(){
        // The login form is opened from page 6 with fromGuide set.
        startActivity(new Intent(this, ActivityAppLoginForm.class).putExtra("fromGuide",true));
    }

    public void openCamerasSettings(){
        // The camera settings activity is opened from page 8 with fromGuide set.
        startActivity(new Intent(this, ActivityCamerasSettings.class).putExtra("fromGuide",true));
    }


}
