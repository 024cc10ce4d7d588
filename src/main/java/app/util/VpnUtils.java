/*
 * Reports whether a VPN is active. It first asks ConnectivityManager for TYPE_VPN network info and
 * returns isConnectedOrConnecting when that info exists. It falls back to scanning network
 * interfaces when the context or manager is missing, when the info is null, or when the lookup
 * throws. The scan looks for an interface that is up, has addresses and is named "tun0" or "ppp0".
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public abstract class VpnUtils
{
    public static boolean isVpnConnected(Context context)
    {
        if (context != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
            if (connectivityManager != null) {
                try
                {
                    if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN) != null)
                    {
                        return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN).isConnectedOrConnecting();
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the connectivity lookup leads to the interface scan
                    // instead of a false result.
                    return hasVpnInterface();
                }
            }
        }
        // This line is also reached when TYPE_VPN info is null, so such a device is judged only by
        // its interface names.
        return hasVpnInterface();
    }

    public static boolean hasVpnInterface()
    {
        try {
            ArrayList<NetworkInterface> networkInterfaceList;
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces, which counts
            // as no VPN.
            if (interfaces == null) {
                return false;
            }
            networkInterfaceList = Collections.list(interfaces);
            for (NetworkInterface networkInterface : networkInterfaceList) {
                if (!networkInterface.isUp()) {
                    continue;
                }
                // Interfaces with no assigned address are ignored even when they are up.
                if (networkInterface.getInterfaceAddresses().size() == 0) {
                    continue;
                }
                CMTracer.debug("VpnUtils", "checkvpn Net name: " + networkInterface.getName());
                // Only these two exact names count, so a VPN on another interface name is reported
                // as false.
                if ("tun0".equals(networkInterface.getName()) || "ppp0".equals(networkInterface.getName())) {
                    return true;
                }
            }
            return false;
        }
        catch (Throwable e) {
            e.printStackTrace();
            // Any failure during the scan, including a SocketException from isUp, is reported as
            // no VPN.
            return false;
        }
    }
}
