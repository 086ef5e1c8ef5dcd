package com.tt.inovanex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * 0 when no network is connected, otherwise 1 for wifi and 2 for any other kind.
     */
    public static int getConnectivityStatusInt(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both count as 0.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return 0;
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
