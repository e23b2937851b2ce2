/*
 * Caches system parameters in Redis under keys built from the handler's prefix, and loads and
 * saves them through the database. A SYSCODES key holds a serialized index from each sys code to
 * its param codes, each MAP key holds one code's param-code-to-DTO map, and each VALUE key holds a
 * single DTO. Reloading queries entities in a transaction, copies them to DTOs, deletes the old
 * keys for the requested codes and writes fresh ones in one multiSet. Removal and clearing read
 * the SYSCODES index to find which MAP and VALUE keys to delete, so keys missing from the index
 * are not removed. Every method takes the handler for its prefix, Redis template, serializer,
 * transaction manager and entity class.
 */
package net.alsazo.springboot.sysparam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.ItemStringSet;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.sysparam.dto.SysCodesMapDto;
import net.alsazo.springboot.sysparam.dto.SysParamDto;
import net.alsazo.springboot.sysparam.dto.SysParamMapDto;
import net.alsazo.springboot.sysparam.entity.SysParam;

import org.hibernate.query.Query;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Holds only static methods; the private constructor stops it from being instantiated.
 */
final class SysParamHelper {
	
	private SysParamHelper() {}
	
	// Redis Keys, Names 
	static final class Keys {
		private Keys() {}
		static String lock(String prefix) {
			return (prefix + "LOCK");
		}
		static String syscodes(String prefix) {
			return (prefix + "SYSCODES");
		}
		static String map(String prefix, String sysCode) {
			return (prefix + "MAP-" + sysCode);
		}
		/**
		 * Example: prefix "P:", sys code "A" and param code "X" give "P:VALUE-A|X", and the same
		 * prefix and code give "P:MAP-A" from map.
		 */
		static String value(String prefix, String sysCode, String paramCode) {
			return (prefix + "VALUE-" + sysCode + "|" + paramCode);
		}
	}
	
	// lock Redis Key
	static synchronized boolean lock(SysParamHandlerImpl handler) {
		// The method is synchronized, so only one thread of this JVM tries the Redis lock at a
		// time; the result is whatever RedisHelper reports.
		final String key = Keys.lock(handler.redisPrefix);
		return RedisHelper.ListValueBytes.lock(handler.redisParam.getRedisTemplate(), key);
	}
	
	// unlock lock-ed Redis Key
	static void unlock(SysParamHandlerImpl handler) {
		final String key = Keys.lock(handler.redisPrefix);
		RedisHelper.ListValueBytes.unlock(handler.redisParam.getRedisTemplate(), key);
	}
	
	// set default values for entity class 
	static void prepareEntityClass(SysParamHandlerImpl handler) {
		// Fills only the values that are null, so settings already on the handler are kept and a
		// missing entity class falls back to SysParam.
		SysParamHandlerImpl.EntityClass entityClass = ObjectHelper.useOrDefault(handler.entityClass, SysParamHandlerImpl.EntityClass::new);
		entityClass.setTrxManagerName(ObjectHelper.useOrDefault(entityClass.getTrxManagerName(), ""));
		entityClass.setSysParam(ObjectHelper.useOrDefault(entityClass.getSysParam(), SysParam.class));
		handler.entityClass = entityClass;
	}
	
	// compare properties of the DTO class with the entity class
	static void compareDtoAndEntity(SysParamHandlerImpl handler) {
		TrxManagerInfo trxManagerInfo = handler.trxManagerInfo;
		SysParamHandlerImpl.EntityClass entityClass = handler.entityClass;
		EntityHelper.compareDtoAndEntity(SysParamDto.class, trxManagerInfo, entityClass.getSysParam());
	}
	
	// clear all Sys Codes, Sys Param maps and values from Redis
	static synchronized void clear(SysParamHandlerImpl handler) {
		// Collects the SYSCODES key plus every MAP and VALUE key listed in the index, then deletes
		// them all in one call; with no index, only the SYSCODES key is passed to delete.
		final RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		
		final StringSet ckeys = new StringSet();
		String lkey = Keys.syscodes(handler.redisPrefix);
		ckeys.add(lkey);
		
		byte[] bytes = valops.get(lkey);
		ObjectHelper.runIf(
			bytes != null, 
			() -> {
				SysCodesMapDto sysCodes = handler.binarySerializer.deserialize(SysCodesMapDto.class, bytes);
				for (Map.Entry<String, ItemStringSet> entry : sysCodes.entrySet()) {
					ckeys.add(Keys.map(handler.redisPrefix, entry.getKey()));
					for (String paramCode : entry.getValue().getItem()) {
						ckeys.add(Keys.value(handler.redisPrefix, entry.getKey(), paramCode));
					}
				}
			}
		);
		redisTemplate.delete(ckeys);		
	}
	
	// remove Redis Keys for syscodes
	private static void removeSysCodes(SysParamHandlerImpl handler, StringSet rSysCodes, SysCodesMapDto mSysCodes) {
		final RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		
		final StringSet ckeys = new StringSet();
		for (String rSysCode : rSysCodes) {
			ckeys.add(Keys.map(handler.redisPrefix, rSysCode));
			
			// A code that is not in the index still has its MAP key deleted, but its VALUE keys
			// are unknown and stay.
			ItemStringSet rParamCodes = mSysCodes.remove(rSysCode);
			ObjectHelper.runIf(
				(rParamCodes != null && rParamCodes.getItem() != null),
				() -> {
					for (String rParamCode : rParamCodes.getItem()) {
						ckeys.add(Keys.value(handler.redisPrefix, rSysCode, rParamCode));
					}
				}
			);							
		}
		rSysCodes.clear();
		
		// If codes remain, the smaller index is written back; if none remain, the SYSCODES key is
		// deleted along with the others.
		ObjectHelper.runOrElse(
			!mSysCodes.isEmpty(),
			() -> {
				byte[] mbytes = handler.binarySerializer.serialize(SysCodesMapDto.class, mSysCodes);
				valops.set(Keys.syscodes(handler.redisPrefix), mbytes);
			},
			() -> ckeys.add(Keys.syscodes(handler.redisPrefix))
		);
		
		redisTemplate.delete(ckeys);
	}
	
	// remove Redis Keys for certain Sys Codes
	// if no parameter, then remove for all Sys Codes
	static void removeSysCodes(SysParamHandlerImpl handler, String ...sysCodes) {
		final RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		
		byte[] bytes = valops.get(Keys.syscodes(handler.redisPrefix));
		ObjectHelper.runIf(
			bytes != null, 
			() -> {
				// map sys codes
				SysCodesMapDto mSysCodes = handler.binarySerializer.deserialize(SysCodesMapDto.class, bytes);
				// remove sys codes
				StringSet rSysCodes = ObjectHelper.callOrElse(
					(sysCodes != null && sysCodes.length != 0),
					() -> new StringSet(Arrays.asList(sysCodes)),
					() -> new StringSet(mSysCodes.keySet())
				);	
				removeSysCodes(handler, rSysCodes, mSysCodes);
			}
		);
	}
	
	// remove Redis Key for certain Sys Code and Param Code
	static void removeSysParam(SysParamHandlerImpl handler, String sysCode, String paramCode) {
		final RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		
		// multiGet returns one entry per key in request order, null where a key is missing, so
		// index 0 is the index and index 1 is the code's map.
		List<byte[]> lbytes = valops.multiGet(Arrays.asList(Keys.syscodes(handler.redisPrefix), Keys.map(handler.redisPrefix, sysCode)));
		ObjectHelper.runIf(
			lbytes != null && lbytes.size() == 2, 
			() -> {
				Map<String, byte[]> mbytes = new HashMap<>();
				// check map of Sys Codes
				ObjectHelper.runIf(
					lbytes.get(0) != null,
					() -> {
						// map sys codes
						SysCodesMapDto sysCodes = handler.binarySerializer.deserialize(SysCodesMapDto.class, lbytes.get(0));
						
						ItemStringSet paramCodes = sysCodes.get(sysCode);
						// The code stays in the index even when its param set becomes empty.
						ObjectHelper.runIf(
							(paramCodes != null && paramCodes.getItem() != null),	
							() -> paramCodes.getItem().remove(paramCode)
						);
						mbytes.put(Keys.syscodes(handler.redisPrefix), handler.binarySerializer.serialize(SysCodesMapDto.class, sysCodes));
					}
				);
				// check map of Sys Param
				ObjectHelper.runIf(
					lbytes.get(1) != null,
					() -> {
						// map sys param
						SysParamMapDto sysMap = handler.binarySerializer.deserialize(SysParamMapDto.class, lbytes.get(1));
						sysMap.remove(paramCode);
						mbytes.put(Keys.map(handler.redisPrefix, sysCode), handler.binarySerializer.serialize(SysParamMapDto.class, sysMap));					
					}
				);
				valops.multiSet(mbytes);
				// The VALUE key is deleted after the rewritten index and map are stored.
				redisTemplate.delete(Keys.value(handler.redisPrefix, sysCode, paramCode));
			}
		);
	}
	
	// reload processor
	private static void reloadSysCodes(SysParamHandlerImpl handler, List<SysParamDto> sysParams) {
		final RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		final Map<String, byte[]> values = new HashMap<>();
		final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		
		byte[] bytes = valops.get(Keys.syscodes(handler.redisPrefix));
		
		final SysCodesMapDto mSysCodes = ObjectHelper.callOrElse(
			bytes != null,
			() -> {
				// map sys codes
				return handler.binarySerializer.deserialize(SysCodesMapDto.class, bytes);
			},
			() -> {
				return new SysCodesMapDto();
			}
		);
		
		final Map<String, SysParamMapDto> iSysMap = new LinkedHashMap<>();
		for (SysParamDto sysParam : sysParams) {
			// Sys Param Map process			
			final String iMapKey = Keys.map(handler.redisPrefix, sysParam.getSysCode()); 
			// The LinkedHashMap groups rows by MAP key and keeps the order in which codes first
			// appear.
			SysParamMapDto iParamMap = ObjectHelper.useOrDefault(iSysMap.get(iMapKey), SysParamMapDto::new);
			iSysMap.put(iMapKey, iParamMap);
			iParamMap.put(sysParam.getParamCode(), sysParam);			
					
			// Sys Codes process
			final ItemStringSet mParamCodes = ObjectHelper.useOrDefault(mSysCodes.get(sysParam.getSysCode()), ItemStringSet::new);
			mSysCodes.put(sysParam.getSysCode(), mParamCodes);
			mParamCodes.addValue(sysParam.getParamCode());
			
			// Value
			final byte[] value = handler.binarySerializer.serialize(SysParamDto.class, sysParam);
			values.put(Keys.value(handler.redisPrefix, sysParam.getSysCode(), sysParam.getParamCode()), value);
		}
		// put sys map
		for (Map.Entry<String, SysParamMapDto> entry : iSysMap.entrySet()) {
			final byte[] value = handler.binarySerializer.serialize(SysParamMapDto.class, entry.getValue());
			values.put(entry.getKey(), value);
		}
		// put sys codes
		final byte[] value = handler.binarySerializer.serialize(SysCodesMapDto.class, mSysCodes);
		values.put(Keys.syscodes(handler.redisPrefix), value);
		// set values
		valops.multiSet(values);
		
		// Empties the working collections once everything has been written in the single multiSet.
		mSysCodes.clear();
		iSysMap.clear();
		values.clear();
	}
	
	// reload sys codes and sys params	
	static void reloadSysCodes(SysParamHandlerImpl handler, String ...sysCodes) {
		// get sys params from database
		final boolean isAllSysCodes = (sysCodes == null || sysCodes.length == 0);
		List<SysParamDto> sysParams = handler.trxManagerInfo.transaction((SessionCallable<List<SysParamDto>>) session -> {
			Query<Object> query = EntityHelper
			.createQuery(
				session, 
				"from " + handler.entityClass.getSysParam().getName() + (!isAllSysCodes ? " where sysCode in (?1)" : ""), 
				Object.class
			);
			ObjectHelper.runIf(!isAllSysCodes, () -> query.setParameter(1, Arrays.asList(sysCodes)));
			List<Object> items = query.getResultList();
			
			final DataMapper mapper = FrameworkHelper.defaultDataMapper();
			final List<SysParamDto> list = new ArrayList<>();
			// Drains the result list from the front; each entity's lazy fields are loaded and it
			// is copied to a DTO while the session is still open.
			while (!items.isEmpty()) {
				final Object item = items.remove(0);
				handler.trxManagerInfo.loadLazy(item, handler.entityClass.getSysParam());
				final SysParamDto sysParam = mapper.copy(item, SysParamDto.class);
				list.add(sysParam);
			}
			return list;
		});
		// remove
		removeSysCodes(handler, sysCodes);
		// reload
		ObjectHelper.runIf(sysParams != null, () -> reloadSysCodes(handler, sysParams));
	}
	
	// get maps of Sys Param
	static Map<String, SysParamMapDto> getSysParamMaps(SysParamHandlerImpl handler, String ...sysCodes) {
		final Map<String, SysParamMapDto> maps = new LinkedHashMap<>();		
		ObjectHelper.runIf(
			sysCodes != null && sysCodes.length != 0,
			() -> {
				final StringList lcodes = new StringList();
				final StringList lkeys = new StringList();
				for (String sysCode : sysCodes) {
					lcodes.add(sysCode);
					lkeys.add(Keys.map(handler.redisPrefix, sysCode));
				}
				
				final RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
				final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
				List<byte[]> lvalues = valops.multiGet(lkeys);
				// If Redis does not return one value per key, the result stays empty.
				ObjectHelper.runIf(
					lvalues != null && lvalues.size() == lkeys.size(),
					() -> {
						int i = 0;
						while (!lvalues.isEmpty()) {
							final byte[] lvalue = lvalues.remove(0);
							final SysParamMapDto mvalue = ObjectHelper.callOrElse(
								lvalue != null,
								() -> {
									return handler.binarySerializer.deserialize(SysParamMapDto.class, lvalue);
								},
								() -> {
									return new SysParamMapDto();
								}
							);
							// The counter pairs each drained value with the code at the same
							// position; a repeated code maps to the same key, so the later value
							// overwrites the earlier one.
							maps.put(lcodes.get(i++), mvalue);
						}
					}
				);
				lcodes.clear();
				lkeys.clear();
			}
		);
		return maps;
	}
	
	// Update
	static void updateSysParam(SysParamHandlerImpl handler, SysParamDto sysParamDto) {
		// The DTO is copied to the entity before the transaction starts; Redis is not updated
		// here, so cached values change only on a later reload.
		Object entity = FrameworkHelper
				.defaultDataMapper()
				.copy(sysParamDto, handler.entityClass.getSysParam());
		handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			EntityHelper.saveOrUpdate(session, entity);
			return null;
		});		
	}
	
}
