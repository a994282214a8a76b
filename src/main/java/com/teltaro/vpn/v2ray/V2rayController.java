/*
 * Gives the app's screens a static front for the VPN. StartV2ray and StopV2ray send a START or
 * STOP command to V2rayVpnService through startService intents, and the service then drives
 * V2rayCoreManager, whose static state getConnectionState reads back. The delay query runs
 * V2rayCoreManager's measurement on a new thread and posts the result to the main looper.
 */
package com.teltaro.vpn.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.teltaro.vpn.v2ray.core.V2rayCoreManager;
import com.teltaro.vpn.v2ray.core.V2rayVpnService;

import java.util.ArrayList;

public class V2rayController {

    public interface LatencyDelayListener {
        void OnResultReady(String delay);
    }

    public static V2rayCoreManager.CONNECTION_STATES getConnectionState() {
        return V2rayCoreManager.CONNECTION_STATE;
    }

    /**
     * The extras are read by V2rayVpnService.onStartCommand under these exact keys, and
     * blockedApps lists the package names to keep out of the VPN.
     */
    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApps) {
        context.startService(new Intent(context, V2rayVpnService.class)
                .putExtra("COMMAND", "START")
                .putExtra("REMARK", remark)
                .putExtra("CONFIG", config)
                .putStringArrayListExtra("BLOCKED_APPS", blockedApps));
    }

    public static void StopV2ray(Context context) {
        context.startService(new Intent(context, V2rayVpnService.class).putExtra("COMMAND", "STOP"));
    }

    /** Measures off the UI thread and answers on it: the delay in ms, or "-1" on failure. */
    public static void getConnectedV2rayServerDelay(Context context, LatencyDelayListener latencyDelayListener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String delay = String.valueOf(V2rayCoreManager.getConnectedV2rayServerDelay());
            handler.post(() -> latencyDelayListener.OnResultReady(delay));
        }).start();
    }
}
