/*
 * Shows an hours/minutes/seconds duration as three two-digit fields, each with an up and a down
 * arrow that onFinishInflate finds by id and routes to onTouch. A short tap steps its field once
 * on release. Holding an arrow steps it every 300 ms through a Handler repeat that shares the
 * pressing and pressedId state with onTouch. Before any step is applied, clampTime checks it
 * against minSeconds and maxSeconds, and each applied or clamped value is redrawn and reported to
 * the listener through updateDisplay. setMaxSeconds writes to the hour views, so it needs
 * onFinishInflate to have run first.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.PrefsStore;

import java.text.DecimalFormat;

public class NumberPicker extends LinearLayout implements View.OnTouchListener
{
    /**
     * Receives the split duration after every display update, including updates caused by clamping
     * or by setSeconds.
     */
    public interface OnSecondsChangeListener
    {
        void onSecondsChanged(int hours, int minutes, int seconds);
    }

    /**
     * Cleared by setMaxSeconds when the maximum is under one hour; while false, the hour field
     * keeps showing "--".
     */
    private boolean hoursEnabled = true;
    private int minSeconds;
    private int maxSeconds;
    /**
     * Bound to the looper of the thread that builds the view, so the repeat runnable runs there;
     * onTouch removes every pending message on it at release.
     */
    private Handler handler = new Handler();
    private OnSecondsChangeListener listener;
    private TextView hourView;
    private TextView minuteView;
    private TextView secondView;
    /**
     * The current value in split form; getSeconds and getMinutes rebuild totals from these three
     * fields.
     */
    private int hours, minutes, seconds;
    /**
     * Pads to at least two digits, so 5 shows as "05" and 123 as "123".
     */
    private DecimalFormat formatter = new DecimalFormat("#00");
    private Runnable repeatRunnable;
    /**
     * pressing, pressedId and pressStartTime describe the one arrow being held; only one press is
     * tracked at a time.
     */
    private boolean pressing;
    private int pressedId;
    /**
     * Holds the press start time while an arrow is held, and is overwritten with the press
     * duration on release.
     */
    private long pressStartTime;
    private boolean whiteTheme = false;

    public NumberPicker(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        whiteTheme = PrefsStore.INSTANCE.getBoolean(context.getString(R.string.enableWhite));

        // Repeats the held arrow's step and reschedules itself every 300 ms; it stops once
        // pressing turns false or onTouch removes it from the handler.
        repeatRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if (pressing)
                {
                    adjustField(pressedId);
                    handler.postDelayed(repeatRunnable, 300);
                }
            }
        };
    }

    public void setOnSecondsChangeListener(OnSecondsChangeListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        hourView = (TextView) findViewById(R.id.pickerHour);
        minuteView = (TextView) findViewById(R.id.pickerMinute);
        secondView = (TextView) findViewById(R.id.pickerSecond);

        // All six arrows share this view as their touch listener, and onTouch and adjustField tell
        // them apart by view id.
        View view = findViewById(R.id.pickerHourTop);
        view.setOnTouchListener(this);

        view = findViewById(R.id.pickerHourBot);
        view.setOnTouchListener(this);

        view = findViewById(R.id.pickerMinuteTop);
        view.setOnTouchListener(this);

        view = findViewById(R.id.pickerMinuteBot);
        view.setOnTouchListener(this);

        view = findViewById(R.id.pickerSecondsTop);
        view.setOnTouchListener(this);

        view = findViewById(R.id.pickerSecondsBot);
        view.setOnTouchListener(this);
    }

    public void setMaxSeconds(int seconds)
    {
        this.maxSeconds = seconds;

        // Integer division, so any maximum below 3600 seconds, such as 3599, disables the hour
        // column.
        if(maxSeconds / 3600 == 0)
        {
            hoursEnabled = false;
            hourView.setText("--");

            // A zero-length animation with fill-after pins the hour text and both hour arrows at
            // 30% opacity, and removing their touch listeners stops the arrows from responding.
            final AlphaAnimation animation = new AlphaAnimation(0.3f, 0.3f);
            animation.setDuration(0);
            animation.setFillAfter(true);
            hourView.startAnimation(animation);

            View hourTop = (View) findViewById(R.id.pickerHourTop);
            hourTop.setOnTouchListener(null);
            hourTop.startAnimation(animation);

            View hourBot = (View) findViewById(R.id.pickerHourBot);
            hourBot.setOnTouchListener(null);
            animation.setDuration(0);
            animation.setFillAfter(true);
            hourBot.startAnimation(animation);
        }
    }

    public void setMinSeconds(int seconds)
    {
        this.minSeconds = seconds;

        // Re-checks the stored value against both bounds at once; this.seconds is needed because
        // the parameter hides the field.
        clampTime(hours, minutes, this.seconds);
    }
    
    public int getSeconds()
    {
        // For example, 1:05:30 gives 3600 + 300 + 30 = 3930.
        return hours * 60 * 60 + minutes * 60 + seconds;
    }

    public int getMinutes()
    {
        // Whole minutes with the seconds dropped, so 1:05:30 gives 65.
        return hours * 60 + minutes;
    }

    private void updateDisplay()
    {
        // Skipped when hours are disabled, so the "--" placeholder set by setMaxSeconds stays.
        if(hoursEnabled) hourView.setText(formatter.format(hours));
        minuteView.setText(formatter.format(minutes));
        secondView.setText(formatter.format(seconds));

        if (listener != null)
        {
            listener.onSecondsChanged(hours, minutes, seconds);
        }
    }

    /**
     * Tests a proposed h:m:s against the bounds without storing it. When the value is out of
     * range, the fields are set to the nearest bound and redrawn, and true tells the caller to
     * drop its own step. False means the caller may apply the step.
     */
    private boolean clampTime(int h, int m, int s)
    {
        boolean clamped = false;

        if (h * 60 * 60 + m * 60 + s > maxSeconds)
        {
            clamped = true;
            // Splits the bound into fields; for example, maxSeconds 5400 gives 1 hour, (5400 -
            // 3600) / 60 = 30 minutes and 0 seconds.
            hours = maxSeconds / 3600;
            minutes = (maxSeconds - hours * 3600) / 60;
            seconds = maxSeconds % 60;
            updateDisplay();
        }
        else if (h * 60 * 60 + m * 60 + s < minSeconds)
        {
            clamped = true;
            hours = minSeconds / 3600;
            minutes = (minSeconds - hours * 3600) / 60;
            seconds = minSeconds % 60;
            updateDisplay();
        }

        return clamped;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event)
    {
        // Consumes touches while the picker is disabled, so no arrow reacts.
        if(!isEnabled()) return true;

        switch (event.getActionMasked())
        {
            // MOVE shares the DOWN branch, and the pressing flag lets a press start only once, so
            // later moves don't restart the timer.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_DOWN:
            {
                if (!pressing)
                {
                    pressedId = view.getId();
                    pressStartTime = System.currentTimeMillis();
                    pressing = true;
                    // The first repeat fires 300 ms after the touch, so a quick tap gets its step
                    // only on release.
                    handler.postDelayed(repeatRunnable, 300);

                    // Sets the arrow image for its direction and the theme after the current event
                    // has been handled.
                    post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            switch (view.getId())
                            {
                                case R.id.pickerHourTop:
                                case R.id.pickerMinuteTop:
                                case R.id.pickerSecondsTop:
                                    ((ImageButton) view).setImageResource(whiteTheme ? R.drawable.white_sipka_nahoru : R.drawable.sipka_modra_nahoru);
                                    break;

                                default:
                                    ((ImageButton) view).setImageResource(whiteTheme ? R.drawable.white_sipka_dolu: R.drawable.sipka_modra);
                                    break;
                            }
                        }
                    });
                }
            }
            break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                // Removes the pending repeat, so no further steps run after release.
                handler.removeCallbacksAndMessages(null);
                pressStartTime = System.currentTimeMillis() - pressStartTime;
                pressing = false;

                // A press shorter than 300 ms gets exactly one step here; a longer hold was
                // stepped by the repeat runnable instead.
                if (pressStartTime < 300)
                {
                    // single press
                    adjustField(view.getId());
                }

                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        switch (view.getId())
                        {
                            case R.id.pickerHourTop:
                            case R.id.pickerMinuteTop:
                            case R.id.pickerSecondsTop:
                                ((ImageButton) view).setImageResource(whiteTheme ? R.drawable.white_sipka_nahoru : R.drawable.sipka_modra_nahoru);
                                break;

                            default:
                                ((ImageButton) view).setImageResource(whiteTheme ? R.drawable.white_sipka_dolu: R.drawable.sipka_modra);
                                break;
                        }
                    }
                });
            }
            break;
            default:
                break;
        }

        return true;
    }

    /**
     * Steps one field up or down by one unit. Crossing 60 carries into the next larger field, and
     * going below zero borrows from it. Each case asks clampTime first; if it clamped, the fields
     * already sit at a bound and are displayed, so the method returns without another update.
     */
    private void adjustField(int resId)
    {
        switch (resId)
        {
            case R.id.pickerHourTop:
            {
                // For example, with maxSeconds 5400 at 1:10:00, hour up proposes 2:10:00 = 7800
                // seconds, which clamps to 1:30:00.
                if (!clampTime(hours + 1, minutes, seconds))
                {
                    hours++;
                }
                else
                {
                    return;
                }
            }
            break;

            case R.id.pickerHourBot:
            {
                if (!clampTime(hours - 1, minutes, seconds))
                {
                    hours--;
                }
                else
                {
                    return;
                }
            }
            break;

            case R.id.pickerMinuteTop:
            {
                if (!clampTime(hours, minutes + 1, seconds))
                {
                    minutes++;
                    // 0:59:10 plus one minute becomes 1:00:10.
                    if (minutes == 60)
                    {
                        hours++;
                        minutes = 0;
                    }
                }
                else
                {
                    return;
                }
            }
            break;

            case R.id.pickerMinuteBot:
            {
                if (!clampTime(hours, minutes - 1, seconds))
                {
                    minutes--;
                    // 1:00:10 minus one minute borrows an hour and becomes 0:59:10.
                    if (minutes < 0)
                    {
                        hours--;
                        minutes = 59;
                    }
                }
                else
                {
                    return;
                }
            }
            break;

            case R.id.pickerSecondsTop:
            {
                if (!clampTime(hours, minutes, seconds + 1))
                {
                    seconds++;
                    // Carries into minutes and then hours, e.g. 0:05:59 + 1 s gives 0:06:00.
                    if (seconds == 60)
                    {
                        minutes++;
                        seconds = 0;
                        if (minutes == 60)
                        {
                            hours++;
                            minutes = 0;
                        }
                    }
                }
                else
                {
                    return;
                }
            }
            break;

            case R.id.pickerSecondsBot:
            {
                if (!clampTime(hours, minutes, seconds - 1))
                {
                    seconds--;
                    // 1:00:00 minus one second goes through both borrows and becomes 0:59:59.
                    if (seconds < 0)
                    {
                        minutes--;
                        seconds = 59;
                        if (minutes < 0)
                        {
                            hours--;
                            minutes = 59;
                        }
                    }
                }
                else
                {
                    return;
                }
            }
            break;
        }

        // Reached only when the step was applied without clamping.
        updateDisplay();
    }

    /**
     * Converts a total to h:m:s after raising it to minSeconds. For example, 3930 gives 1 hour,
     * (3930 - 3600) / 60 = 5 minutes and 3930 % 60 = 30 seconds. The parameter is unboxed, so a
     * null argument throws.
     */
    public void setSeconds(Integer time)
    {
        if (time  < minSeconds)
        {
            time = minSeconds;
        }

        hours = time / 3600;
        minutes = (time - hours * 3600) / 60;
        seconds = time % 60;
        updateDisplay();
    }
}
