/*
 * The constructor prepares at once. prepare() either creates a MediaPlayer or stops and resets the
 * current one, because a data source can be set only on an idle player, and then prepares
 * asynchronously. stop acts only after onPrepared has marked the player prepared. release nulls
 * the player, so a later prepare builds a new one.
 */
package com.soldatra.clicksmartapp.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.soldatra.clicksmartapp.model.CameraDevice;

/**
 * Plays camera.streamUrl with a MediaPlayer as soon as preparation finishes. The other callbacks
 * only log.
 */
public class StreamPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    private MediaPlayer player;
    /**
     * True only from onPrepared until the next prepare. Calling MediaPlayer.stop before
     * preparation completes is an invalid state.
     */
    private boolean prepared;
    private Context context;
    private CameraDevice camera;

    public StreamPlayer(Context c, CameraDevice camera) {
        context = c;
        this.camera = camera;
        prepare();
    }

    public void prepare() {
        if (player == null) {
            player = new MediaPlayer();
        } else {
            stop();
            reset();
        }
        prepared = false;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(context, Uri.parse(camera.streamUrl));
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e("onBufferingUppdate", "percent: " + percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            prepared = true;
            player.start();
            Log.e("onPrepared", "after prepareAsync");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (player != null && prepared) {
            player.stop();
        }
    }

    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("mediaPlayer onError", "what: " + what + ", extra: " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("onCompletion", "mp");
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.e("onSeekComplete", "mp");
    }
}
