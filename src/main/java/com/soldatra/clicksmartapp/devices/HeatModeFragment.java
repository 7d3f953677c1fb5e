/*
 * Shows and controls one heating/cooling thermostat passed in as a serialized Device2, on a
 * two-page flipper: the main page shows temperatures, mode and control icons and a circular
 * correction seek bar, and a second page holds open-window settings. Two loaders feed it, chosen
 * by id in the factory method: id 0 gives an OpenWindowLoader whose fields fill the window labels
 * through applyLoadedData, and id 1 gives a DeviceLoader whose Device2 results replace device and
 * trigger refreshUi. Commands go out through Device2.sendRequest when device.local is set,
 * otherwise through ApiClient.INSTANCE. The shared actionPending flag is set by a correction
 * release and by delayUnlock, cleared after 2500 ms or on error, and makes setMode and setControl
 * refuse taps in between.
 */
package com.soldatra.clicksmartapp.devices;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.m;
import android.support.v4.b.z;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.HeatingSchedule;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceContract;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.TempScheduleTable;
import com.soldatra.clicksmartapp.provider.loader.OpenWindowLoader;
import com.soldatra.clicksmartapp.view.CircularSeekBar;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatModeFragment extends m implements z.a_2<Object>,
		View.OnClickListener, Response.ErrorListener, Response.Listener {
	/**
	 * The device being shown; replaced in the id 1 result branch and read by every command and
	 * redraw method, so commands always use the latest loaded states.
	 */
	private Device2 device;
	private Device linkedDevice;
	/**
	 * Both programs are looked up again on each refreshUi from device.schedule and
	 * device.secondSchedule, and either may be null; the remote branch of onProgressChanged reads
	 * mainProgram ranges inside its catch-all try.
	 */
	private HeatingSchedule mainProgram;
	private HeatingSchedule holidayProgram;
	private Device2 tempDevice;
	/**
	 * Recomputed on each refreshUi and true only while the controll state is 2; while set, setMode
	 * refuses with a toast and the seek bar's pending-based enable call is skipped.
	 */
	private boolean holidayActive = false;
	/**
	 * Raised when the correction seek bar is released and held for 2500 ms by delayUnlock; setMode
	 * and setControl show the makingAction toast and send nothing while it is set.
	 */
	private boolean actionPending = false;
	/**
	 * Chooses which stored value is used for each mode: column 1 of each program_conf row and
	 * minTemperature of each schedule range when true, column 0 and maxTemperature when false.
	 */
	private boolean heatingActive = false;
	private boolean coolingActive = false;
	private ViewFlipper controlFlipper;
	/**
	 * The last device from the open-window loader or, for a local device with no such list, the
	 * device found through the temp_uid state; it is never set back to null, and it enables the
	 * right button and the window setting commands.
	 */
	private Device2 openWindowDevice;
	private CircularSeekBar tempSeekBar;
	private Paint arcPaint;
	private Paint progressPaint;
	private Drawable thumb;
	/**
	 * Devices from the open-window loader; the remote window commands build one JSON entry per
	 * item, so the same value reaches each of them.
	 */
	private List<Device2> devices;
	private boolean retried = false;
	/**
	 * Read from PrefsStore in the view creation override before inflating; it selects the layout,
	 * every drawable pair and the colors used in this class.
	 */
	private boolean whiteTheme = false;

	/**
	 * Stores the device under the key "device", the key the creation override reads it back with.
	 */
	public static HeatModeFragment newInstance(Device2 device) {
		HeatModeFragment fragment = new HeatModeFragment();

		Bundle args = new Bundle();
		args.putSerializable("device", device);
		fragment.g(args);

		return fragment;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);

		// The cast fails unless the arguments were built by newInstance with a Device2 under
		// "device".
		device = (Device2) j().getSerializable("device");
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Must be read before inflating and before bindControls, because the layout choice and the
		// seek bar paints and thumb color all depend on it.
		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		View view = inflater.inflate(
				whiteTheme ? R.layout.white_fragment_heat_mode
						: R.layout.fragment_heat_mode, container, false);

		bindControls(view);

		return view;
	}

	@Override
	public void u() {
		super.u();

		// Ids 0 and 1 are the two cases of the loader factory below; the same conditional call
		// followed by the request with this fragment as callback is repeated in the result handler
		// after each non-null result.
		if (s().b(0) != null) {
			s().a(0);
		}
		s().b(0, null, this);

		if (s().b(1) != null) {
			s().a(1);
		}
		s().b(1, null, this);
	}

	@Override
	public void v() {
		super.v();

		s().a(0);
		s().a(1);
	}

	/**
	 * Registers this fragment as click listener for the navigation, window-setting, mode, control,
	 * power and heat/cool views, then sets up the circular seek bar whose listener turns its
	 * position into a temperature correction of -5 to +5 degrees.
	 */
	private void bindControls(View view) {
		setControlBoxLeft(view, R.string.back);

		((TextView) view.findViewById(R.id.action))
				.setText(((TextView) view.findViewById(R.id.action)).getText()
						.toString().toLowerCase());
		view.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
		view.findViewById(R.id.controlBoxRight).setOnClickListener(this);

		// onClick switches this flipper between child 0 and child 1 and hides the right button
		// while child 1 is shown.
		controlFlipper = (ViewFlipper) view.findViewById(R.id.heatControll);

		view.findViewById(R.id.sensPlus).setOnClickListener(this);
		view.findViewById(R.id.timePlus).setOnClickListener(this);
		view.findViewById(R.id.sensMinus).setOnClickListener(this);
		view.findViewById(R.id.timeMinus).setOnClickListener(this);

		view.findViewById(R.id.title_minimum).setOnClickListener(this);
		view.findViewById(R.id.title_attentuation).setOnClickListener(this);
		view.findViewById(R.id.title_normal).setOnClickListener(this);
		view.findViewById(R.id.title_comfort).setOnClickListener(this);

		view.findViewById(R.id.onOffPress).setOnClickListener(this);
		view.findViewById(R.id.mode1Press).setOnClickListener(this);
		view.findViewById(R.id.mode2Press).setOnClickListener(this);
		view.findViewById(R.id.mode3Press).setOnClickListener(this);
		view.findViewById(R.id.mode4Press).setOnClickListener(this);
		view.findViewById(R.id.heatCoolMode).setOnClickListener(this);

		// The track is drawn with 3 px dashes separated by 25 px gaps in the white theme or 30 px
		// otherwise; the progress paint uses the same color and width without dashes.
		arcPaint = new Paint();
		arcPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l()
				.getColor(android.R.color.white));
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(3);
		arcPaint.setPathEffect(new DashPathEffect(
				new float[] { 3, whiteTheme ? 25 : 30 }, 0));

		progressPaint = new Paint();
		progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l()
				.getColor(android.R.color.white));
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(3);

		tempSeekBar = (CircularSeekBar) view.findViewById(R.id.temp);
		// With a maximum of 20 and half-degree steps, progress 0 means -5, 10 means no correction
		// and 20 means +5 degrees.
		tempSeekBar.setmMax(20);
		tempSeekBar.setSmallThumb(false);
		tempSeekBar.setStartAngle(50);
		tempSeekBar.setSweepAngle(260);
		tempSeekBar.setArcRotation(90);
		tempSeekBar.setTouchInSide(false);
		tempSeekBar.setmArcPaint(arcPaint);
		tempSeekBar.setmProgressPaint(progressPaint);
		tempSeekBar
				.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {

					@Override
					public void onStopTrackingTouch(CircularSeekBar seekBar) {
						final CameraParam correctionParam = device
								.getActionByType(CameraParam.ParamAction.correction);
						// each seek bar step is half a degree, centered on zero correction
						double progress = (tempSeekBar.getmProgress() * .5) - 5;

						// Set before the request goes out so mode and control taps are refused
						// until delayUnlock releases it 2500 ms after success, or an error
						// listener clears it at once.
						actionPending = true;

						// In holiday mode the enable state set by refreshUi is left alone.
						if (!holidayActive) {
							tempSeekBar.setControlEnabled(!actionPending, false);
						}

						// Local devices receive the correction as an integer number of hundredths:
						// progress 17 gives 17 × 0.5 - 5 = 3.5 and sends 350, while the remote
						// call receives the degree value 3.5 itself.
						if (device.local) {
							Device2.sendRequest(device,
									new CameraParam[] { correctionParam },
									new Object[] { (int) (progress * 100) },
									new Response.Listener() {

										@Override
										public void onResponse(Object response) {
											JSONObject jsonObj = (JSONObject) response;

											onDelayed(jsonObj);
										}

										// Plain method of this anonymous listener, reached only
										// from its onResponse; it starts the 2500 ms lock and the
										// redraw that follows it.
										public void onDelayed(
												JSONObject response) {
											delayUnlock();
										}

									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(
												VolleyError error) {
											// Failure unlocks the seek bar immediately, without
											// the delay or refreshUi of the success path.
											clearActionPending();

											Toast.makeText(
													Application.getInstance(),
													R.string.deviceCommFailed,
													Toast.LENGTH_SHORT).show();
										}
									});
						} else {
							ApiClient.INSTANCE
									.sendAction(device.deviceId,
											new CameraParam[] { correctionParam },
											new Response.Listener() {
												@Override
												public void onResponse(
														Object response) {
													JSONObject jsonObj = (JSONObject) response;

													onDelayed(jsonObj);
												}

												public void onDelayed(
														JSONObject response) {

													delayUnlock();
												}
											},
											new Response.ErrorListener() {

												@Override
												public void onErrorResponse(
														VolleyError error) {
													clearActionPending();

													Toast.makeText(
															Application
																	.getInstance(),
															R.string.deviceCommFailed,
															Toast.LENGTH_SHORT)
															.show();
												}
											}, progress);
						}

					}

					@Override
					public void onStartTrackingTouch(CircularSeekBar seekBar) {

					}

					// Recomputes the target shown in tempValue as the base temperature of the
					// current mode plus the seek bar offset; fromUser is not checked, and any
					// exception is only printed.
					@Override
					public void onProgressChanged(CircularSeekBar seekBar,
							int progress, boolean fromUser) {
						try {
							long correction = 0;
							double correctionValue = 0;
							double seeked;

							if (device.local) {
								// program_conf is JSON with a "main" array and an optional
								// "holiday" array, each row indexed by mode minus one and holding
								// hundredths; e.g. main row 2 of [2100, 2300] with mode 3 and
								// heating gives 23.0.
								if (device.getState("program_conf") != null) {
									try {
										JSONObject configData = new JSONObject(
												device.getState("program_conf").value);

										correction = configData
												.getJSONArray("main")
												.getJSONArray(
														device.getStateByType(DeviceDatapoint.DataType.mode).intValue - 1)
												.getInt(
														heatingActive ? 1 : 0);

										correctionValue = correction / 100.0;

										// The holiday row replaces the main value only while
										// holiday mode is on and the key exists; a parsing
										// exception keeps whatever base was read before it, 0 if
										// none.
										if (holidayActive
												&& configData
														.has("holiday")) {
											correction = configData
													.getJSONArray("holiday")
													.getJSONArray(
															device.getStateByType(DeviceDatapoint.DataType.mode).intValue - 1)
													.getInt(
															heatingActive ? 1
																	: 0);

											correctionValue = correction / 100.0;
										}
									} catch (Exception e) {
									}
								}
							} else {
								// Remote devices take the base from the schedule range at index
								// mode minus one, and the holiday program overrides it when
								// holiday mode is on and a program was found; a mode outside 1 to
								// 4 leaves the base at 0.
								switch (device.getStateByType(DeviceDatapoint.DataType.mode).intValue) {
								case 1:
									correctionValue = heatingActive ? mainProgram.temperatureRanges[0].minTemperature
											: mainProgram.temperatureRanges[0].maxTemperature;
									if (holidayActive && holidayProgram != null) {
										correctionValue = heatingActive ? holidayProgram.temperatureRanges[0].minTemperature
												: holidayProgram.temperatureRanges[0].maxTemperature;
									}
									break;
								case 2:
									correctionValue = heatingActive ? mainProgram.temperatureRanges[1].minTemperature
											: mainProgram.temperatureRanges[1].maxTemperature;
									if (holidayActive && holidayProgram != null) {
										correctionValue = heatingActive ? holidayProgram.temperatureRanges[1].minTemperature
												: holidayProgram.temperatureRanges[1].maxTemperature;
									}
									break;
								case 3:
									correctionValue = heatingActive ? mainProgram.temperatureRanges[2].minTemperature
											: mainProgram.temperatureRanges[2].maxTemperature;
									if (holidayActive && holidayProgram != null) {
										correctionValue = heatingActive ? holidayProgram.temperatureRanges[2].minTemperature
												: holidayProgram.temperatureRanges[2].maxTemperature;
									}
									break;
								case 4:
									correctionValue = heatingActive ? mainProgram.temperatureRanges[3].minTemperature
											: mainProgram.temperatureRanges[3].maxTemperature;
									if (holidayActive && holidayProgram != null) {
										correctionValue = heatingActive ? holidayProgram.temperatureRanges[3].minTemperature
												: holidayProgram.temperatureRanges[3].maxTemperature;
									}
									break;
								}
							}

							tempSeekBar.setmProgress(progress);

							seeked = (progress * .5) - 5;
							// Rounded to two decimals: base 21.0 with progress 13 gives 21.0 + 1.5
							// = 22.5, shown as "22,5".
							correctionValue = Math.round(
									(correctionValue + seeked) * 100.0) / 100.0;

							((TextView) t().findViewById(R.id.tempValue))
									.setText(String.valueOf(correctionValue)
											.replace(".", ","));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// The initial thumb color equals the mode 3 color used in refreshUi, which recolors the
		// thumb for the current mode on each redraw.
		thumb = tempSeekBar.getmThumb();
		if (thumb instanceof GradientDrawable) {
			((GradientDrawable) thumb)
					.setColor(whiteTheme ? Color.rgb(255, 197, 65) : Color.rgb(
							245, 134, 60));
		}
		tempSeekBar.setmThumb(thumb);
	}

	@Override
	public android.support.v4.content.j<Object> a(int id,
			Bundle args) {
		// Id 0 yields the open-window loader and any other id the device loader, both keyed by the
		// device id.
		switch (id) {
		case 0:
			return new OpenWindowLoader(k(), device.deviceId);
		default:
			return new DeviceLoader(k(), device.deviceId);
		}
	}

	@Override
	public void a(android.support.v4.content.j<Object> loader,
			Object data) {
		// A null result is skipped entirely, including the follow-up calls at the end of each
		// case.
		if (data != null) {
			switch (loader.n()) {
			case 0:
				// The open-window values are read from the loader object's own fields; data is
				// only checked for null.
				applyLoadedData(loader);

				// Same sequence as in the resume override, repeated after each result so this id
				// keeps producing results.
				if (s().b(0) != null) {
					s().a(0);
				}
				s().b(0, null, this);

				break;
			case 1:
				if (data instanceof Device2) {
					// A loaded device whose states differ from the current ones is always taken. An
					// unchanged one is taken only once, then ignored until a non-Device2 result
					// clears the flag.
					if (Device2.statesDiffer(device, (Device2) data)) {
						device = (Device2) data;

						refreshUi();
					} else if (!retried) {
						device = (Device2) data;

						refreshUi();

						retried = true;
					}
				} else {
					retried = false;
				}

				if (s().b(1) != null) {
					s().a(1);
				}
				s().b(1, null, this);

				break;
			}
		}
	}

	@Override
	public void a(android.support.v4.content.j<Object> loader) {
	}

	private void applyLoadedData(
			android.support.v4.content.j<Object> loader) {
		// The loader is cast to OpenWindowLoader, so only the id 0 loader may be passed in.
		boolean tracking = ((OpenWindowLoader) loader).tracking;
		boolean windowOpen = ((OpenWindowLoader) loader).windowOpen;

		devices = ((OpenWindowLoader) loader).devices;

		// Without a view nothing is drawn, although devices has already been replaced.
		if (t() != null) {
			if (devices != null && devices.size() > 0) {
				// The last entry wins; a null or empty list keeps the device found earlier.
				openWindowDevice = devices.get(devices.size() - 1);
			}

			((TextView) t().findViewById(R.id.windowOpen))
					.setText(windowOpen ? a(R.string.heat_valve_dialog_window_open)
							: a(R.string.heat_valve_dialog_window_closed));

			// Local fallback: the temp_uid state holds the server id that
			// DeviceContract.findByServerId looks up.
			if (openWindowDevice == null && device.local) {
				if (device.getState("temp_uid") != null) {
					openWindowDevice = DeviceContract.findByServerId(device
							.getState("temp_uid").value);
				}
			}

			if (openWindowDevice != null) {
				// The right button gets its label only once a window device is known, one of the
				// two conditions onClick checks before showing child 1.
				setControlBoxRight(t(), R.string.next);

				DeviceDatapoint winSense = openWindowDevice
						.getStateByType(DeviceDatapoint.DataType.openWindowSensitivity);
				TextView sense = ((TextView) t().findViewById(R.id.sensValue));

				// A negative value or a missing datapoint shows the unknown text, so the plus and
				// minus handlers, which parse these labels, then send nothing.
				if (winSense != null) {
					sense.setText(winSense.intValue >= 0 ? ""
							+ winSense.intValue
							: a(R.string.heat_valve_dialog_unknown));
				} else {
					sense.setText(a(R.string.heat_valve_dialog_unknown));
				}

				DeviceDatapoint winDur = openWindowDevice
						.getStateByType(DeviceDatapoint.DataType.openWindowOffTime);
				TextView dur = ((TextView) t().findViewById(R.id.sensTime));

				if (winDur != null) {
					dur.setText(winDur.intValue >= 0 ? "" + winDur.intValue
							: a(R.string.heat_valve_dialog_unknown));
				} else {
					dur.setText(a(R.string.heat_valve_dialog_unknown));
				}
			}
		}
	}

	/**
	 * Redraws the main page from device: name and temperatures, on/off and heat/cool icons,
	 * control icons, mode icon and thumb color, the four per-mode temperatures, the seek bar
	 * position and the target. It also recomputes heatingActive, coolingActive and holidayActive,
	 * which later steps here and the seek bar listener read, so the order of the blocks matters.
	 */
	private void refreshUi() {
		if (t() != null) {
			DeviceDatapoint on = device
					.getStateByType(DeviceDatapoint.DataType.on);
			DeviceDatapoint power = device
					.getStateByType(DeviceDatapoint.DataType.power);
			DeviceDatapoint mode = device
					.getStateByType(DeviceDatapoint.DataType.mode);
			DeviceDatapoint controllState = device
					.getStateByType(DeviceDatapoint.DataType.controll);
			int color = 0;

			// Looked up on every redraw; a null result leaves the schedule-based labels untouched
			// and makes the holiday override below do nothing.
			mainProgram = TempScheduleTable.getScheduleByServerId(device.schedule);
			holidayProgram = TempScheduleTable.getScheduleByServerId(device.secondSchedule);

			double correctionValue = 0;

			TextView tempValue = (TextView) t()
					.findViewById(R.id.tempValue);
			((TextView) t().findViewById(R.id.deviceName)).setText(device.name);

			// Local temperatures are hundredths, so 2150 shows as "21,5°C"; here correctionValue
			// only carries that temperature, and tempValue for local devices is set at the end of
			// this method.
			if (device.local) {
				correctionValue = device.getStateByType(
						DeviceDatapoint.DataType.temperature).doubleValue;

				((TextView) t().findViewById(R.id.actualTempValue)).setText(
						String.valueOf(correctionValue / 100.0).replace(".",
								",")
								+ "\u00B0C");
			} else {
				// Remote values are already in degrees: requestTemperature is shown as the target
				// and temperature as the current value without scaling.
				tempValue.setText(Application.createDecimalFormat().format(
						device.getStateByType(
								DeviceDatapoint.DataType.requestTemperature).doubleValue));
				((TextView) t().findViewById(R.id.actualTempValue))
						.setText(String.valueOf(
								device.getStateByType(
										DeviceDatapoint.DataType.temperature).doubleValue)
								.replace(".", ",") + "\u00B0C");
			}

			// All mode and control icons go back to their off images first, so the switches below
			// only need to light the current one.
			resetModeIcons();

			if (device.temperatureSensor != null) {
				tempDevice = DeviceContract
						.findByServerId(device.temperatureSensor.key);
			}

			t().findViewById(R.id.baterry).setVisibility(View.INVISIBLE);

			// Power below 1 means off, exactly 1 heating, and any other positive value cooling;
			// togglePower and the on/off handler send 0, 1 and 2.
			if (power != null) {
				if (power.intValue < 1) {
					t().findViewById(R.id.heatCoolModeOn).setVisibility(View.INVISIBLE);
					t().findViewById(R.id.onOffOn).setVisibility(View.INVISIBLE);
					((ImageView) t().findViewById(R.id.onOff))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_off
									: R.drawable.on_off_off_heat);

					// The flags are cleared only after the dimmed icon is chosen, so the icon
					// matches the mode that had been active.
					if (heatingActive) {
						((ImageView) t().findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_topi_off
								: R.drawable.stav_topeni_topi_off);

						heatingActive = false;
					}

					if (coolingActive) {
						((ImageView) t().findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_chladi_off
								: R.drawable.stav_topeni_chladi_off);

						coolingActive = false;
					}
				} else {
					t().findViewById(R.id.onOffOn).setVisibility(
							View.VISIBLE);
					((ImageView) t().findViewById(R.id.onOff))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_on
									: R.drawable.on_off_on_heat);
					
					if(power.intValue == 1){
						t().findViewById(R.id.heatCoolModeOn).setVisibility(View.VISIBLE);
						((ImageView)t().findViewById(R.id.heatCoolModeOn)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_vyber_cervena : R.drawable.cerveny_vyber);
						((ImageView) t().findViewById(R.id.heatCoolModeIcon)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_topi_on
								: R.drawable.stav_topeni_topi_on);
						
						heatingActive = true;
						coolingActive = false;
					} else{
						t().findViewById(R.id.heatCoolModeOn).setVisibility(View.VISIBLE);
						((ImageView)t().findViewById(R.id.heatCoolModeOn)).setImageResource(whiteTheme ? R.drawable.w_topeni_stav_vyber_modra : R.drawable.zvyrazneni_obdelnik_on);
						((ImageView) t().findViewById(R.id.heatCoolModeIcon))
						.setImageResource(whiteTheme ? R.drawable.w_topeni_stav_chladi_on
								: R.drawable.stav_topeni_chladi_on);
						
						heatingActive = false;
						coolingActive = true;
					}
				}
			}

			// Comes after the power block, so a device with an on datapoint has its on/off icon
			// decided by that datapoint.
			if (on != null) {
				if (on.active) {
					t().findViewById(R.id.onOffOn).setVisibility(
							View.VISIBLE);
					((ImageView) t().findViewById(R.id.onOff))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_on
									: R.drawable.on_off_on_heat);
				} else {
					t().findViewById(R.id.onOffOn).setVisibility(
							View.INVISIBLE);
					((ImageView) t().findViewById(R.id.onOff))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_on_off_off
									: R.drawable.on_off_off_heat);
				}
			}

			// when switched off, keep showing the last used heat/cool mode
			DeviceDatapoint old = device
					.getOldState(DeviceDatapoint.DataType.power);

			// Only power exactly 0 restores a flag: an old value of 2 sets coolingActive, so the
			// temperatures below show max values for each range.
			if (old != null && power != null) {
				if (power.intValue == 0) {
					if (old.intValue == 1) {
						heatingActive = true;
						coolingActive = false;
					}

					if (old.intValue == 2) {
						heatingActive = false;
						coolingActive = true;
					}
				}
			}

			// Without any stored old power, availability decides: only heating sets heatingActive,
			// only cooling sets coolingActive, and both or neither leave the flags as they are.
			// Remote devices compare their device list texts with "[]"; local ones need heating
			// and cooling states equal to 1.
			if (old == null) {
				if (device.local) {
					if (device.getState("heating") != null
							&& device.getState("cooling") != null) {
						if (device.getState("heating").intValue == 1
								&& device.getState("cooling").intValue != 1) {
							heatingActive = true;
							coolingActive = false;
						}

						if (device.getState("cooling").intValue == 1
								&& device.getState("heating").intValue != 1) {
							heatingActive = false;
							coolingActive = true;
						}
					}
				} else {
					if (!device.heatingDevices.equals("[]")
							&& device.coolingDevices.equals("[]")) {
						heatingActive = true;
						coolingActive = false;
					}

					if (!device.coolingDevices.equals("[]")
							&& device.heatingDevices.equals("[]")) {
						heatingActive = false;
						coolingActive = true;
					}
				}
			}

			// Each label shows the range minimum when heating is active and the maximum otherwise,
			// "0" for a null range; a null mainProgram leaves the labels as they were.
			if (mainProgram != null) {
				if (mainProgram.temperatureRanges != null) {
					((TextView) t().findViewById(R.id.minimumTemp))
							.setText(mainProgram.temperatureRanges[0] != null ? String
									.valueOf(
											heatingActive ? mainProgram.temperatureRanges[0].minTemperature
													: mainProgram.temperatureRanges[0].maxTemperature)
									.replace(".", ",") : "0");
					((TextView) t().findViewById(R.id.attentuationTemp)).setText(String
							.valueOf(mainProgram.temperatureRanges[1] != null ? String
									.valueOf(
											heatingActive ? mainProgram.temperatureRanges[1].minTemperature
													: mainProgram.temperatureRanges[1].maxTemperature)
									.replace(".", ",") : "0"));
					((TextView) t().findViewById(R.id.normalTemp)).setText(String.valueOf(mainProgram.temperatureRanges[2] != null ? String
							.valueOf(
									heatingActive ? mainProgram.temperatureRanges[2].minTemperature
											: mainProgram.temperatureRanges[2].maxTemperature)
							.replace(".", ",") : "0"));
					((TextView) t().findViewById(R.id.comfortTemp)).setText(String.valueOf(mainProgram.temperatureRanges[3] != null ? String
							.valueOf(
									heatingActive ? mainProgram.temperatureRanges[3].minTemperature
											: mainProgram.temperatureRanges[3].maxTemperature)
							.replace(".", ",") : "0"));
				} else {
					((TextView) t().findViewById(R.id.minimumTemp)).setText("0");
					((TextView) t().findViewById(R.id.attentuationTemp)).setText("0");
					((TextView) t().findViewById(R.id.normalTemp)).setText("0");
					((TextView) t().findViewById(R.id.comfortTemp)).setText("0");
				}
			}

			// Reset before the switch so that only a current controll state of 2 keeps holiday
			// mode on.
			holidayActive = false;

			if (controllState != null) {
				// States 1 to 4 each light one control icon and its highlight; only state 2 also
				// marks holiday mode.
				switch (controllState.intValue) {
				case 1:
					((ImageView) t().findViewById(R.id.mode1))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_cas_on
									: R.drawable.cas_on);
					t().findViewById(R.id.mode1On)
							.setVisibility(View.VISIBLE);
					break;
				case 2:
					((ImageView) t().findViewById(R.id.mode2))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_odchod_on
									: R.drawable.oschod_on);
					t().findViewById(R.id.mode2On)
							.setVisibility(View.VISIBLE);
					holidayActive = true;
					break;
				case 3:
					((ImageView) t().findViewById(R.id.mode3))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_manual_on
									: R.drawable.manual_on);
					t().findViewById(R.id.mode3On)
							.setVisibility(View.VISIBLE);
					break;
				case 4:
					((ImageView) t().findViewById(R.id.mode4))
							.setImageResource(whiteTheme ? R.drawable.w_termostat_zpozdeni_on
									: R.drawable.zpozdeni_on);
					t().findViewById(R.id.mode4On)
							.setVisibility(View.VISIBLE);
					break;
				}
			}

			// The mode picks both the thumb color and the lit mode icon; any value outside 1 to 4
			// leaves color 0, which is fully transparent, and no mode icon lit.
			switch (mode.intValue) {
			case 1:
				color = whiteTheme ? Color.rgb(28, 187, 212) : Color.rgb(0,
						192, 243);
				((ImageView) t().findViewById(R.id.mode_min))
						.setImageResource(whiteTheme ? R.drawable.w_topeni_minimum_off2
								: R.drawable.topeni_minimum_on);

				break;
			case 2:
				color = whiteTheme ? Color.rgb(123, 186, 136) : Color.rgb(147,
						162, 108);
				((ImageView) t().findViewById(R.id.mode_att))
						.setImageResource(whiteTheme ? R.drawable.w_topeni_utlum_off2
								: R.drawable.topeni_utlum_on);
				break;
			case 3:
				color = whiteTheme ? Color.rgb(255, 197, 65) : Color.rgb(245,
						134, 60);

				((ImageView) t().findViewById(R.id.mode_normal))
						.setImageResource(whiteTheme ? R.drawable.w_topeni_normal_off2
								: R.drawable.topeni_normal_on);
				break;
			case 4:
				color = whiteTheme ? Color.rgb(255, 89, 69) : Color.rgb(238,
						45, 38);

				((ImageView) t().findViewById(R.id.mode_comfort))
						.setImageResource(whiteTheme ? R.drawable.w_topeni_komfort_off2
								: R.drawable.topeni_komfort_on);
				break;
			}

			// Example: a local correction of -150 becomes -1.5, giving 2 × -1.5 + 10 = 7 points; a
			// value of 1.25 gives 12.5, truncated to 12.
			double correction = device.getStateByType(
					DeviceDatapoint.DataType.correction).doubleValue;
			correction = device.local ? correction / 100.0 : correction;

			// local devices report hundredths of a degree; the seek bar counts half degrees from -5
			int corectionPoints = (int) (correction * 2 + 10);

			tempSeekBar.setProgress(corectionPoints);

			thumb = tempSeekBar.getmThumb();
			if (thumb instanceof GradientDrawable) {
				((GradientDrawable) thumb).setColor(color);
			}
			tempSeekBar.setmThumb(thumb);

			// The call with true follows holiday mode, while the call with false follows
			// actionPending and is skipped in holiday mode, the same pairing used by the seek bar
			// listener and delayUnlock.
			tempSeekBar.setControlEnabled(!holidayActive, true);
			if (!holidayActive) {
				tempSeekBar.setControlEnabled(!actionPending, false);
			}

			// When holiday mode is on and a holiday program was found, its ranges overwrite the
			// main values just written.
			if (holidayActive && holidayProgram != null) {
				if (holidayProgram.temperatureRanges != null) {
					((TextView) t().findViewById(R.id.minimumTemp)).setText(holidayProgram.temperatureRanges[0] != null ? String
							.valueOf(
									heatingActive ? holidayProgram.temperatureRanges[0].minTemperature
											: holidayProgram.temperatureRanges[0].maxTemperature)
							.replace(".", ",") : "0");
					((TextView) t().findViewById(R.id.attentuationTemp)).setText(String
							.valueOf(holidayProgram.temperatureRanges[1] != null ? String
									.valueOf(
											heatingActive ? holidayProgram.temperatureRanges[1].minTemperature
													: holidayProgram.temperatureRanges[1].maxTemperature)
									.replace(".", ",") : "0"));
					((TextView) t().findViewById(R.id.normalTemp)).setText(String.valueOf(holidayProgram.temperatureRanges[2] != null ? String
							.valueOf(
									heatingActive ? holidayProgram.temperatureRanges[2].minTemperature
											: holidayProgram.temperatureRanges[2].maxTemperature)
							.replace(".", ",") : "0"));
					((TextView) t().findViewById(R.id.comfortTemp)).setText(String.valueOf(holidayProgram.temperatureRanges[3] != null ? String
							.valueOf(
									heatingActive ? holidayProgram.temperatureRanges[3].minTemperature
											: holidayProgram.temperatureRanges[3].maxTemperature)
							.replace(".", ",") : "0"));
				} else {
					((TextView) t().findViewById(R.id.minimumTemp)).setText("0");
					((TextView) t().findViewById(R.id.attentuationTemp)).setText("0");
					((TextView) t().findViewById(R.id.normalTemp)).setText("0");
					((TextView) t().findViewById(R.id.comfortTemp)).setText("0");
				}
			}

			// For local devices program_conf replaces both label sets, and the target becomes
			// correction plus the current mode's base, all from hundredths: correction 150 with a
			// mode 2 heating value of 1900 gives 1.5 + 19.0 = 20.5.
			if (device.local) {
				double value = 0;

				if (device.getState("program_conf") != null) {
					DeviceDatapoint dp = device
							.getStateByType(DeviceDatapoint.DataType.correction);

					if (dp != null) {
						value = dp.doubleValue / 100.0;
					}

					try {
						JSONObject configData = new JSONObject(device
								.getState("program_conf").value);

						((TextView) t().findViewById(R.id.minimumTemp))
								.setText(String
										.valueOf(
												configData.getJSONArray("main")
														.getJSONArray(0)
														.getInt(heatingActive ? 1
																: 0) / 100.0)
										.replace(".", ","));
						((TextView) t().findViewById(R.id.attentuationTemp))
								.setText(String
										.valueOf(
												configData.getJSONArray("main")
														.getJSONArray(1)
														.getInt(heatingActive ? 1
																: 0) / 100.0)
										.replace(".", ","));
						((TextView) t().findViewById(R.id.normalTemp))
								.setText(String
										.valueOf(
												configData.getJSONArray("main")
														.getJSONArray(2)
														.getInt(heatingActive ? 1
																: 0) / 100.0)
										.replace(".", ","));
						((TextView) t().findViewById(R.id.comfortTemp))
								.setText(String
										.valueOf(
												configData.getJSONArray("main")
														.getJSONArray(3)
														.getInt(heatingActive ? 1
																: 0) / 100.0)
										.replace(".", ","));

						if (holidayActive && configData.has("holiday")) {
							((TextView) t().findViewById(R.id.minimumTemp))
									.setText(String
											.valueOf(
													configData
															.getJSONArray(
																	"holiday")
															.getJSONArray(0)
															.getInt(
																	heatingActive ? 1
																			: 0) / 100.0)
											.replace(".", ","));
							((TextView) t().findViewById(R.id.attentuationTemp))
									.setText(String
											.valueOf(
													configData
															.getJSONArray(
																	"holiday")
															.getJSONArray(1)
															.getInt(
																	heatingActive ? 1
																			: 0) / 100.0)
											.replace(".", ","));
							((TextView) t().findViewById(R.id.normalTemp))
									.setText(String
											.valueOf(
													configData
															.getJSONArray(
																	"holiday")
															.getJSONArray(2)
															.getInt(
																	heatingActive ? 1
																			: 0) / 100.0)
											.replace(".", ","));
							((TextView) t().findViewById(R.id.comfortTemp))
									.setText(String
											.valueOf(
													configData
															.getJSONArray(
																	"holiday")
															.getJSONArray(3)
															.getInt(
																	heatingActive ? 1
																			: 0) / 100.0)
											.replace(".", ","));

							// The row index is mode minus one, so modes outside 1 to 4 throw here
							// and are caught, leaving value at the correction alone.
							value += configData.getJSONArray("holiday")
									.getJSONArray(mode.intValue - 1)
									.getInt(heatingActive ? 1 : 0) / 100.0;
						} else {
							value += configData.getJSONArray("main")
									.getJSONArray(mode.intValue - 1)
									.getInt(heatingActive ? 1 : 0) / 100.0;
						}

						tempValue.setText(Application.createDecimalFormat()
								.format(value));
					} catch (Exception e) {
					}

				} else {
					((TextView) t().findViewById(R.id.minimumTemp)).setText("0");
					((TextView) t().findViewById(R.id.attentuationTemp)).setText("0");
					((TextView) t().findViewById(R.id.normalTemp)).setText("0");
					((TextView) t().findViewById(R.id.comfortTemp)).setText("0");
				}

				// Runs in every local case: value is 0 without program_conf, the correction alone
				// after a parse failure, and correction plus base otherwise.
				tempValue.setText(Application.createDecimalFormat().format(
						value));
			}
		}
	}

	/**
	 * Puts all four mode icons and all four control icons on their off images and hides the four
	 * control highlights; refreshUi then lights the current ones.
	 */
	private void resetModeIcons() {
		if (t() != null) {
			((ImageView) t().findViewById(R.id.mode_min))
					.setImageResource(whiteTheme ? R.drawable.w_topeni_minimum_off
							: R.drawable.topeni_minimum_off);
			((ImageView) t().findViewById(R.id.mode_att))
					.setImageResource(whiteTheme ? R.drawable.w_topeni_utlum_off
							: R.drawable.topeni_utlum_off);
			((ImageView) t().findViewById(R.id.mode_normal))
					.setImageResource(whiteTheme ? R.drawable.w_topeni_normal_off
							: R.drawable.topeni_normal_off);
			((ImageView) t().findViewById(R.id.mode_comfort))
					.setImageResource(whiteTheme ? R.drawable.w_topeni_komfort_off
							: R.drawable.topeni_komfort_off);
			((ImageView) t().findViewById(R.id.mode1))
					.setImageResource(whiteTheme ? R.drawable.w_termostat_cas_off
							: R.drawable.cas_off);
			((ImageView) t().findViewById(R.id.mode2))
					.setImageResource(whiteTheme ? R.drawable.w_termostat_odchod_off
							: R.drawable.oschod_off);
			((ImageView) t().findViewById(R.id.mode3))
					.setImageResource(whiteTheme ? R.drawable.w_termostat_manual_off
							: R.drawable.manual_off);
			((ImageView) t().findViewById(R.id.mode4))
					.setImageResource(whiteTheme ? R.drawable.w_termostat_zpozdeni_off
							: R.drawable.zpozdeni_off);

			t().findViewById(R.id.mode1On)
					.setVisibility(View.INVISIBLE);
			t().findViewById(R.id.mode2On)
					.setVisibility(View.INVISIBLE);
			t().findViewById(R.id.mode3On)
					.setVisibility(View.INVISIBLE);
			t().findViewById(R.id.mode4On)
					.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Sends mode 1 to 4 from the four title taps; nothing happens when the device lacks a mode
	 * action, holiday mode is on, or a command is pending.
	 */
	public void setMode(int mode) {
		final CameraParam modeParam = device
				.getActionByType(CameraParam.ParamAction.mode);

		if (modeParam != null) {
			// Holiday mode is checked first, so its message wins when both conditions hold.
			if (holidayActive) {
				Toast.makeText(k(),
						a(R.string.heat_cool_area_holiday_is_used),
						Toast.LENGTH_SHORT).show();

				return;
			}

			if (actionPending) {
				Toast.makeText(k(), a(R.string.makingAction),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Local requests pass no callbacks, so actionPending stays as it is; the remote call
			// passes this fragment for both, so success runs onCommandDone and its 2500 ms lock,
			// and failure clears the flag with a toast.
			if (device.local) {
				Device2.sendRequest(device, new CameraParam[] { modeParam },
						new Object[] { mode }, null, null);
			} else {
				ApiClient.INSTANCE.sendAction(device.deviceId,
						new CameraParam[] { modeParam }, this, this, mode);
			}
		}
	}

	/**
	 * Sends control state 1 to 4 from the four mode press buttons; unlike setMode it is not
	 * blocked by holiday mode, which lets state 2 be left again, and neither branch supplies
	 * callbacks or sets actionPending.
	 */
	public void setControl(int control) {
		final CameraParam controlParam = device
				.getActionByType(CameraParam.ParamAction.controll);

		if (controlParam != null) {
			if (actionPending) {
				Toast.makeText(k(), a(R.string.makingAction),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (device.local) {
				Device2.sendRequest(device, new CameraParam[] { controlParam },
						new Object[] { control }, null, null);
			} else {
				ApiClient.INSTANCE.sendAction(device.deviceId,
						new CameraParam[] { controlParam }, control);
			}
		}
	}

	/**
	 * Flips between heating (power 1) and cooling (power 2) from the heat/cool button, then stores
	 * the power datapoint as read at the start as the old state that refreshUi and the on/off
	 * handler use to restore a mode.
	 */
	private void togglePower() {
		DeviceDatapoint powerDp = device
				.getStateByType(DeviceDatapoint.DataType.power);
		CameraParam powerParam = device
				.getActionByType(CameraParam.ParamAction.power);

		if (powerDp != null) {
			int power = powerDp.intValue;

			// While running, both heating and cooling devices must exist, and a missing side shows
			// its toast and returns before anything is sent; when power is 0 the check is skipped,
			// no command matches below, and only the old state is stored.
			if (power > 0) {
				if (device.local) {
					if (device.getState("heating") != null
							&& device.getState("cooling") != null) {
						if (device.getState("heating").intValue != 1) {
							Toast.makeText(k(),
									a(R.string.noHeatingDevices),
									Toast.LENGTH_SHORT).show();
							return;
						}

						if (device.getState("cooling").intValue != 1) {
							Toast.makeText(k(),
									a(R.string.noCoolingDevices),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
				} else {
					if (device.heatingDevices.equals("[]")) {
						Toast.makeText(k(),
								a(R.string.noHeatingDevices),
								Toast.LENGTH_SHORT).show();
						return;
					}

					if (device.coolingDevices.equals("[]")) {
						Toast.makeText(k(),
								a(R.string.noCoolingDevices),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			if (powerDp.intValue == 1) {
				if (device.local) {
					Device2.sendRequest(device, new CameraParam[] { powerParam },
							new Object[] { 2 }, null, null);
				} else {
					ApiClient.INSTANCE.sendAction(device.deviceId,
							new CameraParam[] { powerParam }, 2);
				}
			}

			if (powerDp.intValue == 2) {
				if (device.local) {
					Device2.sendRequest(device, new CameraParam[] { powerParam },
							new Object[] { 1 }, null, null);
				} else {
					ApiClient.INSTANCE.sendAction(device.deviceId,
							new CameraParam[] { powerParam }, 1);
				}
			}

			// Stores the datapoint read before the toggle, e.g. 1 when the command switches to
			// cooling.
			DeviceContract.updateOldState(
					new DeviceDatapoint[] { powerDp }, device.deviceId);
		}
	}

	/**
	 * Keeps actionPending set for 2500 ms after a successful command, then clears it, re-enables
	 * the seek bar unless holiday mode is on, and redraws from the device as the loader has last
	 * set it.
	 */
	private void delayUnlock() {
		actionPending = true;

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				actionPending = false;

				if (!holidayActive) {
					tempSeekBar.setControlEnabled(!actionPending, false);
				}

				refreshUi();
			}

		}, 2500);
	}

	/**
	 * Used by the seek bar error listeners: unlike delayUnlock it skips the holiday check and
	 * clears the lock at once.
	 */
	private void clearActionPending() {
		actionPending = false;

		tempSeekBar.setControlEnabled(!actionPending, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.controlBoxLeft:
			// Back from child 1 returns to child 0 and shows the right button again; from child 0
			// a tablet hides the side menu and other devices call finish().
			if (controlFlipper.getDisplayedChild() == 1) {
				controlFlipper.setDisplayedChild(0);

				t().findViewById(R.id.controlBoxRight).setVisibility(
						View.VISIBLE);
			} else {
				if (Application.isTablet()) {
					((ActivityMainTablet) k()).hideSideMenu();
				} else {
					k().finish();
				}
			}

			break;
		case R.id.controlBoxRight:
			if (controlFlipper.getDisplayedChild() == 0) {
				// Only flips when a window or linked device exists; the right button stays hidden
				// while child 1 is shown.
				if (openWindowDevice != null || linkedDevice != null) {
					controlFlipper.setDisplayedChild(1);

					t().findViewById(R.id.controlBoxRight).setVisibility(
							View.GONE);
				}
			}

			break;
		case R.id.heatCoolMode:
			togglePower();
			break;
		case R.id.onOffPress:
			DeviceDatapoint powerDp = device
					.getStateByType(DeviceDatapoint.DataType.power);
			DeviceDatapoint onDp = device
					.getStateByType(DeviceDatapoint.DataType.on);
			CameraParam onParam = device
					.getActionByType(CameraParam.ParamAction.on);
			CameraParam powerParam = device
					.getActionByType(CameraParam.ParamAction.power);

			// With a power datapoint but no power action, nothing is sent, not even the on toggle
			// below; otherwise a running device gets 0 and an off device gets a restored heat/cool
			// value.
			if (powerDp != null) {
				if (powerParam == null) {
					return;
				}

				int power = powerDp.intValue;

				if (power > 0) {
					if (device.local) {
						Device2.sendRequest(device,
								new CameraParam[] { powerParam },
								new Object[] { 0 }, null, null);
					} else {
						ApiClient.INSTANCE.sendAction(device.deviceId,
								new CameraParam[] { powerParam }, 0);
					}

					// Storing the running value before turning off lets the switch-on branch and
					// refreshUi bring back the same heat/cool mode.
					DeviceContract.updateOldState(
							new DeviceDatapoint[] { powerDp },
							device.deviceId);
				} else {
					// switching on: restore the last heat/cool mode, or the only one available
					DeviceDatapoint oldDp = device
							.getOldState(DeviceDatapoint.DataType.power);

					int state = 1;

					if (oldDp != null) {
						// An old value of 0 maps to heating; e.g. old 2 restores cooling unless
						// only heating devices exist, in which case 1 is sent.
						state = oldDp.intValue == 0 ? 1 : oldDp.intValue;

						if (device.local) {
							if (device.getState("heating") != null
									&& device.getState("cooling") != null) {
								if (device.getState("heating").intValue == 1
										&& device.getState("cooling").intValue != 1) {
									state = 1;
								}

								if (device.getState("cooling").intValue == 1
										&& device.getState("heating").intValue != 1) {
									state = 2;
								}
							}
						} else {
							if (!device.heatingDevices.equals("[]")
									&& device.coolingDevices.equals("[]")) {
								state = 1;
							}

							if (!device.coolingDevices.equals("[]")
									&& device.heatingDevices.equals("[]")) {
								state = 2;
							}
						}
					} else {
						// Without a stored old state the default is heating, again replaced when
						// only one side is available.
						state = 1;

						if (device.local) {
							if (device.getState("heating") != null
									&& device.getState("cooling") != null) {
								if (device.getState("heating").intValue == 1
										&& device.getState("cooling")
												.intValue != 1) {
									state = 1;
								}

								if (device.getState("cooling").intValue == 1
										&& device.getState("heating")
												.intValue != 1) {
									state = 2;
								}
							}
						} else {
							if (!device.heatingDevices.equals("[]")
									&& device.coolingDevices.equals("[]")) {
								state = 1;
							}

							if (!device.coolingDevices.equals("[]")
									&& device.heatingDevices.equals("[]")) {
								state = 2;
							}
						}
					}

					if (device.local) {
						Device2.sendRequest(device,
								new CameraParam[] { powerParam },
								new Object[] { state }, null, null);
					} else {
						ApiClient.INSTANCE.sendAction(device.deviceId,
								new CameraParam[] { powerParam }, state);
					}
				}
			}

			// Sent through ApiClient for local and remote devices alike and independently of the
			// power branch, so a device with both datapoints receives two commands.
			if (onDp != null && onParam != null) {
				ApiClient.INSTANCE.sendAction(device.deviceId,
						new CameraParam[] { onParam },
						onDp.active ? false : true);
			}

			break;
		case R.id.mode1Press:
			setControl(1);
			break;
		case R.id.mode2Press:
			// The toast only warns; control state 2 is still sent without a holiday schedule.
			if (device.secondSchedule == null
					|| device.secondSchedule.equals("0")) {
				Toast.makeText(k(),
						a(R.string.heat_cool_area_no_holiday_schedule),
						Toast.LENGTH_SHORT).show();
			}

			setControl(2);
			break;
		case R.id.mode3Press:
			setControl(3);
			break;
		case R.id.mode4Press:
			setControl(4);
			break;
		case R.id.title_minimum:
			setMode(1);
			break;
		case R.id.title_attentuation:
			setMode(2);
			break;
		case R.id.title_normal:
			setMode(3);
			break;
		case R.id.title_comfort:
			setMode(4);
			break;
		case R.id.sensMinus:
			adjustWindowSensitivity("minus");
			break;
		case R.id.sensPlus:
			adjustWindowSensitivity("plus");
			break;
		case R.id.timeMinus:
			adjustWindowOffTime("minus");
			break;
		case R.id.timePlus:
			adjustWindowOffTime("plus");
			break;
		}
	}

	/**
	 * Steps the off time shown in sensTime by 10 and sends it to the window device.
	 */
	private void adjustWindowOffTime(String type) {
		// The current value is read back from the label. When the label holds no plain integer,
		// nothing is changed.
		int time;
		try {
			time = Integer.parseInt(((TextView) t().findViewById(
					R.id.sensTime)).getText().toString());
		} catch (NumberFormatException e) {
			return;
		}

		// Bounds are 0 and 60: from 50, plus sends 60 and a further plus sends nothing; from 10,
		// minus sends 0.
		if ((time == 60 && type.equalsIgnoreCase("plus"))
				|| (time == 0 && type.equalsIgnoreCase("minus"))) {
			return;
		}

		time += type.equalsIgnoreCase("plus") ? 10 : -10;

		// The time action comes from the window device, while the remote command goes to this
		// device through its deviceAction, carrying one entry per window device.
		CameraParam timeParam = openWindowDevice
				.getActionByType(CameraParam.ParamAction.openWindowOffTime);
		CameraParam debugParam = device
				.getActionByType(CameraParam.ParamAction.deviceAction);

		if (device.local) {
			Device2.sendRequest(openWindowDevice, new CameraParam[] { timeParam },
					new Object[] { time }, null, null);
		} else {
			try {
				if (debugParam != null) {
					// Each entry maps one device id from the open-window loader to an object
					// holding the new time under timeParam.key; without a deviceAction nothing is
					// sent remotely.
					JSONArray deviceDepList = new JSONArray();

					for (Device2 item : devices) {
						JSONObject data = new JSONObject();
						data.put(timeParam.key, time);

						JSONObject deviceDep = new JSONObject();
						deviceDep.put(item.deviceId, data);

						deviceDepList.put(deviceDep);
					}

					ApiClient.INSTANCE.sendAction(device.deviceId,
							new CameraParam[] { debugParam }, deviceDepList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same flow as adjustWindowOffTime, but read from sensValue with steps of 1 between 0 and 3;
	 * an unknown label sends nothing.
	 */
	private void adjustWindowSensitivity(String type) {
		int sense;
		try {
			sense = Integer.parseInt(((TextView) t().findViewById(
					R.id.sensValue)).getText().toString());
		} catch (NumberFormatException e) {
			return;
		}

		// From 2, plus sends 3 and a further plus is ignored; from 1, minus sends 0.
		if ((sense == 3 && type.equalsIgnoreCase("plus"))
				|| (sense == 0 && type.equalsIgnoreCase("minus"))) {
			return;
		}

		sense += type.equalsIgnoreCase("plus") ? 1 : -1;

		CameraParam senseParam = openWindowDevice
				.getActionByType(CameraParam.ParamAction.openWindowSensitivity);
		CameraParam debugParam = device
				.getActionByType(CameraParam.ParamAction.deviceAction);

		if (device.local) {
			Device2.sendRequest(openWindowDevice, new CameraParam[] { senseParam },
					new Object[] { sense }, null, null);
		} else {
			try {
				if (debugParam != null) {
					JSONArray deviceDepList = new JSONArray();

					for (Device2 item : devices) {
						JSONObject data = new JSONObject();
						data.put(senseParam.key, sense);

						JSONObject deviceDep = new JSONObject();
						deviceDep.put(item.deviceId, data);

						deviceDepList.put(deviceDep);
					}

					ApiClient.INSTANCE.sendAction(device.deviceId,
							new CameraParam[] { debugParam }, deviceDepList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the left button's text and theme arrow and registers this fragment as its click
	 * listener.
	 */
	private void setControlBoxLeft(View v, int title) {
		((TextView) v.findViewById(R.id.controlBoxLeftText))
				.setText(a(title));
		((ImageView) v.findViewById(R.id.controlBoxLeftImage))
				.setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena
						: R.drawable.back_btn);
		v.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}

	/**
	 * Called from applyLoadedData once a window device is known, giving the right button its text
	 * and theme arrow.
	 */
	private void setControlBoxRight(View v, int title) {
		((TextView) v.findViewById(R.id.controlBoxRightText))
				.setText(a(title));
		((ImageView) v.findViewById(R.id.controlBoxRightImage))
				.setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_doprava
						: R.drawable.next_btn);
		v.findViewById(R.id.controlBoxRight).setOnClickListener(this);
	}

	/**
	 * Error callback for remote setMode commands: clears the lock but does not touch the seek bar,
	 * unlike clearActionPending.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		actionPending = false;

		Toast.makeText(Application.getInstance(), R.string.deviceCommFailed,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Success callback for remote setMode commands; the response is cast to JSONObject before
	 * being passed on.
	 */
	@Override
	public void onResponse(Object response) {
		JSONObject jsonObj = (JSONObject) response;

		onCommandDone(jsonObj);
	}

	/**
	 * setMode never sets actionPending itself, so the 2500 ms lock starts only when this response
	 * arrives.
	 */
	public void onCommandDone(JSONObject response) {
		delayUnlock();
	}
}
