/*
 * Runs the VPN service itself. A START command builds and establishes an interface that routes all
 * IPv4 traffic, keeps the listed apps out of it and then starts the core with the intent's config.
 * Any other command stops the core, closes the interface and stops the service. The interface is
 * kept in a field between the two commands.
 */
package com.teltaro.vpn.v2ray.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.net.InetAddress;

public class V2rayVpnService extends VpnService {

    private ParcelFileDescriptor vpnInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("START".equals(intent.getStringExtra("COMMAND"))) {
            try {
                Builder builder = new Builder().setSession(intent.getStringExtra("REMARK"))
                        .addAddress(InetAddress.getByName("10.26.26.1"), 30)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0);
                // Each package is added on its own, so a package that is not installed is only
                // logged and the rest still bypass the VPN.
                for (String app : intent.getStringArrayListExtra("BLOCKED_APPS"))
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (Exception e) {
                        Log.e("V2rayVpnService", app + ": " + e);
                    }
                vpnInterface = builder.establish();
            } catch (Exception e) {
                Log.e("V2rayVpnService", e.toString());
            }
            V2rayCoreManager.startCore(this, intent.getStringExtra("CONFIG"));
        } else {
            V2rayCoreManager.stopCore(this);
            try {
                if (vpnInterface != null)
                    vpnInterface.close();
            } catch (Exception ignored) {
            }
            vpnInterface = null;
            stopSelf();
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }
}
