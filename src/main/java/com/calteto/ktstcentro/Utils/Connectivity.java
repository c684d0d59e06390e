/*
 * Checks whether the device has an active network through the Android connectivity service, and
 * separately keeps a static flag that any caller can set and read without an instance.
 */
package com.calteto.ktstcentro.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {
    public Context mContext;
    private static boolean isAlive;

    public Connectivity(Context context) {
        this.mContext = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null result means no active network, and a connection still being set up already
        // counts as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public static boolean getIsAlive() {
        return isAlive;
    }

    public static void setIsAlive(boolean isAlive) {
        Connectivity.isAlive = isAlive;
    }

}
