/*
 * Checks for a network with no Context and no traffic: the first interface that is up and not
 * loopback gives true, and anything else, including an interface listing error, gives false.
 */
package com.cydevia.laguviavallen;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network, without a Context and without contacting any host.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isOnline() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are no interfaces, and the loop
            // treats that as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                // Only proves an interface is up, not that any host can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
