/*
 * Builds the house banner from the app data's "custom_banner" entry. The image at its "image" URL
 * is downloaded into the holder, and a tap opens its "link" with ACTION_VIEW.
 */
package com.teltaro.vpnproxy.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.teltaro.vpnproxy.network.HttpRequestWrapper;
import com.teltaro.vpnproxy.network.NetworkUtils;
import com.teltaro.vpnproxy.utils.AppConfigs;

import org.json.JSONObject;

public class CustomBanner {

    /** Shows the app data's house banner and opens its link on tap; hides the holder when there is none. */
    public CustomBanner(Activity activity, View holder) {
        JSONObject banner = AppConfigs.APP_DATA.optJSONObject("custom_banner");
        if (banner == null) {
            holder.setVisibility(View.GONE);
            return;
        }
        // The holder must be an ImageView, and the image appears later, when the background
        // download finishes.
        HttpRequestWrapper.LoadImageFromURL(activity, banner.optString("image"), (ImageView) holder);
        holder.setOnClickListener(view -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.optString("link"))));
            } catch (Exception e) {
                // This runs when no app can open the link: the user sees a toast and the cause is
                // logged.
                NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
            }
        });
    }
}
