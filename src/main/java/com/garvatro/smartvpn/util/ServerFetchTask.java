/*
 * Refreshes one cached server in the background from the configs ServerManager already holds,
 * matched by IP. It reads nothing from the network itself, so it only has an effect after a load.
 * With no matching config, the cache stays unchanged.
 */
package com.garvatro.smartvpn.util;

import android.content.Context;
import android.os.AsyncTask;

import com.garvatro.proxy.vpn.ServerManager;
import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.smartvpn.data.ServerCache;

/**
 * Refreshes one server in the cache from its current configuration.
 */
public class ServerFetchTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String ip;

    public ServerFetchTask(Context context, String ip, String port, String protocol) {
        this.context = context;
        this.ip = ip;
    }

    @Override
    protected Void doInBackground(Void... params) {
        VpnConfigurationPojo config = ServerManager.getInstance(context).getConfigForIp(ip);
        if (config != null) {
            new ServerCache(context).putServer(config.convertToServer());
        }
        return null;
    }
}
