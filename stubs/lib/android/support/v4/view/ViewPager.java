// Stand-in for android.support.v4.view.ViewPager (with ViewPager.f, the obfuscated OnPageChangeListener, and the
// real-named OnPageChangeListener): lays the adapter's pages side by side, keeps the current page and its neighbours
// instantiated, pages on horizontal swipes and arrow scrolls and tells its listeners.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    /** OnPageChangeListener: onPageScrolled, onPageSelected, onPageScrollStateChanged. */
    public interface f {
        void a(int position, float positionOffset, int positionOffsetPixels);
        void a_(int position);
        void b(int state);
    }

    public interface OnPageChangeListener extends f {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        @Override
        default void a(int position, float positionOffset, int positionOffsetPixels) {
            onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    private static final class Item {
        final int position;
        final Object object;

        Item(int position, Object object) {
            this.position = position;
            this.object = object;
        }
    }

    private aa mAdapter;
    private int mCurItem;
    private final ArrayList<Item> mItems = new ArrayList<>();
    private final ArrayList<f> mListeners = new ArrayList<>();
    private f mListener;
    private int mScrollState;
    private final int mTouchSlop;
    private float mInitialX, mInitialY, mLastX;
    private boolean mDragging;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() { dataSetChanged(); }
    };

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
    }

    public void setAdapter(aa adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.a((View) this);
            for (Item item : mItems) mAdapter.a(this, item.position, item.object);
            mAdapter.b((View) this);
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            populate();
        }
        requestLayout();
    }

    public aa getAdapter() { return mAdapter; }

    public int getCurrentItem() { return mCurItem; }

    public void setCurrentItem(int item) { setCurrentItemInternal(item); }

    /**
     * smoothScroll is ignored, so the page always jumps at once, where the library's ViewPager
     * animates when it is true.
     */
    public void setCurrentItem(int item, boolean smoothScroll) { setCurrentItemInternal(item); }

    /** setCurrentItem(int,boolean) */
    public void a(int item, boolean smoothScroll) { setCurrentItemInternal(item); }

    /** addOnPageChangeListener */
    public void a(f listener) { mListeners.add(listener); }

    public void setOnPageChangeListener(f listener) { mListener = listener; }

    /** arrowScroll(int): one page left (FOCUS_LEFT/BACKWARD) or right (FOCUS_RIGHT/FORWARD). */
    public boolean c(int direction) {
        int target = mCurItem;
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_BACKWARD) target--;
        else if (direction == View.FOCUS_RIGHT || direction == View.FOCUS_FORWARD) target++;
        if (mAdapter == null || target < 0 || target >= mAdapter.getCount() || target == mCurItem) return false;
        // The library's arrowScroll first tries to move focus to a neighbouring view within the
        // current page, and pages only when there is none; this stub always pages.
        setCurrentItemInternal(target);
        return true;
    }

    private void setCurrentItemInternal(int item) {
        if (mAdapter == null || mAdapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        scrollTo(pageWidth() * item, 0);
        if (changed) {
            for (f l : listeners()) l.a_(item);
        }
        for (f l : listeners()) l.a(item, 0f, 0);
    }

    private ArrayList<f> listeners() {
        ArrayList<f> all = new ArrayList<>(mListeners);
        if (mListener != null) all.add(mListener);
        return all;
    }

    private void setScrollState(int state) {
        if (mScrollState == state) return;
        mScrollState = state;
        for (f l : listeners()) l.b(state);
    }

    void dataSetChanged() {
        int count = mAdapter.getCount();
        // The library asks the adapter's getItemPosition for each page and may move or destroy
        // pages; this stub asks nothing, and populate drops a page only when it is past the new
        // count or more than one page from the current one.
        if (mCurItem >= count) mCurItem = Math.max(0, count - 1);
        populate();
        requestLayout();
    }

    private void populate() {
        int count = mAdapter.getCount();
        // The library also calls setPrimaryItem for the current page between startUpdate and
        // finishUpdate, but this stub never does.
        mAdapter.a((View) this);
        for (int k = mItems.size() - 1; k >= 0; k--) {
            Item item = mItems.get(k);
            if (item.position >= count || Math.abs(item.position - mCurItem) > 1) {
                mItems.remove(k);
                mAdapter.a(this, item.position, item.object);
            }
        }
        for (int p = Math.max(0, mCurItem - 1); p <= Math.min(count - 1, mCurItem + 1); p++) {
            if (itemAt(p) == null) mItems.add(new Item(p, mAdapter.a(this, p)));
        }
        mAdapter.b((View) this);
    }

    private Item itemAt(int position) {
        for (Item item : mItems) if (item.position == position) return item;
        return null;
    }

    private Item itemFor(View child) {
        for (Item item : mItems) if (mAdapter.a(child, item.object)) return item;
        return null;
    }

    private int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int ws = MeasureSpec.makeMeasureSpec(Math.max(0, w), MeasureSpec.EXACTLY);
        int hs = MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY);
        for (int k = 0; k < getChildCount(); k++) getChildAt(k).measure(ws, hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l - getPaddingLeft() - getPaddingRight();
        int h = b - t - getPaddingTop() - getPaddingBottom();
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            Item item = mAdapter == null ? null : itemFor(child);
            int left = getPaddingLeft() + (item == null ? -w : item.position * w);
            child.layout(left, getPaddingTop(), left + w, getPaddingTop() + h);
        }
        if (!mDragging) scrollTo(w * mCurItem, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mLastX = ev.getX();
                mInitialY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private void startDragIfNeeded(MotionEvent ev) {
        float dx = ev.getX() - mInitialX, dy = ev.getY() - mInitialY;
        if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mDragging = true;
            mLastX = ev.getX();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setScrollState(1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) return false;
        int w = pageWidth();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = mLastX = ev.getX();
                mInitialY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(ev);
                if (mDragging && w > 0) {
                    int x = getScrollX() + (int) (mLastX - ev.getX());
                    x = Math.max(0, Math.min(x, w * (mAdapter.getCount() - 1)));
                    mLastX = ev.getX();
                    scrollTo(x, 0);
                    int position = x / w;
                    for (f l : listeners()) l.a(position, (x - position * w) / (float) w, x - position * w);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    float moved = mInitialX - ev.getX();
                    int target = mCurItem;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && w > 0) {
                        // A release moves one page only after a drag of more than a quarter of the
                        // page width, where the library's ViewPager also weighs fling velocity and
                        // distance.
                        if (moved > w / 4f) target++;
                        else if (moved < -w / 4f) target--;
                    }
                    // Settling and idle are reported one right after the other because the page
                    // jumps at once, where the library reports idle only when its settle animation
                    // ends.
                    setScrollState(2);
                    setCurrentItemInternal(target);
                    setScrollState(0);
                }
                return true;
        }
        return false;
    }
}
