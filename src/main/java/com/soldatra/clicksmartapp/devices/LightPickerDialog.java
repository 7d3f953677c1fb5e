/*
 * Drives a control screen for one dimmable light, whose Device2 arrives in the argument bundle
 * under "device". The screen is inflated from a layout chosen by the white-theme preference. Each
 * result from DeviceLoader that differs from the held device, plus the first result, replaces the
 * device and refreshes brightness, automat state and timer pickers. Brightness is changed through
 * the circular seek bar, through a hold-to-dim ramp driven by touch events, or through on/off
 * clicks. Each change is sent straight to the device with Device2.sendRequest when device.local is
 * set, or through ApiClient otherwise. The updating flag keeps the seek bar locked while a
 * brightness request is pending.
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
import android.support.v4.content.j;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityMainTablet;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.CameraParam.ParamAction;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.DeviceDatapoint.DataType;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.DeviceLoader;
import com.soldatra.clicksmartapp.provider.ScheduleTable;
import com.soldatra.clicksmartapp.view.CircularSeekBar;
import com.soldatra.clicksmartapp.view.CircularSeekBar.OnSeekArcChangeListener;
import com.soldatra.clicksmartapp.view.NumberPicker;

import java.util.List;

import org.json.JSONObject;

/**
 * Serves as its own click and touch listener, so every button lands in onClick or onTouch and is
 * told apart by view id; the a overloads taking an id or a j build a DeviceLoader and receive its
 * results.
 */
public class LightPickerDialog extends m implements z.a_2<Object>, OnClickListener, OnTouchListener {
  /**
   * Global
   */
  private Device2                   device;

  /**
   * Views
   */
  private TextView                   actionText;
  /**
   * Shows brightness as a percentage, which is seek bar progress times 10.
   */
  private TextView                   brightnessText;
  private TextView                   deviceNameText;
  private TextView                   onOffText;
  /**
   * Page 1 is reached only through the right header control, which exists only when timed settings
   * were found.
   */
  private ViewFlipper                flipper;

  /**
   * Holds progress steps 0..10, set through setmMax(10) in setupViews.
   */
  private CircularSeekBar            brightnessSeekBar;
  /**
   * Ranges come from the timed actions' minInt/maxInt; the values are read as seconds when a
   * set-timed button is clicked.
   */
  private NumberPicker               timedOnPicker;
  private NumberPicker               timedOffPicker;

  /**
   * Non-null only while a hold-to-dim ramp is running; stopBrightnessRamp clears both this and
   * repeatHandler.
   */
  private Runnable                   repeatRunnable;
  private Handler                    repeatHandler;
  /**
   * Read once at view creation; for remote devices, membership decides whether the automat button
   * may toggle.
   */
  private List<Device2>              scheduledDevices;
  /**
   * State
   */

  private int                        brightness;

  /**
   * Set only in setupViews, when both timed actions exist; refresh reads timer states only in that
   * case.
   */
  private boolean                    hasTimedSettings = false;
  /**
   * Mirrors the device's automat state; the automat button sends its negation.
   */
  private boolean                    automatOn        = false;
  /**
   * Consulted only for local devices before the automat toggle.
   */
  private boolean                    planOn           = false;
  /**
   * True from the moment a brightness request is sent until the seek bar is unlocked again.
   */
  private boolean                    updating         = false;
  /**
   * Lets the first loader result be applied even when its state equals the held device.
   */
  private boolean                    reloaded         = false;
  /**
   * Decides the layout, paint colours, thumb colour, button drawables and header icons.
   */
  private boolean                    whiteTheme       = false;

  /**
   * The track is drawn dashed and the progress arc solid, both as 3 px strokes.
   */
  private Paint                      arcPaint;
  private Paint                      progressPaint;
  private Drawable                  thumb;

  /**
   * Stores the device as a serializable argument under "device"; the a(Bundle) override reads it
   * back with the same key.
   */
  public static LightPickerDialog newInstance(Device2 device) {
    LightPickerDialog f = new LightPickerDialog();

    Bundle args = new Bundle();
    args.putSerializable("device", device);
    f.g(args);

    return f;
  }

  @Override
  public void a(Bundle savedInstanceState) {
    super.a(savedInstanceState);
    device = (Device2) j().getSerializable("device");
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Must be read before inflating and before setupViews, because both the layout and the paints
    // depend on it.
    whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
    View root = inflater.inflate(whiteTheme ? R.layout.white_light_picker_dialog : R.layout.light_picker_dialog,
        container, false);
    setupViews(root);
    // A snapshot taken at creation, so schedule changes made later are not seen until the view is
    // rebuilt.
    scheduledDevices = ScheduleTable.getAllDevices(Application.getAppContentResolver());
    return root;
  }

  @Override
  public void u() {
    super.u();
    s().a(0, null, this);
    try {
      // Recolours the thumb purple for the white theme and white otherwise; any exception is only
      // printed.
      thumb = brightnessSeekBar.getmThumb();
      if(thumb instanceof GradientDrawable){
        ((GradientDrawable)thumb).setColor(whiteTheme ? l().getColor(R.color.purple) : Color.WHITE);
      }
      brightnessSeekBar.setmThumb(thumb);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void v() {
    super.v();
    s().a(0);
    s().a(1);
  }

  @Override
  public j<Object> a(int id, Bundle args) {
    // The id and args are ignored; the loader always targets the current device's id.
    return new DeviceLoader(k(), device.deviceId);
  }

  @Override
  public void a(j<Object> loader, Object data) {
    // A null result is ignored and the previous device stays in place.
    if (data != null) {
      // compare state to see if refresh needed
      if (Device2.statesDiffer(device, (Device2) data)) {
        device = (Device2) data;

        this.refresh();
      } else if (!reloaded) {
        device = (Device2) data;

        this.refresh();
        reloaded = true;
      }
    }
  }

  @Override
  public void a(j<Object> data) {
  }

  /**
   * Wires the header controls, buttons and pickers, styles the seek bar and its listener, then
   * enables the timer page if the device offers both timed actions.
   */
  private void setupViews(View view) {
    // setup console-style header controls
    setupLeftControl(view, R.string.back);
    ((TextView) view.findViewById(R.id.action)).setText(((TextView) view
        .findViewById(R.id.action)).getText().toString().toLowerCase());
    ((TextView) view.findViewById(R.id.timedOnTxt))
        .setText(R.string.actionIncrease);
    ((TextView) view.findViewById(R.id.timedOffTxt))
        .setText(R.string.actionDecrease);

    ((TextView) view.findViewById(R.id.timedOnTxt)).setTextSize(6);
    // timedOnTxt keeps its space in the layout while hidden, whereas timedOffTxt is removed from
    // it.
    view.findViewById(R.id.timedOnTxt).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.timedOffTxt).setVisibility(View.GONE);

    ((Button) view.findViewById(R.id.setTimedOn))
        .setText(R.string.actionIncrease);
    ((Button) view.findViewById(R.id.setTimedOff))
        .setText(R.string.actionDecrease);

    timedOnPicker = (NumberPicker) view.findViewById(R.id.numberPickerTimedOn);
    timedOffPicker = (NumberPicker) view
        .findViewById(R.id.numberPickerTimedOff);

    // setup button actions
    if (!Application.isHoldToDimEnabled()) {
      view.findViewById(R.id.onBtn).setOnClickListener(this);
      view.findViewById(R.id.offBtn).setOnClickListener(this);
    } else {
      view.findViewById(R.id.onBtn).setOnClickListener(this);
      view.findViewById(R.id.offBtn).setOnClickListener(this);
      view.findViewById(R.id.onBtn).setOnTouchListener(this);
      view.findViewById(R.id.offBtn).setOnTouchListener(this);
    }

    view.findViewById(R.id.automat).setOnClickListener(this);
    view.findViewById(R.id.setTimedOn).setOnClickListener(this);
    view.findViewById(R.id.setTimedOff).setOnClickListener(this);

    flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

    actionText = (TextView) view.findViewById(R.id.action);
    brightnessText = (TextView) view.findViewById(R.id.brightnessValue);
    deviceNameText = (TextView) view.findViewById(R.id.deviceName);
    deviceNameText.setText(device.name);
    onOffText = (TextView) view.findViewById(R.id.txtOnOff);

    arcPaint = new Paint();
    arcPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    arcPaint.setAntiAlias(true);
    arcPaint.setStyle(Paint.Style.STROKE);
    arcPaint.setStrokeWidth(3f);
    // Dash pattern: 3 px drawn, then a 25 px gap (white theme) or a 30 px gap.
    arcPaint.setPathEffect(new DashPathEffect(new float[] { 3, whiteTheme ? 25 : 30 }, 0));

    progressPaint = new Paint();
    progressPaint.setColor(whiteTheme ? l().getColor(R.color.w_grey) : l().getColor(android.R.color.white));
    progressPaint.setAntiAlias(true);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeWidth(3f);

    brightnessSeekBar = (CircularSeekBar) view.findViewById(R.id.brightness);
    brightnessSeekBar.setSmallThumb(false);
    brightnessSeekBar.setStartAngle(50);
    brightnessSeekBar.setSweepAngle(260);
    brightnessSeekBar.setArcRotation(90);
    brightnessSeekBar.setTouchInSide(false);

    brightnessSeekBar.setmArcPaint(arcPaint);
    brightnessSeekBar.setmProgressPaint(progressPaint);
    // Ten steps map to brightness 0..100 in steps of 10.
    brightnessSeekBar.setmMax(10);
    brightnessSeekBar.setOnSeekArcChangeListener(new OnSeekArcChangeListener() {
      @Override
      public void onStartTrackingTouch(CircularSeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(CircularSeekBar seekBar) {
        // Progress 7 gives 70; the clamp caps anything above 100.
        brightness = brightnessSeekBar.getmProgress() * 10;
        if (brightness > 100) {
          brightness = 100;
        }

        updating = true;
        // Locks the seek bar until scheduleSeekBarReset or resetBrightnessState runs from the
        // response.
        brightnessSeekBar.setSeekEnabled(!updating, false);
        // For local devices the value travels in an Object array beside the action; the remote
        // path passes brightness as the last argument to sendAction.
        if (device.local) {
          Device2.sendRequest(device,
              new CameraParam[] { device.getActionByType(ParamAction.brightness) },
              new Object[] { brightness }, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  scheduleSeekBarReset();
                }
              }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  resetBrightnessState();
                  Toast.makeText(Application.getInstance(),
                      R.string.deviceCommFailed, Toast.LENGTH_SHORT)
                      .show();
                }
              });
        } else {
          ApiClient
              .INSTANCE
              .sendAction(
                  device.deviceId,
                  new CameraParam[] { device
                      .getActionByType(ParamAction.brightness) },
                  new Listener<JSONObject>() {
                    @Override

                    public void onResponse(JSONObject response) {
                      scheduleSeekBarReset();
                    }
                  }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                      resetBrightnessState();
                      Toast.makeText(Application.getInstance(),
                          R.string.deviceCommFailed, Toast.LENGTH_SHORT)
                          .show();
                    }
                  }, brightness);
        }
      }

      @Override
      public void onProgressChanged(CircularSeekBar seekBar, int progress,
          boolean fromUser) {
        // Keeps the label in step while dragging, for example progress 4 shows "40", and recolours
        // the thumb each time.
        brightnessSeekBar.setmProgress(progress);
        brightnessText.setText(String.valueOf(progress * 10));
        thumb = brightnessSeekBar.getmThumb();
        if(thumb instanceof GradientDrawable){
          ((GradientDrawable)thumb).setColor(whiteTheme ? l().getColor(R.color.purple) : Color.WHITE);
        }
        brightnessSeekBar.setmThumb(thumb);
      }
    });

    // Tries the remote-style names first and falls back to the local-style names only when both
    // are missing.
    CameraParam actionTimedOn = device.getActionByName("increase: set time");
    CameraParam actionTimedOff = device.getActionByName("decrease: set time");
    if (actionTimedOn == null && actionTimedOff == null) {
      actionTimedOn = device.getActionByName("set_increase");
      actionTimedOff = device.getActionByName("set_decrease");
    }

    // With either action missing, no right control is set up, so the flipper's second page cannot
    // be opened.
    if (actionTimedOn != null && actionTimedOff != null) {
      hasTimedSettings = true;

      setupRightControl(view, R.string.next);
      timedOnPicker.setMinSeconds(actionTimedOn.minInt);
      timedOnPicker.setMaxSeconds(actionTimedOn.maxInt);
      timedOffPicker.setMinSeconds(actionTimedOff.minInt);
      timedOffPicker.setMaxSeconds(actionTimedOff.maxInt);
    }
  }

  private void refresh() {
    // Brightness 75 sets progress 7 by integer division, while the label still shows 75.
    this.brightness = device.getStateByType(DataType.brightness).intValue;

    brightnessSeekBar.setProgress(brightness / 10);

    brightnessText.setText(String.valueOf(brightness));

    DeviceDatapoint automatState = device.getStateByType(DataType.automat);
    // A missing datapoint leaves the previous automat or plan flag unchanged.
    if (automatState != null) {
      this.automatOn = automatState.active;
    }
    
    DeviceDatapoint planState = device.getStateByType(DataType.plan);
    if (planState != null) {
      this.planOn = planState.active;
    }

    if (hasTimedSettings) {
      DeviceDatapoint timedOnState = device
          .getStateByType(DataType.increaseSetTime);
      DeviceDatapoint timedOffState = device
          .getStateByType(DataType.decreaseSetTime);
      // The plain "increase"/"decrease" states are tried only for local devices, and only when
      // both typed states are absent.
      if (timedOnState == null && timedOffState == null && device.local) {        
        timedOnState = device.getState("increase");
        timedOffState = device.getState("decrease");
      }
      if (timedOnState != null) {
        timedOnPicker.setSeconds(timedOnState.intValue);
      }

      if (timedOffState != null) {
        timedOffPicker.setSeconds(timedOffState.intValue);
      }
    }
    
    // Restyles the automat button after every refresh, so it follows state reported by the device
    // rather than the click.
    updateAutomatButton();
   
  }

  // update automat button background color based on state
  private void updateAutomatButton() {
    // Nothing is styled when t() returns null; otherwise the background is solid when automat is
    // on and outlined when off, in purple or blue by theme.
    if (this.t() != null) {
      ((RelativeLayout) t().findViewById(R.id.automat))
          .setBackgroundResource(automatOn ? ( whiteTheme ? R.drawable.purple_solid_button :R.drawable.blue_solid_button) : (whiteTheme ? R.drawable.purple_button : R.drawable.blue_button ));
      ((TextView) t().findViewById(R.id.automatTxt))
      .setTextColor(automatOn ? l().getColorStateList(R.color.white_color) : 
        whiteTheme ? l().getColorStateList(R.color.white_grey_to_white_click) : l().getColorStateList(R.color.white_color));
    }
  }

  /**
   * Cancels any running ramp, then runs the first step after 200 ms and each later step 2000 ms
   * after the previous one.
   */
  public void startBrightnessRamp(final boolean increase) {
    this.stopBrightnessRamp();
    repeatHandler = new Handler();
    repeatRunnable = new Runnable() {
      @Override
      public void run() {
        // Each step starts from the seek bar's shown progress, not the field: progress 9 gives 90
        // + 10 = 100, which is sent.
        brightness = brightnessSeekBar.getmProgress() * 10;
        if (increase) {
          brightness += 10;
        } else {
          brightness -= 10;
        }

        // Returning here also skips the repost, so the ramp ends: from progress 10, 110 exceeds
        // 100, nothing is sent and no further steps run until the next press.
        if ((increase && brightness > 100) || (!increase && brightness < 0)) {
          return;
        }

        if (brightness > 100) {
          brightness = 100;
        }
        if (brightness < 0) {
          brightness = 0;
        }

        updating = true;
        brightnessSeekBar.setSeekEnabled(!updating, false);
        if (device.local) {
          Device2.sendRequest(device,
              new CameraParam[] { device.getActionByType(ParamAction.brightness) },
              new Object[] { brightness }, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  scheduleSeekBarReset();
                }
              }, new ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  resetBrightnessState();
                  Toast.makeText(Application.getInstance(),
                      R.string.deviceCommFailed, Toast.LENGTH_SHORT)
                      .show();
                }
              });
        } else {
          ApiClient
              .INSTANCE
              .sendAction(
                  device.deviceId,
                  new CameraParam[] { device
                      .getActionByType(ParamAction.brightness) },
                  new Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                      scheduleSeekBarReset();
                    }
                  }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                      resetBrightnessState();
                      Toast.makeText(Application.getInstance(),
                          R.string.deviceCommFailed, Toast.LENGTH_SHORT)
                          .show();
                    }
                  }, brightness);
        }

        // Reschedules itself only after a request has gone out.
        repeatHandler.postDelayed(repeatRunnable, 2000);
      }
    };

    repeatHandler.postDelayed(repeatRunnable, 200);
  }

  /**
   * Does nothing when no ramp is running; otherwise pending steps are removed and both fields are
   * cleared for the next start.
   */
  public void stopBrightnessRamp() {
    if (repeatHandler != null && repeatRunnable != null) {
      repeatHandler.removeCallbacks(repeatRunnable);
      repeatHandler = null;
      repeatRunnable = null;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
      Log.d("onTouch", "Event> " + event.getAction());
      // Press on onBtn or offBtn starts a ramp up or down; release or cancel stops it.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
          switch(v.getId()){
            case R.id.onBtn: 
                startBrightnessRamp(true);
                break;
            case R.id.offBtn:
                startBrightnessRamp(false);
                break;
          }
            
      } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {           
           stopBrightnessRamp();
      }

      // Leaving the event unconsumed lets normal click handling run as well.
      return false;
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.controlBoxLeft:
      // On the timer page the left control steps back and shows the right control again; on the
      // first page it leaves the screen.
      if (flipper.getDisplayedChild() > 0) {
        flipper.showPrevious();
        this.t().findViewById(R.id.controlBoxRight).setVisibility(
            View.VISIBLE);
      } else {
        // go back
        if (k() != null) {
          // On tablets the object from k() is cast to ActivityMainTablet and its side menu is
          // hidden; otherwise finish() is called on it.
          if (Application.isTablet()) {
            ((ActivityMainTablet) k()).hideSideMenu();
          } else {
            k().finish();
          }
        }
      }
      break;
    case R.id.controlBoxRight:
      // Jumps to page 1 and hides the right control, since there is no further page.
      flipper.setDisplayedChild(1);
      if (flipper.getDisplayedChild() > 0) {
        this.t().findViewById(R.id.controlBoxRight).setVisibility(
            View.INVISIBLE);
      }
      break;
    case R.id.onBtn:
      // The same Device2.sendAction(device) serves both buttons; on sends only when brightness is
      // 0 and off only when it is above 0.
      if (!Application.isHoldToDimEnabled()) {
        if (brightness == 0) {
          Device2.sendAction(device);
        }
      }
      break;
    case R.id.offBtn:
      if (!Application.isHoldToDimEnabled()) {
        if (brightness > 0) {
          Device2.sendAction(device);
        }
      }
      break;
    case R.id.setTimedOn:
      // Local devices set the time and, only after a successful response, send "increase" with
      // true; remote devices fire both actions at once, the second carrying JSONObject.NULL.
      int seconds = timedOnPicker.getSeconds();
      if (device.local) {
        CameraParam increaseTimeAction = device
            .getActionByName("set_increase");
        // When the local action is missing, the click does nothing.
        if (increaseTimeAction != null) {
          Device2.sendRequest(device, new CameraParam[] { increaseTimeAction },
              new Object[] { seconds }, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  // now start timed brightness increase
                  Device2
                      .sendRequest(
                          device,
                          new CameraParam[] { device
                              .getActionByName("increase") },
                          new Object[] { true }, null, null);
                }
              }, null);
        }
      } else {
        CameraParam increaseTimeAction = device.getActionByName("increase: set time");
          ApiClient.INSTANCE.sendAction(device.deviceId,
              new CameraParam[] { increaseTimeAction }, seconds);
          ApiClient.INSTANCE.sendAction(device.deviceId,
              new CameraParam[] { device.getActionByName("increase")}, JSONObject.NULL);
      }
      break;
    case R.id.setTimedOff:
      // Reuses the variable declared in the setTimedOn case, since all cases share one switch
      // scope.
      seconds = timedOffPicker.getSeconds();
      if (device.local) {
        CameraParam decreaseTimeAction = device
            .getActionByName("set_decrease");
        if (decreaseTimeAction != null) {
          Device2.sendRequest(device, new CameraParam[] { decreaseTimeAction },
              new Object[] { seconds }, new Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  // now start timed brightness decrease
                  Device2
                      .sendRequest(
                          device,
                          new CameraParam[] { device
                              .getActionByName("decrease") },
                          new Object[] { true }, null, null);
                }
              }, null);
        }
      } else {
        CameraParam decreaseTimeAction = device.getActionByName("decrease: set time");
        ApiClient.INSTANCE.sendAction(device.deviceId,
            new CameraParam[] { decreaseTimeAction }, seconds);
        ApiClient.INSTANCE.sendAction(device.deviceId,
            new CameraParam[] { device.getActionByName("decrease")}, JSONObject.NULL);
      }
      break;
    case R.id.automat:
      // The request sends the negation of automatOn; the new state shows only once a later loader
      // result refreshes the button.
      if (device.local) {
        if (planOn) {
          CameraParam actionAutomat = device.getActionByType(ParamAction.automat);
          if (actionAutomat != null) {
            Device2.sendRequest(device, new CameraParam[] { actionAutomat }, new Object[] { !automatOn }, null, null);
          }
        } else {
          Toast.makeText(k(), a(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show(); 
        }
      } else {
        // Remote devices must appear in the schedule snapshot; otherwise a toast asks the user to
        // add the device to a schedule.
        if (scheduledDevices.contains(device)) {
          CameraParam actionAutomat = null;
          actionAutomat = device.getActionByType(ParamAction.automat);
          ApiClient.INSTANCE.sendAction(device.deviceId, new CameraParam[] { actionAutomat }, !automatOn);
        } else {
          Toast.makeText(k(), a(R.string.need_to_add_dev_to_sched), Toast.LENGTH_LONG).show();          
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * After a successful response the seek bar stays locked another 1500 ms before input is allowed
   * again.
   */
  private void scheduleSeekBarReset() {
    updating = true;
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        updating = false;
        brightnessSeekBar.setSeekEnabled(!updating, false);
      }
    }, 1500);
  }

  /**
   * On failure the seek bar unlocks at once so the user can retry.
   */
  private void resetBrightnessState() {
    updating = false;
    brightnessSeekBar.setSeekEnabled(!updating, false);
  }

  /**
   * The left control is always wired, and its icon depends on the theme.
   */
  private void setupLeftControl(View view, int textResourceId) {
    ((TextView) view.findViewById(R.id.controlBoxLeftText))
.setText(a(textResourceId));
    ((ImageView) view.findViewById(R.id.controlBoxLeftImage))
        .setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_zabalena : R.drawable.back_btn);
    (view.findViewById(R.id.controlBoxLeft)).setOnClickListener(this);
  }

  /**
   * Wired only when timed settings exist; clicking it opens the timer page.
   */
  private void setupRightControl(View view, int textResourceId) {
    ((TextView) view.findViewById(R.id.controlBoxRightText))
        .setText(a(textResourceId));
    ((ImageView) view.findViewById(R.id.controlBoxRightImage))
        .setImageResource(whiteTheme ? R.drawable.w_nastaveni_sipka_doprava : R.drawable.next_btn);
    (view.findViewById(R.id.controlBoxRight)).setOnClickListener(this);
  }
}
