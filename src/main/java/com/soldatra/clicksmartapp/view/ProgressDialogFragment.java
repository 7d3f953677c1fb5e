/*
 * Shows a titled progress dialog whose message comes from a string resource id stored by one of
 * three factory methods. Two of them also store flags that c(Bundle) reads: cancelable defaults to
 * false and cancel-on-outside-touch defaults to true. When the dialog is not cancelable, a key
 * listener swallows the back key. a(r, String) calls ft.a(this, tag) and ft.c() on the object from
 * manager.a(), and only prints an IllegalStateException.
 */
package com.soldatra.clicksmartapp.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.r;
import android.support.v4.b.x;
import android.view.KeyEvent;
import android.widget.TextView;

import com.soldatra.clicksmartapp.R;

public class ProgressDialogFragment extends l{
	
	/**
	 * Stores only the message, so both flags take their defaults in c(Bundle).
	 */
	public static ProgressDialogFragment newInstance(int msgId){
		ProgressDialogFragment frag =  new ProgressDialogFragment();
		Bundle bundle  = new Bundle();
		bundle.putInt("msg", msgId);
		frag.g(bundle);
		return frag;	
	}
	
	public static ProgressDialogFragment newInstanceCanceledOnTouchOutside(int msgId, boolean setCanceledOnTouchOutside){
		ProgressDialogFragment frag =  new ProgressDialogFragment();
		Bundle bundle  = new Bundle();
		bundle.putInt("msg", msgId);
		bundle.putBoolean("setCanceledOnTouchOutside", setCanceledOnTouchOutside);
		frag.g(bundle);
		return frag;	
	}
	
	public static ProgressDialogFragment newInstanceWithOptions(int msgId, boolean setCanceledOnTouchOutside, boolean setCancelable) {
		ProgressDialogFragment frag =  new ProgressDialogFragment();
		Bundle bundle  = new Bundle();
		bundle.putInt("msg", msgId);
		bundle.putBoolean("setCanceledOnTouchOutside", setCanceledOnTouchOutside);
		bundle.putBoolean("setCancelable", setCancelable);
		frag.g(bundle);
		return frag;	
	}
	
	public ProgressDialogFragment() {											
	}
	
	@Override												
	public void a(Bundle savedInstanceState) {	
		super.a(savedInstanceState);
		
	}
	
	@Override												
	public Dialog c(Bundle savedInstanceState) {		
		super.c(savedInstanceState);
		android.support.v7.a.l progress = new android.support.v7.a.l(k());
		progress.setContentView(R.layout.custom_progress_dialog);
		// A missing key gives false, so dialogs from newInstance and
		// newInstanceCanceledOnTouchOutside are not cancelable.
		boolean setCancelable = j().getBoolean("setCancelable", false);
		progress.setCancelable(setCancelable);
		progress.setTitle(R.string.waitPls);
		TextView msg  = (TextView) progress.findViewById(R.id.msg);
		msg.setText(a(j().getInt("msg")));
		// A missing key gives true; setCanceledOnTouchOutside(true) also turns a Dialog's
		// cancelable flag back on, so the back key is blocked by the listener below and not by
		// setCancelable alone.
		boolean setCanceledOnTouchOutside = j().getBoolean("setCanceledOnTouchOutside", true);
		progress.setCanceledOnTouchOutside(setCanceledOnTouchOutside);
		if (!setCancelable) {
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Returning true consumes both the down and up events of the back key; any
					// other key goes on as usual.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
		}
		return progress;
	}	
	
	@Override
	public void a(r manager, String tag) {
	    // An IllegalStateException from these calls is printed and not rethrown, so the dialog may
	    // not show.
	    try {
	        x ft = manager.a();
	        ft.a(this, tag);
	        ft.c();
	    } catch (IllegalStateException e) {
	        e.printStackTrace();
	    }
	}
	
}
