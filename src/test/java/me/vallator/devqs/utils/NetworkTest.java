/*
 * Checks the Network helper against Robolectric's fake ConnectivityManager. A cellular network
 * alone gives no IPv4 address and no Wi-Fi. Once a Wi-Fi network is added, its IPv4 address is
 * returned even though an IPv6 address is listed first.
 */
package me.vallator.devqs.utils;

import static android.net.NetworkCapabilities.TRANSPORT_CELLULAR;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));

    /**
     * Registers a network under netId with a single transport type, and gives it link addresses
     * written in address/prefix-length form.
     */
    private void addNetwork(int netId, int transport, String... addresses) {
        var network = ShadowNetwork.newInstance(netId);
        connectivity.addNetwork(network, null);
        connectivity.setNetworkCapabilities(network, new NetworkCapabilities.Builder().addTransportType(transport).build());
        var props = new LinkProperties();
        for (String address : addresses) props.addLinkAddress(new LinkAddress(address));
        connectivity.setLinkProperties(network, props);
    }

    @Test
    public void onlyWifiCountsAndGivesItsIpv4AddressAfterAnIpv6One() {
        // Removes every network the shadow already holds, so only the networks added below exist.
        connectivity.clearAllNetworks();
        addNetwork(1, TRANSPORT_CELLULAR, "10.0.0.5/8");
        assertNull(Network.getIpv4Address(app));
        assertFalse(Network.isWifiConnected(app));

        addNetwork(2, TRANSPORT_WIFI, "fe80::1/64", "192.168.1.20/24");
        assertEquals("192.168.1.20", Network.getIpv4Address(app));
        assertTrue(Network.isWifiConnected(app));
    }
}
