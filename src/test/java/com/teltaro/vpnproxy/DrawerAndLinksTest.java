/*
 * Clicks the home screen's buttons and drawer entries and checks what each one starts: share
 * intents that carry the download text, the store and privacy-policy links, the about and contact
 * screens, and whether the drawer is open or closed. Each link check reads the next intent
 * recorded by the Robolectric activity shadow, so every assertion uses up one started intent, in
 * order. A separate test runs under a Persian-Iran configuration to check the localized timer
 * label.
 */
package com.teltaro.vpnproxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.widget.TextView;

import com.teltaro.vpnproxy.fragments.HomeFragment;
import com.teltaro.vpnproxy.utils.AppConfigs;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Share, rate, privacy policy, the drawer, about and contact, the Persian label. */
public class DrawerAndLinksTest extends AndroidHost {

    /**
     * Takes the oldest started intent that has not been read yet, or null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean drawerOpenAfterClick(int id) {
        click(id);
        // The drawer slides by animation, so 60 rounds of computeScroll plus a 16 ms looper step,
        // about 0.96 s in all, bring it to rest before its state is read.
        for (int i = 0; i < 60; i++) {
            HomeFragment.drawer.computeScroll();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return HomeFragment.drawer.isDrawerOpen(Gravity.LEFT);
    }

    @Test
    public void shareRateAndPrivacyPolicy() {
        start();
        // Both the home share button and the drawer share entry must build the same ACTION_SEND
        // text.
        for (int id : new int[]{R.id.fh_ib_share, R.id.cnl_ll_share}) {
            click(id);
            Intent share = nextStarted();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("Download VPN Proxy : http://localhost:18080/vpnproxy.apk", share.getStringExtra(Intent.EXTRA_TEXT));
        }
        click(R.id.cnl_ll_rate_us);
        assertEquals("market://details?id=com.teltaro.vpnproxy", nextStarted().getDataString());
        click(R.id.cnl_ll_privacy_policies);
        assertEquals("http://localhost:18080/privacy.html", nextStarted().getDataString());
        // Without the privacy_policies_url entry, the same drawer entry shows a toast and starts
        // nothing.
        AppConfigs.APP_DATA.remove("privacy_policies_url");
        click(R.id.cnl_ll_privacy_policies);
        assertEquals("Can`t load at this moments.", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void drawerOpensAndCloses() {
        start();
        assertTrue(drawerOpenAfterClick(R.id.fh_ib_drawer));
        // The drawer button toggles, so a second click closes the drawer that the first click
        // opened.
        assertFalse(drawerOpenAfterClick(R.id.fh_ib_drawer));
        assertTrue(drawerOpenAfterClick(R.id.fh_ib_drawer));
        assertFalse(drawerOpenAfterClick(R.id.cnl_iv_close));
        // Under the default locale the timer label reads in English.
        assertEquals("Connection limit", text(R.id.fh_tv_timer_end));
    }

    @Test
    public void aboutAndContactScreens() {
        start();
        click(R.id.cnl_ll_about_us);
        assertEquals(activity.getString(R.string.about_us_text), ((TextView) screen("AboutUsFragment")).getText().toString());
        // Back leaves the about screen and returns to the visible home fragment.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.FRAGMENT_NAME).isVisible());
        click(R.id.cnl_ll_contact_us);
        TextView contact = (TextView) screen("ContactUsFragment");
        assertTrue(contact.getText().toString().endsWith("support@example.com"));
        // Clicking the contact text opens a mailto link to the address that the text ends with.
        contact.performClick();
        assertEquals("mailto:support@example.com", nextStarted().getDataString());
    }

    @Test
    @Config(qualifiers = "fa-rIR")
    public void persianTimerLabelInIran() {
        start();
        assertEquals("محدودیت اتصال", text(R.id.fh_tv_timer_end));
    }
}
