/*
 * Runs as a started service that puts a draggable image over other apps and turns a single tap on
 * it into a speech recognition session. The tap builds a recognizer intent for the device
 * language. The RecognitionListener callbacks on this same object then move the image through its
 * recording, analyzing and result states. Recognized results go out as a "VOICE_ACTION" broadcast
 * limited to this app's package. The image, recognizer and window manager are created in onCreate
 * and released in onDestroy.
 */
package com.soldatra.clicksmartapp.voice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.soldatra.clicksmartapp.R;
import com.soldatra.clicksmartapp.callback.DraggableTouchListener;
import com.soldatra.clicksmartapp.common.PrefsStore;

import java.util.Locale;

/**
 * Service responsible for show floating icon and handle user voice commands
 */
public class VoicePopUp extends Service implements RecognitionListener {

    private SpeechRecognizer speechRecognizer;
    private WindowManager windowManager;
    private ImageView iconView;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //setup view containing floating icon
        iconView = new ImageView(this);
        iconView.setImageResource(R.drawable.hlas_steady);
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(this);
        // The overlay type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O on,
        // TYPE_PHONE before it. FLAG_NOT_FOCUSABLE leaves keyboard focus with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params.x and params.y offsets from the screen's top-left corner,
        // which is how the stored lastX/lastY values are applied.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        //layout params needed for dragging
        params.x = PrefsStore.INSTANCE.getInteger("lastX");
        params.y = PrefsStore.INSTANCE.getInteger("lastY");
        //set touch listener for user interactions with floating icon
        iconView.setOnTouchListener(new DraggableTouchListener(this, params) {
            @Override
            public void updatePosition(WindowManager.LayoutParams params) {
                windowManager.updateViewLayout(iconView, params);
            }

            @Override
            public void onSingleTap() {
                String current = Locale.getDefault().toString();
                //in case of locale with lang and country codes truncate it to lang code only
                String truncated = current.contains("_") ? current.substring(0, current.indexOf("_")) : current;
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, truncated);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, VoicePopUp.this.getPackageName());
                iconView.setImageResource(R.drawable.hlas_recording);
                speechRecognizer.startListening(intent);
                // Cancels a reset still pending from the previous result, which would otherwise
                // switch the recording image back to steady in the middle of a session.
                iconView.removeCallbacks(resetIconTask);
            }
        });
        windowManager.addView(iconView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view has to be removed from the window manager, or the overlay would stay on screen
        // after the service ends.
        if (iconView != null)
            windowManager.removeView(iconView);
        // Stops and cancels any running session before destroy releases the recognizer.
        speechRecognizer.stopListening();
        speechRecognizer.cancel();
        speechRecognizer.destroy();
    }

    /**
     * Posted by onResults to return the image to its idle state, and removed again when a new tap
     * starts listening.
     */
    private Runnable resetIconTask = new Runnable() {
        @Override
        public void run() {
            iconView.setImageResource(R.drawable.hlas_steady);
        }
    };

    @Override
    public void onReadyForSpeech(Bundle params) {
        //do nothing, listening will already started before calling
    }

    @Override
    public void onBeginningOfSpeech() {
        //do nothing
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        //do nothing
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        //do nothing
    }

    @Override
    public void onEndOfSpeech() {
        //change animation from recording to analyzing results
        iconView.setImageResource(R.drawable.hlas_analyzing);
    }

    /**
     * An error only resets the image and logs the numeric code. No broadcast is sent, so receivers
     * hear only about successful recognitions.
     */
    @Override
    public void onError(int error) {
        //revert animation to steady state
        iconView.setImageResource(R.drawable.hlas_steady);
        Log.e("error", "" + error);
    }

    @Override
    public void onResults(Bundle results) {
        Log.e(null, "results");
        //change animation from analyzing to showing results success
        iconView.setImageResource(R.drawable.hlas_ok);
        //build broadcast containing results
        Intent intent = new Intent("VOICE_ACTION");
        // The whole result bundle from the recognizer is copied into the extras, so receivers read
        // the same keys the recognizer used for its result list.
        intent.putExtras(results);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        //hide results indicator few seconds after showing results
        iconView.postDelayed(resetIconTask, 2000);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        //ignored
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        //ignored
    }
}
