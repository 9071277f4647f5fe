package com.brivario.lagulesti;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public class NetworkUtils {

	/**
	 * Returns whether a network interface other than loopback is up.
	 */
	static boolean isAvailable() {

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces != null && interfaces.hasMoreElements()) {

				NetworkInterface networkInterface = interfaces.nextElement();

				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ignore) {}

		return false;
	}
}
