/*
 * Fills the server cache in the background from ServerManager's configs, first loading them when
 * none are held. It blocks on a latch until loadServers reports back. This works because that
 * callback arrives on the main thread while this task runs off it.
 */
package com.garvatro.smartvpn.util;

import android.content.Context;
import android.os.AsyncTask;

import com.garvatro.proxy.vpn.ServerManager;
import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.smartvpn.data.ServerCache;
import com.garvatro.smartvpn.model.VpnServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads the servers, if they are not loaded yet, and puts them into the cache unless cancelled.
 */
public class ServerListTask extends AsyncTask<Void, Void, Void> {

    public boolean cancelled;

    private final Context context;
    private final ServerCache cache;

    public ServerListTask(Context context, ServerCache cache) {
        this.context = context;
        this.cache = cache;
    }

    @Override
    protected Void doInBackground(Void... params) {
        ServerManager manager = ServerManager.getInstance(context);
        if (!manager.hasServers()) {
            CountDownLatch loaded = new CountDownLatch(1);
            manager.loadServers(loaded::countDown);
            try {
                // After 30 seconds it goes on with whatever configs are held; an interrupt ends
                // the task without touching the cache.
                loaded.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }
        ArrayList<VpnServer> servers = new ArrayList<>();
        for (VpnConfigurationPojo config : manager.getConfigs()) {
            servers.add(config.convertToServer());
        }
        // Without servers the cache keeps what an earlier start found.
        if (!cancelled && !servers.isEmpty()) {
            cache.setServers(servers);
        }
        return null;
    }
}
