/*
 * Shows one alarm device in a dialog and lets the user arm or disarm it by tapping or by a short
 * vertical swipe on two touch areas, while a dot animation runs. The fragment holds either a
 * Device2 or a cloud room Device. The held object decides which loader is started, which update
 * method turns its data into the shared armed and detected flags, and whether a command can be
 * sent. updateLockView repaints labels, icons and the detection ring from those flags. Commands go
 * through Device2.sendRequest for local devices and ApiClient.sendAction for others; a cloud room
 * device only receives updates.
 */
package com.soldatra.clicksmartapp.devices;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.l;
import android.support.v4.b.z;
import android.support.v4.content.j;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Channel;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.SingleDeviceLoader;

import org.json.JSONObject;

/**
 * Acts as its own click listener, touch listener and loader callback, so every registered view and
 * both loaders report back into this one object.
 */
public class AlarmFragment extends l implements z.a_2<Object>, View.OnClickListener, View.OnTouchListener {
	/**
	 * Only the "device" key is written here, so a fragment built this way always takes the Device2
	 * path in the setup method below.
	 */
	public static AlarmFragment newInstance(Device2 device2) {
		AlarmFragment fragment = new AlarmFragment();
		Bundle args = new Bundle();
		args.putSerializable("device", device2);
		fragment.g(args);
		return fragment;
	}

	private Device2 device;
	/**
	 * Set only when the argument bundle carries "cloudRoomDevice"; in that case device stays null
	 * and every command path skips sending.
	 */
	private Device cloudRoomDevice;
	private ImageView alarmIcon;
	/**
	 * Holds the disarm datapoint's active flag, or for a cloud device whether the disarm reading
	 * is above zero; updateLockView highlights the armed label when this is false.
	 */
	private boolean armed = false;
	/**
	 * True turns the ring red and shows the detect view on the next updateLockView.
	 */
	private boolean detected = false;
	private Handler handler;
	/**
	 * Lets exactly one loader result with unchanged states through, so the first load always
	 * repaints even when nothing differs.
	 */
	private boolean updatedOnce = false;
	/**
	 * Read once at setup; it selects layouts, drawables, text colours and the dialog style, so a
	 * preference change shows only in a new instance.
	 */
	private boolean whiteTheme = false;
	
	/**
	 * Y positions saved on ACTION_DOWN for each touch area and compared with the Y of the matching
	 * ACTION_UP.
	 */
	private float unlockTouchY = 0;
	private float lockTouchY = 0;

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		// Runs before any view is built, because c and the inflating method both branch on
		// whiteTheme.
		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		
		// The cloud key wins when both are present; exactly one of device and cloudRoomDevice ends
		// up set, and u() and the loader factory rely on that.
		if (j().containsKey("cloudRoomDevice")) {
			cloudRoomDevice = (Device) j().getSerializable("cloudRoomDevice");
		} else {
			device = (Device2) j().getSerializable("device");
		}
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		// With the white theme the style is fixed; otherwise the style comes from d().
		Dialog dialog = new Dialog(k(), whiteTheme ? R.style.WhiteDialogTheme : d());
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dark layout expects a black window behind it; the white theme keeps the style's own
		// background.
		if (!whiteTheme) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		}
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(whiteTheme ? R.layout.white_fragment_alarm : 
				R.layout.fragment_alarm, container, false);
		
		// Started before the listeners are wired; the Runnable ends itself once t() no longer
		// returns this view, so no explicit stop is needed.
		startDotsAnimation(view);
		
		setupBackButton(view, R.string.back);

		alarmIcon = (ImageView) view.findViewById(R.id.alarmIcon);
		// The ring itself sends the deactivate action, while the two touch areas handle swipes for
		// disarm and arm.
		view.findViewById(R.id.alarmLayout).setOnClickListener(this);
		view.findViewById(R.id.alarmUnlockTouch).setOnTouchListener(this);
		view.findViewById(R.id.alarmLockTouch).setOnTouchListener(this);
		
		return view;
	}

	@Override
	public void u() {
		super.u();

		// Paints from the data already held before the loader delivers, then starts loader 0 for a
		// Device2 or loader 1 for a cloud device; both update methods call t() directly, so the
		// view must exist here.
		if (cloudRoomDevice == null) {
			updateFromDevice();
			s().a(0, null, this);
		} else {
			updateFromCloudDevice();
			s().a(1, null, this);
		}
	}

	@Override
	public void v() {
		super.v();
		
		// Both ids are passed even though only one loader was started in u().
		s().a(0);
		s().a(1);
	}

	private void updateFromCloudDevice() {
		// With no channels nothing is repainted, not even the name or icon.
		if (cloudRoomDevice.channels != null) {
			for (Channel channel : cloudRoomDevice.channels) {
				// Only state channels count; if several exist, the last one decides both flags.
				switch (channel.type) {
				case state:
					armed = channel.readAlarm(Channel.ChannelType.disarm) > 0;
					detected = channel.readAlarm(Channel.ChannelType.on) > 0;

					break;
				}
			}

			// The icon index comes from the schedule field and uses the first entry of the gray
			// icon set.
			alarmIcon.setImageResource(ResourceHelper.getDeviceGrayIcons(cloudRoomDevice.schedule)[0]);

			((TextView) t().findViewById(R.id.alarmName)).setText(cloudRoomDevice.name);

			updateLockView();
		}
	}

	private void updateFromDevice() {
		// With no states the view keeps its previous contents; a missing disarm or detect
		// datapoint leaves that flag unchanged.
		if (device.states != null) {
			for (final DeviceDatapoint datapoint : device.states) {
				switch (datapoint.type) {
				case disarm:
					armed = datapoint.active;
					break;
				case detect:
					detected = datapoint.active;
					break;
				}
			}

			alarmIcon.setImageResource(ResourceHelper.getDeviceGrayIcons(device.icon)[0]);

			((TextView) t().findViewById(R.id.alarmName)).setText(device.name);

			updateLockView();
		}
	}

	/**
	 * A null t() makes the whole repaint a no-op, so late loader results cannot touch a view that
	 * is gone.
	 */
	private void updateLockView() {
		if (t() != null) {

			// With armed false, the lock side is lit with the alarmArmed text and the unlock side
			// is dimmed and offers alarmDisarm; the else branch swaps the highlight and texts.
			if (!armed) {
				((ImageView) t().findViewById(R.id.lockIcon)).setImageResource(whiteTheme ?
						R.drawable.w_alarm_zamek_zamkly_sedy
						: R.drawable.bily_zamek_zamkly);

				((ImageView) t().findViewById(R.id.unlockIcon)).setImageResource(whiteTheme ?
						R.drawable.w_alarm_zamek_odemceny_svsedy
						: R.drawable.sedy_zamek_odemceny);
								
				((TextView) t().findViewById(R.id.lock)).setText(a(R.string.alarmArmed));
				((TextView) t().findViewById(R.id.lock)).setTextColor(whiteTheme ?
						l().getColor(R.color.purple) : l().getColor(android.R.color.holo_blue_light));

				((TextView) t().findViewById(R.id.unlock)).setText(a(R.string.alarmDisarm));
				((TextView) t().findViewById(R.id.unlock)).setTextColor(whiteTheme ?
						l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
			} else {
				((ImageView) t().findViewById(R.id.lockIcon)).setImageResource(whiteTheme ?
						R.drawable.w_alarm_zamek_zamkly_svsedy
						: R.drawable.sedy_zamek_zamkly);

				((ImageView) t().findViewById(R.id.unlockIcon)).setImageResource(whiteTheme ?
						R.drawable.w_alarm_zamek_odemceny_sedy
						: R.drawable.bily_zamek_odemceny);

				((TextView) t().findViewById(R.id.lock)).setText(a(R.string.alarmArm));
				((TextView) t().findViewById(R.id.lock)).setTextColor(whiteTheme ?
						l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
				
				((TextView) t().findViewById(R.id.unlock)).setText(a(R.string.alarmDisarmed));
				((TextView) t().findViewById(R.id.unlock)).setTextColor(whiteTheme ?
						l().getColor(R.color.purple) : l().getColor(android.R.color.holo_blue_light));
			}

			// The ring is reset to neutral and the detect view hidden first, so clearing detected
			// also removes the red state.
			t().findViewById(R.id.alarmLayout).setBackgroundResource(whiteTheme ?
					R.drawable.w_detektory_kruh_seda
					: R.drawable.detektory_kruh_bila);
			t().findViewById(R.id.detect).setVisibility(View.GONE);
			
			if (detected) {
				t().findViewById(R.id.alarmLayout).setBackgroundResource(whiteTheme ?
						R.drawable.w_detektory_kruh_cervena
						: R.drawable.detektory_kruh_cervena);
				t().findViewById(R.id.detect).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			// Back button set up in setupBackButton: on a tablet the host is cast to
			// ActivityMainTablet and its side menu hidden; on a phone the host is finished.
			case R.id.controlBoxLeft:
				if (Application.isTablet()) {
					((ActivityMainTablet) k()).hideSideMenu();
				} else {
					k().finish();
				}

				break;
			case R.id.unlock:
			case R.id.unlockIcon:
				disarm();
				break;
			case R.id.lock:
			case R.id.lockIcon:
				arm();
				break;
			case R.id.alarmLayout:
				// Cloud room devices have no action list here, so a tap on the ring does nothing
				// for them.
				if (device == null) {
					break;
				}
				final CameraParam close = device.getActionByType(CameraParam.ParamAction.deactivate);

				if (close != null) {
					// Local devices get the value true; remote ones get JSONObject.NULL as the
					// payload.
					if (device.local) {
						Device2.sendRequest(device, new CameraParam[]{ close }, new Object[]{ true }, null, null);
					} else {
						ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{ close }, JSONObject.NULL);
					}
				}
				
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		switch (v.getId()) {
		case R.id.alarmUnlockTouch:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				unlockTouchY = event.getY();
		        break;
			case MotionEvent.ACTION_UP:
				// The up event counts as a tap when it lands within 10 pixels of the down point,
				// or as an upward swipe when it is at or above it, so in practice any release at
				// most 10 below triggers disarm. Example: down at 100, up at 108 or at 40 disarms;
				// up at 115 does nothing.
				if (event.getY() <= unlockTouchY + 10 && event.getY() >= unlockTouchY - 10 || event.getY() <= unlockTouchY) {
					disarm();
				}
		        break;
			}
			break;
			
		case R.id.alarmLockTouch:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lockTouchY = event.getY();
		        break;
			case MotionEvent.ACTION_UP:
				// Mirror of the unlock rule for downward swipes: any release at most 10 above the
				// down point triggers arm. Example: down at 100, up at 92 or at 180 arms; up at 85
				// does nothing.
				if (event.getY() <= lockTouchY + 10 && event.getY() >= lockTouchY - 10 || event.getY() >= lockTouchY) {
					arm();
				}
		        break;
			}
			break;
		}
		
		// Every event is consumed, which keeps the ACTION_UP coming after the ACTION_DOWN.
		return true;
	}
	
	private void arm() {
		// A command is sent only when it would change the disarm datapoint, so repeated taps in
		// the same state send nothing. Arming writes false (!armed while armed is true). A cloud
		// room device has no actions here, so nothing is sent for it.
		if (armed && device != null) {
			final CameraParam cameraParam = device.getActionByType(CameraParam.ParamAction.disarm);

			if (cameraParam != null) {
				if (device.local) {
					Device2.sendRequest(device, new CameraParam[]{cameraParam}, new Object[]{ !armed }, null, null);
				} else {
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{ cameraParam }, !armed);
				}
			}
		}
	}
	
	private void disarm() {
		// Sends only while armed is false and writes true to the disarm datapoint, the opposite
		// direction to arm().
		if (!armed && device != null) {
			final CameraParam cameraParam = device.getActionByType(CameraParam.ParamAction.disarm);

			if (cameraParam != null) {
				if (device.local) {
					Device2.sendRequest(device, new CameraParam[]{cameraParam}, new Object[]{ !armed }, null, null);
				} else {
					ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[]{ cameraParam }, !armed);
				}
			}
		}
	}

	@Override
	public j<Object> a(int i, Bundle bundle) {
		// Id 0 reads device.deviceId and any other id reads cloudRoomDevice; each side needs its
		// field non-null, which u() ensures by choosing the id.
		if (i == 0) {
			return new DeviceLoader(k(), device.deviceId);
		} else {
			return new SingleDeviceLoader(k(), cloudRoomDevice.name, cloudRoomDevice.deviceKey);
		}
	}

	@Override
	public void a(j<Object> loader, Object o) {
		// A null result is ignored and leaves the current data and view as they are.
		if (o != null) {
			if (loader.n() == 0) {
				// Results whose states differ from the current device always replace it. An
				// unchanged result is accepted only once. After that, unchanged results are dropped
				// and the view keeps the earlier states.
				if (Device2.statesDiffer(device, (Device2) o)) {
					device = (Device2) o;
					updateFromDevice();
				} else {
					if (!updatedOnce) {
						device = (Device2) o;
						updateFromDevice();
						updatedOnce = true;
					}
				}
			} else {
				// Cloud results always replace the held device, with no change check.
				cloudRoomDevice = (Device) o;
				updateFromCloudDevice();
			}
		}
	}

	/**
	 * Empty body: the fields keep the last delivered data.
	 */
	@Override
	public void a(j<Object> loader) { }
	
	/**
	 * Wires controlBoxLeft to onClick, where its id selects the back behaviour; resId supplies the
	 * label.
	 */
	private void setupBackButton(View view, int resId) {
		((TextView) view.findViewById(R.id.controlBoxLeftText)).setText(a(resId));
		((ImageView) view.findViewById(R.id.controlBoxLeftImage))
				.setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
		view.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}

	/**
	 * Zaregistruje handler (pro rozsvecovani). Hlavni clen handleru je Runnable,
	 * ktery step po stepu rozsveci/zhasina jeden dva puntiky nahore/dole ( s alarmem)
	 */
	private void startDotsAnimation(View v) {
		// A new Handler on each call; the Runnable below reposts itself through this field.
		handler = new Handler();
		Runnable runnable = new Runnable() {
			// Starts at 0, so the first tick only greys every dot. Later ticks count 1 to 5 and
			// then restart at 1, giving one full sweep per 1000 ms at 200 ms a tick.
			private int step = 0;
			@Override
			public void run() {
				// Returning without reposting ends the chain; this is how the animation stops once
				// the view is replaced or gone.
				if (t() != v) {
					return;
				}
				// Every dot goes grey before one pair is lit, so exactly one pair shows at a time.
				resetDots(v);
				
				if (step == 1) {
					// armed is read on every tick, so the sweep switches between the upper and
					// lower dots as soon as the state changes.
					if (!armed) {
						((ImageView)v.findViewById(R.id.up1_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView)v.findViewById(R.id.up1_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					} else {
						((ImageView)v.findViewById(R.id.down1_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView)v.findViewById(R.id.down1_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					}
				} else if (step == 2) {
					if (!armed) {
						((ImageView) v.findViewById(R.id.up2_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.up2_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					} else {
						((ImageView) v.findViewById(R.id.down2_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.down2_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					}
				} else if (step == 3) {
					if (!armed) {
						((ImageView) v.findViewById(R.id.up3_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.up3_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					} else {
						((ImageView) v.findViewById(R.id.down3_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.down3_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					}
				} else if (step == 4) {
					if (!armed) {
						((ImageView) v.findViewById(R.id.up4_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.up4_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					} else {
						((ImageView) v.findViewById(R.id.down4_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.down4_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					}
				} else if (step == 5) {
					if (!armed) {
						((ImageView) v.findViewById(R.id.up5_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.up5_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					} else {
						((ImageView) v.findViewById(R.id.down5_1)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
						((ImageView) v.findViewById(R.id.down5_2)).setImageResource(whiteTheme ?
								R.drawable.w_alarm_fialovy_puntik_jezdic
								: R.drawable.bily_puntik_jezdic);
					}
					// Reset here so that the step++ below makes the next tick step 1.
					step = 0;
				}
				
				step++;
				// Reposts itself every 200 ms for as long as the view check above passes.
				handler.postDelayed(this, 200);
			}
		};
		// The first tick runs 200 ms after the view is inflated.
		handler.postDelayed(runnable, 200);
	}
	
	/**
	 * Ujisti se, ze vsechny puntiky jsou sede a ne modre ( navic)
	 */
	private void resetDots(View v) {
		((ImageView)v.findViewById(R.id.up1_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_1
				: R.drawable.sedy_puntik_1);
		((ImageView)v.findViewById(R.id.up1_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_1
				: R.drawable.sedy_puntik_1);
		((ImageView)v.findViewById(R.id.up2_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_2
				: R.drawable.sedy_puntik_2);
		((ImageView)v.findViewById(R.id.up2_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_2
				: R.drawable.sedy_puntik_2);
		((ImageView)v.findViewById(R.id.up3_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_3
				: R.drawable.sedy_puntik_3);
		((ImageView)v.findViewById(R.id.up3_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_3
				: R.drawable.sedy_puntik_3);
		((ImageView)v.findViewById(R.id.up4_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_4
				: R.drawable.sedy_puntik_4);
		((ImageView)v.findViewById(R.id.up4_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_4
				: R.drawable.sedy_puntik_4);
		((ImageView)v.findViewById(R.id.up5_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_5
				: R.drawable.sedy_puntik_5);
		((ImageView)v.findViewById(R.id.up5_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_5
				: R.drawable.sedy_puntik_5);
		
		((ImageView)v.findViewById(R.id.down1_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_1
				: R.drawable.sedy_puntik_1);
		((ImageView)v.findViewById(R.id.down1_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_1
				: R.drawable.sedy_puntik_1);
		((ImageView)v.findViewById(R.id.down2_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_2
				: R.drawable.sedy_puntik_2);
		((ImageView)v.findViewById(R.id.down2_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_2
				: R.drawable.sedy_puntik_2);
		((ImageView)v.findViewById(R.id.down3_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_3
				: R.drawable.sedy_puntik_3);
		((ImageView)v.findViewById(R.id.down3_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_3
				: R.drawable.sedy_puntik_3);
		((ImageView)v.findViewById(R.id.down4_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_4
				: R.drawable.sedy_puntik_4);
		((ImageView)v.findViewById(R.id.down4_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_4
				: R.drawable.sedy_puntik_4);
		((ImageView)v.findViewById(R.id.down5_1)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_5
				: R.drawable.sedy_puntik_5);
		((ImageView)v.findViewById(R.id.down5_2)).setImageResource(whiteTheme ?
				R.drawable.w_alarm_sedy_puntik_5
				: R.drawable.sedy_puntik_5);
	}
 }
