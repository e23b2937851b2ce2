/*
 * Contract for starting and stopping a server, with either step able to fail with
 * ServerActionException.
 */
package net.alsazo.springboot.network.server;

import net.alsazo.springboot.network.exception.ServerActionException;

public interface ServerAction {

	void start() throws ServerActionException;
	
	void stop() throws ServerActionException;
	
}
