/*
 * Builds the admin view of Redis: it collects every RedisOperations bean from the Spring context,
 * splits each MultipleRedisTemplate into its numbered templates, and records each one's
 * serializers together with whether an INFO call on it succeeds. properties() runs that INFO
 * probe, and getRedisInfos uses its result to set canExecute. clients() reads each connected
 * client's raw properties through reflection and returns them as a page sorted by id. Flushing
 * needs two calls in order: flushPre stores a random code under a key that expires after 300
 * seconds, and flushPost flushes only while that key exists and holds the same name.
 */
package net.alsazo.springboot.admin;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.MultipleRedisTemplate;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.redis.RedisInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.types.RedisClientInfo;

final class HelperRedis0 {

	private static final Logger log = LoggerFactory.getLogger(HelperRedis0.class); 
	
	/**
	 * Reflective handle to RedisClientInfo's private clientProperties field; it stays null if the
	 * lookup or setAccessible fails, and clients() then returns an empty page.
	 */
	private static final Field fieldClientProperties;
	private static final String FLUSH_PREFIX;
	private static final TimeValue FLUSH_KEY_EXPIRY;
	
	static {
		Field clientPropertiesField = null;
		try {
			clientPropertiesField = RedisClientInfo.class.getDeclaredField("clientProperties");
			ObjectHelper.setAccessible(clientPropertiesField, true);
		} catch (Exception ignore) {
			// do nothing
		}
		fieldClientProperties = clientPropertiesField;
		// Key layout is prefix + type + code, e.g. "AdminHandler_REDIS_FLUSH_" + "DB" + a UUID, so
		// the same code cannot confirm a flush of a different type.
		FLUSH_PREFIX = AdminHandler.class.getSimpleName() + "_REDIS_FLUSH_";
		// Gives the flush confirmation a 300 second window between flushPre and flushPost.
		FLUSH_KEY_EXPIRY = TimeValue.of(TimeUnit.SECONDS, 300L);
	}
	
	private HelperRedis0() {
		
	}
	
	// Get Available Redis
	@SuppressWarnings({"rawtypes", "unchecked"})
	static Map<String, HelperObject.AdminRedisInfo> getRedisInfos(final AdminHandlerImpl handler) {
		// A TreeMap keeps the returned entries ordered by name.
		final Map<String, HelperObject.AdminRedisInfo> redisInfos = new TreeMap<>();
		RedisOperations defaultRedis = null;
		try {
			// Spring throws when there is no single RedisOperations bean; the warning is logged
			// and defaultRedis stays null, so no entry is marked default.
			defaultRedis = handler.applicationContext.getBean(RedisOperations.class);
		} catch (Exception e) {
			log.warn("DefaultRedis: {}", e.getMessage());
		}
		try {
			final Map<String, RedisOperations> candidates = new HashMap<>();
			final Map<String, RedisOperations> beans = handler.applicationContext.getBeansOfType(RedisOperations.class);
			for (Map.Entry<String, RedisOperations> entry : beans.entrySet()) {
				final String name = entry.getKey();
				final RedisOperations value = entry.getValue();
				ObjectHelper.callOrElse(
					ObjectHelper.isInstance(MultipleRedisTemplate.class, value),
					() -> {						
						final MultipleRedisTemplate mrt = (MultipleRedisTemplate)value;
						final int size = RedisHelper.getNumTemplates(mrt);
						// Templates are numbered from 1 to size inclusive, e.g. bean "cache"
						// holding 2 templates yields "cache-1" and "cache-2"; a template that is
						// also a bean in its own right is skipped so it appears only under its
						// bean name.
						for (int i = 1; i <= size; i++) {
							final RedisTemplate redisTemplate = RedisHelper.getRedisTemplate(mrt, i);
							if (!beans.values().contains(redisTemplate)) {
								candidates.put(name + "-" + i, redisTemplate);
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
			for (Map.Entry<String, RedisOperations> entry : candidates.entrySet()) {	
				final String name = entry.getKey();
				final RedisOperations rops = entry.getValue();
				
				final RedisInfo.Operation info = new RedisInfo.Operation();
				info.setName(name);
				// Capitalises only the first character, e.g. "cache-1" becomes "Cache-1".
				info.setLabel(name.substring(0, 1).toUpperCase() + name.substring(1));
				// With defaultRedis null, equals is false for every entry.
				info.setIsDefault(rops.equals(defaultRedis));
				info.setKeySerializer(rops.getKeySerializer().getClass().getName());
				info.setKeyType(rops.getKeySerializer().getTargetType().getName());
				info.setValueSerializer(rops.getValueSerializer().getClass().getName());
				info.setValueType(rops.getValueSerializer().getTargetType().getName());
				info.setHashKeySerializer(rops.getHashKeySerializer().getClass().getName());
				info.setHashKeyType(rops.getHashKeySerializer().getTargetType().getName());
				info.setHashValueSerializer(rops.getHashValueSerializer().getClass().getName());
				info.setHashValueType(rops.getHashValueSerializer().getTargetType().getName());
				
				final HelperObject.AdminRedisInfo adinfo = new HelperObject.AdminRedisInfo();
				adinfo.setInfo(info);
				adinfo.setBean(rops);
				
				// An INFO call that fails yields empty Properties, which marks the entry as not
				// executable.
				final Properties properties = properties(adinfo);
				info.setCanExecute(!properties.isEmpty());
				// Executable entries are always kept; the others are kept unless
				// showOnlyExecutableRedis is TRUE.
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
			// Any failure ends the scan, but the entries already gathered are still returned.
			log.warn("RedisInfos: {}", e.getMessage());
		}
		return redisInfos;
	}
	
	// Get Redis Information
	@SuppressWarnings("rawtypes")
	static Properties properties(final HelperObject.AdminRedisInfo redisInfo) {
		// A null info or null bean gives empty Properties without touching Redis.
		return redisInfo != null && redisInfo.getBean() != null
			? (Properties)((RedisOperations)redisInfo.getBean()).execute((RedisConnection connection) -> {
				try {							
					return DepreHelper.redisInfo(connection);
				} catch (Exception e) {							
					final String msg = e.getMessage() != null ? e.getMessage() : "";
					// NOAUTH authentication errors are not logged, yet still produce empty
					// Properties and so canExecute false.
					if (!msg.startsWith("NOAUTH Authentication")) {
						log.warn("RedisInfo-" + redisInfo.getInfo().getName() + ": {}", msg);	
					}								
					return new Properties();
				}
			})
			: new Properties();
	}
	
	// Get Redis Clients Information
	@SuppressWarnings("rawtypes")
	static Page clients(final HelperObject.AdminRedisInfo redisInfo, final Page inPage) {
		final Page page = Page.of(inPage);
		final List<RedisInfo.Client> clients = new ArrayList<>();
		if (redisInfo != null && redisInfo.getBean() != null) {
			final List<RedisClientInfo> infos = ((RedisOperations)redisInfo.getBean()).getClientList();
			if (infos != null && fieldClientProperties != null) {
				for (RedisClientInfo info : infos) {
					try {
						// Each client's properties are read through the private field; a client
						// whose read or conversion fails is dropped instead of failing the page.
						final Properties properties = (Properties)fieldClientProperties.get(info);
						final RedisInfo.Client client = new RedisInfo.Client(properties);
						clients.add(client);
					} catch (Exception ignore) {
						// do nothing
					}
				}
			}
		}
		// Sorting by id ascending makes the page order stable between calls.
		Collections.sort(clients, (o1, o2) -> o1.getId().compareTo(o2.getId()));
		HelperObject.pageOfList(page, clients);
		return page;
	}
	
	// Redis Flush Step 1
	@SuppressWarnings("rawtypes")
	static String flushPre(final HelperObject.AdminRedisInfo info, final String type, final String name) {
		return (String)((RedisOperations)info.getBean()).execute((RedisConnection connection) -> {
			// The random code is returned to the caller and must come back unchanged to flushPost.
			final String code = UUID.randomUUID().toString();
			final byte[] key = (FLUSH_PREFIX + type + code).getBytes();
			final byte[] value = name.getBytes();
			// The expiry is set only when the SET reports TRUE, so the key lives at most 300
			// seconds after a successful write.
			if (Boolean.TRUE.equals(DepreHelper.redisSet(connection, key, value))) {
				DepreHelper.redisExpire(connection, key, FLUSH_KEY_EXPIRY);
			}
			return code;
		});
	}
	
	// Redis Flush Step 2
	@SuppressWarnings("rawtypes")
	static void flushPost(final HelperObject.AdminRedisInfo info, final String type, final String name, final String code) {
		((RedisOperations)info.getBean()).execute((RedisConnection connection) -> {				
			final byte[] key = (FLUSH_PREFIX + type + code).getBytes();
			// A missing or expired key makes flushPost return without flushing and without an
			// error.
			final byte[] value = DepreHelper.redisGet(connection, key);
			if (value != null) {
				final String cname = new String(value);
				// A stored name that differs from the requested one throws "Invalid code", so a
				// code issued for one connection cannot flush another.
				ErrorHelper.throwIf(
					!cname.equals(name),
					() -> "Invalid code"
				);
				// Only "DB" and "ALL" trigger a flush; any other type does nothing.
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
