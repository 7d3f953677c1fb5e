/*
 * A ViewPager whose swiping can be switched off with setPagingEnabled. When paging is off, or the
 * item count is zero, or the current item equals the count, touches are neither consumed nor
 * intercepted.
 */
package com.soldatra.clicksmartapp.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

	/**
	 * Defaults to false; only the two-argument constructor turns it on, so a pager built from code
	 * cannot swipe until setPagingEnabled(true) is called.
	 */
	private boolean pagingEnabled;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.pagingEnabled = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (this.pagingEnabled) {
			// The item count is the larger of the child count and the adapter count.
			int items = getChildCount();
			if (getAdapter() != null && getAdapter().getCount() > items) {
				items = getAdapter().getCount();
			}
			// This groups as (current >= 0 && items == 0) || current == items; for example, with 3
			// items and current item 1, the event goes on to ViewPager.
			if (getCurrentItem() >= 0 && items == 0 || getCurrentItem() == items)
				return false;
			else {
				return super.onTouchEvent(event);
			}
		}
		else
			return false;

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (this.pagingEnabled) {
			int items = getChildCount();
			if (getAdapter() != null && getAdapter().getCount() > items) {
				items = getAdapter().getCount();
			}
			if (getCurrentItem() >= 0 && items == 0 || getCurrentItem() == items)
				return false;
			else
				return super.onInterceptTouchEvent(event);
		}
		else
			return false;

	}

	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

}
