/*
 * Lets the user select, deselect, delete and open cloud accounts, and keeps local cloud data in
 * step with that choice. Account rows come from a CursorLoader over CloudAccountTable and are
 * bound by AccountListAdapter. Toggling a row changes the selected account and sets dataDownloaded
 * to false. Six broadcast receivers, registered in onResume and removed in onPause, follow the
 * connect and download broadcasts: a successful connection starts a getDevices request, and the
 * download outcome sets dataDownloaded. Leaving through back or the left control box is refused
 * while a selected account has not finished downloading. When no account is selected, all
 * cloud-derived tables are cleared before leaving.
 */
package com.soldatra.clicksmartapp.cloud;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ControlBarActivity;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.CloudRPCProtocol;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.CloudDeviceTable;
import com.soldatra.clicksmartapp.provider.CloudRoomTable;
import com.soldatra.clicksmartapp.provider.RoomDeviceTable;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.SceneTable;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class ActivityCloudAccountsSettings extends ControlBarActivity implements LoaderManager.LoaderCallbacks {

	private AccountListAdapter adapter;
    private List<Record> accounts = new ArrayList<Record>();
    /**
     * Starts true, so the screen can be left when nothing has changed. Any row toggle, rejected
     * login, failed connection or failed download sets it to false, and only
     * downloadSuccessReceiver sets it back to true. Leaving is refused while it is false and an
     * account is selected.
     */
    public boolean dataDownloaded = true;
    /**
     * Read once in onCreate from the enableWhite preference; it picks the white or default layout
     * for the screen and for each row.
     */
    private boolean whiteTheme = false;

    private BroadcastReceiver connectedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            DialogManager.INSTANCE.dismissDialog();
            // Dismisses whatever dialog DialogManager is showing, then starts the CloudRPCProtocol
            // service with getDevices as the INTENT_CLOUD_METHOD_REQUEST extra.
            Application.getInstance().startService(
                    new Intent(Application.getInstance(), CloudRPCProtocol.class)
                            .putExtra("INTENT_CLOUD_METHOD_REQUEST", CloudRPCProtocol.CloudMethod.getDevices));

        }
    };

    private BroadcastReceiver badCredentialsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(Application.getInstance(), R.string.cloudLoginBadCredentials, Toast.LENGTH_SHORT).show();
            // After rejected credentials, the stored CLOUD_PASSWORD is blanked and dataDownloaded
            // is cleared, so back navigation stays blocked while an account is selected.
            PrefsStore.INSTANCE.setString("CLOUD_PASSWORD", "");
            DialogManager.INSTANCE.dismissDialog();
            dataDownloaded = false;

        }
    };

    private BroadcastReceiver connectFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(Application.getInstance(), R.string.cloudLoginFailed, Toast.LENGTH_SHORT).show();
            DialogManager.INSTANCE.dismissDialog();
            dataDownloaded = false;

        }
    };

    private BroadcastReceiver downloadStartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Both the download success receiver and the download failure receiver close the
            // dialog opened here by calling dismissDialog.
            DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, e(), "mDownloadStart", false);

        }
    };

    private BroadcastReceiver downloadSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            DialogManager.INSTANCE.dismissDialog();

            Toast.makeText(Application.getInstance(), R.string.downloadingNewDataSuccesfullCloud, Toast.LENGTH_SHORT).show();

            dataDownloaded = true;

        }
    };

    private BroadcastReceiver downloadFailedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            DialogManager.INSTANCE.dismissDialog();

            Toast.makeText(Application.getInstance(), R.string.downloadingNewDataErrorCloud, Toast.LENGTH_SHORT).show();

            dataDownloaded = false;

        }
    };

    /**
     * Caches a row's child views. It is built once in the adapter's inflating method, stored as
     * the row view's tag, and read back on every bind so findViewById is not repeated.
     */
    static class AccountViewHolder {

        ImageView icon;
        TextView title;
        CheckBox cbx;
        FrameLayout clickArea;
        RelativeLayout longPressArea;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Application.lockOrientation(this);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        setContentView(whiteTheme?R.layout.white_activity_cloud_settings:R.layout.activity_cloud_settings);

        setBackButton(R.string.back);

        showAccountList();

        if (Application.isTablet()) {

            ViewGroup view = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            Application.fitViewWidth(view, R.id.mainLayout);

        }

    }

    /**
     * Receivers are active only between onResume and onPause, so broadcasts that arrive while the
     * screen is paused change neither the dialogs nor dataDownloaded. Each action is the package
     * name followed by a fixed suffix, and a sender must build the action with the same prefix.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // register for cloud connection broadcasts
        registerReceiver(connectedReceiver, new IntentFilter(
                getPackageName() + "INTENT_CLOUD_CONN_SUCCESS"));
        registerReceiver(badCredentialsReceiver, new IntentFilter(
                getPackageName() + "INTENT_CLOUD_CONN_BAD_CREDENTIALS"));
         registerReceiver(connectFailedReceiver, new IntentFilter(
                    getPackageName() + "INTENT_CLOUD_CONN_FAIL"));
        // register for cloud download broadcasts
        registerReceiver(downloadStartReceiver, new IntentFilter(
                getPackageName() + "INTENT_CLOUD_DOWNLOAD_START"));
        registerReceiver(downloadSuccessReceiver, new IntentFilter(
                getPackageName() + "INTENT_CLOUD_DOWNLOAD_SUCCESS"));
        registerReceiver(downloadFailedReceiver, new IntentFilter(
                getPackageName() + "INTENT_CLOUD_DOWNLOAD_FAILED"));

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Exceptions from unregistering are caught so that destroyLoader(0) below still runs.
        try {
            // unregister receiver
            unregisterReceiver(connectedReceiver);
            unregisterReceiver(badCredentialsReceiver);
            unregisterReceiver(connectFailedReceiver);
            unregisterReceiver(downloadStartReceiver);
            unregisterReceiver(downloadSuccessReceiver);
            unregisterReceiver(downloadFailedReceiver);
        } catch (Exception e) {

        }

		// Loader 0 is destroyed on every pause, so the account cursor has to be loaded again
		// through a new loader.
		getLoaderManager().destroyLoader(0);

    }

    /**
     * Back first returns from AddCloudAccountFragment to the list. Otherwise, with no selected
     * account, every cloud device, room, room-device and scene row, plus the cloud-flagged store
     * and schedule rows, is deleted and CLOUD_CONNECTED is cleared. Example: a user who just
     * selected an account has dataDownloaded false, gets the needToDownloadData toast and stays
     * until the download succeeds. A user who deselected every account leaves after the wipe.
     */
    @Override
    public void onBackPressed() {

        if (e().a(R.id.content) instanceof AddCloudAccountFragment) {

            showAccountList();

        } else {

            if (CloudAccountTable.getSelectedAccount() == null) {

                CloudDeviceTable.deleteAllDevices();
                CloudRoomTable.deleteAll();
                RoomDeviceTable.deleteAllDevices();
                SceneTable.deleteAll();
                SceneStore.deleteByCloudFlag(true);
                ScheduleTable.deleteByCloudFlag(true);
                PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);

            }

            if (!dataDownloaded && CloudAccountTable.getSelectedAccount() != null) {

                Toast.makeText(this, R.string.needToDownloadData, Toast.LENGTH_SHORT).show();

            } else {

                // This check runs after the wipe sets CLOUD_CONNECTED to false, so disableDataSync
                // runs only when an account is selected, its data is downloaded and the flag is
                // still true.
                if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {

                    Application.getInstance().disableDataSync();

                }

                super.onBackPressed();

            }

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Same steps as onBackPressed, but ending with finish() instead of the default back
            // handling. A change to one path has to be copied to the other.
            case R.id.controlBoxLeft:

                if (e().a(R.id.content) instanceof AddCloudAccountFragment) {

                    showAccountList();

                } else {

                    if (CloudAccountTable.getSelectedAccount() == null) {

                        CloudDeviceTable.deleteAllDevices();
                        CloudRoomTable.deleteAll();
                        RoomDeviceTable.deleteAllDevices();
                        SceneTable.deleteAll();
                        SceneStore.deleteByCloudFlag(true);
                        ScheduleTable.deleteByCloudFlag(true);
                        PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);

                    }

                    if (!dataDownloaded && CloudAccountTable.getSelectedAccount() != null) {

                        Toast.makeText(this, R.string.needToDownloadData, Toast.LENGTH_SHORT).show();

                    } else {

                        if (PrefsStore.INSTANCE.getBoolean("CLOUD_CONNECTED")) {

                            Application.getInstance().disableDataSync();

                        }

                        finish();

                    }

                }

                break;

            default:

                // forward other clicks to the attached fragments
                List<m> frags = e().f();
                // A null list skips forwarding. Each entry that implements OnClickListener gets
                // the same view, so several fragments can react to one click unless each ignores
                // ids it does not own.
                if (frags != null) {

                    for (m f : frags) {

                        if (f instanceof View.OnClickListener) {
                            ((View.OnClickListener) f).onClick(v);
                        }

                    }

                }

                break;

        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {

        // Null projection, selection, arguments and sort order load every column of every
        // CloudAccountTable row, in the provider's default order.
        return new CursorLoader(this, CloudAccountTable.CONTENT_URI, null, null, null, null);

    }

    /**
     * A null cursor is ignored. The adapter is created on the first non-null cursor and reused
     * after that, and each cursor is handed to its b method.
     */
    public void loadAccounts(Loader<Cursor> loader, Cursor c) {

        if(c!=null) {

            if (adapter == null) {

                adapter = new AccountListAdapter(this);

            }

            adapter.b(c);

        }

    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object c) {

        // The result is cast to Cursor because the activity implements the raw LoaderCallbacks
        // type.
        loadAccounts(loader, (Cursor) c);

    }

    class AccountListAdapter extends android.support.v4.widget.g {

        private LayoutInflater inflater;

        @Override
        public void a(View convertView, Context context, Cursor c) {

            final Record acc = CloudAccountTable.readAccount(c);
            final AccountViewHolder holder = (AccountViewHolder) convertView.getTag();

            holder.icon.setImageResource(acc.enabled ? R.drawable.elan_modry : R.drawable.elan_bily);
            holder.cbx.setChecked(acc.enabled);
            holder.title.setText(TextFormatter.styleBetween("##" + acc.name + "##" + "\n" + acc.description, "##", new RelativeSizeSpan(1.5f)));

            holder.clickArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checkbox still shows the bound enabled state. An unchecked row selects
                    // its account, keyed by acc.updatedAt, unless that id is already selected. A
                    // checked row clears the current selection when getSelectedId is not -1.
                    if (!holder.cbx.isChecked()) {

                        if (acc.updatedAt != CloudAccountTable.getSelectedId()) {

                            CloudAccountTable.selectAccount(acc.updatedAt);

                        }

                    } else {

                        if (CloudAccountTable.getSelectedId() != -1) {

                            CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedId());

                        }

                    }

                    // Every toggle marks the data as not downloaded, even one that leaves the
                    // selection unchanged, so leaving is blocked until a download succeeds.
                    dataDownloaded = false;

                }

            });

            holder.longPressArea.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    // Deletion happens only after confirmation; the message shows acc.description,
                    // the same value later passed to deleteByUsername.
                    ConfirmDialog.showConfirmDialog(ActivityCloudAccountsSettings.this,
                            getString(R.string.confirm_delete_cloud_account, acc.description), null,
                            new Runnable() {

                                @Override
                                public void run() {

                                    // Only deleting the enabled account wipes the cloud-derived
                                    // tables and clears CLOUD_CONNECTED; any other account is
                                    // removed on its own.
                                    if (acc.enabled) {

                                        CloudDeviceTable.deleteAllDevices();
                                        CloudRoomTable.deleteAll();
                                        RoomDeviceTable.deleteAllDevices();
                                        SceneTable.deleteAll();
                                        SceneStore.deleteByCloudFlag(true);
                                        ScheduleTable.deleteByCloudFlag(true);
                                        PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);

                                    }

                                    CloudAccountTable.deleteByUsername(acc.description);

                                }

                            });

                    // Returning true consumes the long press, so the plain click listener on the
                    // same view does not also open the detail.
                    return true;

                }

            });

            holder.longPressArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // open the existing account in the detail fragment
                    showAccountDetail(false, acc.updatedAt);

                }

            });

        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup parent) {

            // Builds the holder once per inflated row and stores it as the tag; the bind method
            // casts that tag and relies on it being present.
            View convertView = inflater.inflate(whiteTheme?R.layout.white_item_elan:R.layout.item_elan, parent, false);

            AccountViewHolder holder = new AccountViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.elan_image);
            holder.title = (TextView) convertView.findViewById(R.id.elan_text);
            holder.cbx = (CheckBox) convertView.findViewById(R.id.elan_cbx);
            holder.clickArea = (FrameLayout) convertView.findViewById(R.id.container);
            holder.longPressArea = (RelativeLayout) convertView.findViewById(R.id.relativeLayout);
            convertView.setTag(holder);

            return convertView;

        }

        public AccountListAdapter(Context context) {

            super(context, null, false);
            inflater = LayoutInflater.from(context);

        }

    }

    /**
     * Shows R.id.content and hides mainChildLayout. It then passes an AddCloudAccountFragment,
     * created through m.a with isNew and id under those exact keys, to t.b for R.id.content. Row
     * clicks pass isNew false and acc.updatedAt as id.
     */
    public void showAccountDetail(final boolean isNew, long id) {

        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.mainChildLayout).setVisibility(View.GONE);

        Bundle args = new Bundle();

        args.putBoolean("isNew", isNew);
        args.putLong("id", id);

        x t = e().a();

        t.b(R.id.content, m.a(this, AddCloudAccountFragment.class.getName(), args));
        t.b();

    }

    /**
     * Same steps as showAccountDetail, but with CloudAccountsFragment and no arguments. onCreate
     * and both back paths use it to return to the list.
     */
    public void showAccountList() {

        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.mainChildLayout).setVisibility(View.GONE);

        x t = e().a();

        t.b(R.id.content, m.a(this, CloudAccountsFragment.class.getName(), null));
        t.b();

    }

}
