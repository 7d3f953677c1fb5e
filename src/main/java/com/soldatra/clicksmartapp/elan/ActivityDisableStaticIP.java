/*
 * Activity that picks a white or default layout from a stored preference. Its two show methods
 * pass the class names DisableStaticIpDialogFragment and ElanSearchFragment, with boolean
 * arguments, to m.a and a transaction on R.id.content. Back from the DisableStaticIpDialogFragment
 * page either wipes locally stored home data or ends the cloud session before leaving. Back from
 * ElanSearchFragment calls showSuccessPage instead of leaving, and back from anything else does
 * nothing. Clicks are forwarded to listed objects that implement View.OnClickListener.
 */
package com.soldatra.clicksmartapp.elan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ControlBarActivity;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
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

public class ActivityDisableStaticIP extends ControlBarActivity implements PlayerListener.ExtendedPlayerListener{
    private boolean installFailed = false;
    public boolean installFinished = false;

	public boolean fragmentPending = false;

    /**
     * Read only by onBackPressed: while it is false, back from the DisableStaticIpDialogFragment
     * page is refused with a toast. It is public, so other classes may change it.
     */
    public boolean dataDownloaded = true;
    private boolean useWhiteTheme = false;

    // ================================================================================
	// Overridden methods
	// ================================================================================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application.lockOrientation(this);

        useWhiteTheme = PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite));

        if (useWhiteTheme) {
            setContentView(R.layout.white_activity_elan);

        } else {
            setContentView(R.layout.activity_elan);
        }

		// showSuccessPage(false) is called only when e().f() returns null.
		if (e().f() == null) {

			showSuccessPage(false);
		}

		if (Application.isTablet()) {
			// Child 0 of the platform content frame is the root of the layout just set, which
			// fitViewWidth adjusts on tablets together with R.id.content.
			ViewGroup vg = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			Application.fitViewWidth(vg, R.id.content);
		}
	}

	protected void onResume() {
		super.onResume();

		// Runs on every resume, not once, so the system UI is hidden again each time the activity
		// returns to the foreground.
		Application.hideSystemUi(this.getWindow().getDecorView());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if (e().a(R.id.content) instanceof DisableStaticIpDialogFragment) {
		    // A false flag blocks leaving, and nothing is deleted or disconnected.
		    if (!dataDownloaded) {
	            Toast.makeText(this, R.string.needToDownloadData, Toast.LENGTH_SHORT).show();
	            return;
		    }

            // With no selected devices for cloud flag false, every local table is emptied, but
            // scenes and schedules are deleted only where their cloud flag is false.
            if (ElanTable.getSelectedDevicesByCloud(false).size() < 1) {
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

            } else {
                // Otherwise the cloud session ends: the socket service stops, the stored auth key
                // and connected flag are overwritten, the selected account is deselected by its
                // updatedAt, and data sync is enabled again.
                stopService(new Intent(this, CloudWebSocketService.class));

                PrefsStore.INSTANCE.setString("CLOUD_AUTHKEY", "");
                PrefsStore.INSTANCE.setBoolean("CLOUD_CONNECTED", false);

                // getSelectedAccount is read again inside the check, so a null account skips
                // deselection.
                if (CloudAccountTable.getSelectedAccount() != null) {
                    CloudAccountTable.setSelected(false, CloudAccountTable.getSelectedAccount().updatedAt);
                }

                Application.getInstance().enableDataSync();
            }

            // Runs after either branch and before super.onBackPressed.
            Application.updateCrashlyticsUser();

			super.onBackPressed();

        } else if (e().a(R.id.content) instanceof ElanSearchFragment){
        	// Back here does not leave the activity; showSuccessPage(false) runs instead of
        	// super.onBackPressed.
        	showSuccessPage(false);
        }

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


	public void showSuccessPage(boolean fromRemote) {
		Bundle arguments = new Bundle();
	 	// The key is showSuccess but the value is the fromRemote parameter; onCreate and
	 	// onBackPressed both pass false.
	 	arguments.putBoolean("showSuccess", fromRemote);
		m nextFragment = m.a(this, DisableStaticIpDialogFragment.class.getName(), arguments);

		x transaction = e().a();
		transaction.b(R.id.content, nextFragment);
		transaction.b();
	}

	public void showResultFragment(boolean fromDisableStaticIP, boolean searchAfterDisableSuccess) {
		fragmentPending = false;
		Bundle arguments = new Bundle();
		arguments.putBoolean("fromDisableStaticIP", fromDisableStaticIP);
		arguments.putBoolean("searchAfterDisableSuccess", searchAfterDisableSuccess);
		m nextFragment = m.a(this, ElanSearchFragment.class.getName(), arguments);


			x transaction = e().a();
			transaction.b(R.id.content, nextFragment);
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
