/*
 * Stand-in for the OpenVPN engine's service: no tunnel device or daemon can run here; it holds
 * the stand-in tunnel and takes it down.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {

    /** The free data allowance in bytes per 30 days. */
    public static long c = 1024L * 1024 * 1024;

    /** The profile of the tunnel that is up, or null. */
    public static VpnProfile tunnel;

    private static OpenVPNService service;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** Whether the tunnel is up. */
    public static boolean isConnected() {
        return tunnel != null;
    }

    public static OpenVPNService getInstance() {
        return service;
    }

    /** Takes the tunnel down. */
    public void stopVPN(boolean replaceConnection) {
        tunnel = null;
        VPNLaunchHelper.report(this, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
