// Stand-in for android.support.v4.widget.SwipeRefreshLayout (b_2 = OnRefreshListener, a() = onRefresh): a frame
// around one scrolling child; pulling down while the child is at its top starts a refresh, shown by a spinner.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipeRefreshLayout extends FrameLayout {
    public interface b_2 {
        void a();
    }

    private b_2 mListener;
    private boolean mRefreshing, mBeingDragged;
    private float mInitialY;
    private final int mTouchSlop;
    private final float mTrigger;
    private final ProgressBar mSpinner;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTrigger = 64 * getResources().getDisplayMetrics().density;
        mSpinner = new ProgressBar(context);
        // The spinner stays hidden while the user pulls and appears only once refreshing is set,
        // unlike the library's indicator, which follows the finger during the drag.
        mSpinner.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(b_2 listener) { mListener = listener; }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        mSpinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    private boolean canChildScrollUp() {
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child != mSpinner && child.canScrollVertically(-1)) return true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - mInitialY > mTouchSlop) mBeingDragged = true;
                break;
            default:
                mBeingDragged = false;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (mBeingDragged && ev.getY() - mInitialY > mTrigger) {
                    setRefreshing(true);
                    if (mListener != null) mListener.a();
                }
                mBeingDragged = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                return true;
            default:
                if (ev.getY() - mInitialY > mTouchSlop) mBeingDragged = true;
                return true;
        }
    }
}
