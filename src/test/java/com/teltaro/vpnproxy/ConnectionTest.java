/*
 * Drives the home screen's connection button through the VPN consent, a missing network, a failing
 * server, the time limit, a confirmed and a cancelled disconnect, and a cancel while connecting.
 * Each test checks the status text, and most also check whether loopback port 10808 accepts a
 * connection.
 */
package com.teltaro.vpnproxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.teltaro.vpn.v2ray.core.V2rayCoreManager;
import com.teltaro.vpnproxy.utils.CryptoUtils;
import com.teltaro.vpnproxy.utils.ServersUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

/** Connect, no network, failed server, remaining time, disconnect, cancel. */
public class ConnectionTest extends AndroidHost {

    private void assertOffAndCoreStopped() {
        assertEquals("OFF", text(R.id.fh_tv_status));
        // This check takes a refused connection to loopback port 10808 as the core being stopped.
        assertThrows(Exception.class, () -> new Socket(InetAddress.getLoopbackAddress(), 10808).close());
    }

    private void confirm(int button) {
        // Taps a button of the most recent dialog, then idles so that its result, such as a STOP,
        // is run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void connectAsksConsentThenRunsSelectedServer() throws Exception {
        start();
        click(R.id.fh_iv_connection);
        // The first tap asks for VPN consent, and the same request intent is answered twice: first
        // refused, then granted.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
        click(R.id.fh_iv_connection);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals("Permission granted please click again on connection button", ShadowToast.getTextOfLatestToast());
        // Granting consent alone does not connect; a further tap is needed.
        assertOffAndCoreStopped();

        connect();
        Intent started = serviceIntents.get(serviceIntents.size() - 1);
        // The started command must carry the first server's config, decoded from Base64.
        assertEquals(CryptoUtils.Base64Decode(ServersUtils.SERVERS_LIST.getJSONObject(0).getString("vpn_server_config")), started.getStringExtra("CONFIG"));
        assertEquals(List.of("com.example.banking"), started.getStringArrayListExtra("BLOCKED_APPS"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.timer_layout).getVisibility());
        new Socket(InetAddress.getLoopbackAddress(), 10808).close();
    }

    @Test
    public void noNetworkStaysOff() {
        start();
        // With no active network info, NetworkUtils.isNetworkConnected returns false, and the tap
        // must only show a toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        click(R.id.fh_iv_connection);
        assertEquals("no internet access", ShadowToast.getTextOfLatestToast());
        assertOffAndCoreStopped();
    }

    @Test
    public void failedServerSelectsNextAndReconnects() throws Exception {
        start();
        // Server index 2 is expected to fail. The test waits for the toast, lets 1.2 s of looper
        // time pass for the retry, and expects to connect on the first server.
        ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.getJSONObject(2);
        ShadowVpnService.setPrepareResult(null);
        click(R.id.fh_iv_connection);
        waitFor(() -> "Finding Another Server...".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
        waitFor(() -> text(R.id.fh_tv_status).equals("Connected"));
        assertEquals("Local 1", text(R.id.fh_tv_server_name));
    }

    @Test
    public void timerShowsRemainingTimeAndStopsAtLimit() throws Exception {
        start();
        connect();
        // This runs 61 one-second ticks. The limit is then cut to "00:02", which is 120 s, so 59
        // more ticks reach it and the timer sends STOP, which idle runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("01:28:58", text(R.id.tv_connect_time_hour) + ":" + text(R.id.tv_connect_time_min) + ":" + text(R.id.tv_connect_time_sec));
        V2rayCoreManager.CONNECTION_LIMITATION_TIME = "00:02";
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(59));
        idle();
        assertOffAndCoreStopped();
    }

    @Test
    public void disconnectAsksThenStops() throws Exception {
        start();
        connect();
        // A tap while connected opens the disconnect dialog; Cancel leaves the connection up, and
        // Disconnect stops it.
        click(R.id.fh_iv_connection);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Connected", text(R.id.fh_tv_status));
        click(R.id.fh_iv_connection);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertOffAndCoreStopped();
    }

    @Test
    public void cancelWhileConnectingTearsDownLateConnection() {
        start();
        ShadowVpnService.setPrepareResult(null);
        // Two taps with no idling in between: the second lands while connecting and is confirmed
        // as a disconnect.
        activity.findViewById(R.id.fh_iv_connection).performClick();
        activity.findViewById(R.id.fh_iv_connection).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertOffAndCoreStopped();
        // A connected broadcast arriving after the cancel must be answered with STOP and leave the
        // status OFF; the list is cleared so that index 0 is that STOP.
        serviceIntents.clear();
        activity.sendBroadcast(new Intent("TELTARO_CONNECTION_INFO").putExtra("STATE", V2rayCoreManager.CONNECTION_STATES.V2RAY_CONNECTED));
        idle();
        assertEquals("STOP", serviceIntents.get(0).getStringExtra("COMMAND"));
        assertEquals("OFF", text(R.id.fh_tv_status));
    }
}
