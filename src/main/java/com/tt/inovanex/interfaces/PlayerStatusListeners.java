package com.tt.inovanex.interfaces;

/**
 * What the screens do for each state that PlayerService broadcasts.
 */
public interface PlayerStatusListeners {

    void onMyPlayerStartPlaying();

    void onMyPlayerPause();

    void onMyPlayerStop();

    /**
     * PlayerService can restart the stream after an error, unlike after a stop.
     */
    void onMyPlayerError();
}
