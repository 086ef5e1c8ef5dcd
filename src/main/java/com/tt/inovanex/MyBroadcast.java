package com.tt.inovanex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Receives the buttons of the controls notification and hands them on to the open screen as the
 * local broadcasts "PLAY" and "CLOSE".
 */
public class MyBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant's equals is called, so an intent without an action matches neither branch.
        // Local broadcasts reach only receivers in this process.
        if (HomeActivity.NOTIFICATION_INTENT_PLAY_PAUSE.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("PLAY"));
        } else if (HomeActivity.NOTIFICATION_INTENT_CLOSE.equals(intent.getAction())) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("CLOSE"));
        }
    }
}
