/*
 * Displays the history layout with no further logic, and on every resume hides the system UI
 * through Application.hideSystemUi so it stays hidden after returning.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Activity;
import android.os.Bundle;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.common.Application;

public class ActivityHistory extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// hide Android OS navigation panel
		Application.hideSystemUi(getWindow().getDecorView());
	}
}
