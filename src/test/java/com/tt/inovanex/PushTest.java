/*
 * Sends data messages to MyFirebaseMessagingService as a MESSAGING_EVENT intent, just as Firebase
 * hands them over, and reads back the notification posted under id 1243. Tests check the title and
 * text, the tap target with and without a link, and whether an image given by URL or by name shows
 * in the expanded view.
 */
package com.tt.inovanex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.tt.inovanex.fcm.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends ScreenTestBase {

    /**
     * Created on first delivery and reused for the rest of the test.
     */
    private ServiceController<MyFirebaseMessagingService> service;

    /** Delivers a message whose data are the key, value pairs, as Firebase hands it to the service. */
    private Notification deliver(String... data) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments are read as key, value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        if (service == null) {
            service = Robolectric.buildService(MyFirebaseMessagingService.class).create();
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes the wait below see the new notification instead of the previous
        // one.
        manager.cancelAll();
        service.withIntent(intent).startCommand(0, 1);
        until(() -> shadowOf(manager).getNotification(1243) != null);
        return shadowOf(manager).getNotification(1243);
    }

    private static int visibility(View view, int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void aMessagePostsItsTitleAndTextAndItsLinkOpensOnTap() throws Exception {
        // Without a link, tapping the notification opens HomeActivity.
        Notification plain = deliver("title", "Hola", "message", "Nuevo programa");
        assertEquals("Hola", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuevo programa", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(plain.contentIntent).getSavedIntent().getComponent().getClassName());
        // With a link, tapping the notification becomes an ACTION_VIEW of that address.
        Notification link = deliver("title", "Hola", "message", "Mira", "link", "https://example.org/nota");
        Intent tap = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://example.org/nota"), tap.getData());
    }

    @Test
    public void imagesFromImgUrlOrImgNameShowInTheMessageAndAFailedOneLeavesThemOut() throws Exception {
        // The third column is the expected visibility of the image: 0 is View.VISIBLE and 8 is
        // View.GONE. The last image is expected not to load.
        String[][] messages = {
                {"img_url", "https://app.instream.audio/image/push_promo.png", "0"},
                {"img_name", "push_promo.png", "0"},
                {"img_url", "https://app.instream.audio/image/missing.png", "8"}};
        for (String[] message : messages) {
            Notification notification = deliver("title", "Promo", "message", "Texto", message[0], message[1]);
            // The expanded RemoteViews are inflated so that the visibility of their children can
            // be read.
            View big = notification.bigContentView.apply(app, new FrameLayout(app));
            int image = Integer.parseInt(message[2]);
            assertEquals(image, visibility(big, R.id.image));
            // When the image shows, the first text view is used; when it fails, the text moves to
            // message2.
            assertEquals(image == 0 ? View.VISIBLE : View.GONE, visibility(big, R.id.message));
            assertEquals(image == 0 ? View.GONE : View.VISIBLE, visibility(big, R.id.message2));
        }
    }
}
