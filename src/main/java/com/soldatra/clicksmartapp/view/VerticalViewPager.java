package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages lie one below the other and turn with vertical swipes. The pager keeps
 * paging sideways inside; each page is shifted onto the vertical axis and touches have their
 * axes swapped on the way in.
 */
public class VerticalViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.f {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);

        @Override
        default void a(int position, float positionOffset, int positionOffsetPixels) {
            onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        default void a_(int position) {
            onPageSelected(position);
        }

        @Override
        default void b(int state) {
            onPageScrollStateChanged(state);
        }
    }

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placePages();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        placePages();
    }

    /**
     * A page laid out at x = left, seen with the pager scrolled to scrollX, is moved back into
     * view horizontally and down by the same share of the height.
     */
    private void placePages() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View page = getChildAt(i);
            int offset = page.getLeft() - getPaddingLeft() - getScrollX();
            page.setTranslationX(-offset);
            page.setTranslationY(offset * (float) height / width);
        }
    }

    /** Swaps the axes, scaled to the view; doing it twice gives the event back unchanged. */
    private void swapAxes(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        event.setLocation(event.getY() * width / height, event.getX() * height / width);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        swapAxes(event);
        boolean intercepted = super.onInterceptTouchEvent(event);
        swapAxes(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        swapAxes(event);
        boolean handled = super.onTouchEvent(event);
        swapAxes(event);
        return handled;
    }
}
