/* Stand-in for the OpenVPN engine's profile store: keeps the profiles by name while the app runs. */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;

import d.a.a.a_2;

public class ProfileManager {

    private static final ProfileManager INSTANCE = new ProfileManager();

    private final HashMap<String, a_2> profiles = new HashMap<>();

    public static ProfileManager f(Context context) {
        return INSTANCE;
    }

    /** Keeps the profile. */
    public void a(a_2 profile) {
        profiles.put(profile.i, profile);
    }
}
