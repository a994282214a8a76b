/*
 * Reads the bundled JSON app data and spreads it into static fields used elsewhere. These are the
 * server list and the first selected server, the saved auto-select choice, the remotely blocked
 * apps, the update link, the connection limit and the delay-test URL. A missing required key
 * throws JSONException and leaves the fields after it unchanged.
 */
package com.teltaro.vpnproxy.utils;

import android.content.Context;

import com.teltaro.vpn.v2ray.core.V2rayCoreManager;
import com.teltaro.vpnproxy.R;
import com.teltaro.vpnproxy.dialogs.UpdateDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Scanner;

public class AppConfigs {

    public static String USER_COUNTRY = "";
    public static JSONObject APP_DATA;

    /** Loads the bundled app data (res/raw/app_data.json) and fills the fields that use it. */
    public static void LoadAppData(Context context) throws Exception {
        USER_COUNTRY = Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
        // The "\\A" delimiter makes the whole stream a single token, so next() returns the entire
        // file.
        APP_DATA = new JSONObject(new Scanner(context.getResources().openRawResource(R.raw.app_data), "UTF-8").useDelimiter("\\A").next());
        ServersUtils.SERVERS_LIST = APP_DATA.getJSONArray("servers");
        ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.getJSONObject(0);
        ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("AUTO_SELECT_SERVER_ON_TIMEOUT", true);
        JSONArray remoteBlockedApps = APP_DATA.getJSONArray("remote_blocked_apps");
        // The list is cleared first so that a second load, as on each onCreate, does not duplicate
        // entries.
        BlockedAppsUtils.REMOTE_BLOCKED_APPS.clear();
        for (int i = 0; i < remoteBlockedApps.length(); i++)
            BlockedAppsUtils.REMOTE_BLOCKED_APPS.add(remoteBlockedApps.getString(i));
        UpdateDialog.UPDATE_LINK = APP_DATA.getString("update_link");
        V2rayCoreManager.CONNECTION_LIMITATION_TIME = APP_DATA.getString("connection_limit");
        V2rayCoreManager.CONNECTION_TEST_URL = APP_DATA.getString("connection_test_url");
    }
}
