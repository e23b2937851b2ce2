/*
 * UDP listener that, unless overridden, wraps each received packet in a plain UDPServerConnection
 * through an unchecked cast.
 */
package net.alsazo.springboot.network.server;

import java.net.DatagramPacket;

public interface UDPServerListener<T extends UDPServerConnection> extends ServerListener<T> {
	
	@SuppressWarnings("unchecked")
	default T onCreateConnection(DatagramPacket packet, ServerInfo info) {
		return (T)new UDPServerConnection(packet);
	}
}
