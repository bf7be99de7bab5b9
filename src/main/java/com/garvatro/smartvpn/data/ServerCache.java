/*
 * Persists the server list with Java serialization in servers.ser under the app's files directory.
 * Every instance points at the same file, so each method locks on ServerCache.class rather than on
 * the instance. putServer holds that lock across its read, change and write, and the nested locks
 * are reentrant.
 */
package com.garvatro.smartvpn.data;

import android.content.Context;

import com.garvatro.smartvpn.model.VpnServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The servers to list, kept in the app's files across starts.
 */
public class ServerCache {

    private final File file;

    public ServerCache(Context context) {
        file = new File(context.getFilesDir(), "servers.ser");
    }

    /** The cached servers; empty before the first load. */
    @SuppressWarnings("unchecked")
    public ArrayList<VpnServer> getServers() {
        synchronized (ServerCache.class) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (ArrayList<VpnServer>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // A missing file, a damaged file or one written in an older class shape all read
                // as an empty list.
                return new ArrayList<>();
            }
        }
    }

    public void setServers(ArrayList<VpnServer> servers) {
        synchronized (ServerCache.class) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(servers);
            } catch (IOException e) {
                // A failed write is only printed; the caller is not told.
                e.printStackTrace();
            }
        }
    }

    /** Replaces the cached server of the same IP, or adds it. */
    public void putServer(VpnServer server) {
        synchronized (ServerCache.class) {
            ArrayList<VpnServer> servers = getServers();
            servers.removeIf(cached -> cached.getIp().equals(server.getIp()));
            servers.add(server);
            setServers(servers);
        }
    }
}
