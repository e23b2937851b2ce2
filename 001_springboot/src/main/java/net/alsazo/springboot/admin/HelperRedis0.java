/*
 * Backs the admin Redis pages by collecting RedisOperations beans from the application context,
 * expanding MultipleRedisTemplate beans into their numbered templates, and recording each one's
 * serializers and whether server properties can be read from it. The resulting name-keyed map
 * holds AdminRedisInfo entries whose bean is later handed to properties, clients and the flush
 * methods, which each run their work through that bean's connection. Flushing is a two-step
 * exchange: flushPre stores a random code in Redis for five minutes, and flushPost flushes only
 * while that code is still present and maps to the same name.
 */
package net.alsazo.springboot.admin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.MultipleRedisTemplate;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.redis.RedisInfo;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.types.RedisClientInfo;
import org.springframework.util.Assert;

@Slf4j
final class HelperRedis0 {
	
	// RedisClientInfo keeps its raw properties in a private field, read via reflection
	private static final Field fieldClientProperties;
	static {
		// If the field lookup or setAccessible throws, the field stays null and clients then
		// returns an empty client list instead of failing.
		Field f = null;
		try {
			f = RedisClientInfo.class.getDeclaredField("clientProperties");
			ObjectHelper.setAccessible(f, true);
		} catch (Exception e) { }
		fieldClientProperties = f;
	}
	
	private HelperRedis0() {}
	
	static Map<String, HelperObject.AdminRedisInfo> getRedisInfos(final AdminHandlerImpl handler) {
		final Map<String, HelperObject.AdminRedisInfo> redisInfos = new TreeMap<>();
		RedisOperations defaultRedis = null;
		try {
			// getBean by type throws when there is no single RedisOperations bean; defaultRedis
			// then stays null, no entry is marked default, and discovery still continues.
			defaultRedis = handler.applicationContext.getBean(RedisOperations.class);
		} catch (Exception e) {
			log.warn("DefaultRedis: {}", e.getMessage());
		}
		try {
			// Candidates are gathered first so that templates inside a MultipleRedisTemplate can
			// be listed next to plain beans under distinct names.
			final Map<String, RedisOperations> candidates = new HashMap<>();
			final Map<String, RedisOperations> beans = handler.applicationContext.getBeansOfType(RedisOperations.class);
			final Set<Entry<String, RedisOperations>> entrys = beans.entrySet();
			for (Entry<String, RedisOperations> entry : entrys) {
				final String name = entry.getKey();
				final RedisOperations value = entry.getValue();
				ObjectHelper.callOrElse(
					ObjectHelper.isInstance(MultipleRedisTemplate.class, value),
					() -> {
						final MultipleRedisTemplate mrt = (MultipleRedisTemplate)value;
						final int size = RedisHelper.getNumTemplates(mrt);
						for (int i = 1; i <= size; i++) {
							final RedisTemplate redisTemplate = RedisHelper.getRedisTemplate(mrt, i);
							// Templates that are also registered as beans on their own are skipped
							// here because the outer loop already lists them under their bean
							// name; the others get names such as "multiRedis-2" for index 2, with
							// indices running from 1 to size inclusive.
							if (!beans.values().contains(redisTemplate)) {
								final String key = name + "-" + i;
								candidates.put(key, redisTemplate);
							}
						}
						return null;
					},
					() -> {
						candidates.put(name, value);
						return null;
					}
				);
			}
			for (Entry<String, RedisOperations> entry : candidates.entrySet()) {
				final String name = entry.getKey();
				final RedisOperations operations = entry.getValue();
				RedisInfo.Operation info = new RedisInfo.Operation();
				info.setName(name);
				// Only the first character is upper-cased, so the name "cacheRedis-1" gets the
				// label "CacheRedis-1".
				info.setLabel(name.substring(0, 1).toUpperCase() + name.substring(1));
				info.setIsDefault(operations.equals(defaultRedis));
				info.setKeySerializer(operations.getKeySerializer().getClass().getName());
				info.setKeyType(operations.getKeySerializer().getTargetType().getName());
				info.setValueSerializer(operations.getValueSerializer().getClass().getName());
				info.setValueType(operations.getValueSerializer().getTargetType().getName());
				info.setHashKeySerializer(operations.getHashKeySerializer().getClass().getName());
				info.setHashKeyType(operations.getHashKeySerializer().getTargetType().getName());
				info.setHashValueSerializer(operations.getHashValueSerializer().getClass().getName());	
				info.setHashValueType(operations.getHashValueSerializer().getTargetType().getName());
				
				final HelperObject.AdminRedisInfo adinfo = new HelperObject.AdminRedisInfo();
				adinfo.setInfo(info);
				adinfo.setBean(operations);
				
				Properties properties = properties(adinfo);
				// properties returns empty Properties both for a null bean and after a failed
				// call, and either case marks the entry as not executable.
				info.setCanExecute(!properties.isEmpty());
				// Executable entries are always kept; the others are kept unless
				// showOnlyExecutableRedis is TRUE, so a null setting still shows them.
				ObjectHelper.runOrElse(
					Boolean.TRUE.equals(info.getCanExecute()), 
					() -> redisInfos.put(info.getName(), adinfo),
					() -> ObjectHelper.runIf(
						!Boolean.TRUE.equals(handler.getProperties().getShowOnlyExecutableRedis()), 
						() -> redisInfos.put(info.getName(), adinfo)
					)
				);
			}
		} catch (Exception e) {
			// An exception here stops the loop, and the entries gathered so far are still
			// returned, ordered by name through the TreeMap.
			log.warn("RedisInfos: {}", e.getMessage());
		}
		return redisInfos;
	}

	static Properties properties(final HelperObject.AdminRedisInfo redisInfo) {
		// A null info or bean yields empty Properties without opening a connection.
		if (redisInfo == null || redisInfo.getBean() == null) {
			return new Properties();
		}
		return (Properties)((RedisOperations)redisInfo.getBean()).execute((RedisConnection connection) -> {
			try {
				return DepreHelper.redisInfo(connection);
			} catch (Exception e) {
				String msg = (e != null && e.getMessage() != null) ? e.getMessage() : "";
				// NOAUTH errors are not logged; other messages are logged with the entry name, and
				// both fall through to empty Properties.
				if (!msg.startsWith("NOAUTH Authentication")) {
					log.warn("RedisInfo-" + redisInfo.getInfo().getName() + ": {}", msg);
				}
			}
			return new Properties();
		});
	}
	
	static Page clients(final HelperObject.AdminRedisInfo redisInfo, final Page inPage) {
		final Page page = Page.of(inPage);
		
		final List<RedisInfo.Client> clients = new ArrayList<>();
		if (redisInfo != null && redisInfo.getBean() != null) {
			final List<RedisClientInfo> infos = ((RedisOperations)redisInfo.getBean()).getClientList();
			if (infos != null && fieldClientProperties != null) {
				for (RedisClientInfo info : infos) {
					try {
						// Each client's raw properties are read through the reflected field; a
						// client whose read or conversion throws is left out rather than failing
						// the whole list.
						final Properties properties = (Properties)fieldClientProperties.get(info);
						final RedisInfo.Client client = new RedisInfo.Client(properties);
						clients.add(client);
					} catch (Exception e) {}
				}
			}
		}
		
		// Sorting by client id in ascending order before paging means an unchanged client list
		// always splits into the same pages.
		Collections.sort(
			clients,
			(o1, o2) -> (o1.getId().compareTo(o2.getId()))
		);
		
		HelperObject.pageOfList(page, clients);
		return page;
	}
	
	/**
	 * Keys are this prefix followed by the type and the issued code, for example
	 * AdminHandler_REDIS_FLUSH_DB plus the code, so a code is only valid for the type it was
	 * issued with.
	 */
	private static final String FLUSH_PREFIX = AdminHandler.class.getSimpleName() + "_REDIS_FLUSH_";
	private static final TimeValue FLUSH_KEY_EXPIRY = TimeValue.of(TimeUnit.SECONDS, 300);
	
	// Stores a temporary code for the given name; flushPost only flushes when the code matches
	static String flushPre(final HelperObject.AdminRedisInfo info, final String type, final String name) {
		return (String)((RedisOperations)info.getBean()).execute((RedisConnection connection) -> {
			final String code = UUID.randomUUID().toString();
			final byte[] key = (FLUSH_PREFIX + type + code).getBytes();
			final byte[] value = name.getBytes();
			// The 300-second expiry is set only when the write reports TRUE; the code is returned
			// either way.
			if (Boolean.TRUE.equals(DepreHelper.redisSet(connection, key, value))) {
				DepreHelper.redisExpire(connection, key, FLUSH_KEY_EXPIRY);
			}
			return code;
		});
	}
	
	static void flushPost(final HelperObject.AdminRedisInfo info, final String type, final String name, final String code) {
		((RedisOperations)info.getBean()).execute((RedisConnection connection) -> {
			final byte[] key = (FLUSH_PREFIX + type + code).getBytes();
			final byte[] value = DepreHelper.redisGet(connection, key);
			// A missing key, whether the code expired, is unknown or was issued for another type,
			// makes the call do nothing; a key holding a different name throws
			// IllegalArgumentException through Assert.
			if (value != null) {
				final String cname = new String(value);
				Assert.isTrue(cname.equals(name), "Invalid code");
				// Only the types DB and ALL flush anything; any other type passes the checks and
				// returns without effect.
				if ("DB".equals(type)) {
					DepreHelper.redisFlushDb(connection);
				} else if ("ALL".equals(type)) {
					DepreHelper.redisFlushAll(connection);
				}
			}
			return null;
		});
	}
	
}
