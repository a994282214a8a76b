/*
 * Lets screens ask their host activity to swap the visible fragment.
 */
package com.teltaro.vpnproxy.interfaces;

import androidx.fragment.app.Fragment;

public interface ChangeFragmentListener {
    void changeFragment(Fragment from, Fragment to, String tag, boolean isFirstFragment);
}
