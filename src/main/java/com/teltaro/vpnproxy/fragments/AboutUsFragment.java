/*
 * Shows the about text from string resources in a single padded TextView built in code rather than
 * an inflated layout.
 */
package com.teltaro.vpnproxy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltaro.vpnproxy.R;

public class AboutUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView aboutUsText = new TextView(requireContext());
        // The padding is given in pixels, not dp.
        aboutUsText.setPadding(48, 48, 48, 48);
        aboutUsText.setText(R.string.about_us_text);
        return aboutUsText;
    }
}
