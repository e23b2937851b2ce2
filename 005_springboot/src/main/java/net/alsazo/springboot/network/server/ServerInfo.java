/*
 * Read access to a server's bound address, port, socket settings, open or closed state and
 * originating ServerConfig, all as boxed types.
 */
package net.alsazo.springboot.network.server;

import java.net.InetAddress;

import net.alsazo.springboot.object.TimeValue;

public interface ServerInfo {

	InetAddress getInetAddress();
	
	Integer getPort();
	
	Integer getReceiveBufferSize();
	
	Boolean getReuseAddress();
	
	Integer getSendBufferSize();
	
	TimeValue getSoTimeout();
	
	Boolean isBound();

    Boolean isClosed();
	
    ServerConfig getServerConfig();
    
}
