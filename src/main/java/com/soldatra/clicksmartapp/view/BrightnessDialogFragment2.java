/*
 * Shows a dialog with two circular sliders, one for brightness on 0 to 100 and one for a white
 * level, and sends both values to an ActionDispatcher when w() runs. newInstance packs the
 * starting values into a bundle, and a(Bundle) reads them back into fields. The view builder then
 * inverts the white value and offsets it by 10 for the slider. The slider listeners keep the
 * brightness, white and whiteColor fields current, and w() undoes the inversion before
 * dispatching. The enableWhite preference is checked separately in c, the view builder and
 * setupBackButton, so the theme, layout, paints and back icon all follow the same setting.
 */
package com.soldatra.clicksmartapp.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class BrightnessDialogFragment2 extends l implements View.OnClickListener {

    /**
     * Slider value on 0 to 100, because the brightness slider's max is set to 100; it is
     * dispatched unchanged.
     */
    private int brightness = 0;
    /**
     * Holds the incoming level until the view is built, then 255 minus it, and after any slider
     * change progress plus 10. With max 235 that keeps it in 10 to 245, so w() sends 255 - white
     * in 245 down to 10.
     */
    private int white = 0;
    /**
     * Thumb colour chosen by whiteLevelToColor for the current slider position.
     */
    private int whiteColor = 0;
    private TextView brightnessValueView;
    private CircularSeekBar brightnessSeekBar;
    private CircularSeekBar whiteSeekBar;
    private Drawable brightnessThumb;
    private Drawable whiteThumb;

    private ActionDispatcher listener;

    /**
     * The bundle keys "white" and "brightness" must match the keys read back in a(Bundle).
     */
    public static BrightnessDialogFragment2 newInstance(int white, int brightness) {
        BrightnessDialogFragment2 adf = new BrightnessDialogFragment2();

        Bundle args = new Bundle();
        args.putInt("white", white);
        args.putInt("brightness", brightness);
        adf.g(args);

        return adf;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        // Reads the values stored by newInstance; the view built later depends on them, so this
        // must run first.
        white = j().getInt("white");
        brightness = j().getInt("brightness");
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {

        Dialog dialog = null;

        // The same preference is read again when the layout is picked, so the dialog theme and the
        // layout's look agree.
        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            dialog = new Dialog(k(), R.style.WhiteDialogTheme);
        } else {
            dialog = new Dialog(k(), R.style.DialogTheme);
        }

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnDismissListener(this);
        return dialog;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;

        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            // Both layouts must contain every id looked up below, or findViewById returns null and
            // the casts and calls that follow fail.
            view = inflater.inflate(R.layout.white_fragment_white, null, false);
        } else {
            view = inflater.inflate(R.layout.fragment_white, null, false);
        }


        setupBackButton(view, R.string.back);
        // Hides the parts of the shared layout that this dialog does not use, leaving the sliders,
        // the value label and the back control.
        view.findViewById(R.id.mainBox).setVisibility(View.GONE);
        view.findViewById(R.id.deviceName).setVisibility(View.GONE);

        view.findViewById(R.id.bottomButtons).setVisibility(View.GONE);

        brightnessValueView = (TextView) view.findViewById(R.id.brightnessValue);
        brightnessValueView.setText("" + brightness);


        Paint paintDotted = new Paint();
        paintDotted.setColor(l().getColor(android.R.color.white));
        paintDotted.setAntiAlias(true);
        paintDotted.setStyle(Paint.Style.STROKE);
        paintDotted.setStrokeWidth(3f);
        // Dash pattern of 3 px on and 30 px off draws the unfilled track as dots; the white theme
        // narrows the gap to 25.
        paintDotted.setPathEffect(new DashPathEffect(new float[]{3, 30}, 0));

        Paint progressPaint = new Paint();
        progressPaint.setColor(l().getColor(android.R.color.white));
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3f);
        brightnessThumb = l().getDrawable(R.drawable.white_thumb);

        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
            paintDotted.setColor(l().getColor(R.color.w_grey));
            paintDotted.setPathEffect(new DashPathEffect(new float[]{3, 25}, 0));
            progressPaint.setColor(l().getColor(R.color.w_grey));
            brightnessThumb = l().getDrawable(R.drawable.purple_thumb);
        }


        this.brightnessSeekBar = (CircularSeekBar) view.findViewById(R.id.brightness);
        // Arc starts at 50 degrees, spans 260 and is rotated 90, leaving a gap in the ring; the
        // white slider uses the same three values.
        this.brightnessSeekBar.setStartAngle(50);
        this.brightnessSeekBar.setSweepAngle(260);
        this.brightnessSeekBar.setArcRotation(90);
        this.brightnessSeekBar.setTouchInSide(true);
        this.brightnessSeekBar.setmArcPaint(paintDotted);
        this.brightnessSeekBar.setmProgressPaint(progressPaint);
        this.brightnessSeekBar.setmMax(100);
        this.brightnessSeekBar.setProgress(brightness);

        brightnessThumb = brightnessSeekBar.getmThumb();
        // Only a GradientDrawable thumb can be recoloured here; any other drawable keeps its own
        // colour.
        if (brightnessThumb instanceof GradientDrawable) {
            ((GradientDrawable) brightnessThumb).setColor(Color.WHITE);

            if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {
                ((GradientDrawable) brightnessThumb).setColor(l().getColor(R.color.purple));
            }
        }
        brightnessSeekBar.setmThumb(brightnessThumb);

        this.brightnessSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {
                // Runs for user drags and programmatic changes alike, since fromUser is ignored,
                // and keeps the field and the label in step with the arc.
                brightnessSeekBar.setmProgress(progress);
                brightness = progress;
                brightnessValueView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekArc) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekArc) {

            }
        });

        // white
        Paint whitePaint = new Paint();
        whitePaint.setColor(l().getColor(android.R.color.white));
        whitePaint.setAntiAlias(true);
        whitePaint.setStyle(Paint.Style.STROKE);
        whitePaint.setStrokeWidth(15f);
        // The sweep gradient's centre is given in sp and converted to pixels, so it scales with
        // the text size setting rather than with the view size.
        whitePaint.setShader(new SweepGradient(Application.spToPx(105), Application.spToPx(83), new int[]{
                0xFFE67C30,
                0xFFE67C30,
                0xFFF5A840,
                0xFFE0CC47,
                0xFFECD65C,
                0xFFF4EFC7,
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFFFFFFFF}, null));

        Paint whiteProgressPaint = new Paint();
        // Transparent progress paint leaves the gradient track fully visible, so only the thumb
        // marks the position.
        whiteProgressPaint.setColor(l().getColor(android.R.color.transparent));
        whiteProgressPaint.setAntiAlias(true);
        whiteProgressPaint.setStyle(Paint.Style.STROKE);
        whiteProgressPaint.setStrokeWidth(15f);

        this.whiteSeekBar = (CircularSeekBar) view.findViewById(R.id.white);
        this.whiteSeekBar.setStartAngle(50);
        this.whiteSeekBar.setSweepAngle(260);
        this.whiteSeekBar.setArcRotation(90);
        this.whiteSeekBar.setTouchInSide(true);
        this.whiteSeekBar.setmArcPaint(whitePaint);
        this.whiteSeekBar.setmProgressPaint(whiteProgressPaint);
        // Max 235 means progress + 10 spans 10 to 245.
        this.whiteSeekBar.setmMax(245-10);
        this.whiteSeekBar.setRoundedEdges(true);
        // Inverts the incoming level and shows it on the slider less 10. For example, 100 is
        // stored as 255 - 100 = 155 and shown as 145.
        white = 255-white;
        this.whiteSeekBar.setProgress(white-10);

        // Example: an incoming 100 becomes white 155 and progress 145, and whiteLevelToColor(145)
        // falls in 144 to 152, giving index 18.
        whiteColor = whiteLevelToColor(white-10);

        whiteThumb = whiteSeekBar.getmThumb();
        if (whiteThumb instanceof GradientDrawable) {
            ((GradientDrawable) whiteThumb).setColor(whiteColor);
        }
        whiteSeekBar.setmThumb(whiteThumb);

        this.whiteSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar seekArc, int progress, boolean fromUser) {

                whiteColor = whiteLevelToColor(progress);
                // Adds back the 10 subtracted when the progress was set, so white stays 255 minus
                // the level to be sent.
                white = progress+10;
                whiteThumb= whiteSeekBar.getmThumb();
                if (whiteThumb instanceof GradientDrawable) {
                    ((GradientDrawable) whiteThumb).setColor(whiteColor);
                }
                whiteSeekBar.setmThumb(whiteThumb);
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekArc) {

            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekArc) {

            }
        });


        if (Application.isTablet()) {
            Application.fitViewWidth(view, R.id.mainLayout);
        }
        return view;
    }


    @Override
    public void w() {
        super.w();

        // send command
        if (this.listener != null) {

            // Undoes the inversion. With slider progress p the value sent is 245 - p, so an
            // untouched incoming 100 goes out as 100. Nothing is sent unless setListener was
            // called.
            listener.dispatchAll(null, 255-white, brightness);
        }
    }

    public void setListener(ActionDispatcher listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The only view this listens to is the back control registered in setupBackButton.
            case R.id.controlBoxLeft:
                c().dismiss();
                break;
        }
    }

    // Picks the thumb colour for a white level, one colour per step of 8.
    public int whiteLevelToColor(int white) {
        // Thirty colours. Index 0 covers values below 9, including negatives. Indexes 1 to 28
        // cover 8i through 8i+8, and where ranges overlap the lower index wins: 16 gives 1, and 17
        // gives 2. Anything not matched by then reaches the last index, so 233 to 235 give index
        // 29.
        int[] colors = {0xFFE98534,
                0xFFEC8B36,
                0xFFED8F37,
                0xFFEF953A,
                0xFFF19D3C,
                0xFFF4A33F,
                0xFFF4AA41,
                0xFFF0B042,
                0xFFECB743,
                0xFFE8BE44,
                0xFFE6C346,
                0xFFE2C946,
                0xFFE2CE4A,
                0xFFE4D04E,
                0xFFE6D151,
                0xFFE9D356,
                0xFFEAD459,
                0xFFEDD760,
                0xFFEAD871,
                0xFFDDD07E,
                0xFFF2E69F,
                0xFFF1E6A0,
                0xFFF3EBB3,
                0xFFF5F0C9,
                0xFFF8F4D6,
                0xFFFAF7E4,
                0xFFFDFCF4,
                0xFFFEFDF5,
                0xFFFFFFFF,
                0xFFFFFFFF};

        int color = 0;

        for (int i = 0; i < colors.length; i++) {
            if (i == 0) {
                if ((white) < 9) {
                    return colors[i];
                }
            } else if (i < colors.length - 1) {
                if (white >= (i * 8) && white <= ((i + 1) * 8)) {
                    return colors[i];
                }
            } else if (i >= colors.length - 1) {
                return colors[i];
            }
        }

        return color;
    }

    /**
     * Sets the back label and icon by theme and registers this fragment as click listener, which
     * is how onClick receives the controlBoxLeft tap.
     */
    private void setupBackButton(View view, int backRes) {
        TextView controlLeftText = ((TextView) view.findViewById(R.id.controlBoxLeftText));
        controlLeftText.setText(a(backRes));

        ImageView controlBoxLeftImage = ((ImageView) view.findViewById(R.id.controlBoxLeftImage));
        controlBoxLeftImage.setImageResource(R.drawable.back_btn);

        if (PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite))) {

            controlBoxLeftImage.setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
        }
        view.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
    }
}
