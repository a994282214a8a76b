/*
 * Tells the user the connection time limit, and when they press OK, loads the placement's
 * interstitial through AdmobInterstitialAds. connectionTimeListener.onDone runs after the ad is
 * dismissed, or at once when no ad loads.
 */
package com.teltaro.vpnproxy.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.teltaro.vpn.v2ray.core.V2rayCoreManager;
import com.teltaro.vpnproxy.ads.admob.AdmobInterstitialAds;

public class ConnectionTimeDialog {

    public interface ConnectionTimeListener {
        void onDone();
    }

    /** Type 0 plays the "boost_speed_ads" interstitial, type 1 "full_add_time_reward". */
    public ConnectionTimeDialog(Activity activity, int type, ConnectionTimeListener connectionTimeListener) {
        // Any type other than 0 picks the reward placement.
        String placement = type == 0 ? "boost_speed_ads" : "full_add_time_reward";
        new AlertDialog.Builder(activity)
                .setMessage("Your connection time is " + V2rayCoreManager.CONNECTION_LIMITATION_TIME + " (HH:MM).")
                .setPositiveButton("OK", (dialog, which) -> new AdmobInterstitialAds(activity, activity, placement, false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                        // The ad is shown on the activity, and its dismissal comes back through
                        // onInterstitialAdShowDone below.
                        if (isAdLoaded)
                            interstitialAd.show(activity);
                        else
                            connectionTimeListener.onDone();
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        connectionTimeListener.onDone();
                    }
                }))
                .show();
    }
}
