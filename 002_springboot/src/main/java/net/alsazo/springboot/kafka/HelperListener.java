/*
 * Maps a target (an object, or a class when the object is null) plus a method name to a
 * KafkaMessageListener. Each ListenerType bundles three lambdas: a Permission check, an Executable
 * that finds the reflected method (null when none is involved), and a Listener factory that builds
 * the adapter. getListenerType returns the first constant whose check passes, and callers then ask
 * that constant for the method or the listener. findMethod and findStatic do the reflective
 * lookups, and every lambda repeats its lookup rather than sharing a result.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.alsazo.springboot.helper.ObjectHelper;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.springframework.kafka.listener.MessageListener;

final class HelperListener {
	
	private HelperListener() {}
	
	interface Permission {
		boolean allow(Object instanceObject, Class<?> instanceClass, String methodName,	KafkaContainerBase container);
	}
	
	interface Executable {
		Method method(Object instanceObject, Class<?> instanceClass, String methodName,	KafkaContainerBase container);
	}
	
	interface Listener<K, V, R> {
		KafkaMessageListener<K, V, R> create(Object instanceObject, Class<?> instanceClass, String methodName, KafkaContainerBase container);
	}
	
	// Finds a declared, non-abstract, non-native method on the instance's class (or the given class)
	private static Method findMethod(Object instanceObject, Class<?> instanceClass, String methodName, Class<?> returnType, Class<?>... paramTypes) {
		// A non-null instanceObject takes precedence, so its runtime class is searched and
		// instanceClass is ignored.
		Class<?> clazz = ObjectHelper.callOrElse(null != instanceObject, 
			() -> {
				ObjectHelper.skip();
				return instanceObject.getClass();
			},
			() -> instanceClass
		);
		// Lookup is attempted only for a concrete class or enum type; annotations, arrays,
		// interfaces and primitives yield the callIf result without a lookup.
		return ObjectHelper.callIf(
					null != clazz && 
					!clazz.isAnnotation() && 
					!clazz.isArray() && 
					!clazz.isInterface() && 
					!clazz.isPrimitive(), 
					() -> {
						Method method = ObjectHelper.safeDeclaredMethodOf(clazz, methodName, paramTypes);
						return ObjectHelper.callIf(
							null != method 	&& 
							!Modifier.isAbstract(method.getModifiers()) &&
							!Modifier.isNative(method.getModifiers()) &&
							(null == returnType || method.getReturnType().equals(returnType)),
							() -> method
						);
					}
				);
	}
	
	/**
	 * Narrows findMethod to static methods; an instance is used only to pick the class.
	 */
	private static Method findStatic(Object instanceObject, Class<?> instanceClass, String methodName, Class<?> returnType, Class<?>... paramTypes) {
		Method method = findMethod(instanceObject, instanceClass, methodName, returnType, paramTypes);
		return ObjectHelper.callIf(
				null != method && Modifier.isStatic(method.getModifiers()), 
				() -> method
		);
	}
	
	// Checked in declaration order; the first type whose permission allows is used
	static enum ListenerType {
		/**
		 * An object that already is a KafkaMessageListener is used directly, so no method is
		 * looked up.
		 */
		TYPE_01(
				(obj, cls, mtd, con) -> ObjectHelper.isInstance(KafkaMessageListener.class, obj),
				(obj, cls, mtd, con) -> null,
				(obj, cls, mtd, con) -> (KafkaMessageListener<?, ?, ?>)obj
		),
		/**
		 * With no paramTypes, this matches a static no-argument factory method and invokes it with
		 * a null target.
		 */
		TYPE_02(
				(obj, cls, mtd, con) -> null != findStatic(obj, cls, mtd, KafkaMessageListener.class),
				(obj, cls, mtd, con) -> findStatic(obj, cls, mtd, KafkaMessageListener.class),
				(obj, cls, mtd, con) -> (KafkaMessageListener<?, ?, ?>)ObjectHelper.safeInvokeMethod(
						findStatic(obj, cls, mtd, KafkaMessageListener.class), null
				)
		),
		/**
		 * The instance form of TYPE_02, which needs an object to invoke the factory on.
		 */
		TYPE_03(
				(obj, cls, mtd, con) -> null != obj && null != findMethod(obj, cls, mtd, KafkaMessageListener.class),
				(obj, cls, mtd, con) -> findMethod(obj, cls, mtd, KafkaMessageListener.class),
				(obj, cls, mtd, con) -> (KafkaMessageListener<?, ?, ?>)ObjectHelper.callIf(
						null != obj, 
						() -> (KafkaMessageListener<?, ?, ?>)ObjectHelper.safeInvokeMethod(
								findMethod(obj, cls, mtd, KafkaMessageListener.class), obj
						)
				)
		),
		
		/**
		 * Matches a static method taking a ConsumerRecord; setAccessible lets non-public methods
		 * be called, and the method's return value becomes the listener's result.
		 */
		TYPE_04(
				(obj, cls, mtd, con) -> null != findStatic(obj, cls, mtd, null, ConsumerRecord.class),
				(obj, cls, mtd, con) -> findStatic(obj, cls, mtd, null, ConsumerRecord.class),
				(obj, cls, mtd, con) -> {
					Method m = findStatic(obj, cls, mtd, null, ConsumerRecord.class);
					ObjectHelper.setAccessible(m, true);
					return r -> ObjectHelper.invokeMethod(m, null, r);
				}
		),
		/**
		 * The parameter type comes from the container, so con must be non-null when this check is
		 * reached. For example, with a value type of String, a static handle(String) is called
		 * with r.value().
		 */
		TYPE_05(
				(obj, cls, mtd, con) -> null != findStatic(obj, cls, mtd, null, con.getContainerInfo().getValueType()),
				(obj, cls, mtd, con) -> findStatic(obj, cls, mtd, null, con.getContainerInfo().getValueType()),
				(obj, cls, mtd, con) -> {
					Method m = findStatic(obj, cls, mtd, null, con.getContainerInfo().getValueType());
					ObjectHelper.setAccessible(m, true);
					return r -> ObjectHelper.invokeMethod(m, null, r.value());
				}
		),
		/**
		 * The instance variant of TYPE_04; the captured obj is the invocation target.
		 */
		TYPE_06(
				(obj, cls, mtd, con) -> null != obj && null != findMethod(obj, cls, mtd, null, ConsumerRecord.class),
				(obj, cls, mtd, con) -> findMethod(obj, cls, mtd, null, ConsumerRecord.class),
				(obj, cls, mtd, con) -> {
					Method m = findMethod(obj, cls, mtd, null, ConsumerRecord.class);
					ObjectHelper.setAccessible(m, true);
					return r -> ObjectHelper.invokeMethod(m, obj, r);
				}
		),
		/**
		 * The instance variant of TYPE_05. It is checked after TYPE_06, so a method taking
		 * ConsumerRecord wins over one taking the value type.
		 */
		TYPE_07(
				(obj, cls, mtd, con) -> null != obj && null != findMethod(obj, cls, mtd, null, con.getContainerInfo().getValueType()),
				(obj, cls, mtd, con) -> findMethod(obj, cls, mtd, null, con.getContainerInfo().getValueType()),
				(obj, cls, mtd, con) -> {
					Method m = findMethod(obj, cls, mtd, null, con.getContainerInfo().getValueType());
					ObjectHelper.setAccessible(m, true);
					return r -> ObjectHelper.invokeMethod(m, obj, r.value());
				}
		),
		
		/**
		 * Adapts a Spring MessageListener; onMessage returns nothing, so the adapter returns null.
		 */
		TYPE_08(
				(obj, cls, mtd, con) -> ObjectHelper.isInstance(MessageListener.class, obj),
				(obj, cls, mtd, con) -> null,
				(obj, cls, mtd, con) -> {
					MessageListener<?, ?> ml = (MessageListener<?, ?>)obj;
					return r -> { ml.onMessage(r); return null; };
				}
		),
		/**
		 * Calls a static factory once, when the listener is created; each record then goes to the
		 * returned MessageListener.
		 */
		TYPE_09(
				(obj, cls, mtd, con) -> null != findStatic(obj, cls, mtd, MessageListener.class),
				(obj, cls, mtd, con) -> findStatic(obj, cls, mtd, MessageListener.class),
				(obj, cls, mtd, con) -> {
					MessageListener<?, ?> ml = (MessageListener<?, ?>)ObjectHelper.safeInvokeMethod(
							findStatic(obj, cls, mtd, MessageListener.class),
							null
					);
					return r -> { ml.onMessage(r); return null; };
				}
		),
		/**
		 * The instance-factory form of TYPE_09.
		 */
		TYPE_10(
				(obj, cls, mtd, con) -> null != obj && null != findMethod(obj, cls, mtd, MessageListener.class),
				(obj, cls, mtd, con) -> findMethod(obj, cls, mtd, MessageListener.class),
				(obj, cls, mtd, con) -> (KafkaMessageListener<?, ?, ?>)ObjectHelper.<KafkaMessageListener>callIf(
						null != obj,
						() -> {
							MessageListener<?, ?> ml = (MessageListener<?, ?>)ObjectHelper.safeInvokeMethod(
									findMethod(obj, cls, mtd, MessageListener.class),
									obj
							);
							return r -> { ml.onMessage(r); return null; };
						}
				)
		);
		
		private final Permission permission;
		private final Executable executable;
		private final Listener listener;
		
		ListenerType(Permission permission, Executable executable, Listener listener) {
			this.permission = permission;
			this.executable = executable;
			this.listener = listener;
		}
		
		public Permission getPermission() {
			return permission;
		}
		
		public Executable getExecutable() {
			return executable;
		}

		public Listener getListener() {
			return listener;
		}

		@SuppressWarnings("unchecked")
		<K, V, R> KafkaMessageListener<K, V, R> getKafkaMessageListener(Object instanceObject, Class<?> instanceClass, String methodName, KafkaContainerBase container) {
			return (KafkaMessageListener<K, V, R>)listener.create(instanceObject, instanceClass, methodName, container); 
		}
		
		Method getMethod(Object instanceObject, Class<?> instanceClass, String methodName,	KafkaContainerBase container) {
			return executable.method(instanceObject, instanceClass, methodName, container);
		}
		
		/**
		 * Order decides ties: an object implementing both KafkaMessageListener and MessageListener
		 * resolves to TYPE_01. Returns null when no constant matches.
		 */
		static ListenerType getListenerType(Object instanceObject, Class<?> instanceClass, String methodName,	KafkaContainerBase container) {
			for (ListenerType listenerType : values()) {
				if (listenerType.permission.allow(instanceObject, instanceClass, methodName, container)) {
					return listenerType;
				}
			}
			return null;
		}
	}

}
