/*
 * Runs a remote-control screen for one IR device, which it reads from the launching intent, in a
 * learning mode or a normal mode chosen by the "config" extra. onCreate reads the device, IR LED
 * and theme. It builds the pager or the climatization fragment and parses the device's stored
 * actions JSON into irActions. It then lights up those of the four fixed top buttons that have an
 * entry there. In configuration mode, each button press posts to the device's source host at
 * /api/ir and records the returned code in irCodes, learnedActions and irActions. Saving posts the
 * whole device to /api/devices and waits for a "loadingFinished" broadcast before opening the
 * settings screen, while discarding sends a DELETE for each learned code. In normal mode, a press
 * sends the stored action through ApiClient only when that button is enabled.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.x;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.Device2.RemoteButton;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.remote.ClimatizationFragment;
import com.soldatra.clicksmartapp.remote.DevicesFragment;
import com.soldatra.clicksmartapp.remote.IrRemoteFragment;
import com.soldatra.clicksmartapp.view.DevicePagerAdapter;
import com.soldatra.clicksmartapp.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote control screen for an IR device; in configuration mode the buttons learn IR codes.
 */
public class ActivityIRController extends  ServiceActivity implements View.OnClickListener,Response.ErrorListener, Response.Listener { 

    /**
     * Set to this in onCreate; finishToSettings checks it for null to choose between a delayed and
     * an immediate move to settings.
     */
    private Activity activity;
    /**
     * Taken from the "config" extra, which defaults to true when absent.
     */
    private boolean configMode;
    private Device2 device;
	/**
	 * Maps an action name to an object holding "ir codes", "type" and "ir LED". It is seeded from
	 * device.actionsInfo, updated by each learned code and sent as "actions info" on save; its
	 * keys decide which buttons are enabled.
	 */
	public JSONObject irActions;
	/**
	 * Holds only the actions learned on this screen, keyed by command; learning the same command
	 * again replaces its entry.
	 */
	public JSONObject learnedActions = new JSONObject();
	private android.support.v7.a.l progressDialog;
    private DevicePagerAdapter pagerAdapter;
    private VerticalViewPager viewPager;

	/**
	 * Each learned command in learning order, repeats included; after every learn all of them are
	 * written back into irActions.
	 */
	private ArrayList<String> actionNames = new ArrayList<String>();
    /**
     * Codes returned by /api/ir in this session; confirmDiscard sends a DELETE for each and
     * empties the list.
     */
    private ArrayList<Integer> irCodes = new ArrayList<Integer>();
    /**
     * Filled in onCreate with the stored action object of each device.actions entry whose key
     * exists in irActions, in device.actions order.
     */
    private ArrayList<JSONObject> savedActions = new ArrayList<JSONObject>();
    /**
     * The action names of the four fixed buttons, checked one by one by markButtonActive.
     */
    private String buttonKeys[] = {RemoteButton.power_off.toString(), RemoteButton.mute.toString(), RemoteButton.exit.toString(), RemoteButton.info.toString()};
    /**
     * Buttons whose action name is a key of irActions. In normal mode, clicks on buttons not
     * listed here send nothing.
     */
    private List<RemoteButton> enabledButtons = new ArrayList<RemoteButton>();
    /**
     * Taken from the "led" extra and defaulting to 1. It is written into each learned action and,
     * on save, into every action that already has an "ir LED" field.
     */
    private int irLed;
    /**
     * Set once the delayed move to settings starts, so that later calls of finishToSettings do
     * nothing.
     */
    private boolean finishing = false;
    private boolean whiteTheme =false;

    /**
     * Registered by saveDevice for the "loadingFinished" action, so the broadcast marks the end of
     * a save; onPause unregisters it.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // The wait dialog is dismissed here only before finishing is set; finishToSettings
            // then shows its own finishing dialog.
            if (!finishing) {
                DialogManager.INSTANCE.dismissDialog();
            }
            finishToSettings();
        }
    };
    /**
     * Success callback of the save request sent in saveDevice. The handleIrResponse it calls has
     * an empty body here, so the move onward comes from the finishReceiver broadcast.
     */
    @Override
    public void onResponse(Object obj) {
        handleIrResponse((JSONObject) obj);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        this.activity = this;
        configMode = true;
        // Every later step reads fields of this device, so the "device" extra has to be supplied.
        device = (Device2) getIntent().getSerializableExtra("device");
        configMode = getIntent().getBooleanExtra("config", true);
        irLed = 1;
        if (getIntent().hasExtra("led")) {
            irLed = getIntent().getIntExtra("led", 1);
        }

        // Shown while an IR code is being learned; its layout must contain R.id.msg, which
        // sendIrCommand fills in.
        progressDialog = new android.support.v7.a.l(this);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.waitPls);
        progressDialog.setCancelable(true);

        // Both layouts must provide every view id looked up below, since the ids are the same for
        // either theme.
        setContentView(this.whiteTheme ? R.layout.white_activity_ir_controller: R.layout.activity_ir_controller);

        viewPager = (VerticalViewPager) findViewById(R.id.irPager);
        pagerAdapter = new DevicePagerAdapter(e(), device, configMode);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPx) {
				
			}

			@Override
			public void onPageSelected(int pos) {
				// Page 0 lights the "smart" dot and page 1 the "classic" dot; any other page
				// leaves both dots off.
				int resourceOn = whiteTheme ? R.drawable.w_tecky_stranky_on : R.drawable.tecky_stranky_on;
				int resourceOff = whiteTheme ? R.drawable.w_tecky_stranky_off: R.drawable.tecky_stranky_off;
				if (pos == 0) {
					((ImageView)findViewById(R.id.smart)).setImageResource(resourceOn);
				} else {
					((ImageView)findViewById(R.id.smart)).setImageResource(resourceOff);	
				}
				if (pos == 1) {
					((ImageView)findViewById(R.id.classic)).setImageResource(resourceOn);
				} else {
					((ImageView)findViewById(R.id.classic)).setImageResource(resourceOff);	
				}
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
        	
        });
        findViewById(R.id.onOffBtn).setOnClickListener(this);
        findViewById(R.id.muteBtn).setOnClickListener(this);
        findViewById(R.id.exitBtn).setOnClickListener(this);
        findViewById(R.id.infoBtn).setOnClickListener(this);
        // Climatization devices hide the pager and show a ClimatizationFragment built with the
        // same device and mode.
        if (device.icon == Device2.DeviceIcon.climatization) {
            showClimatization();
        }

        if (configMode) {// configuration mode
            try {
                String url = device.sourceId + "/api/ir";
                // A null actionsInfo becomes an empty object so the has() and keys() calls later
                // on have something to work on. A JSONException here is only logged.
                if (device.actionsInfo == null) {
                    irActions = new JSONObject();
                } else {
                    irActions = new JSONObject(device.actionsInfo);
                }
                // A null actions array is replaced by an empty one, so the loop below runs zero
                // times.
                if (device.actions == null) {
                    device.actions = new CameraParam[0];
                }
                // For example, with action keys power_off and volume and only power_off present in
                // irActions, savedActions receives one object.
                for (int i = 0; i < device.actions.length; i++) {
                    if (irActions.has(device.actions[i].key)) {
                        savedActions.add(irActions.getJSONObject(device.actions[i].key));
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            initConfigMode();
        } else {// Normal work mode
            try {

                if (device.actionsInfo == null) {
                    irActions = new JSONObject();
                } else {
                    irActions = new JSONObject(device.actionsInfo);
                }
                if (device.actions == null) {
                    device.actions = new CameraParam[0];
                }
                for (int i = 0; i < device.actions.length; i++) {
                    if (irActions.has(device.actions[i].key)) {
                        savedActions.add(irActions.getJSONObject(device.actions[i].key));
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Each of the four keys found in irActions adds its button to enabledButtons and switches
        // it to the active look.
        enabledButtons.clear();
        for (int i = 0; i < buttonKeys.length; i++) {
            markButtonActive(buttonKeys[i]);
        }
        setBackButton(R.string.back);
    }

    /**
     * In configuration mode the right slot of the control bar saves the learned codes.
     */
    private void initConfigMode() {
        setSaveButton();
    }

    public void refreshButtons() {
        // Repeats the highlighting after a learn without clearing enabledButtons, so an already
        // enabled button is added again; contains() checks give the same results.
        for (int i = 0; i < buttonKeys.length; i++) {
            markButtonActive(buttonKeys[i]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the system UI is hidden again after the screen returns to the
        // foreground.
        Application.hideSystemUi(getWindow().getDecorView());
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The receiver is registered only after saveDevice has run; unregisterReceiver throws
            // IllegalArgumentException when it is not registered, and that is ignored here.
            unregisterReceiver(finishReceiver);
        } catch (IllegalArgumentException e) { }
    }

    private void showClimatization() {
        findViewById(R.id.viewPagerContent).setVisibility(View.GONE);
        findViewById(R.id.climContent).setVisibility(View.VISIBLE);
        x transaction = e().a();
        transaction.a(R.id.climContent, ClimatizationFragment.newInstance(device, configMode));
        transaction.b();
    }

    @Override
    public void onClick(View v) {
        try {
            // In configuration mode the four buttons learn a code for their action name, the right
            // control box saves once isDeviceValid passes, and the left one asks whether to
            // discard.
            if (configMode) {
                switch (v.getId()) {
                    case R.id.onOffBtn:
                        sendIrCommand(RemoteButton.power_off.toString(), e());
                        break;
                    case R.id.muteBtn:
                        sendIrCommand(RemoteButton.mute.toString(), e());
                        break;
                    case R.id.exitBtn:

                        sendIrCommand(RemoteButton.exit.toString(), e());
                        break;
                    case R.id.infoBtn:
                        sendIrCommand(RemoteButton.info.toString(), e());
                        break;
                    case R.id.controlBoxRight:
                        if (isDeviceValid()) {
                            saveDevice();
                        }
                        break;
                    case R.id.controlBoxLeft:
                        confirmDiscard();
                        break;
                }
            } else {
                // In normal mode a press sends its action only if that button is enabled; for
                // example, mute does nothing when irActions has no "mute" key.
                switch (v.getId()) {
                    case R.id.onOffBtn:
                        if (enabledButtons.contains(RemoteButton.power_off)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, RemoteButton.power_off
                                    .toString());
                        }
                        break;
                    case R.id.muteBtn:
                        if (enabledButtons.contains(RemoteButton.mute)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, RemoteButton.mute.toString());
                        }
                        break;

                    case R.id.exitBtn:
                        if (enabledButtons.contains(RemoteButton.exit)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, RemoteButton.exit.toString());
                        }
                        break;
                    case R.id.infoBtn:
                        if (enabledButtons.contains(RemoteButton.info)) {
                            ApiClient.INSTANCE.sendIrAction(device.deviceId, RemoteButton.info.toString());
                        }
                        break;
                    case R.id.controlBoxLeft:
                        finish();
                        break;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }
    /**
     * Shows the finishing dialog and opens the IR controller settings after 3 seconds.
     */
    public void finishToSettings() {
        if (!finishing) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.finishing, e(),"finishDialog", false);
            // With activity set, the screen waits 3000 ms before it dismisses the dialog and opens
            // the settings. FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing
            // settings instance; in the other branch the move happens at once.
            if (activity != null) {
                Log.e(this.getClass().toString(), "finishDialogIf");
                finishing = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.INSTANCE.dismissDialog();
                        startActivity(new Intent(ActivityIRController.this.activity,
                                ActivityIRControllerSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }, 3000);
            } else {
                Log.e(this.getClass().toString(), "finishDialogElse");
                DialogManager.INSTANCE.dismissDialog();
                startActivity(new Intent(this, ActivityIRControllerSettings.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * Learns an IR code for the given button and stores it in the actions.
     */
    public void sendIrCommand(final String command, final android.support.v4.b.r fragmentManager) {
        ((TextView) progressDialog.findViewById(R.id.msg)).setText(getString(R.string.wait_for_ir));
        progressDialog.show();
        String url = "http://" + device.sourceId + "/api/ir";
        // These objects are created anew on each call, so learning a command again stores an array
        // holding only the newest code.
        final JSONObject irData = new JSONObject();
        final JSONObject commandMap = new JSONObject();
        final JSONArray codes = new JSONArray();


        ApiClient.INSTANCE.sendIrRequest(Request.Method.POST, irData, url, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                handleIrResponse((JSONObject) response);
            }

            // For example, learning mute with a reply code of 7 appends 7 to irCodes and stores
            // {"ir codes":[7],"type":null,"ir LED":irLed} under "mute" in both learnedActions and
            // irActions.
            public void handleIrResponse(JSONObject response) {
                try {
                    // A missing "ir code" throws a JSONException that is only logged. The
                    // fragments and buttons are still refreshed and the dialog is dismissed.
                    irCodes.add(response.getInt("ir code"));
                    codes.put(response.get("ir code"));
                    irData.put("ir codes", codes);
                    irData.put("type", JSONObject.NULL);
                    irData.put("ir LED", irLed);
                    commandMap.put(command, irData);
                    learnedActions.put(command, irData);
                    actionNames.add(command);
                    // Writes every learned command back into irActions; remove followed by put
                    // gives the same result as put alone, and a repeated name only repeats the
                    // same write.
                    for (int i = 0; i < actionNames.size(); i++) {
                        if (irActions.has(actionNames.get(i))) {
                            irActions.remove(actionNames.get(i));
                            irActions.put(actionNames.get(i), learnedActions.get(actionNames.get(i)));
                        } else {
                            irActions.put(actionNames.get(i), learnedActions.get(actionNames.get(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Each IrRemoteFragment, DevicesFragment or ClimatizationFragment in the list from
                // the passed manager refreshes its buttons against the updated actions.
                if (fragmentManager.f().size() > 0) {
                    for (android.support.v4.b.m fragment : fragmentManager.f()) {
                        if (fragment instanceof IrRemoteFragment) {
                            ((IrRemoteFragment) fragment).refreshButtons();
                        }
                        if(fragment instanceof DevicesFragment){
                            ((DevicesFragment) fragment).refreshButtons();
                        }
                        if (fragment instanceof ClimatizationFragment) {
                            ((ClimatizationFragment) fragment).refreshButtons();
                        }

                    }
                }
                refreshButtons();
                progressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure nothing is recorded; only a toast is shown and the dialog is closed.
                Toast.makeText(ActivityIRController.this, "Error", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public void onErrorResponse(VolleyError arg0) {
        // Error callback of the save request; the finishReceiver stays registered until onPause.
        DialogManager.INSTANCE.dismissDialog();
        Toast.makeText(this, R.string.cannotAddDevice, Toast.LENGTH_SHORT).show();
    }

    public void handleIrResponse(JSONObject response) {

    }

    @Override
    public void onBackPressed() {
        if (configMode) {
            // learnedActions is created when the activity is constructed and is never set to null
            // here, so Back in configuration mode always leads to confirmDiscard.
            if (learnedActions == null) {
                finish();
            } else {
                confirmDiscard();
            }
        } else {
            finish();
        }
    }

    /**
     * Show confirm dialog for exit
     */
    public void confirmDiscard() {
        // Outside configuration mode this does nothing. "No" only closes the dialog, while "yes"
        // deletes the learned codes and finishes without waiting for the DELETE replies.
        final String url = "http://" + device.sourceId + "/api/ir";
        if (configMode) {
            new android.support.v7.a.c.a_2(this).b(
                    R.string.no_save_ir).b(android.R.string.no, null).a(
                    android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (irCodes.size() > 0) {
                                // Walks from the last index down so that remove(i) never shifts an
                                // index the loop has yet to visit.
                                for (int i = irCodes.size() - 1; i > -1; i--) {
                                    ApiClient.INSTANCE.sendRequest(Request.Method.DELETE,
                                            url + "/" + irCodes.get(i), null, response -> { }, null);
                                    irCodes.remove(i);
                                }
                            }
                            finish();
                        }
                    }).b().show();
        }

    }

    private boolean isDeviceValid() {
        // Requires both a source host and an icon, and shows a toast for the first one missing;
        // the save goes ahead only when both are set.
        if (device.sourceId == null) {
            Toast.makeText(this, R.string.pleaseSelectElan, Toast.LENGTH_SHORT).show();
        } else if (device.icon == null) {
            Toast.makeText(this, R.string.deviceErrorTypeIr, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }
    /**
     * Save device
     */
    public void saveDevice() {
        // The receiver is registered before the request is sent, so a "loadingFinished" broadcast
        // that arrives quickly still reaches finishReceiver.
        DialogManager.INSTANCE.showDialog(R.string.addDeviceDialog, e(),"waitDialog");
        registerReceiver(finishReceiver, new IntentFilter("loadingFinished"));
        progressDialog.dismiss();

        if (learnedActions != null) {
            JSONObject request = new JSONObject();
            JSONObject deviceInfo = new JSONObject();
            JSONObject irProductInfo = new JSONObject();
            JSONArray emptyArray = new JSONArray();

            try {
                deviceInfo.put("type", device.icon.getLabel());
                deviceInfo.put("product type", device.type);
                deviceInfo.put("label", device.name);
                irProductInfo.put("product", device.product);
                irProductInfo.put("vendor", device.vendor);
                irProductInfo.put("description", device.description);
                request.put("id", device.deviceId);
                request.put("device info", deviceInfo);
                request.put("IR product info", irProductInfo);
                request.put("primary actions", device.primaryActions);
                try {
                    // A secondaryActions value that is null or equals the text "[]" is sent as an
                    // empty JSON array; any other value is sent unchanged.
                    if (device.secondaryActions.equals("[]")) {
                        request.put("secondary actions", emptyArray);
                    } else {
                        request.put("secondary actions", device.secondaryActions);
                    }
                } catch (NullPointerException e) {
                    request.put("secondary actions", emptyArray);
                }
                // Every action that has an "ir LED" field gets the current irLed; with irLed 2, an
                // action stored as {"ir LED":1} is sent as {"ir LED":2}.
                if (irActions.length() > 0) {
                    try {
                        Iterator<String> ito = irActions.keys();
                        while (ito.hasNext()) {
                            String key = ito.next();
                            if (irActions.getJSONObject(key).has("ir LED")) {
                                irActions.getJSONObject(key).remove("ir LED");
                                irActions.getJSONObject(key).put("ir LED", irLed);

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                request.put("actions info", irActions);
                String url = "http://" + device.sourceId + "/api/devices";
                // This activity receives both the success and the error callback of the save
                // request.
                ApiClient.INSTANCE.sendJsonRequest(Request.Method.POST, request, url, this, this);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Detect for supported buttons to set active and enabled for IR device.
     */
    public void markButtonActive(String key) {
        // Keys missing from irActions change nothing. A present key enables its button and sets
        // that button's background and icon, or for exit the text colour, according to the theme.
        if (irActions.has(key)) {
            enabledButtons.add(RemoteButton.fromName(key));
            switch (RemoteButton.fromName(key)) {
                case power_off:
                    findViewById(R.id.onOffBtn).setBackgroundResource(
                            !whiteTheme ? R.drawable.tlacitko_horni :R.drawable.white_tlacitko_horni);
                    ((ImageView) findViewById(R.id.onOffImg)).setImageResource(this.whiteTheme ?  R.drawable.on_off_set:R.drawable.on_off);
                    break;
                case mute:
                    findViewById(R.id.muteBtn).setBackgroundResource(
                    		!whiteTheme ? R.drawable.tlacitko_horni :R.drawable.white_tlacitko_horni);
                    ((ImageView) findViewById(R.id.muteImg)).setImageResource(this.whiteTheme ?  R.drawable.w_ir_mute : R.drawable.mute);
                    break;
                case exit:
                    findViewById(R.id.exitBtn).setBackgroundResource(
                    		!whiteTheme ? R.drawable.tlacitko_horni :R.drawable.white_tlacitko_horni);
                    ((TextView) findViewById(R.id.exitTxt)).setTextColor(this.whiteTheme ?  getResources().getColor(R.color.white_grey_to_white_click) : Color.WHITE);
                    break;
                case info:
                    findViewById(R.id.infoBtn).setBackgroundResource(
                    		!whiteTheme ? R.drawable.tlacitko_horni :R.drawable.white_tlacitko_horni);
                    ((ImageView) findViewById(R.id.infoImg)).setImageResource(this.whiteTheme ? R.drawable.w_ir_info : R.drawable.info);
                    break;

            }
        }
    }
}
