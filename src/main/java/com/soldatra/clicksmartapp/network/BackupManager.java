/*
 * Moves backup files between a device's /data address and a backup folder under the public
 * Downloads directory. Uploads read a named file and POST it, then wait for a result broadcast,
 * whose receiver is chosen by the HTTP outcome, or for the timeout; every ending goes through
 * unregisterReceivers. Downloads pass a Wi-Fi check and a device picker that sets selectedDevice,
 * then startDownload queues a Volley request that reports back to this object's onResponse or
 * onErrorResponse. selectedDevice, context and downloadQueue are shared across those steps, so
 * saveDownloadedBackup relies on a device having been picked first.
 */
package com.soldatra.clicksmartapp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.ActionDispatcher.ActionField;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.view.PickerDialogFragment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupManager implements Response.ErrorListener,
		Response.Listener<byte[]> {
	
	/**
	 * Appended straight to the package name, with no separator, to form the broadcast action
	 * successReceiver waits for after an accepted upload; uploadFailMessage plays the same role
	 * for failureReceiver.
	 */
	public static String uploadOkMessage="MESSAGE_UPLOAD_OK";
	public static String uploadFailMessage="MESSAGE_UPLOAD_FAIL";
	private Device3 selectedDevice;
	private ByteArrayRequest downloadRequest;
	private RequestQueue downloadQueue;
	/**
	 * Pattern for the suffix timestampedFileName adds when a download would reuse an existing
	 * name; it uses dots and an underscore, with no colons or slashes, so the result stays a
	 * single file name.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("HH.mm.ss_dd.MM.yyyy");
	private int bytesRead;
	private DownloadCallback callback;
	private Date downloadTime;

	private boolean downloading = false;
	private Context context;

	public BackupManager(Context context) {
		this.context = context;
	}

	public BackupManager() {
	}

	/**
	 * Created lazily by scheduleTimeout and cleared by unregisterReceivers, so each upload wait
	 * gets a fresh timeout task.
	 */
	private Handler handler;
	private Runnable timeoutTask;
	
	// Treats the upload as failed if no result broadcast arrives within 15 seconds
	private void scheduleTimeout() {
		// new Handler() binds to the Looper of the thread calling scheduleTimeout, and the timeout
		// task later runs on that thread.
		if(handler == null) handler = new Handler();
		if(timeoutTask == null) timeoutTask = new Runnable() {
			@Override
			public void run() {
				unregisterReceivers();
				Toast.makeText(context, context.getString(R.string.upload_unsuccesfull), Toast.LENGTH_LONG).show();
				DialogManager.INSTANCE.dismissDialog();
			}
		};
		handler.postDelayed(timeoutTask, 15000);
	}
	
	private void unregisterReceivers() {
		if(handler != null && timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
			// Nulling both makes the next scheduleTimeout build a new pair instead of reusing a
			// removed task.
			handler = null; timeoutTask = null;
		}

		// Only one of the two receivers is registered per upload, and unregistering one that is
		// not registered throws IllegalArgumentException, so each call is wrapped and the
		// exception ignored.
		try {
			Application.getInstance().unregisterReceiver(successReceiver);
		} catch (Exception e){}
		try {
			Application.getInstance().unregisterReceiver(failureReceiver);
		} catch (Exception e){}
	}

	/**
	 * Registered only after the server accepted the upload; the first matching broadcast cancels
	 * the timeout, unregisters both receivers, shows the success toast and closes the progress
	 * dialog.
	 */
	private BroadcastReceiver successReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceivers();
			Toast.makeText(context, context.getString(R.string.upload_succesfull), Toast.LENGTH_LONG).show();
			DialogManager.INSTANCE.dismissDialog();
		}		
	};
	
	/**
	 * Registered after the upload request failed; it ends the wait the same way as successReceiver
	 * but shows the failure toast.
	 */
	private BroadcastReceiver failureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			unregisterReceivers();
			Toast.makeText(context, context.getString(R.string.upload_unsuccesfull), Toast.LENGTH_LONG).show();
			DialogManager.INSTANCE.dismissDialog();
		}		
	};

	/**
	 * Does nothing for an empty name; otherwise shows a progress dialog, POSTs the file bytes to
	 * the device's /data address and, whatever the HTTP result, keeps the dialog until a result
	 * broadcast or the timeout.
	 */
	public void uploadBackup(final String fileName, FragmentManager fragmentManager,
			Device3 selectedElanDevice) {
		if (!fileName.isEmpty() && !fileName.equalsIgnoreCase("")) {
			DialogManager.INSTANCE.showDialog(R.string.uploading_backup, fragmentManager, "TAG");
			ApiClient.INSTANCE.sendBitmapRequest(Request.Method.POST, selectedElanDevice.serverAddress + "/data",
					readBackupFile(fileName), new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.d(getClass().toString(), "eLAN backup successfully uploaded");
							// HTTP success only means the bytes arrived; the final outcome comes
							// from the broadcast this receiver waits for.
							Application.getInstance().registerReceiver(successReceiver,
									new IntentFilter(Application.getInstance().getPackageName() + uploadOkMessage));
							scheduleTimeout();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(getClass().toString(), "eLAN backup upload failed");
							Application.getInstance().registerReceiver(failureReceiver,
									new IntentFilter(Application.getInstance().getPackageName() + uploadFailMessage));
							scheduleTimeout();
						}
					});
		}

	}

	/**
	 * Looks the name up in the backup folder listing and reads the whole matching file into one
	 * buffer sized by its length. Returns null when storage permission is missing, the folder
	 * cannot be listed, no regular file has exactly that name, or opening or reading fails.
	 */
	public byte[] readBackupFile(String fileName) {
		byte[] buffer;
		if (Application.checkStoragePermission()) {
			File dirPath = Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
							+ "/iHC-MARF_eLAN_backup");
			if (dirPath.listFiles() != null) {
				for (File file : dirPath.listFiles()) {
					if (file.isFile() && file.getName().equals(fileName)) {
						try {
							String filePath = dirPath.getPath() + "/" + fileName;
							FileInputStream inputStream = new FileInputStream(
									filePath);
							try {
							File fileObj = new File(filePath);
							buffer = new byte[(int) fileObj.length()];
							// The buffer is returned only when the first read fills it completely;
							// a short read is logged and the loop goes on, which for a unique name
							// ends in null.
							if (inputStream.read(buffer) == buffer.length) {
								inputStream.read(buffer);
								return buffer;
							} else {
								inputStream.read(buffer);
								Log.d("FirmwareUpdate", "no equals");
							}
							} finally {
								inputStream.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		}
		return null;
	}

	/**
	 * Returns names, not paths, of the regular files ending in .bin; a missing or empty folder
	 * gives an empty list, never null.
	 */
	public List<String> listBackupFiles() {
		List<String> backupFiles = new ArrayList<String>();
		File dirPath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
						+ "/iHC-MARF_eLAN_backup");
		if (dirPath.listFiles() != null && dirPath.listFiles().length > 0) {
			for (File file : dirPath.listFiles()) {
				if (file.isFile() && file.getName().endsWith(".bin")) {
					backupFiles.add(file.getName());
				}
			}
		}
		return backupFiles;
	}

	/**
	 * Deletes regular files whose name matches exactly and reports each result in a toast through
	 * the context field, so this instance needs a context; an unlistable folder returns silently.
	 */
	public void deleteBackupFile(String fileName) {
		File dirPath = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
						+ "/iHC-MARF_eLAN_backup");
		File[] files = dirPath.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().equals(fileName)) {
				if (file.delete()) {
					Toast.makeText(context,
							fileName + " was succesfully deleted...",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "Error while deleting" + fileName,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public interface DownloadCallback {
		void onDownloadSuccess();

		void onDownloadFailed();
	}

	/**
	 * With no active network or a non-Wi-Fi one, asks first in a warning dialog whose download
	 * button continues to the device picker; on Wi-Fi goes straight to the picker.
	 */
	public void downloadBackup(final Context context, final FragmentManager fragmentManager) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		
		if(info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
			new AlertDialog.Builder(context, R.style.MaterialDialog)
			.setTitle(context.getString(R.string.mobile_data_usage))
			.setMessage(context.getString(R.string.mobile_data_warning))
			.setPositiveButton(context.getString(R.string.download), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDevicePicker(context, fragmentManager);
					dialog.dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.show();
		} else {
			showDevicePicker(context, fragmentManager);
		}
	}

	/**
	 * Lists the devices from ElanTable.getSelectedDevicesByCloud(false) as "ip:port" entries; the
	 * picked entry is mapped back to a device by ip, stored in selectedDevice and passed on to
	 * startDownload.
	 */
	private void showDevicePicker(final Context context, final FragmentManager fragmentManager) {
		List<Device3> allElanDevices = ElanTable.getSelectedDevicesByCloud(false);
		String[] items = new String[allElanDevices.size()];
		for (int i = 0; i < allElanDevices.size(); i++) {
			items[i] = allElanDevices.get(i).ip
					+ ":" + allElanDevices.get(i).port;
		}
		PickerDialogFragment dialogFragment = PickerDialogFragment
				.newInstance(items, ActionField.elanList);
		dialogFragment.setListener(new ActionDispatcher() {
			@Override
			public void dispatch(ActionField field, Object param) {
				if (param != null) {
					String selectedIp = (String) param;
					// The text before the last colon is used as the ip, so an "ip:port" entry
					// yields just the ip and an entry without a colon is used whole; if no device
					// matches, the pick is ignored.
					Device3 device = ElanTable.getByIp(selectedIp.contains(":")
							? selectedIp.substring(0, selectedIp.lastIndexOf(":")) : selectedIp);
					if (device != null) {
						selectedDevice = device;
						startDownload(context, fragmentManager);
					}
				}

			}

			@Override
			public void dispatchAll(ActionField field, Object... args) {}
		});
		dialogFragment.show(fragmentManager, "picker");
	}

	/**
	 * Replaces the context field with the caller's, shows the progress dialog and queues a GET for
	 * selectedDevice's /data address, with this object as both success and error listener.
	 */
	private void startDownload(final Context context, FragmentManager fragmentManager) {
		this.context = context;
		String address = selectedDevice.serverAddress + "/data";
		DialogManager.INSTANCE.showDialog(R.string.download_backup_data, fragmentManager, "TAG");
		downloadRequest = new ByteArrayRequest(Request.Method.GET, address, BackupManager.this, BackupManager.this, (HashMap<String, String>) ApiClient.buildAuthHeaders(ApiClient.findDeviceByUrl(address)), null);
		// 10000 ms initial timeout per attempt, with Volley's default retry count and backoff
		// multiplier.
		downloadRequest.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// Each download gets its own queue, kept in downloadQueue so both result callbacks can
		// stop it once the single request is done.
		RequestQueue queue = Volley.newRequestQueue(context, new HurlStack());
		downloadQueue = queue;
		queue.add(downloadRequest);
		Log.d(this.getClass().toString(), "eLAN data download started");

	}

	@Override
	public void onResponse(byte[] file) {
		if (downloadQueue != null) downloadQueue.stop();
		saveDownloadedBackup(file);
	}
	
	/**
	 * Returns defaultFilename unless a regular file of that name already exists, in which case
	 * "name.bin" becomes "name_t_" plus the formatted downloadTime plus ".bin". The name must
	 * contain ".bin", since substring uses its last index.
	 */
	private String timestampedFileName(String defaultFilename) {
		downloadTime = new Date();
		String fileName = defaultFilename;
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
				+ "/iHC-MARF_eLAN_backup");
		if(dir.listFiles() != null) {
			for (File file : dir.listFiles()) {
				// Each later file in the listing is compared with the possibly already renamed
				// name.
				if (file.isFile() && file.getName().equals(fileName)) {
					fileName = fileName.substring(0, fileName.lastIndexOf(".bin")) + "_t_" + dateFormat.format(downloadTime.getTime()) + ".bin";
				}
			}		
		}
		return fileName;
	}

	/**
	 * Writes the bytes into the backup folder under a name built from selectedDevice's ip and
	 * version, time-suffixed if taken, then swaps the progress dialog for a message with the saved
	 * path. Without storage permission it only dismisses the progress dialog, and a null array
	 * does nothing. An IOException or any other exception dismisses the dialog, shows an error
	 * toast and calls onDownloadFailed if a callback is set.
	 */
	public void saveDownloadedBackup(byte[] file) {
		if (Application.checkStoragePermission()) {
			Map<String, Object> json = new HashMap<String, Object>();

			if (file != null) {
				try {

					final String downloadedFile = ("SmartBox_" + selectedDevice.ip + "_fw_" + selectedDevice.version + ".bin");

					Log.d("DEBUG::RESUME FILE NAME", downloadedFile);

					try {
						long lengthOfFile = file.length;
						InputStream in = new ByteArrayInputStream(file);
						File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS
																						    + "/iHC-MARF_eLAN_backup");
						// mkdirs creates the folder and any missing parents and just returns false
						// when it already exists.
						folder.mkdirs();

						String filePath = timestampedFileName(downloadedFile);

						File newFile = new File(folder, filePath);
						json.put("resume_path", newFile.toString());
						
						BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(newFile));
						try {
						byte data[] = new byte[1024];

						long bytesIn = 0;

						// Copies in 1024-byte chunks from an in-memory stream over the same array,
						// so bytesIn ends equal to file.length.
						while ((bytesRead = in.read(data)) != -1) {
							bytesIn += bytesRead;
							outputStream.write(data, 0, bytesRead);
						}

						outputStream.flush();
						} finally {
							outputStream.close();
						}
						in.close();

						DialogManager.INSTANCE.dismissDialog();

						// Only the folder's last two path segments are shown, so a folder path
						// ending in A/B appears as A/B/ followed by filePath.
						String[] pathArray = folder.getAbsolutePath().split("/");
						new AlertDialog.Builder(context, R.style.MaterialDialog)
								.setMessage(context.getString(R.string.backup_download_sucessful,
										pathArray[pathArray.length - 2] + "/"
												+ pathArray[pathArray.length - 1] + "/" + filePath))
								.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
									// onDownloadSuccess fires only when the user confirms the
									// message, not when the file is written.
									public void onClick(DialogInterface dialog, int whichButton) {
										if (callback != null)
											callback.onDownloadSuccess();
									}
								}).show();

					} catch (IOException e) {
						e.printStackTrace();
						DialogManager.INSTANCE.dismissDialog();
						Toast.makeText(context, context.getString(R.string.file_dowload_error), Toast.LENGTH_SHORT).show();
						if (callback != null)
							callback.onDownloadFailed();
					}
				} catch (Exception e) {
					DialogManager.INSTANCE.dismissDialog();
					Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE");
					Toast.makeText(context, context.getString(R.string.file_dowload_error), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
					if (callback != null)
						callback.onDownloadFailed();
				}
			}

		} else {
			DialogManager.INSTANCE.dismissDialog();

		}

	}

	/**
	 * Stops the per-download queue and dismisses the progress dialog before reporting. A 401
	 * status, or an AuthFailureError without a network response, shows the admin-privileges toast;
	 * a response with another status is only logged; any other error without a response shows the
	 * generic download error.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		if (downloadQueue != null) downloadQueue.stop();
		DialogManager.INSTANCE.dismissDialog();
		Log.d("KEY_ERROR", "UNABLE TO DOWNLOAD FILE. ERROR:: " +  error.getMessage());
		if(error.networkResponse != null) {
			if(error.networkResponse.statusCode == 401) {
				Toast.makeText(context, R.string.adminPrivilegesRequired, Toast.LENGTH_SHORT).show();
			}
		} else if(error instanceof AuthFailureError) {
			Toast.makeText(context, R.string.adminPrivilegesRequired, Toast.LENGTH_SHORT).show();			
		} else {
			Toast.makeText(context, context.getString(R.string.file_dowload_error), Toast.LENGTH_SHORT).show();
		}
	}

}
