/*
 * Watches the default shared preferences and notifies registered listeners when
 * "user_payed_for_subscription" is written as true. getInstance registers the single instance as a
 * preference listener on each call. Preference changes therefore reach listeners only after
 * getInstance has been called with a context.
 */
package com.garvatro.proxy.vpn.status;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the user has paid for a subscription.
 */
public class ServerStatusManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final ServerStatusManager INSTANCE = new ServerStatusManager();

    /**
     * Adding the same listener twice makes it fire twice, and each removal takes away one
     * occurrence.
     */
    private final List<ServerStatusListener> listeners = new ArrayList<>();

    public static ServerStatusManager getInstance(Context context) {
        // Registering again is harmless and follows the preferences of the context's application.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(INSTANCE);
        return INSTANCE;
    }

    public void addListener(ServerStatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ServerStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Writing false or removing the key notifies nobody, since getBoolean then yields false.
        if ("user_payed_for_subscription".equals(key) && prefs.getBoolean(key, false)) {
            for (ServerStatusListener listener : listeners) {
                listener.onStatusChanged();
            }
        }
    }
}
