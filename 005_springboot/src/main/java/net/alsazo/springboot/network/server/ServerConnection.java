/*
 * Contract for one accepted client connection, run as a task and identified by an id and both
 * endpoint addresses. By default it sends nothing, closes nothing and reports itself closed.
 */
package net.alsazo.springboot.network.server;

import java.net.InetSocketAddress;

import net.alsazo.springboot.network.exception.CloseConnectionException;
import net.alsazo.springboot.network.exception.SendPacketException;

public interface ServerConnection extends Runnable {

	String getId();
	
	InetSocketAddress getServerAddress();
	
	InetSocketAddress getClientAddress();
	
	default void send(byte[] data) throws SendPacketException {}
	
	default void close() throws CloseConnectionException {}
	
	default boolean isClosed() {
		return true;
	}
	
}
