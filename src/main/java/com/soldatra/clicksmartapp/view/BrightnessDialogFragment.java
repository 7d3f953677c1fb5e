/*
 * Shows a dialog with a circular arc for choosing a brightness in steps of ten, and hands the
 * choice to a listener. newInstance stores the starting value under "brightness", a(Bundle) reads
 * it back into the field, c builds the themed Dialog, and the View-returning a inflates the layout
 * and wires the arc. Each arc move rewrites the brightness field and its label, and w passes the
 * last value to the ActionDispatcher if setListener supplied one. The enableWhite preference picks
 * the theme, layout, paint colours and thumb colour.
 */
package com.soldatra.clicksmartapp.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class BrightnessDialogFragment extends android.support.v4.b.l implements OnClickListener,
		android.view.View.OnClickListener
{
	/**
	 * Receives the final brightness from w; while it is null, w dispatches nothing.
	 */
	private com.soldatra.clicksmartapp.callback.ActionDispatcher listener;
	
	/**
	 * Brightness on a 0–100 scale; seeded from the arguments and then moved in steps of ten by the
	 * arc.
	 */
	private int brightness = 0;
	private TextView valueText;
	private CircularSeekBar seekBar;
	private Drawable thumb;
	
	/**
	 * The "brightness" key must match the one read in a(Bundle), and the value is expected on a
	 * 0–100 scale because the arc divides it by ten.
	 */
	public static BrightnessDialogFragment newInstance(int defaultBrightness)
	{
		BrightnessDialogFragment f = new BrightnessDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("brightness", defaultBrightness);
		f.g(args);
		
		return f;
	}
	
	@Override
	public void a(Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
		
		Bundle args = j();
		// getInt yields 0 when the key is absent, so the dialog then starts at zero.
		brightness = args.getInt("brightness");
	}
	
	@Override
	public Dialog c(Bundle savedInstanceState)
	{
		// Styles
		Dialog dialog;
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
			dialog = new Dialog(k(), R.style.WhiteDialogTheme);
		else
			dialog = new Dialog(k(), R.style.DialogTheme);
		
		// Touching outside the dialog and pressing back both close it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setOnDismissListener(this);
		
		return dialog;
	}
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		                             
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
			view = inflater.inflate(R.layout.white_light_picker_dialog, null, false);
		else
			view = inflater.inflate(R.layout.light_picker_dialog, null, false);

		// The left control-box button becomes a back button, and the deviceName and bottomButtons
		// views of the layout are hidden.
		setupControlBox(view, R.string.back);
		view.findViewById(R.id.deviceName).setVisibility(View.GONE);
		view.findViewById(R.id.bottomButtons).setVisibility(View.INVISIBLE);
		
		valueText = (TextView) view.findViewById(R.id.brightnessValue);
		valueText.setText("" + brightness);
		
		// Dashed stroke with dash 3 and gap 30, narrowed to a gap of 25 in the white theme below.
		final Paint rangePaint = new Paint();
		rangePaint.setColor(l().getColor(android.R.color.white));
		rangePaint.setAntiAlias(true);
		rangePaint.setStyle(Style.STROKE);
		rangePaint.setStrokeWidth(3);
		DashPathEffect dashPath = new DashPathEffect(new float[] { 3, 30 }, 0);
		rangePaint.setPathEffect(dashPath);
		
		// Solid stroke handed to setmProgressPaint, in the same colour as the range paint.
		final Paint valuePaint = new Paint();
		valuePaint.setColor(l().getColor(android.R.color.white));
		valuePaint.setAntiAlias(true);
		valuePaint.setStyle(Style.STROKE);
		valuePaint.setStrokeWidth(3);
	
		thumb = l().getDrawable(R.drawable.white_thumb);
		
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
		{
			rangePaint.setColor(l().getColor(R.color.w_grey));
			rangePaint.setPathEffect(new DashPathEffect(new float[] { 3, 25 }, 0));
			valuePaint.setColor(l().getColor(R.color.w_grey));
			
			thumb = l().getDrawable(R.drawable.purple_thumb);
		}
		
		seekBar = (CircularSeekBar) view.findViewById(R.id.brightness);
		// The arc starts at 50 degrees, sweeps 260 and is rotated by 90, so 100 degrees of the
		// circle stay open; ColorPickerDialogFragment gives its arcs the same geometry.
		seekBar.setStartAngle(50);
		seekBar.setSweepAngle(260);
		seekBar.setArcRotation(90);
		seekBar.setTouchInSide(true);
		seekBar.setmArcPaint(rangePaint);
		seekBar.setmProgressPaint(valuePaint);
		
		// The arc runs 0–10 while the field runs 0–100, so integer division maps between them: a
		// starting brightness of 57 puts the arc at 5, but the field and the label keep 57 until
		// the arc moves.
		seekBar.setmMax(10);
		seekBar.setProgress(brightness / 10);
				
		// The thumb is taken from the seek bar itself, replacing the drawable loaded above, and is
		// tinted white, or purple in the white theme, only when it is a GradientDrawable.
		thumb = seekBar.getmThumb();
		
        if(thumb instanceof GradientDrawable)
        {
            ((GradientDrawable)thumb).setColor(Color.WHITE);
            
            if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
            	((GradientDrawable)thumb).setColor(l().getColor(R.color.purple));
        }
		
		seekBar.setmThumb(thumb);
		
		seekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener()
		{
			@Override
			public void onStartTrackingTouch(CircularSeekBar seekBar)
			{
			}
			
			@Override
			public void onStopTrackingTouch(CircularSeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress,
					boolean fromUser)
			{
				// The same white/purple tint rule is applied again on every change.
				thumb = BrightnessDialogFragment.this.seekBar.getmThumb();
				
		        if(thumb instanceof GradientDrawable)
		        {
		            ((GradientDrawable)thumb).setColor(Color.WHITE);
		            
		            if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
		            	((GradientDrawable)thumb).setColor(l().getColor(R.color.purple));
		        }
				
				BrightnessDialogFragment.this.seekBar.setmThumb(thumb);
				BrightnessDialogFragment.this.seekBar.setmProgress(progress);
				
				// Transform a 0-10 interval to a 0-100 interval
				brightness = progress * 10;
				
				// The label shows the same tenfold value as the field, e.g. progress 7 shows 70.
				valueText.setText(String.valueOf(progress * 10));
			}
		});
		
		// On tablets, Application.fitViewWidth is given the view and R.id.mainLayout; otherwise
		// the inflated width is kept.
		if(Application.isTablet())
			Application.fitViewWidth(view, R.id.mainLayout);
		
		return view;
	}
	
	@Override
	public void w()
	{
		// After super.w, the current brightness is dispatched with a null first argument. If the
		// arc was never moved, this is the argument value unchanged, e.g. 57 rather than 50.
		super.w();
		if(listener != null)
			listener.dispatch(null, brightness);
	}
	
	/**
	 * The listener is kept only in this field and not in the arguments Bundle.
	 */
	public void setListener(com.soldatra.clicksmartapp.callback.ActionDispatcher listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
	
	@Override
	public void onClick(View v)
	{
		// Only the control-box left button is handled, and it calls dismiss on c().
		switch(v.getId())
		{
			case R.id.controlBoxLeft:
				c().dismiss();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sets the left text from a(leftTextResId) and the back_btn icon, which is swapped for the
	 * white-theme icon when the flag is set, and routes clicks to onClick(View).
	 */
	private void setupControlBox(View v, int leftTextResId)
	{
		// Controlbox
		((TextView) v.findViewById(R.id.controlBoxLeftText)).setText(a(leftTextResId));
		ImageView img = (ImageView) v.findViewById(R.id.controlBoxLeftImage);
		img.setImageResource(R.drawable.back_btn);
		
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
		{
			img.setImageResource(R.drawable.w_nastaveni_sipka_zabalena);
		}
		
		v.findViewById(R.id.controlBoxLeft).setOnClickListener(this);
	}
}
