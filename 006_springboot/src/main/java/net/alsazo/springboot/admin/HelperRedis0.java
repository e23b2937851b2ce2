/*
 * Gathers the application's Redis operation beans for an admin view, reads server info and client
 * lists through them, and runs a two-step flush guarded by a short-lived confirmation key.
 * getRedisInfos turns each bean into a RedisInfo.Operation and calls properties to see whether the
 * server answers. A MultipleRedisTemplate is expanded into its numbered templates first. flushPre
 * must come before flushPost: the first stores the given name under a random code, and the second
 * flushes only when that type and code still map to the same name.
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
	 * Reflective handle on the private clientProperties of RedisClientInfo, resolved once at class
	 * load; it stays null when lookup or access fails, and clients then returns an empty page.
	 */
	private static final Field fieldClientProperties;
	static {
		Field field = null;
		// Any exception is swallowed so that loading this class never fails.
		try { field = RedisClientInfo.class.getDeclaredField("clientProperties"); ObjectHelper.setAccessible(field, true); }
		catch (Exception e) {}
		fieldClientProperties = field;
	}
	
	private HelperRedis0() {}
	
	static Map<String, HelperObject.AdminRedisInfo> getRedisInfos(AdminHandlerImpl handler) {
		// TreeMap keeps the returned entries sorted by name.
		Map<String, HelperObject.AdminRedisInfo> redisInfos = new TreeMap<String, HelperObject.AdminRedisInfo>();
		RedisOperations defaultRedis = null;
		// Lookup by type throws when no bean, or several beans with no primary, exist;
		// defaultRedis then stays null and no entry is marked default.
		try { defaultRedis = handler.applicationContext.getBean(RedisOperations.class); }
		catch (Exception e) { log.warn("DefaultRedis: {}", e.getMessage()); }
		// A failure on any bean ends the loop, and the entries already put are still returned.
		try {
			Map<String, RedisOperations> candidates = new HashMap<String, RedisOperations>();
			Map<String, RedisOperations> beans = handler.applicationContext.getBeansOfType(RedisOperations.class);
			for (Map.Entry<String, RedisOperations> entry : beans.entrySet()) {
				String name = entry.getKey();
				RedisOperations value = entry.getValue();
				// A MultipleRedisTemplate is replaced by its templates at indices 1..size, so bean
				// "cache" with two templates yields "cache-1" and "cache-2". Templates that are
				// also beans on their own are skipped so they are not listed twice. Any other bean
				// is kept under its own name.
				ObjectHelper.callOrElse(
					ObjectHelper.isInstance(MultipleRedisTemplate.class, value), 
					() -> {
						MultipleRedisTemplate mrt = (MultipleRedisTemplate)value;
						int size = RedisHelper.getNumTemplates(mrt);
						for (int i = 1; i <= size; i++) {
							@SuppressWarnings("rawtypes")
							RedisTemplate redisTemplate = RedisHelper.getRedisTemplate(mrt, i);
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
				String name = entry.getKey();
				RedisOperations rops = entry.getValue();
				RedisInfo.Operation info = new RedisInfo.Operation();
				info.setName(name);
				// Upper-cases only the first character, so "cache-1" becomes the label "Cache-1".
				info.setLabel(name.substring(0, 1).toUpperCase() + name.substring(1));
				info.setIsDefault(rops.equals(defaultRedis));		
				info.setKeySerializer(rops.getKeySerializer().getClass().getName());
				info.setKeyType(rops.getKeySerializer().getTargetType().getName());
				info.setValueSerializer(rops.getValueSerializer().getClass().getName());
				info.setValueType(rops.getValueSerializer().getTargetType().getName());
				info.setHashKeySerializer(rops.getHashKeySerializer().getClass().getName());
				info.setHashKeyType(rops.getHashKeySerializer().getTargetType().getName());
				info.setHashValueSerializer(rops.getHashValueSerializer().getClass().getName());
				info.setHashValueType(rops.getHashValueSerializer().getTargetType().getName());

				HelperObject.AdminRedisInfo adinfo = new HelperObject.AdminRedisInfo();
				adinfo.setInfo(info);
				adinfo.setBean(rops);
				
				// An empty result means the server could not be queried, so the entry is marked
				// not executable.
				Properties properties = properties(adinfo);
				info.setCanExecute(!properties.isEmpty());
				// Executable entries are always kept; others are kept unless
				// showOnlyExecutableRedis is TRUE, and null counts as showing them.
				ObjectHelper.runOrElse(
					Boolean.TRUE.equals(info.getCanExecute()),
					() -> redisInfos.put(info.getName(), adinfo),
					() -> {
						ObjectHelper.runIf(
							!Boolean.TRUE.equals(handler.getProperties().getShowOnlyExecutableRedis()), 
							() -> redisInfos.put(info.getName(), adinfo)
						);
					}
				);
			}
		} catch (Exception e) {
			log.warn("RedisInfos: {}", e.getMessage()); 
		}
		return redisInfos;
	}
	
	/**
	 * Runs DepreHelper.redisInfo inside a connection callback; a null info or bean, or any
	 * exception, yields empty Properties. Failures are logged unless the message starts with
	 * "NOAUTH Authentication", so servers that reject missing credentials stay quiet.
	 */
	static Properties properties(HelperObject.AdminRedisInfo redisInfo) {
		if (redisInfo != null && redisInfo.getBean() != null) {
			return (Properties)((RedisOperations)redisInfo.getBean()).execute((RedisConnection connection) -> {
				try {
					return DepreHelper.redisInfo(connection);
				} catch (Exception e) {
					String msg = e != null && e.getMessage() != null ? e.getMessage() : "";
					if (!msg.startsWith("NOAUTH Authentication")) {
						log.warn("RedisInfo-" + redisInfo.getInfo().getName() + ": {}", msg); 
					}
				}
				return new Properties();
			});
		}
		return new Properties();
	}
	
	/**
	 * Copies inPage, reads each client's raw properties through the reflective field, wraps them
	 * as RedisInfo.Client, sorts by id ascending and fills the page. A client whose properties
	 * cannot be read is dropped.
	 */
	static Page clients(HelperObject.AdminRedisInfo redisInfo, Page inPage) { 
		Page page = Page.of(inPage);
		List<RedisInfo.Client> clients = new ArrayList<RedisInfo.Client>();
		if (redisInfo != null && redisInfo.getBean() != null) {
			List<RedisClientInfo> infos = ((RedisOperations)redisInfo.getBean()).getClientList();
			if (infos != null && fieldClientProperties != null) {
				for (RedisClientInfo info : infos) {
					try { 
						Properties properties = (Properties)fieldClientProperties.get(info); 
						RedisInfo.Client client = new RedisInfo.Client(properties);
						clients.add(client);
					}
					catch (Exception e) {}
				}
			}
		}
		Collections.sort(clients, (o1, o2) -> {
			return o1.getId().compareTo(o2.getId());
		});
		HelperObject.pageOfList(page, clients);
		return page;
	}
	
	/**
	 * Flush keys are this prefix, then the type, then a UUID, e.g. "AdminHandler_REDIS_FLUSH_DB"
	 * followed by the code.
	 */
	private static final String FLUSH_PREFIX = AdminHandler.class.getSimpleName() + "_REDIS_FLUSH_";
	private static final TimeValue FLUSH_KEY_EXPIRY = TimeValue.of(TimeUnit.SECONDS, 300L);
	
	/**
	 * Stores the name under a fresh key and returns its code. The 300-second expiry is applied
	 * only when the set reports TRUE.
	 */
	static String flushPre(HelperObject.AdminRedisInfo info, String type, String name) {
		return (String)((RedisOperations)info.getBean()).execute((RedisConnection connection) -> {
			String code = UUID.randomUUID().toString();
			byte[] key = (FLUSH_PREFIX + type + code).getBytes();
			byte[] value = name.getBytes();
			if (Boolean.TRUE.equals(DepreHelper.redisSet(connection, key, value))) {
				DepreHelper.redisExpire(connection, key, FLUSH_KEY_EXPIRY);
			}
			return code;
		});
	}
	
	/**
	 * A missing value, because the key expired or the code is unknown, ends the call without
	 * flushing. A stored name that differs from name throws "Invalid code". Type "DB" flushes the
	 * current database, "ALL" flushes every database, and any other type does nothing.
	 */
	static void flushPost(HelperObject.AdminRedisInfo info, String type, String name, String code) {
		((RedisOperations)info.getBean()).execute((RedisConnection connection) -> {
			byte[] key = (FLUSH_PREFIX + type + code).getBytes();
			byte[] value = DepreHelper.redisGet(connection, key);
			if (value != null) {
				String cname = new String(value);
				ErrorHelper.throwIf(
					!cname.equals(name), 
					"Invalid code"
				);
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
