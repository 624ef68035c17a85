/*
 * Checks local interfaces only, which says nothing about whether any remote host can be reached.
 */
package com.Ralronix.djahhmantap.deyanggatalgatal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is on a network.
 */
public final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up and has an address.
     */
    public static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is reported as not connected.
            e.printStackTrace();
        }
        return false;
    }
}
