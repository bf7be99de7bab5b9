/*
 * Callback that ServerStatusManager calls when the paid-subscription preference is written as
 * true.
 */
package com.garvatro.proxy.vpn.status;

public interface ServerStatusListener {
    void onStatusChanged();
}
