package com.google.android.gms.ads.nativead;

/** Stand-in for AdMob's native ad, an ad service that is not rebuilt here: none is ever filled. */
public abstract class NativeAd {

    public abstract String getHeadline();
}
