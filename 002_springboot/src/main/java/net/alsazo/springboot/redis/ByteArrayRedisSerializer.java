/*
 * Redis value serializer for raw byte arrays, letting a RedisTemplate hold byte[] values by
 * handing both directions to a per-instance delegate.
 */
package net.alsazo.springboot.redis;

import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * Passes byte arrays through unchanged; Spring's RedisSerializer.byteArray() does the work.
 */
public class ByteArrayRedisSerializer implements RedisSerializer<byte[]> {

	private final RedisSerializer<byte[]> serializer = RedisSerializer.byteArray();

	@Override
	public byte[] serialize(byte[] value) {
		return serializer.serialize(value);
	}

	@Override
	public byte[] deserialize(byte[] bytes) {
		return serializer.deserialize(bytes);
	}

}
