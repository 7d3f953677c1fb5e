/*
 * Shows a floor plan image fetched from the url extra of the intent, inside a zoomable view that
 * reacts to pinch, double tap and drag. A flipper holds the states: child 0 while the request
 * runs, child 1 with the image, and child 2 for errors. onResume starts a Volley image request
 * each time, or shows the no-floorplan message when no url was given. Both success and failure of
 * the request end in showBitmap.
 */
package com.soldatra.clicksmartapp.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.network.ApiClient;
import com.soldatra.clicksmartapp.view.FixFlipper;
import com.soldatra.clicksmartapp.view.ZoomView;

public class ActivityFloorplan extends ControlBarActivity implements View.OnTouchListener, Response.Listener<Bitmap> {

	private FixFlipper flipper;
	private GestureDetector gestureDetector;
	private String url;
	private ScaleGestureDetector scaleDetector;
	private ZoomView zoomView;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_floorplan);
		flipper = (FixFlipper) this.findViewById(R.id.floorplanSwitcher);
		// Null when the caller passed no url extra; onResume checks for that before requesting
		// anything.
		url = getIntent().getStringExtra("url");
		zoomView = (ZoomView) findViewById(R.id.zoomView);
		zoomView.setOnTouchListener(this);
		gestureDetector = new GestureDetector(this, new ActivityFloorplan.GestureListener());
		scaleDetector = new ScaleGestureDetector(this, new ActivityFloorplan.ScaleListener());
		setBackButton(R.string.back);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (url != null)
			loadFloorplan();
		else
			showError();
	}

	private void showError() {
		// Child 2 is also the failure state used by showBitmap; here it gets the no-floorplan
		// text.
		flipper.setDisplayedChild(2);
		((TextView) findViewById(R.id.floorplanErrorText)).setText(R.string.noFloorplanInRoom);
	}

	private void loadFloorplan() {
		flipper.setDisplayedChild(0);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The image is requested at screen size, in full colour.
		ApiClient.INSTANCE.queue.add(new ImageRequest(url, this, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request takes showBitmap's null path, which shows child 2.
				showBitmap(null);
			}
		}));
	}

	@Override
	public void onResponse(Bitmap response) {
		showBitmap(response);
	}

	public void showBitmap(Bitmap bitmap) {
		if (bitmap == null)
			flipper.setDisplayedChild(2);
		else {
			zoomView.setZoomBitmap(bitmap, true);
			flipper.setDisplayedChild(1);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		// Both detectors see every event, and returning true consumes the touch so later events of
		// the gesture keep arriving.
		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.controlBoxLeft:
				onBackPressed();
				break;
		}
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			// Double tap toggles the zoom: above 2x it resets to 1x, otherwise it zooms to 3x
			// around the tap point. For example, at 1.5x it zooms in, and at 3x it resets.
			if (zoomView.getScale() > 2f)
				zoomView.setScale(1f);
			else
				zoomView.zoomAroundPoint(3f, event.getX(), event.getY());
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Panning happens only when zoomed in. The detector reports distance as previous minus
			// current position, so the values are negated to move the image with the finger.
			if (zoomView.getScale() > 1f) {
				zoomView.translate(-distanceX, -distanceY);
				zoomView.centerImage(true, true);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return false;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scaling is multiplicative: at 2x with a factor of 1.1, the new scale is 2.2.
			float scale = zoomView.getScale() * detector.getScaleFactor();
			zoomView.setScale(scale);
			return true;
		}
	}

}
