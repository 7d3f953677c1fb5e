/*
 * Activity that picks a white or default layout from a stored preference, calls showGuide on first
 * creation, and listens for four installation broadcasts whose actions start with the package
 * name. The receivers are registered in onResume and removed in onPause, so they act only in the
 * foreground. They reload devices through the object tagged "0", open or close a waiting dialog,
 * and update installFinished, installFailed and dataDownloaded. Back from ElanListFragment is
 * blocked while dataDownloaded is false, and otherwise may first wipe local data or end the cloud
 * session.
 */
package com.soldatra.clicksmartapp.elan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ControlBarActivity;
import com.soldatra.clicksmartapp.activity.HelperFragment;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DialogManager;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.CloudWebSocketService;
import com.soldatra.clicksmartapp.provider.CloudAccountTable;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceTypeTable;
import com.soldatra.clicksmartapp.provider.ElanTable;
import com.soldatra.clicksmartapp.provider.FloorPlans;
import com.soldatra.clicksmartapp.provider.HeatSources;
import com.soldatra.clicksmartapp.provider.ProductTypes;
import com.soldatra.clicksmartapp.provider.RoomDeviceContract;
import com.soldatra.clicksmartapp.provider.RoomContract;
import com.soldatra.clicksmartapp.provider.RoomTypeContract;
import com.soldatra.clicksmartapp.provider.SceneStore;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;

import java.util.List;

public class ActivityElan extends ControlBarActivity implements PlayerListener.ExtendedPlayerListener{
    /**
     * Set true by the error broadcast and false by the success broadcast.
     */
    private boolean installFailed = false;
    /**
     * Set false by the begin broadcast, then true again by the success, error or end broadcast.
     */
    public boolean installFinished = false;

	public boolean fragmentPending = false;

    /**
     * Starts true and is set true again only by the end broadcast; onBackPressed refuses to leave
     * ElanListFragment while it is false.
     */
    public boolean dataDownloaded = true;

    // ================================================================================
	// Overridden methods
	// ================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application.lockOrientation(this);

        boolean useWhiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        if (useWhiteTheme) {
            setContentView(R.layout.white_activity_elan);

        } else {
            setContentView(R.layout.activity_elan);
        }

		// showGuide(false) is called only when e().f() returns null.
		if (e().f() == null) {

			showGuide(false);
		}

		if (Application.isTablet()) {
			ViewGroup vg = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			Application.fitViewWidth(vg, R.id.content);
		}
	}

	protected void onResume() {
		super.onResume();

		// Alarm activity is off while this activity is in the foreground and switched back on in
		// onPause.
		Application.getInstance().setAlarmActive(false);

		Application.hideSystemUi(this.getWindow().getDecorView());

		// Each action is the package name followed directly by a fixed suffix with no dot, spelled
		// exactly as here. For a package p, the action is pINSTALLATION_BEGIN, so a sender must
		// build the same string.
		registerReceiver(installBeginReceiver, new IntentFilter( getPackageName() + "INSTALLATION_BEGIN" ));
		registerReceiver(installEndReceiver, new IntentFilter( getPackageName() + "INSTALLATION_END" ));
		registerReceiver(installSuccessReceiver, new IntentFilter( getPackageName() + "INSTALLATION_SUCCESFULL" ));
		registerReceiver(installErrorReceiver, new IntentFilter( getPackageName() + "INSTALLATION_ERROR" ));

	}

	@Override
	public void onPause() {
		super.onPause();

		Application.getInstance().setAlarmActive(true);

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the catch logs it so onPause still returns normally.
		try {
			unregisterReceiver(installEndReceiver);
			unregisterReceiver(installBeginReceiver);
			unregisterReceiver(installSuccessReceiver);
			unregisterReceiver(installErrorReceiver);
		}
		catch (IllegalArgumentException e) {
			Log.e(ActivityElan.class.toString(), e.getMessage(), e);
		}
	}

	private BroadcastReceiver installBeginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation Begin");
			// Opens a cancelable dialog tagged "wait", which the end and error receivers dismiss
			// but the success receiver does not.
			DialogManager.INSTANCE.showDialogCancelable(R.string.downloadingNewData, e(), "wait", true);
			installFinished = false;
		}
	};

	private BroadcastReceiver installSuccessReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation Succesfull");

			// If an object is tagged "0", it is cast to HelperFragment and told to reload devices.
			// The error and end receivers repeat this step.
			if (e().a("0") != null) {
				((HelperFragment) e().a("0")).loadDevices();
			}

			installFailed = false;

			// Marks the install finished without failure, but leaves dataDownloaded to the end
			// receiver.
			showMessage(getString(R.string.downloadingNewDataSuccesfull));
			installFinished = true;

		}
	};

	private BroadcastReceiver installErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation Error");

			if (e().a("0") != null) {
				((HelperFragment) e().a("0")).loadDevices();
			}

			// The waiting dialog is dismissed before the error message is shown.
			DialogManager.INSTANCE.dismissDialog();
			installFailed = true;

			showMessage(getString(R.string.downloadingNewDataError));

			installFinished = true;
		}
	};

	private BroadcastReceiver installEndReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(this.getClass().toString(), "Installation End");

			if (e().a("0") != null) {
				((HelperFragment) e().a("0")).loadDevices();
			}

			DialogManager.INSTANCE.dismissDialog();
			installFinished = true;
			// The only assignment to dataDownloaded after construction, so leaving
			// ElanListFragment depends on the end broadcast once something sets it false.
			dataDownloaded = true;
		}
	};

	@Override
	public void onBackPressed() {
		// Only the ElanListFragment page runs the download check and cleanup; back from other
		// content goes straight to the reporting step and super.onBackPressed.
		if (e().a(R.id.content) instanceof ElanListFragment) {
		    if (!dataDownloaded) {
	            Toast.makeText(this, R.string.needToDownloadData, Toast.LENGTH_SHORT).show();
	            return;
		    }

            // With no selected devices at all, every local table is emptied, but scenes and
            // schedules are deleted only where their cloud flag is false.
            if (ElanTable.getSelectedDevices().size() < 1) {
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

            } else if (ElanTable.getSelectedDevicesByCloud(false).size() > 0) {
                stopService(new Intent(this, CloudWebSocketService.class));

                PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
                PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);

                if (CloudAccountTable.getSelectedAccount() != null) {
                    CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                }

                Application.getInstance().enableDataSync();

            }
        }

        // Reached on every back press except the blocked one above.
        Application.updateCrashlyticsUser();
        super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each element of e().f() that implements View.OnClickListener gets the click, in list
		// order; a null list forwards nothing.
		List<m> al = e().f();
		if (al != null) {
			for (m f : al) {
				if (f instanceof View.OnClickListener) {
					((View.OnClickListener) f).onClick(v);
				}
			}
		}
	}

	// ================================================================================
	// Public methods
	// ================================================================================

	public void showMessage(String message) {
		// message is passed after the downloadingNewData text, and the "Ok" listener's onClick is
		// empty, so pressing it runs no code of this class.
		new android.support.v7.a.c.a_2(this, R.style.MaterialDialog)
				.a(getString(R.string.downloadingNewData))
				.b(message)
				.a("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).b().show();
	}

	public void showGuide(boolean fromRemote) {
		Bundle arguments = new Bundle();
	 	// Key fromGuide carries the fromRemote parameter; onCreate passes false.
	 	arguments.putBoolean("fromGuide", fromRemote);
		m nextFragment = m.a(this, ElanListFragment.class.getName(), arguments);

		x transaction = e().a();
		transaction.b(R.id.content, nextFragment);
		transaction.b();
	}

	public void showItemEditor(boolean isNew, long id) {
		// isNew and id pass through unchanged under their own keys, and fromGuide is fixed at
		// false.
		fragmentPending = false;
		Bundle arguments = new Bundle();
		arguments.putBoolean("isNew", isNew);
		arguments.putBoolean("fromGuide", false);
		arguments.putLong("id", id);
		m nextFragment = m.a(this, AddElanFragment.class.getName(), arguments);


			x transaction = e().a();
			transaction.b(R.id.content, nextFragment);
			transaction.b();

	}

	public void showHome(){
		fragmentPending = false;
		x transaction = e().a();
		// No argument bundle is passed here, unlike the other show methods.
		transaction.b(R.id.content, m.a(this, ElanSearchFragment.class.getName()));
		transaction.b();
	}

	/**
	 * Of these listener callbacks, only onPositionChanged and onPause2 do anything, updating the
	 * back and save buttons.
	 */
	@Override
	public void onPositionSelected(int position) {

	}

	@Override
	public void onPositionChanged(int position) {
		setBackButton(position);

	}

	@Override
	public void onPlay() {

	}

	@Override
	public void onPause2() {
		setSaveButton();

	}

	@Override
	public void onStopped() {

	}
}
