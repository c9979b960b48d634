package com.bokecc.sdk.mobile.drm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Stand-in for the CC video SDK's local DRM proxy. Videos here are plain files, so it only holds
 * a loopback port for the player, until stop() closes it.
 */
public class DRMServer {
	private ServerSocket socket;

	public void start() {
		try {
			socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getPort() {
		return socket == null ? 0 : socket.getLocalPort();
	}
}
