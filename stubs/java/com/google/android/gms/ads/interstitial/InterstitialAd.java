/* Stand-in for AdMob's interstitial ad, an ad service that is not rebuilt here: it never fills an ad. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

public abstract class InterstitialAd {

    public interface LoadCallback {
        void onAdLoaded(InterstitialAd interstitialAd);

        void onAdFailedToLoad(String error);
    }

    public static void load(Context context, String adUnitId, LoadCallback loadCallback) {
        loadCallback.onAdFailedToLoad("no fill for " + adUnitId);
    }

    public abstract void setOnDismissed(Runnable onDismissed);

    public abstract void show(Activity activity);
}
