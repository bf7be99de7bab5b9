package com.garvatro.proxy.vpn.appstat.pojos;

/**
 * The server that answers UDP datagrams, to tell whether UDP gets through.
 */
public class UdpServerPojo {

    private String ip;
    private String port;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
