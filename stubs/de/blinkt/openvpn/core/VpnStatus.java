/* Stand-in for the OpenVPN engine's status: the state of the stand-in tunnel. */
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void updateStateString(String state, String message, int resId, ConnectionStatus status) {
        level = status;
        Log.i("VpnStatus", state + " " + message);
    }

    /** Whether a VPN is up or starting. */
    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static void logError(int resId) {
        Log.e("VpnStatus", "error, resource " + resId);
    }
}
