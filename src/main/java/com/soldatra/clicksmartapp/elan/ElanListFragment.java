/*
 * Lists the stored ELAN units from ElanTable, and each row's click toggles that unit's active
 * flag; the screen also lets the user add, edit, delete, reset and re-download data. It runs in
 * two modes, chosen by the "fromGuide" argument. Guide mode casts the host to
 * ActivityApplicationGuide and shows the guide controls. The other mode casts it to ActivityElan
 * and keeps that activity's dataDownloaded flag in step. Whenever the selection empties or an
 * active unit is deleted, the same series of table wipes clears rooms, devices, scenes, plans,
 * types, heat sources and schedules. In guide mode the right button requests firmware info for
 * each selected non-cloud unit, counts replies in pendingFwChecks until all have answered, and
 * then fetches the firmware list; after a delay it either starts the install request and moves to
 * the next page or shows an update dialog.
 */
package com.soldatra.clicksmartapp.elan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityOthersSettings;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.network.CloudWebSocketService;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
import com.soldatra.clicksmartapp.network.FirmwareUpdate;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.network.RequestService;
import com.soldatra.clicksmartapp.network.WebSocketService;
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
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ElanListFragment extends m 
    implements z.a_2<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionDispatcher, ConnectionChecker.Listener {

    /**
     * Built during view creation and handed each cursor that a(j, Cursor) receives, or null from
     * a(j).
     */
    private ElanCursorAdapter adapter;
    /**
     * Set only when the attached activity is a PlayerListener. The non-guide view setup calls
     * onPositionChanged on it, so that mode relies on the host implementing
     * PlayerListener.ExtendedPlayerListener.
     */
    private PlayerListener.ExtendedPlayerListener callback;
    /**
     * Read once from the arguments. False keeps every host cast and UI branch on ActivityElan;
     * true switches them all to the guide flow.
     */
    private boolean fromGuide = false;
    /**
     * Counts firmware info replies, successes and errors alike, for the current
     * checkFirmwareVersions round. It is reset to zero at the start of the round and compared
     * against the number of selected non-cloud units, so downloadFirmwareList fires when the last
     * reply lands.
     */
    private int pendingFwChecks = 0;
    /**
     * Holds the ConnectionChecker started by checkElanStatus; both connection callbacks set it
     * back to null.
     */
    private ConnectionChecker statusChecker; 
    
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        // The key is optional; when the bundle from j() lacks it, fromGuide keeps its false
        // default.
        if (j().containsKey("fromGuide")) {
            fromGuide = j().getBoolean("fromGuide");
        }

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId = 0;
        
        // The enableWhite preference picks the light layout; the same check chooses the row
        // layouts and the back arrow icon.
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            resId = R.layout.white_frag_elan_list;
        } else {
            resId = R.layout.frag_elan_list;
        }
        
        View view = inflater.inflate(resId, container, false);      
        // The adapter starts with no cursor, so rows appear only once the loader delivers data.
        this.adapter = new ElanCursorAdapter(k());
        
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // The ListView shows cameraEmptyView whenever the adapter has no rows.
        list.setEmptyView(view.findViewById(R.id.cameraEmptyView));
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        list.setAdapter(adapter);

        // Guide mode hides add, search and download, shows the guide title and the bottom control
        // box, and routes the left and right guide buttons to onClick.
        if (this.fromGuide) {

            view.findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.buttonsFromGuide).setVisibility(View.VISIBLE);
            view.findViewById(R.id.buttonsFromGuide).setOnClickListener(this);
            view.findViewById(R.id.add).setVisibility(View.GONE);
            view.findViewById(R.id.search).setVisibility(View.GONE);
            view.findViewById(R.id.downloadData).setVisibility(View.GONE);

            view.findViewById(R.id.leftButton).setOnClickListener(this);
            view.findViewById(R.id.rightButton).setOnClickListener(this);

            view.findViewById(R.id.controlBox).setVisibility(View.VISIBLE);

            // Sets the control box label and icon and routes controlBoxLeft clicks to onClick,
            // where guide mode simply hides the fragment container.
            setupBackButton(view, R.string.back);

            // selectSmartBox visibility follows the host's showingItemFragment flag here and again
            // in u(), so it is re-evaluated each time u() runs.
            if(((ActivityApplicationGuide)k()).showingItemFragment) {
                view.findViewById(R.id.selectSmartBox).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.selectSmartBox).setVisibility(View.GONE);
            }
        } else {

            view.findViewById(R.id.controlBox).setVisibility(View.GONE);

            // Only the non-guide branch reports to callback, so guide mode works with a host that
            // is not a PlayerListener.
            callback.onPositionChanged(R.string.back);
            
            // Mirrors the guide branch but reads ActivityElan.fragmentPending instead.
            if (((ActivityElan)k()).fragmentPending) {
                view.findViewById(R.id.selectSmartBox).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.selectSmartBox).setVisibility(View.GONE);
            }

        }
        
        // These listeners are set in both modes, even though guide mode has hidden the add,
        // download and search views.
        view.findViewById(R.id.add).setOnClickListener(this);
        view.findViewById(R.id.downloadData).setOnClickListener(this);
        view.findViewById(R.id.search).setOnClickListener(this);

        return view;
    }
    
    @Override
    public void a(Activity activity) {
        // For hosts that are not PlayerListener, callback stays null.
        super.a(activity);
        if (activity instanceof PlayerListener) {
            this.callback = (PlayerListener.ExtendedPlayerListener) activity;
        }
    }
    
    @Override
    public void u() {
        super.u();
        // Passes id 0, no arguments and this fragment. The fragment's a(int, Bundle), a(j, Cursor)
        // and a(j) build the ElanTable loader and feed or clear the adapter.
        s().a(0, null, this);
        
        // Repeats the selectSmartBox check from view creation against the host's current flag
        // values.
        if (this.fromGuide) {

            if(((ActivityApplicationGuide)k()).showingItemFragment) {
                t().findViewById(R.id.selectSmartBox).setVisibility(View.VISIBLE);
            } else {
                t().findViewById(R.id.selectSmartBox).setVisibility(View.GONE);
            }
        } else {

            if (((ActivityElan)k()).fragmentPending) {
                t().findViewById(R.id.selectSmartBox).setVisibility(View.VISIBLE);
            } else {
                t().findViewById(R.id.selectSmartBox).setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void v() {
        super.v();
        // unregisterReceiver throws when updateReceiver is not registered; the empty catch
        // swallows that and any other exception.
        try {
            k().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
        }
    }
    
    @Override
    public j<Cursor> a(int id, Bundle args) {
        // The cursor built here is what a(j, Cursor) later hands to the adapter.
        return ElanTable.createCursorLoader(k(), false);
    }

    @Override
    public void a(j<Cursor> loader, Cursor data) {
        adapter.b(data);
    }

    @Override
    public void a(j<Cursor> loader) {
        adapter.b(null);
    }

    @Override
    public void onClick(View v) {
        // Each case casts the host to its mode's activity type. Add and search expect
        // ActivityElan, and the left and right buttons expect ActivityApplicationGuide.
        switch (v.getId()) {

            //Add button
            case R.id.add:
                ((ActivityElan)k()).showItemEditor(true, -1l);
                break;

            // Guide page buttons
            case R.id.leftButton:
                ((ActivityApplicationGuide)k()).openItemFragment(-1l);
                break;

            case R.id.rightButton:
                // checkFirmwareVersions acts only on non-cloud selected units. If only cloud units
                // are selected, this branch shows no dialog and the guide does not advance.
                if (ElanTable.getFirstSelectedId() != -1) {
                    checkFirmwareVersions();
                } else {
                    Toast.makeText(k(), a(R.string.pleaseSelectElan), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.downloadData:
                resetAndDownloadData();
                break;

            //Bottom button
            case R.id.controlBoxLeft:
                // In guide mode the bottom-left button only hides the container. In the other mode
                // it applies the selection and then finishes the activity.
                if (this.fromGuide) {
                    ((ActivityApplicationGuide)k()).hideFragmentContainer();
                }

                else {
                    // Data has not been downloaded yet
                    if (!((ActivityElan)k()).dataDownloaded && !this.fromGuide) {
                        // Leaving is blocked until the host's dataDownloaded is set. Selecting or
                        // unselecting a row clears that flag, while emptying the non-cloud
                        // selection or a failed status check sets it.
                        Toast.makeText(k(), R.string.needToDownloadData, Toast.LENGTH_SHORT).show();
                    } else {            

                        //DELETE because no elan is selected
                        if (ElanTable.getSelectedDevices().size() < 1) {
                            // With no selected unit of any kind, the usual wipe sequence runs.
                            // Scenes and schedules go through deleteByCloudFlag(false) rather than
                            // deleteAll.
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
                            ElanTable.clearRuntimeFields();
                        }

                        //Disable cloud
                        else if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {

                            //STOP CLOUD SERVICES
                            k().stopService(new Intent(k(), CloudWebSocketService.class));

                            // DISABLE CLOUD
                            PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
                            // Together with the emptied CLOUD_AUTHKEY, this marks the cloud as
                            // disconnected after the cloud websocket service is stopped. The path
                            // runs because at least one non-cloud unit is selected.
                            PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
                            if (CloudAccountTable.getSelectedAccount() != null) {
                                // Deselects the currently selected cloud account, passing its
                                // updatedAt to setSelected.
                                CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                                
                            }
                            
                            // Called once the cloud is switched off, as resetAndDownloadData also
                            // does when no cloud unit is selected.
                            Application.getInstance().enableDataSync();

                        }

                        Application.updateCrashlyticsUser();
                        // Every path past the download check ends by finishing the host, whatever
                        // the selection.
                        k().finish();
                    }
                }
                break;
            case R.id.search:
                ((ActivityElan)k()).showHome();
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Both modes receive the row id; the add paths pass -1 instead.
        if (this.fromGuide) {
            ((ActivityApplicationGuide)k()).openItemFragment(id);
        } else {
            ((ActivityElan)k()).showItemEditor(false, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
        // The label for the prompt is read now, while the unit still exists; nothing is deleted
        // until the user confirms.
        ConfirmDialog.showConfirmDialog(k(), 
                a(R.string.confirm_delete_elan, ElanTable.getById(id).label), 
                null, new Runnable() {
                    @Override
                    public void run() {
                        // Only an active unit triggers the data wipe and clears dataDownloaded; an
                        // inactive one is just removed by deleteById.
                        if (ElanTable.getById(id).active) {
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
                            ElanTable.clearRuntimeFields();
                            if (!fromGuide) {
                                ((ActivityElan)k()).dataDownloaded = false;
                            }
                        }

                        // Runs in both cases, after any wipe.
                        ElanTable.deleteById(id);
                    }
                });
        return true;
    }

    private void resetAndDownloadData() {
        // While the alarm is active the three services keep running, but the tables below are
        // still wiped.
        if (!Application.getInstance().getAlarmActive()) {
            k().stopService(new Intent(k(), CloudRPCProtocol.class));
            k().stopService(new Intent(k(), CloudWebSocketService.class));
            k().stopService(new Intent(k(), WebSocketService.class));
        }

        
        // Table wiping runs off the main thread. The dialog is built before the work and shown
        // after it, and confirming the dialog starts RequestService with the install request.
        new AsyncTask<Void, Void, Void>() {
            android.support.v7.a.c.a_2 dialog;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread, so the builder is created there with the
                // host's context.
                dialog = new android.support.v7.a.c.a_2(
                        ElanListFragment.this.k(), R.style.MaterialDialog);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Same wipe as elsewhere, except that clearRuntimeFields runs before the schedule
                // deletion.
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
                ElanTable.clearRuntimeFields();
                ScheduleTable.deleteByCloudFlag(false);
                //------- completely stop cloud services -------- //
                if (ElanTable.getSelectedDevicesByCloud(true).size() < 1) {
                    // Cloud credentials are cleared only when no cloud-flagged unit is selected,
                    // so a selected cloud unit keeps the cloud session.
                    PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
                    PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
                    if (CloudAccountTable.getSelectedAccount() != null) {
                        CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                    }
                    Application.getInstance().enableDataSync();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if ( ElanListFragment.this.o() && ! ElanListFragment.this.q() ) { // has been added and has not been removed from the UI.
                    dialog.a(ElanListFragment.this.a(R.string.downloadingNewData))
                    .b(ElanListFragment.this.a(R.string.downloading_data))
                    .a(ElanListFragment.this.a(android.R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // fromElanList is sent as the string "0", alongside the install
                            // request type.
                            ElanListFragment.this.k().startService(new Intent(ElanListFragment.this.k(), RequestService.class)
                            .putExtra("requestType", RequestService.RequestType.install)
                            .putExtra("fromElanList", "0"));
                        }
                    })
                    .b(ElanListFragment.this.a(android.R.string.no), null).b().show();
            }

        }
    }.execute();
}

/**
 * Only an active unit is probed, so deselecting a row starts no check and shows no dialog. The
 * wait dialog is dismissed by onDeviceConnected or onDeviceDisconnected.
 */
private void checkElanStatus(Device3 elanDevice) {

    if (elanDevice.active) {
        DialogManager.INSTANCE.showDialogCancelable(R.string.checkElanStatus, m(), "wait", false);        
        statusChecker = new ConnectionChecker(elanDevice);
        statusChecker.setListener(this);
    }
}


/**
 * Sends one info request for each non-cloud selected unit while the "fw" dialog is shown. Each
 * reply, whether it succeeds or fails, bumps pendingFwChecks, and when the count reaches the
 * current number of such units, downloadFirmwareList runs. Example: with three units selected, two
 * answer and one fails; the count goes 1, 2, 3, and the third callback triggers the download.
 */
private void checkFirmwareVersions() {
    if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {

        DialogManager.INSTANCE.showDialogWithOptions(R.string.checkFWVersion, n(), "fw", false, true);
        // Reset before the requests go out, so a previous round's count does not carry over.
        pendingFwChecks = 0;

        for (final Device3 device : ElanTable.getSelectedDevicesByCloud(false)) {

            AddElanFragment.requestInfo(device, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    handleInfo(response);
                }

                private void handleInfo(JSONObject response) {
                    try {
                        // A response without "info" throws JSONException, which skips the save but
                        // still counts the reply below.
                        JSONObject info = response.getJSONObject("info");

                        // The first type in FirmwareTypes.TYPES with a "<type> version" key wins.
                        // "ELAN-IR" sets protocol "ir" and every other type sets "rf". The
                        // hostname is set to the type name, and that name is later passed to
                        // FirmwareUpdater.getStoredHash.
                        for (String fw : FirmwareTypes.TYPES) {

                            if (info.has(fw + " version")) {
                                if (fw.equals("ELAN-IR")) {
                                    device.protocol = "ir";
                                } else {
                                    device.protocol = "rf";
                                }

                                device.version = info.getString(fw+" version");
                                device.hostname = fw +"";

                                break;
                            }
                        }

                        // Saved even when no type matched; the device then keeps its previous
                        // protocol, version and hostname.
                        ElanTable.save(device);
                        Log.e("checkIfShowUpdateDialog", device.label+" fw: "+device.version);
                    } catch (JSONException e) {

                    }

                    // Counted outside the try block, so malformed replies still complete the
                    // round.
                    pendingFwChecks++;
                    if (pendingFwChecks == ElanTable.getSelectedDevicesByCloud(false).size()) {
                        downloadFirmwareList();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors count as answered, so one unreachable unit does not stall the round.
                    pendingFwChecks++;

                    if (pendingFwChecks == ElanTable.getSelectedDevicesByCloud(false).size()) {
                        downloadFirmwareList();
                    }
                }
            });
        }
    }
}

private void downloadFirmwareList() {
    Log.e("downloadLatestFwVersion", "getUpdates");

    // The returned list is not read here; its arrival alone triggers refreshAfterDelay.
    FirmwareUpdater.checkForUpdates(new FirmwareUpdater.UpdateListener() {
        @Override
        public void onFirmwaresFound(FirmwareUpdate[] possibleUpdates) {
            Log.e("downloadLatestFwVersion", "onFirmwareListDownloaded");
            refreshAfterDelay();
        }
    }, Application.getInstance());

}

private void refreshAfterDelay() {
    // Waits 3500 ms after the list arrives before dismissing the "fw" dialog and deciding what to
    // do next.
    new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
            DialogManager.INSTANCE.dismissDialog();

            refreshUpdateAvailability();

            for (Device3 device : ElanTable.getSelectedDevicesByCloud(false)) {
                device.channel = 0;
                ElanTable.save(device);
            }

            // When k() returns null, refreshUpdateAvailability and the channel reset have still
            // run; only the UI steps are skipped.
            if (k() == null) {
                return;
            }

            if (PrefsStore.INSTANCE.getBoolean("pref_update_available")) {
                // An update counts as already underway if elanFWUpdate is set or elanFWUpdateTime
                // falls within the last 30000 ms. In that case the install proceeds and the guide
                // moves on. Example: a stored time of 1000000 and a current time of 1025000 give
                // 1030000 >= 1025000, so no dialog is shown.
                if (PrefsStore.INSTANCE.getBoolean("elanFWUpdate") || 
                        PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + 30000 >= Calendar.getInstance().getTimeInMillis()) {
                    k().startService(new Intent(k(), RequestService.class)
                    .putExtra("requestType", RequestService.RequestType.install));
                    ((ActivityApplicationGuide)k()).showNextPage();

                } else {

                    showUpdateDialog();

                }
            } else {

                // When no update is needed, the install request starts straight away and the guide
                // advances.
                k().startService(new Intent(k(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install));

                ((ActivityApplicationGuide)k()).showNextPage();

            }
        }
    }, 3500);
}

/**
 * Recomputes pref_update_available from the non-cloud selected units: any unit with a non-empty
 * version that compares below "3.0.162" sets it. If that unit's timestamp matches elanFWUpdateID,
 * a flagged update less than 30000 ms old clears the flag again. Otherwise the stored update
 * markers are reset.
 */
public static void refreshUpdateAvailability() {
    List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);

    PrefsStore.INSTANCE.setBoolean("pref_update_available", false);

    if (devices != null) {

        for (Device3 device : devices) {
            String fw2 = device.version;

            String newVersition = "3.0.162";
            // hostname holds the firmware type name set in handleInfo, not a network host.
            FirmwareUpdater.getStoredHash(device.hostname, Application.getInstance());

            // Units whose version is empty never mark an update, whatever compareVersions returns.
            if (DataUtils.compareVersions(fw2, newVersition)<0 && !fw2.equals("")) {
                Log.d("checkElanApiVersion", "New version available");

                PrefsStore.INSTANCE.setBoolean("pref_update_available", true);

                if (PrefsStore.INSTANCE.getLong("elanFWUpdateID") == device.timestamp) {
                    if (PrefsStore.INSTANCE.getBoolean("elanFWUpdate") && 
                            PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + 30000 > Calendar.getInstance().getTimeInMillis()) {
                        // An update started for this same unit less than 30000 ms ago suppresses
                        // the prompt, but a later unit in the list can set the flag again.
                        PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
                    } else {
                        // Once that window has passed, all three markers are reset, so this unit
                        // no longer matches elanFWUpdateID on later checks.
                        PrefsStore.INSTANCE.setLong("elanFWUpdateID", -1);
                        PrefsStore.INSTANCE.setLong("elanFWUpdateTime", 0);
                        PrefsStore.INSTANCE.setBoolean("elanFWUpdate", false);
                    }
                }
            }
        } 
    } else {
        PrefsStore.INSTANCE.setBoolean("pref_update_available", false);
    }
}

/**
 * The update button opens ActivityOthersSettings with "fromGuide" true, and the cancel listener
 * does nothing. The guide does not advance on either choice.
 */
private void showUpdateDialog() {

    android.support.v7.a.c.a_2 alert = new android.support.v7.a.c.a_2(k(), R.style.MaterialDialog);

    alert.a(R.string.elan_update_title);
    alert.a(false);

    alert.b(R.string.elan_need_update)
    .a(false)
    .a(R.string.elan_update_btn,
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            a(new Intent(Application.getInstance(), ActivityOthersSettings.class)
            .putExtra("fromGuide", true));
        }
    })
    .b(R.string.cancel,
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
    });

    alert.b();
    alert.c();
}

/**
 * When a broadcast arrives, runs the same steps as the refreshAfterDelay runnable: dismiss the
 * dialog, recompute availability, reset channels, then install and advance or show the prompt.
 */
BroadcastReceiver updateReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
        DialogManager.INSTANCE.dismissDialog();

        refreshUpdateAvailability();

        for (Device3 device : ElanTable.getSelectedDevicesByCloud(false)) {
            device.channel = 0;
            ElanTable.save(device);
        }

        if (PrefsStore.INSTANCE.getBoolean("pref_update_available")) {
            if (PrefsStore.INSTANCE.getBoolean("elanFWUpdate") || PrefsStore.INSTANCE.getLong("elanFWUpdateTime") + 30000 >= Calendar.getInstance().getTimeInMillis()) {
                k().startService(new Intent(k(), RequestService.class)
                .putExtra("requestType", RequestService.RequestType.install));
                ((ActivityApplicationGuide)k()).showNextPage();

            } else {
                showUpdateDialog();

            }
        } else {
            k().startService(new Intent(k(), RequestService.class)
            .putExtra("requestType", RequestService.RequestType.install));
            ((ActivityApplicationGuide)k()).showNextPage();

        }
    }
};

/**
 * The icon follows the enableWhite preference, like the layouts.
 */
private void setupBackButton(View v, int string) {
    TextView back = (TextView) v.findViewById(R.id.controlBoxLeftText);
    back.setText(a(string));
    ImageView backImg = (ImageView) v.findViewById(R.id.controlBoxLeftImage);
    backImg.setImageResource(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)) ? 
            R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
    v.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
}

/**
 * This callback and the next two return immediately without acting.
 */
@Override
public void dispatch(ActionDispatcher.ActionField action, Object data) {
    return;
}

@Override
public void dispatchAll(ActionDispatcher.ActionField action, Object... data) {
    return;
}

@Override
public void onPendingUpdated(List<String> deviceIds) {
    return; 
}

/**
 * Success only clears the checker and the wait dialog; the unit stays active.
 */
@Override
public void onDeviceConnected(Device3 device) {
    
    statusChecker=null;
    DialogManager.INSTANCE.dismissDialog();
}

/**
 * An unreachable unit is deselected and saved, undoing the row click. dataDownloaded is then set,
 * so the controlBoxLeft check in onClick no longer blocks in non-guide mode.
 */
@Override
public void onDeviceDisconnected(Device3 device) {
    statusChecker=null;
    device.active=false;
    ElanTable.updateSelected(device);
    Toast.makeText(Application.getInstance().getApplicationContext(), Application.getStringById(R.string.elan_not_reacheable), Toast.LENGTH_SHORT).show();
    
    if (k()!=null){
        if ( !this.fromGuide ) {
            ((ActivityElan)k()).dataDownloaded = true;
        }
    }
    DialogManager.INSTANCE.dismissDialog();
}

/**
 * Caches a row's views in its tag: a(Context, Cursor, ViewGroup) looks them up once per inflated
 * row, and a(View, Context, Cursor) reuses them.
 */
static class ElanViewHolder {
    ImageView icon;
    TextView title;
    CheckBox checkBox;
    FrameLayout container;
}

/**
 * Binds ElanTable rows to checkable items. The icon and checkbox reflect active, the title shows
 * the label enlarged above ip:port, and tapping the container toggles selection.
 */
class ElanCursorAdapter extends android.support.v4.widget.g {

    private LayoutInflater inflater;

    public ElanCursorAdapter(Context context) {
        super(context, null, false);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void a(View view, Context context, Cursor cursor) {
        // A fresh Device3 is built on every bind; the click listener captures it, so a later
        // toggle changes this instance and saves it through updateSelected.
        final Device3 device = ElanTable.fromCursor(cursor);
        final ElanViewHolder holder = (ElanViewHolder) view.getTag();
        holder.icon.setImageResource(device.active ? R.drawable.elan_modry : R.drawable.elan_bily);
        holder.checkBox.setChecked(device.active);

        holder.title.setText(TextFormatter.styleBetween(
                "##" + device.label + "##\n" + device.ip + ":" + device.port, "##", 
                new RelativeSizeSpan(1.5f)
                ));

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox state, not device.active, decides the direction of the toggle.
                // Unchecking only proceeds while some non-cloud unit is selected; otherwise the
                // else branch merely logs and the row stays checked.
                if (holder.checkBox.isChecked()) {

                    //Unseleting
                    if (ElanTable.getSelectedDevicesByCloud(false).size() > 0 ) {
                        holder.checkBox.setChecked(false);
                        device.active = false;
                        ElanTable.updateSelected(device);

                        if (!fromGuide) {
                            ((ActivityElan)ElanListFragment.this.k()).dataDownloaded = false;
                        }

                        // When this was the last non-cloud selection, the data is wiped and
                        // dataDownloaded is set back to true, so the host can be left with nothing
                        // selected.
                        if (ElanTable.getSelectedDevicesByCloud(false).size() == 0 ) {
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
                            ElanTable.clearRuntimeFields();

                            if (!fromGuide) {
                                ((ActivityElan)ElanListFragment.this.k()).dataDownloaded = true;
                            }
                        }
                    } else {
                        
                        Log.e("elan", "else...");
                    }


                } else {

                    //Seleting
                    holder.checkBox.setChecked(true);
                    // Selecting never wipes data, but in non-guide mode it marks the data as
                    // needing a download.
                    device.active = true;
                    ElanTable.updateSelected(device);

                    if (!fromGuide) {
                        ((ActivityElan)ElanListFragment.this.k()).dataDownloaded = false;
                    }
                }

                // Check elan status
                checkElanStatus(device);
            }
        });
    }

    @Override
    public View a(Context context, Cursor cursor, ViewGroup parent) {
        int resId = 0;
        
        // Uses the same enableWhite switch as the fragment layout, so rows match the list's theme.
        if (PrefsStore.INSTANCE.getBoolean(ElanListFragment.this.a(R.string.enableWhite))) {
            resId = R.layout.white_item_elan;
        } else {
            resId = R.layout.item_elan;
        }
        
        View view = inflater.inflate(resId, parent, false);

        final ElanViewHolder holder = new ElanViewHolder();

        holder.icon = (ImageView) view.findViewById(R.id.elan_image);
        holder.title = (TextView) view.findViewById(R.id.elan_text);
        holder.checkBox = (CheckBox) view.findViewById(R.id.elan_cbx);
        holder.container = (FrameLayout) view.findViewById(R.id.container);

        view.setTag(holder);

        return view;
    }

}
}
