/*
 * Wraps a ProgressDialog with a fixed "Please wait..." message. Callers choose on each show
 * whether Back may dismiss it, and they dismiss it themselves.
 */
package com.teltaro.vpnproxy.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

public class ProcessDialog {

    private final ProgressDialog progressDialog;

    public ProcessDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
    }

    public void show(boolean cancelable) {
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
    }

    public void dismiss() {
        progressDialog.dismiss();
    }
}
