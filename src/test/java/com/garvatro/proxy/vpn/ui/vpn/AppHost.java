package com.garvatro.proxy.vpn.ui.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.net.BindException;
import java.util.concurrent.ThreadPoolExecutor;

import de.blinkt.openvpn.core.OpenVPNService;
import udpserver.UdpResponder;

/** The host's part, as Android does it: the UDP server, the VPN consent, the VPN service's binder, the activity, the main thread. */
class AppHost {

    static ActivityController<VpnActivity> start() throws Exception {
        try {
            UdpResponder.start(41194);
        } catch (BindException alreadyRunning) {
            // started for an earlier test
        }
        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN before
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.setupService(OpenVPNService.class).onBind(null));
        ActivityController<VpnActivity> controller = Robolectric.buildActivity(VpnActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main thread, delayed tasks too, until the background tasks are done. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            Thread.sleep(20);
        } while (pool.getActiveCount() > 0);
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    }
}
