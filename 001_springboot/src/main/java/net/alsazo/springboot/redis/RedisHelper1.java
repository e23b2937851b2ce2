/*
 * Builds a RedisTemplate from a RedisProperties.Template. createRedisTemplate sets the connection
 * factory, then resolves each serializer slot through getSerializer and the script executor
 * through getScriptExecutor. Each template setter sits behind a null check, so a slot with nothing
 * configured keeps the template's own default. getSerializer accepts a ready serializer object, a
 * class name, or nothing. For key, value and hash slots it falls back to a serializer picked from
 * the configured Java type. The class cannot be instantiated and holds no state.
 */
package net.alsazo.springboot.redis;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.ScriptExecutor;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.util.Assert;

final class RedisHelper1 {
	
	private RedisHelper1() {}
	
	static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, RedisProperties.Template properties) {
		RedisTemplate<K, V> template = new RedisTemplate<K, V>();
		
		template.setConnectionFactory(connectionFactory);

		// No type is passed for the default and string serializers, so they have no type-based
		// fallback and are set only when configured explicitly.
		RedisSerializer defaultSerializer = getSerializer(properties.getDefaultSerializer(), null);		
		ObjectHelper.runIf(defaultSerializer != null, () -> template.setDefaultSerializer(defaultSerializer));

		RedisSerializer stringSerializer = getSerializer(properties.getStringSerializer(), null);		
		ObjectHelper.runIf(stringSerializer != null, () -> template.setStringSerializer(stringSerializer));
		
		// Hash and plain key/value slots pass their configured type. For example, a value type of
		// String.class with no value serializer yields a StringRedisSerializer.
		RedisSerializer hashKeySerializer = getSerializer(properties.getHashKeySerializer(), properties.getHashKeyType());
		ObjectHelper.runIf(hashKeySerializer != null, () -> template.setHashKeySerializer(hashKeySerializer));
		
		RedisSerializer hashValueSerializer = getSerializer(properties.getHashValueSerializer(), properties.getHashValueType());
		ObjectHelper.runIf(hashValueSerializer != null, () -> template.setHashValueSerializer(hashValueSerializer));
		
		RedisSerializer keySerializer = getSerializer(properties.getKeySerializer(), properties.getKeyType());
		ObjectHelper.runIf(keySerializer != null, () -> template.setKeySerializer(keySerializer));

		RedisSerializer valueSerializer = getSerializer(properties.getValueSerializer(), properties.getValueType());
		ObjectHelper.runIf(valueSerializer != null, () -> template.setValueSerializer(valueSerializer));

		ScriptExecutor scriptExecutor = getScriptExecutor(properties.getScriptExecutor());
		ObjectHelper.runIf(scriptExecutor != null, () -> template.setScriptExecutor(scriptExecutor));
		
		// The flags and class loader are nullable, and null leaves the template's own setting in
		// place.
		ObjectHelper.runIf(properties.getEnableDefaultSerializer() != null, () -> template.setEnableDefaultSerializer(properties.getEnableDefaultSerializer()));
		ObjectHelper.runIf(properties.getEnableTransactionSupport() != null, () -> template.setEnableTransactionSupport(properties.getEnableTransactionSupport()));
		ObjectHelper.runIf(properties.getExposeConnection() != null, () -> template.setExposeConnection(properties.getExposeConnection()));
		ObjectHelper.runIf(properties.getBeanClassLoader() != null, () -> template.setBeanClassLoader(properties.getBeanClassLoader()));
		
		return template;
	}
	
	/**
	 * A RedisSerializer object is used as is and a non-blank String is loaded as a class name; any
	 * other object is ignored. The result is null when nothing applies and type is null.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static RedisSerializer getSerializer(Object object, Class<?> type) {
		RedisSerializer serializer = null;
		if (object != null) {
			if (ObjectHelper.isInstance(RedisSerializer.class, object)) {
				serializer = (RedisSerializer)object;
			} else if (ObjectHelper.isInstance(String.class, object)) {
				String name = ("" + object).trim();
				if (!name.isEmpty()) {
					Class<?> clazz = ObjectHelper.safeClassOf(name);
					// An unknown class name fails here with IllegalArgumentException instead of
					// falling back to the type-based default.
					Assert.notNull(clazz, StringHelper.format("Serializer class not found: {}", name));
					// When a type is given, a constructor taking a Class is tried first with it;
					// the no-arg constructor is the fallback.
					serializer = ObjectHelper.callIf(type != null, () -> (RedisSerializer)ObjectHelper.newInstance(clazz, new Class<?>[] { Class.class }, new Object[] { type }));
					serializer = ObjectHelper.useOrDefault(serializer, () -> (RedisSerializer)ObjectHelper.newInstance(clazz));
					Assert.isInstanceOf(
						RedisSerializer.class, 
						serializer,
						StringHelper.format("Failed to create Serializer, class: {}, type: {}, serializer: {}", clazz, type, serializer)
					);
				}
			}
		}
		// For the type-based default, byte[] gives ByteArrayRedisSerializer, String gives
		// StringRedisSerializer, and any other type is serialized as JSON for that type.
		if (serializer == null && type != null) {
			serializer = ObjectHelper.<RedisSerializer>callOrElse(
				ObjectHelper.isAssignable(byte[].class, type), 
				() -> new ByteArrayRedisSerializer(), 
				() -> ObjectHelper.<RedisSerializer>callOrElse(
					ObjectHelper.isAssignable(String.class, type) , 
					() -> new StringRedisSerializer(), 
					() -> new Jackson2JsonRedisSerializer(type)
				)
			);
		}
		return serializer;
	}
	
	/**
	 * A non-null value must already be a ScriptExecutor, otherwise Assert throws
	 * IllegalArgumentException.
	 */
	private static ScriptExecutor getScriptExecutor(Object object) {
		if (object != null) {
			Assert.isInstanceOf(ScriptExecutor.class, object, StringHelper.format("Object not instance of {}", ScriptExecutor.class));
			return (ScriptExecutor)object;
		}
		return null;
	}

}
