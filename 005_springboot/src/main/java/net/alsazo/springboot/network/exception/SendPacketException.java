package net.alsazo.springboot.network.exception;

/**
 * Sending data on a connection failed; wraps the cause.
 */
public class SendPacketException extends Exception {

	private static final long serialVersionUID = 1L;

	public SendPacketException(Throwable cause) {
		super(cause);
	}

}
