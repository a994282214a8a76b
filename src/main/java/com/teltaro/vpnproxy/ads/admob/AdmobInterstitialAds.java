/*
 * Wraps the loading of one interstitial. The placement's token comes from AdsServicesWrapper and
 * the ad unit id from its "ad_unit_id" entry, and the listener learns whether an ad loaded. A
 * loaded ad is handed to the caller to show, and its dismissal later arrives as
 * onInterstitialAdShowDone.
 */
package com.teltaro.vpnproxy.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.teltaro.vpnproxy.ads.AdsServicesWrapper;

import org.json.JSONObject;

public class AdmobInterstitialAds {

    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }

    /** Loads the placement's interstitial; the listener is called on the UI thread, as callers may be off it. */
    public AdmobInterstitialAds(Context context, Activity activity, String placement, boolean isRewarded, InterstitialAdListener interstitialAdListener) {
        JSONObject token = AdsServicesWrapper.getToken(placement, isRewarded);
        activity.runOnUiThread(() -> {
            // With no token nothing is requested, and the listener is told that no ad loaded.
            if (token == null) {
                interstitialAdListener.onInterstitialAdLoaded(false, null);
                return;
            }
            InterstitialAd.load(context, token.optString("ad_unit_id"), new InterstitialAd.LoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    // The dismissal hook is set before the listener gets the ad, so a show started
                    // inside onInterstitialAdLoaded already reports its dismissal.
                    interstitialAd.setOnDismissed(interstitialAdListener::onInterstitialAdShowDone);
                    interstitialAdListener.onInterstitialAdLoaded(true, interstitialAd);
                }

                @Override
                public void onAdFailedToLoad(String error) {
                    Log.e("AdmobInterstitialAds", placement + ": " + error);
                    interstitialAdListener.onInterstitialAdLoaded(false, null);
                }
            });
        });
    }
}
