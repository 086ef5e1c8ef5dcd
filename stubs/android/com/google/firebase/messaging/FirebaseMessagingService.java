/*
 * Stand-in for Firebase Cloud Messaging's service, a push service that needs Google's servers and
 * Play services: each intent delivered to it (action com.google.firebase.MESSAGING_EVENT) reaches
 * onMessageReceived as a RemoteMessage whose data are the intent's extras.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called here at once, on this thread; Firebase's uses a worker thread.
        if (intent != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
