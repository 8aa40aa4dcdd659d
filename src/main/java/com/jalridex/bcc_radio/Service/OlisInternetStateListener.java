/*
 * Listens for connectivity broadcasts and mutes or resumes the radio service held by MainActivity.
 * onReceive classifies the active network with getConnectivityStatus and stores the result in the
 * shared static TYPE. It then calls rePlay for Wi-Fi or mobile and stop when there is no
 * connection.
 */
package com.jalridex.bcc_radio.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalridex.bcc_radio.MainActivity;

/**
 * 網路廣播接收器
 */
public class OlisInternetStateListener extends BroadcastReceiver {

    /**
     * Public and static, overwritten on each broadcast, so readers see the last classified state,
     * starting at TYPE_NOT_CONNECTED.
     */
    public static int TYPE = 0;
    public static final int TYPE_NOT_CONNECTED     = 0; // 無網路
    public static final int TYPE_WIFI              = 1; // wifi
    public static final int TYPE_MOBILE            = 2; // 網路連線

    @Override
    public void onReceive(Context context, Intent intent) {
        //接收廣播

            try{
            if (context != null) {

                TYPE = getConnectivityStatus(context);

                switch (TYPE) {
                    case TYPE_MOBILE:
                        rePlay();
                        break;
                    case TYPE_WIFI:
                        rePlay();
                        break;
                    case TYPE_NOT_CONNECTED:
                        stop();
                        break;
                }


            }
            }catch (Exception e){
            // Exceptions are only printed, so the receiver returns normally.
            e.printStackTrace();
            }

    }

    private static void stop(){

        // Both helpers do nothing while MainActivity has no service reference.
        if(MainActivity.mRadioService!=null)
            MainActivity.mRadioService.setMute();

    }

    private static void rePlay(){

        // Regaining a network unmutes only when MainActivity.isMute is false, so a radio the user
        // muted stays silent.
        if(MainActivity.mRadioService!=null&&!MainActivity.isMute)
            MainActivity.mRadioService.setUnMute();
    }

    /**
     * Returns TYPE_WIFI or TYPE_MOBILE only for a connected network of that kind. No active
     * network, a disconnected one, or any other transport type all fall through to
     * TYPE_NOT_CONNECTED.
     */
    private static int getConnectivityStatus(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (null != activeNetwork) {
            if (activeNetwork.isConnected()) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;


                if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;

            }

        }

        return TYPE_NOT_CONNECTED;
    }

}
