package com.teltaro.vpnproxy.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.teltaro.vpnproxy.R;
import com.teltaro.vpnproxy.network.NetworkUtils;

public class GoogleReviewDialog {

    /** Asks to rate the app once; the answer is remembered, whatever it is. */
    public GoogleReviewDialog(Context context, Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences("review", Context.MODE_PRIVATE);
        if (preferences.getBoolean("asked", false))
            return;
        // The flag is saved before the dialog appears, so closing it with Back, Later or Rate all
        // count as asked.
        preferences.edit().putBoolean("asked", true).apply();
        new AlertDialog.Builder(activity)
                .setMessage("Do you like " + context.getString(R.string.app_name) + "? Please rate us.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    } catch (Exception e) {
                        NetworkUtils.showToastError(activity, "Can`t load at this moments.", e.toString());
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}
