/*
 * No message or cause is passed to Exception, so getMessage builds its text from the Result on
 * each call. of is equivalent to the constructor.
 */
package net.alsazo.springboot.exception;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.object.Result;

/**
 * Checked exception that carries a Result. Its message is the serialized Result.
 */
public class ResultException extends Exception {

	private static final long serialVersionUID = 7316010581364521868L;

	private final Result result;

	public ResultException(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		// Serialized anew on every call and never cached; a null result is handed to the mapper as
		// is.
		return FrameworkHelper.defaultDataMapper().writeAsString(result, 0, true);
	}

	public static ResultException of(Result result) {
		return new ResultException(result);
	}

}
