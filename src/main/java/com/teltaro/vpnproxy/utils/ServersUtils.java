/*
 * Keeps the server list, the selected server and the auto-select setting as shared static state,
 * filled by AppConfigs.
 */
package com.teltaro.vpnproxy.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServersUtils {

    public static JSONArray SERVERS_LIST = new JSONArray();
    public static JSONObject SELECTED_SERVER;
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = true;

    /** Selects the server after the selected one, wrapping round to the first. */
    public static void ChangeSelectedServer() throws JSONException {
        int next = 0;
        for (int i = 0; i < SERVERS_LIST.length(); i++)
            if (SERVERS_LIST.getJSONObject(i) == SELECTED_SERVER)
                next = (i + 1) % SERVERS_LIST.length();
        SELECTED_SERVER = SERVERS_LIST.getJSONObject(next);
    }
}
