/*
 * Walks the user through reloading the locally stored installation after an app update. A first
 * screen offers to exit or continue; showUpdateScreen then lists the ELAN devices loaded by loader
 * 0 and registers four install broadcast receivers. Tapping a row selects or deselects that device
 * in ElanTable, and the right button wipes local data on a background thread, then, once
 * confirmed, starts RequestService to install. The install broadcasts drive the wait and result
 * dialogs, whose OK runs checkFirmwareVersions; that leads to either a firmware update prompt or
 * the cloud or login screens. The boolean flags below carry this state between callbacks.
 */
package com.soldatra.clicksmartapp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.cloud.CloudAccountsDialog;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.FirmwareTypes;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.elan.AddElanFragment;
import com.soldatra.clicksmartapp.elan.ActivityDisableStaticIP;
import com.soldatra.clicksmartapp.elan.ElanListFragment;
import com.soldatra.clicksmartapp.elan.ElanSearchFragment;
import com.soldatra.clicksmartapp.model.Device3;
import com.soldatra.clicksmartapp.model.Record;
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
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAppUpdate extends ControlBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener,
		PlayerListener.ExtendedPlayerListener, ConnectionChecker.Listener {

	/**
	 * Shows the first screen's title until showUpdateScreen replaces it with the update title.
	 */
	private TextView titleView;
	private ListView listView;
	private ElanAdapter adapter;
	/**
	 * Set true when an install ends, when a selected ELAN turns out unreachable or when
	 * deselecting the last ELAN wipes the data; row taps reset it to false. The result dialog's OK
	 * runs the firmware check only while it is true.
	 */
	private boolean dataChanged = false;
	private boolean installDone = false;
	/**
	 * Taken from the launching intent; when true the list keeps only ELANs with outdated firmware,
	 * and an empty list goes straight to the firmware check.
	 */
	private boolean afterUpdate = false;
	/**
	 * False on the first screen and true once showUpdateScreen has run; the two bottom buttons act
	 * differently depending on it.
	 */
	private boolean updateMode = false;
	/**
	 * Counts finished device info requests, whether they succeeded, failed to parse or failed
	 * outright; reaching the number of selected ELANs triggers the firmware list download.
	 */
	private int pendingFirmwareChecks = 0;
	/**
	 * Remembers that onPause unregistered the receivers while the update screen was showing, so
	 * onResume can register them again.
	 */
	private boolean receiversPaused = false;
	/**
	 * Holds the connection check started by checkElanStatus; both listener callbacks clear it.
	 */
	private ConnectionChecker elanStatusRequest;

	/**
	 * Chooses between the white and default layouts for both the activity and the list rows.
	 */
	private boolean whiteTheme = false;

	/**
	 * Backing list for ElanAdapter; fillElans rebuilds it from the cursor and a confirmed long
	 * press removes entries from it.
	 */
	private List<Device3> elans = new ArrayList<Device3>();

	/**
	 * Shows a cancelable wait dialog tagged "wait" while RequestService downloads the
	 * installation.
	 */
	private BroadcastReceiver installBeginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation Begin");

			DialogManager.INSTANCE.showDialogCancelable(
					R.string.downloadingNewData, getSupportFragmentManager(), "wait", true);
			installDone = false;
		}
	};

	/**
	 * Dismisses the wait dialog and sets dataChanged, so the OK of the success or error dialog
	 * that follows goes on to the firmware check.
	 */
	private BroadcastReceiver installEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation End");

			DialogManager.INSTANCE.dismissDialog();
			installDone = true;
			dataChanged = true;
		}
	};

	/**
	 * An error result uses the same dialog as success; whether OK goes on depends only on
	 * dataChanged.
	 */
	private BroadcastReceiver installErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation Error");
			showMessageDialog(getString(R.string.downloadingNewDataError));
			installDone = true;
		}
	};

	private BroadcastReceiver installSuccessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation Succesfull");
			showMessageDialog(getString(R.string.downloadingNewDataSuccesfull));
			installDone = true;
		}
	};

	/**
	 * Wires the three clickable views to this activity's onClick; without the "afterUpdate" extra
	 * the activity stays on the first screen until the right button is pressed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(this);
		this.whiteTheme = PrefsStore.INSTANCE
				.getBoolean(getString(R.string.enableWhite));
		setContentView(whiteTheme ? R.layout.white_activity_app_update
				: R.layout.activity_app_update);

		titleView = (TextView) findViewById(R.id.openingTitle);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setEmptyView(findViewById(R.id.cameraEmptyView));
		adapter = new ElanAdapter(this);
		listView.setAdapter(adapter);

		findViewById(R.id.rightButton).setOnClickListener(this);
		findViewById(R.id.leftButton).setOnClickListener(this);
		findViewById(R.id.controlBoxLeft).setOnClickListener(this);

		listView.setOnItemLongClickListener(this);

		// The presence of the extra alone opens the update screen; if it carries false, the screen
		// still opens but the list is not filtered by firmware version.
		if (getIntent().hasExtra("afterUpdate")) {
			afterUpdate = getIntent().getBooleanExtra("afterUpdate", false);
			showUpdateScreen();

		}
	}

	/**
	 * Only closes the ELAN search fragment; super is not called, so back does nothing on the other
	 * screens.
	 */
	@Override
	public void onBackPressed() {

		if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof ElanSearchFragment) {
			closeElanFragment();
		}

	}

	/**
	 * Coming back to the update screen re-runs showUpdateScreen, which restarts the loader
	 * destroyed in onPause and registers the receivers again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
		if (receiversPaused) {
			receiversPaused = false;
			showUpdateScreen();
		}
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
	 * as happens when the update screen was never shown; the catch keeps the pause from failing.
	 */
	@Override
	public void onPause() {
		super.onPause();
		receiversPaused = updateMode;
		try {
			unregisterReceiver(installEndReceiver);
			unregisterReceiver(installBeginReceiver);
			unregisterReceiver(installSuccessReceiver);
			unregisterReceiver(installErrorReceiver);
		} catch (IllegalArgumentException e) {
			Log.e(ActivityDisableStaticIP.class.toString(), e.getMessage(), e);
		}

		getSupportLoaderManager().destroyLoader(0);
	}

	/**
	 * Result dialog for an install; pressing Ok starts the firmware check only if an install end
	 * was received or the data changed otherwise.
	 */
	public void showMessageDialog(String msg) {
		new AlertDialog.Builder(ActivityAppUpdate.this, R.style.MaterialDialog)
				.setTitle(getString(R.string.downloadingNewData)).setMessage(msg)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (dataChanged)
							checkFirmwareVersions();

					}
				}).create().show();
	}

	/**
	 * Registers the receivers on actions built as the package name followed by a suffix, matching
	 * the broadcasts the install flow sends. initLoader reuses loader 0 if it already exists,
	 * which is why closeElanFragment destroys it first.
	 */
	public void showUpdateScreen() {
		updateMode = true;
		((TextView) findViewById(R.id.rightButtonText))
				.setText(R.string.download_data);
		((TextView) findViewById(R.id.leftButtonText)).setText(R.string.search);
		titleView.setText(R.string.alertAppUpdateMessageUpdateTitle);
		findViewById(R.id.selectBoxDisableIPTitle).setVisibility(View.VISIBLE);
		findViewById(R.id.listLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.appUpdate).setVisibility(View.GONE);

		getSupportLoaderManager().initLoader(0, null, this);
		registerReceiver(installBeginReceiver, new IntentFilter(
				getPackageName() + "INSTALLATION_BEGIN"));
		registerReceiver(installEndReceiver, new IntentFilter(getPackageName()
				+ "INSTALLATION_END"));
		registerReceiver(installSuccessReceiver, new IntentFilter(
				getPackageName() + "INSTALLATION_SUCCESFULL"));
		registerReceiver(installErrorReceiver, new IntentFilter(
				getPackageName() + "INSTALLATION_ERROR"));
	}

	/**
	 * With afterUpdate set, a device is kept only if its version compares below 3.0.162 and is not
	 * empty: "3.0.100" is listed, while "3.0.162", "3.1.0" and "" are not. Without the flag, every
	 * row is listed.
	 */
	public void fillElans(Cursor cursor) {
		elans.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Device3 elan = ElanTable.fromCursor(cursor);
				String fwVersion = elan.version;
				if (afterUpdate) {
					// after an update only ELANs with firmware older than 3.0.162 are listed
					if (DataUtils.compareVersions(fwVersion, "3.0.162") < 0
							&& !fwVersion.equals("")) {
						elans.add(elan);
					}
				} else {
					elans.add(elan);
				}
			}
			cursor.close();
		}
		adapter.notifyDataSetChanged();

		// A loaded cursor that left no outdated ELANs after an update skips the list and runs the
		// firmware check at once; the null cursor passed on loader reset never triggers it.
		if (cursor != null && elans.size() == 0 && afterUpdate) {
			checkFirmwareVersions();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ElanTable.createCursorLoader(ActivityAppUpdate.this, false);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		fillElans(cursor);
	}

	/**
	 * Empties the list when the loader's data goes away.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		fillElans(null);
	}

	/**
	 * The left button opens the ELAN search in update mode; otherwise it returns to
	 * ActivityAppLoading with CLEAR_TOP and the EXIT extra. The right button installs in update
	 * mode; otherwise it switches to the update screen.
	 */
	@Override
	public void onClick(View view) {
		final Intent intent;

		switch (view.getId()) {
		case R.id.leftButton:
			if (updateMode) {
				openElanFragment();
			} else {
				intent = new Intent(ActivityAppUpdate.this,
						ActivityAppLoading.class).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("EXIT", true);
				startActivity(intent);
			}
			break;
		case R.id.rightButton:
			if (updateMode) {
				clearDataAndInstall();
			} else {
				showUpdateScreen();
			}
			break;
		case R.id.controlBoxLeft:
			if (getSupportFragmentManager().findFragmentById(R.id.content) instanceof ElanSearchFragment) {
				closeElanFragment();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Swaps the update layout for the content container and places a new ElanSearchFragment in it,
	 * told through "fromAppUpdate" that it was opened from here.
	 */
	public void openElanFragment() {
		findViewById(R.id.controlBoxLeft).setVisibility(View.VISIBLE);
		findViewById(R.id.content).setVisibility(View.VISIBLE);
		findViewById(R.id.updateLayout).setVisibility(View.GONE);

		Bundle bundle = new Bundle();
		bundle.putBoolean("fromAppUpdate", true);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content, Fragment.instantiate(this,
				ElanSearchFragment.class.getName(), bundle));
		ft.commit();
	}

	/**
	 * Reverses openElanFragment's visibility changes and removes every non-null fragment from the
	 * manager in one transaction.
	 */
	public void closeElanFragment() {
		findViewById(R.id.controlBoxLeft).setVisibility(View.GONE);
		findViewById(R.id.content).setVisibility(View.GONE);
		findViewById(R.id.updateLayout).setVisibility(View.VISIBLE);

		if (getSupportFragmentManager().getFragments() != null) {
			List<Fragment> arrFragments = getSupportFragmentManager().getFragments();
			FragmentTransaction fmTransaction = getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : arrFragments) {
				if (fragment != null)
					fmTransaction.remove(fragment);
			}
			fmTransaction.commit();

			getSupportFragmentManager().getFragments().size();

		}

		// Destroying loader 0 makes the initLoader in showUpdateScreen create a fresh loader, so
		// ELANs added during the search appear in the list.
		getSupportLoaderManager().destroyLoader(0);
		showUpdateScreen();
	}

	/**
	 * The three cloud and socket services are stopped only when no alarm is active.
	 */
	private void clearDataAndInstall() {
		if (!Application.getInstance().getAlarmActive()) {
			stopService(new Intent(this, CloudRPCProtocol.class));
			stopService(new Intent(this, CloudWebSocketService.class));
			stopService(new Intent(this, WebSocketService.class));
		}

		// Deletes on a background thread; the dialog builder is made in onPreExecute and shown in
		// onPostExecute, both on the UI thread, so the confirmation appears only after the wipe
		// has finished.
		new AsyncTask<Void, Void, Void>() {

			AlertDialog.Builder b;

			@Override
			protected Void doInBackground(Void... params) {
				// wipe the locally stored installation before downloading it again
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
				// ELAN rows are kept and only their runtime fields are cleared, so the list still
				// shows the devices to install from.
				ElanTable.clearRuntimeFields();
				ScheduleTable.deleteByCloudFlag(false);
				return null;
			}

			@Override
			protected void onPreExecute() {
				b = new AlertDialog.Builder(ActivityAppUpdate.this,
						R.style.MaterialDialog);
			}

			@Override
			protected void onPostExecute(Void result) {
				b.setTitle(getString(R.string.downloadingNewData))
						.setMessage(getString(R.string.downloading_data))
						.setPositiveButton(getString(android.R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// Only Yes starts the install; No leaves the data wiped
										// without downloading anything.
										startService(new Intent(
												ActivityAppUpdate.this,
												RequestService.class)
												.putExtra("requestType",
														RequestService.RequestType.install)
												.putExtra("fromElanList", "0"));
									}
								})
						.setNegativeButton(getString(android.R.string.no), null).create().show();
			}
		}.execute();
	}

	/**
	 * Does nothing for an inactive device; for an active one it shows a non-cancelable wait dialog
	 * that one of the ConnectionChecker callbacks below dismisses.
	 */
	private void checkElanStatus(Device3 elan) {
		if (elan.active) {
			DialogManager.INSTANCE.showDialogCancelable(
					R.string.checkElanStatus, getSupportFragmentManager(), "wait", false);
			elanStatusRequest = new ConnectionChecker(elan);
			elanStatusRequest.setListener(this);
		}
	}

	@Override
	public void onPendingUpdated(List<String> arg0) {

	}

	@Override
	public void onDeviceConnected(Device3 elan) {
		elanStatusRequest = null;
		DialogManager.INSTANCE.dismissDialog();
	}

	/**
	 * An unreachable ELAN is deselected and saved, and dataChanged is raised so a later result
	 * dialog still runs the firmware check.
	 */
	@Override
	public void onDeviceDisconnected(Device3 elan) {
		elanStatusRequest = null;
		elan.active = false;
		ElanTable.updateSelected(elan);
		Toast.makeText(getApplication().getApplicationContext(),
				Application.getStringById(R.string.elan_not_reacheable),
				Toast.LENGTH_SHORT).show();

		dataChanged = true;

		DialogManager.INSTANCE.dismissDialog();
	}

	@Override
	public void onPlay() {

	}

	/**
	 * Forwards player position changes to the control bar's back button.
	 */
	@Override
	public void onPositionChanged(int position) {
		setBackButton(position);
	}

	/**
	 * Forwards the player pause to the control bar's save button.
	 */
	@Override
	public void onPause2() {
		setSaveButton();
	}

	@Override
	public void onStopped() {

	}

	@Override
	public void onPositionSelected(int position) {

	}

	/**
	 * Adapter over the outer elans list; rows are recycled through ViewHolder tags.
	 */
	class ElanAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public ElanAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return elans.size();
		}

		public Device3 getElan(int i) {
			return elans.get(i);
		}

		@Override
		public Object getItem(int i) {
			return getElan(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		/**
		 * The icon and checkbox both mirror elan.active, so a recycled row always shows the state
		 * of the device now bound to it.
		 */
		@Override
		public View getView(final int i, View v, ViewGroup viewGroup) {
			final Device3 elan;

			if (v == null) {
				v = inflater
						.inflate(
								whiteTheme ? R.layout.white_item_elan
										: R.layout.item_elan, viewGroup, false);

				ViewHolder newHolder = new ViewHolder();
				newHolder.icon = (ImageView) v.findViewById(R.id.elan_image);
				newHolder.label = (TextView) v.findViewById(R.id.elan_text);
				newHolder.checkBox = (CheckBox) v.findViewById(R.id.elan_cbx);
				newHolder.container = (FrameLayout) v.findViewById(R.id.container);

				v.setTag(newHolder);
			}

			final ViewHolder holder = (ViewHolder) v.getTag();
			elan = getElan(i);

			holder.icon.setImageResource(elan.active ? R.drawable.elan_modry
					: R.drawable.elan_bily);
			holder.checkBox.setChecked(elan.active);

			// The "##" markers make styleBetween enlarge the label by 1.5 times, while the ip:port
			// line below it keeps the normal size.
			CharSequence text = TextFormatter.styleBetween("##"
					+ elan.label
					+ "##\n"
					+ elan.ip
					+ ":"
					+ elan.port, "##",
					new RelativeSizeSpan(1.5f));

			holder.label.setText(text);

			// A new listener is set on every bind so it captures the device and holder of this
			// position.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deselecting goes ahead only if ElanTable still reports at least one selected
					// ELAN; otherwise the tap just logs. For example, with two selected, tapping
					// one leaves one and keeps the data; tapping the last one then wipes the
					// installation and sets dataChanged.
					if (holder.checkBox.isChecked()) {
						if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
							holder.checkBox.setChecked(false);
							elan.active = false;
							ElanTable.updateSelected(elan);
							dataChanged = false;
							if (ElanTable.getSelectedDevicesByCloud(false)
									.size() == 0) {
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
								dataChanged = true;
							}
						} else {
							Log.e("elan", "else...");
						}
					} else {
						holder.checkBox.setChecked(true);
						elan.active = true;
						ElanTable.updateSelected(elan);
						dataChanged = false;
					}
					// Runs after every tap, but checkElanStatus acts only on devices that are
					// active after the toggle, so only newly selected ELANs are checked.
					checkElanStatus(elan);
				}
			});

			return v;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView label;
		CheckBox checkBox;
		FrameLayout container;
	}

	/**
	 * After confirmation, deleting an active ELAN first wipes the installation data; the row is
	 * then removed from ElanTable by its timestamp and from the list by position. Returning true
	 * marks the long press as handled.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			final int i, long l) {
		final Device3 elan = elans.get(i);

		if (elan != null) {
			ConfirmDialog.showConfirmDialog(ActivityAppUpdate.this,
					getString(R.string.confirm_delete_elan, elan.label),
					null, new Runnable() {

						@Override
						public void run() {
							if (elan.active) {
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
								dataChanged = false;
							}

							ElanTable.deleteById(elan.timestamp);
							elans.remove(i);
							adapter.notifyDataSetChanged();
						}
					});
		}

		return true;
	}

	/**
	 * Does nothing when no ELAN is selected. Otherwise it resets the counter and sends one info
	 * request per selected device.
	 */
	private void checkFirmwareVersions() {
		if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {

			DialogManager.INSTANCE.showDialogWithOptions(R.string.checkFWVersion,
					getSupportFragmentManager(), "fw", false, true);
			pendingFirmwareChecks = 0;
			for (Device3 device1 : ElanTable.getSelectedDevicesByCloud(false)) {

				final Device3 device = device1;
				AddElanFragment.requestInfo(device, new Response.Listener() {
					@Override
					public void onResponse(Object o) {
						parseInfo((JSONObject) o);
					}

					public void parseInfo(JSONObject response) {
						JSONObject jobject;


						try {
							jobject = response.getJSONObject("info");
							// The first firmware type whose "<type> version" key is present sets
							// the device's version and hostname, with protocol "ir" for ELAN-IR
							// and "rf" for every other type. The device is saved only if the
							// "info" object parses.
							for (String name : FirmwareTypes.TYPES) {
								if (jobject.has(name + " version")) {
									if (name.equals("ELAN-IR")) {
										device.protocol = "ir";
									} else {
										device.protocol = "rf";
									}
									device.version = jobject.getString(name
											+ " version");
									device.hostname = "" + name;
									break;
								}
							}
							ElanTable.save(device);
							Log.e("checkIfShowUpdateDialog", device.label + " fw: " + device.version);
						} catch (JSONException e) {
							// no firmware info; the device still counts as checked
						}
						// Success, parse failure and network error all increment the counter, so
						// the download runs once after the last reply. For example, with three
						// selected ELANs where two answer and one fails, the third callback brings
						// the count to 3.
						pendingFirmwareChecks++;
						if (pendingFirmwareChecks == ElanTable
								.getSelectedDevicesByCloud(false).size()) {
							downloadFirmwareList();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						pendingFirmwareChecks++;

						if (pendingFirmwareChecks == ElanTable
								.getSelectedDevicesByCloud(false).size()) {
							downloadFirmwareList();
						}
					}
				});

				// Also sends each device's label; the replies to this request are ignored.
				AddElanFragment.uploadLabel(device, new Response.Listener() {
					@Override
					public void onResponse(Object o) {
						parseInfo((JSONObject) o);
					}

					public void parseInfo(JSONObject response) {
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {

					}
				});
			}
		}
	}

	/**
	 * Fetches the firmware list through FirmwareUpdater; availability is checked only once its
	 * listener reports the firmwares found.
	 */
	private void downloadFirmwareList() {
		Log.e("downloadLatestFwVersion", "getUpdates");
		FirmwareUpdater.checkForUpdates(
				new FirmwareUpdater.UpdateListener() {
					@Override
					public void onFirmwaresFound(FirmwareUpdate[] firmwareUpdates) {
						Log.e("downloadLatestFwVersion",
								"onFirmwareListDownloaded");

						checkUpdateAvailability();
					}
				}, getApplication()
		);
	}

	/**
	 * Runs 3.5 seconds later and dismisses the "fw" dialog. If an update is available, one
	 * selected ELAN gets the prompt only when "elanFWUpdate" is false and the stored
	 * "elanFWUpdateTime" is more than 30000 ms old: stored T, now T+20 s gives no dialog, T+31 s
	 * shows it. More than one selected ELAN always gets the prompt.
	 */
	private void checkUpdateAvailability() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				DialogManager.INSTANCE.dismissDialog();
				ElanListFragment.refreshUpdateAvailability();
				if (PrefsStore.INSTANCE
						.getBoolean("pref_update_available")) {
					if (ElanTable.getSelectedDevicesByCloud(false).size() == 1) {
						if (!PrefsStore.INSTANCE
								.getBoolean("elanFWUpdate")
								&& PrefsStore.INSTANCE
								.getLong(
										"elanFWUpdateTime")
								+ 30000 < Calendar.getInstance()
								.getTimeInMillis()) {
							showElanUpdateDialog();
						}
					} else if (ElanTable
							.getSelectedDevicesByCloud(false).size() > 1) {
						showElanUpdateDialog();
					}
				} else {
					// With no update pending, sets the alertAppUpdate preference to 1 and shows
					// the completion screen for 10 seconds before routing.
					PrefsStore.INSTANCE.setInteger(getString(R.string.alertAppUpdate), 1);

					findViewById(R.id.updateLayout).setVisibility(View.GONE);

					findViewById(R.id.completeScreen).setVisibility(View.VISIBLE);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// A single cloud account is selected if it isn't already, then opens
							// cloud connect when enabled and the login form otherwise; any other
							// count of accounts goes through routeAfterUpdate.
							if (CloudAccountTable.getAllAccounts().size() == 1) {

								Record account = CloudAccountTable.getAllAccounts().get(0);
								if (account != null) {
									if (!account.selected) {
										CloudAccountTable.setSelected(true, account.updatedAt);
									}
									if (account.enabled) {
										startActivity(new Intent(getApplication(), ActivityCloudOrElanConnect.class));
									} else {
										startActivity(new Intent(getApplication(), ActivityAppLoginForm.class));
									}
								} else {
									startActivity(new Intent(getApplication(), ActivityAppLoginForm.class));
								}

							} else {
								routeAfterUpdate();
							}
						}
					}, 10000);
				}
			}
		}, 3500);
	}

	/**
	 * From the caller above this runs with zero or several accounts. With several, the chosen
	 * account replaces the previously selected one and decides between cloud connect and login; a
	 * null choice or no accounts at all leads to the login form.
	 */
	private void routeAfterUpdate() {
		if (CloudAccountTable.getAllAccounts().size() > 0) {
			CloudAccountsDialog d = new CloudAccountsDialog();
			d.setListener(new ActionDispatcher() {
				@Override
				public void dispatch(ActionDispatcher.ActionField action, Object value) {
					if (value != null) {
						Record previousSelected = CloudAccountTable.getSelectedAccount();
						if (previousSelected != null) {
							CloudAccountTable.setSelected(false, previousSelected.updatedAt);
						}
						Record newSelected = (Record) value;
						CloudAccountTable.setSelected(true, newSelected.updatedAt);
						if (newSelected.enabled) {
							startActivity(new Intent(getApplication(), ActivityCloudOrElanConnect.class));
						} else {
							startActivity(new Intent(getApplication(), ActivityAppLoginForm.class));
						}
					} else {
						startActivity(new Intent(getApplication(), ActivityAppLoginForm.class));
					}
				}

				@Override
				public void dispatchAll(ActionDispatcher.ActionField action, Object... value) {

				}
			});
			d.show(getSupportFragmentManager(), "accList");
		} else {
			startActivity(new Intent(getApplication(), ActivityAppLoginForm.class));
		}
	}

	/**
	 * Runs from a delayed handler, so isFinishing guards against showing a dialog on a closing
	 * activity; the dialog can't be cancelled and its only button opens ActivityOthersSettings
	 * with "fromAppUpdate".
	 */
	private void showElanUpdateDialog() {
		if (!isFinishing()) {
			AlertDialog.Builder b = new AlertDialog.Builder(
					ActivityAppUpdate.this, R.style.MaterialDialog);
			b.setTitle(R.string.elan_update_title);
			b.setCancelable(false);
			b.setMessage(R.string.elan_need_update).setCancelable(false)
					.setPositiveButton(R.string.elan_update_btn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									startActivity(new Intent(getApplication(),
											ActivityOthersSettings.class).putExtra(
											"fromAppUpdate", true));

								}
							});
			b.create();
			b.show();
		}
	}

}
