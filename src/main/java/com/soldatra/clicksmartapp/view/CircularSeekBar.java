/*
 * Draws a background arc, a progress arc and a thumb inside a square fitted to the view, and maps
 * touches on the arc back to a progress value. Size changes and setSmallThumb recompute the
 * square. onDraw derives the progress fraction and the thumb position from progress, max, start
 * angle, rotation and sweep, and trackTouch runs the same geometry in reverse. Changes through
 * updateProgress are clamped and reported to the listener, while setmProgress and setmMax store
 * values without either.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar bent into an open arc. Angles are canvas degrees (0 = three o'clock, clockwise); the
 * arc starts at start angle + rotation, so 50 + 90 leaves the gap centred at the bottom. Progress
 * runs from 0 to max and is reported to the listener while the thumb is dragged.
 */
public class CircularSeekBar extends View {

    /**
     * onProgressChanged gets fromUser true from drags and false from setProgress; start and stop
     * bracket a touch, from the press to its release or cancel.
     */
    public interface OnSeekArcChangeListener {
        void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private int mMax = 100;
    private int mProgress;
    private int mStartAngle;
    private int mSweepAngle = 360;
    private int mRotation;
    /**
     * When false, a press closer to the centre than half the radius is refused.
     */
    private boolean mTouchInside = true;
    private boolean mTouchEnabled = true;
    private boolean mRoundedEdges;
    private boolean mSmallThumb = true;
    /**
     * Set by CircularSeekBarSmall; switches onDraw to drawing progress from the middle of the arc.
     */
    protected boolean mShowTempMode;
    private Drawable mThumb;
    private Paint mArcPaint;
    private Paint mProgressPaint;
    private final RectF mArcRect = new RectF();
    private OnSeekArcChangeListener mListener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        mThumb = thumb;
        mArcPaint = strokePaint(Color.GRAY);
        mProgressPaint = strokePaint(Color.WHITE);
    }

    private static Paint strokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        return paint;
    }

    private int thumbSize() {
        // Converts the thumb size from dp to pixels: with density 2 the small thumb is 32 px and
        // the large one 56 px.
        return (int) (getResources().getDisplayMetrics().density * (mSmallThumb ? 16 : 28));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The arc sits half a thumb plus 2 px inside the view, so the thumb is not clipped at the
        // edge; a 300 by 200 view with a 32 px thumb gives an inset of 18, a side of 164 and the
        // square (68, 18) to (232, 182).
        float inset = thumbSize() / 2f + 2;
        float side = Math.min(w, h) - 2 * inset;
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        mArcRect.set(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float start = mStartAngle + mRotation;
        // Progress 25 of 100 gives 0.25; out-of-range progress is clamped, and a max of 0 or less
        // draws as 0 instead of dividing by zero.
        float fraction = mMax > 0 ? Math.max(0, Math.min(mProgress, mMax)) / (float) mMax : 0;
        canvas.drawArc(mArcRect, start, mSweepAngle, false, mArcPaint);
        // With start 140 and sweep 260, fraction 0.25 draws from 270 degrees with a sweep of -65,
        // that is, from the top back towards the start.
        if (mShowTempMode) {
            // The middle of the arc is zero; progress is drawn from there towards the thumb.
            canvas.drawArc(mArcRect, start + mSweepAngle / 2f, (fraction - 0.5f) * mSweepAngle, false, mProgressPaint);
        } else {
            canvas.drawArc(mArcRect, start, fraction * mSweepAngle, false, mProgressPaint);
        }
        // The thumb sits where the progress arc ends on the circle; fraction 0.5 with start 140
        // and sweep 260 puts it at 270 degrees, the top.
        double angle = Math.toRadians(start + fraction * mSweepAngle);
        float radius = mArcRect.width() / 2f;
        int x = (int) (mArcRect.centerX() + radius * Math.cos(angle));
        int y = (int) (mArcRect.centerY() + radius * Math.sin(angle));
        int half = thumbSize() / 2;
        mThumb.setBounds(x - half, y - half, x + half, y + half);
        mThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled) {
            // A disabled bar does not consume the event, so it passes on to other views.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float dx = event.getX() - mArcRect.centerX();
                float dy = event.getY() - mArcRect.centerY();
                // mArcRect.width() / 4 is half the radius.
                if (!mTouchInside && Math.hypot(dx, dy) < mArcRect.width() / 4f) {
                    return false;
                }
                // Keeps the parent from taking over the gesture while the thumb is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point still updates progress before the stop callback.
                trackTouch(event);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    private void trackTouch(MotionEvent event) {
        double angle = Math.toDegrees(Math.atan2(event.getY() - mArcRect.centerY(), event.getX() - mArcRect.centerX()));
        // The touch angle relative to the arc start, brought into the range 0 to 360: a touch at
        // the top (-90) with start 140 gives 130, which with sweep 260 is progress 50 of 100.
        double relative = ((angle - mStartAngle - mRotation) % 360 + 360) % 360;
        // With sweep 260, relative 300 lies 40 past the end and 60 before the start, so it snaps
        // to the end; relative 340 snaps to 0.
        if (relative > mSweepAngle) {
            // In the gap: snap to the nearer end.
            relative = relative - mSweepAngle < (360 - relative) ? mSweepAngle : 0;
        }
        updateProgress((int) Math.round(relative / mSweepAngle * mMax), true);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // Clamps to the range 0 to max and notifies the listener on every call, even when the
        // value did not change.
        mProgress = Math.max(0, Math.min(progress, mMax));
        if (mListener != null) {
            mListener.onProgressChanged(this, mProgress, fromUser);
        }
        invalidate();
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    public int getmProgress() {
        return mProgress;
    }

    /**
     * Unlike setProgress, stores the value without clamping or notifying; onDraw clamps it for
     * drawing only.
     */
    public void setmProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    /**
     * Progress is not clamped to the new max here; onDraw and the next updateProgress do that.
     */
    public void setmMax(int max) {
        mMax = max;
        invalidate();
    }

    public Drawable getmThumb() {
        return mThumb;
    }

    public void setmThumb(Drawable thumb) {
        mThumb = thumb;
        invalidate();
    }

    public void setSmallThumb(boolean small) {
        mSmallThumb = small;
        // Recomputes the arc square for the current size, since its inset depends on the thumb
        // size.
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setStartAngle(int angle) {
        mStartAngle = angle;
        invalidate();
    }

    public void setSweepAngle(int angle) {
        mSweepAngle = angle;
        invalidate();
    }

    public void setArcRotation(int rotation) {
        mRotation = rotation;
        invalidate();
    }

    public void setTouchInSide(boolean touchInside) {
        mTouchInside = touchInside;
    }

    /**
     * Reapplies the current cap to the new paint, so the paint must be non-null, as
     * setRoundedEdges sets its cap.
     */
    public void setmArcPaint(Paint paint) {
        mArcPaint = paint;
        setRoundedEdges(mRoundedEdges);
    }

    public void setmProgressPaint(Paint paint) {
        mProgressPaint = paint;
        setRoundedEdges(mRoundedEdges);
    }

    public void setRoundedEdges(boolean rounded) {
        mRoundedEdges = rounded;
        Paint.Cap cap = rounded ? Paint.Cap.ROUND : Paint.Cap.BUTT;
        mArcPaint.setStrokeCap(cap);
        mProgressPaint.setStrokeCap(cap);
        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        mListener = listener;
    }

    /**
     * Turns dragging on or off. With grey set the arc is also drawn faded while off; without it
     * the look stays (a short lock while a request is on its way).
     */
    public void setTouchEnabled(boolean enabled, boolean grey) {
        mTouchEnabled = enabled;
        // Enabling always restores full opacity; disabling without grey keeps the current alpha.
        if (enabled || grey) {
            setAlpha(enabled ? 1f : 0.4f);
        }
    }

    /**
     * This method and the three after it each only call setTouchEnabled.
     */
    public void setActiveState(boolean enabled, boolean grey) {
        setTouchEnabled(enabled, grey);
    }

    public void setControlEnabled(boolean enabled, boolean grey) {
        setTouchEnabled(enabled, grey);
    }

    public void setInteractive(boolean enabled, boolean grey) {
        setTouchEnabled(enabled, grey);
    }

    public void setSeekEnabled(boolean enabled, boolean grey) {
        setTouchEnabled(enabled, grey);
    }
}
