package net.alsazo.springboot.network.exception;

/**
 * Start or stop of a server failed; wraps the cause.
 */
public class ServerActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerActionException(Throwable cause) {
		super(cause);
	}

}
