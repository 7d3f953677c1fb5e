/*
 * Broadcast receiver tied to one activity that stops its swipe-to-refresh spinner whenever any
 * broadcast arrives.
 */
package com.soldatra.clicksmartapp.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.soldatra.clicksmartapp.R;

public class RefreshReceiver extends BroadcastReceiver {
	
	private SwipeRefreshLayout refreshLayout;
	private Activity activity;
	
	public RefreshReceiver(Activity activity, SwipeRefreshLayout refreshLayout) {
		this.refreshLayout = refreshLayout;
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, final Intent intent) {
		// The spinner and toast changes are posted to the activity's UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(false);
				// The empty branch is the success case: only an intent whose action is
				// "loadingFinished" skips the error toast.
				if (intent != null && intent.getAction().equals("loadingFinished")){}
				else
					Toast.makeText(activity, R.string.unexpectedError, Toast.LENGTH_LONG).show();
			}
		});
	}
}
