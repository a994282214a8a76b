/*
 * Gives tests a running MainActivity under Robolectric and does the platform work the tests need.
 * idle turns each service start the app requested into a command on one V2rayVpnService and runs
 * the main looper. waitFor polls a condition while background threads finish, and small helpers
 * tap views, read texts and find screens by tag. Each test ends by sending STOP.
 */
package com.teltaro.vpnproxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.teltaro.vpn.v2ray.V2rayController;
import com.teltaro.vpn.v2ray.core.V2rayVpnService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Starts the app under Robolectric and plays Android's part: it runs the services that the app starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AndroidHost {

    protected MainActivity activity;
    protected final ArrayList<Intent> serviceIntents = new ArrayList<>();
    private ServiceController<V2rayVpnService> service;

    protected void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * It runs three rounds because a command or a looper task can start another service or post
     * more work, as when a broadcast leads to STOP.
     */
    protected void idle() {
        for (int i = 0; i < 3; i++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                serviceIntents.add(intent);
                // One service instance handles every command, so the interface field set by START
                // is still there for STOP.
                if (service == null)
                    service = Robolectric.buildService(V2rayVpnService.class, intent).create();
                service.withIntent(intent).startCommand(0, i);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Idles while background threads work, until the condition holds (at most 15 s). */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 polls of 50 ms give the 15 s limit, and the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected View screen(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the connection button, the VPN consent given, until "Connected". */
    protected void connect() throws InterruptedException {
        // A null prepare result means consent was already given, so the tap goes straight to
        // connecting.
        ShadowVpnService.setPrepareResult(null);
        click(R.id.fh_iv_connection);
        waitFor(() -> text(R.id.fh_tv_status).equals("Connected"));
    }

    @After
    public void stopConnection() {
        if (activity != null) {
            V2rayController.StopV2ray(activity);
            idle();
        }
    }
}
