/*
 * Drives the VPN home screen. It picks a server from the saved region preference, or from the
 * default that RegionResolver resolves, and shows it. On a connect click it checks the usage and
 * free-connection counters, loads an OpenVPN profile, asks for VPN permission and starts the
 * tunnel. Profile data comes from the server's own base64 config or, for servers marked "premium",
 * from a Firestore document matched by IP. The connecting flag, selectedServer, vpnProfile and the
 * default SharedPreferences are shared by every path, and VPN status broadcasts, preference
 * changes and the bound OpenVPNService feed back into updateUi. onCreateView registers what
 * onDestroy removes, and onResume binds what onPause unbinds.
 */
package com.garvatro.proxy.vpn.ui.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garvatro.proxy.vpn.ActivitySetting;
import com.garvatro.proxy.vpn.AdBanner;
import com.garvatro.proxy.vpn.R;
import com.garvatro.proxy.vpn.ServerManager;
import com.garvatro.proxy.vpn.appstat.pojos.UdpServerPojo;
import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.proxy.vpn.region.RegionResolver;
import com.garvatro.proxy.vpn.status.ServerStatusListener;
import com.garvatro.proxy.vpn.status.ServerStatusManager;
import com.garvatro.proxy.vpn.tools.DataFormatter;
import com.garvatro.proxy.vpn.tools.ServerListDialog;
import com.garvatro.proxy.vpn.tools.ServerPinger;
import com.garvatro.smartvpn.ProxyBrowserActivity;
import com.garvatro.smartvpn.activity.MainActivity;
import com.garvatro.smartvpn.data.ServerCache;
import com.garvatro.smartvpn.model.VpnServer;
import com.garvatro.smartvpn.service.InterstitialAds;
import com.garvatro.smartvpn.service.PurchasePrompt;
import com.garvatro.smartvpn.util.OnServersLoadedListener;
import com.garvatro.smartvpn.util.ServerFetchTask;
import com.garvatro.smartvpn.util.ServerListTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This is the fragment that actually manages the VPN
 * Operations handled by this fragment:
 * 1. Pick a server from the activity result or from local cache
 * 2. Listen for changes of vpn state and update the UI
 * 3. Load the VPN profile of the selected server
 * 4. Enabling / disabling the VPN connection
 */
public class VpnFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, OnServersLoadedListener {

    /**
     * Both this outer button and connectLayout route clicks to toggleConnection; its background is
     * swapped between the normal and connected drawables by updateUi and onVpnStatusChanged.
     */
    private RelativeLayout connectButton;
    private LinearLayout connectButtonInner;

    /**
     * This task loads the available vpn servers in the background.
     */
    private ServerListTask serverListTask;

    /**
     * Received when the vpn state changes. This tells if the vpn was connected or disconnected.
     */
    private BroadcastReceiver vpnStatusReceiver;

    /**
     * This is set to true while connection is being established.
     * We do not allow multiple attempts to connect
     */
    private boolean connecting;
    /**
     * Held so that onDestroy can remove exactly the instance that onCreateView added to
     * ServerStatusManager.
     */
    private ServerStatusListener statusListener;

    /**
     * Shared preferences
     */
    private SharedPreferences prefs;
    private TextView usageText;
    private TextView resetText;
    private TextView connectButtonText;
    private TextView vpnLabel;
    private ImageView countrySelectIcon;
    private LinearLayout countryLayout;
    private TextView countryNameText;
    private LinearLayout connectLayout;
    private TextView connectVpnText;
    private ProgressWheel progressWheel;
    private LinearLayout purchaseLayout;
    private LinearLayout selectServerLayout;
    private ImageView currentConnectionIcon;
    private TextView bestConnectionText;

    /**
     * The service that actually manages the VPN tunnel.
     */
    private static OpenVPNService vpnService;

    /**
     * The VPN profile loaded for the current connection.
     */
    private VpnProfile vpnProfile;

    /**
     * The server currently selected by the user or by other means.
     */
    private VpnServer selectedServer;

    /**
     * Passed to ServerListTask and read by showCountryPicker, which casts its server list to
     * ArrayList, so getServers must return an ArrayList at runtime or the cast throws.
     */
    private ServerCache serverCache;

    /**
     * Keeps a reference to the VPN service while it is bound
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The field is static, so the bound service reference is shared by every instance of
            // this fragment until the service disconnects.
            vpnService = ((OpenVPNService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            vpnService = null;
        }
    };

    /**
     * Reads "default_region_to_connect". "Best Connection", a null value or a region with no
     * configs falls back to findDefaultServer, which can return null, so every caller has to cope
     * with a null server.
     */
    private VpnServer chooseServer() {
        String configuredRegion = prefs.getString("default_region_to_connect", "Best Connection");
        if (configuredRegion == null || configuredRegion.equals("Best Connection")) {
            return findDefaultServer();
        } else {
            List<VpnConfigurationPojo> configs = ServerManager.getInstance(getContext()).getConfigsByRegion(configuredRegion);
            if (configs.isEmpty()) {
                return findDefaultServer();
            }
            // pick the server of the region with the fewest sessions
            VpnConfigurationPojo config = configs.get(0);
            // -1 marks that no count has been seen yet. Example: sessions "12", "4", "7" give min
            // 12, then 4, and 7 is skipped, so the config with 4 wins. Ties keep the earlier
            // config because the test is strict, and a non-numeric count makes parseInt throw out
            // of this method.
            int min = -1;
            for (VpnConfigurationPojo c : configs) {
                int sessions = Integer.parseInt(c.getNumVpnSessions());
                if(min == -1 || min > sessions) {
                    config = c;
                    min = sessions;
                }
            }
            return config.convertToServer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated first, but the fields below are assigned only after the status
        // listener is registered.
        View view = inflater.inflate(R.layout.fragment_vpn, container, false);

        // The listener is added before the views below are assigned, so each view is null-checked.
        // A new listener is added every time the view is created, and onDestroy removes it.
        ServerStatusManager.getInstance(getActivity()).addListener(statusListener = new ServerStatusListener() {
            @Override
            public void onStatusChanged() {
                if (purchaseLayout != null) {
                    purchaseLayout.setVisibility(View.GONE);
                }
                if (usageText != null) {
                    usageText.setVisibility(View.GONE);
                }
                if (resetText != null) {
                    resetText.setVisibility(View.GONE);
                }
            }
        });

        // prefs and serverCache must be set here, before chooseServer and toggleConnection run
        // further down in this method.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        serverCache = new ServerCache(getContext());

        usageText = view.findViewById(R.id.usage);

        resetText = view.findViewById(R.id.reset);

        connectButtonText = view.findViewById(R.id.connect_disconnect);

        vpnLabel = view.findViewById(R.id.vpn);

        countrySelectIcon = view.findViewById(R.id.country_select);
        countryLayout = view.findViewById(R.id.country);
        countryNameText = view.findViewById(R.id.country_name);
        connectLayout = view.findViewById(R.id.connect_layout);
        connectVpnText = view.findViewById(R.id.connect_vpn_txt);
        purchaseLayout = view.findViewById(R.id.purchase);
        selectServerLayout = view.findViewById(R.id.select_server_layout);
        currentConnectionIcon = view.findViewById(R.id.current_connection_icon);
        bestConnectionText = view.findViewById(R.id.best_connection_txt);

        // The server row and the country row open the same picker, which reports an error instead
        // of opening while no server is selected.
        selectServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryPicker();
            }
        });

        progressWheel = view.findViewById(R.id.connecting_wheel);
        // Reset on every view creation, so a new view never starts in the connecting state.
        connecting = false;

        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onVpnStatusChanged(context, intent);
            }
        };

        // Registered for every created view; onDestroy unregisters it and tolerates failures.
        getActivity().registerReceiver(vpnStatusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));

        connectButtonInner = view.findViewById(R.id.btn_connect_inner);
        connectButton = view.findViewById(R.id.btn_connect);
        // toggleConnection decides from connecting and OpenVPNService.isConnected whether a click
        // connects or disconnects.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnection();
            }
        });

        connectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleConnection();
            }
        });

        // Passing false adds no quick-connect extra. The chosen server returns through
        // onActivityResult with request code 2176.
        view.findViewById(R.id.btn_countries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openServerList(false);
            }
        });

        view.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("btn_settings --- J.D", "onClick: ");
                Intent intent = new Intent(getContext(), ActivitySetting.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.proxy_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click does nothing until a server is selected. The server is passed as an
                // extra, which compiles only because VpnServer is Serializable or Parcelable.
                if (selectedServer == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), ProxyBrowserActivity.class);
                intent.putExtra("server_selection", selectedServer);
                startActivity(intent);
            }
        });

        // Placed into purchaseLayout, the same layout the status listener hides on a status
        // change.
        AdBanner.attach(getActivity(), purchaseLayout);

        // With no server yet, the servers are loaded and onServersLoaded retries the choice. With
        // a server, ServerFetchTask is started for its IP, port and protocol.
        selectedServer = chooseServer();
        showSelectedServer(selectedServer);

        if (selectedServer == null) {
            ServerManager.getInstance(getContext()).loadServers(this::onServersLoaded);
        } else {
            fetchServers();
        }

        // With "connect automatic" set, a connect starts at once; with no server it goes through
        // the load-then-connect branch of toggleConnection. Otherwise only the background server
        // list load is started.
        if (prefs.getBoolean("connect automatic", false)) {
            toggleConnection();
        } else {
            loadServerList();
        }

        return view;
    }

    /**
     * Returns null when RegionResolver finds no config or the config has no IP; otherwise it
     * returns the config converted to a server.
     */
    public VpnServer findDefaultServer() {
        VpnConfigurationPojo config = RegionResolver.getInstance(getActivity()).findDefaultConfig(getActivity());
        if (config == null || config.getIp() == null) {
            return null;
        }

        return config.convertToServer();
    }

    /**
     * Serves as the callback for loadServers in onCreateView, onResume and toggleConnection. It
     * continues to a profile fetch only while connecting is true, which only the connect paths
     * set.
     */
    @Override
    public void onServersLoaded() {
        // Recreated when absent, so loadServerList below always has a cache to hand to
        // ServerListTask.
        if (serverCache == null) {
            serverCache = new ServerCache(getContext());
        }
        // The country row is shown when ServerManager has no servers and hidden when it has.
        // showSelectedServer below makes it visible again whenever a server is chosen.
        if (!ServerManager.getInstance(getActivity()).hasServers()) {
            countryLayout.setVisibility(View.VISIBLE);
        } else {
            countryLayout.setVisibility(View.GONE);
        }

        loadServerList();

        // Servers may have arrived since the last attempt, so the region-based choice is made
        // again before giving up.
        if (selectedServer == null) {
            //try one last time
            selectedServer = chooseServer();
            if (selectedServer == null) {
                return;
            }
        }

        // The selection is refreshed even when no connect is pending, so a late server load still
        // updates the country row.
        showSelectedServer(selectedServer);
        if (!connecting) {
            return;
        }
        fetchPremiumProfile();
    }

    /**
     * Handles three cases: disconnect when connecting or connected; with no server, load servers
     * and connect from the callback; otherwise stop the background list load and connect.
     */
    private void toggleConnection() {
        // While connecting, or when the VPN is connected, a click disconnects instead. The UI
        // is refreshed 500 ms later, not at once.
        if (connecting || OpenVPNService.isConnected()) {
            try {
                // A failure to stop, for example when getInstance gives no service, is only
                // logged; the delayed UI refresh below still runs.
                OpenVPNService.getInstance().stopVPN(false);
                loadServerList();
            } catch (Exception e) {
                e.printStackTrace();
            }
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            updateUi();
                        }
                    }, 500);
        } else if (selectedServer == null) {
            // Set before loading so that onServersLoaded goes on to fetchPremiumProfile once a
            // server is found.
            connecting = true;
            progressWheel.setVisibility(View.VISIBLE);
            updateUi();
            ServerManager.getInstance(getContext()).loadServers(new OnServersLoadedListener() {
                @Override
                public void onServersLoaded() {
                    // With a server, onServersLoaded has already started connecting to it.
                    VpnFragment.this.onServersLoaded();
                    if (selectedServer == null) {
                        showServerError();
                    }
                }
            });
        } else {
            // Setting the task's cancelled flag stops the list load, and clearing the field lets
            // loadServerList start a new one after this connection ends.
            if (serverListTask != null) {
                serverListTask.cancelled = true;
                serverListTask = null;
            }
            // The "oob" flag is switched off on the first connect attempt and written only while
            // it is still true.
            if (prefs.getBoolean("oob", true)) {
                prefs.edit().putBoolean("oob", false).apply();
            }
            connectWithAd();
        }
    }

    /**
     * Expects selectedServer to be non-null. Every path ends either in requestVpnPermission or in
     * hideProgress with an error toast, so the progress wheel never stays on after a failure here.
     */
    private void fetchPremiumProfile() {
        //do we have a profile out there?
        try {
            // Config data equal to "premium" marks a server whose config has to be fetched from
            // Firestore. Any other value is decoded directly, and permission is requested only if
            // that profile loads; otherwise the attempt ends with an error.
            if (selectedServer.getConfigData() != null && selectedServer.getConfigData().length() > 0 && !selectedServer.getConfigData().equals("premium")) {
                //we have a valid config..
                if (loadProfile()) {
                    requestVpnPermission();
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //premium servers: fetch the config from firebase
        if (selectedServer.getConfigData() != null && selectedServer.getConfigData().equals("premium")) {
            // The IP is passed through ServerManager.resolveIp before the query, so the Firestore
            // document is matched by the resolved address, not by the raw server IP.
            FirebaseFirestore.getInstance().collection("vpn-servers-encrypt")
                    .whereEqualTo("ip", ServerManager.getInstance(getActivity()).resolveIp(selectedServer.getIp()))
                    .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        // Only the first matching document is used. Its config data replaces the
                        // "premium" marker on selectedServer, and if nothing matches the data is
                        // left as it was for loadProfile to try.
                        Iterator<DocumentSnapshot> it = task.getResult().getDocuments().iterator();
                        if (it.hasNext()) {
                            VpnConfigurationPojo syncConfig = it.next().toObject(VpnConfigurationPojo.class);
                            selectedServer.setConfigData(syncConfig.getConfigData());
                        }
                        if (loadProfile()) {
                            requestVpnPermission();
                            return;
                        }
                    }
                    // Reached when the query did not succeed or the loaded profile could not be
                    // parsed.
                    hideProgress();
                    Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                // Clears the connecting state when the query fails, so the next click is treated
                // as a new connect rather than a disconnect.
                hideProgress();
                Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Reached when the config data is null or empty, or when a non-premium config failed
            // to load in the block above.
            hideProgress();
            updateUi();
            Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clearing connecting lets loadServerList run again and makes the next toggle click connect
     * rather than disconnect.
     */
    private void hideProgress() {
        progressWheel.setVisibility(View.GONE);
        connecting = false;
    }

    /**
     * Returns true only after a profile has been decoded, parsed and added to ProfileManager, and
     * it stores that profile in vpnProfile for the launch in onActivityResult.
     */
    private boolean loadProfile() {
        byte[] data;
        try {
            String s = null;
            // The "useTcpProtocol" preference always selects the fallback config; without it, the
            // fallback is used only when the UDP server does not answer.
            if (prefs.getBoolean("useTcpProtocol", false)) {
                 s = selectedServer.getFallbackConfig();
            } else {
                // use the UDP config only if the UDP server is reachable
                UdpServerPojo udpServer = ServerManager.getInstance(getActivity()).getUdpServer();
                // A null UDP server from ServerManager throws here and is caught below, so the
                // result is false. get() waits for the ping task, holding the calling thread until
                // reachability is known.
                ServerPinger pinger = new ServerPinger(udpServer.getIp(), udpServer.getPort());
                pinger.execute().get();
                if (pinger.reachable) {
                    s = selectedServer.getConfigData();
                } else {
                    s = selectedServer.getFallbackConfig();
                }
            }
            // A null or malformed config string throws, ends in the catch and makes the method
            // return false.
            data = Base64.decode(s, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        ConfigParser cp = new ConfigParser();
        // The decoded bytes are read with the platform default charset and handed to the OpenVPN
        // config parser.
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
        } catch (IOException | ConfigParser.ConfigParseException e) {
            e.printStackTrace();
            return false;
        }
        // The profile is named after the server's country and registered with ProfileManager,
        // which VPNLaunchHelper.startOpenVpn relies on later.
        vpnProfile.mName = selectedServer.getCountryName();
        ProfileManager.getInstance(getContext()).addProfile(vpnProfile);
        return true;
    }

    /**
     * Modifies the UI when the VPN is connected / disconnected
     */
    private void onVpnStatusChanged(Context context, Intent intent) {
        // When no VPN is active, only the progress state is cleared; the button text and colours
        // are left for updateUi to set.
        final VpnStatus.ConnectionStatus state;
        if (!VpnStatus.isVPNActive()) {
            hideProgress();
            return;
        }
        // The "status" extra must be the exact name of a ConnectionStatus constant; any other
        // value makes valueOf throw out of the receiver. Only LEVEL_CONNECTED changes the UI here.
        state = VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status"));
        if (state == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            try {
                connectVpnText.setText(getString(R.string.disconnect));
                connectButtonText.setText(getString(R.string.disconnect));
                connectButtonText.setTextColor(getResources().getColor(R.color.primary_connected));
                connectVpnText.setTextColor(getResources().getColor(R.color.primary_connected));
                vpnLabel.setTextColor(getResources().getColor(R.color.primary_connected));
                connectButton.setBackground(getResources().getDrawable(R.drawable.home_vpn_connecty_connected));
                connectButtonInner.setBackground(getResources().getDrawable(R.drawable.home_vpn_connecty_inner_connected));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            hideProgress();
        }
    }

    /**
     * Adds the 30-day total and the current session total, then subtracts that from
     * OpenVPNService.c. A negative difference is returned as 0, so the UI never shows a negative
     * remainder.
     */
    private long getRemainingFreeTime() {
        long usage = prefs.getLong("total_30_days_service", 0L) + prefs.getLong("total_current_session_service", 0L);
        long remaining = OpenVPNService.c - usage;
        return remaining >= 0 ? remaining : 0L;
    }

    /**
     * Starts a background task for the selected server
     */
    private void fetchServers() {
        // Runs on the thread pool executor, so it does not wait behind other AsyncTasks such as
        // ServerListTask on the serial default executor.
        ServerFetchTask task = new ServerFetchTask(getContext(), selectedServer.getIp(), selectedServer.getPort(), selectedServer.getProtocol());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used when no server can be found; it ends any connect attempt before showing the toast.
     */
    private void showServerError() {
        hideProgress();
        updateUi();
        Toast.makeText(getContext(), "Failed to get available vpn server", Toast.LENGTH_LONG).show();
    }

    /**
     * Paying users see every cached server. Other users see only servers whose config is known and
     * whose sessions do not exceed that config's session limit.
     */
    private void showCountryPicker() {
        if (selectedServer == null) {
            showServerError();
            return;
        }
        boolean payingCustomer = prefs.getBoolean("user_payed_for_subscription", false);
        List<VpnServer> allServerList = (ArrayList<VpnServer>) serverCache.getServers();
        ArrayList<VpnServer> serverList = new ArrayList<>();
        if (payingCustomer) {
            serverList.addAll(allServerList);
        } else {
            // free users only see servers below their session limit
            for (VpnServer server : allServerList) {
                // Servers with no config for their IP are skipped, because there is no session
                // limit to compare against.
                VpnConfigurationPojo configuration = ServerManager.getInstance(getActivity()).getConfigForIp(server.getIp());
                if (configuration == null) {
                    continue;
                }
                // Both values are parsed from strings, and a non-numeric one throws out of the
                // picker. Example: a limit of "50" keeps a server with "50" sessions and drops one
                // with "51".
                Integer sessionLimit = Integer.valueOf(configuration.getVpnSessionLimit());
                Integer currentSessionNumber = Integer.parseInt(server.getSessions()) * 1;
                if (currentSessionNumber <= sessionLimit) {
                    serverList.add(server);
                }
            }
        }

        ServerListDialog dialog = new ServerListDialog(getContext(), serverList, selectedServer);
        dialog.setOnServerSelectedListener(new ServerListDialog.ServerSelectListener() {
            @Override
            public void onServerSelected(VpnServer selection) {
                // Saved before the comparison, so chooseServer below reads the new region.
                prefs.edit().putString("default_region_to_connect", selection.getRegionName()).apply();

                // The choice counts as unchanged when the region matches, or when "Best
                // Connection" was picked and the country matches. Only the display is refreshed
                // then, with no reconnect.
                if (selectedServer.getRegionName().equals(selection.getRegionName())
                        || (selection.getRegionName().equals("Best Connection") && selectedServer.getCountryName().equals(selection.getCountryName()))) {
                    //already selected.
                    showSelectedServer(selectedServer);
                    return;
                }
                selectedServer = chooseServer();
                showSelectedServer(selectedServer);
                // Reconnects only when a connection is active or in progress. Otherwise the new
                // server is just shown and used on the next connect.
                if (connecting || OpenVPNService.isConnected()) {
                    //already connected or connecting
                    try {
                        OpenVPNService.getInstance().stopVPN(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //reconnect
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectWithAd();
                        }
                    }, 200);
                }
            }
        });

        dialog.getIconView().setImageResource(R.drawable.ic_flag_variant_outline_black_24dp);
        dialog.getTitleView().setText(R.string.choose_country);
        dialog.show();
    }

    private void showSelectedServer(VpnServer server) {
        // A null server hides the country row and leaves every other view unchanged.
        if (server == null) {
            countryLayout.setVisibility(View.GONE);
            return;
        } else {
            countryLayout.setVisibility(View.VISIBLE);
        }
        // The drawable is looked up by the lowercased region name; the region "do" is looked up as
        // "dom".
        String iconName = server.getRegionName().toLowerCase();
        if (iconName.equals("do")) {
            iconName = "dom";
        }

        int resId = 0;
        try {
            String countryName = server.getCountryName();
            resId = getResources().getIdentifier(iconName, "drawable", getActivity().getPackageName());

            countrySelectIcon.setImageResource(resId);
            countryNameText.setText(countryName);

            // In "Best Connection" mode, the current-connection row shows the ic_speed_24px icon
            // and the text "Best Connection", while the country row still shows the real country.
            String bestConnection = prefs.getString("default_region_to_connect", "Best Connection");
            if (bestConnection.equals("Best Connection")) {
                resId = getResources().getIdentifier("ic_speed_24px", "drawable", getActivity().getPackageName());
                countryName = "Best Connection";
            }
            currentConnectionIcon.setImageResource(resId);
            bestConnectionText.setText(countryName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadServerList() {
        // Skipped while a list task is running, while connecting, or while connected, so at most
        // one ServerListTask is started here at a time.
        if (serverListTask != null || connecting || OpenVPNService.isConnected()) {
            //already loading, or a connection is active
            return;
        }
        // The application context is passed, so the task holds no reference to the activity.
        serverListTask = new ServerListTask(getActivity().getApplicationContext(), serverCache);
        serverListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Connecting is allowed only when total_30_days_service does not exceed OpenVPNService.c and
     * the user is paid, has choiceFree equal to 1, or has fewer than 5 counted connections.
     * Example: unpaid, choiceFree -1 and a counter of 5 opens the purchase prompt instead.
     */
    private void connectWithAd() {
        Integer currentFreeCount = prefs.getInt("free_connection_counter", 0);
        boolean isPaidCustomer = prefs.getBoolean("user_payed_for_subscription", false);
        int choiceFree = prefs.getInt("choiceFree", -1);

        if (!(prefs.getLong("total_30_days_service", 0L) <= OpenVPNService.c
                && (isPaidCustomer || choiceFree == 1 || currentFreeCount < 5))) {
            PurchasePrompt.pending = true;
            try {
                PurchasePrompt.show(getActivity(), true);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return;
        }
        // The counter is raised only while it is below 5, so it stops at 5, and it also counts
        // paid users' connections.
        if (currentFreeCount < 5) {
            prefs.edit().putInt("free_connection_counter", currentFreeCount + 1).apply();
        }

        // The connecting state is set before the fetch, because the fetch's failure paths clear it
        // through hideProgress.
        connecting = true;
        progressWheel.setVisibility(View.VISIBLE);
        updateUi();
        fetchPremiumProfile();
        // The interstitial is requested after the fetch starts; the Firestore path finishes
        // asynchronously, so the ad may show before the permission request.
        InterstitialAds.show(getActivity(), R.string.interstitial_id_vpn_connection, true);
    }

    /**
     * Applies the same usage gate and counter update as connectWithAd before opening the server
     * list, and the result comes back with request code 2176.
     */
    private void openServerList(boolean finish) {
        boolean isPaidCustomer = prefs.getBoolean("user_payed_for_subscription", false);
        Integer currentFreeCount = prefs.getInt("free_connection_counter", 0);
        int choiceFree = prefs.getInt("choiceFree", -1);

        if (!(prefs.getLong("total_30_days_service", 0L) <= OpenVPNService.c
                && (isPaidCustomer || choiceFree == 1 || currentFreeCount < 5))) {
            PurchasePrompt.pending = true;
            PurchasePrompt.show(getActivity(), true);
            return;
        }
        if (currentFreeCount < 5) {
            prefs.edit().putInt("free_connection_counter", currentFreeCount + 1).apply();
        }

        Intent intent = new Intent(getContext(), MainActivity.class);
        if (finish) {
            // The "quick_connect_vpn" extra is added only when finish is true.
            intent.putExtra("quick_connect_vpn", finish);
        }
        startActivityForResult(intent, 2176);
    }

    /**
     * Does nothing without a context. VpnService.prepare returns null when permission is already
     * granted, and the OK result is then delivered directly to onActivityResult.
     */
    private void requestVpnPermission() {
        if (getContext() == null) {
            return;
        }
        try {
            Intent intent = VpnService.prepare(getContext());
            if (intent != null) {
                // Sets the status to waiting for user input while the system permission dialog is
                // open.
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                try {
                    startActivityForResult(intent, 70);
                } catch (ActivityNotFoundException ane) {
                    // Devices without the system VPN dialog get an error in the VpnStatus log. The
                    // progress state is not cleared on this path.
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
            } else {
                // permission already granted
                onActivityResult(70, Activity.RESULT_OK, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the UI elements based on the current VPN connection state.
     */
    private void updateUi() {
        // prefs is fetched here when still null, so updateUi also works when it runs before
        // onCreateView has set prefs.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        boolean payingCustomer = prefs.getBoolean("user_payed_for_subscription", false);
        if (payingCustomer) {
            usageText.setVisibility(View.GONE);
            resetText.setVisibility(View.GONE);
        } else {
            usageText.setVisibility(View.VISIBLE);
            resetText.setVisibility(View.VISIBLE);

            // Shows the remaining amount from getRemainingFreeTime, formatted by DataFormatter,
            // not the amount used.
            long usage = getRemainingFreeTime();
            try {
                usageText.setText(getContext().getString(R.string.last_30_days_gb_used, DataFormatter.format(usage)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            long startDate = prefs.getLong("total_30_days_start_date", 0);
            // Days are counted as whole 24-hour periods since the stored start. Example: 10.9 days
            // ago gives 30 - 10 = 20; 31 days ago gives -1, which is raised to 1. A start of 0
            // means none is stored and shows 30.
            int daysLeft = 30;
            if (startDate > 0) {
                daysLeft = 30 - (int) ((System.currentTimeMillis() - startDate) / (24 * 60 * 60 * 1000));
                if (daysLeft < 1) {
                    daysLeft = 1;
                }
            }
            try {
                resetText.setText(getContext().getString(R.string.reset_in_days, String.valueOf(daysLeft)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // connecting takes priority over the service state, so the label reads "connecting"
            // even while an old connection is still up.
            connectVpnText.setText(getString(connecting ? R.string.connecting : (OpenVPNService.isConnected() ? R.string.disconnect : R.string.connect)));
            connectButtonText.setText(getString(connecting ? R.string.connecting : (OpenVPNService.isConnected() ? R.string.disconnect : R.string.connect)));
            // The connected colours and drawables are used only when the VPN is connected and
            // no connect is in progress.
            connectButtonText.setTextColor(getResources().getColor((OpenVPNService.isConnected() && !connecting) ? R.color.primary_connected : R.color.colorPrimary));
            connectVpnText.setTextColor(getResources().getColor((OpenVPNService.isConnected() && !connecting) ? R.color.primary_connected : R.color.colorPrimary));
            vpnLabel.setTextColor(getResources().getColor((OpenVPNService.isConnected() && !connecting) ? R.color.primary_connected : R.color.colorPrimary));
            connectButton.setBackground(getResources().getDrawable((OpenVPNService.isConnected() && !connecting) ? R.drawable.home_vpn_connecty_connected : R.drawable.home_vpn_connecty));
            connectButtonInner.setBackground(getResources().getDrawable((OpenVPNService.isConnected() && !connecting) ? R.drawable.home_vpn_connecty_inner_connected : R.drawable.home_vpn_connecty_inner));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops preference callbacks while the fragment is not visible; onResume registers them
        // again.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Pairs with the bindService call in onResume.
        getActivity().unbindService(serviceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            }
            // The UI is refreshed first, so usage text and button state are current before the
            // service binding and server load complete.
            updateUi();
            VpnServer server;
            prefs.registerOnSharedPreferenceChangeListener(this);
            Intent serviceIntent = new Intent(getActivity(), OpenVPNService.class);
            serviceIntent.setAction("de.blinkt.openvpn.START_SERVICE");
            getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // The fragment itself is the listener, so a completed load goes through
            // onServersLoaded and may resume a pending connect.
            ServerManager.getInstance(getActivity()).loadServers(this);
            // While connecting, or when the VPN is connected, a changed region preference
            // triggers a disconnect and, 200 ms later, a reconnect to the newly chosen server.
            if (connecting || OpenVPNService.isConnected()) {
                // reconnect if the configured region changed meanwhile
                server = chooseServer();
                // A null result from chooseServer, or a null selectedServer, throws here. The
                // outer catch logs it and the current connection stays as it is.
                if (!TextUtils.equals(server.getRegionName(), selectedServer.getRegionName())) {
                    try {
                        OpenVPNService.getInstance().stopVPN(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    selectedServer = server;
                    showSelectedServer(selectedServer);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectWithAd();
                        }
                    }, 200);
                }
            } else {
                // With nothing running, the preference is read again and the choice simply
                // replaces the shown server.
                selectedServer = chooseServer();
                showSelectedServer(selectedServer);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreateView. Unregistering the receiver may throw, for
        // example when it was never registered, so that failure is only logged.
        ServerStatusManager.getInstance(getActivity()).removeListener(statusListener);
        try {
            getActivity().unregisterReceiver(vpnStatusReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // 70 is the VPN permission request, 2176 the server list. A declined permission ends the
        // connect attempt; other non-OK results are ignored.
        if (result != Activity.RESULT_OK) {
            if (request == 70) {
                hideProgress();
                updateUi();
            }
            return;
        }
        // Launches the profile stored by loadProfile. A launch failure ends the connect attempt
        // with an error toast.
        if (request == 70) {
            try {
                VPNLaunchHelper.startOpenVpn(vpnProfile, getContext());
            } catch (Exception e) {
                hideProgress();
                updateUi();
                Toast.makeText(getContext(), getString(R.string.vpn_connection_error), Toast.LENGTH_LONG).show();
            }
        } else if (request == 2176) {
            // The server selected in MainActivity comes back as the "server_selection" extra. The
            // connect then starts directly, because openServerList already applied the usage
            // checks.
            selectedServer = (VpnServer) (data.getExtras().get("server_selection"));
            connecting = true;
            progressWheel.setVisibility(View.VISIBLE);
            updateUi();
            showSelectedServer(selectedServer);
            fetchPremiumProfile();
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Only the two usage keys refresh the UI, because those are the values
        // getRemainingFreeTime reads.
        if (s.equals("total_current_session_service") || s.equals("total_30_days_service")) {
            updateUi();
        }
    }
}
