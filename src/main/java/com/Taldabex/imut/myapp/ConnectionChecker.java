/*
 * Walks the device's network interfaces and returns true at the first one that is up and not
 * loopback. It looks only at interface state, not at any remote host.
 */
package com.Taldabex.imut.myapp;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read
        }

        // Also reached when every interface is down or is loopback.
        return false;
    }
}
