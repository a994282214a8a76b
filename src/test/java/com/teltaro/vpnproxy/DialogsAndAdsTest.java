/*
 * Drives the main activity through the host's start and connect helpers and checks three pieces of
 * UI by what they visibly do: the connection-time alert shows once and closes on its positive
 * button, the review prompt opens the store link and does not come back on a later start, and the
 * house banner loads a bitmap, opens its link and hides when its config entry is gone.
 */
package com.teltaro.vpnproxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.teltaro.vpnproxy.ads.custom.CustomBanner;
import com.teltaro.vpnproxy.utils.AppConfigs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The dialogs: connection time, review, the house banner. */
public class DialogsAndAdsTest extends AndroidHost {

    @Test
    public void connectionTimeDialogShowsOnceAndCloses() throws Exception {
        start();
        connect();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your connection time is 01:30 (HH:MM).", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Still the same dialog two seconds later, so closing it did not bring up a second alert.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void reviewDialogOnFirstStartOnly() {
        start();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.teltaro.vpnproxy", shadowOf(activity).getNextStartedActivity().getDataString());
        start();
        // After a second start the latest dialog is still the first review prompt, which shows the
        // prompt was not raised again.
        assertSame(review, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void customBannerShowsImageAndOpensLink() throws Exception {
        start();
        ImageView banner = activity.findViewById(R.id.fh_custom_banner_ads);
        // The image arrives asynchronously, so the click is only tried once a bitmap drawable is
        // in place.
        waitFor(() -> banner.getDrawable() instanceof BitmapDrawable);
        banner.performClick();
        assertEquals("http://localhost:18080/", shadowOf(activity).getNextStartedActivity().getDataString());
        AppConfigs.APP_DATA.remove("custom_banner");
        // With the custom_banner entry removed, a fresh CustomBanner built on the same view must
        // hide it.
        new CustomBanner(activity, banner);
        assertEquals(View.GONE, banner.getVisibility());
    }
}
