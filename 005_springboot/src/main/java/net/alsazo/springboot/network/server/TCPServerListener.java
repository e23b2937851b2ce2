/*
 * TCP listener that, unless overridden, builds each connection as a plain TCPServerConnection
 * through an unchecked cast.
 */
package net.alsazo.springboot.network.server;

import java.net.Socket;

public interface TCPServerListener<T extends TCPServerConnection> extends ServerListener<T> {

	@SuppressWarnings("unchecked")
	default T onCreateConnection(Socket socket, ServerInfo info) {
		return (T)new TCPServerConnection(socket);
	}
}
