/*
 * Hosts three fragment tabs tagged "0", "1" and "2" for schedules, heat/cool areas and heat
 * sources, and opens the tab given by the "selection" extra. onTabChanged and a(m) set
 * currentTabFragment, and the right and left control-box clicks are forwarded to it.
 * PlayerListener callbacks are mapped onto the inherited button setters.
 */
package com.soldatra.clicksmartapp.heating;

import android.os.Bundle;
import android.support.v4.b.m;
import android.support.v4.b.x;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.view.FragmentTabHost;

public class ActivityHeatSettings extends ServiceActivity implements
		TabHost.OnTabChangeListener, PlayerListener {

	public FragmentTabHost tabHost;
	private ActionCallback currentTabFragment;
	private TextView titleText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_configuration);
		titleText = (TextView) findViewById(R.id.configurationText);
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, e(), android.R.id.tabcontent);
		tabHost.setOnTabChangedListener(this);

		tabHost.addTab(tabHost.newTabSpec("0").setIndicator(createTabIndicator(
				R.drawable.time_schedule_bcg,
				R.string.time_schedule_settings_title)),
				TempScheduleEditFragment.class, null);

		tabHost.addTab(tabHost.newTabSpec("1").setIndicator(createTabIndicator(
				R.drawable.heat_source_bcg,
				R.string.heating_area_settings_title)),
				HeatCoolAreaEditFragment.class, null);

		// Create tab for settings of sources
		tabHost.addTab(tabHost.newTabSpec("2").setIndicator(createTabIndicator(
				R.drawable.heat_area_bcg,
				R.string.heating_source_settings_title)),
				HeatSourceListFragment.class, null);
				// The index follows the order of the addTab calls, so this must run after all
				// three. Without the extra, tab 0 opens.
				tabHost.setCurrentTab(getIntent().getIntExtra("selection", 0));

	}

	private View createTabIndicator(int icon, int text) {

		LinearLayout l = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.configuration_tab_item, tabHost.getTabContentView(),
				false);
		// Each indicator is a third of the screen width and 80dp high; on a screen 1080 pixels
		// wide that is 360 pixels.
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		l.setLayoutParams(new LinearLayout.LayoutParams(
				(int) (screenWidth / 3.0f), (int) Application.dpToPx(80.0f)));
		((ImageView) l.findViewById(R.id.tabImage)).setImageResource(icon);
		((TextView) l.findViewById(R.id.tabText)).setText(text);
		return l;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// Both buttons do nothing until a current ActionCallback has been set.
		case R.id.controlBoxRight:
			if (currentTabFragment != null) {
				currentTabFragment.onPrimaryAction();
			}
			break;
		case R.id.controlBoxLeft:
			if (currentTabFragment != null) {
				currentTabFragment.onNavigateBack();
			}
			break;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
	    m fragment = e().a("add");
		if (fragment != null) {
			x ft = e().a();
			ft.a(fragment);
			ft.b();
			currentTabFragment = (ActionCallback) e().a(tabId);
		}
		// Find the current fragment
		m fragment2 = e().a(tabId);
		// When something is found under the tab tag, it becomes the target for the control-box
		// buttons. Otherwise the earlier target stays, unless the "add" branch above has already
		// replaced it.
		if (fragment2 != null) {
			currentTabFragment = (ActionCallback) fragment2;
		}
		// Any tag other than "0" or "1" gets the source title.
		if (tabId.equals("0")) {
			titleText.setText(R.string.time_schedule_settings_title);
		} else if(tabId.equals("1")){
			titleText.setText(R.string.heating_area_settings_title);
		} else {
			titleText.setText(R.string.heating_source_settings_title);
		}
	}

	@Override
	public void a(m fragment) {
		super.a(fragment);
		// Only objects implementing ActionCallback replace the current target; any other object
		// leaves it unchanged.
		if (fragment instanceof ActionCallback) {
			currentTabFragment = (ActionCallback) fragment;
		}

	}

	/**
	 * Player events are turned into button changes: onPlay shows add, onPause2 shows save, and
	 * positions are passed on to the back and next buttons.
	 */
	@Override
	public void onPlay() {
		setAddButton();		
	}

	@Override
	public void onStopped() {
		// Do nothing

	}

	@Override
	public void onPositionChanged(int position) {
		setBackButton(position);
	}

	@Override
	public void onPause2() {
		setSaveButton();		
	}

	@Override
	public void onPositionSelected(int position) {
		setNextButton(position);
		
	}
	
}
