/*
 * Checks from a background thread whether a UDP answer comes back from the given address. It sends
 * one byte and waits up to one second for a reply of at most 16 bytes. A timeout or any other
 * IOException counts as unreachable.
 */
package com.garvatro.proxy.vpn.tools;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Tells whether UDP gets through: sends a datagram to the server and waits shortly for an answer.
 */
public class ServerPinger extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set on the background thread as well as returned, so callers can read it after the task
     * finishes.
     */
    public boolean reachable;

    private final String ip;
    private final String port;

    public ServerPinger(String ip, String port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1000);
            socket.send(new DatagramPacket(new byte[]{1}, 1, new InetSocketAddress(ip, Integer.parseInt(port))));
            socket.receive(new DatagramPacket(new byte[16], 16));
            reachable = true;
        } catch (IOException e) {
            reachable = false;
        }
        return reachable;
    }
}
