/*
 * Unchecked exception that carries a Result. Its message and its string form are the Result
 * serialized by one shared DataMapperImpl, and the serialization runs again on each call rather
 * than being stored.
 */
package net.alsazo.springboot.exception;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Result;

public class ResultRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -2556464726765449985L;

	private static final DataMapper mapper = new DataMapperImpl();
	
	private final Result result;
	
	public ResultRuntimeException(Result result) {
		this.result = result;
	}
	
	public Result getResult() {
		return result;
	}
	
	@Override
	public String getMessage() {
		return mapper.writeAsString(result, 1);
	}

	@Override
	public String toString() {
		return getMessage();
	}

}
