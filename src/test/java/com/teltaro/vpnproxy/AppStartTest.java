/*
 * Checks the first home screen. After the server flag image has downloaded, it expects the first
 * server's name, an OFF status, a hidden timer and a closed drawer.
 */
package com.teltaro.vpnproxy;

import static org.junit.Assert.*;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.teltaro.vpnproxy.fragments.HomeFragment;

import org.junit.Test;

/** The start: opens the app and prints what the home screen shows. */
public class AppStartTest extends AndroidHost {

    @Test
    public void homeScreen() throws InterruptedException {
        start();
        ImageView flag = activity.findViewById(R.id.fh_iv_server_flag);
        // The flag is loaded on a background thread, so the test polls until a bitmap is set.
        waitFor(() -> flag.getDrawable() instanceof BitmapDrawable);
        System.out.println("Home screen: server " + text(R.id.fh_tv_server_name) + " (flag loaded), status "
                + text(R.id.fh_tv_status) + " / " + text(R.id.fh_tv_status_sub));
        // This is the server AppConfigs selects at start, index 0 of the list.
        assertEquals("Local 1", text(R.id.fh_tv_server_name));
        assertEquals("OFF", text(R.id.fh_tv_status));
        assertEquals("Tap to Change", text(R.id.fh_tv_status_sub));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.timer_layout).getVisibility());
        assertFalse(HomeFragment.drawer.isDrawerOpen(Gravity.LEFT));
    }
}
