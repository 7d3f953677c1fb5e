/*
 * Shows a loading screen whose progress bar is driven by a Handler loop that reposts one Runnable
 * every 10 ms, and routes the user onward once the counter reaches 100. On the first start it
 * opens the opening message. Otherwise it leaves promo mode and, with no selected devices for the
 * false cloud flag, picks the app update, login or cloud/Elan connect screen from the stored
 * accounts. With such devices it may show the existing-installations dialog, then queries each
 * device's firmware, counts the replies, downloads the firmware list and after a delay shows an
 * update dialog or does the same account routing. An "EXIT" extra closes the screen instead.
 */
package com.soldatra.clicksmartapp.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.a_2;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.cloud.CloudAccountsDialog;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.elan.AddElanFragment;
import com.soldatra.clicksmartapp.elan.ElanListFragment;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Record;
import com.soldatra.clicksmartapp.network.FirmwareUpdate;
import com.soldatra.clicksmartapp.network.FirmwareUpdater;
import com.soldatra.clicksmartapp.network.FirmwareUpdater.UpdateListener;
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
import com.soldatra.clicksmartapp.provider.SettingsHelperTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAppLoading extends ControlBarActivity implements
		View.OnClickListener {
	/**
	 * Loop counter feeding the secondary progress; routing fires only when it equals exactly 100,
	 * so a "progress" extra above 100 means routing never runs.
	 */
	private int progress = 0;
	private Handler handler;
	private Runnable r;
	private ProgressBar progressBar;
	/**
	 * Number of device info requests that have finished, successes and failures alike; when it
	 * matches the selected device count, the firmware list is fetched.
	 */
	private int fwCheckCount = 0;
	private LinearLayout titleLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(ActivityAppLoading.this);
		if (PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
			setContentView(R.layout.white_activity_app_loading);
		else
			setContentView(R.layout.activity_app_loading);

		progressBar = (ProgressBar) findViewById(R.id.loadingBar);

		titleLayout = (LinearLayout) findViewById(R.id.title);
		titleLayout.setOnClickListener(this);
		// Exit path: the WebSocket service is stopped only when it is marked connected and no
		// alarm is active, and no loop is started, so handler and r stay null.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			if (SettingsHelperTable.getSetting("IS_WEBSOCKET_CONNECTED")) {
				if (!Application.getInstance().getAlarmActive()) {
					stopService(new Intent(this, WebSocketService.class));
				}
			}
			finish();
		} else {
			handler = new Handler();
			r = new Runnable() {
				public void run() {

					if (progress == 100) {
						// Clears the Elan firmware update markers each routing pass; with time 0,
						// the 30-second check in navigateAfterDelay passes for any current clock.
						PrefsStore.INSTANCE.setLong("elanFWUpdateID", -1L);
						PrefsStore.INSTANCE.setLong("elanFWUpdateTime", 0L);
						PrefsStore.INSTANCE.setBoolean("elanFWUpdate", false);
						// appStart 0 marks a first launch: both alert flags are set to 1, so the
						// app update check here and the existing-installations dialog are skipped
						// on later starts.
						if (PrefsStore.INSTANCE.getInteger("appStart") == 0) {

							PrefsStore.INSTANCE.setInteger(
									getString(R.string.alertForExistingInstallationsOnly),
									1);
							PrefsStore.INSTANCE.setInteger(
									getString(R.string.alertAppUpdate), 1);
							PrefsStore.INSTANCE.setInteger("appStart", 1);

							startActivity(new Intent(
									getApplicationContext(),
									ActivityOpeningMessage.class));
						} else {
							if (PrefsStore.INSTANCE.getString("isPromo")
									.equalsIgnoreCase("true")) {
								// Leaving promo mode: wipe the local tables and preferences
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
								// After the wipe, isPromo is written back as "false" so this
								// branch is not taken again.
								PrefsStore.INSTANCE.clear();
								PrefsStore.INSTANCE.setString("isPromo", "false");
								ElanTable.clearRuntimeFields();

							}
							PrefsStore.INSTANCE.setString("isPromo", "false");
							PrefsStore.INSTANCE.setBoolean(
									getString(R.string.cloudLogging), false);
							// Routing without local devices: alertAppUpdate 0 opens the update
							// screen; exactly one account is auto-selected and opens connect if
							// enabled, else login; zero or several accounts go through
							// fetchAccountSelection.
							if (ElanTable.getSelectedDevicesByCloud(false)
									.size() == 0) {
								if (PrefsStore.INSTANCE
										.getInteger(getString(R.string.alertAppUpdate)) == 0)
									startActivity(new Intent(
											getApplication(),
											ActivityAppUpdate.class));
								else if (CloudAccountTable.getAllAccounts()
										.size() == 1) {
									Record account = (Record) CloudAccountTable.getAllAccounts()
											.get(0);
									if (account != null) {
										if(!account.selected)
											CloudAccountTable.setSelected(true, account.updatedAt);
										if (account.enabled)
											startActivity(new Intent(
													getApplication(),
													ActivityCloudOrElanConnect.class));
										else {
											startActivity(new Intent(getApplication(),
													ActivityAppLoginForm.class));
										}
									} else
										startActivity(new Intent(
												getApplication(),
												ActivityAppLoginForm.class));
								} else
									fetchAccountSelection();
							} else {
								// "afterUpdate" skips the existing-installations dialog and goes
								// straight to the firmware check.
								if (getIntent().hasExtra("afterUpdate"))
									checkFirmwareVersions();
								else
									showExistingInstallationsDialog();
							}
						}
					}
					// The increment comes after the check and the Runnable keeps reposting itself
					// past 100; only onPause stops it, and 100 ticks of 10 ms put routing about
					// one second after start.
					progress++;
					progressBar.setSecondaryProgress(progress);
					handler.postDelayed(this, 10);

				}
			};
			handler.postDelayed(r, 10);
		}
		requestStoragePermissions();
	}

	/**
	 * Returns false so no menu is shown; each request to build the menu opens the settings screen
	 * instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Opening the menu shows the settings screen instead.
		startActivity(new Intent(this, ActivitySettings.class));
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Resetting progress makes routing run again after coming back to this screen; a "progress"
	 * extra of 90, for example, routes after about 10 ticks, roughly 100 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
		progress = 0;
		if (getIntent().hasExtra("progress"))
			progress = getIntent().getIntExtra("progress", 0);
		// r is null on the exit path, where the handler was never created.
		if (r != null)
			handler.postDelayed(r, 10);
	}

	@Override
	protected void onPause() {
		// On the exit path handler is null, so removeCallbacks throws a NullPointerException that
		// the empty catch absorbs.
		try {
			handler.removeCallbacks(r);
		} catch (Exception e) {
		}
		super.onPause();

	}

	@Override
	public void onClick(View v) {
		// No case matches, so clicks on the title layout have no effect.
		switch (v.getId()) {
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * With zero accounts the login form opens directly; otherwise the chooser dialog routes by the
	 * picked account.
	 */
	private void fetchAccountSelection() {
		if (CloudAccountTable.getAllAccounts().size() > 0) {
			CloudAccountsDialog cloudAccountsDialog = new CloudAccountsDialog();
			cloudAccountsDialog
					.setListener(new ActionDispatcher() {
						@Override
						public void dispatch(ActionField field, Object value) {

							if (value != null) {
								// The previously selected account is deselected before the chosen
								// one is marked, both keyed by updatedAt; a null choice leads to
								// the login form.
								Record current = CloudAccountTable
										.getSelectedAccount();
								if (current != null)
									CloudAccountTable.setSelected(false,
											current.updatedAt);
								Record account = (Record) value;
								CloudAccountTable.setSelected(true, account.updatedAt);
								if (account.enabled) {
									startActivity(new Intent(getApplication(),
											ActivityCloudOrElanConnect.class));
								} else {
									startActivity(new Intent(getApplication(),
											ActivityAppLoginForm.class));
								}
							} else
								startActivity(new Intent(getApplication(),
										ActivityAppLoginForm.class));
						}

						@Override
						public void dispatchAll(ActionField field,
								Object... values) {
						}
					});
			cloudAccountsDialog.a(e(), "accList");
		} else
			startActivity(new Intent(getApplication(), ActivityAppLoginForm.class));
	}
	
	/**
	 * On API 23 and above, collects read and write storage whenever their check result is not
	 * PERMISSION_GRANTED and asks for all of them in one request with code 1; older versions ask
	 * nothing.
	 */
	private void requestStoragePermissions() {
		if (Build.VERSION.SDK_INT >= 23) {
			List<String> reqPermissions = new ArrayList<>();
			if (a_2.b(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				reqPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			
			if (a_2.b(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			
			if (reqPermissions.size() > 0) {
				String[] perms = new String[reqPermissions.size()];
				reqPermissions.toArray(perms);
				a_2.a(this, perms, 1);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			default:
		}
	}
	
	/**
	 * Shows the existing-installations dialog when a selected Elan runs firmware older than 3.0.162,
	 * then continues with the firmware version check.
	 */
	private void showExistingInstallationsDialog() {
		List<Device3> devices = ElanTable.getSelectedDevicesByCloud(false);
		boolean firmwareUpdateAvailable = false;
		if (devices.size() > 0) {
			for (Device3 d : devices) {
				String currentVersion = d.version;
				// Versions that compare below "3.0.162" flag the dialog, for example "3.0.150"; an
				// empty version is excluded, though it is still passed to compareVersions first.
				if (DataUtils.compareVersions(currentVersion, "3.0.162") < 0
						&& !currentVersion.equals("")) {
					firmwareUpdateAvailable = true;
				}
			}
		}
		
		Log.e("ALERT", "" + PrefsStore.INSTANCE.getInteger(getString(R.string.alertForExistingInstallationsOnly)));
		// The dialog appears only while the flag is 0, and any dispatch from it continues with
		// checkFirmwareVersions.
		if (firmwareUpdateAvailable && PrefsStore.INSTANCE.getInteger(getString(R.string.alertForExistingInstallationsOnly)) == 0) {
			OpeningMessageDialog dialog = OpeningMessageDialog
					.newInstance(false);
			
			dialog.setInstallationListener(new ActionDispatcher() {
				@Override
				public void dispatch(ActionField field, Object value) {
					checkFirmwareVersions();
				}
				
				@Override
				public void dispatchAll(ActionField field, Object... values) {
				
				}
			});
			dialog.a(e(), "fragExistingInstallationsDialog");
		} else {
			checkFirmwareVersions();
		}
	}
	
	private void checkFirmwareVersions() {
		// With no selected devices nothing further is started here, and the loading loop has
		// already passed 100.
		if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
			
			// Show a progress dialog while the devices are checked
			DialogManager.INSTANCE.showDialogWithOptions(R.string.checkFWVersion,
					e(), "fw", false, true);
			// Reset before sending requests so a repeated check counts from zero.
			fwCheckCount = 0;
			for (final Device3 d : ElanTable.getSelectedDevicesByCloud(false)) {
				AddElanFragment.requestInfo(d, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							JSONObject inf = response.getJSONObject("info");
							// The first firmware type that has a "<type> version" key sets the
							// version, the hostname to the type name, and the protocol to "ir" for
							// ELAN-IR or "rf" for any other type; a reply without "info" is not
							// saved but is still counted.
							for (String fw : FirmwareTypes.TYPES) {
								if (inf.has(fw + " version")) {
									if(fw.equals("ELAN-IR"))
										d.protocol = "ir";
									else
										d.protocol = "rf";
									d.version = inf.getString(fw + " version");
									d.hostname = "" + fw;
									break;
								}
								
							}
							
							ElanTable.save(d);
							Log.e("checkIfShowUpdateDialog", d.label + " fw: " + d.version);
						} catch (JSONException e) {
						}
						
						fwCheckCount++;
						// Fetch the latest firmware list only once all devices were checked
						if (fwCheckCount == ElanTable
								.getSelectedDevicesByCloud(false).size()) {
							downloadLatestFirmwareList();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						fwCheckCount++;
						// Fetch the latest firmware list only once all devices were checked
						if (fwCheckCount == ElanTable
								.getSelectedDevicesByCloud(false).size()) {
							downloadLatestFirmwareList();
						}
					}
				});
				
				// Label uploads run next to the info requests; their replies are ignored and are
				// not counted.
				AddElanFragment.uploadLabel(d, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						onUploadResponse(response);
					}
					
					public void onUploadResponse(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
			}
			
		}
	}
	
	private void downloadLatestFirmwareList() {
		Log.e("downloadLatestFwVersion", "getUpdates");
		FirmwareUpdater.checkForUpdates(new UpdateListener() {
			@Override
			public void onFirmwaresFound(FirmwareUpdate[] firmwares) {
				Log.e("downloadLatestFwVersion", "onFirmwareListDownloaded");
				// Navigation follows the list download; the "fw" dialog stays open until
				// navigateAfterDelay dismisses it.
				navigateAfterDelay();
			}
		}, getApplication());
	}
	
	private void navigateAfterDelay() {
		// After 3500 ms the dialog closes and update availability is refreshed before
		// "pref_update_available" is read.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				DialogManager.INSTANCE.dismissDialog();
				ElanListFragment.refreshUpdateAvailability();
				
				
				if (PrefsStore.INSTANCE.getBoolean("pref_update_available")) {
					
					if (ElanTable
							.getSelectedDevicesByCloud(false).size() == 1) {
						// With one device, the update dialog needs elanFWUpdate false and a stored
						// time more than 30000 ms in the past; after the reset at routing start
						// (time 0) this holds, while with two or more devices the dialog always
						// shows.
						if (!PrefsStore.INSTANCE
								.getBoolean("elanFWUpdate")
								&& PrefsStore.INSTANCE
								.getLong("elanFWUpdateTime") + 30000L < Calendar
								.getInstance()
								.getTimeInMillis())
							showElanUpdateDialog();
						
					} else if (ElanTable
							.getSelectedDevicesByCloud(false).size() > 1)
						showElanUpdateDialog();
				} else {
					// Without an update, the same one-account or chooser routing as in the loading
					// loop is used.
					if (CloudAccountTable.getAllAccounts()
							.size() == 1) {
						Record account = (Record) CloudAccountTable
								.getAllAccounts().get(
										0);
						if (account != null) {
							if(!account.selected)
								CloudAccountTable.setSelected(true, account.updatedAt);
							if (account.enabled)
								startActivity(new Intent(
										getApplication(),
										ActivityCloudOrElanConnect.class));
							else
								startActivity(new Intent(
										getApplication(),
										ActivityAppLoginForm.class));
							
						} else
							startActivity(new Intent(
									getApplication(),
									ActivityAppLoginForm.class));
						
					} else
						fetchAccountSelection();
				}
			}
		}, 3500);
	}
	
	private void showElanUpdateDialog() {
		android.support.v7.a.c.a_2 fields = new android.support.v7.a.c.a_2(this, R.style.MaterialDialog);
		fields.a(R.string.elan_update_title);
		fields.a(false);
		fields.b(R.string.elan_need_update)
				.a(false)
				.a(R.string.elan_update_btn,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								// The button opens the other-settings screen with
								// "fromLoadingPage" set to true.
								startActivity(new Intent(
										getApplication(),
										ActivityOthersSettings.class)
										.putExtra("fromLoadingPage", true));
							}
						});

		fields.b();
		fields.c();
	}
}
