/*
 * Holds the handler method chosen by InternalListener.findMethod, together with how its arguments
 * are to be passed.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;

final class InternalMethod {

	private final Method method;
	/**
	 * Null when the method takes no KafkaReply argument; otherwise 0 or 1.
	 */
	private final Integer replyIndex;
	private final boolean isRecordType;
	
	private InternalMethod(Method method, Integer replyIndex, boolean isRecordType) {
		this.method 		= method;
		this.replyIndex		= replyIndex;
		this.isRecordType	= isRecordType;
	}
	
	static InternalMethod of(Method method, Integer replyIndex, boolean isRecordType) {
		return new InternalMethod(method, replyIndex, isRecordType);
	}
	
	Method getMethod() {
		return method;
	}
	
	Integer getReplyIndex() {
		return replyIndex;
	}
	
	boolean isRecordType() {
		return isRecordType;
	}
	
}
