/*
 * Stand-in for the OpenVPN engine's launcher: no tunnel device or daemon can run here, so it
 * brings the stand-in tunnel up and reports it as the engine does.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Log.i("VPNLaunchHelper", "tunnel " + profile.mName + " up to " + profile.host + ":" + profile.port + " " + profile.protocol);
        OpenVPNService.tunnel = profile;
        report(context, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
    }

    static void report(Context context, VpnStatus.ConnectionStatus status) {
        VpnStatus.updateStateString(status.name(), "", 0, status);
        context.sendBroadcast(new Intent("de.blinkt.openvpn.VPN_STATUS").putExtra("status", status.name()));
    }
}
