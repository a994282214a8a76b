package com.teltaro.vpnproxy.ads;

import com.teltaro.vpnproxy.utils.AppConfigs;

import org.json.JSONObject;

public class AdsServicesWrapper {

    /** The placement's ad token from the app data, or null when it has none. */
    public static JSONObject getToken(String placement, boolean isRewarded) {
        JSONObject ads = AppConfigs.APP_DATA.optJSONObject("ads");
        return ads == null ? null : ads.optJSONObject(placement);
    }
}
