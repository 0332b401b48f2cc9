/*
 * Tracks the latest available network in current and points the VPN's underlying networks at it; a
 * loss clears them only when the lost network is the tracked one.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import com.example.aman_kids_app.ZoraVpnService;

/**
 * Keeps the VPN's underlying network on the network that is available, and clears it when that
 * network is lost.
 */
public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final ZoraVpnService service;
    public Network current;

    public UnderlyingNetworkCallback(ZoraVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        current = network;
        service.setUnderlyingNetworks(new Network[]{network});
    }

    @Override
    public void onLost(Network network) {
        // Comparing with current means a network dropped after a newer one became available leaves
        // the newer setting in place.
        if (network.equals(current)) {
            current = null;
            // Null hands the choice back to the system's default network.
            service.setUnderlyingNetworks(null);
        }
    }
}
