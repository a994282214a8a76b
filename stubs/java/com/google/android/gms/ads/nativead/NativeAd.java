/* Stand-in for AdMob's native ad, an ad service that is not rebuilt here: none is ever filled. */
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract String getHeadline();
}
