/*
 * Carries the storage key settings inherited from StorageKeyParam plus the RedisTemplate to use.
 * Every setter returns this, typed as RedisParam, so calls can be chained without losing the
 * generic types.
 */
package net.alsazo.springboot.redis;

import lombok.Getter;

import net.alsazo.springboot.object.StorageKeyParam;

import org.springframework.data.redis.core.RedisTemplate;

@Getter
public class RedisParam<K, V> extends StorageKeyParam {

	private static final long serialVersionUID = -2258871878938508092L;
	
	/**
	 * Being transient, the template is skipped when this object is serialized and comes back null
	 * after deserialization.
	 */
	private transient RedisTemplate<K, V> redisTemplate;

	@Override
	public RedisParam<K, V> setPrefix(String prefix) {
		super.setPrefix(prefix);
		return this;
	}
	
	@Override
	public RedisParam<K, V> setSeparator(String separator) {
		super.setSeparator(separator);
		return this;
	}
	
	@Override
	public RedisParam<K, V> setAppIdEnabled(Boolean appIdEnabled) {
		super.setAppIdEnabled(appIdEnabled);
		return this;
	}
	
	@Override
	public RedisParam<K, V> setEncryptEnabled(Boolean encryptEnabled) {
		super.setEncryptEnabled(encryptEnabled);
		return this;
	}
	
	@Override
	public RedisParam<K, V> prepareDefault() {
		super.prepareDefault();
		return this;
	}
	
	public RedisParam<K, V> setRedisTemplate(RedisTemplate<K, V> redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}
	
	public RedisParam() {}
	
	/**
	 * Copies the four key settings from another parameter object and leaves the template null. A
	 * null source behaves like the no-arg constructor.
	 */
	public RedisParam(StorageKeyParam storageKeyParam) {
		if (storageKeyParam != null) {
			setAppIdEnabled(storageKeyParam.getAppIdEnabled());
			setEncryptEnabled(storageKeyParam.getEncryptEnabled());
			setPrefix(storageKeyParam.getPrefix());
			setSeparator(storageKeyParam.getSeparator());
		}
	}

}
