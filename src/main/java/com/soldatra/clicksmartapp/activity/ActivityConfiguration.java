/*
 * Hosts four configuration tabs, tagged "0" to "3", for floor plans, rooms, devices and device
 * pairing. It remembers the current tab's fragment as an ActionCallback so control-bar clicks go
 * to it, while PlayerListener callbacks switch which control-bar buttons are shown.
 */
package com.soldatra.clicksmartapp.activity;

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
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.callback.ActionCallback;
import com.soldatra.clicksmartapp.callback.PlayerListener;
import com.soldatra.clicksmartapp.view.FragmentTabHost;

public class ActivityConfiguration extends ServiceActivity implements
		TabHost.OnTabChangeListener, PlayerListener {
	public FragmentTabHost tabHost;
	private TextView configurationText;
	/**
	 * Receives the left and right control-bar clicks; stays null until a fragment implementing
	 * ActionCallback arrives.
	 */
	private ActionCallback currentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_configuration);


		configurationText = (TextView) findViewById(R.id.configurationText);

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.a(this, e(), android.R.id.tabcontent);
		tabHost.setOnTabChangedListener(this);
		tabHost.a(tabHost.newTabSpec("0").setIndicator(createTabView(R.drawable.floorplan_tabitem_bcg, R.string.floorPlans)), FloorplanListFragment.class, null);
		tabHost.a(tabHost.newTabSpec("1").setIndicator(createTabView(R.drawable.room_tabitem_bcg, R.string.rooms)), RoomListFragment.class, null);
		tabHost.a(tabHost.newTabSpec("2").setIndicator(createTabView(R.drawable.device_tabitem_bcg, R.string.devices)), DeviceListFragment.class, null);
		tabHost.a(tabHost.newTabSpec("3").setIndicator(createTabView(R.drawable.pari_tabitem_bcg, R.string.pairDevice)), PairDevicesFragment.class, null);
		// The "selection" extra picks the starting tab, defaulting to 0 (floor plans).
		tabHost.setCurrentTab(getIntent().getIntExtra("selection", 0));
	}

	@Override
	public void a(m f) {
		// Records the argument as the current callback only when it implements ActionCallback.
		super.a(f);
		if(f instanceof ActionCallback)
			currentFragment =  (ActionCallback) f;
	}

	@Override
	public void onTabChanged(String tabId) {
		m frag = e().a("add");
		// A fragment found under the tag "add" is handled in a committed transaction, and the
		// callback moves to the tab's fragment.
		if (frag != null) {
			x ft = e().a();
			ft.a(frag);
			ft.b();
			currentFragment = (ActionCallback) e().a(tabId);
		}
		
		// Any fragment found under the tab id is cast to ActionCallback, so each tab fragment must
		// implement it; any id other than "0" to "2" shows the pairing title.
		frag = e().a(tabId);
		if(frag != null)
		currentFragment = (ActionCallback) frag;
		if (tabId.equals("0"))
			configurationText.setText(R.string.floorPlans);
		else if (tabId.equals("1"))
			configurationText.setText(R.string.rooms);
		else if (tabId.equals("2"))
			configurationText.setText(R.string.devices);
		else
			configurationText.setText(R.string.pairDevice);
	}

	private View createTabView(int drawableId, int textId) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.configuration_tab_item, tabHost.getTabContentView(),
				false);
		// Each tab takes a quarter of the screen width and 80 dp of height, for example 270 px
		// wide on a 1080 px screen.
		int density = (int) Application.dpToPx(80);
		float width =  this.getResources().getDisplayMetrics().widthPixels;
		
		view.setLayoutParams(new LinearLayout.LayoutParams((int)(width/4), density));

		ImageView img = (ImageView) view.findViewById(R.id.tabImage);
		img.setImageResource(drawableId);

		TextView text = (TextView) view.findViewById(R.id.tabText);
		text.setText(textId);
		return view;
	}
	
	@Override
	public void onClick(View v){
		final int viewId = v.getId();
		switch (viewId) {
		// The null checks cover clicks that arrive before any tab fragment has registered.
		case R.id.controlBoxRight:
			if(currentFragment != null)
			currentFragment.onPrimaryAction();
			break;
			case R.id.controlBoxLeft:
				if(currentFragment != null)
				currentFragment.onNavigateBack();
				break;}
	}

	/**
	 * These PlayerListener callbacks only swap the control-bar buttons; the position is passed
	 * through to the next and back buttons.
	 */
	@Override
	public void onPositionSelected(int position) {
		setNextButton(position);
	}

	@Override
	public void onPlay() {
		setAddButton();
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
	public void onStopped() {
		setNewFloorplanButton();
	}

}
