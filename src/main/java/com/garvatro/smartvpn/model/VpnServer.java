/*
 * Holds the server data the UI lists and connects with, built from a VpnConfigurationPojo or as a
 * "Best Connection" placeholder. It is Serializable so it can travel as an intent extra and be
 * stored by ServerCache. No serialVersionUID is declared, so changing its fields makes older cache
 * files unreadable, and ServerCache then returns an empty list.
 */
package com.garvatro.smartvpn.model;

import java.io.Serializable;

/**
 * A VPN server as the app shows and connects to it.
 */
public class VpnServer implements Serializable {

    private final String ip;
    private final String port;
    private final String protocol;
    private final String regionName;
    private final String countryName;
    /**
     * The only mutable field, so a fetched config can replace the "premium" marker in place.
     */
    private String configData;
    private final String fallbackConfig;
    private final String sessions;

    public VpnServer(String ip, String port, String protocol, String regionName, String countryName,
                     String configData, String fallbackConfig, String sessions) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.regionName = regionName;
        this.countryName = countryName;
        this.configData = configData;
        this.fallbackConfig = fallbackConfig;
        this.sessions = sessions;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCountryName() {
        return countryName;
    }

    /** The base64 OpenVPN config, or "premium" while it has to be fetched. */
    public String getConfigData() {
        return configData;
    }

    public void setConfigData(String configData) {
        this.configData = configData;
    }

    public String getFallbackConfig() {
        return fallbackConfig;
    }

    public String getSessions() {
        return sessions;
    }

    /** The label of the server in lists. */
    @Override
    public String toString() {
        // ArrayAdapter rows use this label: the placeholder shows "Best Connection", and other
        // servers show their country name, such as "Japan".
        return "Best Connection".equals(regionName) ? regionName : countryName;
    }
}
