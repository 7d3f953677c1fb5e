/*
 * Shows the backup file names that BackupManager lists and lets the user delete or upload each
 * one. Building the view creates the BackupManager and the adapter. A row's delete button asks for
 * confirmation, then deletes the file and drops it from the list. The upload button offers the
 * devices from ElanTable.getSelectedDevicesByCloud(false) as ip:port strings and looks the picked
 * one up by IP. After a second confirmation it passes the file name and device to uploadBackup.
 */
package com.soldatra.clicksmartapp.network;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

public class UpdateDataDialog extends android.support.v4.b.l {
    private ListView listView;
    private UpdateDataAdapter adapter;
    /**
     * Created when the view is inflated and shared by all row listeners; both deleting and
     * uploading go through it.
     */
    private BackupManager uploader;

    @Override
    public Dialog c(Bundle savedInstanceState) {
        android.support.v7.a.l dialog = new android.support.v7.a.l(k(), d());
        // Touching outside does not close the dialog, while setCancelable(true) still lets the
        // back key cancel it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setTitle(a(R.string.upload_settings));
        // This object receives the dismiss event.
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.update_data_dialog, container, false);
        uploader = new BackupManager(inflater.getContext());
        listView = (ListView) rootView.findViewById(R.id.updateDataList);
        // The file list is read once; later deletions edit this list in place instead of reading
        // the folder again.
        adapter = new UpdateDataAdapter(k(), uploader.listBackupFiles());
        listView.setAdapter(adapter);
        return rootView;
    }

    class UpdateDataAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> items;

        public UpdateDataAdapter(Context context, List<String> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list is shown as empty instead of throwing.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text and both listeners are set again on every call; a
            // reused row therefore acts on its current file name.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_update, parent, false);
            }

            TextView localupdate = (TextView) convertView.findViewById(R.id.itemUpdateFilename);
            ImageView deleteButton = (ImageView) convertView.findViewById(R.id.btnDelete);
            ImageView uploadButton = (ImageView) convertView.findViewById(R.id.btnUpload);

            localupdate.setText(items.get(position));

            String filename = items.get(position);
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each entry is built as ip:port; for example ip "h" with port 80 becomes
                    // "h:80". The picker hands back the chosen string.
                    List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);
                    String[] values = new String[devices.size()];
                    for (int i = 0; i < devices.size(); i++) {
                        values[i] = devices.get(i).ip + ":" + devices.get(i).port;
                    }
                    PickerDialogFragment dialog = PickerDialogFragment.newInstance(values, ActionDispatcher.ActionField.elanList);
                    dialog.setListener(new ActionDispatcher() {
                        @Override
                        public void dispatch(ActionField key, Object object) {
                            if (object != null) {
                                String ip = (String) object;
                                // Everything from the last colon on is removed, so "h:80" becomes
                                // "h" for getByIp; a value without a colon is used as is.
                                if (ip.contains(":")) {
                                    ip = ip.substring(0, ip.lastIndexOf(":"));
                                }
                                final Device3 device = ElanTable.getByIp(ip);
                                // If no device has that IP, nothing happens.
                                if (device != null) {
                                    //show confirmation dialog
                                    showUploadConfirm(filename, device);
                                }
                            }
                        }

                        @Override
                        public void dispatchAll(ActionField key, Object... objects) {

                        }
                    });
                    dialog.a(m(), "picker");


                }


            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new android.support.v7.a.c.a_2(inflater.getContext(), R.style.MaterialDialog)
                            .a(inflater.getContext().getString(R.string.upload_delete_title))
                            .b(inflater.getContext().getString(R.string.upload_delete_message, filename))
                            .a(inflater.getContext().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the file, then removes the name from the shared list
                                    // and refreshes, so the row disappears without rereading the
                                    // folder; remove(Object) drops only the first equal name.
                                    uploader.deleteBackupFile(filename);
                                    items.remove(filename);
                                    adapter.notifyDataSetChanged();
                                }
                            })
                            .b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).c();

                }
            });


            return convertView;
        }

        /**
         * Second confirmation naming the file and the device's ip:port; only the listener given
         * with the upload string calls uploadBackup.
         */
        private void showUploadConfirm(String filename, Device3 device) {
            new android.support.v7.a.c.a_2(inflater.getContext(), R.style.MaterialDialog)
                    .a(inflater.getContext().getString(R.string.upload_title))
                    .b(inflater.getContext().getString(R.string.upload_message, filename, device.ip + ":" + device.port))
                    .a(inflater.getContext().getString(R.string.upload), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //start upload of file
                            uploader.uploadBackup(filename, n(), device);
                            dialog.dismiss();
                        }
                    })
                    .b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).c();
        }
    }
}
