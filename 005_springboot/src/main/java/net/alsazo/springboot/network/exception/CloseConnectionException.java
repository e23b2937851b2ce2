package net.alsazo.springboot.network.exception;

/**
 * Closing a connection failed; wraps the cause.
 */
public class CloseConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloseConnectionException(Throwable cause) {
		super(cause);
	}

}
