/*
 * Turns one configured listener entry into a Spring Kafka MessageListener for its container. The
 * constructor first builds an optional reply KafkaTemplate. It then resolves a target object from
 * the given instance, a bean looked up by name or by type, or classType, and picks a handler
 * method by signature. That method is wrapped in a lambda that invokes it reflectively for each
 * record. Reply-capable handlers get a KafkaReply built from the incoming record's
 * kafka_replyTopic and kafka_correlationId headers, and metadata about the chosen method is
 * gathered into an unmodifiable property map.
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
import org.springframework.kafka.support.SendResult;

@SuppressWarnings("unchecked")
final class InternalListener<K, V, R> {
	
	/**
	 * A random UUID with its dashes removed, i.e. 32 hex characters, reported as the listener id
	 * by getInfo.
	 */
	private final String id			= UUID.randomUUID().toString().replace("-", "");
	
	private final ConsumerProperties.Listener input;
	private final InternalContainer<K, V, R> container;
	
	private final Class<R> replyType;
	private final KafkaTemplate<K, R> replyTemplate;
	private final MessageListener<K, V> messageListener;
	private final StringMap properties;
	
	static <K, V, R> InternalListener<K, V, R> of(KafkaHandlerImpl parent, InternalContainer<K, V, R> container, ConsumerProperties.Listener input) throws Exception {
		return new InternalListener<K, V, R>(parent, container, input);
	}
	
	private InternalListener(KafkaHandlerImpl parent, InternalContainer<K, V, R> container, ConsumerProperties.Listener input) throws Exception {
		this.container	= container;
		this.input 		= input;
		StringMap props	= new StringMap();
		
		ProducerProperties.Sender reply				= input.getReply();
		KafkaTemplate<K, R> template				= null;
		Class<R> type								= null;
		// Without a reply config, replyTemplate and replyType both stay null, and findMethod then
		// only considers one-argument and no-argument signatures.
		if (reply != null) {
			Class<?> keyType = container.getContainerParams().getInput().getKeyType();
			// The reply template is typed KafkaTemplate<K, R> and shares K with the consumed
			// records. A reply sender whose key type differs from the container's input key type
			// (e.g. Long vs String) is therefore rejected here.
			ErrorHelper.throwIf(!keyType.equals(reply.getKeyType()), () ->  
				ErrorHelper.exception(
					"Invalid listener.reply key type, listener: {}, type: {} != {}", 
					input, keyType, reply.getKeyType()
				)
			);
			ClientProperties client  		= ObjectHelper.useOrDefault(parent.properties.getClient(), ClientProperties::new);
			SenderParams<K, R> senderParams = SenderParams.of(client, null, reply, parent.binarySerializer);
			props.putAll(senderParams.getProperties());
			template	 					= HelperProducer.createKafkaTemplate(senderParams, props);
			type							= senderParams.getInput().getValueType();
		}
		// Both fields must be assigned before findMethod runs, because findMethod and the
		// createNoReply* builders read replyTemplate and replyType.
		this.replyTemplate					= template;
		this.replyType						= type;
		
		MessageListener<K, V> listener		= null;
		String mName						= ObjectHelper.useOrDefault(input.getMethodName(), "").trim();
		// An explicit object or a bean wins over classType. classType is used only when getObject
		// finds nothing.
		Object object 						= getObject(parent.applicationContext, input);
		InternalMethod internalMethod		= null;
		if (object != null) {
			internalMethod = findMethod(object.getClass(), mName);
			listener = getMessageListenerByObject(object, internalMethod);
		} else if (input.getClassType() != null) {
			internalMethod = findMethod(input.getClassType(), mName);
			listener = getMessageListenerByType(input.getClassType(), internalMethod);
		}
		// Reached when neither an object nor a classType was given, or when the resolved method or
		// object cannot yield a listener, e.g. an instance method whose declaring class does not
		// match the object.
		if (listener == null) {
			throw new Exception("Failed to create listener, please check \"object / beanName / beanType / classType / methodName\"");
		}
		
		if (internalMethod != null) {
			props.put("listener.methodReplyIndex", internalMethod.getReplyIndex() + "");
			props.put("listener.methodIsRecordType", internalMethod.isRecordType() + "");
			Method method = internalMethod.getMethod();
			if (method != null) {
				props.put("listener.methodDeclaringClass", method.getDeclaringClass().getName());
				props.put("listener.methodName", method.getName());
				props.put("listener.methodReturnType", method.getReturnType().getName());
				StringBuilder paramTypes = new StringBuilder();
				for (Class<?> ptype : method.getParameterTypes()) {
					paramTypes.append(ptype.getName()).append(", ");
				}
				// Drops the trailing ", ". Two parameters give e.g.
				// "org.apache.kafka.clients.consumer.ConsumerRecord,
				// net.alsazo.springboot.kafka.KafkaReply". With no parameters the builder is
				// empty and nothing is deleted.
				if (paramTypes.length() > 1) {
					paramTypes.delete(paramTypes.length() - 2, paramTypes.length());
				}
				props.put("listener.methodParameterTypes", paramTypes.toString());			
			}
		}
		
		props.put("listener.isReply", (replyTemplate != null) + "");
		props.put("listener.messageListener", listener.getClass().getName());
		props.put("listener.groupId", container.getMessageListenerContainer().getGroupId());
		StringMap.sortKey(props);
		this.messageListener = listener;
		this.properties = StringMap.unmodifiable(props);
	}
	
	/**
	 * Builds a fresh snapshot from the configured input on each call. objectType is the class of
	 * an explicitly given object and stays null for bean or classType listeners.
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
	 * Precedence is the explicit object, then a non-blank beanName, then beanType.
	 * ApplicationContext.getBean throws if that bean is missing. Returns null when none of the
	 * three is set, leaving classType to the caller.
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
	
	/**
	 * Tries signatures in a fixed order and returns the first match. With a reply template it
	 * tries (ConsumerRecord, KafkaReply), (KafkaReply, ConsumerRecord), (value, KafkaReply) and
	 * (KafkaReply, value), then in every case (ConsumerRecord), (value) and (). Example: with
	 * value type String, handle(String, KafkaReply) gives reply index 1 and isRecordType false.
	 */
	private InternalMethod findMethod(Class<?> clazz, String name) {
		Class<?> valueType = container.getContainerParams().getInput().getValueType(); 
		// the reply index is the position of the KafkaReply parameter
		if (replyTemplate != null) {
			Method method = ObjectHelper.safeMethodOf(clazz, name, ConsumerRecord.class, KafkaReply.class); 
			if (method != null) return InternalMethod.of(method, 1, true);
			method = ObjectHelper.safeMethodOf(clazz, name, KafkaReply.class, ConsumerRecord.class); 
			if (method != null) return InternalMethod.of(method, 0, true);
			method = ObjectHelper.safeMethodOf(clazz, name, valueType, KafkaReply.class); 
			if (method != null) return InternalMethod.of(method, 1, false);
			method = ObjectHelper.safeMethodOf(clazz, name, KafkaReply.class, valueType); 
			if (method != null) return InternalMethod.of(method, 0, false);
		}
		// A null reply index sends createMessageListener to the no-reply builders, which can still
		// reply with the method's return value.
		Method method = ObjectHelper.safeMethodOf(clazz, name, ConsumerRecord.class);
		if (method != null) return InternalMethod.of(method, null, true);
		method = ObjectHelper.safeMethodOf(clazz, name, valueType); 
		if (method != null) return InternalMethod.of(method, null, false);
		method = ObjectHelper.safeMethodOf(clazz, name);
		if (method != null) return InternalMethod.of(method, null, false);
		return null;
	}
	
	/**
	 * With no method found, the object itself must be a listener. Abstract or native methods
	 * throw, and static methods are invoked without a receiver. An instance method must be
	 * declared by a supertype of the object's class; otherwise this returns null and the
	 * constructor fails.
	 */
	private MessageListener<K, V> getMessageListenerByObject(Object object, InternalMethod internalMethod) throws Exception {
		if (internalMethod == null || internalMethod.getMethod() == null) {
			return getMessageListenerByInstance(object);
		}
		int modifiers = internalMethod.getMethod().getModifiers();
		if (Modifier.isAbstract(modifiers) || Modifier.isNative(modifiers)) {
			throw new Exception("Method abstract / native not allowed");
		}
		if (Modifier.isStatic(modifiers)) {
			return createMessageListener(null, internalMethod);
		}
		if (object == null || !ObjectHelper.isAssignable(internalMethod.getMethod().getDeclaringClass(), object.getClass())) {
			return null;
		}
		return createMessageListener(object, internalMethod);
	}
	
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
		// Instance methods are called on this single instance, shared by every record the listener
		// handles.
		Object object = ObjectHelper.newInstance(clazz);
		if (object == null || !internalMethod.getMethod().getDeclaringClass().isAssignableFrom(object.getClass())) {
			return null;
		}
		return createMessageListener(object, internalMethod);
	}
	
	/**
	 * A plain MessageListener is used as is. A ReplyMessageListener is adapted so that each record
	 * gets its own KafkaReply, and any other object yields null.
	 */
	private MessageListener<K, V> getMessageListenerByInstance(Object object) {
		if (ObjectHelper.isInstance(MessageListener.class, object)) {
			return (MessageListener<K, V>) object;
		} else if (ObjectHelper.isInstance(ReplyMessageListener.class, object)) {
			final ReplyMessageListener<K, V, R> replyListener = (ReplyMessageListener<K, V, R>) object;
			return (ConsumerRecord<K, V> record) -> {
				KafkaReply<K, R> creply = createReply(record);
				replyListener.onMessage(record, creply);
			};
		}
		return null;
	}
	
	/**
	 * A zero-argument method is invoked once, here, and its returned MessageListener or
	 * ReplyMessageListener becomes the listener; any other return type gives null. Methods that
	 * take parameters are instead wrapped and invoked per record.
	 */
	private MessageListener<K, V> createMessageListener(Object object, InternalMethod internalMethod) throws Exception { 
		Method method = internalMethod.getMethod();
		if (method.getParameterCount() == 0) {
			if (ObjectHelper.isAssignable(MessageListener.class, method.getReturnType())) {
				return (MessageListener<K, V>) method.invoke(object);
			} else if (ObjectHelper.isAssignable(ReplyMessageListener.class, method.getReturnType())) {
				final ReplyMessageListener<K, V, R> replyListener = (ReplyMessageListener<K, V, R>) method.invoke(object);
				return (ConsumerRecord<K, V> record) -> {
					KafkaReply<K, R> creply = createReply(record);
					replyListener.onMessage(record, creply);
				};
			}
		} else if (method.getParameterCount() > 0) {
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
	
	/**
	 * Returns KafkaReply.empty() for a null record, or when the kafka_replyTopic header is absent
	 * (falling back to ObjectHelper::emptyBinary) or empty. Otherwise the topic is decoded as
	 * UTF-8, and lastHeader takes the last value when a header repeats.
	 */
	private KafkaReply<K, R> createReply(ConsumerRecord<K, V> crecord) {
		if (crecord == null) {
			return KafkaReply.empty();
		}
		Header hdrReplyTopic = crecord.headers().lastHeader("kafka_replyTopic"); 
		byte[] bReplyTopic = ObjectHelper.useOrElse(hdrReplyTopic != null, hdrReplyTopic != null ? hdrReplyTopic.value() : null, ObjectHelper::emptyBinary);
		if (bReplyTopic.length == 0) {
			return KafkaReply.empty();
		}
		String sReplyTopic = new String(bReplyTopic, StandardCharsets.UTF_8);
		Header hdrCorrelationId = crecord.headers().lastHeader("kafka_correlationId"); 
		// A missing correlation id falls back to ObjectHelper::emptyBinary instead of cancelling
		// the reply.
		byte[] bCorrelationId = ObjectHelper.useOrElse(hdrCorrelationId != null, hdrCorrelationId != null ? hdrCorrelationId.value() : null, ObjectHelper::emptyBinary);
		return new KafkaReply<K, R>() {
			@Override
			public CompletableFuture<SendResult<K, R>> send(ProducerRecord<K, R> data) {
				return replyTemplate.send(data).completable();
			}

			@Override
			public CompletableFuture<SendResult<K, R>> send(R data, Header... headers) {
				ProducerRecord<K, R> precord = new ProducerRecord<>(sReplyTopic, data);
				if (headers != null) {
					for (Header header : headers) {
						precord.headers().add(header);
					}
				}
				// Any kafka_replyTopic or kafka_correlationId headers the caller passed are
				// removed and replaced with the request's values. The reply built here therefore
				// always echoes the request's correlation id, and it carries no key.
				precord.headers()
					.remove("kafka_replyTopic")
					.remove("kafka_correlationId")
					.add("kafka_replyTopic", bReplyTopic)
					.add("kafka_correlationId", bCorrelationId);
				return replyTemplate.send(precord).completable();
			}
		};
	}
	
	/**
	 * Wraps a method that takes the whole record and a KafkaReply. Reply index 0 means the order
	 * (KafkaReply, ConsumerRecord); otherwise it is (ConsumerRecord, KafkaReply).
	 */
	private MessageListener<K, V> createRecordListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			internalMethod.getReplyIndex() == 0, 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						KafkaReply<K, R> creply = createReply(record);
						method.invoke(object, creply, record);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}, 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						KafkaReply<K, R> creply = createReply(record);
						method.invoke(object, record, creply);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}

	/**
	 * Works like createRecordListener but passes record.value() instead of the record, matching
	 * the (value, KafkaReply) signatures.
	 */
	private MessageListener<K, V> createDataListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			internalMethod.getReplyIndex() == 0, 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						KafkaReply<K, R> creply = createReply(record);
						method.invoke(object, creply, record.value());
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}, 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						KafkaReply<K, R> creply = createReply(record);
						method.invoke(object, record.value(), creply);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
			
	/**
	 * Handles one-argument record methods. When a reply type is configured and the return type
	 * fits it, the return value is sent via createReply(record).send. For example, String
	 * handle(ConsumerRecord) with a String reply type answers on the request's kafka_replyTopic.
	 */
	private MessageListener<K, V> createNoReplyRecordListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			replyType != null && ObjectHelper.isAssignable(replyType, method.getReturnType()), 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						KafkaReply<K, R> creply = createReply(record);
						R value = (R) method.invoke(object, record);
						creply.send(value);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}, 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						// With no fitting reply type, the method's return value is discarded.
						method.invoke(object, record);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}
		);
	}
	
	/**
	 * Value-argument counterpart of createNoReplyRecordListener, invoking the method with
	 * record.value().
	 */
	private MessageListener<K, V> createNoReplyDataListener(Object object, InternalMethod internalMethod) {
		Method method = internalMethod.getMethod();
		return ObjectHelper.callOrElse(
			replyType != null && replyType.isAssignableFrom(method.getReturnType()), 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						KafkaReply<K, R> creply = createReply(record);
						R value = (R) method.invoke(object, record.value());
						creply.send(value);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					}
				};
			}, 
			() -> {
				ObjectHelper.skip();
				return (ConsumerRecord<K, V> record) -> {
					try {
						method.invoke(object, record.value());
					} catch (Exception e) {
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
