/*
 * Builds one Kafka MessageListener for a container from a listener configuration and keeps a
 * sorted, read-only map of properties describing it. The constructor first creates a reply
 * KafkaTemplate when a reply sender is configured. It then resolves a target object, or falls back
 * to a class type, and looks for a handler method by trying fixed parameter signatures in turn.
 * The chosen method is wrapped in a lambda that calls it by reflection for each record.
 * Reply-capable handlers get a KafkaReply built per record from the request's REPLY_TOPIC and
 * CORRELATION_ID headers. The reply fields must be set before the method lookup, because
 * findMethod only tries reply signatures when replyTemplate is non-null.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.AccessLevel;
import lombok.Getter;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.kafka.support.SendResult;

@Getter(AccessLevel.PACKAGE)
final class InternalListener<K, V, R> {
	
	/**
	 * Random UUID with the dashes removed, giving 32 hex characters; getInfo reports it as the
	 * listener id.
	 */
	private final String id = UUID.randomUUID().toString().replace("-", "");
	private final ConsumerProperties.Listener input;
	private final InternalContainer<K, V, R> container;
	/**
	 * replyType and replyTemplate are either both set or both null, depending on whether input has
	 * a reply sender.
	 */
	private final Class<R> replyType;
	private final KafkaTemplate<K, R> replyTemplate;
	private final MessageListener<K, V> messageListener;
	
	/**
	 * Holds the reply sender's properties (if any) plus the listener.* entries; it is sorted by
	 * key and then wrapped as unmodifiable.
	 */
	private final StringMap properties;
	
	/**
	 * Fails with an exception when the reply key type does not match or when no listener can be
	 * built from the configuration.
	 */
	static <K, V, R> InternalListener<K, V, R> of(
		KafkaHandlerImpl parent, 
		InternalContainer<K, V, R> container,
		ConsumerProperties.Listener input
	) throws Exception {
		return new InternalListener<>(parent, container, input);
	}
	
	@SuppressWarnings("unchecked")
	private InternalListener(
		KafkaHandlerImpl parent, 
		InternalContainer<K, V, R> container,
		ConsumerProperties.Listener input
	) throws Exception {
		this.container	= container;
		this.input 		= input;
		StringMap localProperties = new StringMap();
		
		ProducerProperties.Sender reply = input.getReply();
		KafkaTemplate<K, R> localReplyTemplate 	= null;
		Class<R> localReplyType					= null;
		if (reply != null) {
			// The reply template is typed by the container's key type K, so the reply sender must
			// declare exactly the same key class; any other class throws.
			Class<?> keyType = container.getContainerParams().getInput().getKeyType();
			ErrorHelper.throwIf(
				!keyType.equals(reply.getKeyType()), 
				"Invalid listener.reply key type, listener: {}, type: {} != {}", 
				input, 
				keyType,
				reply.getKeyType()
			);
			// Falls back to a new default ClientProperties when the parent has no client settings.
			ClientProperties client = ObjectHelper.useOrDefault(parent.properties.getClient(), ClientProperties::new);
			SenderParams<K, R> senderParams = SenderParams.of(client, null, reply, parent.binarySerializer);
			// The reply sender's properties are copied into the reported properties before the
			// template is built from that map.
			localProperties.putAll(senderParams.getProperties());
			localReplyTemplate = HelperProducer.createKafkaTemplate(senderParams, localProperties);
			localReplyType = (Class<R>)senderParams.getInput().getValueType();
		}
		// Assigned here, before the method lookup below, because findMethod reads replyTemplate to
		// decide whether to try KafkaReply signatures.
		this.replyTemplate 	= localReplyTemplate;
		this.replyType		= localReplyType;
		
		MessageListener<K, V> localMessageListener = null;
		String methodName 	= ObjectHelper.useOrDefault(input.getMethodName(), "").trim();
		// A resolved instance (an explicit object, a bean found by name, or a bean found by type)
		// takes precedence; classType is used only when none resolves.
		Object object		= getObject(parent.applicationContext, input);
		InternalMethod internalMethod = null;
		if (object != null) {
			internalMethod = findMethod(object.getClass(), methodName);
			localMessageListener = getMessageListenerByObject(object, internalMethod);
		} else if (input.getClassType() != null) {
			internalMethod = findMethod(input.getClassType(), methodName);
			localMessageListener = getMessageListenerByType(input.getClassType(), internalMethod);
		}
		// A null listener here means no object or classType was given, or the resolved method or
		// instance fitted none of the supported shapes.
		if (localMessageListener == null) {
			throw new Exception("Failed to create listener, please check \"object / beanName / beanType / classType / methodName\"");
		}
		if (internalMethod != null) {
			// A method without a KafkaReply parameter has a null index, which is stored as the
			// string "null".
			localProperties.put("listener.methodReplyIndex", "" + internalMethod.getReplyIndex());
			localProperties.put("listener.methodIsRecordType", "" + internalMethod.isRecordType());
			Method method = internalMethod.getMethod();
			if (method != null) {
				localProperties.put("listener.methodDeclaringClass", method.getDeclaringClass().getName());
				localProperties.put("listener.methodName", method.getName());
				localProperties.put("listener.methodReturnType", method.getReturnType().getName());
				StringBuilder paramTypes = new StringBuilder();
				for (Class<?> ptype : method.getParameterTypes()) {
					paramTypes.append(ptype.getName()).append(", ");
				}
				// Drops the trailing ", ". For (ConsumerRecord, KafkaReply) the result is
				// "org.apache.kafka.clients.consumer.ConsumerRecord,
				// net.alsazo.springboot.kafka.KafkaReply". With no parameters the builder is
				// empty and nothing is removed.
				if (paramTypes.length() > 1) {
					paramTypes.delete(paramTypes.length() - 2, paramTypes.length());
				}
				localProperties.put("listener.methodParameterTypes", paramTypes.toString());
			}
		}
		// Stored as "true" or "false", depending on whether a reply template was created.
		localProperties.put("listener.isReply", "" + (replyTemplate != null));
		localProperties.put("listener.messageListener", localMessageListener.getClass().getName());
		localProperties.put("listener.groupId", container.getMessageListenerContainer().getGroupId());
		
		// Sorted before being frozen, so the map cannot change afterwards.
		StringMap.sortKey(localProperties);
		this.messageListener = localMessageListener;
		this.properties = StringMap.unmodifiable(localProperties);
	}
	
	/**
	 * objectType is set only for an object given directly in the configuration, not for a bean
	 * looked up by name or type.
	 */
	KafkaInfo.Listener getInfo() {
		ConsumerProperties.Topic topic = input.getTopic();
		return new KafkaInfo.Listener()
				.setBeanName(input.getBeanName())
				.setBeanType(input.getBeanType())
				.setClassType(input.getClassType())
				.setContainerId(container.getId())
				.setListenerId(id)
				.setMethodName(input.getMethodName())
				.setObjectType(input.getObject() != null ? input.getObject().getClass() : null)
				.setPartitions(topic.getPartitions())
				.setIsReply(replyTemplate != null)
				.setTopic(topic.getName());
	}
	
	/**
	 * Resolution order is the explicit object, then a non-blank bean name, then a bean type; if
	 * none is set it returns null.
	 */
	private Object getObject(ApplicationContext applicationContext, ConsumerProperties.Listener listener) {
		Object object = listener.getObject();
		if (object == null) {
			String beanName = ObjectHelper.useOrDefault(listener.getBeanName(), "").trim();
			if (!beanName.isEmpty()) {
				object = applicationContext.getBean(beanName);
			} else if (listener.getBeanType() != null) {
				object = applicationContext.getBean(listener.getBeanType());
			}
		}
		return object;
	}
	
	/*
	 * The reply index is the position of the KafkaReply parameter,
	 * null when the method takes no KafkaReply.
	 */
	private InternalMethod findMethod(Class<?> clazz, String name) {
		// Candidates are tried in a fixed order, and the first match wins. With a reply template,
		// the two-parameter forms come first: (ConsumerRecord, KafkaReply) gives index 1 and
		// record type, and (KafkaReply, value) gives index 0 and value type. Then come
		// (ConsumerRecord), (value) and finally the no-argument form. For example, handle(String,
		// KafkaReply) with a String value type yields index 1 and isRecordType false.
		Class<?> valueType = container.getContainerParams().getInput().getValueType();
		if (replyTemplate != null) {
			Method method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { ConsumerRecord.class, KafkaReply.class });
			if (method != null) {
				return InternalMethod.of(method, 1, true);
			}
			method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { KafkaReply.class, ConsumerRecord.class });
			if (method != null) {
				return InternalMethod.of(method, 0, true);
			}
			method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { valueType, KafkaReply.class });
			if (method != null) {
				return InternalMethod.of(method, 1, false);
			}
			method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { KafkaReply.class, valueType });
			if (method != null) {
				return InternalMethod.of(method, 0, false);
			}
		}
		Method method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { ConsumerRecord.class });
		if (method != null) {
			return InternalMethod.of(method, null, true);
		}
		method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { valueType });
		if (method != null) {
			return InternalMethod.of(method, null, false);
		}
		// A no-argument method is treated by createMessageListener as a factory that returns the
		// listener.
		method = ObjectHelper.safeMethodOf(clazz, name, new Class<?>[] { });
		if (method != null) {
			return InternalMethod.of(method, null, false);
		}
		// A null result makes the callers use the object itself as the listener.
		return null;
	}
	
	private MessageListener<K, V> getMessageListenerByObject(Object object, InternalMethod internalMethod) throws Exception {
		if (internalMethod == null || internalMethod.getMethod() == null) {
			return getMessageListenerByInstance(object);
		}
		int modifiers = internalMethod.getMethod().getModifiers();
		// Abstract and native methods are rejected with an exception rather than returning null.
		if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
			throw new Exception("Method abstract / native not allowed");
		}
		// A static method is invoked with a null target, so the resolved object is not used.
		if (Modifier.isStatic(modifiers)) {
			return createMessageListener(null, internalMethod);
		} else if (object != null && ObjectHelper.isAssignable(internalMethod.getMethod().getDeclaringClass(), object.getClass())) {
			return createMessageListener(object, internalMethod);
		} else {
			return null;
		}
	}
	
	/**
	 * Creates an instance of clazz only when one is needed: when there is no method, or when the
	 * method is not static.
	 */
	private MessageListener<K, V> getMessageListenerByType(Class<?> clazz, InternalMethod internalMethod) throws Exception {
		if (internalMethod == null || internalMethod.getMethod() == null) {
			Object object = ObjectHelper.newInstance(clazz);
			return getMessageListenerByInstance(object);
		}
		int modifiers = internalMethod.getMethod().getModifiers();
		if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
			throw new Exception("Method abstract / native not allowed");
		}
		if (Modifier.isStatic(modifiers)) {
			return createMessageListener(null, internalMethod);
		}
		Object object = ObjectHelper.newInstance(clazz);
		if (object != null && internalMethod.getMethod().getDeclaringClass().isAssignableFrom(object.getClass())) {
			return createMessageListener(object, internalMethod);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> getMessageListenerByInstance(Object object) {
		// A direct MessageListener is used as it is; a ReplyMessageListener is adapted so that
		// each record also receives a KafkaReply.
		if (ObjectHelper.isInstance(MessageListener.class, object)) {
			return (MessageListener<K, V>)object;
		} else if (ObjectHelper.isInstance(ReplyMessageListener.class, object)) {
			ReplyMessageListener<K, V, R> replyListener = (ReplyMessageListener<K, V, R>)object;
			return (crecord) -> {
				KafkaReply<K, R> creply = createReply(crecord);
				replyListener.onMessage(crecord, creply);
			};
		} else {
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> createMessageListener(Object object, InternalMethod internalMethod) throws Exception {
		Method method = internalMethod.getMethod();
		if (method.getParameterCount() == 0) {
			if (ObjectHelper.isAssignable(MessageListener.class, method.getReturnType())) {
				return (MessageListener<K, V>)method.invoke(object);
			} else if (ObjectHelper.isAssignable(ReplyMessageListener.class, method.getReturnType())) {
				ReplyMessageListener<K, V, R> replyListener = (ReplyMessageListener<K, V, R>)method.invoke(object);
				return (crecord) -> {
					KafkaReply<K, R> creply = createReply(crecord);
					replyListener.onMessage(crecord, creply);
				};
			} else {
				return null;
			}
		} else if (method.getParameterCount() > 0) {
			if (internalMethod.getReplyIndex() != null) {
				return ObjectHelper.callOrElse(
					internalMethod.isRecordType(), 
					() -> createRecordListener(object, internalMethod), 
					() -> createDataListener(object, internalMethod)
				);
			} else {
				return ObjectHelper.callOrElse(
					internalMethod.isRecordType(), 
					() -> createNoReplyRecordListener(object, internalMethod), 
					() -> createNoReplyDataListener(object, internalMethod)
				);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns KafkaReply.empty() when the record is null or its REPLY_TOPIC header is missing or
	 * has zero length. Otherwise the topic is decoded as UTF-8, and a missing correlation id
	 * becomes an empty byte array.
	 */
	private KafkaReply<K, R> createReply(ConsumerRecord<K, V> crecord) {
		if (crecord == null) {
			return KafkaReply.empty();
		} else {
			Header hdrReplyTopic = crecord.headers().lastHeader(KafkaHeaders.REPLY_TOPIC);
			byte[] bReplyTopic	= hdrReplyTopic != null ? hdrReplyTopic.value() : ObjectHelper.emptyBinary();
			if (bReplyTopic.length == 0) {
				return KafkaReply.empty();
			} else {
				String sReplyTopic = new String(bReplyTopic, StandardCharsets.UTF_8);
				Header hdrCorrelationId = crecord.headers().lastHeader(KafkaHeaders.CORRELATION_ID);
				byte[] bCorrelationId = hdrCorrelationId != null ? hdrCorrelationId.value() : ObjectHelper.emptyBinary();
				return new KafkaReply<K, R>() {
					@Override
					public CompletableFuture<SendResult<K, R>> send(ProducerRecord<K, R> data) {
						return replyTemplate.send(data);
					}
					@Override
					public CompletableFuture<SendResult<K, R>> send(R data, Header ...headers) {
						// The two-argument ProducerRecord constructor leaves the key and partition
						// null.
						ProducerRecord<K, R> precord = new ProducerRecord<K, R>(sReplyTopic, data);
						if (headers != null) {
							for (Header header : headers) {
								precord.headers().add(header);
							}
						}
						// Any caller-supplied REPLY_TOPIC or CORRELATION_ID headers are removed
						// and replaced with the request's values, so the reply always echoes the
						// request's headers.
						precord.headers().remove(KafkaHeaders.REPLY_TOPIC).remove(KafkaHeaders.CORRELATION_ID)
						.add(KafkaHeaders.REPLY_TOPIC, bReplyTopic).add(KafkaHeaders.CORRELATION_ID, bCorrelationId);
						return replyTemplate.send(precord);
					}
				};
			}
		}
	}
	
	/**
	 * Which argument order to use is decided once here, not per record: index 0 calls (reply,
	 * record) and index 1 calls (record, reply). Checked exceptions from the reflective call are
	 * rethrown through ErrorHelper.exception.
	 */
	private MessageListener<K, V> createRecordListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			internalMethod.getReplyIndex() == 0, 
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						KafkaReply<K, R> creply = createReply(crecord);
						method.invoke(object, creply, crecord);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						KafkaReply<K, R> creply = createReply(crecord);
						method.invoke(object, crecord, creply);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	/**
	 * Same as createRecordListener, but passes the record's value instead of the whole
	 * ConsumerRecord.
	 */
	private MessageListener<K, V> createDataListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			internalMethod.getReplyIndex() == 0, 
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						KafkaReply<K, R> creply = createReply(crecord);
						method.invoke(object, creply, crecord.value());
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						KafkaReply<K, R> creply = createReply(crecord);
						method.invoke(object, crecord.value(), creply);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	/**
	 * When a reply type exists and the method's return type is assignable to it, the return value
	 * is sent as the reply for each record. Otherwise the return value is discarded.
	 */
	private MessageListener<K, V> createNoReplyRecordListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			replyType != null && ObjectHelper.isAssignable(replyType, method.getReturnType()),
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						KafkaReply<K, R> creply = createReply(crecord);
						@SuppressWarnings("unchecked")
						R value = (R)method.invoke(object, crecord);
						creply.send(value);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						method.invoke(object, crecord);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	/**
	 * Value-based counterpart of createNoReplyRecordListener: the method receives crecord.value(),
	 * and its result is sent as a reply under the same return-type rule.
	 */
	private MessageListener<K, V> createNoReplyDataListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			replyType != null && replyType.isAssignableFrom(method.getReturnType()),
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						KafkaReply<K, R> creply = createReply(crecord);
						@SuppressWarnings("unchecked")
						R value = (R)method.invoke(object, crecord.value());
						creply.send(value);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						method.invoke(object, crecord.value());
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
}
