/*
 * Callback contract for a server: the start, error and stop hooks and the per-connection error and
 * close hooks default to doing nothing, so an implementation only has to supply
 * onHandleConnection.
 */
package net.alsazo.springboot.network.server;

public interface ServerListener<T extends ServerConnection> {
	
	//	-------------------------------------
	//	ServerAction
	//	-------------------------------------
	
	default void onServerStarted(ServerInfo info) {
	}
	
	default void onServerError(ServerInfo info, Throwable t) {
	}
	
	default void onServerStopped(ServerInfo info) {
	}
	
	
	//	-------------------------------------
	//	ServerConnection
	//	-------------------------------------	
	
	default void onConnectionError(T connection, Throwable t) {
	}
	
	default void onConnectionClosed(T connection) {
	}
	
	void onHandleConnection(T connection) throws Exception;
	
}
