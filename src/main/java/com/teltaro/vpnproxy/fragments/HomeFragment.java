/*
 * Drives the app's main VPN screen: a single button that connects, cancels or disconnects a V2Ray
 * tunnel through V2rayController, plus server, share and drawer navigation. A tap on a
 * disconnected button goes through prepareConnection, which checks the network and the VPN
 * permission, and then startConnection, which hands the decoded server config and the blocked app
 * list to the core. Progress comes back as "TELTARO_CONNECTION_INFO" broadcasts. On each connected
 * broadcast a background thread runs testConnection, which can switch server and reconnect, and
 * then loadAfterConnectAds, which shows an interstitial before the screen is marked connected.
 * setFragmentState is the one place that redraws the button and status; it tracks transitions in
 * two static fields shared with every instance of the class, together with instance flags that
 * stop tests and ads from repeating within one session.
 */
package com.teltaro.vpnproxy.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.teltaro.vpn.v2ray.V2rayController;
import com.teltaro.vpn.v2ray.core.V2rayCoreManager;
import com.teltaro.vpnproxy.R;
import com.teltaro.vpnproxy.ads.AdsServicesWrapper;
import com.teltaro.vpnproxy.ads.admob.AdmobInterstitialAds;
import com.teltaro.vpnproxy.ads.admob.AdmobNativeAds;
import com.teltaro.vpnproxy.ads.admob.AdmobWrapper;
import com.teltaro.vpnproxy.ads.custom.CustomBanner;
import com.teltaro.vpnproxy.dialogs.ConnectionTimeDialog;
import com.teltaro.vpnproxy.dialogs.DisconnectDialog;
import com.teltaro.vpnproxy.dialogs.GoogleReviewDialog;
import com.teltaro.vpnproxy.dialogs.ProcessDialog;
import com.teltaro.vpnproxy.dialogs.UpdateDialog;
import com.teltaro.vpnproxy.interfaces.ChangeFragmentListener;
import com.teltaro.vpnproxy.network.HttpRequestWrapper;
import com.teltaro.vpnproxy.network.NetworkUtils;
import com.teltaro.vpnproxy.utils.AppConfigs;
import com.teltaro.vpnproxy.utils.BlockedAppsUtils;
import com.teltaro.vpnproxy.utils.CryptoUtils;
import com.teltaro.vpnproxy.utils.ServersUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class HomeFragment extends Fragment {

    public static final String FRAGMENT_NAME = "HomeFragment";
    private View HomeFragmentView;
    private ChangeFragmentListener changeFragmentListener;
    private ImageView ivConnection, ivBGConnecting, ivServerFlag;
    private LottieAnimationView connecting_anim;
    private TextView tvStatus, tvSubStatus;
    private TextView tvServerName;
    private TextView tvTimerLimit;
    private ProcessDialog processDialog;
    /**
     * Static, so the drawer of the most recently created view is the one reachable from outside
     * this instance.
     */
    public static DrawerLayout drawer;
    /**
     * Holds one of the three VPN_* codes. setFragmentState sets it at once, on the caller's
     * thread, and the click handlers read it to decide whether a tap connects, cancels or
     * disconnects.
     */
    public static int VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
    /**
     * Previous state seen by the UI runnable in setFragmentState. It is compared there so that
     * one-off actions run only on a real transition, such as the time dialog on entering connected
     * or the flag reset on entering disconnected.
     */
    public static int LAST_VPN_CONNECTION_STATE = HomeFragment.VPN_DISCONNECTED;
    public final static int VPN_DISCONNECTED = 100;
    public final static int VPN_CONNECTED = 101;
    public final static int VPN_CONNECTING = 102;
    private View timer_layout;
    private TextView tv_connect_time_hour, tv_connect_time_min, tv_connect_time_sec;
    private BroadcastReceiver mainBroadcastReceiver;
    /**
     * Only whether these are null is ever checked; that choice picks the mode of the
     * ConnectionTimeDialog shown after connecting.
     */
    private JSONObject rewardedInterstitialAdsToken, timeInterstitialAdsToken;
    /**
     * Set when the user cancels during connecting. The receiver then stops a connection that
     * completes anyway and ignores further connecting broadcasts, and the delay test callback
     * quits. Only a fresh tap on the connect button clears it.
     */
    private boolean isStopConnectionRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        HomeFragmentView = inflater.inflate(R.layout.fragment_home, container, false);
        // Has to run after the inflate, because every findViewById in initVariables searches
        // HomeFragmentView.
        initVariables();
        return HomeFragmentView;
    }

    /**
     * Wires the whole view and registers the connection receiver, so it runs again for every view
     * the fragment builds.
     */
    private void initVariables() {

        // The host activity must implement ChangeFragmentListener, or this cast throws
        // ClassCastException and the view is never built.
        changeFragmentListener = (ChangeFragmentListener) requireActivity();
        drawer = HomeFragmentView.findViewById(R.id.drawer_layout);

        rewardedInterstitialAdsToken = AdsServicesWrapper.getToken("boost_speed_ads", false);
        timeInterstitialAdsToken = AdsServicesWrapper.getToken("full_add_time_reward", false);

        // No toolbar is passed, so the toggle only listens to drawer events; opening and closing
        // are done by the buttons in initLeftNavigationMenuViews.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                requireActivity(), drawer, null, R.string.left_navigation_drawer_open, R.string.left_navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        initLeftNavigationMenuViews();

        ivBGConnecting = HomeFragmentView.findViewById(R.id.fh_iv_ring);
        ivConnection = HomeFragmentView.findViewById(R.id.fh_iv_connection);
        connecting_anim = HomeFragmentView.findViewById(R.id.connecting_anim);
        tvServerName = HomeFragmentView.findViewById(R.id.fh_tv_server_name);
        tvStatus = HomeFragmentView.findViewById(R.id.fh_tv_status);
        tvSubStatus = HomeFragmentView.findViewById(R.id.fh_tv_status_sub);
        ivServerFlag = HomeFragmentView.findViewById(R.id.fh_iv_server_flag);
        tvTimerLimit = HomeFragmentView.findViewById(R.id.fh_tv_timer_end);
        // Only for a user country of "iran" (any case) is the timer caption replaced with a
        // Persian label.
        if (AppConfigs.USER_COUNTRY.equalsIgnoreCase("iran"))
            tvTimerLimit.setText("محدودیت اتصال");
        timer_layout = HomeFragmentView.findViewById(R.id.timer_layout);
        tv_connect_time_hour = HomeFragmentView.findViewById(R.id.tv_connect_time_hour);
        tv_connect_time_min = HomeFragmentView.findViewById(R.id.tv_connect_time_min);
        tv_connect_time_sec = HomeFragmentView.findViewById(R.id.tv_connect_time_sec);
        // The countdown stays hidden until setFragmentState reaches VPN_CONNECTED.
        timer_layout.setVisibility(View.INVISIBLE);

        HomeFragmentView.findViewById(R.id.fh_ib_settings).setOnClickListener(view -> {
            changeFragmentListener.changeFragment(HomeFragment.this, new SettingsFragment(), "SettingsFragment", false);
        });

        HomeFragmentView.findViewById(R.id.fh_ib_share).setOnClickListener(view -> {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        // Brings the screen in line with a core that may already be running, for example when the
        // view is rebuilt while the tunnel is up.
        switch (V2rayController.getConnectionState().toString()) {

            case "V2RAY_CONNECTED": {
                // Marks the test and ads as done and sets the last state to connected before the
                // redraw, so reopening the screen does not test again, show the after-connect ad
                // again or reopen the time dialog.
                isAfterConnectAdsLoaded = true;
                isConnectionTestFinished = true;
                LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                setFragmentState(VPN_CONNECTED, "Connection Secure");
                break;
            }
            case "V2RAY_CONNECTING": {
                setFragmentState(VPN_CONNECTING, "Connecting...");
                break;
            }
            case "V2RAY_DISCONNECTED": {
                setFragmentState(VPN_DISCONNECTED, "Not Connected");
                break;
            }

        }

        // Three-way tap: connected asks for disconnect behind an ad, connecting offers to cancel,
        // and anything else starts a new connection.
        ivConnection.setOnClickListener(
                view -> {
                    if (VPN_CONNECTION_STATE == VPN_CONNECTED)
                        loadBeforeDisconnectAds();
                    else if (VPN_CONNECTION_STATE == VPN_CONNECTING) {
                        new DisconnectDialog(requireActivity(), () -> {
                            isStopConnectionRequested = true;
                            stopConnection();
                        });
                    } else {
                        try {
                            // When a preloaded interstitial exists it is shown and this handler
                            // does not call prepareConnection itself; if showing throws, the catch
                            // below connects directly.
                            if (AdmobWrapper.interstitialAdBFC != null)
                                AdmobWrapper.interstitialAdBFC.show(requireActivity());
                            else {
                                isStopConnectionRequested = false;
                                prepareConnection();
                            }
                        } catch (Exception ex) {
                            isStopConnectionRequested = false;
                            prepareConnection();
                        }

                    }
                }
        );


        // While connected, opening the server list goes behind an interstitial, with the progress
        // dialog covering the load; otherwise it navigates at once.
        HomeFragmentView.findViewById(R.id.fh_ll_servers_list).setOnClickListener(
                view -> {
                    if (VPN_CONNECTION_STATE == VPN_CONNECTED) {
                        processDialog.show(true);
                        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_open_servers_list", false, new AdmobInterstitialAds.InterstitialAdListener() {
                            @Override
                            public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                                processDialog.dismiss();
                                if (isAdLoaded)
                                    interstitialAd.show(requireActivity());
                                else
                                    changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                            }

                            @Override
                            public void onInterstitialAdShowDone() {
                                processDialog.dismiss();
                                changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                            }
                        });
                    } else
                        changeFragmentListener.changeFragment(HomeFragment.this, new ServersFragment(), "ServersFragment", false);
                }
        );

        updateServerInfo();

        // Picking a server while a connection is up or in progress stops it, because the running
        // tunnel still uses the old server.
        ServersFragment.setChangeServerListener(() -> {
            updateServerInfo();
            if (VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                stopConnection();
                try {
                    // The disconnected redraw is posted 200 ms later, after stopConnection has
                    // been issued.
                    new Handler().postDelayed(() -> setFragmentState(VPN_DISCONNECTED, "Not Connected"), 200);
                } catch (Exception ignored) {
                }
            }
        });

        // Created after the click listeners above; they only use it when tapped, by which time
        // this line has run.
        processDialog = new ProcessDialog(requireActivity());

        // The native ad is drawn only when both the loader and a loaded ad are present.
        if (AdmobWrapper.admobNativeAds != null && AdmobWrapper.nativeAds != null)
            AdmobNativeAds.populateUnifiedNativeAdView(getActivity(), AdmobWrapper.nativeAds, HomeFragmentView.findViewById(R.id.fh_native_ads_holder));

        new CustomBanner(requireActivity(), HomeFragmentView.findViewById(R.id.fh_custom_banner_ads));

        new GoogleReviewDialog(requireContext(), requireActivity());

        // A rebuilt view registers a new receiver, so the previous one is released first.
        if (mainBroadcastReceiver != null)
            requireActivity().unregisterReceiver(mainBroadcastReceiver);
        // Reacts to the core's state broadcasts, which carry STATE and, for connected, the elapsed
        // HOURS, MINUTES and SECONDS. Any exception, such as missing extras or a bad number, is
        // swallowed, so that broadcast is dropped.
        mainBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    switch (intent.getExtras().getSerializable("STATE").toString()) {

                        case "V2RAY_CONNECTED": {

                            // A connection that completes after the user cancelled is torn down
                            // instead of being tested.
                            if (isStopConnectionRequested)
                                stopConnection();
                            else {
                                // The delay test waits on the network, so it runs off the main
                                // thread. A new thread starts on every connected broadcast;
                                // testConnection's flags keep it from repeating the work.
                                new Thread(
                                        HomeFragment.this::testConnection
                                ).start();
                            }

                            // Remaining time = limitation time (HH:MM) minus elapsed connection time
                            if (LAST_VPN_CONNECTION_STATE == VPN_CONNECTED) {
                                // CONNECTION_LIMITATION_TIME is read as "HH:MM": characters 0–1
                                // are the hours and 3–4 the minutes, so "01:30" gives 1 and 30.
                                int connection_finish_hour = Integer.parseInt(V2rayCoreManager.CONNECTION_LIMITATION_TIME.substring(0, 2));
                                int connection_finish_min = Integer.parseInt(V2rayCoreManager.CONNECTION_LIMITATION_TIME.substring(3, 5));

                                // Example: limit "01:30" and 0 h 10 m 15 s elapsed gives hh = 1,
                                // mm = 30 − 10 − 1 = 19, ss = 59 − 15 = 44, shown as 01:19:44.
                                int time_hh = connection_finish_hour - Integer.parseInt(intent.getExtras().getSerializable("HOURS").toString());
                                int time_mm = (connection_finish_min - Integer.parseInt(intent.getExtras().getSerializable("MINUTES").toString())) - 1;
                                int time_ss = 59 - Integer.parseInt(intent.getExtras().getSerializable("SECONDS").toString());

                                // Borrows across units. For limit "01:00" and 0 h 0 m 20 s
                                // elapsed, mm starts at −1 and ss at 39, so mm becomes 59 and hh
                                // becomes 0, shown as 00:59:39.
                                if (time_ss < 0) {
                                    time_mm--;
                                    time_ss += 60;
                                }
                                if (time_mm < 0) {
                                    time_hh--;
                                    time_mm += 60;
                                }
                                tv_connect_time_hour.setText(String.format("%02d", time_hh));
                                tv_connect_time_min.setText(String.format("%02d", time_mm));
                                tv_connect_time_sec.setText(String.format("%02d", time_ss));
                            }

                            break;
                        }
                        case "V2RAY_CONNECTING": {

                            // After a cancel, late connecting broadcasts must not bring the
                            // connecting animation back.
                            if (isStopConnectionRequested)
                                return;
                            setFragmentState(HomeFragment.VPN_CONNECTING, "Connecting...");
                            break;
                        }

                        case "V2RAY_DISCONNECTED": {
                            setFragmentState(HomeFragment.VPN_DISCONNECTED, "Not Connected");
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        };
        // Only broadcasts with this action reach the receiver; it is unregistered in onDestroy or
        // when the view is rebuilt.
        requireActivity().registerReceiver(mainBroadcastReceiver, new IntentFilter("TELTARO_CONNECTION_INFO"));
    }

    /**
     * Wires the drawer button and every entry in the left menu; several of these views live inside
     * the drawer layout.
     */
    private void initLeftNavigationMenuViews() {
        HomeFragmentView.findViewById(R.id.fh_ib_drawer).setOnClickListener(view -> {
            if (drawer.isDrawerOpen(Gravity.LEFT))
                drawer.closeDrawer(Gravity.LEFT);
            else
                drawer.openDrawer(Gravity.LEFT);
        });

        HomeFragmentView.findViewById(R.id.cnl_iv_close).setOnClickListener(view -> {
            if (drawer.isDrawerOpen(Gravity.LEFT))
                drawer.closeDrawer(Gravity.LEFT);
        });
        HomeFragmentView.findViewById(R.id.cnl_ll_share).setOnClickListener(view -> {
            drawer.closeDrawer(Gravity.LEFT);
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " : " + UpdateDialog.UPDATE_LINK);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_rate_us).setOnClickListener(view -> {
            try {
                // Opens the store page through the market scheme; if no app handles it,
                // startActivity throws and a toast is shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltaro.vpnproxy")));
            } catch (Exception e) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", e.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_privacy_policies).setOnClickListener(view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The URL comes from the remote APP_DATA JSON; a missing key throws here and ends
                // in the same error toast.
                intent.setData(Uri.parse(AppConfigs.APP_DATA.getString("privacy_policies_url")));
                startActivity(intent);
            } catch (Exception ex) {
                NetworkUtils.showToastError(requireActivity(), "Can`t load at this moments.", ex.toString());
            }
        });

        HomeFragmentView.findViewById(R.id.cnl_ll_about_us).setOnClickListener(
                view -> changeFragmentListener.changeFragment(HomeFragment.this, new AboutUsFragment(), "AboutUsFragment", false)
        );

        HomeFragmentView.findViewById(R.id.cnl_ll_setting).setOnClickListener(
                view -> changeFragmentListener.changeFragment(HomeFragment.this, new SettingsFragment(), "SettingsFragment", false)
        );

        HomeFragmentView.findViewById(R.id.cnl_ll_contact_us).setOnClickListener(
                view -> changeFragmentListener.changeFragment(HomeFragment.this, new ContactUsFragment(), "ContactUsFragment", false)
        );
    }

    /**
     * Puts the UI into connecting, clears any earlier session, then starts the core only if there
     * is a network and the VPN permission is already held.
     */
    private void prepareConnection() {
        setFragmentState(VPN_CONNECTING, "Checking Network...");
        // Stopping first means a retry or a server change never leaves two sessions running.
        stopConnection();
        if (!NetworkUtils.isNetworkConnected(requireContext())) {
            Toast.makeText(requireContext(), "no internet access", Toast.LENGTH_SHORT).show();
            setFragmentState(VPN_DISCONNECTED, "No Internet");
            return;
        }
        // VpnService.prepare returns null when this app already holds the VPN consent; otherwise
        // it returns the system consent screen to launch.
        Intent intent = VpnService.prepare(
                requireContext()
        );
        if (intent != null) {
            activityResultLauncher.launch(intent);
        } else {
            startConnection();
        }
    }

    /**
     * Registered as a field initializer because a fragment must register result launchers before
     * it is started.
     */
    ActivityResultLauncher<Intent> activityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A granted permission does not start the tunnel; the screen resets to
                        // disconnected and the user has to tap again.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Toast.makeText(requireContext(), "Permission granted please click again on connection button", Toast.LENGTH_SHORT).show();
                            setFragmentState(VPN_DISCONNECTED, "Tap To Connect");
                        } else {
                            Toast.makeText(requireContext(), "Permission not granted.", Toast.LENGTH_LONG).show();
                            setFragmentState(VPN_DISCONNECTED, "Permission Error");
                        }
                    });

    /**
     * Builds the per-app exclusion list and starts V2Ray with the selected server. Any failure,
     * such as a missing JSON field or bad Base64, resets the screen to disconnected with an error
     * toast.
     */
    private void startConnection() {
        try {
            SharedPreferences blocked_apps_prefs = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
            ArrayList<String> PrefList = new ArrayList<>();
            try {
                Map<String, ?> prefsMap = blocked_apps_prefs.getAll();
                // Local blocked apps are stored under the keys "0", "1" and so on up to the map
                // size minus one, each holding one entry.
                for (int i = 0; i < prefsMap.size(); i++)
                    PrefList.add(String.valueOf(prefsMap.get(String.valueOf(i))));
                // The remotely supplied list is appended after the local one. A failure in this
                // block only logs and keeps whatever entries were added so far.
                PrefList.addAll(BlockedAppsUtils.REMOTE_BLOCKED_APPS);
            } catch (Exception ex) {
                Log.e("Blocked_Apps_Exception", ex.toString());
            }
            String server_config = ServersUtils.SELECTED_SERVER.getString("vpn_server_config");
            // The server entry stores its config Base64 encoded; the core receives the decoded
            // text.
            server_config = CryptoUtils.Base64Decode(server_config);
            // The application context is passed so that the core does not hold on to the
            // fragment's activity.
            V2rayController.StartV2ray(requireContext().getApplicationContext(), ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"), server_config, PrefList);
        } catch (Exception ex) {
            NetworkUtils.showToastError(requireActivity(), "Internet or server error.", ex.toString());
            setFragmentState(VPN_DISCONNECTED, "Not Connected");
        }
    }

    private void stopConnection() {
        V2rayController.StopV2ray(requireContext().getApplicationContext());
    }

    @Override
    public void onResume() {
        // Refreshes the server name and flag when coming back, for example from ServersFragment
        // after a different server was chosen.
        updateServerInfo();
        super.onResume();
    }

    /**
     * Keeps overlapping test threads from running a second delay test while one is pending.
     */
    private boolean isConnectionUnderTest = false;
    /**
     * Set once a test has finished, so later connected broadcasts in the same session go straight
     * to the ads; reset on entering disconnected.
     */
    private boolean isConnectionTestFinished = false;

    /**
     * Runs on the thread started by the receiver. With auto-select on, it measures the live
     * server's delay once per session and reconnects elsewhere on failure; with it off, it goes
     * straight to the after-connect ads on the UI thread.
     */
    private void testConnection() {
        try {
            if (ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT) {
                if (isConnectionUnderTest)
                    return;
                if (!isConnectionTestFinished) {
                    isConnectionUnderTest = true;

                    setFragmentState(HomeFragment.VPN_CONNECTING, "Testing Connection...");

                    V2rayController.getConnectedV2rayServerDelay(requireContext(), status -> {

                        if (isStopConnectionRequested) {
                            isConnectionUnderTest = false;
                            isConnectionTestFinished = true;
                            return;
                        }

                        // A status containing "-1" is taken as a failed delay check, which
                        // triggers a switch to another server.
                        if (status != null && status.contains("-1")) {
                            stopConnection();
                            changeServerAndReconnect();
                        } else
                            loadAfterConnectAds();

                        isConnectionUnderTest = false;
                        isConnectionTestFinished = true;

                    });
                } else
                    loadAfterConnectAds();
            } else
                requireActivity().runOnUiThread(HomeFragment.this::loadAfterConnectAds);

        } catch (Exception e) {
            // Errors, including a fragment that is no longer attached, end the session on the UI
            // thread.
            requireActivity().runOnUiThread(() -> {
                Toast.makeText(requireContext(), "Could`nt check connection!", Toast.LENGTH_SHORT).show();
                stopConnection();
            });
        }
    }

    /**
     * Replaces the selected server and starts a fresh connection. prepareConnection stops the
     * current session again before connecting.
     */
    private void changeServerAndReconnect() {
        try {
            Toast.makeText(requireContext(), "Finding Another Server...", Toast.LENGTH_LONG).show();
            setFragmentState(VPN_CONNECTING, "Changing Server..");
            ServersUtils.ChangeSelectedServer();
            updateServerInfo();
            // The server info is drawn now and again after 200 ms, and reconnecting waits 1200 ms
            // after the stop issued by testConnection.
            new Handler().postDelayed(HomeFragment.this::updateServerInfo, 200);
            new Handler().postDelayed(HomeFragment.this::prepareConnection, 1200);
        } catch (Exception ex) {
            stopConnection();
            Toast.makeText(requireContext(), "Internet or server error.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the selected server's title and flag; errors such as a missing field are only logged.
     */
    private void updateServerInfo() {
        try {
            tvServerName.setText(ServersUtils.SELECTED_SERVER.getString("vpn_server_en_title"));
            // A local logo fills the flag view until the remote image loads.
            ivServerFlag.setImageResource(R.drawable.ic_logo_effected);
            HttpRequestWrapper.LoadImageFromURL(requireActivity(), ServersUtils.SELECTED_SERVER.getString("vpn_server_flag"), ivServerFlag);
        } catch (Exception ex) {
            Log.e("updateServerInfo", ex.toString());
        }
    }

    /**
     * The single redraw point for the button, ring, animation, status texts and timer. The status
     * argument is not read by the code below.
     */
    private void setFragmentState(int state, String status) {
        VPN_CONNECTION_STATE = state;
        try {
            // Views are touched through runOnUiThread because callers include the test thread and
            // delay callbacks. If the fragment is detached, requireActivity throws and the redraw
            // is skipped.
            requireActivity().runOnUiThread(() -> {
                switch (state) {
                    case VPN_CONNECTED: {
                        ivConnection.setImageResource(R.drawable.btn_connected);
                        ivBGConnecting.setImageResource(R.drawable.bg_connected);
                        connecting_anim.setVisibility(View.GONE);
                        tvStatus.setText("Connected");
                        tvSubStatus.setText("You are now");
                        timer_layout.setVisibility(View.VISIBLE);
                        // Runs only on the transition into connected, so repeated connected
                        // broadcasts open the time dialog once per session.
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTED;
                            try {
                                if (rewardedInterstitialAdsToken != null) {
                                    // Mode 0 is used when the boost-speed token exists, otherwise
                                    // mode 1 when the time-reward token exists; with neither token
                                    // no dialog is shown.
                                    new ConnectionTimeDialog(requireActivity(), 0, () -> {
                                    });
                                } else if (timeInterstitialAdsToken != null) {
                                    new ConnectionTimeDialog(requireActivity(), 1, () -> {
                                    });
                                }
                            } catch (Exception ex) {
                                Log.e("ConnectionTimeDialog", ex.toString());
                            }
                        }


                        break;
                    }
                    case VPN_DISCONNECTED: {
                        // Leaving another state clears the per-session flags, so the next
                        // connection is tested and shows the after-connect ad again.
                        if (LAST_VPN_CONNECTION_STATE != VPN_DISCONNECTED) {
                            LAST_VPN_CONNECTION_STATE = VPN_DISCONNECTED;
                            isAfterConnectAdsLoaded = false;
                            isConnectionTestFinished = false;
                        }
                        ivConnection.setImageResource(R.drawable.btn_disconnect);
                        connecting_anim.setVisibility(View.GONE);
                        ivBGConnecting.setImageResource(R.drawable.bg_disconnect);
                        tvStatus.setText("OFF");
                        tvSubStatus.setText("Tap to Change");
                        timer_layout.setVisibility(View.INVISIBLE);
                        tv_connect_time_hour.setText(String.format("%02d", 0));
                        tv_connect_time_min.setText(String.format("%02d", 0));
                        tv_connect_time_sec.setText(String.format("%02d", 0));
                        break;
                    }
                    case VPN_CONNECTING: {
                        if (LAST_VPN_CONNECTION_STATE != VPN_CONNECTING) {
                            LAST_VPN_CONNECTION_STATE = VPN_CONNECTING;
                        }
                        ivConnection.setImageResource(R.drawable.btn_connecting);
                        connecting_anim.setVisibility(View.VISIBLE);
                        ivBGConnecting.setImageResource(R.drawable.bg_connecting);
                        tvStatus.setText("Connecting");
                        tvSubStatus.setText("Please wait");
                        timer_layout.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Stops repeated connected broadcasts from starting several ad loads at once.
     */
    private boolean isAfterConnectAdsOnRun = false;
    /**
     * Once the after-connect ad has been shown or failed to load, this session skips ads and marks
     * the screen connected directly.
     */
    private boolean isAfterConnectAdsLoaded = false;

    /**
     * The screen only turns connected after the after-connect interstitial is closed or fails to
     * load, so the timer and time dialog wait for it.
     */
    private void loadAfterConnectAds() {
        if (isAfterConnectAdsLoaded) {
            setFragmentState(VPN_CONNECTED, "Connection Secure");
        } else {
            if (!isAfterConnectAdsOnRun) {
                Log.e("loadAfterConnectAds", "step 1");
                isAfterConnectAdsOnRun = true;
                new AdmobInterstitialAds(requireContext(), requireActivity(), "main_after_connect", false, new AdmobInterstitialAds.InterstitialAdListener() {
                    @Override
                    public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                        // On a successful load the state change waits for
                        // onInterstitialAdShowDone; a failed load marks the session connected at
                        // once.
                        if (isAdLoaded)
                            interstitialAd.show(requireActivity());
                        else {
                            isAfterConnectAdsOnRun = false;
                            isAfterConnectAdsLoaded = true;
                            setFragmentState(VPN_CONNECTED, "Connection Secure");
                        }
                    }

                    @Override
                    public void onInterstitialAdShowDone() {
                        isAfterConnectAdsOnRun = false;
                        isAfterConnectAdsLoaded = true;
                        setFragmentState(VPN_CONNECTED, "Connection Secure");
                    }
                });
            }
        }
    }

    /**
     * Shows a loading dialog, then an interstitial, then the disconnect confirmation. The screen
     * turns disconnected only when the receiver gets the disconnected state.
     */
    private void loadBeforeDisconnectAds() {
        processDialog.show(false);
        new AdmobInterstitialAds(requireContext(), requireActivity(), "main_before_disconnect", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isAdLoaded, InterstitialAd interstitialAd) {
                processDialog.dismiss();
                if (isAdLoaded)
                    interstitialAd.show(requireActivity());
                else
                    new DisconnectDialog(requireActivity(), () -> stopConnection());
            }

            @Override
            public void onInterstitialAdShowDone() {
                processDialog.dismiss();
                // The confirmation appears after the ad is closed; only confirming stops the
                // tunnel.
                new DisconnectDialog(requireActivity(), () -> stopConnection());
            }
        });

    }

    @Override
    public void onDestroy() {
        // Releases the receiver registered in initVariables; the tunnel itself keeps running.
        requireActivity().unregisterReceiver(mainBroadcastReceiver);
        super.onDestroy();
    }

}
