/*
 * Keeps the app-wide list of VPN server configs and the UDP test server, both read from Firestore
 * by loadServers. The rest of the app reads them through lookups by region and by IP. A single
 * instance is created lazily and shared. Its list stays empty and the UDP server null until a read
 * succeeds, and a failed read keeps whatever an earlier load stored. Callers such as
 * ServerListTask start loadServers and wait for the listener before reading.
 */
package com.garvatro.proxy.vpn;

import android.content.Context;

import com.garvatro.proxy.vpn.appstat.pojos.UdpServerPojo;
import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.smartvpn.util.OnServersLoadedListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the server configurations and the UDP server from Firestore and keeps them.
 */
public class ServerManager {

    private static ServerManager instance;

    private List<VpnConfigurationPojo> configs = new ArrayList<>();
    private UdpServerPojo udpServer;

    public static synchronized ServerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    /**
     * Reads all configs of "vpn-servers" and the first document of "udp-server", then calls the
     * listener on the main thread, whether or not the reads succeeded.
     */
    public void loadServers(OnServersLoadedListener listener) {
        // The UDP read starts only after the server read completes, so the listener fires once,
        // after both.
        FirebaseFirestore.getInstance().collection("vpn-servers").get().addOnCompleteListener(servers -> {
            if (servers.isSuccessful()) {
                List<VpnConfigurationPojo> loaded = new ArrayList<>();
                for (DocumentSnapshot document : servers.getResult().getDocuments()) {
                    loaded.add(document.toObject(VpnConfigurationPojo.class));
                }
                // The list is built apart and swapped in whole, so readers never get a half-filled
                // list; on a failed read the old list stays.
                configs = loaded;
            }
            FirebaseFirestore.getInstance().collection("udp-server").get().addOnCompleteListener(udp -> {
                // An empty collection leaves udpServer as it was, which is null before any
                // successful read.
                if (udp.isSuccessful() && !udp.getResult().getDocuments().isEmpty()) {
                    udpServer = udp.getResult().getDocuments().get(0).toObject(UdpServerPojo.class);
                }
                listener.onServersLoaded();
            });
        });
    }

    public boolean hasServers() {
        return !configs.isEmpty();
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<VpnConfigurationPojo> getConfigs() {
        return configs;
    }

    public List<VpnConfigurationPojo> getConfigsByRegion(String region) {
        List<VpnConfigurationPojo> found = new ArrayList<>();
        for (VpnConfigurationPojo config : configs) {
            // Matching ignores case; with no match the result is an empty list.
            if (config.getRegionName().equalsIgnoreCase(region)) {
                found.add(config);
            }
        }
        return found;
    }

    public VpnConfigurationPojo getConfigForIp(String ip) {
        for (VpnConfigurationPojo config : configs) {
            if (config.getIp().equals(ip)) {
                return config;
            }
        }
        return null;
    }

    public UdpServerPojo getUdpServer() {
        return udpServer;
    }

    /** The numeric address of a host name, or the value itself where it does not resolve. */
    public String resolveIp(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }
}
