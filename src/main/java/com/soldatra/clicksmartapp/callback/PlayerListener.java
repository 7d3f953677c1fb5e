/*
 * Callbacks for playback starting, pausing and stopping, and for a position changing or being
 * selected.
 */
package com.soldatra.clicksmartapp.callback;

public interface PlayerListener {

    void onPlay();

    void onPause2();

    void onStopped();

    void onPositionChanged(int pos);

    void onPositionSelected(int pos);

    interface ExtendedPlayerListener extends PlayerListener{
    }
}
