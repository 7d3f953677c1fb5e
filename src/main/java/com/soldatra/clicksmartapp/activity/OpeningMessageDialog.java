/*
 * Shows a modal start-up message that back, outside touch and cancel cannot close; the right
 * button is the path in this code that closes it. That button notifies the ActionDispatcher given
 * to setInstallationListener with existingInstallation, then sets dismissAllowed so onCancel and
 * onDismiss pass through to the base class. The left button builds an intent to ActivityAppLoading
 * with CLEAR_TOP and an EXIT extra. The alertAppUpdate argument swaps the installation message for
 * the app-update title and text, and the enableWhite preference picks the white layout and style.
 */
package com.soldatra.clicksmartapp.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.ActionDispatcher;
import com.soldatra.clicksmartapp.common.Application;
import com.soldatra.clicksmartapp.common.PrefsStore;

public class OpeningMessageDialog extends android.support.v4.b.l implements View.OnClickListener {

	/**
	 * Stays false until the right button is tapped; while it is false, onCancel and onDismiss
	 * swallow the events.
	 */
	private boolean dismissAllowed = false;
	
	private boolean appUpdate = false;
	
	private ActionDispatcher existingUserListener;
	
	private boolean whiteTheme = false;

	/**
	 * appUpdate must not be null, because it is unboxed for putBoolean.
	 */
	public static OpeningMessageDialog newInstance(Boolean appUpdate) {
		OpeningMessageDialog f = new OpeningMessageDialog();

		Bundle args = new Bundle();
		args.putBoolean("alertAppUpdate", appUpdate);
		f.g(args);

		return f;
	}
	
	public void setInstallationListener(ActionDispatcher listener){
		existingUserListener = listener;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		
		// Without arguments appUpdate stays false.
		if (j() != null)
			appUpdate = j().getBoolean("alertAppUpdate", false);
		
		whiteTheme = PrefsStore.INSTANCE.getBoolean(a(R.string.enableWhite));
		
	}

	@Override
	public Dialog c(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(k(), whiteTheme ? R.style.WhiteDialogTheme : R.style.DialogTheme) {
			@Override
			public void onBackPressed() {
				// disable physical back button
			}
		};
        dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The black window background is applied only to the dark theme.
		if (!whiteTheme)
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

		// Routes dismissal through onDismiss below, where dismissAllowed decides whether it
		// reaches the base class.
		dialog.setOnDismissListener(this);
		dialog.setContentView(buildContentView());
		
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (dismissAllowed)
			super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (dismissAllowed)
			super.onDismiss(dialog);
	}
	
	private View buildContentView(){
		View view = LayoutInflater.from(k()).inflate(whiteTheme ? R.layout.white_activity_opening_message : R.layout.activity_opening_message, null, false);

		view.findViewById(R.id.leftButton).setOnClickListener(this);
		view.findViewById(R.id.rightButton).setOnClickListener(this);
		// By default the general message is hidden and the installation-only message is shown;
		// appUpdate hides both and the logo.
		view.findViewById(R.id.message).setVisibility(View.GONE);
		view.findViewById(R.id.messageInstallationOnly).setVisibility(View.VISIBLE);

		if (appUpdate){
			view.findViewById(R.id.openingLogo).setVisibility(View.GONE);
			view.findViewById(R.id.message).setVisibility(View.GONE);
			view.findViewById(R.id.messageInstallationOnly).setVisibility(View.GONE);
			view.findViewById(R.id.openingTitle).setVisibility(View.VISIBLE);
			view.findViewById(R.id.appUpdate).setVisibility(View.VISIBLE);
		}


        if (Application.isTablet())
            Application.fitViewWidth(view, R.id.mainLayout);
		
		return view;
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		case R.id.rightButton:
			// Open Installation
			if (existingUserListener != null)
				existingUserListener.dispatch(ActionDispatcher.ActionField.existingInstallation, "rightButton");
			// Set before dismiss so that onDismiss forwards to the base class.
			dismissAllowed = true; 
            if (c() != null) c().dismiss();
			break;
		// The left button leaves dismissAllowed false, so the dialog itself stays undismissable.
		case R.id.leftButton:
			Intent intent = new Intent(k(), ActivityAppLoading.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			.putExtra("EXIT", true);
			a(intent);
		default:
			break;
		}
	}
}
