/*
 * Turns one listener configuration into the KafkaMessageListener that the container calls for each
 * routed record. configure must run first. It resolves the target object, asks
 * HelperListener.ListenerType for a type matching that object, the instance class, the method name
 * and the container, and builds the message listener from that type. It also freezes a sorted,
 * read-only property summary. The accessors then return the id, the properties, the info and the
 * message listener.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.UUID;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;

import org.springframework.context.ApplicationContext;

class InternalListener<K, V, R> implements KafkaListenerBase<K, V, R> {

	/**
	 * A random UUID without hyphens, prefixed with "l"; the container registers the listener under
	 * it.
	 */
	private final String id									= "l" + UUID.randomUUID().toString().replace("-", "");
		
	private ApplicationContext applicationContext;
	private KafkaContainerBase container;
	private KafkaConsumerProperties.Listener listener;
	private KafkaMessageListener<K, V, R> messageListener;
	private StringMap properties;
	
	@SuppressWarnings("unchecked")
	@Override
	public void configure(ApplicationContext applicationContext, KafkaContainerBase container, KafkaConsumerProperties.Listener listener) {
		ErrorHelper.throwNull(applicationContext, () -> "applicationContext required");
		ErrorHelper.throwNull(container, () -> "container required");
		ErrorHelper.throwNull(listener, () -> "listener required");
		this.applicationContext = applicationContext;
		this.container = container;
		this.listener = listener;
		
		KafkaConsumerProperties.Topic topic = listener.getTopic();
		// getInstance reads the listener and the application context, so it must run after the
		// assignments above.
		Object instanceObject = getInstance();
		Class<?> instanceClass = listener.getInstanceType();
		// A null method name becomes "" and is trimmed before type matching.
		String methodName = ObjectHelper.useOrDefault(listener.getMethodName(), "").trim();
		
		// A null result means no listener type fits; the error repeats the full configuration for
		// diagnosis.
		HelperListener.ListenerType listenerType = HelperListener.ListenerType.getListenerType(instanceObject, instanceClass, methodName, container);
		ErrorHelper.throwNull(listenerType, () -> {
			return StringHelper.format(
				"Listener type not found, topic: {}, object: {}, beanName: {}, beanType: {}, instanceType: {}, methodName: {}", 
				topic.getName(), listener.getObject(), listener.getBeanName(), listener.getBeanType(), listener.getInstanceType(), listener.getMethodName()
			);
		});
		
		messageListener = listenerType.getKafkaMessageListener(instanceObject, instanceClass, methodName, container);
		ErrorHelper.throwNull(messageListener, () -> {
			return StringHelper.format(
				"Failed to create KafkaMessageListener, topic: {}, object: {}, beanName: {}, beanType: {}, instanceType: {}, methodName: {}", 
				topic.getName(), listener.getObject(), listener.getBeanName(), listener.getBeanType(), listener.getInstanceType(), listener.getMethodName()
			);		
		});
		
		properties = new StringMap();
		properties.put("listener.topicName", topic.getName());
		ObjectHelper.runIf(topic.getPartitions() != null && !topic.getPartitions().isEmpty(), () -> {
			// Partitions are written like "[0, 3]".
			properties.put("listener.topicPartitions", Arrays.toString(topic.getPartitions().toArray()));
		});
		ObjectHelper.runIf(!StringHelper.isBlank(listener.getBeanName()), () -> {
			properties.put("listener.beanName", listener.getBeanName());
		});
		ObjectHelper.runIf(listener.getBeanType() != null, () -> {
			properties.put("listener.beanType", listener.getBeanType().getName());
		});
		ObjectHelper.runIf(listener.getInstanceType() != null, () -> {
			properties.put("listener.instanceType", listener.getInstanceType().getName());
		});
		ObjectHelper.runIf(instanceObject != null, () -> {
			properties.put("listener.instanceObject", instanceObject.getClass().getName());
		});
		
		// The method may be null, for example when the listener type involves no reflective
		// method; in that case the method keys are left out.
		Method method = listenerType.getMethod(instanceObject, instanceClass, methodName, container);
		ObjectHelper.runIf(method != null, () -> {
			properties.put("listener.methodDeclaringClass", method.getDeclaringClass().getName());
			properties.put("listener.methodName", method.getName());
			properties.put("listener.methodReturnType", method.getReturnType().getName());
			StringBuilder paramTypes = new StringBuilder();
			for (Class<?> ptype: method.getParameterTypes()) {
				// Each type is followed by ", ", and the trailing pair is cut below. A method with
				// no parameters leaves the builder empty, so no parameter key is written.
				paramTypes.append(ptype.getName()).append(", ");
			}
			ObjectHelper.runIf(paramTypes.length() > 2, () -> {
				paramTypes.delete(paramTypes.length() - 2, paramTypes.length());
				properties.put("listener.methodParameterTypes", paramTypes.toString());
			});
		});
		StringMap.sortKey(properties);
		properties = StringMap.unmodifiable(properties);
	}

	@Override
	public String getListenerId() {
		return id;
	}
	
	@Override
	public StringMap getListenerProperties() {
		return properties;
	}

	@Override
	public KafkaInfo.Listener getListenerInfo() {
		// A missing topic is replaced by an empty Topic, so the info is still built.
		KafkaConsumerProperties.Topic topic = ObjectHelper.useOrDefault(listener.getTopic(), KafkaConsumerProperties.Topic::new);
		return new KafkaInfo.Listener()
		.setBeanName(listener.getBeanName())
		.setBeanType(listener.getBeanType())
		.setContainerId(this.container.getContainerId())
		.setInstanceType(listener.getInstanceType())
		.setListenerId(id)
		.setMethodName(listener.getMethodName())
		.setObjectType(ObjectHelper.callIf(listener.getObject() != null, () -> {
			return listener.getObject().getClass();
		}))
		.setPartitions(topic.getPartitions())
		.setTopic(topic.getName());
	}

	@Override
	public KafkaMessageListener<K, V, R> getMessageListener() {
		return messageListener;
	}
	
	/**
	 * The instance is resolved in priority order: explicit object, bean by name, bean by type, new
	 * instance of the instance type. A missing bean throws, but a null from safeNewInstance does
	 * not. With none of these set, null is returned and type matching relies on the instance class
	 * alone.
	 */
	private Object getInstance() {
		Object instance = listener.getObject();
		if (instance == null) {
			String name = ObjectHelper.useOrDefault(listener.getBeanName(), "").trim();
			if (!StringHelper.isEmpty(name)) {
				instance = FrameworkHelper.getBean(applicationContext, name);
				ErrorHelper.throwNull(instance, () -> {
					return StringHelper.format("Bean not found, name: {}", name);
				});
			} else if (listener.getBeanType() != null) {
				instance = FrameworkHelper.getBean(applicationContext, listener.getBeanType());
				ErrorHelper.throwNull(instance, () -> {
					return StringHelper.format("Bean not found, type: {}", listener.getBeanType());
				});
			} else if (listener.getInstanceType() != null) {
				instance = ObjectHelper.safeNewInstance(listener.getInstanceType());
			}
		}
		return instance;
	}

}
