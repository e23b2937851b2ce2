/*
 * Plain unchecked exception whose five constructors pass their arguments unchanged to
 * RuntimeException. A failure can be rethrown with an optional message and cause, and with chosen
 * suppression and stack-trace settings.
 */
package net.alsazo.springboot.exception;

public class RethrowException extends RuntimeException {

	private static final long serialVersionUID = 1466604949847437118L;
	
	public RethrowException() {
		super();
	}

	public RethrowException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RethrowException(String message, Throwable cause) {
		super(message, cause);
	}

	public RethrowException(String message) {
		super(message);
	}

	public RethrowException(Throwable cause) {
		super(cause);
	}

}
