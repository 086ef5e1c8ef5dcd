/*
 * Exercises the now-playing path, first by calling IcyStreamMeta directly against the stub's
 * /stream and /plain addresses, then through each screen. The tests cover song and artist
 * captions, the cover URL, the controls notification and the favourite button. They also check the
 * fixed captions kept when metadata is off and the error view when a stream is expected to have
 * metadata but sends none.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.utils.IcyStreamMeta;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NowPlayingTest extends ScreenTestBase {

    @Test
    public void icyMetadataGivesArtistAndTitleOrNothing() throws Exception {
        IcyStreamMeta meta = new IcyStreamMeta();
        // /stream answers with an icy-metaint header, so a metadata block is read and split on " -
        // ".
        meta.setStreamUrl(new URL(server.base() + "/stream"));
        meta.refreshMeta();
        assertTrue(meta.isMetadataGot());
        assertEquals("Los Pumas del Sur - Noche de Verano", meta.getStreamTitle());
        assertEquals("Los Pumas del Sur", meta.getArtist());
        assertEquals("Noche de Verano", meta.getTitle());
        // /plain sends no icy-metaint, so no fields are found, and every getter falls back to "".
        meta.setStreamUrl(new URL(server.base() + "/plain"));
        meta.refreshMeta();
        assertFalse(meta.isMetadataGot());
        assertEquals("", meta.getTitle());
    }

    @Test
    public void theSongAndItsCoverReachTheScreen() throws Exception {
        // With onAir at 1, the stub is expected to announce a different song, one with an accented
        // artist name.
        server.onAir = 1;
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            // This only matches if the screen turns the ISO-8859-1 metadata text back into UTF-8.
            until(() -> "Ana Belén Ríos".equals(text(activity, R.id.tv_artist)));
            assertEquals("Camino al Mar", text(activity, R.id.tv_song));
            until(() -> "Ana Belén Ríos".equals(((TextView) controls().findViewById(R.id.notification_line_one)).getText().toString()));
            activity.findViewById(R.id.actionAddFavourite).performClick();
            assertEquals(1, Select.from(Favourite.class).where(Condition.prop("artist").eq("Ana Belén Ríos")).count());
            // The second click removes the favourite, so the next screen starts without it and the
            // count of 1 holds again.
            activity.findViewById(R.id.actionAddFavourite).performClick();
        }
        // Each screen is now opened again after both were closed, and their covers still load.
        server.onAir = 0;
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            until(() -> "Noche de Verano".equals(text(activity, R.id.tv_song)));
            assertEquals("Los Pumas del Sur", text(activity, R.id.tv_artist));
            until(() -> (server.base() + "/art/700x700/art_pumas.png").equals(
                    ReflectionHelpers.getField(activity, "coverUrl")));
            // foundImage is waited for separately because the cover URL can be set before the
            // image has loaded.
            until(() -> ReflectionHelpers.<Boolean>getField(activity, "foundImage"));
        }
    }

    @Test
    public void withMetadataOffTheFixedCaptionsStay() throws Exception {
        server.config("85", station("\"metadata\":0", ""));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            // One second of host time lets metadata polls run, and the fixed captions must still
            // be there afterwards.
            Host.run(1000);
            assertEquals("EN VIVO | ON AIR", text(activity, R.id.tv_artist));
            assertEquals("En vivo 24hs | Streaming HD LIVE | On AIR 24hs", text(activity, R.id.tv_song));
        }
    }

    @Test
    public void aStreamWithoutMetadataShowsTheUnavailableError() throws Exception {
        // The metadata flag stays on but the stream points to /plain, which carries no metadata.
        server.config("85", station("\"metadata\":1", "").replace("/stream", "/plain"));
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = open(screen);
            until(() -> "No estamos transmitiendo ahora".equals(text(activity, R.id.errorTitle))
                    && shown(activity, R.id.errorView));
        }
    }
}
