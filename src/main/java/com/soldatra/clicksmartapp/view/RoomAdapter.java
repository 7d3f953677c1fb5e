/*
 * Shows a room's scenes followed by its devices as one RecyclerView list, and turns each device's
 * state datapoints into icons, temperatures, arc gauges and badges. getItemViewType sorts each
 * position into a row kind, inflateViewHolder picks a themed layout for that kind, and
 * bindViewHolder fills the row by scenes first, then by Device2.getDeviceType. Taps, long presses
 * and touches reach the ItemTouchListener through RoomViewHolder, which filters them with
 * isActionable and isDirectional. The brightness arcs send actions through ApiClient when touch
 * tracking stops. The whiteTheme flag and the shared thumbDrawable field link the binding helpers,
 * and a StateListener is told when the first or last row is bound.
 */
package com.soldatra.clicksmartapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ActivityRoomMain;
import com.soldatra.clicksmartapp.callback.ItemTouchListener;
import com.soldatra.clicksmartapp.callback.StateListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.DataUtils;
import com.soldatra.clicksmartapp.common.PrefsStore;
import com.soldatra.clicksmartapp.common.ResourceHelper;
import com.soldatra.clicksmartapp.common.TextFormatter;
import com.soldatra.clicksmartapp.model.CameraParam;
import com.soldatra.clicksmartapp.model.Device2;
import com.soldatra.clicksmartapp.model.DeviceDatapoint;
import com.soldatra.clicksmartapp.model.Scene;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.provider.SceneStore;

import java.util.ArrayList;
import java.util.List;

public class RoomAdapter extends RecyclerView.Adapter {

    /**
     * The constructor replaces both empty defaults with the caller's list references. Every
     * position lookup assumes scenes occupy positions 0 to sceneItems.size() - 1 and devices
     * follow, so changing either list without notifying the adapter breaks that mapping.
     */
    private List<Device2> devices = new ArrayList<>();
    private List<Scene> sceneItems = new ArrayList<>();

    /**
     * Used for resources and, in the brightness arc listener, cast to ActivityRoomMain to reach
     * its roomPager. Any other Context makes touch tracking throw a ClassCastException.
     */
    private Context context;
    private LayoutInflater inflater;
    private ItemTouchListener itemClickListener;
    private StateListener scrollStateListener;
    /**
     * Holds the thumb of whichever arc was bound last. Each bind reads it fresh from its own seek
     * bar before tinting, so no row depends on the value a previous bind left here.
     */
    private Drawable thumbDrawable;

    /**
     * Read once in the constructor. Every layout, drawable and color choice below branches on it,
     * so changing the preference only takes effect in a newly built adapter.
     */
    private boolean whiteTheme = false;

    /**
     * Saves the inflater and both lists and reads the white-theme preference, keyed by the string
     * resource enableWhite, from PrefsStore.
     */
    public RoomAdapter(Context context, List<Device2> devices, List<Scene> sceneItems) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.devices = devices;
        this.sceneItems = sceneItems;

        //white theme
        whiteTheme = PrefsStore.INSTANCE.getBoolean(context.getString(R.string.enableWhite));
    }

    /**
     * May stay null. Every use in RoomViewHolder checks for null first, so rows then ignore input.
     */
    public void setOnItemClickListener(ItemTouchListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Optional. bindViewHolder checks it for null before calling onShow or onHide.
     */
    public void setOnScrollStateListener(StateListener listener) {
        this.scrollStateListener = listener;
    }

    /**
     * These values are also written as the literal case labels 1 to 6 in inflateViewHolder. They
     * are public and not final, so changing one here without changing that switch would pair a row
     * with the wrong layout.
     */
    public static int TYPE_DEFAULT = 0;
    public static int TYPE_DIMMER = 1;
    public static int TYPE_COLL_AREA = 2;
    public static int TYPE_THERMO_VALVE = 3;
    public static int TYPE_HEAT_REAL = 4;
    public static int TYPE_HEAT_TWO_TEMP = 5;
    public static int TYPE_HEADER = 6;

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Scene rows and device rows share one index space. For example, 2 scenes and 5 devices
        // give 7 rows.
        return devices.size() + sceneItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Scene positions always give TYPE_HEADER. A device position is shifted past the scenes:
        // with 2 scenes, position 2 reads devices.get(0). rgb, white and integer devices give
        // TYPE_DIMMER, the heating kinds get their own types, and every other device kind keeps
        // TYPE_DEFAULT.
        int type = TYPE_DEFAULT;
        if (position < sceneItems.size()) {
            type = TYPE_HEADER;
        } else {
            int pos = position - sceneItems.size();
            Device2 device = devices.get(pos);

            switch (Device2.getDeviceType(device)) {
                case rgb:
                case white:
                case integer:
                    type = TYPE_DIMMER;
                    break;
                case heatCollArea:
                    type = TYPE_COLL_AREA;
                    break;
                case heatThermoVentil:
                    type = TYPE_THERMO_VALVE;
                    break;
                case heatReal:
                    type = TYPE_HEAT_REAL;
                    break;
                case heatTwoTemp:
                    type = TYPE_HEAT_TWO_TEMP;
                    break;
            }
        }
        return type;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {

        // All view types come back as RoomViewHolder, which onBindViewHolder relies on for its
        // cast.
        return inflateViewHolder(parent, viewType);
    }

    // Provide device (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast is valid because inflateViewHolder only ever creates RoomViewHolder instances.
        bindViewHolder((RoomViewHolder) holder, position);
    }

    public RoomViewHolder inflateViewHolder(ViewGroup parent,
                                            int viewType) {

        RoomViewHolder vh;

        // TYPE_DIMMER rows use the room_item_real layout. The header case and the default case
        // inflate the same bool layout, so scene rows and plain devices share one layout.
        switch (viewType) {
            case 1:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_real : R.layout.room_item_real, parent, false));
                break;
            case 2:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_heat_coll_area : R.layout.room_item_heat_coll_area, parent, false));
                break;
            case 3:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_thermo : R.layout.room_item_thermo, parent, false));
                break;
            case 4:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_heat_real : R.layout.room_item_heat_real, parent, false));
                break;
            case 5:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_heat_two_temp : R.layout.room_item_heat_two_temp, parent, false));
                break;
            // Scene rows use the same bool layout as plain devices. Their unused views are hidden
            // in bindViewHolder.
            case 6:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_bool : R.layout.room_item_bool, parent, false));
                break;
            default:
                vh = new RoomViewHolder(inflater.inflate(whiteTheme ? R.layout.white_room_item_bool : R.layout.room_item_bool, parent, false));
                break;
        }
        return vh;
    }


    public void bindViewHolder(RoomViewHolder holder, int i) {
        // Binding the last position hides whatever the scroll listener controls, and binding
        // position 0 shows it. With a single row, position 0 is also the last, so only onHide runs
        // because of the else-if.
        if (i == getItemCount() - 1 && scrollStateListener != null) {
            scrollStateListener.onHide();
        } else if (i == 0 && scrollStateListener != null) {
            scrollStateListener.onShow();
        }

        // Scene rows look their Scene up again in SceneStore by key, and the row shows that stored
        // copy's label and icon, not the list item itself.
        if (i < sceneItems.size()) {
            if (sceneItems.size() > 0) {
                Scene scene = SceneStore.getScene(sceneItems.get(i).key);

                // A recycled holder may carry a device's timer, automat or battery badges and
                // value texts, so each is hidden here.
                holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                holder.contentView.findViewById(R.id.automat).setVisibility(View.GONE);
                holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.GONE);
                holder.valueText.setVisibility(View.GONE);
                holder.valueText2.setVisibility(View.GONE);
                holder.itemText.setText(scene.label);
                // Index 2 of the array from getSceneIcons is the one shown for scenes. The false
                // argument is passed through unchanged.
                holder.icon.setImageResource(ResourceHelper.getSceneIcons(scene.icon, false)[2]);
            }
        } else {
            // Converts the list position into a device index. For example, with 3 scenes, position
            // 5 becomes device 2.
            i -= sceneItems.size();
            final Device2 device = devices.get(i);

            holder.itemText.setText(device.name);

            // Every case below resets the views it uses, because holders are recycled between
            // device kinds that share a layout.
            switch (Device2.getDeviceType(device)) {
                case rgb:
                case integer:
                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automat).setVisibility(View.GONE);

                    // The arc paint is dashed, 3 drawn and 27 skipped per period, and the progress
                    // paint is solid. Both are grey in the white theme and white otherwise, and
                    // both may turn grey again further down when the device has no value.
                    Paint arcPaint = new Paint();
                    arcPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : context.getResources().getColor(android.R.color.white));
                    arcPaint.setAntiAlias(true);
                    arcPaint.setStyle(Paint.Style.STROKE);
                    arcPaint.setStrokeWidth(3);
                    arcPaint.setPathEffect(new DashPathEffect(new float[]{3, 27}, 0));

                    Paint progressPaint = new Paint();
                    progressPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : context.getResources().getColor(android.R.color.white));
                    progressPaint.setAntiAlias(true);
                    progressPaint.setStyle(Paint.Style.STROKE);
                    progressPaint.setStrokeWidth(3);

                    // The arc is set up on every bind, with fixed angles and touch disabled.
                    // Progress changes come from the datapoint below.
                    final CircularSeekBarSmall brightnessSeekBar = (CircularSeekBarSmall) holder.contentView.findViewById(R.id.brightnessDevice);
                    brightnessSeekBar.setStartAngle(55);
                    brightnessSeekBar.setSweepAngle(245);
                    brightnessSeekBar.setArcRotation(90);
                    brightnessSeekBar.setTouchInSide(false);
                    brightnessSeekBar.setmArcPaint(arcPaint);
                    brightnessSeekBar.setmProgressPaint(progressPaint);
                    brightnessSeekBar.setTouchEnable(false);
                    brightnessSeekBar.setVisibility(View.VISIBLE);

                    // rgb devices use a 0 to 255 scale. The thumb is tinted with the device's
                    // current red, green and blue intValues, but only when all three states exist
                    // and the thumb is a GradientDrawable; otherwise it keeps its previous color.
                    if (Device2.getDeviceType(device).equals(Device2.DeviceType.rgb)) {
                        brightnessSeekBar.setmMax(255);
                        thumbDrawable = brightnessSeekBar.getmThumb();

                        if (thumbDrawable instanceof GradientDrawable
                                && device.getStateByType(DeviceDatapoint.DataType.red) != null
                                && device.getStateByType(DeviceDatapoint.DataType.green) != null
                                && device.getStateByType(DeviceDatapoint.DataType.blue) != null) {

                            ((GradientDrawable) thumbDrawable).setColor(Color.rgb(
                                    device.getStateByType(DeviceDatapoint.DataType.red).intValue,
                                    device.getStateByType(DeviceDatapoint.DataType.green).intValue,
                                    device.getStateByType(DeviceDatapoint.DataType.blue).intValue));
                        }

                        brightnessSeekBar.setmThumb(thumbDrawable);
                    } else if (Device2.getCommandType(device).equals(Device2.DeviceType.white)) {
                        // This branch asks getCommandType, not getDeviceType. Its thumb is tinted
                        // from the whiteBalance datapoint.
                        brightnessSeekBar.setmMax(255);
                        thumbDrawable = brightnessSeekBar.getmThumb();

                        // The literal string "null" marks a whiteBalance with no value and skips
                        // the tint. Any other value that is not an integer makes Integer.parseInt
                        // throw a NumberFormatException.
                        if (!device.getStateByType(DeviceDatapoint.DataType.whiteBalance).value.equals("null") && thumbDrawable instanceof GradientDrawable) {
                            String whiteVal = device.getStateByType(DeviceDatapoint.DataType.whiteBalance).value;
                            // The raw value is inverted before the lookup. For example, raw 55
                            // gives 200, which getWhiteBalanceColor maps to colors[24].
                            int whiteVal255 = 255 - Integer.parseInt(whiteVal);
                            ((GradientDrawable) thumbDrawable).setColor(getWhiteBalanceColor(whiteVal255));
                        }

                        brightnessSeekBar.setmThumb(thumbDrawable);
                    } else {
                        // Any other dimmer uses a 0 to 100 scale, with a purple thumb in the white
                        // theme and a white one otherwise.
                        brightnessSeekBar.setmMax(100);
                        thumbDrawable = brightnessSeekBar.getmThumb();


                        if (thumbDrawable instanceof GradientDrawable) {
                            ((GradientDrawable) thumbDrawable).setColor(whiteTheme ? context.getResources().getColor(R.color.purple) : Color.WHITE);
                        }
                        brightnessSeekBar.setmThumb(thumbDrawable);
                    }

                    // The listener captures this row's device and seek bar as finals. It runs when
                    // tracking ends, not at bind time, so it sends values read at that moment.
                    brightnessSeekBar.setOnSeekArcChangeListener(new CircularSeekBarSmall.OnSeekArcChangeListener() {
                        @Override
                        public void onProgressChanged(CircularSeekBarSmall seekBar, int progress, boolean fromUser) {
                            // Keeps the bar's stored progress equal to the value reported to the
                            // listener.
                            brightnessSeekBar.setmProgress(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(CircularSeekBarSmall seekBar) {
                            // Paging of the room pager is turned off while the arc is dragged and
                            // turned back on in onStopTrackingTouch. Without that pair, a
                            // horizontal drag on the arc could switch rooms.
                            Log.d("TRACK", "START");
                            ((ActivityRoomMain) context).roomPager.setPagingEnabled(false);
                        }

                        @Override
                        public void onStopTrackingTouch(CircularSeekBarSmall seekBar) {
                            Log.d("TRACK", "STOP");
                            ((ActivityRoomMain) context).roomPager.setPagingEnabled(true);

                            // rgb devices send all four actions in one call, with the current red,
                            // green and blue state values alongside the new progress. The colour
                            // stays unchanged and only brightness moves.
                            if (Device2.getDeviceType(device).equals(Device2.DeviceType.rgb)) {
                                CameraParam paramBrightness = device.getActionByType(CameraParam.ParamAction.brightness);

                                double brightnessVal = ((long) Math.round((paramBrightness.maxInt - paramBrightness.minInt) * ((double) brightnessSeekBar.getmProgress() / 100)));
                                // The progress is read from the bar and set back into it before
                                // being sent as the brightness value.
                                int progress = brightnessSeekBar.getmProgress();
                                brightnessSeekBar.setProgress(progress);

                                int red = device.getStateByType(DeviceDatapoint.DataType.red).intValue;
                                int green = device.getStateByType(DeviceDatapoint.DataType.green).intValue;
                                int blue = device.getStateByType(DeviceDatapoint.DataType.blue).intValue;

                                // The action array order, red, green, blue, brightness, matches
                                // the order of the value arguments that follow it.
                                ApiClient.INSTANCE.sendAction(
                                        device.deviceId,
                                        new CameraParam[]{
                                                device.getActionByType(CameraParam.ParamAction.red),
                                                device.getActionByType(CameraParam.ParamAction.green),
                                                device.getActionByType(CameraParam.ParamAction.blue),
                                                device.getActionByType(CameraParam.ParamAction.brightness)
                                        },
                                        red,
                                        green,
                                        blue,
                                        progress);

                            } else if (Device2.getDeviceType(device).equals(Device2.DeviceType.white)) {
                                CameraParam paramBrightness = device.getActionByType(CameraParam.ParamAction.brightness);

                                double brightnessVal = ((long) Math.round((paramBrightness.maxInt - paramBrightness.minInt) * ((double) brightnessSeekBar.getmProgress() / 100)));
                                int progress = brightnessSeekBar.getmProgress();
                                brightnessSeekBar.setProgress(progress);

                                // The current whiteBalance value is sent back unchanged with the
                                // new brightness. A "null" or non-numeric value makes parseInt
                                // throw here.
                                String whiteBalance = device.getStateByType(DeviceDatapoint.DataType.whiteBalance).value;
                                int whiteVal = Integer.parseInt(whiteBalance);

                                ApiClient.INSTANCE.sendAction(
                                        device.deviceId,
                                        new CameraParam[]{
                                                device.getActionByType(CameraParam.ParamAction.brightness),
                                                device.getActionByType(CameraParam.ParamAction.whiteBalance)
                                        },
                                        progress,
                                        whiteVal);
                            } else {
                                // All other dimmers send only the brightness action with the bar's
                                // progress.
                                ApiClient.INSTANCE.sendAction(
                                        device.deviceId,
                                        new CameraParam[]{
                                                device.getActionByType(CameraParam.ParamAction.brightness)
                                        },
                                        brightnessSeekBar.getmProgress());
                            }
                        }
                    });

                    // The arc shows the brightness datapoint's intValue, or 0 when the device has
                    // no brightness state.
                    DeviceDatapoint stateBriht = device.getStateByType(DeviceDatapoint.DataType.brightness);

                    if (stateBriht == null) {
                        brightnessSeekBar.setProgress(0);
                    } else {
                        brightnessSeekBar.setProgress(stateBriht.intValue);
                    }

                    CameraParam paramBrightness = device.getActionByType(CameraParam.ParamAction.brightness);
                    DeviceDatapoint stateBrightness = device.getStateByType(DeviceDatapoint.DataType.brightness);

                    int[] iconArray = ResourceHelper.getDeviceIcons(device.icon);

                    ImageView roomItemImage = (ImageView) holder.contentView.findViewById(R.id.roomItemImage);

                    // A row needs both a brightness state and a brightness action to show the arc.
                    // Without them the row falls back to a plain label further down.
                    if (stateBrightness != null && paramBrightness != null) {
                        if (Device2.getDeviceType(device) != Device2.DeviceType.rgb) {
                            holder.itemText.setText(device.name);
                        } else {
                            holder.itemText.setText(device.name);
                        }

                        boolean active = stateBrightness.active;
                        boolean enable = stateBrightness.hasValue;

                        // Index 1 of the device's icon array is used when the brightness state is
                        // active, and index 0 otherwise.
                        holder.icon.setImageResource(active ? ResourceHelper.getDeviceIcons(device.icon)[1] : ResourceHelper.getDeviceIcons(device.icon)[0]);

                        // Hides all badges and clears the background, so the checks below start
                        // from a plain row even on a recycled holder.
                        holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                        holder.clickLayout.setBackgroundResource(android.R.color.transparent);
                        brightnessSeekBar.setVisibility(View.VISIBLE);

                        // A brightness state without a value greys the row with icon index 2 and
                        // the colour 109,110,113 on both paints. This only happens when the device
                        // is neither locked nor automatic, so those two looks are kept.
                        if (!enable) {
                            if (!device.isLocked() && !device.isAutomatic()) {
                                holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[2]);
                                arcPaint.setColor(Color.rgb(109, 110, 113));
                                progressPaint.setColor(Color.rgb(109, 110, 113));
                                brightnessSeekBar.setmArcPaint(arcPaint);
                                brightnessSeekBar.setmProgressPaint(progressPaint);
                            }
                        }

                        // Locked devices never show the timer, even when delayed.
                        if (device.isDelayed() && !device.isLocked())
                            startTimerAnimation(holder.contentView);

                        // Automatic devices hide the arc and show the automat badge on a grey
                        // ring.
                        if (device.isAutomatic()) {
                            holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                            holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.VISIBLE);
                            brightnessSeekBar.setVisibility(View.GONE);
                            holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        }

                        // Runs after the automatic check, so a locked device shows the lock
                        // instead of the automat badge.
                        if (device.isLocked()) {
                            holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                            holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                            holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                            brightnessSeekBar.setVisibility(View.GONE);
                            holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        }
                    } else {
                        // The row shows "0" and icon 0 in roomItemImage. The return leaves
                        // bindViewHolder early, so the horizontal centring at the end of the
                        // method is skipped for this row.
                        holder.itemText.setText("0");
                        roomItemImage.setImageResource(iconArray[0]);
                        return;
                    }

                    break;
                // Shutter rows read rollUp, falling back to rollDown when rollUp is absent.
                case shutters:
                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automat).setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.valueText2.setVisibility(View.GONE);
                    holder.itemText.setText(device.name);

                    DeviceDatapoint rollUp = device.getStateByType(DeviceDatapoint.DataType.rollUp);
                    if (rollUp == null) {
                        rollUp = device.getStateByType(DeviceDatapoint.DataType.rollDown);
                    }

                    boolean isAnyState = true;

                    // When Application.isA1Attack() is true, the shutter icon set is used with
                    // indices 4 and 5 for vertical style and 6 and 7 for any other style.
                    // isAnyState stays true, so this path never greys the row.
                    if (Application.isA1Attack()) {
                        if (rollUp != null) {
                            // A device without a style is treated as vertical, and that value is
                            // written into the Device2 object itself.
                            if (device.style == null) {
                                device.style = "vertical";
                            }

                            switch (device.style) {
                                case "vertical":
                                    holder.icon.setImageResource(rollUp.active ? ResourceHelper.getDeviceIcons(Device2.DeviceIcon.shutters)[4] : ResourceHelper.getDeviceIcons(Device2.DeviceIcon.shutters)[5]);
                                    break;
                                default:
                                    holder.icon.setImageResource(rollUp.active ? ResourceHelper.getDeviceIcons(Device2.DeviceIcon.shutters)[6] : ResourceHelper.getDeviceIcons(Device2.DeviceIcon.shutters)[7]);
                                    break;
                            }
                        }

                    } else {
                        // Outside that mode the row counts as having no state until a rollUp or
                        // rollDown value other than "null" is found.
                        isAnyState = false;
                        holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);

                        if (rollUp != null) {
                            // An active shutter uses index 3 when the icon array has more than 3
                            // entries, and index 1 otherwise. An inactive one uses index 0. For
                            // example, a 4-entry array gives index 3 when active.
                            holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[rollUp.active ? (ResourceHelper.getDeviceIcons(device.icon).length > 3 ? 3 : 1) : 0]);

                            if (!rollUp.value.equalsIgnoreCase("null")) {
                                isAnyState = true;
                            }
                        }
                    }

                    // Clears the timer, badges and low-battery icon so the checks below build the
                    // row's indicators from scratch.
                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.GONE);

                    // Automatic rows get the grey ring and automat badge, and all others get the
                    // clickable ring. The lock check that follows overrides both.
                    if (device.isAutomatic()) {
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.VISIBLE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                    } else {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);
                    }

                    if (device.isLocked()) {
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                    }

                    if (device.isDelayed() && !device.isLocked()) {
                        startTimerAnimation(holder.contentView);
                    }

                    // The disabled look applies last, but only to rows that are neither locked nor
                    // automatic. It replaces the icon with index 2 and the background with the
                    // grey ring, and hides all badges.
                    if (!isAnyState && !device.isLocked() && !device.isAutomatic()) {
                        holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[2]);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_svseda : R.drawable.prvky_kolecko_seda);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    }
                    break;
                // active and enable are declared here, but heatReal and detector reuse them
                // because all cases of a switch share one scope.
                case bool:
                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automat).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.valueText2.setVisibility(View.GONE);

                    boolean active = false;
                    boolean enable = false;

                    DeviceDatapoint state = device.getStateByType(DeviceDatapoint.DataType.on);

                    if (state != null) {
                        active = state.active;
                        enable = state.hasValue;

                        // A value of the string "null" counts as no value even when hasValue is
                        // true.
                        if (state.value.equalsIgnoreCase("null")) {
                            enable = false;
                        }
                    }
                    holder.itemText.setText(device.name);
                    holder.icon.setImageResource(active ? ResourceHelper.getDeviceIcons(device.icon)[1] : ResourceHelper.getDeviceIcons(device.icon)[0]);

                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.GONE);

                    // Automatic rows show the automat badge, then a lock replaces it. The
                    // not-enabled block after that overrides both, so a bool device without a
                    // value always looks disabled, even when locked or automatic.
                    if (device.isAutomatic()) {
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.VISIBLE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                    } else {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);
                    }

                    if (device.isLocked()) {
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                    }

                    if (!enable) {
                        holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[2]);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_svseda : R.drawable.prvky_kolecko_seda);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    }

                    // The timer animation still starts on a disabled row when the device is
                    // delayed and not locked.
                    if (device.isDelayed() && !device.isLocked()) {
                        startTimerAnimation(holder.contentView);
                    }
                    break;
                // heatCollArea rows show an arc for the correction value, the room temperature,
                // heating and cooling bars, and a mode icon for the controll datapoint.
                case heatCollArea:
                    DeviceDatapoint heatColl = device.getStateByType(DeviceDatapoint.DataType.on);

                    Paint heatCollPaint = new Paint();
                    heatCollPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : context.getResources().getColor(android.R.color.white));
                    heatCollPaint.setAntiAlias(true);
                    heatCollPaint.setStyle(Paint.Style.STROKE);
                    heatCollPaint.setStrokeWidth(3);
                    heatCollPaint.setPathEffect(new DashPathEffect(new float[]{3, 27}, 0));

                    Paint heatCollProgressPaint = new Paint();
                    heatCollProgressPaint.setColor(whiteTheme ? context.getResources().getColor(R.color.w_grey) : context.getResources().getColor(android.R.color.white));
                    heatCollProgressPaint.setAntiAlias(true);
                    heatCollProgressPaint.setStyle(Paint.Style.STROKE);
                    heatCollProgressPaint.setStrokeWidth(3);

                    int heatCollersMode = 0;
                    // With an on state, an inactive one makes the progress dashed. Without it, the
                    // power datapoint is used: its intValue becomes heatCollersMode, and 0 makes
                    // the progress dashed. With neither state, heatCollersMode stays 0.
                    if (heatColl != null) {
                        if (!heatColl.active) {
                            heatCollProgressPaint.setPathEffect(new DashPathEffect(new float[]{3, 27}, 0));
                        }
                    } else {
                        heatColl = device.getStateByType(DeviceDatapoint.DataType.power);

                        if (heatColl != null) {
                            heatCollersMode = heatColl.intValue;
                            if (heatColl.intValue == 0) {
                                heatCollProgressPaint.setPathEffect(new DashPathEffect(new float[]{3, 27}, 0));
                            }
                        }
                    }
                    CircularSeekBarSmall heatCollArea = (CircularSeekBarSmall) holder.contentView.findViewById(R.id.heatCollArea);
                    heatCollArea.setStartAngle(55);
                    heatCollArea.setSweepAngle(245);
                    heatCollArea.setArcRotation(90);
                    heatCollArea.setTouchInSide(false);
                    heatCollArea.setmArcPaint(heatCollPaint);
                    heatCollArea.setmProgressPaint(heatCollProgressPaint);
                    // The arc runs from 0 to 20 and starts at 15 when there is no correction
                    // state.
                    heatCollArea.setmMax(20);
                    heatCollArea.setProgress(15);
                    heatCollArea.setTouchEnable(false);
                    heatCollArea.setShowTempMode(true);
                    thumbDrawable = heatCollArea.getmThumb();

                    holder.icon.setVisibility(View.GONE);
                    DeviceDatapoint state0 = device.getStateByType(DeviceDatapoint.DataType.correction);

                    // mode
                    DeviceDatapoint mode = device.getStateByType(DeviceDatapoint.DataType.mode);
                    DeviceDatapoint heating = device.getStateByType(DeviceDatapoint.DataType.heating);
                    DeviceDatapoint cooling = device.getStateByType(DeviceDatapoint.DataType.cooling);
                    DeviceDatapoint state1 = device.getStateByType(DeviceDatapoint.DataType.controll);
                    DeviceDatapoint tempState = device.getStateByType(DeviceDatapoint.DataType.temperature);

                    int thumbColor = 0;
                    holder.itemText.setText(device.name);

                    if (state0 != null) {
                        // The correction value is doubled and shifted by 10, then truncated. For
                        // example, -1.5 gives 7 and 0.3 gives 10, so corrections from -5 to 5
                        // cover the whole 0 to 20 arc.
                        heatCollArea.setProgress((int) ((state0.doubleValue * 2) + 10));
                    }

                    // With no temperature, mode or controll datapoint, the row shows only the
                    // warning icon. thumbColor then stays 0, which as an ARGB int is fully
                    // transparent, so the thumb tint below is invisible.
                    if (tempState == null && mode == null && state1 == null) {
                        holder.valueText.setText(TextFormatter.formatCelsius("0"));
                        holder.icon.setImageResource(R.drawable.topeni_vykricnik);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.valueText.setVisibility(View.GONE);
                        holder.degreeText.setVisibility(View.GONE);
                        holder.decimalText.setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.GONE);

                        holder.contentView.findViewById(R.id.heatingCoolingLayout).setVisibility(View.GONE);
                    } else {
                        CameraParam info = device.getActionByType(CameraParam.ParamAction.temperature);
                        double temperature = tempState.doubleValue;

                        // The raw temperature is scaled by the action's divide when that is
                        // positive, so a raw 215 with divide 10 shows as 21.5. The datapoint keeps
                        // the raw value, so a bind without a new state scales it only once.
                        if (info != null && info.divide > 0) {
                            temperature = temperature / info.divide;
                        }

                        // The whole part is truncated toward zero. For example, 21.7 shows "21"
                        // and decimalText shows the tenths.
                        holder.valueText.setText(String.valueOf((int) temperature));


                        // The tenths digit is taken from the truncated value times 10. It is
                        // multiplied by 10, made positive and divided back, so the net result is
                        // its absolute value. For example, 18.5 gives 185 - 180 = 5, and -2.3
                        // gives -23 + 20 = -3, shown as ",3".
                        int decimal = ((int) (temperature * 10)) - (((int) temperature) * 10);
                        decimal = Math.abs(decimal * 10);
                        if (decimal > 9) {
                            decimal = decimal / 10;
                        }
                        holder.decimalText.setText("," + decimal);

                        holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.VISIBLE);
                        holder.valueText.setVisibility(View.VISIBLE);
                        holder.icon.setVisibility(View.GONE);
                        holder.degreeText.setVisibility(View.VISIBLE);
                        holder.decimalText.setVisibility(View.VISIBLE);

                        holder.contentView.findViewById(R.id.heatingCoolingLayout).setVisibility(View.VISIBLE);

                        // The bars start from all off. Heating is drawn only when heating is
                        // active and the on/power value is 1, cooling only when cooling is active
                        // and that value is 2, so without on and power neither is drawn. If both
                        // hold, the cooling call runs last and wins.
                        setHeatingCoolingIcons(holder.contentView, true, false);

                        if (heating != null && heating.active && heatColl != null && heatColl.intValue == 1) {
                            setHeatingCoolingIcons(holder.contentView, true, true);
                            holder.contentView.findViewById(R.id.heatingCoolingLayout).setVisibility(View.VISIBLE);
                        }

                        if (cooling != null && cooling.active && heatColl != null && heatColl.intValue == 2) {
                            setHeatingCoolingIcons(holder.contentView, false, true);
                            holder.contentView.findViewById(R.id.heatingCoolingLayout).setVisibility(View.VISIBLE);
                        }

                        // The thumb colour depends on mode.intValue 1 to 4, with separate colours
                        // for each theme. Any other mode value gives opaque black.
                        switch (mode.intValue) {
                            case 1:
                                thumbColor = whiteTheme ? Color.rgb(28, 187, 212) : Color.rgb(0, 192, 243);
                                break;
                            case 2:
                                thumbColor = whiteTheme ? Color.rgb(123, 186, 136) : Color.rgb(147, 162, 108);
                                break;
                            case 3:
                                thumbColor = whiteTheme ? Color.rgb(255, 197, 65) : Color.rgb(245, 134, 60);
                                break;
                            case 4:
                                thumbColor = whiteTheme ? Color.rgb(255, 89, 69) : Color.rgb(238, 45, 38);
                                break;
                            default:
                                thumbColor = Color.rgb(0, 0, 0);
                                break;
                        }

                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);

                        holder.contentView.findViewById(R.id.mode1).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.mode2).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.mode3).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.mode4).setVisibility(View.GONE);
                        // Exactly one of mode1–mode4 is shown, chosen by the controll value. All
                        // four were hidden just before, so a recycled holder does not keep an
                        // earlier row's icon. Any other value, or no controll datapoint, also
                        // hides iconsLayout.
                        switch (state1 != null ? state1.intValue : 0) {
                            case 1:
                                holder.contentView.findViewById(R.id.mode1).setVisibility(View.VISIBLE);
                                // isReleased is true when heatCollersMode is 0, and isHeating when
                                // it is 1. A power value of 1 shows the heat icon running, 2 shows
                                // the cool icon running, and 0 or an on-state device shows the
                                // cool icon stopped.
                                setModeIcon(holder.contentView, R.id.mode1, heatCollersMode == 0, heatCollersMode == 1);
                                break;
                            case 2:
                                holder.contentView.findViewById(R.id.mode2).setVisibility(View.VISIBLE);
                                setModeIcon(holder.contentView, R.id.mode2, heatCollersMode == 0, heatCollersMode == 1);
                                break;
                            case 3:
                                holder.contentView.findViewById(R.id.mode3).setVisibility(View.VISIBLE);
                                setModeIcon(holder.contentView, R.id.mode3, heatCollersMode == 0, heatCollersMode == 1);
                                break;
                            case 4:
                                holder.contentView.findViewById(R.id.mode4).setVisibility(View.VISIBLE);
                                setModeIcon(holder.contentView, R.id.mode4, heatCollersMode == 0, heatCollersMode == 1);
                                break;
                            default:
                                holder.contentView.findViewById(R.id.mode1).setVisibility(View.GONE);
                                holder.contentView.findViewById(R.id.mode2).setVisibility(View.GONE);
                                holder.contentView.findViewById(R.id.mode3).setVisibility(View.GONE);
                                holder.contentView.findViewById(R.id.mode4).setVisibility(View.GONE);
                                holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                                break;
                        }


                        // A temperature that rounds to 99 or -99, or a raw value of "null",
                        // replaces the reading, the bars and the degree texts with the warning
                        // icon. For example, 98.6 rounds to 99 and triggers it.
                        if ((int) Math.round(temperature) == 99 || (int) Math.round(temperature) == -99 || tempState.value.equalsIgnoreCase("null")) {
                            holder.icon.setImageResource(R.drawable.topeni_vykricnik);
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.valueText.setVisibility(View.GONE);
                            holder.contentView.findViewById(R.id.heatingCoolingLayout).setVisibility(View.GONE);
                            holder.degreeText.setVisibility(View.GONE);
                            holder.decimalText.setVisibility(View.GONE);
                            holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.GONE);
                        }
                    }

                    // The tint is applied after all branches so the mode colour, or 0 when no mode
                    // was read, reaches the thumb before it is set back on the arc.
                    if (thumbDrawable instanceof GradientDrawable) {
                        ((GradientDrawable) thumbDrawable).setColor(thumbColor);
                    }

                    heatCollArea.setmThumb(thumbDrawable);

                    if (holder.icon.getVisibility() == View.VISIBLE) {
                        if (isSameDrawable(holder.contentView.getContext(), holder.icon, R.drawable.topeni_vykricnik)) {
                            String msg = "RoomDetailAdapter.java => VYKRICNIK >";
                            if (device.states != null) {
                                for (DeviceDatapoint state2 : device.states) {
                                    msg += " " + state2.key + " " + state2.value + ",";
                                }
                                msg = msg.substring(0, msg.length() - 1);
                            }
                        }
                    }
                    break;
                // Thermostatic valve rows show the temperature plus six bars filled from the
                // openValve datapoint.
                case heatThermoVentil:
                    DeviceDatapoint heatThermoTemp = device.getStateByType(DeviceDatapoint.DataType.temperature);
                    DeviceDatapoint openValve = device.getStateByType(DeviceDatapoint.DataType.openValve);
                    DeviceDatapoint error = device.getStateByType(DeviceDatapoint.DataType.error);

                    holder.itemText.setText(device.name);

                    // Both the temperature and openValve datapoints are required. Otherwise the
                    // row shows only the warning icon and returns early.
                    if (heatThermoTemp != null && openValve != null) {
                        CameraParam info = device.getActionByType(CameraParam.ParamAction.temperature);
                        double temperature = heatThermoTemp.doubleValue;

                        if (info != null && info.divide > 0) {
                            temperature = temperature / info.divide;
                        }

                        holder.valueText.setText(String.valueOf((int) temperature));

                        // Same tenths extraction as in the heatCollArea case. The >= 10 test is
                        // equivalent to > 9 there.
                        int decimal = ((int) (temperature * 10)) - (((int) temperature) * 10);
                        decimal = Math.abs(decimal * 10);
                        if (decimal >= 10) {
                            decimal = (int) decimal / 10;
                        }
                        holder.decimalText.setText("," + decimal);

                        holder.valueText.setVisibility(View.VISIBLE);
                        holder.icon.setVisibility(View.GONE);

                        holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.thermoValveLayout).setVisibility(View.VISIBLE);

                        // The warning hides both the temperature and the valve bars.
                        // setThermostatLevel still runs below, so the bars are filled even while
                        // hidden.
                        if ((int) Math.round(temperature) == 99 || (int) Math.round(temperature) == -99 || heatThermoTemp.value.equalsIgnoreCase("null")) {
                            holder.icon.setImageResource(R.drawable.topeni_vykricnik);
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.valueText.setVisibility(View.GONE);
                            holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.GONE);
                            holder.contentView.findViewById(R.id.thermoValveLayout).setVisibility(View.GONE);
                        }

                        // The openValve value is truncated and mapped onto the six bars. See
                        // setThermostatLevel for the ranges.
                        setThermostatLevel(holder.contentView, openValve.doubleValue);

                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);

                        // An active error state shows the error badge. A lock shows only when
                        // there is no error, so the error badge takes precedence.
                        boolean isError = false;
                        if (error != null) {
                            isError = error.active;

                            if (isError) {
                                holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                                holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                                holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.VISIBLE);
                            }
                        }
                        if (device.isLocked() && !isError) {
                            holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                            holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                            holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                        }

                    } else {
                        holder.valueText.setText(TextFormatter.formatCelsius("0"));
                        holder.icon.setImageResource(R.drawable.topeni_vykricnik);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.valueText.setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.thermoValveLayout).setVisibility(View.GONE);
                        // Skips the horizontal centring at the end of bindViewHolder, like the
                        // other early returns.
                        return;
                    }

                    break;
                // active and enable are reassigned here, not redeclared, because they belong to
                // the switch scope opened in the bool case.
                case heatReal:
                    holder.icon.setVisibility(View.GONE);
                    active = false;
                    enable = false;
                    DeviceDatapoint stateHeatReal = device.getStateByType(DeviceDatapoint.DataType.on);
                    if (stateHeatReal != null) {
                        active = stateHeatReal.active;
                        enable = stateHeatReal.hasValue;
                    }

                    DeviceDatapoint stateHeatTemp = device.getStateByType(DeviceDatapoint.DataType.temperature);
                    holder.itemText.setText(device.name);

                    // Without a temperature datapoint the row shows the warning icon and returns
                    // before the lock checks and the centring.
                    if (stateHeatTemp == null) {
                        holder.valueText.setText(TextFormatter.formatCelsius("0"));
                        holder.icon.setImageResource(R.drawable.topeni_vykricnik);
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.valueText.setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.GONE);
                        return;
                    } else {
                        CameraParam info = device.getActionByType(CameraParam.ParamAction.temperature);
                        double temperature = stateHeatTemp.doubleValue;

                        if (info != null && info.divide > 0) {
                            temperature = temperature / info.divide;
                        }

                        holder.valueText.setText(String.valueOf((int) temperature));

                        int decimal = ((int) (temperature * 10)) - (((int) temperature) * 10);
                        decimal = Math.abs(decimal * 10);
                        if (decimal > 9) {
                            decimal = (int) decimal / 10;
                        }
                        holder.decimalText.setText("," + decimal);

                        holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.VISIBLE);
                        holder.icon.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.VISIBLE);
                        holder.degreeText.setVisibility(View.VISIBLE);
                        holder.decimalText.setVisibility(View.VISIBLE);

                        if ((int) Math.round(temperature) == 99 || (int) Math.round(temperature) == -99 || stateHeatTemp.value.equalsIgnoreCase("null")) {
                            holder.icon.setImageResource(R.drawable.topeni_vykricnik);
                            holder.icon.setVisibility(View.VISIBLE);
                            holder.valueText.setVisibility(View.GONE);
                            holder.degreeText.setVisibility(View.GONE);
                            holder.decimalText.setVisibility(View.GONE);
                            holder.contentView.findViewById(R.id.deviceTextTemp).setVisibility(View.GONE);
                        }

                        // An active on state colours the temperature purple in the white theme and
                        // blue otherwise, and an inactive or missing one colours it grey or white.
                        // Both branches set all three texts, so recycled holders never keep an old
                        // colour.
                        if (active) {
                            holder.valueText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                            holder.decimalText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                            holder.degreeText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                        } else {
                            holder.valueText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                            holder.decimalText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                            holder.degreeText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                        }
                    }

                    // Starts from no badges and the clickable ring, then a lock switches to the
                    // grey ring with the lock badge.
                    holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);

                    if (device.isLocked()) {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                    }

                    break;
                // heatTwoTemp rows show two readings, temperatureIn in valueText and
                // temperatureOut in valueText2, each scaled by its own action's divide.
                case heatTwoTemp:
                    holder.itemText.setText(device.name);

                    DeviceDatapoint twoTempIn = device.getStateByType(DeviceDatapoint.DataType.temperatureIn);
                    DeviceDatapoint twoTempOut = device.getStateByType(DeviceDatapoint.DataType.temperatureOut);
                    DeviceDatapoint twoTempOn = device.getStateByType(DeviceDatapoint.DataType.on);

                    // Both degree signs are shown first, and each is hidden again below only when
                    // its own reading shows the warning.
                    holder.degreeText.setVisibility(View.VISIBLE);
                    holder.degreeText2.setVisibility(View.VISIBLE);

                    // With neither reading present, both texts become a space with the small
                    // warning icon as a left compound drawable.
                    if (twoTempIn == null && twoTempOut == null) {
                        holder.valueText.setText(" ");
                        holder.valueText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topeni_vykricnik_maly, 0, 0, 0);
                        holder.valueText2.setText(" ");
                        holder.valueText2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topeni_vykricnik_maly, 0, 0, 0);
                    } else {
                        // A missing reading shows the warning icon in its place below.
                        CameraParam info = device.getActionByType(CameraParam.ParamAction.temperatureIn);
                        double temperatureIn = twoTempIn != null ? twoTempIn.doubleValue : 0;

                        if (info != null && info.divide > 0) {
                            temperatureIn = temperatureIn / info.divide;
                        }

                        CameraParam info2 = device.getActionByType(CameraParam.ParamAction.temperatureOut);
                        double temperatureOut = twoTempOut != null ? twoTempOut.doubleValue : 0;

                        if (info2 != null && info2.divide > 0) {
                            temperatureOut = temperatureOut / info2.divide;
                        }

                        holder.valueText.setText(DataUtils.decimalFormat.format(temperatureIn));
                        // Clears any warning drawable a recycled holder may carry before the
                        // per-side checks run.
                        holder.valueText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.valueText2.setText(DataUtils.decimalFormat.format(temperatureOut));
                        holder.valueText2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                        // Each side is checked on its own. A missing datapoint, a value that
                        // rounds to 99 or -99, or a raw "null" replaces that side's reading with
                        // the small warning icon and hides its degree sign.
                        if (twoTempIn == null || (int) Math.round(temperatureIn) == 99 || (int) Math.round(temperatureIn) == -99 || twoTempIn.value.equalsIgnoreCase("null")) {
                            holder.valueText.setText(" ");
                            holder.valueText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topeni_vykricnik_maly, 0, 0, 0);
                            holder.degreeText.setVisibility(View.GONE);
                        }

                        if (twoTempOut == null || (int) Math.round(temperatureOut) == 99 || (int) Math.round(temperatureOut) == -99 || twoTempOut.value.equalsIgnoreCase("null")) {
                            holder.valueText2.setText(" ");
                            holder.valueText2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.topeni_vykricnik_maly, 0, 0, 0);
                            holder.degreeText2.setVisibility(View.GONE);
                        }
                    }


                    // All four texts are reset to the inactive colour first, so a row without an
                    // on state does not keep a highlight from a recycled holder.
                    holder.valueText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                    holder.valueText2.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                    holder.degreeText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                    holder.degreeText2.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));

                    if (twoTempOn != null) {
                        if (twoTempOn.active) {
                            holder.valueText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                            holder.valueText2.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                            holder.degreeText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                            holder.degreeText2.setTextColor(context.getResources().getColor(whiteTheme ? R.color.purple : R.color.b_blue_water));
                        } else {
                            holder.valueText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                            holder.valueText2.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                            holder.degreeText.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                            holder.degreeText2.setTextColor(context.getResources().getColor(whiteTheme ? R.color.w_grey : R.color.white));
                        }
                    }


                    holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);

                    if (device.isLocked()) {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                    }
                    break;
                // Detector rows combine detect, tamper, battery, disarm and alarm states into the
                // icon, background and badges.
                case detector:
                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automat).setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.valueText2.setVisibility(View.GONE);

                    // enable starts true, so a detector without a detect datapoint is shown as
                    // enabled with the inactive icon.
                    active = false;
                    enable = true;

                    DeviceDatapoint detect = device.getStateByType(DeviceDatapoint.DataType.detect);
                    DeviceDatapoint tamper = device.getStateByType(DeviceDatapoint.DataType.tamper);
                    DeviceDatapoint statePil = device.getStateByType(DeviceDatapoint.DataType.battery);
                    DeviceDatapoint stateSecurity = device.getStateByType(DeviceDatapoint.DataType.disarm);

                    if (detect != null) {
                        active = detect.active;
                        enable = detect.hasValue;
                    }

                    holder.itemText.setText(device.name);
                    holder.icon.setImageResource(active ? ResourceHelper.getDeviceIcons(device.icon)[1] : ResourceHelper.getDeviceIcons(device.icon)[0]);

                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.GONE);

                    if (!enable) {
                        holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[2]);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_svseda : R.drawable.prvky_kolecko_seda);
                    } else {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);
                    }

                    // The low-battery badge shows when the battery state is inactive, and also
                    // when the device has no battery datapoint at all.
                    holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.GONE);

                    if (statePil != null) {
                        if (!statePil.active) {
                            holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.VISIBLE);
                    }

                    // With a disarm state, the lock badge always shows. An inactive disarm uses
                    // the closed-lock image and an active one uses the open-lock image.
                    if (stateSecurity != null) {
                        if (!stateSecurity.active) {
                            holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                            holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                            holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                            ((ImageView) holder.contentView.findViewById(R.id.lockIcon)).setImageResource(whiteTheme ? R.drawable.w_ruzne_ikona_zamek_kruh : R.drawable.ikona_zamek_kruh);
                        } else {
                            holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                            holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                            holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.VISIBLE);
                            ((ImageView) holder.contentView.findViewById(R.id.lockIcon)).setImageResource(whiteTheme ? R.drawable.w_ruzne_ikona_zamek_odemknuto_kruh : R.drawable.ikona_zamek_odemknuto_kruh);
                        }
                    }

                    // A tamper value of exactly "opened" replaces the lock badge with the error
                    // badge.
                    if (tamper != null && tamper.value.equals("opened")) {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.VISIBLE);
                    }

                    // An active alarm is checked last, so its red ring overrides every earlier
                    // background and hides the timer, badges and lock.
                    DeviceDatapoint stateAlert = device.getStateByType(DeviceDatapoint.DataType.alarm);
                    if (stateAlert != null && stateAlert.active) {
                        holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.automatIcon).setVisibility(View.GONE);
                        holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_cervena : R.drawable.prvky_kolecko_cervena);
                    }
                    break;
                // Gate rows use doors for the icon, sensor to adjust it, and tamper for the error
                // badge.
                case gate:
                    holder.valueText.setVisibility(View.GONE);
                    holder.valueText2.setVisibility(View.GONE);
                    holder.itemText.setText(device.name);

                    DeviceDatapoint lomax = device.getStateByType(DeviceDatapoint.DataType.doors);
                    DeviceDatapoint lomax2 = device.getStateByType(DeviceDatapoint.DataType.sensor);
                    DeviceDatapoint lomax3 = device.getStateByType(DeviceDatapoint.DataType.tamper);
                    device.getStateByType(DeviceDatapoint.DataType.validitySensors);

                    // doors values 1 to 4 select one of four gate icons, and any other value shows
                    // the question-mark icon.
                    if (lomax != null) {
                        switch (lomax.intValue) {
                            case 1:
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_lomax_otevreno_on : R.drawable.lomax_otevreno_on);
                                break;
                            case 2:
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_otevreno_on : R.drawable.lomax_skoro_otevreno_on);
                                break;
                            case 3:
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_lomax_skoro_zavreno_on : R.drawable.lomax_skoro_zavreno_on);
                                break;
                            case 4:
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_on : R.drawable.lomax_zavreno_on);
                                break;
                            default:
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_otaznik : R.drawable.otaznik);
                                break;
                        }

                        if (lomax.value.equals("null")) {
                        }
                    }

                    holder.contentView.findViewById(R.id.lowBattery).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.lockIcon).setVisibility(View.GONE);
                    holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);

                    // The sensor can replace the doors icon. "opened" with doors 4 shows the error
                    // variant of the closed icon, and "closed" with doors 1 to 3 shows the closed
                    // icon.
                    if (lomax2 != null) {
                        if (lomax != null) {
                            if (lomax2.value.equals("opened") && lomax.intValue == 4) {
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_chyba : R.drawable.lomax_zavreno_chyba);
                            }
                            if (lomax2.value.equals("closed") && lomax.intValue > 0 && lomax.intValue < 4) {
                                holder.icon.setImageResource(whiteTheme ? R.drawable.w_lomax_zavreno_on : R.drawable.lomax_zavreno_on);
                            }
                        }
                    } else {
                        // Without a sensor datapoint the row shows the error badge on a grey ring.
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.VISIBLE);
                    }

                    // A tamper value of "opened" also shows the error badge, whether or not a
                    // sensor exists.
                    if (lomax3 != null && lomax3.value.equals("opened")) {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                        holder.contentView.findViewById(R.id.iconsLayout).setVisibility(View.VISIBLE);
                        holder.contentView.findViewById(R.id.errorIcon).setVisibility(View.VISIBLE);
                    }
                    break;
                // Any other device kind shows its name and icon 0. Automatic rows show the automat
                // view on a grey clickable ring, and a lock overrides that background.
                default:
                    holder.contentView.findViewById(R.id.timer).setVisibility(View.GONE);
                    holder.contentView.findViewById(R.id.automat).setVisibility(View.GONE);
                    holder.valueText.setVisibility(View.GONE);
                    holder.valueText2.setVisibility(View.GONE);
                    holder.itemText.setText(device.name);
                    holder.icon.setImageResource(ResourceHelper.getDeviceIcons(device.icon)[0]);

                    if (device.isAutomatic()) {
                        holder.contentView.findViewById(R.id.automat).setVisibility(View.VISIBLE);
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_svseda_proklik : R.drawable.prvky_kolecko_seda_proklik);
                    } else {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_prvky_kolecko_proklik : R.drawable.prvky_kolecko_proklik);
                    }
                    if (device.isLocked()) {
                        holder.clickLayout.setBackgroundResource(whiteTheme ? R.drawable.w_ruzne_kruh_sedy_ikona_samostatny : R.drawable.kruh_sedy_ikona_samostatny);
                    }
                    // Unlike the other cases, this shows the timer without starting its animation.
                    if (device.isDelayed() && !device.isLocked()) {
                        holder.contentView.findViewById(R.id.timer).setVisibility(View.VISIBLE);
                    }
                    break;
            }

            // Reached by every path except the early returns in the dimmer, thermostatic valve and
            // heatReal cases.
            holder.rootLayout.setHorizontalGravity(Gravity.CENTER);
        }
    }

    /**
     * Provide a reference to the views for each data item
     * <p>
     * you provide access to all the views for a data item in a view holder
     */
    public class RoomViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        /**
         * Every field is looked up once per inflated view. Layouts without a given id leave that
         * field null, so bindViewHolder only touches the fields that the layout for its view type
         * provides.
         */
        RelativeLayout rootLayout;
        LinearLayout linearLayout;
        RelativeLayout clickLayout;
        ImageView icon;
        TextView itemText;
        TextView valueText;
        TextView valueText2;
        TextView degreeText;
        TextView decimalText;
        TextView degreeText2;
        TextView decimalText2;
        /**
         * The inflated root. Most per-row views are found through it on each bind, not cached.
         */
        View contentView;

        RoomViewHolder(View itemView) {
            super(itemView);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayout);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.linearLayout);
            clickLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
            icon = (ImageView) itemView.findViewById(R.id.deviceIcon);
            itemText = (TextView) itemView.findViewById(R.id.deviceItemText);
            valueText = (TextView) itemView.findViewById(R.id.deviceText);
            valueText2 = (TextView) itemView.findViewById(R.id.deviceText2);
            degreeText = (TextView) itemView.findViewById(R.id.deviceTextDegree);
            decimalText = (TextView) itemView.findViewById(R.id.deviceTextDec);
            degreeText2 = (TextView) itemView.findViewById(R.id.deviceText2Degree);
            decimalText2 = (TextView) itemView.findViewById(R.id.deviceText2Dec);
            contentView = itemView;

            // All three listeners go on rootLayout, so the whole row reacts, and this holder
            // filters each event before forwarding it.
            rootLayout.setOnClickListener(this);
            rootLayout.setOnLongClickListener(this);
            rootLayout.setOnTouchListener(this);
        }

        @Override
        public void onClick(View v) {
            // The value from e() is used as the row position by isActionable and isDirectional and
            // is passed on to the listener. Directional rows never produce clicks here because
            // they are handled in onTouch.
            if (itemClickListener != null && isActionable(this.e()) && !isDirectional(this.e()))
                itemClickListener.onItemClick2(v, this.e());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true in every case, so the long press is consumed even when the listener is
            // not called.
            if (itemClickListener != null && isActionable(this.e()) && !isDirectional(this.e()))
                itemClickListener.onItemLongClick2(v, this.e());
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (itemClickListener != null && isDirectional(this.e())) {
                itemClickListener.onItemTouch(v, event, this.e());
            }
            // Returns false so the view still handles the event and click and long-click detection
            // keep working.
            return false;
        }
        /**
         * Scene rows are always actionable. A device row is actionable when its type is "IR", or
         * otherwise when it has at least one action and is not locked. An empty device list also
         * gives true.
         */
        private boolean isActionable(int position) {
            boolean b = true;
            if (position < sceneItems.size()) {
                if (sceneItems.size() > 0) {
                    return b;
                }
            } else {

                if (devices.size() > 0) {
                    Device2 device = devices.get(position - sceneItems.size());

                    if (!device.type.equals("IR")) {
                        b = device.actions != null && device.actions.length != 0 && !device.isLocked();
                    }
                }
            }
            return b;
        }

        /**
         * Only rows whose touches go to onItemTouch are directional, and only while
         * Application.isA1Attack() is true; otherwise it always returns false.
         */
        private boolean isDirectional(int position) {
            boolean b = true;

            // check for A1 only
            if (!Application.isA1Attack()) {
                return false;
            }

            // In that mode every scene row counts as directional, so scene taps reach onItemTouch
            // and not onItemClick2.
            if (position < sceneItems.size()) {
                if (sceneItems.size() > 0) {
                    return b;
                }
            } else {

                if (devices.size() > 0) {
                    Device2 device = devices.get(position - sceneItems.size());

                    if (!device.type.equals("IR")) {
                        // Besides having actions and not being locked, a non-IR device must use
                        // one of the four arrow icons. IR devices keep the default true.
                        b = device.actions != null && device.actions.length != 0 && !device.isLocked()
                                && (device.icon == Device2.DeviceIcon.arrowUp ||
                                device.icon == Device2.DeviceIcon.arrowDown ||
                                device.icon == Device2.DeviceIcon.arrowLeft ||
                                device.icon == Device2.DeviceIcon.arrowRight);
                    }
                }
            }
            return b;
        }
    }

    /**
     * Fills the six valve bars in order from a percentage. The value is truncated first, so 45.7
     * becomes 45.
     */
    private void setThermostatLevel(View view, double value) {
        int vl = (int) value;

        ImageView imageView1 = (ImageView) view.findViewById(R.id.one);
        ImageView imageView2 = (ImageView) view.findViewById(R.id.two);
        ImageView imageView3 = (ImageView) view.findViewById(R.id.three);
        ImageView imageView4 = (ImageView) view.findViewById(R.id.four);
        ImageView imageView5 = (ImageView) view.findViewById(R.id.five);
        ImageView imageView6 = (ImageView) view.findViewById(R.id.six);

        // All bars are reset to off first, so a value of 4 or less, or above 100, leaves all six
        // off.
        imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
        imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
        imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
        imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
        imageView5.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
        imageView6.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);

        // Ranges: 5 to 21 lights one bar, 22 to 37 two, 38 to 53 three, 54 to 69 four, 70 to 85
        // five, and 86 to 100 all six. For example, 45 lights three.
        if (vl > 4 && vl <= 21) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
        } else if (vl > 21 && vl <= 37) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
        } else if (vl > 37 && vl <= 53) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
        } else if (vl > 53 && vl <= 69) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
        } else if (vl > 69 && vl <= 85) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView5.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
        } else if (vl > 85 && vl <= 100) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView5.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            imageView6.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
        }
    }

    /**
     * active false turns all six bars off whatever mode is. Otherwise mode true draws the heating
     * set and mode false the cooling set.
     */
    private void setHeatingCoolingIcons(View view, boolean mode, boolean active) {
        ImageView imageView1 = (ImageView) view.findViewById(R.id.one);
        ImageView imageView2 = (ImageView) view.findViewById(R.id.two);
        ImageView imageView3 = (ImageView) view.findViewById(R.id.three);
        ImageView imageView4 = (ImageView) view.findViewById(R.id.four);
        ImageView imageView5 = (ImageView) view.findViewById(R.id.five);
        ImageView imageView6 = (ImageView) view.findViewById(R.id.six);

        if (!active) {
            imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
            imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
            imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
            imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
            imageView5.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
            imageView6.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi_topi_off : R.drawable.chladi_topi_off);
        } else {
            if (mode) {
                // heating
                imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_topi1 : R.drawable.topi1);
                imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_topi2 : R.drawable.topi2);
                imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_topi3 : R.drawable.topi3);
                imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_topi4 : R.drawable.topi4);
                imageView5.setImageResource(whiteTheme ? R.drawable.w_termostat_topi5 : R.drawable.topi5);
                imageView6.setImageResource(whiteTheme ? R.drawable.w_termostat_topi6 : R.drawable.topi6);
            } else {
                // cooling
                imageView1.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi6 : R.drawable.chladi6);
                imageView2.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi5 : R.drawable.chladi5);
                imageView3.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi4 : R.drawable.chladi4);
                imageView4.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi3 : R.drawable.chladi3);
                imageView5.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi2 : R.drawable.chladi2);
                imageView6.setImageResource(whiteTheme ? R.drawable.w_termostat_chladi1 : R.drawable.chladi1);
            }
        }
    }

    /**
     * Makes the timer view visible and starts its animation only if it is not already running, so
     * repeated binds do not restart it.
     */
    private void startTimerAnimation(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.timer);
        imageView.setVisibility(View.VISIBLE);

        // The timer's drawable must implement Animatable, otherwise the cast throws a
        // ClassCastException.
        if (!((Animatable) imageView.getDrawable()).isRunning()) {
            ((Animatable) imageView.getDrawable()).start();
        }
    }

    /**
     * Chooses the heat or cool image for the mode view with the given id, then starts or stops its
     * animation depending on isReleased.
     */
    private void setModeIcon(View view, int id, boolean isReleased, boolean isHeating) {
        ImageView imageView = (ImageView) view.findViewById(id);

        switch (id) {
            case R.id.mode2:
                if (whiteTheme) {
                    imageView.setImageResource(isHeating ? R.drawable.white_mode2_heat : R.drawable.white_mode2_cool);
                } else {
                    imageView.setImageResource(isHeating ? R.drawable.mode2_heat : R.drawable.mode2_cool);
                }
                break;
            case R.id.mode3:
                if (whiteTheme) {
                    imageView.setImageResource(isHeating ? R.drawable.white_mode3_heat : R.drawable.white_mode3_cool);
                } else {
                    imageView.setImageResource(isHeating ? R.drawable.mode3_heat : R.drawable.mode3_cool);
                }
                break;
            case R.id.mode4:
                if (whiteTheme) {
                    imageView.setImageResource(isHeating ? R.drawable.white_mode4_heat : R.drawable.white_mode4_cool);
                } else {
                    imageView.setImageResource(isHeating ? R.drawable.mode4_heat : R.drawable.mode4_cool);
                }
                break;
            // mode1 and any id not listed above use the mode1 images.
            default:
                if (whiteTheme) {
                    imageView.setImageResource(isHeating ? R.drawable.white_mode1_heat : R.drawable.white_mode1_cool);
                } else {
                    imageView.setImageResource(isHeating ? R.drawable.mode1_heat : R.drawable.mode1_cool);
                }
                break;
        }

        // The image set just above must be Animatable for these casts. A released mode stops the
        // animation, and any other starts it if it is not already running.
        if (isReleased) {
            if (((Animatable) imageView.getDrawable()).isRunning()) {
                ((Animatable) imageView.getDrawable()).stop();
            }
        } else {
            if (!((Animatable) imageView.getDrawable()).isRunning()) {
                ((Animatable) imageView.getDrawable()).start();
            }
        }
    }

    /**
     * Maps a value onto one of 30 colour ints in steps of 8.
     */
    public int getWhiteBalanceColor(int val) {
        int color = 0x000000;

        int[] colors = {
                -1473228, -1275082, -1208521, -1075910, -942788, -744641, -742847, -1003454, -1263805, -1524156,
                -1653946, -1914554, -1913270, -1781682, -1650351, -1453226, -1387431, -1190048, -1386383, -2240386,
                -858465, -924000, -791629, -659255, -461610, -329756, -131852, -66059, -1, -1
        };

        // Index 0 takes values below 9. Index i from 1 to 28 takes the range i*8 to (i+1)*8
        // inclusive, and the first match wins. For example, 16 gives index 1, 17 gives index 2,
        // 200 gives index 24, and negative values give index 0.
        for (int i = 0; i < colors.length; i++) {
            if (i == 0) {
                if (val < 9) {
                    color = colors[i];
                    break;
                }
            } else if (i < (colors.length - 1)) {
                if (val >= (i * 8) && val <= ((i + 1) * 8)) {
                    color = colors[i];
                    break;
                }
            } else if (i >= (colors.length - 1)) {
                // Values above 232 reach the last index. Because this branch always breaks, the
                // method always returns one of the array's entries and never the initial 0x000000.
                color = colors[i];
                break;
            }
        }
        return color;
    }

    /**
     * Returns false when the context, the image view or its drawable is null. Otherwise it loads
     * the resource and compares ConstantState objects.
     */
    @SuppressLint("NewApi")
    public static boolean isSameDrawable(Context context, ImageView mConden, int drawable) {
        if (context == null || mConden == null || mConden.getDrawable() == null)
            return false;
        Drawable.ConstantState state = null;

        // API 21 and above use the overload that takes the context's theme.
        if (Build.VERSION.SDK_INT >= 21) {
            state = context.getResources().getDrawable(drawable, context.getTheme()).getConstantState();
        } else {
            state = context.getResources().getDrawable(drawable).getConstantState();
        }

        // Compares by reference, so the result is true only when the view's drawable shares the
        // exact ConstantState object of the freshly loaded resource.
        return mConden.getDrawable().getConstantState() == state;
    }
}
