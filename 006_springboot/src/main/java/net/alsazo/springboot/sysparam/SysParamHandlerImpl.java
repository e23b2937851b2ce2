/*
 * Serves system parameters stored in Redis and hands most storage work to SysParamHelper along
 * with this instance. Setup runs in stages: setters supply collaborators, afterPropertiesSet
 * checks them and fills defaults, and the Callable from onConfigureBean finishes setup and does
 * the first reload. Each public operation first calls BeanConfigure.checkBeanConfigure, then
 * either reads Redis directly or delegates to SysParamHelper. Stored bytes are turned into
 * SysParamDto or SysParamMapDto with the binary serializer.
 */
package net.alsazo.springboot.sysparam;

import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.sysparam.dto.SysCodesMapDto;
import net.alsazo.springboot.sysparam.dto.SysParamDto;
import net.alsazo.springboot.sysparam.dto.SysParamMapDto;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class SysParamHandlerImpl 
	implements 
		SysParamHandler, 
		SysParamRemover, 
		SysParamReloader, 
		SysParamUpdater, 
		InitMapper, 
		InitializingBean, 
		BeanReload, 
		BeanShutdown,
		BeanConfigure<SysParamHandler> {
	
	/**
	 * Names the transaction manager and the entity class for parameters; the transaction manager
	 * name is resolved in the configure Callable.
	 */
	public static class EntityClass {
		private String trxManagerName;
		private Class<?> sysParam;
		
		public EntityClass setTrxManagerName(String trxManagerName) {
			this.trxManagerName = trxManagerName;
			return this;
		}
		public EntityClass setSysParam(Class<?> sysParam) {
			this.sysParam = sysParam;
			return this;
		}
		public String getTrxManagerName() {
			return trxManagerName;
		}
		public Class<?> getSysParam() {
			return sysParam;
		}
	}
	
	/**
	 * Set to true only at the end of the configure Callable, so an exception in any earlier step
	 * leaves it false.
	 */
	private boolean configured = false;
	
	TrxManagerInfo trxManagerInfo;
	
	/**
	 * Assigned in the configure Callable, not by a setter; getSysParam and getSysParamMap build
	 * their Redis keys from it.
	 */
	String redisPrefix;
	BinarySerializer binarySerializer;
	
	EntityClass entityClass;
	EntityTrxManager entityTrxManager;
	RedisParam<String, byte[]> redisParam;
	
	public SysParamHandlerImpl() {}
	
	public SysParamHandlerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public SysParamHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}

	public SysParamHandlerImpl setEntityClass(EntityClass entityClass) {
		this.entityClass = entityClass;
		return this;
	}

	public SysParamHandlerImpl setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	/**
	 * Fails without an entity transaction manager. It creates a RedisParam when none was set and
	 * calls prepareDefault on it before requiring a Redis template. SysParamHelper then prepares
	 * the entity class.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(entityTrxManager, "entityTrxManager required");
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		// check class
		SysParamHelper.prepareEntityClass(this);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new SysCodesMapDto());
		InitMapper.loadObject(mapper, new SysParamDto());
		InitMapper.loadObject(mapper, new SysParamMapDto());
	}
	
	/**
	 * Returns the remaining setup as a Callable rather than running it, with the application
	 * context captured. The Callable defaults the serializer, builds the key prefix, and requires
	 * the named TrxManagerInfo. It then compares DTOs with entities and reloads while configured
	 * is still false, and only after that marks the bean configured.
	 */
	@Override
	public Callable<SysParamHandler> onConfigureBean(ApplicationContext applicationContext) {
		final SysParamHandlerImpl self = this;
		return () -> {
			binarySerializer = ObjectHelper.useOrDefault(
				binarySerializer, 
				FrameworkHelper::defaultBinarySerializer
			);
			redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
			ErrorHelper.throwNull(
				trxManagerInfo, 
				"TrxManagerInfo not found, name: {}", 
				entityClass.getTrxManagerName()
			);
			// check & compare class
			SysParamHelper.compareDtoAndEntity(self);
			// reload
			onReloadBean();
			configured = true;
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	/**
	 * Works only when SysParamHelper.lock returns true. It then calls clear and reloadSysCodes
	 * with no codes, and unlocks in finally even if the reload throws. When the lock is refused it
	 * returns false and changes no data.
	 */
	@Override
	public boolean onReloadBean() throws Exception {
		if(SysParamHelper.lock(this)) {
			try {
				SysParamHelper.clear(this);
				SysParamHelper.reloadSysCodes(this);	
			} finally {
				SysParamHelper.unlock(this);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Calls unlock unconditionally, even when no reload is running.
	 */
	@Override
	public void onShutdownBean() {
		SysParamHelper.unlock(this);
	}
	
	public void removeSysCodes(String... sysCodes) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamHelper.removeSysCodes(this, sysCodes);
	}
	
	@Override
	public void removeSysParam(String sysCode, String paramCode) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamHelper.removeSysParam(this, sysCode, paramCode);
	}
	
	@Override
	public void reloadSysCodes(String... sysCodes) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamHelper.reloadSysCodes(this, sysCodes);
	}
	
	/**
	 * Reads the bytes stored under the key built from the prefix, system code and parameter code;
	 * a missing key gives null.
	 */
	@Override
	public SysParamDto getSysParam(String sysCode, String paramCode) {
		BeanConfigure.checkBeanConfigure(this);
		String key = SysParamHelper.Keys.value(redisPrefix, sysCode, paramCode);
		byte[] value = redisParam.getRedisTemplate()
								 .opsForValue()
								 .get(key);
		return value != null ? binarySerializer.deserialize(SysParamDto.class, value) : null;
	}
	
	/**
	 * Unlike getSysParam, a missing key yields a new empty SysParamMapDto rather than null.
	 */
	@Override
	public SysParamMapDto getSysParamMap(String sysCode) {
		BeanConfigure.checkBeanConfigure(this);
		String key = SysParamHelper.Keys.map(redisPrefix, sysCode);
		byte[] value = redisParam.getRedisTemplate()
								 .opsForValue()
								 .get(key);
		return value != null ? binarySerializer.deserialize(SysParamMapDto.class, value) : new SysParamMapDto();
	}
	
	public Map<String, SysParamMapDto> getSysParamMaps(String... sysCodes) {
		BeanConfigure.checkBeanConfigure(this);
		return SysParamHelper.getSysParamMaps(this, sysCodes);
	}
	
	/**
	 * defaultValue is returned when the parameter is absent and is also passed to
	 * SysParamDto.getValue. For example, getValue(Integer.class, "SYS", "TIMEOUT", 30) returns 30
	 * when nothing is stored.
	 */
	public <T> T getValue(Class<T> type, String sysCode, String paramCode, T defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = getSysParam(sysCode, paramCode);
		return sysParam != null ? sysParam.getValue(type, defaultValue) : defaultValue;
	}
	
	@Override
	public <T> T getValue(Class<T> type, String sysCode, String paramCode) {
		return getValue(type, sysCode, paramCode, null);
	}
	
	/**
	 * Looks up a map the caller already holds, so Redis is not read here.
	 */
	public <T> T getValue(Class<T> type, Map<String, SysParamDto> sysMap, String paramCode, T defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = sysMap.get(paramCode);
		return sysParam != null ? sysParam.getValue(type, defaultValue) : defaultValue;
	}	
	
	public <T> T getValue(Class<T> type, Map<String, SysParamDto> sysMap, String paramCode) {
		return getValue(type, sysMap, paramCode, null);
	}

	/**
	 * Returns defaultValue when the parameter is missing or its stored bytes are null.
	 */
	public byte[] getBytes(String sysCode, String paramCode, byte[] defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = getSysParam(sysCode, paramCode);
		byte[] bytes = sysParam != null ? sysParam.getBytes() : null;
		return bytes != null ? bytes : defaultValue;
	}
	
	public byte[] getBytes(String sysCode, String paramCode) {
		BeanConfigure.checkBeanConfigure(this);
		return getBytes(sysCode, paramCode, null);
	}
	
	@Override
	public void updateSysParam(SysParamDto sysParamDto) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamHelper.updateSysParam(this, sysParamDto);
	}
	
}
