/*
 * Covers the secondary features reached from the screens: the favourite heart and the favourites
 * list, recording the stream to a file and deleting it, the record button without a stream,
 * sending a message to the station, drawer links and sharing, and the video screen pausing the
 * radio. Everything runs against the stub server and the host, and each check polls with until.
 */
package com.tt.inovanex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.query.Condition;
import com.orm.query.Select;
import com.tt.inovanex.favourite.Favourite;
import com.tt.inovanex.favourite.FavouriteList;
import com.tt.inovanex.message.MessageActivity;
import com.tt.inovanex.social.MyWebView;
import com.tt.inovanex.video.VideoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import host.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends ScreenTestBase {

    /**
     * Counts the saved favourites for the stub's default song.
     */
    private long favourites() {
        return Select.from(Favourite.class).where(Condition.prop("song").eq("Noche de Verano")).count();
    }

    @Test
    public void theHeartSavesAndRemovesTheSongThatTheListShows() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            // The song is waited for before the click, so the favourite stores the metadata and
            // not the fixed captions.
            until(() -> "Noche de Verano".equals(text(activity, R.id.tv_song)));
            activity.findViewById(R.id.actionAddFavourite).performClick();
            assertEquals(1, favourites());
            // The favourites list is built on its own and is not tracked, so closeAll leaves it
            // alone.
            FavouriteList list = Robolectric.buildActivity(FavouriteList.class).setup().get();
            ListView rows = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
            // A row shows the song, a line break, then the artist.
            assertEquals("Noche de Verano\nLos Pumas del Sur", rows.getAdapter().getItem(0));
            // Opened again, the screen marks the saved song when it comes back to the front.
            Activity again = live(screen);
            until(() -> "Noche de Verano".equals(text(again, R.id.tv_song)));
            // live cleared the list and added only the new screen, so index 0 is that screen, and
            // resuming it makes it check the heart again.
            opened.get(0).pause().resume();
            ImageView heart = again.findViewById(R.id.actionAddFavourite);
            assertEquals(R.mipmap.ic_heart_fill, shadowOf(heart.getDrawable()).getCreatedFromResId());
            heart.performClick();
            // Clicking the filled heart removes the saved song.
            assertEquals(0, favourites());
        }
    }

    @Test
    public void recordingKeepsTheStreamInAFileThatDeleteRemoves() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            TextView record = activity.findViewById(R.id.action_record);
            record.performClick();
            until(() -> "Grabando...".equals(record.getText().toString()));
            // Recording runs for one second of host time before it is stopped.
            Host.run(1000);
            record.performClick();
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // The dialog message is the file name, relative to external storage.
            String fileName = shadowOf(dialog).getMessage().toString();
            File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
            byte[] bytes = Files.readAllBytes(file.toPath());
            assertTrue(bytes.length >= StubServer.METAINT);
            // Each byte must equal the stub's audio byte at the same offset, so the file starts at
            // the stream's first byte.
            for (int i = 0; i < bytes.length; i++) {
                assertEquals(StubServer.audio(i), bytes[i]);
            }
            assertEquals("Grabar", record.getText().toString());
            // The negative button is the one that deletes the recording.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            until(() -> !file.exists());
            // Resetting keeps the next screen's wait from finding this dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void withoutAStreamTheRecordButtonIsGivenBack() throws Exception {
        // With an empty config, the screen has no stream to record.
        server.config("85", "[]");
        Activity activity = open(HomeActivity.class);
        TextView record = activity.findViewById(R.id.action_record);
        record.performClick();
        // The button must read Grabar again and become clickable, with its tag back at 0.
        until(() -> "Grabar".equals(record.getText().toString()) && record.isClickable());
        assertEquals(0, record.getTag());
    }

    @Test
    public void aMessageNeedsBothFieldsAndReachesTheStation() throws Exception {
        Activity activity = live(HomeActivity.class);
        // Clearing the queue means the next started activity is the one from this click.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.actionSendMessage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        ((EditText) message.findViewById(R.id.name)).setText("Ana");
        message.findViewById(R.id.send).performClick();
        // With only the name filled in, nothing is sent and the toast asks for both fields.
        assertEquals("Completa tu nombre y tu mensaje", ShadowToast.getTextOfLatestToast());
        ((EditText) message.findViewById(R.id.message)).setText("Hola radio");
        message.findViewById(R.id.send).performClick();
        until(() -> "Mensaje enviado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.messages.size());
        // The stub records one entry per message, starting with the station id and carrying the
        // form fields.
        assertTrue(server.messages.get(0).startsWith("85: "));
        assertTrue(server.messages.get(0).contains("name=Ana"));
        assertTrue(server.messages.get(0).contains("message=Hola radio"));
    }

    @Test
    public void drawerLinksOpenInTheWebViewWithASchemeAndShareOffersTheStorePage() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = live(screen);
            shadowOf(activity).clearNextStartedActivities();
            NavigationView drawer = activity.findViewById(R.id.nav_view);
            // Selects the drawer item as a tap would.
            drawer.getMenu().performIdentifierAction(R.id.nav_web, 0);
            Intent web = shadowOf(activity).getNextStartedActivity();
            MyWebView page = Robolectric.buildActivity(MyWebView.class, web).setup().get();
            WebView view = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://www.test.example", shadowOf(view).getLastLoadedUrl());
            drawer.getMenu().performIdentifierAction(R.id.nav_share, 0);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(app.getString(R.string.shareUrl), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void theVideoButtonOpensTheVideoAndTheRadioResumesAfter() throws Exception {
        // The screen is built by hand instead of with open, so its controller is kept for the
        // restart below.
        closeAll();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        opened.add(controller);
        HomeActivity activity = controller.get();
        until(() -> "EN VIVO".equals(text(activity, R.id.state)));
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.btn_video).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(app.getString(R.string.url_video), video.getStringExtra("url_video"));
        // Starting the video pauses the radio.
        until(() -> "PAUSADO".equals(text(activity, R.id.state)));
        Robolectric.buildActivity(VideoActivity.class, video).setup();
        // The radio goes through the steps of coming back to the front, after which it must play
        // again.
        controller.pause().stop().restart().start().resume();
        until(() -> "EN VIVO".equals(text(activity, R.id.state)));
    }
}
