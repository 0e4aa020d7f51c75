package com.weldatro.andoz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
public class NetworkChecker {

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
			}
		} catch (SocketException e) {
			// no interfaces can be listed: no network
		}
		return false;
	}
}
