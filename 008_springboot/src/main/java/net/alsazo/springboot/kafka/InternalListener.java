/*
 * Turns one configured listener entry into a Kafka MessageListener that calls user code by
 * reflection, optionally with a reply channel. The constructor first builds a reply KafkaTemplate
 * when a reply sender is configured. It then resolves the target (a given object, a Spring bean by
 * name or type, or a class to instantiate), picks a method whose signature fits, and wraps it in a
 * listener lambda. For each consumed record, createReply reads the reply-topic and correlation-id
 * headers so that user code, or a suitable return value, can answer through that template. Details
 * of the chosen method are collected into a sorted, read-only property map.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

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

final class InternalListener<K, V, R> {

	/**
	 * Random UUID with the dashes removed, giving a 32-character hex string.
	 */
	private final String id;
	private final ConsumerProperties.Listener input;
	private final InternalContainer<K, V, R> container;
	/**
	 * Value type of replies. It stays null when no reply sender is configured, and then the
	 * no-reply listeners never send a returned value.
	 */
	private final Class<R> replyType;
	/**
	 * Null when no reply is configured. findMethod and getInfo test it to decide whether reply
	 * signatures apply.
	 */
	private final KafkaTemplate<K, R> replyTemplate;
	private final MessageListener<K, V> messageListener;
	private final StringMap properties;
	
	static <K, V, R> InternalListener<K, V, R> of(final KafkaHandlerImpl parent, final InternalContainer<K, V, R> container, final ConsumerProperties.Listener input) throws Exception {
		return new InternalListener<>(parent, container, input);
	}
	
	@SuppressWarnings("unchecked")
	private InternalListener(final KafkaHandlerImpl parent, final InternalContainer<K, V, R> container, final ConsumerProperties.Listener input) throws Exception {
		this.id			= UUID.randomUUID().toString().replace("-", "");
		this.container	= container;
		this.input		= input;
		
		final StringMap properties				= new StringMap();
		
		final ProducerProperties.Sender reply 	= input.getReply();
		KafkaTemplate<K, R> replyTemplate		= null;
		Class<R> replyType						= null;
		if (reply != null) {
			final Class<?> keyType = container.getContainerParams().getInput().getKeyType();
			// The reply template is typed KafkaTemplate<K, R> with the consumer's K, so the reply
			// key type must equal the container's input key type; any other type aborts
			// construction.
			ErrorHelper.throwIf(!keyType.equals(reply.getKeyType()), () -> ErrorHelper.exception("Invalid listener.reply key type, listener: {}, type: {} != {}", input, keyType, reply.getKeyType()));
			
			final ClientProperties client = ObjectHelper.useOrDefault(parent.properties.getClient(), ClientProperties::new);
			final SenderParams<K, R> senderParams = SenderParams.of(client, null, reply, parent.binarySerializer);
			// The reply sender settings are copied in first, and this same map is then handed to
			// HelperProducer to build the template.
			properties.putAll(senderParams.getProperties());
			
			replyTemplate 	= HelperProducer.createKafkaTemplate(senderParams, properties);
			replyType 		= senderParams.getInput().getValueType();
		}
		
		// These fields must be set before findMethod runs below, because findMethod reads
		// replyTemplate to decide whether to try reply signatures. If they were assigned later,
		// every reply method would be skipped.
		this.replyTemplate	= replyTemplate;
		this.replyType		= replyType;
		
		MessageListener<K, V> messageListener	= null;
		
		// A missing method name becomes "", which is still passed to findMethod.
		final String mName				= ObjectHelper.useOrDefault(input.getMethodName(), "").trim();
		final Object object 			= getObject(parent.applicationContext, input);
		InternalMethod internalMethod 	= null;
		// A directly given or Spring-resolved object takes precedence. classType is used only when
		// no object was found, and in that case a new instance is created unless the chosen method
		// is static.
		if (object != null) {
			internalMethod 	= findMethod(object.getClass(), mName);
			messageListener	= getMessageListenerByObject(object, internalMethod);
		} else if (input.getClassType() != null) {
			internalMethod 	= findMethod(input.getClassType(), mName);
			messageListener	= getMessageListenerByType(input.getClassType(), internalMethod);
		}
		
		// A null listener here covers several cases: no signature matched and the target
		// implements neither listener interface, the declaring class did not fit the target, or a
		// zero-argument method returned something other than a listener.
		if (messageListener == null) {
			throw new Exception("Failed to create listener, please check \"object / beanName / beanType / classType / methodName\"");
		}
		
		// internalMethod is null when no signature matched. The target itself then served as the
		// listener, and no method keys are recorded.
		if (internalMethod != null) {
			properties.put("listener.methodReplyIndex", "" + internalMethod.getReplyIndex());
			properties.put("listener.methodIsRecordType", "" + internalMethod.isRecordType());
			final Method method = internalMethod.getMethod();
			if (method != null) {
				properties.put("listener.methodDeclaringClass", method.getDeclaringClass().getName());
				properties.put("listener.methodName", method.getName());
				properties.put("listener.methodReturnType", method.getReturnType().getName());

				// Parameter type names are joined with ", ". For (ConsumerRecord, KafkaReply) the
				// trailing ", " is cut, giving "org.apache.kafka.clients.consumer.ConsumerRecord,
				// net.alsazo.springboot.kafka.KafkaReply".
				final StringBuilder paramTypes = new StringBuilder();
				for (final Class<?> ptype : method.getParameterTypes()) {
					paramTypes.append(ptype.getName()).append(", ");
				}
				// With no parameters the builder stays empty, so the cut is skipped and the stored
				// value is "".
				if (paramTypes.length() > 1) {
					paramTypes.delete(paramTypes.length() - 2, paramTypes.length());
				}
				properties.put("listener.methodParameterTypes", paramTypes.toString());
			}
		}
		properties.put("listener.isReply", "" + (replyTemplate != null));
		properties.put("listener.messageListener", messageListener.getClass().getName());
		properties.put("listener.groupId", container.getMessageListenerContainer().getGroupId());
		
		// Keys are sorted before the map is frozen, so readers see the sender keys and listener.*
		// keys in key order.
		StringMap.sortKey(properties);
		this.messageListener				= messageListener;
		this.properties						= StringMap.unmodifiable(properties);	
	}
	
	/**
	 * Reads input.getTopic() without a null check, so a listener entry needs a topic. objectType
	 * reflects only an object given directly in config, not one looked up as a bean.
	 */
	KafkaInfo.Listener getInfo() {
		final ConsumerProperties.Topic topic = input.getTopic();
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
	 * Resolution order is an explicit object, then a non-blank bean name, then a bean type; a
	 * whitespace-only name counts as absent. Returns null when none is set, which leaves the
	 * caller to try classType.
	 */
	private Object getObject(final ApplicationContext applicationContext, final ConsumerProperties.Listener listener) {
		Object object = listener.getObject();
		if (object == null) {
			final String beanName	= ObjectHelper.useOrDefault(listener.getBeanName(), "").trim();
			if (!beanName.isEmpty()) {
				object = applicationContext.getBean(beanName);
			} else if (listener.getBeanType() != null) {
				object = applicationContext.getBean(listener.getBeanType());
			}
		}
		return object;
	}
	
	// Reply signatures are tried first (only when a reply template exists), then record, value and no-arg signatures
	private InternalMethod findMethod(final Class<?> clazz, final String name) {
		// valueType is the container's declared input value type, and the value-based signatures
		// below are looked up with it.
		final Class<?> valueType = container.getContainerParams().getInput().getValueType();
		Method method;
		if (replyTemplate != null) {
			method = ObjectHelper.safeMethodOf(clazz, name, new Class[] { ConsumerRecord.class, KafkaReply.class });
			if (method != null) {
				// The second argument is the KafkaReply parameter index (1 here, 0 in the swapped
				// form). The boolean tells whether the other parameter is the whole ConsumerRecord
				// rather than its value. A null index marks a no-reply signature.
				return InternalMethod.of(method, 1, true);
			}
			method = ObjectHelper.safeMethodOf(clazz, name, new Class[] { KafkaReply.class, ConsumerRecord.class });
			if (method != null) {
				return InternalMethod.of(method, 0, true);
			}
			method = ObjectHelper.safeMethodOf(clazz, name, new Class[] { valueType, KafkaReply.class });
			if (method != null) {
				return InternalMethod.of(method, 1, false);
			}
			method = ObjectHelper.safeMethodOf(clazz, name, new Class[] { KafkaReply.class, valueType });
			if (method != null) {
				return InternalMethod.of(method, 0, false);
			}
		}
		method = ObjectHelper.safeMethodOf(clazz, name, new Class[] { ConsumerRecord.class });
		if (method != null) {
			return InternalMethod.of(method, null, true);
		}
		method = ObjectHelper.safeMethodOf(clazz, name, new Class[] { valueType });
		if (method != null) {
			return InternalMethod.of(method, null, false);
		}
		// Zero-argument method: createMessageListener treats it as a factory whose return value
		// must be a MessageListener or ReplyMessageListener.
		method = ObjectHelper.safeMethodOf(clazz, name, new Class[0]);
		if (method != null) {
			return InternalMethod.of(method, null, false);
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> getMessageListenerByObject(final Object object, final InternalMethod internalMethod) throws Exception {
		// With no matching method, the object itself must be a listener;
		// getMessageListenerByInstance returns null otherwise.
		if (internalMethod == null || internalMethod.getMethod() == null) {
			return (MessageListener<K, V>)getMessageListenerByInstance(object);
		}
		final int modifiers = internalMethod.getMethod().getModifiers();
		// Abstract or native methods throw here instead of returning null, so the error message
		// differs from the generic failure raised in the constructor.
		if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
			throw new Exception("Method abstract / native not allowed");
		}
		// Static methods are invoked with a null target, so the resolved object is not used.
		if (Modifier.isStatic(modifiers)) {
			return createMessageListener(null, internalMethod);
		}
		// A non-static method must come from a type the object fits. Otherwise null is returned
		// and construction fails.
		if (object == null || !ObjectHelper.isAssignable(internalMethod.getMethod().getDeclaringClass(), object.getClass())) {
			return null;
		}
		return createMessageListener(object, internalMethod);
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> getMessageListenerByType(final Class<?> clazz, final InternalMethod internalMethod) throws Exception {
		if (internalMethod == null || internalMethod.getMethod() == null) {
			// On the type path a fresh instance is created from classType, both when the class
			// itself is a listener and when a non-static method is chosen.
			final Object object = ObjectHelper.newInstance(clazz);
			return (MessageListener<K, V>)getMessageListenerByInstance(object);
		}
		final int modifiers = internalMethod.getMethod().getModifiers();
		if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
			throw new Exception("Method abstract / native not allowed");
		}
		if (Modifier.isStatic(modifiers)) {
			return createMessageListener(null, internalMethod);
		}
		final Object object = ObjectHelper.newInstance(clazz);
		if (object == null || !internalMethod.getMethod().getDeclaringClass().isAssignableFrom(object.getClass())) {
			return null;
		}
		return createMessageListener(object, internalMethod);
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> getMessageListenerByInstance(final Object object) {
		// A plain MessageListener is used as it is. A ReplyMessageListener is adapted by building
		// a KafkaReply for each record and passing both.
		if (ObjectHelper.isInstance(MessageListener.class, object)) {
			return (MessageListener<K, V>)object;
		}
		if (ObjectHelper.isInstance(ReplyMessageListener.class, object)) {
			final ReplyMessageListener<K, V, R> replyListener = (ReplyMessageListener<K, V, R>)object;
			return crecord -> { 
				final KafkaReply<K, R> creply = createReply(crecord);
				replyListener.onMessage(crecord, creply);
			};
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> createMessageListener(final Object object, final InternalMethod internalMethod) throws Exception {
		final Method method = internalMethod.getMethod();
		// Zero-argument methods are called once here, during construction, and what they return
		// becomes the listener; the method is not called per record.
		if (method.getParameterCount() == 0) {
			if (ObjectHelper.isAssignable(MessageListener.class, method.getReturnType())) {
				return (MessageListener<K, V>)method.invoke(object);
			} else if (ObjectHelper.isAssignable(ReplyMessageListener.class, method.getReturnType())) {
				final ReplyMessageListener<K, V, R> replyListener = (ReplyMessageListener<K, V, R>)method.invoke(object);
				return crecord -> { 
					final KafkaReply<K, R> creply = createReply(crecord);
					replyListener.onMessage(crecord, creply);
				};
			}
			return null;
		} 
		if (method.getParameterCount() > 0) {
			// A non-null reply index means the signature takes a KafkaReply. isRecordType then
			// chooses between passing the whole ConsumerRecord or only its value.
			if (internalMethod.getReplyIndex() != null) {
				return ObjectHelper.callOrElse(
					internalMethod.isRecordType(),
					() -> createRecordListener(object, internalMethod),
					() -> createDataListener(object, internalMethod)
				);
			}
			return ObjectHelper.callOrElse(
				internalMethod.isRecordType(),
				() -> createNoReplyRecordListener(object, internalMethod),
				() -> createNoReplyDataListener(object, internalMethod)
			);
		}
		return null;
	}
	
	private KafkaReply<K, R> createReply(final ConsumerRecord<K, V> crecord) {
		// Returns KafkaReply.empty() when there is no record or the request lacks a non-empty
		// reply-topic header. If several reply-topic headers exist, the last one wins.
		if (crecord == null) {
			return KafkaReply.empty();
		}
		final Header hdrReplyTopic 	= crecord.headers().lastHeader(KafkaHeaders.REPLY_TOPIC);
		final byte[] bReplyTopic	= hdrReplyTopic != null ? hdrReplyTopic.value() : ObjectHelper.emptyBinary();
		if (bReplyTopic.length == 0) {
			return KafkaReply.empty();
		}
		// The topic name is decoded as UTF-8. The correlation id is kept as raw bytes and is empty
		// when its header is missing.
		final String sReplyTopic = new String(bReplyTopic, StandardCharsets.UTF_8);
		
		final Header hdrCorrelationId 	= crecord.headers().lastHeader(KafkaHeaders.CORRELATION_ID);
		final byte[] bCorrelationId		= hdrCorrelationId != null ? hdrCorrelationId.value() : ObjectHelper.emptyBinary();
		return new KafkaReply<K, R>() {
			@Override
			public CompletableFuture<SendResult<K, R>> send(final ProducerRecord<K, R> data) {
				return replyTemplate.send(data);
			}
			@Override
			public CompletableFuture<SendResult<K, R>> send(final R data, final Header... headers) {
				// The record has no key or partition, only the reply topic taken from the request.
				final ProducerRecord<K, R> precord = new ProducerRecord<>(sReplyTopic, data);
				if (headers != null) {
					for (final Header header : headers) {
						precord.headers().add(header);
					}
				}
				// Any reply-topic or correlation-id header passed by the caller is removed and
				// replaced with the request's values, so the reply carries the request's
				// correlation id.
				precord.headers()
					.remove(KafkaHeaders.REPLY_TOPIC)
					.remove(KafkaHeaders.CORRELATION_ID)
					.add(KafkaHeaders.REPLY_TOPIC, bReplyTopic)
					.add(KafkaHeaders.CORRELATION_ID, bCorrelationId);
				return replyTemplate.send(precord);
			}
		};
	}
	
	private MessageListener<K, V> createRecordListener(final Object object, final InternalMethod internalMethod) {
		final Method method = internalMethod.getMethod();
		// The first supplier matches replyIndex 0 and passes the reply before the record; the
		// second passes the record first.
		return ObjectHelper.callOrElse(
			internalMethod.getReplyIndex() == 0,
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						final KafkaReply<K, R> creply	= createReply(crecord);
						method.invoke(object, creply, crecord);
					} catch (final Exception e) {
						// onMessage declares no checked exceptions, so reflective failures are
						// rethrown through ErrorHelper.exception. A new KafkaReply is built for
						// each record.
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						final KafkaReply<K, R> creply	= createReply(crecord);
						method.invoke(object, crecord, creply);
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	private MessageListener<K, V> createDataListener(final Object object, final InternalMethod internalMethod) {
		final Method method = internalMethod.getMethod();
		// Uses the same argument ordering as createRecordListener, but the method receives
		// crecord.value() instead of the record.
		return ObjectHelper.callOrElse(
			internalMethod.getReplyIndex() == 0,
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						final KafkaReply<K, R> creply	= createReply(crecord);
						method.invoke(object, creply, crecord.value());
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> {
					try {
						final KafkaReply<K, R> creply	= createReply(crecord);
						method.invoke(object, crecord.value(), creply);
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> createNoReplyRecordListener(final Object object, final InternalMethod internalMethod) {
		final Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			replyType != null && ObjectHelper.isAssignable(replyType, method.getReturnType()),
			() -> {
				ObjectHelper.skip();
				return (crecord) -> { 
					try {
						final KafkaReply<K, R> creply	= createReply(crecord);
						final R value					= (R)method.invoke(object, crecord);
						creply.send(value);
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> { 
					try {
						method.invoke(object, crecord);
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	@SuppressWarnings("unchecked")
	private MessageListener<K, V> createNoReplyDataListener(final Object object, final InternalMethod internalMethod) {
		final Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			replyType != null && replyType.isAssignableFrom(method.getReturnType()),
			() -> {
				ObjectHelper.skip();
				return (crecord) -> { 
					try {
						final KafkaReply<K, R> creply	= createReply(crecord);
						final R value					= (R)method.invoke(object, crecord.value());
						creply.send(value);
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			},
			() -> {
				ObjectHelper.skip();
				return (crecord) -> { 
					try {
						method.invoke(object, crecord.value());
					} catch (final Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}

	String getId() {
		return id;
	}

	ConsumerProperties.Listener getInput() {
		return input;
	}

	InternalContainer<K, V, R> getContainer() {
		return container;
	}

	Class<R> getReplyType() {
		return replyType;
	}

	KafkaTemplate<K, R> getReplyTemplate() {
		return replyTemplate;
	}

	MessageListener<K, V> getMessageListener() {
		return messageListener;
	}

	StringMap getProperties() {
		return properties;
	}

}
