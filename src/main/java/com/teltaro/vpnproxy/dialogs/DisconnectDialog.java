/*
 * Asks for confirmation before the VPN is stopped. Only the Disconnect button calls the listener,
 * and Cancel just closes the dialog, which is shown as soon as the object is built.
 */
package com.teltaro.vpnproxy.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

public class DisconnectDialog {

    public interface DisconnectListener {
        void onDisconnect();
    }

    public DisconnectDialog(Activity activity, DisconnectListener disconnectListener) {
        new AlertDialog.Builder(activity)
                .setMessage("Do you want to stop the VPN connection?")
                .setPositiveButton("Disconnect", (dialog, which) -> disconnectListener.onDisconnect())
                .setNegativeButton("Cancel", null)
                .show();
    }
}
