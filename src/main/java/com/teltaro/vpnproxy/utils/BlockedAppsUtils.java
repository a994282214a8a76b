/*
 * Holds the remotely blocked package list, which AppConfigs clears and refills in place.
 */
package com.teltaro.vpnproxy.utils;

import java.util.ArrayList;

public class BlockedAppsUtils {

    public static final ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();
}
