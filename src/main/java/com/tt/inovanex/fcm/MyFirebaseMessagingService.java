/*
 * Turns each incoming data message into a system notification that opens HomeActivity or the
 * message's link. onMessageReceived reads title, message, img_url, img_name and link from the data
 * map and fills one builder. It then takes one of three branches: a full image URL, an image name
 * joined to a fixed host, or plain big text. The two image branches post only when the static
 * Volley queue delivers a bitmap or an error, and both outcomes build the expanded layout through
 * remoteView.
 */
package com.tt.inovanex.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private final String TAG = getClass().getSimpleName();

    /**
     * One queue for every message, on the application's context: an image may still be loading
     * when the service is destroyed.
     */
    private static RequestQueue queue;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.e(TAG, "Llego una notificacion!");
        // Decided for each message: only an img_url of this message skips its img_name branch.
        boolean hasImgUrl = false;

        Log.e(TAG, "From: " + remoteMessage);
        // Only the data payload is read, and a missing key gives null; title and message go to the
        // builder even when null.
        final String title = remoteMessage.getData().get("title");
        final String message = remoteMessage.getData().get("message");
        String img_url = remoteMessage.getData().get("img_url");
        final String img_name = remoteMessage.getData().get("img_name");
        String link = remoteMessage.getData().get("link");

        Intent intent = new Intent(this, HomeActivity.class);

        // A null or empty link keeps HomeActivity as the target; any other value becomes a VIEW
        // intent, so the system picks whichever app handles that URI.
        if (link != null && !link.equals("")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }

        // If the target activity is already in the task, the activities above it are closed
        // instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every message uses request code 0, and FLAG_ONE_SHOT lets the pending intent be sent
        // only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "channel-fmlauni.radio-pushs";
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Notificaciones Pushs",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            // Calling this for every message is allowed: when the id already exists, the system
            // keeps the channel the user may have changed.
            notificationManager.createNotificationChannel(channel);
        }
        // build notification
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSound);
        notificationBuilder.setSmallIcon(R.mipmap.ic_logo);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        // Every notify below posts under 1243, so a new message replaces the previous one.
        notificationManager.cancel(1243);

        if (img_url != null && !img_url.equals("")) {
            Log.e(TAG, "opcion 1");
            hasImgUrl = true;
            // Created on the first message that carries an image and reused for every later one.
            if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());
            Log.e(TAG, "Try to load image: " + img_url);
            // Passing 0 as both the width and the height makes Volley decode the bitmap at full
            // size. The listeners run after onMessageReceived has returned, which is why they
            // capture final locals.
            queue.add(new ImageRequest(img_url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // With true and a bitmap, the layout shows the image with the text in
                            // message, and message2 is hidden.
                            notificationBuilder.setCustomBigContentView(remoteView(true, title, message, bitmap));
                            notificationManager.notify(1243, notificationBuilder.build());
                        }
                    }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "opcion 1 fallo la imagen!");
                    // A failed load still posts: a null bitmap hides the image, and false moves
                    // the text to message2.
                    notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                    notificationManager.notify(1243, notificationBuilder.build());
                }
            }));

        } else if (!hasImgUrl && (img_name != null && !img_name.equals(""))) {
            Log.e(TAG, "opcion 2");
            // Reached only when img_url is null or empty; for example, img_name "promo.jpg" is
            // appended to the fixed host path to form the URL.
            img_url = "https://images.push-host.example/" + img_name;
            Log.e(TAG, "Try to load image: " + img_url);
            if (queue == null) queue = Volley.newRequestQueue(getApplicationContext());
            queue.add(new ImageRequest(img_url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            notificationBuilder.setCustomBigContentView(remoteView(true, title, message, bitmap));
                            notificationManager.notify(1243, notificationBuilder.build());
                        }
                    }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "opcion 2 fallo la imagen!");
                    notificationBuilder.setCustomBigContentView(remoteView(false, title, message, null));
                    notificationManager.notify(1243, notificationBuilder.build());
                }
            }));
        }else {
            Log.e(TAG, "opcion 3");
            // No custom view is set in this branch, so the system's big-text style shows the full
            // message when the notification is expanded.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title));
            notificationManager.notify(1243, notificationBuilder.build());
        }
    }

    /**
     * Fills big_notification: the image shows only for a non-null bitmap, and the title is hidden
     * when null. The img flag routes the text to message when true or to message2 when false,
     * hiding the other view. A null message leaves both message views at the layout's own
     * visibility.
     */
    private RemoteViews remoteView(boolean img, String title, String message, Bitmap bitmap) {
        // String.valueOf logs a missing title or message as the text "null".
        Log.i("title", String.valueOf(title));
        Log.i("message", String.valueOf(message));
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.big_notification);

        if (bitmap != null) {
            remoteViews.setImageViewBitmap(R.id.image, bitmap);
            remoteViews.setViewVisibility(R.id.image, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.image, View.GONE);
        }
        if(title != null){
            remoteViews.setTextViewText(R.id.title, title);
            remoteViews.setViewVisibility(R.id.title, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.title, View.GONE);
        }
        if (message != null) {
            if (img) {
                remoteViews.setTextViewText(R.id.message, message);
                remoteViews.setViewVisibility(R.id.message, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.message, View.GONE);
            }
            if(!img) {
                remoteViews.setTextViewText(R.id.message2, message);
                remoteViews.setViewVisibility(R.id.message2, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.message2, View.GONE);
            }
        }
        return remoteViews;
    }

}
