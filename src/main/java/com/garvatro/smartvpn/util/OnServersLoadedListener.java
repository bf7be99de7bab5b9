/*
 * Callback that ServerManager.loadServers calls once both Firestore reads have finished, whether
 * or not they succeeded.
 */
package com.garvatro.smartvpn.util;

public interface OnServersLoadedListener {
    void onServersLoaded();
}
