/*
 * Builds and removes a persistent media-control notification for a radio player.
 * showControlsNotification wires play and close taps to broadcasts for MyBroadcast and the body
 * tap to HomeActivity. On Android O and later it registers one quiet channel and drops earlier
 * channel ids. It then posts collapsed and expanded custom views built by the two private helpers.
 * Posting and cancelling share one fixed id, so each new call replaces the shown notification and
 * cancelControlNotification removes it.
 */
package com.tt.inovanex.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.tt.inovanex.HomeActivity;
import com.tt.inovanex.MyBroadcast;
import com.tt.inovanex.R;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationUtils {

    /**
     * A fresh AtomicInteger starting at 0 is incremented once during class initialisation, so this
     * is always 1; it is a constant, not a counter.
     */
    private final static int NOTIFICATION_ID = new AtomicInteger(0).incrementAndGet();

    /**
     * Call again whenever the title, time or play state changes; the same id makes the update
     * replace the notification in place.
     */
    public static void showControlsNotification(
            Context context, Bitmap image,
            String progTitle, String progTime,
            boolean playing,
            String playActionName,
            String closeActionName) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent playIntent = new Intent(context, MyBroadcast.class)
                .setAction(playActionName);
        Intent closeIntent = new Intent(context, MyBroadcast.class)
                .setAction(closeActionName);
        // The two broadcast PendingIntents use distinct request codes, 100 and 200, so they stay
        // separate; with flags 0, a later call that matches an existing one reuses it.
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(
                context,
                100,
                playIntent,
                0);
        PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(
                context,
                200,
                closeIntent,
                0);

        // Tapping outside the custom buttons opens HomeActivity through this intent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(
                        context,
                        0,
                        new Intent(context, HomeActivity.class),
                        0);
        // This id is used both to create the channel and to build the notification, so the two
        // must stay equal.
        final String FMID = "channel-fmlauni.radio-ok";


        // Channels exist only from API 26; on older versions the builder's channel id is ignored
        // and no channel work is done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel aNewChannel = new NotificationChannel(
                    FMID,
                    "Notificaciones Barra",
                    NotificationManager.IMPORTANCE_LOW);
            aNewChannel.enableLights(false);
            aNewChannel.enableVibration(false);
            aNewChannel.setShowBadge(false);
            aNewChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            aNewChannel.setSound(null, null);
            notificationManager.createNotificationChannel(aNewChannel);
            // Remove the other radio channels so only the current one remains
            try {
                // Each delete has its own try block so a failure on one id still lets the others
                // run and the notification post.
                notificationManager.deleteNotificationChannel("channel-fmlauni.radio");
            } catch(Exception e){
                Log.e("devtag","error borrando canal",e);
            }
            try {
                notificationManager.deleteNotificationChannel("channel-fmlauni.radio-new");
            } catch(Exception e){
                Log.e("devtag","error borrando canal 2",e);
            }
            try {
                notificationManager.deleteNotificationChannel("channel-fmlauni.radio-final");
            } catch(Exception e){
                Log.e("devtag","error borrando canal 3",e);
            }
        }

        // setContent supplies the collapsed layout and setCustomBigContentView the expanded one;
        // both receive the same intents, so either view controls playback.
        Notification notification = new NotificationCompat.Builder(
                context,
                FMID)
                .setSmallIcon(R.mipmap.ic_logo)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContent(buildRemoteView(context, image, progTitle, progTime, playing, playPendingIntent, pendingCloseIntent))
                .setCustomBigContentView(buildExpandedRemoteView(context, image, progTitle, progTime, playing, playPendingIntent, pendingCloseIntent))
                .setOngoing(true)
                .build();
        // Ongoing event only
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Posting under an id that is already shown updates that notification rather than adding a
        // second one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    /**
     * Fills the expanded layout: two text lines, the artwork bitmap, and play and close buttons.
     * When playing is true the play button shows the pause icon, otherwise the play icon, so the
     * icon shows the action a tap will take.
     */
    private static RemoteViews buildExpandedRemoteView(
            Context context,
            Bitmap image,
            String title,
            String time, boolean playing,
            PendingIntent playPendingIntent,
            PendingIntent pendingCloseIntent) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_expanded);
        remoteViews.setTextViewText(R.id.notification_line_one, title);
        remoteViews.setTextViewText(R.id.notification_line_two, time);
        remoteViews.setImageViewResource(R.id.notification_expanded_play,
                playing ? R.drawable.iconopausa : R.drawable.botonplay
        );
        remoteViews.setImageViewBitmap(R.id.notification_image, image);
        remoteViews.setOnClickPendingIntent(R.id.notification_expanded_play, playPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_expanded_close, pendingCloseIntent);


        return remoteViews;
    }

    /**
     * Same as the expanded builder but on the compact layout, whose play button has its own view
     * id.
     */
    private static RemoteViews buildRemoteView(
            Context context,
            Bitmap image,
            String title,
            String time,
            boolean playing,
            PendingIntent playPendingIntent,
            PendingIntent pendingCloseIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification);
        remoteViews.setTextViewText(R.id.notification_line_one, title);
        remoteViews.setTextViewText(R.id.notification_line_two, time);
        remoteViews.setImageViewResource(R.id.notification_play,
                playing ? R.drawable.iconopausa : R.drawable.botonplay
        );
        remoteViews.setImageViewBitmap(R.id.notification_image, image);
        remoteViews.setOnClickPendingIntent(R.id.notification_play, playPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.notification_expanded_close, pendingCloseIntent);
        return remoteViews;
    }

    public static void cancelControlNotification(Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same constant id as showControlsNotification, so it removes exactly the
        // notification that method posted.
        notificationManager.cancel(NOTIFICATION_ID);
    }

}
