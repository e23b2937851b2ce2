/*
 * Serves system parameters from Redis, where each value and each per-system map is stored as
 * serialized bytes under keys built from redisPrefix. Setup runs in a fixed order: the fluent
 * setters, then afterPropertiesSet validates dependencies and defaults redisParam, then the
 * Callable from onConfigureBean resolves the serializer, key prefix and transaction manager,
 * checks the DTO against the entity and loads all codes. Only after that Callable finishes is
 * configured true. Each public read or write calls BeanConfigure.checkBeanConfigure first.
 * SysParamHelper receives this for locking, clearing, reloading, removing and updating.
 */
package net.alsazo.springboot.sysparam;

import java.util.Map;
import java.util.concurrent.Callable;

import lombok.Getter;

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

public class SysParamHandlerImpl implements SysParamHandler, SysParamRemover, SysParamReloader, SysParamUpdater, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure<SysParamHandler> {

	/**
	 * Names the transaction manager and the sysParam entity class; its setters return this so both
	 * can be set in one chained expression.
	 */
	@Getter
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
	}
	
	private boolean configured = false;
	
	/**
	 * These fields are package-private, so same-package helpers that are handed this can reach
	 * them; each is filled during setup.
	 */
	TrxManagerInfo trxManagerInfo;
	
	String redisPrefix;
	
	BinarySerializer binarySerializer;
	
	EntityClass entityClass;
	
	EntityTrxManager entityTrxManager;
	
	RedisParam<String, byte[]> redisParam;
	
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
	
	@SuppressWarnings("unchecked")
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwIf(null == entityTrxManager, "entityTrxManager required");
		// A RedisParam is created when none was set, and its defaults are prepared before the
		// template check, so the check sees the prepared template.
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwIf(null == redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		SysParamHelper.prepareEntityClass(this);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new SysCodesMapDto());
		InitMapper.loadObject(mapper, new SysParamDto());
		InitMapper.loadObject(mapper, new SysParamMapDto());
	}
	
	@Override
	public Callable<SysParamHandler> onConfigureBean(ApplicationContext applicationContext) {
		final SysParamHandlerImpl self = this;
		return () -> {
			binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
			redisPrefix	= FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
			ErrorHelper.throwIf(null == trxManagerInfo, "TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName());
			SysParamHelper.compareDtoAndEntity(self);
			// The boolean from onReloadBean is not checked here, so configured becomes true even
			// when the lock was not obtained and nothing was reloaded.
			onReloadBean();
			configured = true;
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}

	@Override
	public boolean onReloadBean() throws Exception {
		// Returns false without touching Redis when the lock is not obtained; once it is, the
		// finally block releases it even if clearing or reloading throws.
		if (!SysParamHelper.lock(this)) {
			return false;
		}
		try {
			SysParamHelper.clear(this);
			SysParamHelper.reloadSysCodes(this);
		} finally {
			SysParamHelper.unlock(this);
		}
		return true;
	}

	@Override
	public void onShutdownBean() {
		// Releases the reload lock on shutdown, so a lock left held is given up when the bean
		// stops.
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
	
	@Override
	public SysParamDto getSysParam(String sysCode, String paramCode) {
		BeanConfigure.checkBeanConfigure(this);
		String key		= SysParamHelper.Keys.value(redisPrefix, sysCode, paramCode);
		byte[] value	= redisParam.getRedisTemplate().opsForValue().get(key);
		// A missing key gives null, not an empty DTO, unlike getSysParamMap below.
		return value != null ? binarySerializer.deserialize(SysParamDto.class, value) : null;
	}

	@Override
	public SysParamMapDto getSysParamMap(String sysCode) {
		BeanConfigure.checkBeanConfigure(this);
		String key		= SysParamHelper.Keys.map(redisPrefix, sysCode);
		byte[] value	= redisParam.getRedisTemplate().opsForValue().get(key);	
		// A missing map key gives a new empty SysParamMapDto, so callers never receive null here.
		return value != null ? binarySerializer.deserialize(SysParamMapDto.class, value) : new SysParamMapDto();
	}
	
	public Map<String, SysParamMapDto> getSysParamMaps(String... sysCodes) {
		BeanConfigure.checkBeanConfigure(this);
		return SysParamHelper.getSysParamMaps(this, sysCodes);
	}

	public <T> T getValue(Class<T> type, String sysCode, String paramCode, T defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = getSysParam(sysCode, paramCode);
		// The default is returned when the parameter is absent and is also passed on to
		// SysParamDto.getValue, which handles a present parameter.
		return sysParam != null ? sysParam.getValue(type, defaultValue) : defaultValue;
	}

	@Override
	public <T> T getValue(Class<T> type, String sysCode, String paramCode) {
		return getValue(type, sysCode, paramCode, null);
	}
	
	/**
	 * Reads from a map the caller already fetched instead of from Redis, so no Redis call is made
	 * for each parameter.
	 */
	public <T> T getValue(Class<T> type, Map<String, SysParamDto> sysMap, String paramCode, T defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = sysMap.get(paramCode);
		return sysParam != null ? sysParam.getValue(type, defaultValue) : defaultValue;
	}
	
	public <T> T getValue(Class<T> type, Map<String, SysParamDto> sysMap, String paramCode) {
		return getValue(type, sysMap, paramCode, null);
	}

	public byte[] getBytes(String sysCode, String paramCode, byte[] defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam	= getSysParam(sysCode, paramCode);
		byte[] bytes			= sysParam != null ? sysParam.getBytes() : null;
		// The default is used both when the parameter is absent and when it exists but holds null
		// bytes.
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
