/*
 * Builds a settings screen in code. A switch controls the automatic server change on timeout and
 * is saved both in ServersUtils and in the "settings" preferences that AppConfigs reads at start.
 * Below it, a checklist of installed apps saves its checked entries in the "blockedAppList"
 * preferences. The checklist is restored from the saved values each time the view is built, and it
 * is rewritten in full after every tap.
 */
package com.teltaro.vpnproxy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.teltaro.vpnproxy.utils.ServersUtils;

import java.util.ArrayList;
import java.util.Collection;

public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout settingsView = new LinearLayout(context);
        settingsView.setOrientation(LinearLayout.VERTICAL);

        Switch autoSelectSwitch = new Switch(context);
        autoSelectSwitch.setText("Select another server when one does not answer");
        autoSelectSwitch.setChecked(ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT);
        autoSelectSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // The static field takes effect now, and the preference keeps the choice for the next
            // start.
            ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT = isChecked;
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("AUTO_SELECT_SERVER_ON_TIMEOUT", isChecked).apply();
        });
        settingsView.addView(autoSelectSwitch);

        // The installed apps; the checked ones are kept out of the VPN.
        PackageManager packageManager = context.getPackageManager();
        ArrayList<String> packages = new ArrayList<>(), labels = new ArrayList<>();
        for (ApplicationInfo app : packageManager.getInstalledApplications(0))
            if (!app.packageName.equals(context.getPackageName())) {
                packages.add(app.packageName);
                labels.add(String.valueOf(packageManager.getApplicationLabel(app)));
            }
        SharedPreferences blockedAppsPrefs = context.getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
        // Only the saved values, which are package names, matter here; the keys are ignored when
        // the checks are restored.
        Collection<?> blockedApps = blockedAppsPrefs.getAll().values();
        ListView appsList = new ListView(context);
        appsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appsList.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, labels));
        // Row i shows labels[i] and stands for packages[i], because both lists grow together.
        for (int i = 0; i < packages.size(); i++)
            appsList.setItemChecked(i, blockedApps.contains(packages.get(i)));
        appsList.setOnItemClickListener((parent, view, position, id) -> {
            // Saved under the keys "0" to size-1, the way HomeFragment reads them.
            SharedPreferences.Editor editor = blockedAppsPrefs.edit().clear();
            int key = 0;
            for (int i = 0; i < packages.size(); i++)
                if (appsList.isItemChecked(i))
                    editor.putString(String.valueOf(key++), packages.get(i));
            editor.apply();
        });
        settingsView.addView(appsList);
        return settingsView;
    }
}
