/* Stand-in for the OpenVPN engine's profile store: keeps the profiles by name while the app runs. */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {

    private static final ProfileManager INSTANCE = new ProfileManager();

    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static ProfileManager getInstance(Context context) {
        return INSTANCE;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }
}
