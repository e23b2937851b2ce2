/*
 * Serves localized message texts in the language of the current request, backed by Redis, with
 * languages and messages taken from entity classes through a transaction manager. Setup runs in
 * order: afterPropertiesSet checks required parts and fills in defaults. The Callable from
 * onConfigureBean then resolves the data mapper, Redis key prefix and transaction manager info,
 * compares DTOs with entities and loads data before it marks the bean configured. Lookup getters
 * call checkBeanConfigure first, so lookups fail before that point. onReloadBean clears and
 * reloads the data under a lock.
 */
package net.alsazo.springboot.message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.definition.MessageDefinition;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.message.dto.LanguageDto;
import net.alsazo.springboot.message.dto.MessageDto;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.redis.RedisParam;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class RedisMessageHandler implements MessageHandler, InitMapper, InitializingBean, BeanReload, BeanConfigure<MessageHandler> {
	
	/**
	 * 
	 * Entity class
	 * 
	 *
	 */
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

		public String getTrxManagerName() {
			return trxManagerName;
		}

		public Class<?> getLanguage() {
			return language;
		}

		public Class<?> getMessage() {
			return message;
		}
		
	}
	
	/**
	 * Set only at the end of the configure callable, after the first load, and reported by
	 * isBeanConfigured.
	 */
	private boolean configured = false;
	
	TrxManagerInfo trxManagerInfo;
	
	String redisPrefix;
	/**
	 * Language maps keyed by code that keep insertion order; getLanguage checks a requested
	 * language against activeLanguages.
	 */
	Map<String, LanguageDto> activeLanguages = new LinkedHashMap<>();
	Map<String, LanguageDto> allLanguages = new LinkedHashMap<>();
	DataMapper dataMapper;
	RedisParam<String, byte[]> redisParam;
	EntityClass entityClass;
	EntityTrxManager entityTrxManager;
	/**
	 * Both limits are normalized in afterPropertiesSet: null, zero or negative becomes 3 threads
	 * and 100 records.
	 */
	Integer maxReloadThread;
	Integer limitReloadData;
	private String defaultLanguage;
	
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
		ErrorHelper.throwNull(entityTrxManager, "entityTrxManager required");		
		// A missing RedisParam is created with defaults, but it must still end up with a
		// RedisTemplate or startup fails.
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		
		// Example: maxReloadThread -2 fails the positive check and becomes 3, while 5 stays 5.
		maxReloadThread = (Integer)ObjectHelper.callOrElse(
			maxReloadThread != null && maxReloadThread > 0, 
			() -> maxReloadThread, 
			() -> 3
		);
		limitReloadData = (Integer)ObjectHelper.callOrElse(
			limitReloadData != null && limitReloadData > 0, 
			() -> limitReloadData, 
			() -> 100
		);
		
		RedisMessageHelper.prepareEntityClass(this);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Passes an empty instance of each DTO and definition type to the default data mapper
		// before any data is read.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new LanguageDto());
		InitMapper.loadObject(mapper, new MessageDto());
		InitMapper.loadObject(mapper, new MessageDefinition());
	}
	
	@Override
	public Callable<MessageHandler> onConfigureBean(ApplicationContext applicationContext) {
		final RedisMessageHandler self = this;
		return () -> {
			dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
			
			// Built from the ApplicationContext, which afterPropertiesSet does not receive, so the
			// prefix is only available from here on.
			redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
			// Startup fails when no transaction manager matches the configured name.
			ErrorHelper.throwNull(trxManagerInfo, "TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName());
			
			RedisMessageHelper.compareDtoAndEntity(self);			
			// Data is loaded before configured is set, so getters keep failing the configure check
			// until the load has run. When another instance holds the lock, only the language maps
			// are read here.
			if (!onReloadBean()) {
				RedisMessageHelper.loadAll(this, false);
			}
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
		// If the lock cannot be taken, this returns false and leaves the current data in place.
		if (!RedisMessageHelper.lock(this)) {
			return false;
		}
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
	 * A null code yields an empty string with no lookup. With checkArgs the arguments go to the
	 * helper. Otherwise the text is looked up without them and each {i} placeholder is replaced
	 * here: for example "Max {0} of {1}" with args ["5","10"] gives "Max 5 of 10", and a null
	 * argument is written as "null".
	 */
	public String getText(String code, boolean checkArgs, String... args) {
		BeanConfigure.checkBeanConfigure(this);
		if (code != null) {
			String language = getLanguage();
			String text;
			if (checkArgs) {
				text = RedisMessageHelper.textWithArguments(this, language, code, args);
				
			} else {
				text = RedisMessageHelper.textWithArguments(this, language, code);
				if (args != null) {
					for (int i = 0; i < args.length; i++) {
						text = text.replace("{" + i + "}", "" + args[i]);
					}
				}
				
			}
			return text;
		} else {
			return "";
		}
	}
	
	@Override
	public String getText(String code, String... args) {
		return getText(code, false, args);
	}
	
	@Override
	public String getText(String code) {
		return getText(code, false);
	}
	
	/**
	 * Wraps the code with its resolved text; a null code gives a Message with empty text.
	 */
	public Message getMessage(String code, boolean checkArgs, String... args) {
		String text = getText(code, checkArgs, args);
		return new Message(code, text);
	}
	
	public Message getMessage(String code, String... args) {
		return getMessage(code, false, args);
	}
	
	public Message getMessage(String code) {
		return getMessage(code, false);
	}
	
	@Override
	public StringMap getMap(String... codes) {
		// Codes map to their looked-up words only when the helper returns one word per code; on
		// any size mismatch each code maps to itself. Null codes give an empty map.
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
	
	public List<String> getList(String... codes) {
		BeanConfigure.checkBeanConfigure(this);
		
		String language = getLanguage();		
		return RedisMessageHelper.messageList(this, language, codes);
	}
	
	/**
	 * Reads the language from the request context. When it is absent or not an active language,
	 * the default is used and written back, so later lookups in the same request skip this
	 * fallback. Reads activeLanguages directly, not through the checked getter.
	 */
	private String getLanguage() {
		String language = (String)RequestContext.currentContext().getAttribute(Attribute.LANGUAGE);
		if (language == null || !activeLanguages.containsKey(language)) {		
			language = defaultLanguage;
			RequestContext.currentContext().setAttribute(Attribute.LANGUAGE, language);
		}
		return language;
	}
	
}
