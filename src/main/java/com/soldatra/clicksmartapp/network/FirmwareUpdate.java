/*
 * Holds one component's firmware release (version, download link and expected MD5) and manages its
 * copy on external storage under firmware/<component>/<version>/data.bin. startUpdate or
 * checkNetworkAndDownload checks for Wi-Fi and asks before going on without it. startDownload then
 * clears older copies, enqueues a DownloadManager job and registers downloadReceiver. When the
 * matching download completes, the receiver unregisters itself, compares the file's MD5 with hash,
 * and reports the result through UpdateCallback and the optional dialog. Call setVersion,
 * setDownloadLink and setHash before starting, because the path, the request and the check use
 * them.
 */
package com.soldatra.clicksmartapp.network;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.FragDownloadFirmwareDialog;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.model.Device3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Represents firmware update object which holds all update related data
 */
public class FirmwareUpdate {

    private String hash;
    private String version;
    private String downloadLink;
    /**
     * Id returned by enqueue; the receiver compares broadcasts against it to ignore other
     * downloads.
     */
    private long downloadId;
    private String componentName;
    /**
     * Path relative to the app's external files directory. startDownload sets it, and the receiver
     * reuses it to hash or delete the downloaded file.
     */
    private String firmwarePath;
    private String downloadCompleteAction = "android.intent.action.DOWNLOAD_COMPLETE";
    /**
     * Matches only the DownloadManager completion broadcast, so downloadReceiver sees no other
     * actions.
     */
    private IntentFilter downloadIntentFilter = new IntentFilter(downloadCompleteAction);

    private FragDownloadFirmwareDialog dialog;
    private UpdateCallback listener;
    /**
     * Passed back through UpdateCallback. Only startUpdate sets it, and only when it is given a
     * non-null device.
     */
    private Device3 device;


    public FirmwareUpdate(String componentName) {
        this.componentName = componentName;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    @Override
    public String toString() {
        return "FirmwareUpdate{" +
                "hash='" + hash + '\'' +
                ", version='" + version + '\'' +
                ", downloadLink='" + downloadLink + '\'' +
                ", componentName='" + componentName + '\'' +
                '}';
    }

    /**
     * On Wi-Fi the download starts at once. On any other network, or with no network, the user is
     * asked first; the listener given with the download string starts it, and cancelling either
     * way makes view visible again.
     */
    public void checkNetworkAndDownload(final ImageView view, final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no connection, which leads to the
        // confirmation branch.
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            startDownload(context);
        } else {
            new android.support.v7.a.c.a_2(context, R.style.MaterialDialog)
                    .a(context.getString(R.string.mobile_data_usage))
                    .b(context.getString(R.string.mobile_data_warning))
                    .a(context.getString(R.string.download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(context);
                        }
                    })
                    .b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            view.setVisibility(View.VISIBLE);
                        }
                    }).a(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    view.setVisibility(View.VISIBLE);
                }
            }).c();
        }
    }

    /**
     * Example: component "main" with version "2.1" gives firmware/main/2.1/data.bin. The folder
     * firmware/main/2.1 is created first so DownloadManager can write the file into it.
     */
    private void startDownload(Context context) {
        // Clearing the component folder leaves only this version's folder afterwards, so the
        // lookups that take just the first sorted folder find it.
        deleteOldFirmware(context);
        firmwarePath = "firmware/" + componentName + "/" + version + "/data.bin";
        File fwdir = new File(context.getExternalFilesDir(null) + "/" + firmwarePath.substring(0, firmwarePath.lastIndexOf('/')));
        fwdir.mkdirs();
        Log.d(getClass().toString(), toString());
        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(getDownloadLink()));
        // The job is limited to Wi-Fi even after the user accepts the mobile data prompt, so it
        // runs only over Wi-Fi.
        downloadRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // API 11 and later use setNotificationVisibility; older versions only have
        // setShowRunningNotification.
        if (Build.VERSION.SDK_INT >= 11) {
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        } else {
            downloadRequest.setShowRunningNotification(true);
        }
        downloadRequest.setDestinationInExternalFilesDir(context, null, firmwarePath);
        downloadRequest.setTitle(componentName + " " + version);
        downloadRequest.setMimeType("application/octet-stream");

        // onReceive unregisters this receiver once the matching completion arrives, so each call
        // to startDownload registers it again.
        context.registerReceiver(downloadReceiver, downloadIntentFilter);

        downloadId = ((DownloadManager) context.getApplicationContext()
                .getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(downloadRequest);

        Log.d(getClass().toString(), "FW update download started");
    }

    /**
     * Looks only at the first version folder in DataUtils.compareVersions order under
     * firmware/<component>, and returns its name when it holds data.bin. It returns at the first
     * matching component folder, so if that folder lacks data.bin the result is null and later
     * folders are not checked.
     */
    public String findLocalFirmwareVersion(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        String localVersion = null;
        // listFiles returns null for a directory that cannot be read, hence the checks before
        // looping.
        if (externalFilesDir != null && externalFilesDir.listFiles() != null && externalFilesDir.listFiles().length > 0)
            for (File file : externalFilesDir.listFiles()) {
                if (file.isDirectory() && file.getName().equals("firmware")) {
                    for (File fw : file.listFiles()) {
                        if (fw.isDirectory() && fw.getName().equals(getComponentName())) {
                            Log.d(getClass().toString(), "Local firmware found " + getComponentName() + " " + Arrays.toString(fw.list()));
                            //fw package data exists
                            File[] fwt = fw.listFiles();
                            Arrays.sort(fwt, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareByName((File) lhs, (File) rhs);
                                }

                                public int compareByName(File lhs, File rhs) {
                                    return DataUtils.compareVersions(lhs.getName(), rhs.getName());
                                }
                            });
                            // An empty component folder skips the return, so the scan continues
                            // and ends with null.
                            if (fwt.length > 0) {
                                String path = fwt[0] + "/data.bin";
                                File realFw = new File(path);
                                if (realFw.exists()) {
                                    localVersion = fwt[0].getName();
                                }
                                return localVersion;
                            }
                        }
                    }
                }
            }
        return localVersion;
    }

    /**
     * Depth-first: children are removed before their parent, because File.delete fails on a
     * non-empty directory.
     */
    private void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteRecursively(f);
            }
        }

        // The result of delete is ignored; if it fails, the file stays in place.
        file.delete(); // delete anyway
    }

    /**
     * Removes every stored version of this component, then lets the dialog, if set, refresh its
     * list.
     */
    public void deleteOldFirmware(Context context) {
        deleteRecursively(new File(context.getExternalFilesDir(null).getAbsolutePath() + "/firmware/" + componentName));
        if (dialog != null) {
            dialog.refreshComponents();
        }

    }

    public String getComponentName() {
        return componentName;
    }

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getLongExtra falls back to 0 when the extra is missing, so such a broadcast is
            // ignored unless downloadId is 0.
            final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            if (id != downloadId) {
                Log.v(getClass().toString(), "Ingnoring unrelated download " + id);
                return;
            }
            if (intent.getAction().equals(downloadCompleteAction)) {
                // Unregistering only happens for this download's id, so broadcasts for other
                // downloads leave the receiver listening.
                context.unregisterReceiver(this);
                // Firmware file downloaded, check it is correct
                if (isDownloadSuccessful(id, context)) {
                    String fileHash = null;
                    try {
                        // The MD5 text is compared with hash using case-sensitive equals, so both
                        // must use the same format and letter case.
                        fileHash = FirmwareUpdater.computeMd5(context.getExternalFilesDir(null).getAbsolutePath() + "/" + firmwarePath);
                        if (hash.equals(fileHash)) {
                            Toast.makeText(context, context.getString(R.string.file_download_sucessful), Toast.LENGTH_SHORT).show();
                            if (dialog != null)
                                dialog.refreshComponents();
                            if (listener != null) {
                                listener.onUpdateResult(true, device);
                            }
                            Log.d(getClass().toString(), "FW sucessfully downloaded");
                        } else {
                            Toast.makeText(context, context.getString(R.string.file_dowload_error), Toast.LENGTH_SHORT).show();
                            File toDelte = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + firmwarePath);
                            // The mismatched file is deleted, so findLocalFirmwareVersion no
                            // longer reports this version and readFirmwareData returns null for
                            // it.
                            toDelte.delete();
                            if (listener != null) {
                                listener.onUpdateResult(false, device);
                            }
                            Log.d(getClass().toString(), "Error occurred while downloading file. MD5 doesn't match.");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onUpdateResult(false, device);
                        }
                        Log.d(getClass().toString(), "Error occurred while downloading file. Error while trying to read downloaded file.");
                    }
                } else if (listener != null) {
                    listener.onUpdateResult(false, device);
                }
            }
        }
    };

    public void setDialog(FragDownloadFirmwareDialog dialog) {
        this.dialog = dialog;
    }

    public boolean isUpToDate(Context context) {
        // Compares the stored version with getVersion; findLocalFirmwareVersion gives null when no
        // folder with data.bin is found.
        return DataUtils.compareVersions(findLocalFirmwareVersion(context), getVersion()) == 0;
    }

    /**
     * Same network check as checkNetworkAndDownload, but choosing cancel reports failure through
     * the listener instead of restoring a view. A null device keeps whichever device was stored
     * before.
     */
    public void startUpdate(final Context context, Device3 device) {
        if (device != null) {
            this.device = device;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            startDownload(context);
        } else {
            new android.support.v7.a.c.a_2(context, R.style.MaterialDialog)
                    .a(context.getString(R.string.mobile_data_usage))
                    .b(context.getString(R.string.mobile_data_warning))
                    .a(context.getString(R.string.download), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownload(context);
                        }
                    })
                    .b(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onUpdateResult(false, device);
                            }
                        }
                    }).c();
        }
    }

    public void setListener(UpdateCallback listener) {
        this.listener = listener;
    }

    /**
     * Reads data.bin from the first sorted version folder of this component into an array sized
     * from the file length. Returns null when no such folder exists or when opening or reading
     * throws. The stream is closed in finally whenever it was opened.
     */
    public byte[] readFirmwareData(Context context) {
        for (File file : context.getExternalFilesDir(null).listFiles()) {
            if (file.isDirectory() && file.getName().equals("firmware")) {
                for (File fw : file.listFiles()) {
                    if (fw.isDirectory() && fw.getName().equals(getComponentName())) {
                        //fw package data exists
                        File[] fwt = fw.listFiles();
                        Arrays.sort(fwt, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareByName((File) lhs, (File) rhs);
                            }

                            public int compareByName(File lhs, File rhs) {
                                return DataUtils.compareVersions(lhs.getName(), rhs.getName());
                            }
                        });
                        FileInputStream is = null;
                        try {
                            String path = fwt[0] + "/data.bin";
                            is = new FileInputStream(path);
                            // Casting the length to int limits the readable size to
                            // Integer.MAX_VALUE bytes.
                            byte[] bytes = new byte[(int) new File(path).length()];
                            //read firmware file into byte array
                            is.read(bytes);
                                return bytes;
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Queries the job's DownloadManager row. Returns true only for STATUS_SUCCESSFUL; any other
     * status logs the reason, with a toast for insufficient space, and a missing row gives false.
     * The cursor is closed on every path.
     */
    private boolean isDownloadSuccessful(long downloadId, Context context) {
        Log.d(getClass().toString(), "Checking download status for id: " + downloadId);

        //Verify if download is a success
        DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = ((DownloadManager) context.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE)).query(downloadQuery);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                c.close();
                return true;
            } else {
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.d(getClass().toString(), "Download not correct, status [" + status + "] reason [" + reason + "]");
                if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
                    Toast.makeText(context, context.getString(R.string.error_system_notEnoughSpace), Toast.LENGTH_SHORT).show();
                }
                c.close();
                return false;
            }
        }
        c.close();
        return false;
    }

    /**
     * success is true only after the downloaded file's MD5 matched hash; device is the one stored
     * by startUpdate and may be null.
     */
    public interface UpdateCallback {
        public void onUpdateResult(boolean success, Device3 device);
    }
}
