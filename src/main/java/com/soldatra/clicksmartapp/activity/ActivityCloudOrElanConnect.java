/*
 * Runs a setup screen that signs in to the cloud account and, based on what it finds, either moves
 * on to the main screens or falls back to a list of local devices. onResume starts an auth request
 * through CloudRPCProtocol and registers broadcast receivers. An auth success asks for the device
 * list, and a finished download reloads loader 0, which queries ElanTable rows with isCloud=1.
 * handleLoadResult then navigates away, or on an empty result shows an error and starts loader 1
 * (isCloud=0) so the user can pick local devices. Picking a device triggers a ConnectionChecker,
 * and the continue button wipes the local tables and asks before starting RequestService's
 * install, whose broadcasts drive the progress dialog and the final navigation.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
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

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.network.ConnectionChecker;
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
import com.soldatra.clicksmartapp.provider.SceneTable;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.util.List;

/**
 * Serves as the loader callback for both device lists and as the listener for ConnectionChecker
 * results; loader id 0 always means the cloud list and id 1 the local list throughout the class.
 */
public class ActivityCloudOrElanConnect extends ControlBarActivity implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, ConnectionChecker.Listener {

    /**
     * One ListView is shared by both lists; handleLoadResult swaps its adapter between
     * cloudAdapter and elanAdapter depending on which loader delivered.
     */
    private ListView listView;
    private CloudListAdapter cloudAdapter;
    /**
     * Created lazily the first time loader 1 delivers a non-null cursor.
     */
    private ElanListAdapter elanAdapter;
    /**
     * Holds the checker only while a status check is pending; both connection callbacks set it
     * back to null.
     */
    private ConnectionChecker elanConnection;

    /**
     * Set by the install receivers: begin clears installed, end, error and success set it, and
     * only the end receiver also sets installSucceeded.
     */
    public boolean installed = false;
    public boolean installSucceeded = false;
    public boolean ready = false;
    /**
     * Read once in onCreate from the enableWhite preference and used to pick the white or default
     * layout for the screen and for cloud list rows.
     */
    private boolean whiteTheme = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is locked before the layout is inflated.
        Application.lockOrientation(this);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        setContentView(whiteTheme ? R.layout.white_activity_cloud_or_elan_connect : R.layout.activity_cloud_or_elan_connect);
        // The cloud adapter starts with no cursor, so the list stays empty until loader 0
        // delivers.
        cloudAdapter = new CloudListAdapter(this);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        listView.setAdapter(cloudAdapter);

        // The continue button is routed to this activity's onClick, where it starts the
        // installation flow.
        findViewById(R.id.toContinue).setOnClickListener(this);

        setNextButton(R.string.skip);

        if (Application.isTablet()) {
            ViewGroup frameLayout = ((ViewGroup) findViewById(android.R.id.content));
            Application.fitViewWidth((ViewGroup) frameLayout.getChildAt(0), R.id.mainLayout);
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The raw LoaderCallbacks interface hands over an Object, so it is cast to Cursor here;
        // onCreateLoader only ever builds CursorLoaders.
        handleLoadResult(loader, (Cursor) cursor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data sync is switched off and then back on each time the screen resumes.
        Application.getInstance().disableDataSync();
        Application.getInstance().enableDataSync();

        // The cloudLogging flag is set before auth starts and cleared by the success,
        // bad-credentials and fail receivers, and in onPause because replies are not seen while
        // paused. This stops each resume from sending another auth request while one is still
        // pending.
        if (!PrefsStore.INSTANCE.getBoolean(getString(R.string.cloudLogging))) {
            PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudLogging), true);
            startService(new Intent(this, CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.auth));
        }

        // Action names are the package name plus a fixed suffix, so they must match the strings
        // the sending services build exactly, or the broadcast is never received here.
        registerReceiver(cloudConnectReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_CONN_SUCCESS"));
        registerReceiver(cloudBadCredentialsReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
        registerReceiver(cloudFailReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_CONN_FAIL"));

        registerReceiver(downloadStartReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_START"));
        registerReceiver(downloadSuccessReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_SUCCESS"));
        registerReceiver(downloadFailedReceiver, new IntentFilter(getPackageName() + "INTENT_CLOUD_DOWNLOAD_FAILED"));

        registerReceiver(installBeginReceiver, new IntentFilter(getPackageName() + "INSTALLATION_BEGIN"));
        registerReceiver(installEndReceiver, new IntentFilter(getPackageName() + "INSTALLATION_END"));
        registerReceiver(installSuccessReceiver, new IntentFilter(getPackageName() + "INSTALLATION_SUCCESFULL"));
        registerReceiver(installErrorReceiver, new IntentFilter(getPackageName() + "INSTALLATION_ERROR"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here lets the next onResume send a fresh auth request, because any
        // reply that arrives while paused is lost with the receivers unregistered below.
        PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudLogging), false);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the empty catch keeps onPause from crashing in that case.
        try {
            unregisterReceiver(cloudConnectReceiver);
            unregisterReceiver(cloudBadCredentialsReceiver);
            unregisterReceiver(cloudFailReceiver);

            unregisterReceiver(downloadStartReceiver);
            unregisterReceiver(downloadSuccessReceiver);
            unregisterReceiver(downloadFailedReceiver);

            unregisterReceiver(installEndReceiver);
            unregisterReceiver(installBeginReceiver);
            unregisterReceiver(installSuccessReceiver);
            unregisterReceiver(installErrorReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toContinue:
                startInstallation();
                break;
            case R.id.controlBoxRight:
                // The loaders are destroyed first so a query still in flight cannot reach
                // handleLoadResult and start another navigation after this exit.
                if (getLoaderManager().getLoader(0) != null) getLoaderManager().destroyLoader(0);
                if (getLoaderManager().getLoader(1) != null) getLoaderManager().destroyLoader(1);

                // The selected cloud account is unselected, keyed by its updatedAt value, and all
                // cloud-flagged devices, rooms, scenes and schedules are removed before going to
                // the main screen with CLOUD_CONNECTED false.
                if (CloudAccountTable.getSelectedAccount() != null)
                    CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                ElanTable.deleteCloudDevices();
                RoomContract.deleteByCloudFlag(true);
                DeviceContract.deleteCloud(true);
                SceneStore.deleteByCloudFlag(true);
                SceneTable.deleteAll();
                ScheduleTable.deleteByCloudFlag(true);

                PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);

                if (Application.isTablet())
                    startActivity(new Intent(this.getApplication(), ActivityMainTablet.class));
                else
                    startActivity(new Intent(this.getApplication(), ActivityMain.class));
                break;
        }
    }

    private void restartCloudLoader() {
        // initLoader with an id that already exists reuses that loader and its old cursor, so the
        // loader is destroyed first to force a fresh query of the table.
        if (getLoaderManager().getLoader(0) != null) getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }

    private void restartElanLoader() {
        if (getLoaderManager().getLoader(1) != null) getLoaderManager().destroyLoader(1);
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both loaders read the same ElanTable content URI and differ only in the isCloud filter;
        // any id other than 1 gets the cloud query.
        return id == 1 ?
                new CursorLoader(this, ElanTable.CONTENT_URI, null, "isCloud=0", null, null)
                : new CursorLoader(this, ElanTable.CONTENT_URI, null, "isCloud=1", null, null);
    }

    /**
     * Handles both loaders. For id 1 it shows the local list and the continue button. For id 0 it
     * decides whether the cloud step is finished. A null cursor for id 0 falls back to the local
     * list, and a null cursor for id 1 only sets the error text.
     */
    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            if (loader.getId() == 1) {
                if (elanAdapter == null)
                    elanAdapter = new ElanListAdapter(this);

                listView.setAdapter(elanAdapter);
                elanAdapter.b(data);

                // The continue button appears only once the local list has loaded, because
                // installation is only offered for locally selected devices.
                findViewById(R.id.toContinue).setVisibility(View.VISIBLE);

                if (data.getCount() < 1)
                    ((TextView) findViewById(R.id.cloudConnectErrorTxt)).setText(getString(R.string.noSmartBoxError));

            } else {
                if (cloudAdapter == null)
                    cloudAdapter = new CloudListAdapter(this);

                // For example, 3 cloud rows go straight on. So do 0 cloud rows when
                // ElanTable.getSelectedDevicesByCloud(false) returns one entry, and that case
                // lands on page 6 of the application guide instead of the main screen.
                if (data.getCount() > 0 || ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
                    PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", true);
                    if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
                        startActivity(new Intent(Application.getInstance(), ActivityApplicationGuide.class).putExtra("toPageNo", 6));
                    } else if (Application.isTablet())
                        startActivity(new Intent(this, ActivityMainTablet.class));
                    else
                        startActivity(new Intent(this, ActivityMain.class));
                } else {
                    // This branch runs only when both counts are zero, which is also the condition
                    // of the next block, so the empty cloud list is always followed by the error
                    // text and the switch to the local loader.
                    listView.setAdapter(cloudAdapter);
                    cloudAdapter.b(data);
                }

                if (data.getCount() < 1 && ElanTable.getSelectedDevicesByCloud(false).size() < 1) {
                    // With nothing to show from the cloud, the selected account is unselected so
                    // that it no longer counts as the active one.
                    if (CloudAccountTable.getSelectedAccount() != null)
                        CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                    ((TextView) findViewById(R.id.cloudTxt)).setText(getString(R.string.cloudTxt));
                    ((TextView) findViewById(R.id.cloudConnectErrorTxt)).setText(getString(R.string.cloudNoDevicesError));
                    findViewById(R.id.cloudConnectErrorTxt).setVisibility(View.VISIBLE);
                    // Loading the local list swaps the ListView's adapter when loader 1 delivers,
                    // so the user can continue without the cloud.
                    restartElanLoader();
                }
            }

        } else {
            // A null cursor from the cloud loader is treated like an empty result: the error is
            // shown and the local list is loaded instead.
            if (loader.getId() == 0) {
                ((TextView) findViewById(R.id.cloudTxt)).setText(getString(R.string.cloudTxt));
                ((TextView) findViewById(R.id.cloudConnectErrorTxt)).setText(getString(R.string.cloudNoDevicesError));
                findViewById(R.id.cloudConnectErrorTxt).setVisibility(View.VISIBLE);
                restartElanLoader();
            } else
                ((TextView) findViewById(R.id.cloudConnectErrorTxt)).setText(getString(R.string.noSmartBoxError));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private BroadcastReceiver cloudConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Auth succeeded, so the progress dialog is closed, the pending flag is cleared and
            // the device list is requested; the download start, success and failed broadcasts that
            // follow are handled by the receivers below.
            DialogManager.INSTANCE.dismissDialog();
            PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudLogging), false);
            Application.getInstance().startService(new Intent(Application.getInstance(), CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.getDevices));
        }
    };

    private BroadcastReceiver cloudBadCredentialsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Wrong credentials end the cloud attempt: the flag is cleared, the error line is
            // shown, the cloud is marked disconnected and the local list is loaded.
            DialogManager.INSTANCE.dismissDialog();
            PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudLogging), false);
            ((TextView) findViewById(R.id.cloudTxt)).setText(getString(R.string.cloudTxt));
            findViewById(R.id.cloudConnectErrorTxt).setVisibility(View.VISIBLE);
            PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
            restartElanLoader();
        }
    };

    private BroadcastReceiver cloudFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Behaves the same as the bad-credentials receiver, so any auth failure lands the user
            // on the local device list.
            DialogManager.INSTANCE.dismissDialog();
            PrefsStore.INSTANCE.setBoolean(getString(R.string.cloudLogging), false);
            ((TextView) findViewById(R.id.cloudTxt)).setText(getString(R.string.cloudTxt));
            findViewById(R.id.cloudConnectErrorTxt).setVisibility(View.VISIBLE);
            PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
            restartElanLoader();
        }
    };

    // cloud data download
    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows a blocking progress dialog under the tag mDownloadStart until the success or
            // failed receiver dismisses it.
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getSupportFragmentManager(), "mDownloadStart", false);
        }
    };

    private BroadcastReceiver downloadSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DialogManager.INSTANCE.dismissDialog();
            Toast.makeText(Application.getInstance(), R.string.downloadingNewDataSuccesfullCloud, Toast.LENGTH_SHORT).show();
            // Reloads the cloud list from the freshly written rows; handleLoadResult then decides
            // whether to navigate or fall back.
            restartCloudLoader();
        }
    };

    private BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A failed download is handled like a failed auth: the error is shown and the local
            // list is loaded instead.
            DialogManager.INSTANCE.dismissDialog();
            ((TextView) findViewById(R.id.cloudTxt)).setText(getString(R.string.cloudTxt));
            findViewById(R.id.cloudConnectErrorTxt).setVisibility(View.VISIBLE);
            PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
            restartElanLoader();
        }
    };

    // installation
    private BroadcastReceiver installBeginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Begin");
            // Progress dialog shown while RequestService runs the install; installed is reset so
            // it reads false until one of the end, error or success broadcasts arrives.
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, getSupportFragmentManager(), "wait", true);
            installed = false;
        }
    };

    private BroadcastReceiver installEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation End");
            // The fragment tagged 0 is refreshed only if it is currently attached; otherwise
            // nothing is reloaded.
            if (getSupportFragmentManager().findFragmentByTag("0") != null) {
                ((HelperFragment) getSupportFragmentManager().findFragmentByTag("0")).loadDevices();
            }

            DialogManager.INSTANCE.dismissDialog();
            installed = true;
            installSucceeded = true;
            // The end of an install always leaves this screen, choosing the tablet or phone main
            // activity.
            if (Application.isTablet())
                startActivity(new Intent(ActivityCloudOrElanConnect.this, ActivityMainTablet.class));
            else
                startActivity(new Intent(ActivityCloudOrElanConnect.this, ActivityMain.class));
        }
    };

    private BroadcastReceiver installErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Error");
            if (getSupportFragmentManager().findFragmentByTag("0") != null) {
                ((HelperFragment) getSupportFragmentManager().findFragmentByTag("0")).loadDevices();
            }

            DialogManager.INSTANCE.dismissDialog();
            // The error path reports through a dialog and stays on this screen; installSucceeded
            // is left unchanged.
            showMessageDialog(getString(R.string.downloadingNewDataError));
            installed = true;
        }
    };

    private BroadcastReceiver installSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(this.getClass().toString(), "Installation Succesfull");
            if (getSupportFragmentManager().findFragmentByTag("0") != null) {
                ((HelperFragment) getSupportFragmentManager().findFragmentByTag("0")).loadDevices();
            }

            // The success path shows a message dialog but does not navigate or dismiss the
            // progress dialog; those steps happen in the end receiver.
            showMessageDialog(getString(R.string.downloadingNewDataSuccesfull));
            installed = true;
        }
    };

    @Override
    public void onPendingUpdated(List<String> pending) {
    }

    @Override
    public void onDeviceConnected(Device3 device) {
        // The check has finished, so the reference is dropped and the wait dialog opened by
        // checkElanStatus is closed.
        elanConnection = null;
        DialogManager.INSTANCE.dismissDialog();
    }

    @Override
    public void onDeviceDisconnected(Device3 device) {
        elanConnection = null;
        // An unreachable device is unselected and the change is written back, so a later query of
        // the table no longer counts it as selected.
        device.active = false;
        ElanTable.updateSelected(device);
        Toast.makeText(Application.getInstance().getApplicationContext(), Application.getStringById(R.string.elan_not_reacheable), Toast.LENGTH_SHORT).show();
        DialogManager.INSTANCE.dismissDialog();
    }

    /**
     * Caches the row's child views in the view tag so bindView does not repeat findViewById on
     * recycled rows; both adapters fill the same holder from the same ids.
     */
    static class ElanItemHolder {
        ImageView icon;
        TextView label;
        CheckBox checkBox;
        FrameLayout container;
    }

    /**
     * Lists cloud devices; tapping a row makes that device the only selected one and leaves the
     * screen.
     */
    class CloudListAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public CloudListAdapter(Context context) {
            // Starts without a cursor and with auto-requery off; the cursor arrives later from
            // loader 0.
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Device3 device = ElanTable.fromCursor(cursor);
            final ElanItemHolder holder = (ElanItemHolder) view.getTag();
            holder.icon.setImageResource(device.active ? R.drawable.elan_modry : R.drawable.elan_bily);
            holder.checkBox.setChecked(device.active);
            // The checkbox is hidden rather than removed, so the row keeps the same layout as in
            // the local list.
            holder.checkBox.setVisibility(View.INVISIBLE);

            String text = device.label;
            // The label is wrapped in ## markers and passed to TextFormatter.styleBetween with ##
            // and a 1.5x RelativeSizeSpan; the MAC address follows on a second line outside the
            // markers.
            holder.label.setText(TextFormatter.styleBetween("##" + text + "##\n" + device.mac, "##", new RelativeSizeSpan(1.5f)));

            // A new listener is attached on every bind, so a recycled row always acts on the
            // device of its current cursor position.
            view.findViewById(R.id.relativeLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is cleared first and then only this device is set active, so one
                    // cloud device ends up selected.
                    ElanTable.deselectAll(true);

                    device.active = true;
                    ElanTable.updateSelected(device);

                    PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", true);
                    // Uses the same routing rule as handleLoadResult: a non-empty result from
                    // getSelectedDevicesByCloud(false) sends the user to guide page 6, otherwise
                    // to the main screen.
                    if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
                        startActivity(new Intent(Application.getInstance(), ActivityApplicationGuide.class).putExtra("toPageNo", 6));
                    } else if (Application.isTablet())
                        startActivity(new Intent(ActivityCloudOrElanConnect.this, ActivityMainTablet.class));
                    else
                        startActivity(new Intent(ActivityCloudOrElanConnect.this, ActivityMain.class));
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = inflater.inflate(whiteTheme ? R.layout.white_item_elan : R.layout.item_elan, parent, false);
            ElanItemHolder holder = new ElanItemHolder();

            holder.icon = (ImageView) view.findViewById(R.id.elan_image);
            holder.label = (TextView) view.findViewById(R.id.elan_text);
            holder.checkBox = (CheckBox) view.findViewById(R.id.elan_cbx);
            holder.container = (FrameLayout) view.findViewById(R.id.container);

            view.setTag(holder);

            return view;
        }
    }

    /**
     * Lists local devices as toggleable rows; each tap updates ElanTable at once and may start a
     * reachability check.
     */
    class ElanListAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        public ElanListAdapter(Context context) {
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final Device3 device = ElanTable.fromCursor(cursor);
            final ElanItemHolder holder = (ElanItemHolder) view.getTag();
            holder.icon.setImageResource(device.active ? R.drawable.elan_modry : R.drawable.elan_bily);
            holder.checkBox.setChecked(device.active);

            String text = device.label;
            // Same label styling as the cloud list, but the second line shows ip:port instead of
            // the MAC address.
            holder.label.setText(TextFormatter.styleBetween("##" + text + "##\n" + device.ip + ":" + device.port, "##", new RelativeSizeSpan(1.5f)));

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox state decides the direction of the toggle. Unchecking goes
                    // ahead only when getSelectedDevicesByCloud(false) is non-empty; otherwise it
                    // just logs.
                    if (holder.checkBox.isChecked()) {
                        if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
                            holder.checkBox.setChecked(false);
                            device.active = false;
                            ElanTable.updateSelected(device);
                            // last local device deselected: drop all locally stored data
                            if (ElanTable.getSelectedDevicesByCloud(false).size() == 0) {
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
                        } else
                            Log.e("elan", "else...");
                    } else {
                        holder.checkBox.setChecked(true);
                        device.active = true;
                        ElanTable.updateSelected(device);
                    }

                    // Runs for both directions, but checkElanStatus acts only when the device is
                    // now active, so only a newly checked device is checked for reachability.
                    checkElanStatus(device);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;

            // Reads the enableWhite preference on each new row instead of using the whiteTheme
            // field; both read the same key, so the result matches unless the preference changes
            // while the screen is open.
            if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite))) {
                view = inflater.inflate(R.layout.white_item_elan, parent, false);
            } else {
                view = inflater.inflate(R.layout.item_elan, parent, false);
            }

            ElanItemHolder holder = new ElanItemHolder();

            holder.icon = (ImageView) view.findViewById(R.id.elan_image);
            holder.label = (TextView) view.findViewById(R.id.elan_text);
            holder.checkBox = (CheckBox) view.findViewById(R.id.elan_cbx);
            holder.container = (FrameLayout) view.findViewById(R.id.container);

            view.setTag(holder);
            return view;
        }
    }

    /**
     * Stops WebSocketService, wipes the local tables on a background thread, and then asks the
     * user whether to start the install.
     */
    private void startInstallation() {
        // The socket service is stopped before the tables are emptied.
        stopService(new Intent(this, WebSocketService.class));

        new AsyncTask() {

            AlertDialog.Builder dialog;

            @Override
            protected Object doInBackground(Object[] params) {
                // doInBackground runs off the UI thread and onPostExecute runs on it, so the
                // deletes stay off the UI thread while the dialog is shown on it.
                return clearLocalData((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object params) {
                showInstallDialog((Void) params);
            }

            // Clears the same set of tables as unchecking the last local device, and also calls
            // ElanTable.clearRuntimeFields.
            protected Void clearLocalData(Void... ignore) {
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
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The builder is created in onPreExecute on the UI thread with this activity as
                // its context, then filled and shown once the wipe finishes.
                dialog = new AlertDialog.Builder(ActivityCloudOrElanConnect.this, R.style.MaterialDialog);
            }

            protected void showInstallDialog(Void aVoid) {
                // The wipe has already run before this dialog appears, so choosing no leaves the
                // tables empty and starts no install.
                dialog.setTitle(getString(R.string.downloadingNewData))
                        .setMessage(getString(R.string.downloading_data))
                        .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The install request carries fromElanList set to the string "0";
                                // the install broadcasts handled above report its progress back to
                                // this screen.
                                startService(new Intent(ActivityCloudOrElanConnect.this, RequestService.class)
                                        .putExtra("requestType", RequestService.RequestType.install)
                                        .putExtra("fromElanList", "0")
                                );
                            }
                        })
                        .setNegativeButton(getString(android.R.string.no), null)
                        .create().show();
            }
        }.execute(new Void[0]);
    }

    /**
     * Shows a simple message dialog titled with the download text; its Ok button only closes it.
     */
    public void showMessageDialog(String message) {
        new AlertDialog.Builder(this, R.style.MaterialDialog)
                .setTitle(getString(R.string.downloadingNewData))
                .setMessage(message)
                .setPositiveButton("Ok", new  DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .create().show();
    }

    private void checkElanStatus(Device3 device) {
        // Only an active device is checked: a wait dialog is shown and a ConnectionChecker is
        // created with this activity as its listener, and onDeviceConnected or
        // onDeviceDisconnected later closes the dialog.
        if (device.active) {
            DialogManager.INSTANCE.showDialogCancelable(R.string.checkElanStatus, getSupportFragmentManager(), "wait", false);
            elanConnection = new ConnectionChecker(device);
            elanConnection.setListener(this);
        }
    }
}
