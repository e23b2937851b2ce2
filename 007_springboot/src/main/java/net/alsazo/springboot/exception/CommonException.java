package net.alsazo.springboot.exception;

/**
 * Checked exception of the framework, with a message or a cause.
 */
public class CommonException extends Exception {

	private static final long serialVersionUID = -5862317005046624233L;

	public CommonException(String message) {
		super(message);
	}

	public CommonException(Throwable cause) {
		super(cause);
	}

}
