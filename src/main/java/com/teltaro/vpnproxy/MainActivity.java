/*
 * Hosts the screens in one container. It loads the bundled app data first and then shows
 * HomeFragment; later screens arrive through changeFragment, which screens reach through
 * ChangeFragmentListener.
 */
package com.teltaro.vpnproxy;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teltaro.vpnproxy.fragments.HomeFragment;
import com.teltaro.vpnproxy.interfaces.ChangeFragmentListener;
import com.teltaro.vpnproxy.utils.AppConfigs;

public class MainActivity extends AppCompatActivity implements ChangeFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The app data is loaded before the layout, whose fragments read AppConfigs, and a
            // failure here is only logged.
            AppConfigs.LoadAppData(this);
        } catch (Exception e) {
            Log.e("AppConfigs", e.toString());
        }
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the fragments itself, so adding HomeFragment
        // again would duplicate it.
        if (savedInstanceState == null)
            changeFragment(null, new HomeFragment(), HomeFragment.FRAGMENT_NAME, true);
    }

    @Override
    public void changeFragment(Fragment from, Fragment to, String tag, boolean isFirstFragment) {
        // Hides instead of replacing, so HomeFragment keeps its view and its one receiver.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Popping the back stack reverses both steps and shows the hidden screen again.
        if (from != null)
            transaction.hide(from);
        transaction.add(R.id.main_fragment_container, to, tag);
        // Every screen but the first goes on the back stack, so Back returns home.
        if (!isFirstFragment)
            transaction.addToBackStack(tag);
        transaction.commit();
    }
}
