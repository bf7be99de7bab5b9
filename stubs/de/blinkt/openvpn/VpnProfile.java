/* Stand-in for the OpenVPN engine's VPN profile. */
package de.blinkt.openvpn;

public class VpnProfile {

    /** The profile's name. */
    public String mName;
    public String host;
    public String port;
    public String protocol;
}
