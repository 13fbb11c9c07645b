/*
 * Looks through ConnectivityManager's networks for those with Wi-Fi transport. One method returns
 * the first IPv4 address found on such a network; the other reports whether any such network is
 * listed at all. Both give an empty result, null or false, when the service is missing.
 */
package me.vallator.devqs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;

public final class Network {

    public static String getIpv4Address(Context context) {
        var connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) return null;

        // Networks are checked in the order returned, and the first Wi-Fi network that has an IPv4
        // address wins.
        var networks = connectivityManager.getAllNetworks();
        for (var network : networks) {
            var capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                continue;

            var props = connectivityManager.getLinkProperties(network);
            if (props == null) continue;

            for (var addr : props.getLinkAddresses()) {
                var inetAddr = addr.getAddress();
                // IPv6 link addresses are skipped, so an IPv6 entry listed before an IPv4 one does
                // not end the search.
                if (inetAddr instanceof Inet4Address) return inetAddr.getHostAddress();
            }
        }

        // Reached when no Wi-Fi network is listed or none of them carries an IPv4 address.
        return null;
    }

    public static boolean isWifiConnected(Context context) {
        var connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) return false;

        var networks = connectivityManager.getAllNetworks();
        for (var network : networks) {
            var capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                continue;

            // Only the transport is checked here, so a Wi-Fi network counts whatever its other
            // capabilities are.
            return true;
        }

        return false;
    }

    private Network() {
        // no-op
    }
}
