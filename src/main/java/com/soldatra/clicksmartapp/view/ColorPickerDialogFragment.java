/*
 * Shows a dialog with two arcs, one choosing a colour and one a 0–100 brightness, and hands both
 * values to a listener. newInstance stores both starting values in the arguments, a(Bundle) reads
 * them back, and the View-returning a wires the arcs. The colour arc maps positions 0–1530 to RGB
 * through progressToColor, and its starting position is found by colorToProgress searching that
 * mapping. Arc moves update the color and brightness fields, and w passes both to
 * ActionDispatcher.dispatchAll if setListener supplied one. The enableWhite preference switches
 * the theme, layouts, paints and brightness thumb colour.
 */
package com.soldatra.clicksmartapp.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class ColorPickerDialogFragment extends android.support.v4.b.l implements OnClickListener,
		android.view.View.OnClickListener
{
	/**
	 * Receives color and brightness from w; while it is null, nothing is dispatched.
	 */
	private com.soldatra.clicksmartapp.callback.ActionDispatcher listener;
	
	/**
	 * Packed ARGB colour. After any colour-arc move it comes from Color.rgb, so its alpha is then
	 * 255.
	 */
	private int color = 0;
	/**
	 * Brightness 0–100, equal to the brightness arc's progress after any move.
	 */
	private int brightness = 0;
	
	private CircularSeekBar rgbSeekBar;
	private CircularSeekBar brightnessSeekBar;
	private Drawable rgbThumb;
	private Drawable brightnessThumb;
	private TextView brightnessText;
	
	/**
	 * Both keys must match the ones read in a(Bundle).
	 */
	public static ColorPickerDialogFragment newInstance(int defaultColor, int defaultBrightness)
	{
		ColorPickerDialogFragment f = new ColorPickerDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("color", defaultColor);
		args.putInt("brightness", defaultBrightness);
		f.g(args);
		
		return f;
	}
	
	@Override
	public void a(Bundle savedInstanceState)
	{
		super.a(savedInstanceState);
		
		Bundle args = j();
		color = args.getInt("color");
		// Absent keys read as 0; for color this is transparent black.
		brightness = args.getInt("brightness");
	}
	
	@Override
	public Dialog c(Bundle savedInstanceState)
	{
		Dialog dialog;
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
			dialog = new Dialog(k(), R.style.WhiteDialogTheme);
		else
			dialog = new Dialog(k(), R.style.DialogTheme);
		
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
			view = inflater.inflate(R.layout.white_color_picker_dialog2, null, false);
		else
			view = inflater.inflate(R.layout.color_picker_dialog2, null, false);
		
		setupControlBox(view, R.string.back);
		// The deviceName and circusOnOff views of the layout are hidden in this dialog.
		view.findViewById(R.id.deviceName).setVisibility(View.GONE);
		view.findViewById(R.id.circusOnOff).setVisibility(View.GONE);
		
		brightnessText = (TextView) view.findViewById(R.id.brightnessValue);
		brightnessText.setText("" + brightness);
		
		final Paint rangePaint = new Paint();
		rangePaint.setColor(l().getColor(android.R.color.white));
		rangePaint.setAntiAlias(true);
		rangePaint.setStyle(Style.STROKE);
		rangePaint.setStrokeWidth(3);
		DashPathEffect dashPath = new DashPathEffect(new float[] { 3, 30 }, 0);
		rangePaint.setPathEffect(dashPath);
		
		final Paint valuePaint = new Paint();
		valuePaint.setColor(l().getColor(android.R.color.white));
		valuePaint.setAntiAlias(true);
		valuePaint.setStyle(Style.STROKE);
		valuePaint.setStrokeWidth(3);
		
		
		brightnessThumb = l().getDrawable(R.drawable.white_thumb);
		
		if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
		{
			rangePaint.setColor(l().getColor(R.color.w_grey));
			rangePaint.setPathEffect(new DashPathEffect(new float[] { 3, 25 }, 0));
			valuePaint.setColor(l().getColor(R.color.w_grey));
			
			brightnessThumb = l().getDrawable(R.drawable.purple_thumb);
		}
		
		brightnessSeekBar = (CircularSeekBar) view.findViewById(R.id.brightness);
		brightnessSeekBar.setStartAngle(50);
		brightnessSeekBar.setSweepAngle(260);
		brightnessSeekBar.setArcRotation(90);
		brightnessSeekBar.setTouchInSide(true);
		brightnessSeekBar.setmArcPaint(rangePaint);
		brightnessSeekBar.setmProgressPaint(valuePaint);
		// Unlike BrightnessDialogFragment, this arc runs 0–100 directly, so progress equals
		// brightness with no scaling.
		brightnessSeekBar.setmMax(100);
		brightnessSeekBar.setProgress(brightness);
		
		brightnessThumb = brightnessSeekBar.getmThumb();
		
        if(brightnessThumb instanceof GradientDrawable)
        {
            ((GradientDrawable)brightnessThumb).setColor(Color.WHITE);
            
            if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
            	((GradientDrawable)brightnessThumb).setColor(l().getColor(R.color.purple));
        }
		
		brightnessSeekBar.setmThumb(brightnessThumb);
		
		brightnessSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener()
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
				// The white/purple thumb tint is applied again on every change, as in the initial
				// setup.
				brightnessThumb = brightnessSeekBar.getmThumb();
				
		        if(brightnessThumb instanceof GradientDrawable)
		        {
		            ((GradientDrawable)brightnessThumb).setColor(Color.WHITE);
		            
		            if(PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite)))
		            	((GradientDrawable)brightnessThumb).setColor(l().getColor(R.color.purple));
		        }
				
				brightnessSeekBar.setmThumb(brightnessThumb);
				brightnessSeekBar.setmProgress(progress);
				
				// Brightness takes the raw progress, so 42 stays 42 in both the field and the
				// label.
				brightness = progress;
				brightnessText.setText(String.valueOf(progress));
			}
		});
		
		// Wide stroke whose shader is a SweepGradient through fixed colour stops, so the range arc
		// itself shows the colours.
		final Paint rangePaint2 = new Paint();
		rangePaint2.setColor(l().getColor(android.R.color.white));
		rangePaint2.setAntiAlias(true);
		rangePaint2.setStyle(Style.STROKE);
		rangePaint2.setStrokeWidth(15);
		rangePaint2.setShader(new SweepGradient(Application.spToPx(103), Application.spToPx(83),
				new int[] { 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
						0xFF00FF00, 0xFFFFFF00, 0xFFFF0000, 0xFFFF0000, }, null));
		
		// The progress paint is transparent, so what is drawn with it adds no colour over the
		// gradient.
		final Paint valuePaint2 = new Paint();
		valuePaint2.setColor(l().getColor(android.R.color.transparent));
		valuePaint2.setAntiAlias(true);
		valuePaint2.setStyle(Style.STROKE);
		valuePaint2.setStrokeWidth(15);
		
		
		rgbSeekBar = (CircularSeekBar) view.findViewById(R.id.rgb);
		rgbSeekBar.setStartAngle(50);
		rgbSeekBar.setSweepAngle(260);
		rgbSeekBar.setArcRotation(90);
		rgbSeekBar.setTouchInSide(true);
		rgbSeekBar.setmArcPaint(rangePaint2);
		rgbSeekBar.setmProgressPaint(valuePaint2);
		// 1530 is six ramps of 255 steps, which is the last position progressToColor maps.
		rgbSeekBar.setmMax(1530);
		rgbSeekBar.setRoundedEdges(true);
		// Alpha is ignored here. A colour produced by no position, such as 0 from an absent
		// argument, finds no match and starts the arc at 1530.
		int progress = colorToProgress(Color.red(color), Color.green(color), Color.blue(color));
		rgbSeekBar.setProgress(progress);
		
		// The thumb is tinted with the starting colour itself, so it previews the current choice.
		rgbThumb = rgbSeekBar.getmThumb();
		((GradientDrawable)rgbThumb).setColor(color);
		
		rgbSeekBar.setmThumb(rgbThumb);
		
		rgbSeekBar.setOnSeekArcChangeListener(new CircularSeekBar.OnSeekArcChangeListener()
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
				// Each move converts the position to a colour and re-tints the thumb; brightness
				// is left untouched.
				color = progressToColor(progress);
				rgbThumb = rgbSeekBar.getmThumb();
				((GradientDrawable)rgbThumb).setColor(color);
			}
		});
		
		// On tablets, Application.fitViewWidth is given the view and R.id.mainLayout.
		if(Application.isTablet())
			Application.fitViewWidth(view, R.id.mainLayout);
		
		return view;
	}
	
	@Override
	public void w()
	{
		super.w();
		// After super.w, both values are dispatched with a null first argument. An arc that was
		// never moved leaves its argument value unchanged.
		if(listener != null)
			listener.dispatchAll(null, color, brightness);
	}
	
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
	 * Linear search over positions 0–1530 that returns the first one whose colour equals rgb(R, G,
	 * B). For example, pure blue (0, 0, 255) is found at 510, because 511 already has green 1.
	 * Each call may run up to 1531 conversions.
	 */
	public int colorToProgress(int R, int G, int B)
	{
		Log.d("updateColor", "Update color running...");
		for(int i = 0; i < 1531; i++)
		{
			if(progressToColor(i) == Color.rgb(R, G, B))
			{
				return i;
			}
		}
		// No match: fall back to the last position
		return 1530;
	}

	/**
	 * Splits 0–1530 into six ramps, in each of which one channel moves while the others stay at 0
	 * or 255: white to magenta (green falls), magenta to blue (red falls), blue to cyan (green
	 * rises), cyan to green (blue falls), green to yellow (red rises) and yellow to red (green
	 * falls).
	 */
	public int progressToColor(int colorBarPos)
	{
		int red = 0;
		int green = 0;
		int blue = 0;
		if(colorBarPos < 256)
		{
			red = 255;
			// Position 0 is white, and at 255 green reaches 0, giving magenta.
			green = 255 - (colorBarPos % 256);
			blue = 255;
		}
		else if(colorBarPos < 511)
		{
			// Example: position 300 gives 300 - 255 = 45, so red is 210.
			red = 255 - (colorBarPos - 255);
			green = 0;
			blue = 255;
		}
		else if(colorBarPos < 766)
		{
			red = 0;
			// The modulo gives the offset within this ramp: 600 % 510 = 90, so position 600 is
			// rgb(0, 90, 255).
			green = (colorBarPos % 510);
			blue = 255;
		}
		else if(colorBarPos < 1021)
		{
			red = 0;
			green = 255;
			// For example, 900 % 765 = 135, so blue is 120 and position 900 is rgb(0, 255, 120).
			blue = 255 - (colorBarPos % 765);
		}
		else if(colorBarPos < 1276)
		{
			// Red rises from 1 at position 1021 to 255 at position 1275.
			red = (colorBarPos % 1020);
			green = 255;
			blue = 0;
		}
		else if(colorBarPos < 1531)
		{
			red = 255;
			// At 1530, 1530 % 1275 = 255, so green is 0 and the result is pure red.
			green = 255 - (colorBarPos % 1275);
			blue = 0;
		}
		return Color.rgb(red, green, blue);
	}
	
	/**
	 * Sets the left text from a(leftTextResId) and the back icon, which is swapped in the white
	 * theme, and routes clicks to onClick(View).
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
