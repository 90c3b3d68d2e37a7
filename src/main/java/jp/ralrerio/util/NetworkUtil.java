/*
 * Reports whether the active network is connected, through the ConnectivityManager of the
 * application instance.
 */
package jp.ralrerio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.ralrerio.app.SharedApplication;

public class NetworkUtil {

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) SharedApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return info != null && info.isConnected();
    }
}
