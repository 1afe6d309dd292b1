package com.melmevia.android.haicambox.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The device's non-loopback IPv4 addresses, as of the last refresh().
 */
public class NetworkAddresses {
    private static volatile List<String> addresses = Collections.emptyList();

    public static void refresh() {
        List<String> found = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        found.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        addresses = found;
    }

    public static List<String> getAddresses() {
        return addresses;
    }
}
