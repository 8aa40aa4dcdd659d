/*
 * Tells whether the device has an active, connected network, using the ConnectivityManager fetched
 * once in the constructor.
 */
package com.jalridex.olislibrary_v3.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetTool {

    private final ConnectivityManager connectivityManager;

    public InternetTool(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True while any network is connected.
     */
    public boolean isInternetConnection() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the platform returns null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}
