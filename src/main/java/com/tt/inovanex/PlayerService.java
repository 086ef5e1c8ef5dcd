/*
 * Owns at most one MediaPlayer at a time: startPlayer releases the old one before building a new
 * one, and errors, stopPlayer and onDestroy release it too. Screens bind through LocalBinder, call
 * setUrl and then startPlayer; the results come back as broadcasts: onStartPlaying once prepared,
 * onPlayerError on any failure and onPlayerStop after a stop. brokeOff records an error, so that
 * resumePlayerWhenNetConnectionAvailable restarts playback only after one.
 */
package com.tt.inovanex;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the station's stream with the framework's MediaPlayer and tells the screens its state as
 * the local broadcast "my_broad_cast_receiver" with the extra STATUS.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private final IBinder binder = new LocalBinder();
    private MediaPlayer player;
    private String url;
    /**
     * True from an error until the next startPlayer.
     */
    private boolean brokeOff = false;

    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Prepares the stream asynchronously; onPrepared starts it.
     */
    public void startPlayer() {
        // Releasing first means callbacks from an older stream cannot reach this service after a
        // restart.
        releasePlayer();
        brokeOff = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e("PlayerService", "No se pudo abrir " + url, e);
            // A url that cannot be opened, checked or runtime failure alike, takes the same path
            // as a playback error, so screens see onPlayerError either way.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void stopPlayer() {
        if (player != null) {
            // Only a live player gets the onPlayerStop broadcast; a second stop sends nothing.
            releasePlayer();
            sendStatus("onPlayerStop");
        }
    }

    public boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Starts the stream again when playback broke off on an error.
     */
    public void resumePlayerWhenNetConnectionAvailable() {
        if (brokeOff && url != null && !url.isEmpty()) {
            startPlayer();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        sendStatus("onStartPlaying");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        brokeOff = true;
        sendStatus("onPlayerError");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendStatus(String status) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("my_broad_cast_receiver").putExtra("STATUS", status));
    }
}
