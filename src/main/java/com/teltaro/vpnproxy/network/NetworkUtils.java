/*
 * Holds two small helpers: a check for an active, connected network, and an error report that logs
 * the detail but shows the user only a short toast.
 */
package com.teltaro.vpnproxy.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        // With no active network the info is null, which counts as not connected.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToastError(Activity activity, String message, String error) {
        Log.e("NetworkUtils", error);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
