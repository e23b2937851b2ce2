/*
 * Static helpers behind a Redis-backed message handler. They fill in default entity classes, read
 * languages and messages from the database through the handler's transaction manager, and write
 * them to Redis. They also look up translated texts by language and code, and delete what was
 * stored. All state comes from the handler passed in: the key prefix, Redis template, data mapper,
 * thread and page limits, and the language maps. Loading writes three kinds of keys: a list of
 * language codes, one list of content keys per language, and one value key per message. Clearing
 * walks those same lists to find the keys it deletes.
 */
package net.alsazo.springboot.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.message.RedisMessageHandler.EntityClass;
import net.alsazo.springboot.message.dto.LanguageDto;
import net.alsazo.springboot.message.dto.MessageDto;
import net.alsazo.springboot.message.entity.Language;
import net.alsazo.springboot.message.entity.Message;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.springframework.beans.BeanUtils;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class RedisMessageHelper {
	
	private RedisMessageHelper(){}
	
	/**
	 * Builds every Redis key from the handler's prefix, so handlers with different prefixes keep
	 * separate data. Example: prefix "app:", language "en" and code "error.notFound" give
	 * "app:CONTENT-en|error.notFound".
	 */
	static final class Keys {

		private Keys() {}

		static String lock(RedisMessageHandler handler) {
			return handler.redisPrefix + "LOCK";
		}
		
		static String languages(RedisMessageHandler handler) {
			return handler.redisPrefix + "LANGUAGES";
		}
		
		static String messageLanguage(RedisMessageHandler handler, String language) {
			return handler.redisPrefix + "MESSAGE-" + language;
		}
		
		static String messageContent(RedisMessageHandler handler, String language, String code) {
			return handler.redisPrefix + "CONTENT-" + language + "|" + code;
		}
		
		/**
		 * The code part is messageType and messageCode joined by a dot, so callers of messageWord
		 * and messageList must pass codes in "type.code" form to reach a stored text.
		 */
		static String messageContent(RedisMessageHandler handler, MessageDto message) {			
			return messageContent(handler, message.getLanguageCode(), message.getMessageType() + "." + message.getMessageCode());
		}
		
	}
	
	/**
	 * Fills each missing setting with a default: an empty transaction manager name, the Language
	 * entity and the Message entity. The result is assigned back because handler.entityClass may
	 * have been null. The language and message queries read these class names, so this must run
	 * before loading.
	 */
	static void prepareEntityClass(RedisMessageHandler handler) {
		EntityClass entityClass = ObjectHelper.useOrDefault(handler.entityClass, EntityClass::new);
		entityClass.setTrxManagerName(ObjectHelper.useOrDefault(entityClass.getTrxManagerName(), ""));
		entityClass.setLanguage(ObjectHelper.useOrDefault(entityClass.getLanguage(), Language.class));
		entityClass.setMessage(ObjectHelper.useOrDefault(entityClass.getMessage(), Message.class));
		handler.entityClass = entityClass;
	}
	
	/**
	 * Reads handler.entityClass without a null check, so prepareEntityClass has to run first.
	 */
	static void compareDtoAndEntity(RedisMessageHandler handler) {
		TrxManagerInfo trxManagerInfo = handler.trxManagerInfo;
		EntityClass entityClass = handler.entityClass;
		EntityHelper.compareDtoAndEntity(LanguageDto.class, trxManagerInfo, entityClass.getLanguage());
		EntityHelper.compareDtoAndEntity(MessageDto.class, trxManagerInfo, entityClass.getMessage());
	}
	
	/**
	 * Being static synchronized, this method lets only one thread per JVM at a time try the Redis
	 * lock under the prefix's LOCK key. The result is whatever RedisHelper reports.
	 */
	static synchronized boolean lock(RedisMessageHandler handler) {
		String key = Keys.lock(handler);
		return RedisHelper.ListValueBytes.lock(handler.redisParam.getRedisTemplate(), key);
	}
	
	static void unlock(RedisMessageHandler handler) {
		String key = Keys.lock(handler);
		RedisHelper.ListValueBytes.unlock(handler.redisParam.getRedisTemplate(), key);
	}
	
	/**
	 * Pops the whole language list with one counted leftPop, so the list key is emptied as it is
	 * read. Each language is then cleared in its own task. A null or zero list size means nothing
	 * is done.
	 */
	static void clearAll(RedisMessageHandler handler) {
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		
		String langkey = Keys.languages(handler);		
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		
		Long size = lisops.size(langkey);
		if (size != null && size > 0) {
			List<byte[]> lvalues = lisops.leftPop(langkey, size);
			if (lvalues != null) {				
				StringSet languages = new StringSet();
				while (!lvalues.isEmpty()) {
					languages.add(new String(lvalues.remove(0)));
				}
				
				// The thread count is the number of languages when that is below maxReloadThread,
				// otherwise maxReloadThread. For example, with a maximum of 8, 3 languages give 3
				// threads and 12 languages give 8.
				Integer threads = ObjectHelper.callOrElse(!languages.isEmpty() && languages.size() < handler.maxReloadThread, languages::size, () -> handler.maxReloadThread);	
				TaskListExecutor executor = TaskListExecutor.of(threads);
				for (String language : languages) {
					executor.add(clearMessage(handler, language));
				}
				
				// The tasks return null, so the EMPTY collector is passed to collectObject.
				executor.collectObject(TaskListObjectCollector.EMPTY);
			}
		}
		
	}
	
	/**
	 * Pops a language's list of content keys in one call, which empties that list key, then
	 * deletes every listed value key in a single delete. Collecting into a StringSet drops
	 * repeated entries in the list.
	 */
	private static Callable<Void> clearMessage(RedisMessageHandler handler, String language) {
		return () -> {
			RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
			
			String lkey = Keys.messageLanguage(handler, language);
			
			ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
			
			Long size = lisops.size(lkey);
			if (size != null && size > 0) {
				List<byte[]> lvalues = lisops.leftPop(lkey, size);
				if (lvalues != null) {
					StringSet ckeys = new StringSet();
					while (!lvalues.isEmpty()) {
						ckeys.add(new String(lvalues.remove(0)));
					}					
					redisTemplate.delete(ckeys);
					ckeys.clear();
				}
			}
			
			return null;
			
		};
	}
	
	/**
	 * With store false only the language maps are filled; Redis is left to the instance that
	 * holds the reload lock.
	 */
	static void loadAll(RedisMessageHandler handler, boolean store) throws Exception {
		// Languages arrive from the database in seqno order, and every one goes into allLanguages.
		// Active ones are copied into activeLanguages and their codes are added to the language
		// list that clearAll later reads. When storing, a message load is also queued for each
		// active language.
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();		
		
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		
		Map<String, LanguageDto> activeLanguages = new LinkedHashMap<>();
		Map<String, LanguageDto> allLanguages = new LinkedHashMap<>();
		Set<byte[]> langkeys = new HashSet<>();
		
		List<LanguageDto> languages = languages(handler);
		
		Integer threads = ObjectHelper.callOrElse(!languages.isEmpty() && languages.size() < handler.maxReloadThread, languages::size, () -> handler.maxReloadThread);	
		TaskListExecutor executor = TaskListExecutor.of(threads);
		
		while (!languages.isEmpty()) {
			
			LanguageDto language = languages.remove(0);
			allLanguages.put(language.getLanguageCode(), language);
			
			if (ObjectHelper.isTrue(language.getIsActive())) {
				
				LanguageDto dlang = new LanguageDto();
				
				BeanUtils.copyProperties(language, dlang);
				// Clearing isActive and seqno on the copy keeps these fields out of the published
				// active map. The original is cleared the same way below before it stays in
				// allLanguages.
				dlang.setIsActive(null);
				dlang.setSeqno(null);				
				activeLanguages.put(dlang.getLanguageCode(), dlang);
				
				langkeys.add(dlang.getLanguageCode().getBytes());
				
				if (store) {
					executor.add(loadMessage(handler, dlang.getLanguageCode()));
				}
			}
			
			language.setIsActive(null);
			language.setSeqno(null);
		}
		
		if (store && !langkeys.isEmpty()) {
			lisops.rightPushAll(Keys.languages(handler), langkeys);
		}
		
		// Both maps are wrapped unmodifiable and assigned before collectObject is called on the
		// queued message loads.
		handler.activeLanguages = Collections.unmodifiableMap(activeLanguages);
		handler.allLanguages = Collections.unmodifiableMap(allLanguages);
		
		executor.collectObject(TaskListObjectCollector.EMPTY);
	}
	
	/**
	 * Reads every language row whose deletedOn is null in one transaction. Lazy fields are loaded
	 * before each row is copied to a LanguageDto, because the copy runs while the session is still
	 * open.
	 */
	private static List<LanguageDto> languages(RedisMessageHandler handler) {
		return handler.trxManagerInfo.transaction((SessionCallable<List<LanguageDto>>) session -> {
			List<Object> items = 
			session.createQuery("from " + handler.entityClass.getLanguage().getName() + " where deletedOn is null order by seqno asc, languageCode asc", Object.class)
				   .getResultList();
			List<LanguageDto> languages = new ArrayList<>();
			while (!items.isEmpty()) {
				Object item = items.remove(0);
				handler.trxManagerInfo.loadLazy(item, handler.entityClass.getLanguage());
				LanguageDto language = handler.dataMapper.copy(item, LanguageDto.class);
				languages.add(language);
			}
			return languages;
		});
	}
	
	/**
	 * Reads a language's messages a page at a time, limitReloadData rows per page. Example: with
	 * 500 per page and 1200 messages, pages 1 to 3 start at offsets 0, 500 and 1000, and the third
	 * returns 200 rows, which ends the loop. When the count is an exact multiple of the page size,
	 * one extra empty page is read before the loop stops.
	 */
	private static Callable<Void> loadMessage(RedisMessageHandler handler, String language) {
		return () -> {
			RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
			
			boolean stop = false;
			Integer index = 1;
			Integer size = handler.limitReloadData;
			
			// Load messages page by page until a page comes back short
			while (!stop) {
				
				// The lambda needs an effectively final copy of the changing page index.
				Integer fIndex = index;
				List<MessageDto> messages = handler.trxManagerInfo.transaction((SessionCallable<List<MessageDto>>) session -> {
					List<Object> items = 
					session.createQuery("from " + handler.entityClass.getMessage().getName() + " where languageCode=?1 order by messageType asc, messageCode asc", Object.class)
						   .setParameter(1, language)
						   .setFirstResult((fIndex-1) * size)
						   .setMaxResults(size)
						   .getResultList();
					
					List<MessageDto> list = new ArrayList<>();
					
					while (!items.isEmpty()) {
						Object item = items.remove(0);
						handler.trxManagerInfo.loadLazy(item, handler.entityClass.getMessage());
						MessageDto message = handler.dataMapper.copy(item, MessageDto.class);
						list.add(message);
					}
					return list;
				});
				
				stop = messages.size() < size;
				
				String lkey = Keys.messageLanguage(handler, language);
				
				Set<byte[]> lvalues = new HashSet<>();
				Map<String, byte[]> mvalues = new HashMap<>();
				
				while (!messages.isEmpty()) {
					
					MessageDto message = messages.remove(0);
					// Each content key is pushed onto the language's list so clearAll can find it
					// later. Its text goes into a map that is written with one multiSet per page.
					String ucode = Keys.messageContent(handler, message);
					lvalues.add(ucode.getBytes());
					mvalues.put(ucode, message.getContent().getBytes());
				}
				
				if (!lvalues.isEmpty()) {
					ListOperations<String, byte[]> lisops = redisTemplate.opsForList();				
					lisops.rightPushAll(lkey, lvalues);
				}
				
				if (!mvalues.isEmpty()) {
					ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
					valops.multiSet(mvalues);
				}
				
				index++;
			}
			
			return null;
			
		};
	}
	
	/**
	 * Returns "" when language or code is null. When the key is missing from Redis, it returns the
	 * code itself as the fallback text.
	 */
	static String messageWord(RedisMessageHandler handler, String language, String code) {
		String word = "";
		if (language != null && code != null) {
			
			RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
			
			String key = Keys.messageContent(handler, language, code);
			
			ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();		
			byte[] value = valops.get(key);
			
			word = value != null ? new String(value) : code;
		}
		
		return word;
	}
	
	/**
	 * Fetches all codes with one multiGet. A missing value falls back to the code at the same
	 * position. If Redis returns null or a list of a different length, the result is empty, and
	 * textWithArguments treats that as a cue to fall back.
	 */
	static List<String> messageList(RedisMessageHandler handler, String language, String... codes) {
		List<String> list = new ArrayList<>();
		if (language != null && codes != null && codes.length != 0) {
			List<String> lcodes = new ArrayList<>();
			List<String> lkeys = new ArrayList<>();
			for (String code : codes) {
				
				lcodes.add(code);
				lkeys.add(Keys.messageContent(handler, language, code));
			}
			
			RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
			
			ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
			
			List<byte[]> lvalues = valops.multiGet(lkeys);
			if (lvalues != null && lvalues.size() == lcodes.size()) {
				int i = 0;
				while (!lvalues.isEmpty()) {
					byte[] value = lvalues.remove(0);
					list.add(value != null ? new String(value) : lcodes.get(i));
					i++;
				}
			}
			
			lkeys.clear();
			lcodes.clear();	
		}
		
		return list;
	}
	
	/**
	 * Translates the code and its arguments in one batch. The first word is the template, and the
	 * rest replace {0}, {1} and so on in order. Example: "greet" stored as "Hello {0}" and
	 * argument "user.admin" stored as "Admin" give "Hello Admin". With null args, only the
	 * template is looked up.
	 */
	static String textWithArguments(RedisMessageHandler handler, String language, String code, String... args) {
		String text = "";		
		if (args != null) {				
			List<String> codes = new ArrayList<>();
			codes.add(code);
			codes.addAll(Arrays.asList(args));
			List<String> words = messageList(handler, language, codes.toArray(new String[0]));
			
			// If the batch came back empty, the template is fetched on its own and words stays
			// empty. The size check below then skips substitution unless args was empty too.
			text = words.isEmpty() ? messageWord(handler, language, code) : words.remove(0);
			codes.remove(0);
			
			// Falls back to the raw code so the replacements below always have a string to work
			// on.
			if (text == null) {
				text = code;
			}
			
			// Replace {0}, {1}, ... with the translated arguments
			if (codes.size() == words.size()) {
				int i = 0;
				while (!words.isEmpty()) {
					String word = words.remove(0);
					if (word == null) {
						word = codes.get(i);
					}
					text = text.replace("{" + i + "}", word + "");
					i++;
				}
				codes.clear();
			}
		}
		else {
			text = messageWord(handler, language, code);
		}			
		
		return text;
	}

}
