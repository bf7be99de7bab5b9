package com.garvatro.proxy.vpn.region;

import android.content.Context;

import com.garvatro.proxy.vpn.ServerManager;
import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;

import java.util.List;

/**
 * Finds the "Best Connection": the least used server of the device's country, else of all.
 */
public class RegionResolver {

    private static final RegionResolver INSTANCE = new RegionResolver();

    public static RegionResolver getInstance(Context context) {
        return INSTANCE;
    }

    /** The config with the fewest sessions, or null without configs. */
    public VpnConfigurationPojo findDefaultConfig(Context context) {
        ServerManager manager = ServerManager.getInstance(context);
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        List<VpnConfigurationPojo> configs = manager.getConfigsByRegion(country);
        if (configs.isEmpty()) {
            configs = manager.getConfigs();
        }
        VpnConfigurationPojo best = null;
        for (VpnConfigurationPojo config : configs) {
            if (best == null || Integer.parseInt(config.getNumVpnSessions()) < Integer.parseInt(best.getNumVpnSessions())) {
                best = config;
            }
        }
        return best;
    }
}
