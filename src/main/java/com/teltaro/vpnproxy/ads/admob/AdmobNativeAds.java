/*
 * Fills an ad holder with a single TextView showing the native ad's headline. The holder's earlier
 * children are removed first, so repeated calls do not stack views.
 */
package com.teltaro.vpnproxy.ads.admob;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdmobNativeAds {

    public static void populateUnifiedNativeAdView(Activity activity, NativeAd nativeAd, ViewGroup holder) {
        TextView headline = new TextView(activity);
        headline.setText(nativeAd.getHeadline());
        holder.removeAllViews();
        holder.addView(headline);
    }
}
