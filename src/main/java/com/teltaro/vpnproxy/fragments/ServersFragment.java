/*
 * Lists the servers by their "vpn_server_en_title" and makes the tapped one the selected server.
 * It then tells the static listener and returns to the previous screen.
 */
package com.teltaro.vpnproxy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.teltaro.vpnproxy.utils.ServersUtils;

import java.util.ArrayList;

public class ServersFragment extends Fragment {

    public interface ChangeServerListener {
        void onServerChanged();
    }

    /**
     * The listener is static, so it must be set before any row is tapped, and it outlives the
     * screen that set it.
     */
    private static ChangeServerListener changeServerListener;

    public static void setChangeServerListener(ChangeServerListener listener) {
        changeServerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < ServersUtils.SERVERS_LIST.length(); i++)
            titles.add(ServersUtils.SERVERS_LIST.optJSONObject(i).optString("vpn_server_en_title"));
        ListView serversList = new ListView(requireContext());
        serversList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        serversList.setOnItemClickListener((parent, view, position, id) -> {
            // Rows follow SERVERS_LIST order, so the position indexes the list directly. The
            // stored object is the list's own, which ChangeSelectedServer finds by identity.
            ServersUtils.SELECTED_SERVER = ServersUtils.SERVERS_LIST.optJSONObject(position);
            changeServerListener.onServerChanged();
            getParentFragmentManager().popBackStack();
        });
        return serversList;
    }
}
