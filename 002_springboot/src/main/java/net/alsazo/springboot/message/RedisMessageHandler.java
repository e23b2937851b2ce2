/*
 * Serves message texts stored in Redis, looked up by message code and the current request's
 * language. After the setters run, afterPropertiesSet validates the settings and fills in
 * defaults. onConfigureBean then builds the Redis key prefix, resolves the transaction manager and
 * checks the DTOs against the entity classes. It either reloads Redis under a lock or calls
 * loadAll without reloading, and only then does isBeanConfigured turn true. Lookups take the
 * language from RequestContext, fall back to the default language, and hand the Redis reads to
 * RedisMessageHelper, which receives this instance and reads its package-access fields.
 */
package net.alsazo.springboot.message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.definition.MessageDefinition;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.message.dto.LanguageDto;
import net.alsazo.springboot.message.dto.MessageDto;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.redis.RedisParam;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * 		DataMapper dataMapper = ...
		RedisParam<String, byte[]> redisParam = ...
		RedisMessageHandler messageHandler = new RedisMessageHandler()
			.setDataMapper(dataMapper)
			.setRedisParam(redisParam)
			.setEntityTrxManager(entityTrxManager)
			.setEntityClass(
				new RedisMessageHandler.EntityClass()
					.setTrxManagerName("TXM")
					.setMessage(MessageEntity.class)
					.setLanguage(LanguageEntity.class)
			)
			.setMaxReloadThread(3)
			.setLimitReloadData(100)
			.setDefaultLanguage("id-ID")
		;
		messageHandler.onInitMapper();
		messageHandler.afterPropertiesSet();
		...
		messageHandler.onConfigureBean(applicationContext);
 *
 */
public class RedisMessageHandler implements MessageHandler, InitMapper, InitializingBean, BeanReload, BeanConfigure {

	/**
	 * Names the transaction manager and the entity classes for languages and messages; Lombok
	 * supplies the getters, and the setters return this for chaining.
	 */
	@Getter
	public static class EntityClass {
		
		private String trxManagerName;
		
		private Class<?> language;
		
		private Class<?> message;
		
		public EntityClass setTrxManagerName(String trxManagerName) {
			this.trxManagerName = trxManagerName;
			return this;
		}
		
		public EntityClass setLanguage(Class<?> language) {
			this.language = language;
			return this;
		}
		
		public EntityClass setMessage(Class<?> message) {
			this.message = message;
			return this;
		}
		
	}
	
	/**
	 * Set to true only at the end of onConfigureBean, and reported by isBeanConfigured.
	 */
	private boolean configured;
	
	/**
	 * Resolved in onConfigureBean from entityTrxManager and the configured trxManagerName.
	 */
	TrxManagerInfo trxManagerInfo;
	
	/**
	 * Key prefix for this handler's Redis entries, built in onConfigureBean from redisParam and
	 * the application context.
	 */
	String redisPrefix;
	
	/**
	 * Language maps keyed by language string, kept in insertion order; getLanguage accepts a
	 * request language only if it is a key of activeLanguages.
	 */
	Map<String, LanguageDto> activeLanguages;
	Map<String, LanguageDto> allLanguages;
		
	DataMapper dataMapper;
		
	RedisParam<String, byte[]> redisParam;
	
	EntityClass entityClass;
	
	EntityTrxManager entityTrxManager;
	
	/**
	 * Size settings passed on to RedisMessageHelper; afterPropertiesSet replaces a null or
	 * non-positive value with 3 for this one and 100 for limitReloadData.
	 */
	Integer maxReloadThread;
	
	Integer limitReloadData;

	private String defaultLanguage;
	
	public RedisMessageHandler() {
		this.activeLanguages = new LinkedHashMap<String, LanguageDto>();
		this.allLanguages = new LinkedHashMap<String, LanguageDto>();
		
		this.configured = false;
	}
	
	public RedisMessageHandler setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public RedisMessageHandler setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	public RedisMessageHandler setEntityClass(EntityClass entityClass) {
		this.entityClass = entityClass;
		return this;
	}
	
	public RedisMessageHandler setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	public RedisMessageHandler setMaxReloadThread(Integer maxReloadThread) {
		this.maxReloadThread = maxReloadThread;
		return this;
	}
	
	public RedisMessageHandler setLimitReloadData(Integer limitReloadData) {
		this.limitReloadData = limitReloadData;
		return this;
	}
	
	public RedisMessageHandler setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
		return this;
	}
	
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Optional parts get defaults here: a new RedisParam, the framework's DataMapper and the
		// two reload limits. For example, setMaxReloadThread(0) ends up as 3. The Redis template
		// is still required after RedisParam fills in its own defaults.
		ErrorHelper.throwNull(entityTrxManager, () -> "entityTrxManager required");
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), () -> "redisParam.redisTemplate required");
		dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		maxReloadThread = ObjectHelper.callOrElse(maxReloadThread != null && maxReloadThread > 0, () -> maxReloadThread, () -> 3);
		limitReloadData = ObjectHelper.callOrElse(limitReloadData != null && limitReloadData > 0, () -> limitReloadData, () -> 100);
		
		RedisMessageHelper.prepareEntityClass(this);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Registers the language, message and message-definition types with a fresh default
		// DataMapper, not with the dataMapper field.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new LanguageDto());
		InitMapper.loadObject(mapper, new MessageDto());
		InitMapper.loadObject(mapper, new MessageDefinition());
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
		trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
		// A trxManagerName with no match fails here, and the name is included in the error text.
		ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format("TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName()));
		RedisMessageHelper.compareDtoAndEntity(this);
		
		// When another instance holds the lock, that instance fills Redis, and only the language
		// maps are read here.
		if (!onReloadBean()) {
			RedisMessageHelper.loadAll(this, false);
		}
		
		// Set last, so a failure in any step above leaves the bean unconfigured.
		configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
		
	@Override
	public boolean onReloadBean() throws Exception {
		// Returns false without touching Redis when the lock is not obtained.
		if (!RedisMessageHelper.lock(this)) {
			return false;
		}
		// Clears Redis and then reloads it with true; the unlock sits in finally, so a failing
		// load still releases the lock.
		try {
			RedisMessageHelper.clearAll(this);
			RedisMessageHelper.loadAll(this, true);
		} finally {
			RedisMessageHelper.unlock(this);
		}
		return true;
	}
	
	public Map<String, LanguageDto> getActiveLanguages() {
		BeanConfigure.checkBeanConfigure(this);
		return activeLanguages;
	}
	
	public Map<String, LanguageDto> getAllLanguages() {
		BeanConfigure.checkBeanConfigure(this);
		return allLanguages;
	}
	
	public String getDefaultLanguage() {
		BeanConfigure.checkBeanConfigure(this);
		return defaultLanguage;
	}
	
	/**
	 * A null code returns an empty string. With checkArgs set, the helper handles the arguments;
	 * otherwise numbered placeholders are replaced here. For example, "Max {0} of {1}" with args
	 * "5" and "9" becomes "Max 5 of 9".
	 */
	public String getText(String code, boolean checkArgs, String...args) {
		BeanConfigure.checkBeanConfigure(this);
		if (code != null) {
			String text;
			String language = getLanguage();
			if (checkArgs) {
				text = RedisMessageHelper.textWithArguments(this, language, code, args);
			} else {
				text = RedisMessageHelper.textWithArguments(this, language, code);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						// String concatenation turns a null argument into the text "null", and
						// placeholders without a matching argument stay as they are.
						text = text.replace("{" + i + "}", "" + args[i]);
					}
				}
			}
			return text;
		}
		return "";
	}
	
	@Override
	public String getText(String code, String...args) {
		return getText(code, false, args);
	}
	
	@Override
	public String getText(String code) {
		// Passes an empty array rather than null.
		return getText(code, false, new String[0]);
	}
	
	public Message getMessage(String code, boolean checkArgs, String...args) {
		String text = getText(code, checkArgs, args);
		return new Message(code, text);
	}
	
	public Message getMessage(String code, String...args) {
		return getMessage(code, false, args);
	}
	
	public Message getMessage(String code) {
		return getMessage(code, false, new String[0]);
	}
	
	/**
	 * Maps each code to its text when the helper returns one entry per code; otherwise every code
	 * maps to itself. A null codes array gives an empty map without reaching getList or its
	 * configuration check.
	 */
	@Override
	public StringMap getMap(String...codes) {
		StringMap map = new StringMap();
		if (codes != null) {
			List<String> words = getList(codes);
			if (codes.length == words.size()) {
				for (int i = 0; i < codes.length; i++) {
					map.put(codes[i], words.get(i));
				}
			} else {
				for (int i = 0; i < codes.length; i++) {
					map.put(codes[i], codes[i]);
				}
			}
		}
		return map;
	}
	
	public List<String> getList(String...codes) {
		BeanConfigure.checkBeanConfigure(this);
		return RedisMessageHelper.messageList(this, getLanguage(), codes);
	}
	
	/**
	 * Reads the language from the current request. When it is missing or not among the active
	 * languages, the default language is used and stored back on the request.
	 */
	private String getLanguage() {
		String language = (String) RequestContext.currentContext().getAttribute(MessageHandler.Attribute.LANGUAGE);
		if (language == null || !activeLanguages.containsKey(language)) {
			language = defaultLanguage;
			RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, language);
		}
		return language;
	}
	
}
