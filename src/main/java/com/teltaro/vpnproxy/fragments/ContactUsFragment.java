/*
 * Shows the "contact_email" address from the app data, and on tap opens an e-mail app addressed to
 * it through a mailto: link.
 */
package com.teltaro.vpnproxy.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltaro.vpnproxy.network.NetworkUtils;
import com.teltaro.vpnproxy.utils.AppConfigs;

public class ContactUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The address is read once, when the view is built, and the click handler uses this same
        // value.
        String email = AppConfigs.APP_DATA.optString("contact_email");
        TextView contactUsText = new TextView(requireContext());
        contactUsText.setPadding(48, 48, 48, 48);
        contactUsText.setText("Write to us: " + email);
        contactUsText.setOnClickListener(view -> {
            try {
                // ACTION_SENDTO with mailto: matches only e-mail apps; without one, startActivity
                // throws and a toast explains the problem.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "No e-mail app found.", e.toString());
            }
        });
        return contactUsText;
    }
}
