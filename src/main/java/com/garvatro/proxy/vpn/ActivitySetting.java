/*
 * Fills the settings screen's region list from the server configs that ServerManager holds. The
 * chosen value is stored under the preference key "default_region_to_connect".
 */
package com.garvatro.proxy.vpn;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.garvatro.proxy.vpn.appstat.pojos.VpnConfigurationPojo;

import java.util.ArrayList;

/**
 * The settings: connect on start, TCP only, and the region to connect to.
 */
public class ActivitySetting extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> regions = new ArrayList<>();
        // The head entry uses "Best Connection" as both label and value, so it is offered even
        // when no configs are loaded.
        names.add("Best Connection");
        regions.add("Best Connection");
        for (VpnConfigurationPojo config : ServerManager.getInstance(this).getConfigs()) {
            // Keeps one entry per region, labelled by the first config of that region, so two JP
            // configs yield a single entry.
            if (!regions.contains(config.getRegionName())) {
                names.add(config.getCountryName());
                regions.add(config.getRegionName());
            }
        }
        ListPreference region = (ListPreference) findPreference("default_region_to_connect");
        region.setEntries(names.toArray(new String[0]));
        region.setEntryValues(regions.toArray(new String[0]));
    }
}
