/*
 * Holds one server document as ServerManager reads it from Firestore, with every value kept as a
 * string, and turns it into the VpnServer the app works with. RegionResolver parses numVpnSessions
 * with Integer.parseInt, so that value must be a decimal integer.
 */
package com.garvatro.proxy.vpn.appstat.pojos;

import com.garvatro.smartvpn.model.VpnServer;

/**
 * A server's configuration as the database keeps it.
 */
public class VpnConfigurationPojo {

    private String ip;
    private String port;
    private String protocol;
    private String regionName;
    private String countryName;
    private String configData;
    private String fallbackConfig;
    private String numVpnSessions;
    private String vpnSessionLimit;

    public String getIp() {
        return ip;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getConfigData() {
        return configData;
    }

    public String getNumVpnSessions() {
        return numVpnSessions;
    }

    public String getVpnSessionLimit() {
        return vpnSessionLimit;
    }

    /**
     * The session count becomes the server's sessions value; vpnSessionLimit is not carried over.
     */
    public VpnServer convertToServer() {
        return new VpnServer(ip, port, protocol, regionName, countryName, configData, fallbackConfig, numVpnSessions);
    }
}
