package jp.co.cyberagent.base.parrot;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import jp.co.cyberagent.base.util.BLog;

/**
 * Device facts that the Parrot calls log.
 */
public final class Util {

    private static final String TAG = Util.class.getSimpleName();

    private Util() {
    }

    /**
     * The first address of this device that is not a loopback one, IPv4 or IPv6 as asked, or an
     * empty string when there is none.
     */
    public static String getIpAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            BLog.w(TAG, "no network interface: %s", e);
        }
        return "";
    }
}
