/*
 * Shows the scene list screen in one of two modes, chosen by the fromGuide intent extra. In normal
 * mode the add button and the control box open scene settings. In guide mode those are hidden, and
 * left and right buttons step either to scene settings or to a page of the application guide. In
 * guide mode, back returns to the guide instead of closing the screen.
 */
package com.soldatra.clicksmartapp.scenes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.activity.ServiceActivity;
import com.soldatra.clicksmartapp.applicationGuide.ActivityApplicationGuide;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class ActivityScenes extends ServiceActivity {
	private Button addRoomButton;
	/**
	 * This is public because FragScenes reads it to decide whether the settings it opens keep the
	 * guide flag.
	 */
	public boolean fromGuide = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Application.lockOrientation(this);
		// The layout must be set before any findViewById below, so both themed layouts need to
		// define every id looked up here.
		if(PrefsStore.INSTANCE.getBoolean(getString(R.string.enableWhite)))
			setContentView(R.layout.white_activity_scenes);
		else 
			setContentView(R.layout.activity_scenes);
		
		// Without the extra, fromGuide keeps its default of false, which gives normal mode.
		if(getIntent().hasExtra("fromGuide"))
			fromGuide = getIntent().getBooleanExtra("fromGuide", false);
		
		addRoomButton = (Button)findViewById(R.id.addRoom);
		addRoomButton.setOnClickListener(this);
		
		if(fromGuide) {
			addRoomButton.setVisibility(View.GONE);
			findViewById(R.id.controlBox).setVisibility(View.GONE);
			
			findViewById(R.id.titleFromGuide).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonsFromGuide).setVisibility(View.VISIBLE);
			findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
			findViewById(R.id.rightButton).setVisibility(View.VISIBLE);
			findViewById(R.id.leftButton).setOnClickListener(this);
			findViewById(R.id.rightButton).setOnClickListener(this);
		}
		setBackButton(R.string.back);
		// On tablets the width fit is applied to the first child of the content root, which is the
		// layout set above.
		if (Application.isTablet()) {
			ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
			ViewGroup layout = (ViewGroup) content.getChildAt(0);
			Application.fitViewWidth(layout,R.id.mainLayout);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Application.hideSystemUi(getWindow().getDecorView());
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.leftButton:
			// The guide flag is passed on so the settings screen continues the guided flow.
			startActivity(new Intent(ActivityScenes.this, ActivitySceneSettings.class).putExtra("fromGuide", true));
			break;
		case R.id.rightButton:
			// Forward goes to guide page 4, while onBackPressed in guide mode returns to page 3.
			startActivity(new Intent(ActivityScenes.this, ActivityApplicationGuide.class).putExtra("toPageNo", 4));
			break;
		case R.id.controlBoxRight:
			startActivity(new Intent(ActivityScenes.this, ActivitySceneSettings.class));
			break;
		case R.id.addRoom:
			startActivity(new Intent(ActivityScenes.this, ActivitySceneSettings.class));
			break;
		case R.id.controlBoxLeft:
			// This goes through onBackPressed so the guide-mode redirect also applies to the
			// on-screen back control.
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (fromGuide)
			startActivity(new Intent(ActivityScenes.this, ActivityApplicationGuide.class).putExtra("toPageNo", 3));
		else
			super.onBackPressed();
	}

}
