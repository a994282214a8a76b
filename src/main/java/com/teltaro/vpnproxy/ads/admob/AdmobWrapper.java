package com.teltaro.vpnproxy.ads.admob;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdmobWrapper {

    /** Set only when the ad service fills an ad, which the stand-in in stubs/ never does. */
    public static InterstitialAd interstitialAdBFC;
    public static AdmobNativeAds admobNativeAds;
    public static NativeAd nativeAds;
}
