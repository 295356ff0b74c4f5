/*
 * Walks the network interfaces in the order the platform reports them and returns, as text, the
 * first address that is neither loopback nor link-local.
 */
package network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * <PRE>
 * 取得ip位置
 *
 * </PRE>
 */
public class IpAddress {

	/**
	 * 取得區域ip位置
	 * @return 區域ip位置
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			System.out.println("WifiPreference IpAddress" + ex.toString());
		}
		// null means that no such address was found or that the interfaces could not be listed.
		return null;
	}
}
