/*
 * Serves message texts and language lists per request language; the data is cleared and loaded
 * through RedisMessageHelper using the configured RedisParam. The lifecycle runs in order. First
 * come the fluent setters. Then afterPropertiesSet validates the settings and fills in defaults.
 * Finally, the Callable from onConfigureBean fills the derived fields (data mapper, key prefix,
 * transaction manager info), loads the data and marks the bean configured. Reloads run under a
 * RedisMessageHelper lock, so only the lock holder clears and reloads. Lookups first check the
 * configured flag, then take the language from the current RequestContext, falling back to the
 * default language.
 */
package net.alsazo.springboot.message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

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
	 * Names the transaction manager and the language and message classes. entityClass is
	 * dereferenced when the configure callable runs, so it has to be non-null by then.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	public static class EntityClass {		
		private String trxManagerName;
		private Class<?> language;
		private Class<?> message;
	}
		
	/**
	 * Becomes true only at the end of the configure callable; it is what isBeanConfigured reports
	 * to the BeanConfigure.checkBeanConfigure calls in the getters.
	 */
	private boolean configured = false;
	
	TrxManagerInfo trxManagerInfo;
	String redisPrefix;
	/**
	 * activeLanguages decides which request languages getLanguage accepts; both maps keep
	 * insertion order.
	 */
	Map<String, LanguageDto> activeLanguages = new LinkedHashMap<>();
	Map<String, LanguageDto> allLanguages = new LinkedHashMap<>();
	DataMapper dataMapper;
	
	RedisParam<String, byte[]> redisParam;
	EntityClass entityClass;
	EntityTrxManager entityTrxManager;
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
	
	// BEAN INIT
	@Override
	public void afterPropertiesSet() throws Exception {
		// Bean creation fails without an EntityTrxManager. A missing redisParam is replaced by a
		// new one and given defaults, but it still has to yield a RedisTemplate.
		ErrorHelper.throwIf(null == this.entityTrxManager, "entityTrxManager required");		
		this.redisParam = ObjectHelper.useOrDefault(this.redisParam, RedisParam::new);
		this.redisParam.prepareDefault();
		ErrorHelper.throwIf(null == this.redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		// Null or non-positive limits fall back to defaults: a maxReloadThread of 0 or -2 becomes
		// 3, a null limitReloadData becomes 100, and 8 stays 8.
		this.maxReloadThread = ObjectHelper.callOrElse(
			null != this.maxReloadThread && this.maxReloadThread.intValue() > 0,
			() -> this.maxReloadThread,
			() -> 3
		);
		this.limitReloadData = ObjectHelper.callOrElse(
			null != this.limitReloadData && this.limitReloadData.intValue() > 0,
			() -> this.limitReloadData,
			() -> 100
		);	
		RedisMessageHelper.prepareEntityClass(this);
	}

	// INIT MAPPER
	@SuppressWarnings("unchecked")
	@Override
	public void onInitMapper() throws Exception {
		// Hands a fresh LanguageDto, MessageDto and MessageDefinition to InitMapper.loadObject
		// with the framework's default DataMapper.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new LanguageDto());
		InitMapper.loadObject(mapper, new MessageDto());
		InitMapper.loadObject(mapper, new MessageDefinition());
	}
	
	// BEAN CONFIGURE
	@SuppressWarnings({ "unchecked", "unused" })
	@Override
	public Callable<MessageHandler> onConfigureBean(ApplicationContext applicationContext) {
		RedisMessageHandler self = this;
		// The work is deferred into the returned Callable, so nothing below happens until the
		// caller invokes it; the applicationContext is captured for that moment.
		return () -> {
			this.dataMapper = ObjectHelper.useOrDefault(this.dataMapper, FrameworkHelper::defaultDataMapper);
			this.redisPrefix = FrameworkHelper.createStorageKeyPrefix(this.redisParam, applicationContext);
			// trxManagerInfo is looked up by the name held in entityClass; an unknown name aborts
			// configuration with that name in the message.
			this.trxManagerInfo = FrameworkHelper.getTrxManagerInfo(this.entityTrxManager, this.entityClass.getTrxManagerName());
			ErrorHelper.throwIf(null == this.trxManagerInfo, "TrxManagerInfo not found, name: {}", this.entityClass.getTrxManagerName());			
			RedisMessageHelper.compareDtoAndEntity(self);
			// When another instance holds the lock, only the language maps are read here.
			if (!this.onReloadBean()) {
				RedisMessageHelper.loadAll(this, false);
			}
			// The flag is set only after loading finishes, so an exception above leaves the bean
			// unconfigured and the getters' checks in force.
			this.configured = true;
			return this;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return this.configured;
	}

	// BEAN RELOAD
	@Override
	public boolean onReloadBean() throws Exception {
		// Returns false with no change when the lock is not obtained. Otherwise it clears and
		// reloads everything, and the finally block releases the lock even if loading throws.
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
		return this.activeLanguages;
	}

	public Map<String, LanguageDto> getAllLanguages() {
		BeanConfigure.checkBeanConfigure(this);
		return this.allLanguages;
	}

	public String getDefaultLanguage() {
		BeanConfigure.checkBeanConfigure(this);
		return defaultLanguage;
	}
	
	public String getText(String code, boolean checkArgs, String... args) {
		BeanConfigure.checkBeanConfigure(this);
		// A null code yields an empty string instead of a lookup.
		if (null != code) {
			String language = this.getLanguage();
			String text;
			// With checkArgs, the helper receives the arguments. Without it, the raw text is
			// fetched and each {i} is replaced by args[i] literally: "Max {0} of {1}" with 5 and
			// 10 becomes "Max 5 of 10", and a null argument is written as null.
			if (checkArgs) {
				text = RedisMessageHelper.textWithArguments(this, language, code, args);
			} else {
				text = RedisMessageHelper.textWithArguments(this, language, code);
				if (null != args) {
					for (int i = 0; i < args.length; i++) {
						text = text.replace("{" + i + "}", "" + args[i]);
					}
				}
			}
			return text;
		}
		return "";
	}

	@Override
	public String getText(String code, String... args) {
		return this.getText(code, false, args);
	}
	
	@Override
	public String getText(String code) {
		// Passes an empty array so the replacement loop in getText has nothing to substitute.
		return this.getText(code, false, new String[0]);
	}
	
	public Message getMessage(String code, boolean checkArgs, String... args) {
		String text = this.getText(code, checkArgs, args);
		return new Message(code, text);
	}

	public Message getMessage(String code, String... args) {
		return getMessage(code, false, args);
	}
	
	public Message getMessage(String code) {
		return getMessage(code, false, new String[0]);
	}
	
	@Override
	public StringMap getMap(String... codes) {
		StringMap map = new StringMap();
		// Null codes give an empty map.
		if (null != codes) {
			List<String> words = this.getList(codes);
			// Words are paired by index only when the helper returns exactly one per code.
			// Otherwise every code maps to itself: codes a and b with a one-element list give a=a,
			// b=b.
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
		return RedisMessageHelper.messageList(this, this.getLanguage(), codes);
	}
	
	private String getLanguage() {
		// A request language is used only when it is in activeLanguages. Otherwise defaultLanguage
		// is chosen and written back into the RequestContext, so later lookups in the same context
		// reuse it.
		String language = (String)RequestContext.currentContext().getAttribute(Attribute.LANGUAGE);
		if (null != language && this.activeLanguages.containsKey(language)) {
			return language;
		}
		language = defaultLanguage;
		RequestContext.currentContext().setAttribute(Attribute.LANGUAGE, language);
		return language;
	}

}
