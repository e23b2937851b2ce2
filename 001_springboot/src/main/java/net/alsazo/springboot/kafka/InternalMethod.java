/*
 * Immutable record of a resolved handler: the Method, the position of its KafkaReply parameter
 * (null when it has none), and whether it takes the ConsumerRecord rather than the value.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;

import lombok.AccessLevel;
import lombok.Getter;

@Getter(AccessLevel.PACKAGE)
final class InternalMethod {
	
	private final Method method;
	private final Integer replyIndex;
	private final boolean isRecordType;
	
	private InternalMethod(Method method, Integer replyIndex, boolean isRecordType) {
		this.method = method;
		this.replyIndex = replyIndex;
		this.isRecordType = isRecordType;
	}
	
	static InternalMethod of(Method method, Integer replyIndex, boolean isRecordType) {
		return new InternalMethod(method, replyIndex, isRecordType);
	}
}
