/*
 * Builds a RedisTemplate from RedisProperties.Template and leaves afterPropertiesSet to the
 * caller. Each serializer is resolved through getSerializer and set only when it resolves to
 * non-null, so unset ones keep the template's own defaults. The script executor and the boolean
 * and class loader options are likewise applied only when present.
 */
package net.alsazo.springboot.redis;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.ScriptExecutor;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

final class RedisHelper1 {
	
	private RedisHelper1() {}
	
	// RedisProperties.Template
	
	static <K, V> RedisTemplate<K, V> createRedisTemplate(
		RedisConnectionFactory 		connectionFactory,
		RedisProperties.Template 	properties
	) {
		RedisTemplate<K, V> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);		
		// serializer
		RedisSerializer defaultSerializer = RedisHelper1.getSerializer(properties.getDefaultSerializer(), null);
		ObjectHelper.runIf(defaultSerializer != null, () -> template.setDefaultSerializer(defaultSerializer));
		RedisSerializer stringSerializer = RedisHelper1.getSerializer(properties.getStringSerializer(), null);
		ObjectHelper.runIf(stringSerializer != null, () -> template.setStringSerializer(stringSerializer));
		// Hash key, hash value, key and value serializers pass their configured type, which
		// enables the fallback in getSerializer.
		RedisSerializer hashKeySerializer = RedisHelper1.getSerializer(properties.getHashKeySerializer(), properties.getHashKeyType());
		ObjectHelper.runIf(hashKeySerializer != null, () -> template.setHashKeySerializer(hashKeySerializer));
		RedisSerializer hashValueSerializer = RedisHelper1.getSerializer(properties.getHashValueSerializer(), properties.getHashValueType());
		ObjectHelper.runIf(hashValueSerializer != null, () -> template.setHashValueSerializer(hashValueSerializer));
		RedisSerializer keySerializer = RedisHelper1.getSerializer(properties.getKeySerializer(), properties.getKeyType());
		ObjectHelper.runIf(keySerializer != null, () -> template.setKeySerializer(keySerializer));
		RedisSerializer valueSerializer = RedisHelper1.getSerializer(properties.getValueSerializer(), properties.getValueType());
		ObjectHelper.runIf(valueSerializer != null, () -> template.setValueSerializer(valueSerializer));
		// script
		ScriptExecutor scriptExecutor = RedisHelper1.getScriptExecutor(properties.getScriptExecutor());
		ObjectHelper.runIf(scriptExecutor != null, () -> template.setScriptExecutor(scriptExecutor));
		// other
		ObjectHelper.runIf(properties.getEnableDefaultSerializer() != null, 		() -> template.setEnableDefaultSerializer(properties.getEnableDefaultSerializer()));
		ObjectHelper.runIf(properties.getEnableTransactionSupport() != null,		() -> template.setEnableTransactionSupport(properties.getEnableTransactionSupport()));
		ObjectHelper.runIf(properties.getExposeConnection() != null, 				() -> template.setExposeConnection(properties.getExposeConnection()));
		ObjectHelper.runIf(properties.getBeanClassLoader() != null, 				() -> template.setBeanClassLoader(properties.getBeanClassLoader()));
		// return
		return template;
	}
	
	private static RedisSerializer getSerializer(Object object, Class<?> type) {
		RedisSerializer serializer = null;
		// The setting may be a ready serializer instance or a class name string. Any other object
		// is ignored and treated like no setting.
		if (object != null) {
			if (ObjectHelper.isInstance(RedisSerializer.class, object)) {
				serializer = (RedisSerializer)object;
			} else if (ObjectHelper.isInstance(String.class, object)) {
				String name = ("" + object).trim();
				if (!name.isEmpty()) {
					Class<?> clazz = ObjectHelper.safeClassOf(name);
					// An unknown class name throws instead of falling back.
					ErrorHelper.throwNull(clazz, "Serializer class not found: {}", name);
					// try typed serializer based on specified type
					serializer = ObjectHelper.callIf(type != null, () -> ObjectHelper.newInstance(clazz, new Class<?>[] {Class.class}, new Object[] {type}));
					//  try non typed serializer
					serializer = (RedisSerializer)ObjectHelper.useOrDefault(serializer, () -> ObjectHelper.newInstance(clazz, new Object[0]));
					// Fails when the class exists but no matching constructor produced a
					// RedisSerializer.
					ErrorHelper.throwIf(
						!ObjectHelper.isInstance(RedisSerializer.class, serializer), 
						"Failed to create Serializer, class: {}, type: {}, serializer: {}", clazz, type, serializer
					);
				}
			}
		}
		// try fallback based on specified type
		if (serializer == null && type != null) {
			// Used when nothing is configured, or the name is blank. The isAssignable checks pick
			// ByteArrayRedisSerializer for byte[] and StringRedisSerializer for String, and
			// anything else gets a Jackson JSON serializer for the type. For example, a String key
			// type with no key serializer gives StringRedisSerializer.
			serializer = (RedisSerializer)ObjectHelper.callOrElse(
				ObjectHelper.isAssignable(byte[].class, type), ByteArrayRedisSerializer::new, 
				() -> ObjectHelper.callOrElse(
					ObjectHelper.isAssignable(String.class, type), StringRedisSerializer::new, 
					() -> new Jackson2JsonRedisSerializer(type)
				)
			);
		}
		return serializer;
	}
	
	private static ScriptExecutor getScriptExecutor(Object object) {
		if (object != null) {
			// A configured object must already be a ScriptExecutor; class names are not resolved
			// here.
			ErrorHelper.throwIf(!ObjectHelper.isInstance(ScriptExecutor.class, object), "Object not instance of {}", ScriptExecutor.class);
			return (ScriptExecutor)object;
		}
		return null;
	}
	
}
