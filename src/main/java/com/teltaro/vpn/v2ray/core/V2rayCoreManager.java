/*
 * Starts and stops the core and keeps its connection state in static fields, broadcasting each
 * change as a TELTARO_CONNECTION_INFO intent with the state and the connected time split into
 * hours, minutes and seconds. V2rayVpnService calls startCore and stopCore. While connected, a
 * one-second timer on the main looper counts seconds and rebroadcasts them, and it sends STOP
 * through V2rayController once the count reaches the limit in CONNECTION_LIMITATION_TIME.
 */
package com.teltaro.vpn.v2ray.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.teltaro.vpn.v2ray.V2rayController;

import v2raycore.V2rayCore;

public class V2rayCoreManager {

    public enum CONNECTION_STATES {V2RAY_CONNECTED, V2RAY_CONNECTING, V2RAY_DISCONNECTED}

    /** "HH:MM": how long a connection may last. */
    public static String CONNECTION_LIMITATION_TIME = "01:00";
    public static String CONNECTION_TEST_URL = "";
    public static CONNECTION_STATES CONNECTION_STATE = CONNECTION_STATES.V2RAY_DISCONNECTED;
    private static Context context;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int connectedSeconds;

    private static final Runnable secondTimer = new Runnable() {
        @Override
        public void run() {
            connectedSeconds++;
            // The limit must be a two-digit "HH:MM" string: "01:00" gives 1*3600 + 0*60 = 3600 s,
            // so the tick that brings the count to 3600 stops the connection, and a shorter string
            // makes substring throw.
            int limitSeconds = Integer.parseInt(CONNECTION_LIMITATION_TIME.substring(0, 2)) * 3600 + Integer.parseInt(CONNECTION_LIMITATION_TIME.substring(3, 5)) * 60;
            if (connectedSeconds >= limitSeconds) {
                // The method returns without reposting, so this tick is the timer's last.
                V2rayController.StopV2ray(context);
                return;
            }
            sendConnectionInfo();
            handler.postDelayed(this, 1000);
        }
    };

    public static void startCore(Context serviceContext, String config) {
        // Both entry points set the context before any broadcast, because sendConnectionInfo uses
        // it, and the application context outlives the service.
        context = serviceContext.getApplicationContext();
        setState(CONNECTION_STATES.V2RAY_CONNECTING);
        if (!V2rayCore.start(config)) {
            stopCore(serviceContext);
            return;
        }
        connectedSeconds = 0;
        setState(CONNECTION_STATES.V2RAY_CONNECTED);
        handler.postDelayed(secondTimer, 1000);
    }

    public static void stopCore(Context serviceContext) {
        context = serviceContext.getApplicationContext();
        // The timer is removed first so that no tick counts or broadcasts after the core stops.
        handler.removeCallbacks(secondTimer);
        V2rayCore.stop();
        setState(CONNECTION_STATES.V2RAY_DISCONNECTED);
    }

    /** The time of a fetch of the connection-test URL through the core, in ms, or -1. */
    public static long getConnectedV2rayServerDelay() {
        return V2rayCore.measureDelay(CONNECTION_TEST_URL);
    }

    private static void setState(CONNECTION_STATES state) {
        CONNECTION_STATE = state;
        sendConnectionInfo();
    }

    private static void sendConnectionInfo() {
        // For example, 3725 connected seconds are broadcast as 1 hour, 2 minutes and 5 seconds.
        context.sendBroadcast(new Intent("TELTARO_CONNECTION_INFO")
                .putExtra("STATE", CONNECTION_STATE)
                .putExtra("HOURS", connectedSeconds / 3600)
                .putExtra("MINUTES", connectedSeconds / 60 % 60)
                .putExtra("SECONDS", connectedSeconds % 60));
    }
}
