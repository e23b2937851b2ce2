/*
 * An unchecked exception that carries a Result. Its message is that Result serialized by the
 * default data mapper, rebuilt on each call. The static factories build the Result from a Result,
 * a Message, a Throwable with optional depth, or a code with parameters.
 */
package net.alsazo.springboot.exception;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;

public class ResultRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2556464726765449985L;
	
	private final Result result;
	
	public ResultRuntimeException(Result result) {
		this.result = result;
	}
	
	public Result getResult() {
		return result;
	}
	
	@Override
	public String getMessage() {
		return FrameworkHelper.defaultDataMapper().writeAsString(result, 0, true);
	}
	
	@Override
	public String toString() {
		// Returns only the serialized Result, without the class-name prefix of the default
		// Throwable.toString.
		return getMessage();
	}
	
	// Static Create
	
	public static ResultRuntimeException of(Result result) {
		return new ResultRuntimeException(result);
	}
	
	public static ResultRuntimeException of(Message message) {
		return new ResultRuntimeException(Result.error(message));
	}
	
	public static ResultRuntimeException of(Throwable throwable, int deep) {
		Result result = FrameworkHelper.getErrorAsResult(throwable, deep);
		return new ResultRuntimeException(result);
	}
	
	public static ResultRuntimeException of(Throwable throwable) {
		Result result = FrameworkHelper.getErrorAsResult(throwable);
		return new ResultRuntimeException(result);
	}
	
	public static ResultRuntimeException of(String code, Object... parameters) {
		// The message code and parameters are wrapped in an error Result, with null as
		// Message.of's first argument.
		return new ResultRuntimeException(Result.error(Message.of(null, code, parameters)));
	}
	
}
