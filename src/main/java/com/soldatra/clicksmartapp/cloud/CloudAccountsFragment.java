/*
 * Lists the stored cloud accounts and lets the user add, select, open and delete them, and start a
 * download for the selected account. A CursorLoader on CloudAccountTable.CONTENT_URI feeds
 * AccountAdapter, whose rows call CloudAccountTable and the host ActivityCloudAccountsSettings.
 * The download button goes through showPasswordDialog when the selected account has no remembered
 * password, then showDownloadConfirmDialog. That dialog clears the cloud-side stores and starts
 * CloudRPCProtocol with the auth method. whiteTheme, read in onCreateView, picks the layouts and
 * dialog styles used later.
 */
package com.soldatra.clicksmartapp.cloud;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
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

/**
 * @Popis - zoznam vytvorenych cloudovych uctov
 */

public class CloudAccountsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    /**
     * Read from PrefsStore in onCreateView and reused by newView and showPasswordDialog, so a
     * theme change takes effect only when the view is recreated.
     */
    private boolean whiteTheme = false;
    private AccountAdapter adapter;
    private ListView accountList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        whiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));
        View layout = inflater.inflate(whiteTheme ? R.layout.white_frag_cloud_list_acc : R.layout.frag_cloud_list_acc, container, false);

        // The adapter starts with no cursor; rows appear once onLoadFinished swaps in the loaded
        // cursor.
        adapter = new AccountAdapter(getActivity());
        accountList = (ListView) layout.findViewById(android.R.id.list);
        // cameraEmptyView shows while the adapter has no rows, including before the first load
        // finishes.
        accountList.setEmptyView(layout.findViewById(R.id.cameraEmptyView));
        accountList.setAdapter(adapter);

        // The same layout is inflated by CloudElanFragment, which never touches these two buttons;
        // only this list shows and wires them.
        layout.findViewById(R.id.add).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.downloadData).setVisibility(View.VISIBLE);
        layout.findViewById(R.id.add).setOnClickListener(this);
        layout.findViewById(R.id.downloadData).setOnClickListener(this);

        return layout;
    }


    @Override
    public void onResume() {
        super.onResume();
        // initLoader with id 0 creates the loader on the first resume only. Later resumes reuse
        // the existing loader instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens an empty account form, with true marking a new account and -1 in place of an
            // id.
            case R.id.add:
                ((ActivityCloudAccountsSettings) getActivity()).showAccountDetail(true, -1);
                break;

            case R.id.downloadData:
                // Only the selected account can be downloaded, and with none selected the button
                // does nothing. account.selected holds the remember-password flag. When it is set,
                // the stored password is used as it is; otherwise the password dialog asks for it
                // first.
                Record account = CloudAccountTable.getSelectedAccount();
                if (account != null) {
                    if (account.selected) {
                        showDownloadConfirmDialog(account);
                    } else {
                        showPasswordDialog(account);
                    }
                }
                break;
        }
    }

    private void showPasswordDialog(final Record account) {

        // Back and outside touches cannot close the dialog, so only cancel, controlBoxLeft or a
        // successful continue close it.
        final Dialog dialog = new Dialog(getActivity(), whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!whiteTheme) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        dialog.setContentView(whiteTheme ? R.layout.white_cloud_account_settings_pass_dialog : R.layout.cloud_account_settings_pass_dialog);

        // On tablets, the first child of the window content is passed to Application.fitViewWidth
        // together with mainLayout.
        if (Application.isTablet()) {
            ViewGroup contentView = (ViewGroup) dialog.findViewById(android.R.id.content);
            ViewGroup dialogWrapper = (ViewGroup) contentView.getChildAt(0);
            Application.fitViewWidth(dialogWrapper, R.id.mainLayout);
        }

        final TextInputEditText text = (TextInputEditText) dialog.findViewById(R.id.password);

        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.controlBoxLeft).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.continueBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open and shows a toast. Non-empty input is stored
                // in the account's note and saved before the confirm dialog opens, so the password
                // stays stored even if the confirmation is declined.
                if (!TextUtils.isEmpty(text.getText())) {
                    account.note = text.getText().toString();
                    CloudAccountTable.saveAccount(account);
                    showDownloadConfirmDialog(account);
                    dialog.dismiss();
                } else {
                    Toast.makeText(Application.getInstance(), R.string.fillPass, Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    private void showDownloadConfirmDialog(final Record account) {
        // Confirmation before the download; No only closes it.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.MaterialDialog).setTitle(
                getString(R.string.downloadingNewData)).setMessage(getString(R.string.downloading_data_account))
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Yes clears the cloud devices, rooms, room-device links and scenes, plus
                        // SceneStore entries and schedules with the cloud flag. It also marks the
                        // cloud as disconnected, so these stores are empty when the auth request
                        // starts.
                        CloudDeviceTable.deleteAllDevices();
                        CloudRoomTable.deleteAll();
                        RoomDeviceTable.deleteAllDevices();
                        SceneTable.deleteAll();
                        SceneStore.deleteByCloudFlag(true);
                        ScheduleTable.deleteByCloudFlag(true);
                        PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
                        // The account's remember flag is copied into the shared preferences under
                        // the key given by the rememberPassword string.
                        PrefsStore.INSTANCE.setBoolean(getString(R.string.rememberPassword),
                                account.selected);
                        // Auth is requested by starting CloudRPCProtocol as a service, with the
                        // method in the INTENT_CLOUD_METHOD_REQUEST extra. The application context
                        // is used rather than the activity.
                        Application.getInstance().startService(
                                new Intent(Application.getInstance(),
                                        CloudRPCProtocol.class).putExtra("INTENT_CLOUD_METHOD_REQUEST",
                                        CloudRPCProtocol.CloudMethod.auth));
                    }
                }).setNegativeButton(getString(android.R.string.no), null).create();
        dialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row and column of the account table, with no selection or sort order.
        return new CursorLoader(getActivity(), CloudAccountTable.CONTENT_URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor is ignored, so the list keeps its previous rows.
        if (data != null) {
            if (adapter == null) {
                adapter = new AccountAdapter(getActivity());
            }
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Views are looked up once in newView and stored as the row's tag, so bindView does not repeat
     * findViewById.
     */
    static class AccountViewHolder {
        RelativeLayout layout;
        FrameLayout container;
        ImageView icon;
        TextView title;
        CheckBox checkBox;
    }

    class AccountAdapter extends CursorAdapter {

        private LayoutInflater inflater;

        public AccountAdapter(Context context) {
            // No initial cursor and autoRequery off, so data arrives only through swapCursor from
            // the loader.
            super(context, null, false);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {

            // Each binding builds a new Record. The listeners below capture it, so they act on the
            // row's values as they were at bind time.
            final Record account = CloudAccountTable.readAccount(cursor);
            final AccountViewHolder holder = (AccountViewHolder) view.getTag();

            // The enabled field, not selected, drives the blue icon and the ticked checkbox.
            holder.icon.setImageResource(account.enabled ? R.drawable.elan_modry : R.drawable.elan_bily);
            holder.checkBox.setChecked(account.enabled);
            holder.title.setText(TextFormatter.styleBetween("##" + account.name + "##\n" + account.description, "##",
                    new RelativeSizeSpan(1.5f)));

            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping an unticked row selects this account by its updatedAt value, unless
                    // that is already the selected id. Tapping a ticked row clears whichever
                    // account getSelectedId returns, unless it is -1. Either way the activity's
                    // dataDownloaded flag is reset afterwards.
                    if (!holder.checkBox.isChecked()) {
                        if (account.updatedAt != CloudAccountTable.getSelectedId()) {
                            CloudAccountTable.selectAccount(account.updatedAt);
                        }
                    } else if (CloudAccountTable.getSelectedId() != -1L) {
                        CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedId());
                    }
                    ((ActivityCloudAccountsSettings) getActivity()).dataDownloaded = false;
                }
            });

            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The message names the account by its description, the same value later
                    // passed to deleteByUsername.
                    String msg = getString(R.string.confirm_delete_cloud_account, account.description);
                    ConfirmDialog.showConfirmDialog(getActivity(), msg, null, new Runnable() {
                        @Override
                        public void run() {
                            // Cloud data is cleared only when the deleted account is the enabled
                            // one, using the same steps as the download confirmation. The account
                            // row itself is deleted by username in every case.
                            if (account.enabled) {
                                CloudDeviceTable.deleteAllDevices();
                                CloudRoomTable.deleteAll();
                                RoomDeviceTable.deleteAllDevices();
                                SceneTable.deleteAll();
                                SceneStore.deleteByCloudFlag(true);
                                ScheduleTable.deleteByCloudFlag(true);
                                PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);
                            }
                            CloudAccountTable.deleteByUsername(account.description);
                        }
                    });
                    // Returning true consumes the long press, so the row's click handler does not
                    // also open the detail form.
                    return true;
                }
            });

            // A short tap opens the edit form for this account, passing updatedAt as the id.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityCloudAccountsSettings) getActivity()).showAccountDetail(false, account.updatedAt);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            // whiteTheme picks the row layout, and both variants must contain the five ids read
            // below.
            View view = inflater.inflate(whiteTheme ? R.layout.white_item_elan : R.layout.item_elan, parent, false);
            AccountViewHolder holder = new AccountViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.elan_image);
            holder.title = (TextView) view.findViewById(R.id.elan_text);
            holder.checkBox = (CheckBox) view.findViewById(R.id.elan_cbx);
            holder.container = (FrameLayout) view.findViewById(R.id.container);
            holder.layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            view.setTag(holder);
            return view;
        }

    }
}
