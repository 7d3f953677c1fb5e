/*
 * A compound view that picks a temperature with four arrow buttons: whole degree up or down, and
 * tenth up or down. A press released within 200 ms steps once. A longer hold steps every 200 ms
 * through a self-reposting Runnable on a Handler until release. Each step rounds the value to two
 * decimals, clamps it to [minTemp, maxTemp] (15 to 32 by default), and redraws the whole-number
 * part and the two-digit fraction. onFinishInflate needs child views with the six picker ids, and
 * it wires the four buttons to onTouch.
 */
package com.soldatra.clicksmartapp.heating;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;

public class HeatTempPicker extends LinearLayout implements View.OnTouchListener {
	private TextView tempView;
	private TextView decimalView;
	/**
	 * setTemperature does not clamp, so an out-of-range value is shown as given until the next
	 * step clamps it.
	 */
	private double temperature;

	private double minTemp = 15;
	private double maxTemp = 32;

	private Handler handler = new Handler();
	/**
	 * Reposts itself every 200 ms while repeating is true; removeCallbacksAndMessages on release
	 * stops the chain.
	 */
	private Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			if ( repeating ) {
				stepTemperature( pressedButtonId );
				handler.postDelayed( this, 200 );
			}
		}
	};
	private int pressedButtonId;
	/**
	 * Holds the press start time while pressed, and on release holds the elapsed milliseconds.
	 */
	private long pressDuration;
	private boolean repeating;

	public HeatTempPicker( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		tempView = (TextView) findViewById( R.id.pickerTemp );
		decimalView = (TextView) findViewById( R.id.pickerTempDec );
		findViewById( R.id.pickerTempTop ).setOnTouchListener( this );
		findViewById( R.id.pickerTempBot ).setOnTouchListener( this );
		findViewById( R.id.pickerTempDecTop ).setOnTouchListener( this );
		findViewById( R.id.pickerTempDecBot ).setOnTouchListener( this );
	}

	@Override
	public boolean onTouch( final View view, MotionEvent event ) {
		if ( !isEnabled() ) {
			return true;
		}
		switch ( event.getActionMasked() ) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Move events during an ongoing press return early, so only the first down event
			// records the button and starts the timer.
			if ( repeating ) {
				return true;
			}
			pressedButtonId = view.getId();
			pressDuration = System.currentTimeMillis();
			repeating = true;
			handler.postDelayed( repeatRunnable, 200 );
			post( new Runnable() {

				@Override
				public void run() {
					switch ( view.getId() ) {
					case R.id.pickerTempTop:
					case R.id.pickerTempDecTop:
						( (ImageButton) view ).setImageResource( R.drawable.sipka_modra_nahoru );
						break;
					default:
						( (ImageButton) view ).setImageResource( R.drawable.sipka_modra );
						break;
					}
				}
			} );
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			handler.removeCallbacksAndMessages( null );
			// Example: a release at 150 ms means the runnable never fired, so one step happens
			// here. A release at 450 ms means the runnable already stepped at 200 ms and 400 ms,
			// so none happens here.
			pressDuration = System.currentTimeMillis() - pressDuration;
			repeating = false;
			if ( pressDuration < 200 ) {
				stepTemperature( view.getId() );
			}
			post( new Runnable() {

				@Override
				public void run() {
					switch ( view.getId() ) {
					case R.id.pickerTempTop:
					case R.id.pickerTempDecTop:
						( (ImageButton) view ).setImageResource( R.drawable.sipka_modra_nahoru );
						break;
					default:
						( (ImageButton) view ).setImageResource( R.drawable.sipka_modra );
						break;
					}
				}
			} );
			break;
		default:
			break;
		}
		return true;
	}

	private void stepTemperature(int buttonId) {
		switch ( buttonId ) {
		case R.id.pickerTempTop:
			// Example: 31.5 raised by one gives 32.5, which clamps to 32.
			temperature++;
			break;
		case R.id.pickerTempBot:
			temperature--;
			break;
		case R.id.pickerTempDecTop:
			temperature += 0.1;
			break;
		case R.id.pickerTempDecBot:
			temperature -= 0.1;
			break;
		}
		clampTemperature();
		updateDisplay();
	}

	private void clampTemperature() {
		// Rounding also absorbs floating-point drift from the 0.1 steps, so 20.0 + 0.1 stays 20.1.
		temperature = Math.round( temperature * 100.0 ) / 100.0; // round to two decimal places
		if ( temperature > maxTemp ) {
			temperature = maxTemp;
		} else if ( temperature < minTemp ) {
			temperature = minTemp;
		}
	}

	public void setMaxLength( int maxLength ) {
		// Replaces any filters already set on tempView with a single length filter.
		tempView.setFilters( new InputFilter[] { new InputFilter.LengthFilter( maxLength ), } );
	}

	public void setMaxTemp( double maxTemp ) {
		this.maxTemp = Math.round( maxTemp * 100.0 ) / 100.0;
	}

	public void setMinTemp( double minTemp ) {
		this.minTemp = Math.round( minTemp * 100.0 ) / 100.0;
	}

	public double getTemperature() {
		temperature = Math.round( temperature * 100.0 ) / 100.0; // round to two decimal places
		return temperature;
	}

	public void setTemperature( double temp ) {
		temperature = temp;
		updateDisplay();
	}

	/**
	 * The whole part is truncated toward zero, and the fraction is round((t − whole) × 100), shown
	 * as two digits. Example: 21.3 shows "21" and "30"; −2.5 shows "-2" and "50".
	 */
	private void updateDisplay() {
		// -0.25 => -0
		if ( temperature < 0 && temperature > -1 ) {
			tempView.setText( "-0" );
		} else {
			tempView.setText( "" + (int) temperature );
		}

		long dec = Math.round( ( temperature - ( (int) temperature ) ) * 100 );
		if ( dec < 0 ) {
			dec = Math.abs( dec );
		}

		decimalView.setText( String.format( "%02d", (int) dec ) );
	}

}
