/*
 * Drives playback through the screen buttons and the controls notification posted under id 1: the
 * state captions, the play or pause icon, the player error, network loss and its return via
 * CONNECTIVITY_ACTION broadcasts, the volume keys and a double back press. Each test runs the same
 * steps on both screens.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends ScreenTestBase {

    /**
     * Returns the resource id from which the notification's play button image was created.
     */
    private int playImage() {
        ImageView play = controls().findViewById(R.id.notification_play);
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playAndPauseReachTheScreenAndTheNotification() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            // While the stream plays, the notification shows the pause icon.
            assertEquals(R.drawable.iconopausa, playImage());
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification must open HomeActivity, even when MainActivity is the
            // screen playing.
            assertEquals(HomeActivity.class.getName(), shadowOf(shadowOf(manager).getNotification(1).contentIntent)
                    .getSavedIntent().getComponent().getClassName());
            activity.findViewById(R.id.btn_play).performClick();
            until(() -> "PAUSADO".equals(text(activity, R.id.state)));
            assertEquals(R.drawable.botonplay, playImage());
            activity.findViewById(R.id.btn_play).performClick();
            until(() -> "EN VIVO".equals(text(activity, R.id.state)));
            // The notification's button must pause the stream just as the screen's button does.
            controls().findViewById(R.id.notification_play).performClick();
            until(() -> "PAUSADO".equals(text(activity, R.id.state)));
            controls().findViewById(R.id.notification_expanded_close).performClick();
            until(activity::isFinishing);
        }
    }

    @Test
    public void aPlayerErrorShowsTheErrorView() throws Exception {
        // The shadow player throws when it is given this data source, which is the configured
        // stream.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.base() + "/stream"), new IOException("no stream"));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            until(() -> "ESTADO ERROR".equals(text(activity, R.id.state)));
            assertEquals("No estamos transmitiendo ahora", text(activity, R.id.errorTitle));
        }
    }

    @Test
    public void losingTheNetworkShowsTheErrorViewAndItsReturnPlaysAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            // The first metadata poll hides the error view; it is waited for, as the stub server stays reachable.
            until(() -> "Noche de Verano".equals(text(activity, R.id.tv_song)));
            // A null active network makes the device look offline; the broadcast tells the screen
            // to check again.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // The error view must show and the state must stop reading EN VIVO.
            until(() -> shown(activity, R.id.errorView) && !"EN VIVO".equals(text(activity, R.id.state)));
            assertEquals(app.getString(R.string.no_connection), text(activity, R.id.errorTitle));
            // The original network info is put back so that playback can restart.
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            until(() -> "EN VIVO".equals(text(activity, R.id.state)));
            assertFalse(shown(activity, R.id.errorView));
        }
    }

    @Test
    public void volumeKeysMoveTheBarAndTheMusicVolume() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            SeekBar bar = activity.findViewById(R.id.volume_control);
            int before = bar.getProgress();
            // The key must be consumed, and both the bar and the music stream volume move up by
            // one step.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
            assertEquals(before + 1, bar.getProgress());
            assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
            assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    @Test
    public void backTwiceClosesTheScreen() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            // The first back press does not finish the screen; only the second one does.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
