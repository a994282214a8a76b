/*
 * Exercises the server list and the settings screen from the home fragment, and checks the results
 * through the home labels, the static state in ServersUtils and the intents sent to the service.
 * Picking a row in the list returns to home showing that server's title. Picking a row while
 * connected also turns the status to OFF. Settings choices are made on one start, read back after
 * a second start, and then checked in the blocked-apps list of the last service intent.
 */
package com.teltaro.vpnproxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltaro.vpnproxy.fragments.HomeFragment;
import com.teltaro.vpnproxy.utils.ServersUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The server list and the settings. */
public class ServersAndSettingsTest extends AndroidHost {

    @Test
    public void pickedServerShowsAtHomeAndStopsLiveConnection() throws Exception {
        start();
        click(R.id.fh_ll_servers_list);
        ListView servers = (ListView) screen("ServersFragment");
        assertEquals("Silent", servers.getAdapter().getItem(2));
        // Position 1 is the second server, so the home label must read Local 2, while adapter item
        // 2 is Silent.
        servers.performItemClick(null, 1, 1);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(HomeFragment.FRAGMENT_NAME).isVisible());
        assertEquals("Local 2", text(R.id.fh_tv_server_name));

        connect();
        click(R.id.fh_ll_servers_list);
        // Picks the first ProgressDialog ever shown; it must not be showing before the new server
        // is chosen.
        ProgressDialog processDialog = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(processDialog.isShowing());
        ((ListView) screen("ServersFragment")).performItemClick(null, 0, 0);
        // 200 ms of looper time lets the switch away from the live connection settle before the
        // labels are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        idle();
        assertEquals("Local 1", text(R.id.fh_tv_server_name));
        assertEquals("OFF", text(R.id.fh_tv_status));
    }

    @Test
    public void serverWithoutFlagStillShowsItsName() throws Exception {
        start();
        // Appends a fourth entry that has only an English title and no flag field; it is reached
        // at position 3 below.
        ServersUtils.SERVERS_LIST.put(new JSONObject().put("vpn_server_en_title", "No Flag"));
        click(R.id.fh_ll_servers_list);
        ((ListView) screen("ServersFragment")).performItemClick(null, 3, 3);
        idle();
        assertEquals("No Flag", text(R.id.fh_tv_server_name));
    }

    @Test
    public void settingsKeepAutoSelectAndBlockedApps() throws Exception {
        // Installs two packages in Robolectric's package manager so the settings app list has rows
        // to click.
        for (String name : List.of("com.example.mail", "com.example.game")) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        start();
        click(R.id.fh_ib_settings);
        ViewGroup settings = (ViewGroup) screen("SettingsFragment");
        // The first child of the settings screen is clicked once, and the later check expects
        // auto-select to be off.
        settings.getChildAt(0).performClick();
        ListView apps = (ListView) settings.getChildAt(1);
        String second = (String) apps.getAdapter().getItem(1);
        // Row 0 is switched on, then row 1, then row 0 is switched off again, so only the second
        // row's package should stay blocked.
        apps.performItemClick(null, 0, 0);
        apps.performItemClick(null, 1, 1);
        apps.performItemClick(null, 0, 0);

        // A second start checks that the choices made above survive it.
        start();
        assertFalse(ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT);
        // Index 2 is the Silent server, and with auto-select off, connecting must keep it
        // selected.
        ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.getJSONObject(2);
        connect();
        assertEquals("Silent", ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
        // The last intent sent to the service lists the kept package first, followed by
        // com.example.banking.
        assertEquals(List.of(second, "com.example.banking"), serviceIntents.get(serviceIntents.size() - 1).getStringArrayListExtra("BLOCKED_APPS"));
    }
}
