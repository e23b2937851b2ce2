/*
 * Serves system parameters stored in Redis as serialized DTOs and wires itself up through bean
 * lifecycle callbacks. Fluent setters supply the collaborators, and afterPropertiesSet checks them
 * and fills in defaults. onInitMapper registers the three DTO types with the default data mapper.
 * onConfigureBean derives the Redis key prefix, resolves the transaction manager, compares DTOs
 * with entities and runs the first reload before marking the bean configured. Readers build keys
 * through SysParamHelper.Keys and deserialize the stored bytes, while removal, reload and update
 * go to SysParamHelper along with this handler; lookups and changes first pass
 * BeanConfigure.checkBeanConfigure.
 */
package net.alsazo.springboot.sysparam;

import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.sysparam.dto.SysCodesMapDto;
import net.alsazo.springboot.sysparam.dto.SysParamDto;
import net.alsazo.springboot.sysparam.dto.SysParamMapDto;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class SysParamHandlerImpl implements 
	SysParamHandler, 
	SysParamRemover, 
	SysParamReloader,
	SysParamUpdater,
	InitMapper,
	InitializingBean,
	BeanReload,
	BeanShutdown,
	BeanConfigure
{

	/**
	 * Names the transaction manager that onConfigureBean resolves; the setters return this so both
	 * values can be set in one chain.
	 */
	public static class EntityClass {
		@Getter private String trxManagerName;
		@Getter private Class<?> sysParam;
		
		public EntityClass setTrxManagerName(String trxManagerName) {
			this.trxManagerName = trxManagerName;
			return this;
		}
		
		public EntityClass setSysParam(Class<?> sysParam) {
			this.sysParam = sysParam;
			return this;
		}
		
	}
	
	/**
	 * Turns true only as the last step of onConfigureBean, so it stays false if key setup, manager
	 * lookup, the comparison or the first reload throws.
	 */
	private boolean configured = false;
	
	/**
	 * Package-private and filled during configuration; SysParamHelper receives this handler on
	 * every call.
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



	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(entityTrxManager, () -> { return "entityTrxManager required"; });
		// A missing RedisParam is replaced with a new one before prepareDefault runs, so the
		// template check below covers both supplied and defaulted parameters.
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		
		ErrorHelper.throwNull(
			redisParam.getRedisTemplate(), 
			() -> { return "redisParam.redisTemplate required"; }
		);
		
		this.binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		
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
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// Relies on afterPropertiesSet having run so that redisParam is non-null. entityClass is
		// read directly here, so it must be non-null by this point.
		redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
		trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
		ErrorHelper.throwNull(
			trxManagerInfo, 
			() -> { return StringHelper.format("TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName()); }
		);
		
		SysParamHelper.compareDtoAndEntity(this);
		
		// Loads the initial data while configured is still false; this path calls SysParamHelper
		// directly rather than the public methods guarded by checkBeanConfigure.
		onReloadBean();
		
		configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// If the lock is not obtained, nothing is cleared, and false tells the caller that no
		// reload happened. Once the lock is obtained, finally releases it even when clear or
		// reload throws.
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
		// Releases the reload lock when the bean shuts down.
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
		String key = SysParamHelper.Keys.value(redisPrefix, sysCode, paramCode);
		byte[] value = redisParam.getRedisTemplate().opsForValue().get(key);
		// A missing key yields null here, whereas getSysParamMap yields an empty map DTO, so
		// callers of this method must handle null.
		return (value != null) ? binarySerializer.deserialize(SysParamDto.class, value) : null;
	}
	
	@Override
	public SysParamMapDto getSysParamMap(String sysCode) {
		BeanConfigure.checkBeanConfigure(this);
		String key = SysParamHelper.Keys.map(redisPrefix, sysCode);
		byte[] value = redisParam.getRedisTemplate().opsForValue().get(key);
		return (value != null) ? binarySerializer.deserialize(SysParamMapDto.class, value) : new SysParamMapDto();
	}
	
	public Map<String, SysParamMapDto> getSysParamMaps(String... sysCodes) {
		BeanConfigure.checkBeanConfigure(this);
		return SysParamHelper.getSysParamMaps(this, sysCodes);
	}
	
	
	/**
	 * Returns defaultValue when the parameter is absent; otherwise SysParamDto.getValue converts
	 * the value with the same default. Example: getValue(Integer.class, sys, code, 5) gives 5 when
	 * the key is missing from Redis.
	 */
	public <T> T getValue(Class<T> type, String sysCode, String paramCode, T defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = getSysParam(sysCode, paramCode);
		return sysParam != null ? sysParam.getValue(type, defaultValue) : defaultValue;
	}
	
	@Override
	public <T> T getValue(Class<T> type, String sysCode, String paramCode) {
		return this.getValue(type, sysCode, paramCode, null);
	}
	
	/**
	 * Reads from a map the caller already holds, so no Redis call is made; a paramCode missing
	 * from the map gives defaultValue.
	 */
	public <T> T getValue(Class<T> type, Map<String, SysParamDto> sysMap, String paramCode, T defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = sysMap.get(paramCode);
		return sysParam != null ? sysParam.getValue(type, defaultValue) : defaultValue;
	}
	
	public <T> T getValue(Class<T> type, Map<String, SysParamDto> sysMap, String paramCode) {
		return this.getValue(type, sysMap, paramCode, null);
	}
	

	public byte[] getBytes(String sysCode, String paramCode, byte[] defaultValue) {
		BeanConfigure.checkBeanConfigure(this);
		SysParamDto sysParam = getSysParam(sysCode, paramCode);
		// A missing parameter and one whose getBytes returns null both fall back to defaultValue.
		byte[] bytes = (sysParam != null) ? sysParam.getBytes() : null; 
		return (bytes != null) ? bytes : defaultValue;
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
