/*
 * Builds every Redis-backed bean from one connection helper that reads example.redis.host and
 * example.redis.port and differs only in the database index. The handlers that share the primary
 * template keep their keys apart by prefix: cache, cachegroup, message, sysparam. The @Primary
 * beans are the ones chosen when a type is injected without a qualifier. RedisExampleData merges
 * all of its demo rows inside one transaction callback while it is being configured.
 */
package net.alsazo.springboot.example.redis;

import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.cache.CacheGroupProperties;
import net.alsazo.springboot.cache.MemoryCacheGroupHandler;
import net.alsazo.springboot.cache.MemoryCacheHandler;
import net.alsazo.springboot.cache.RedisCacheGroupHandler;
import net.alsazo.springboot.cache.RedisCacheHandler;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.mail.MailHandlerImpl;
import net.alsazo.springboot.mail.MailProperties;
import net.alsazo.springboot.message.AssertHandlerImpl;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.message.RedisMessageHandler;
import net.alsazo.springboot.message.ResourceBundleMessageHandler;
import net.alsazo.springboot.message.entity.Language;
import net.alsazo.springboot.message.entity.Message;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.MultipleRedisTemplate;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.redis.RedisProperties;
import net.alsazo.springboot.serializer.DataMapperBinarySerializer;
import net.alsazo.springboot.serializer.ForyBinarySerializer;
import net.alsazo.springboot.serializer.HessianBinarySerializer;
import net.alsazo.springboot.serializer.JdkBinarySerializer;
import net.alsazo.springboot.serializer.KryoBinarySerializer;
import net.alsazo.springboot.sysparam.SysParamHandlerImpl;
import net.alsazo.springboot.sysparam.entity.SysParam;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.servlet.i18n.AcceptHeaderLocaleResolver;

/**
 * Redis example: Redis templates (one plain, one spreading keys over two databases),
 * caches in memory and in Redis, the binary serializers, the messages from a bundle and from the
 * tables sys_language/sys_message, the system parameters of sys_parameter and the mail handler.
 * Hosts and ports come from redis.properties. redisExampleData stores the demo rows; it must be
 * configured after entityTrxManager and before sysParamHandler and redisMessageHandler, which load
 * those rows into Redis.
 */
@Configuration
@PropertySource("classpath:redis.properties")
@AutoConfigurationPackage(basePackageClasses = { SysParam.class, Message.class })
public class RedisExampleConfig {

	// Builds a standalone connection to the given database index with a pool of at most 16. The
	// port is read as an Integer, so a missing example.redis.port gives null.
	static RedisProperties.Connection connection(Environment environment, int database) {
		return new RedisProperties.Connection()
			.setType(RedisProperties.Type.STANDALONE)
			.setStandalone(new RedisProperties.Standalone()
				.setHost(environment.getProperty("example.redis.host"))
				.setPort(environment.getProperty("example.redis.port", Integer.class))
				.setDatabase(database))
			.setPool(new RedisProperties.Pool().setMaxTotal(16));
	}

	// Each call builds a new template with String keys and byte[] values. The primary template and
	// the first entry of multipleRedisTemplate therefore both reach database 0 through separate
	// objects.
	static RedisTemplate<String, byte[]> template(Environment environment, int database) throws Exception {
		return RedisHelper.createRedisTemplate(connection(environment, database), new RedisProperties.Template().setKeyType(String.class).setValueType(byte[].class), true);
	}

	@Bean
	@Primary
	public static RedisTemplate<String, byte[]> redisTemplate(Environment environment) throws Exception {
		return template(environment, 0);
	}

	/**
	 * "1~key" goes to database 0, "2~key" to database 1.
	 */
	@Bean
	public MultipleRedisTemplate<byte[]> multipleRedisTemplate(Environment environment) throws Exception {
		// The key mapping described above follows the order of this list: index 0 is database 0
		// and index 1 is database 1.
		return new MultipleRedisTemplate<byte[]>().setRedisTemplates(List.of(template(environment, 0), template(environment, 1)));
	}

	// The prefix keeps each handler's keys apart on the shared template, and the app id is enabled
	// for every handler built here.
	static RedisParam<String, byte[]> redisParam(RedisTemplate<String, byte[]> redisTemplate, String prefix) {
		return new RedisParam<String, byte[]>().setPrefix(prefix).setAppIdEnabled(true).setRedisTemplate(redisTemplate);
	}

	@Bean
	@Primary
	public MemoryCacheHandler memoryCacheHandler(TaskHandler taskHandler) {
		return new MemoryCacheHandler().setLimit(100).setTaskHandler(taskHandler);
	}

	@Bean
	@Primary
	public MemoryCacheGroupHandler memoryCacheGroupHandler(TaskHandler taskHandler) {
		// The short group expires after 500 ms with limit 10, and long has no expiry with limit
		// 100. Expiry is checked every 200 ms, so a short entry can stay visible for up to about
		// 700 ms.
		return new MemoryCacheGroupHandler()
			.setTaskHandler(taskHandler)
			.setExpiryCheckInterval(TimeValue.ofMillis(200L))
			.setGroups(List.of(new CacheGroupProperties().setName("short").setExpiry(TimeValue.ofMillis(500L)).setLimit(10), new CacheGroupProperties().setName("long").setLimit(100)));
	}

	@Bean
	public RedisCacheHandler redisCacheHandler(RedisTemplate<String, byte[]> redisTemplate) {
		return new RedisCacheHandler().setLimit(100).setRedisParam(redisParam(redisTemplate, "cache"));
	}

	@Bean
	public RedisCacheGroupHandler redisCacheGroupHandler(RedisTemplate<String, byte[]> redisTemplate) {
		// Uses the same two groups as the memory version, except that short expires after 1 second
		// instead of 500 ms.
		return new RedisCacheGroupHandler()
			.setRedisParam(redisParam(redisTemplate, "cachegroup"))
			.setGroups(List.of(new CacheGroupProperties().setName("short").setExpiry(TimeValue.ofSeconds(1L)).setLimit(10), new CacheGroupProperties().setName("long").setLimit(100)));
	}

	@Bean
	@Primary
	public DataMapperBinarySerializer dataMapperBinarySerializer() {
		return new DataMapperBinarySerializer();
	}

	@Bean
	public HessianBinarySerializer hessianBinarySerializer() {
		return new HessianBinarySerializer();
	}

	@Bean
	public KryoBinarySerializer kryoBinarySerializer() {
		return new KryoBinarySerializer();
	}

	@Bean
	public ForyBinarySerializer foryBinarySerializer() {
		// With class registration turned off, Fory also accepts classes that were not registered
		// in advance.
		return new ForyBinarySerializer().setRequireClassRegistration(false);
	}

	@Bean
	public JdkBinarySerializer jdkBinarySerializer() {
		return new JdkBinarySerializer();
	}

	/**
	 * Texts of the bundle example-messages (en, id), in the language the request context names
	 * (MessageHandler.Attribute.LANGUAGE).
	 */
	@Bean
	@Primary
	public ResourceBundleMessageHandler messageHandler() {
		ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
		messageSource.setBasename("example-messages");
		messageSource.setDefaultEncoding("UTF-8");
		// Without the system-locale fallback, a key missing from the id file is looked up in the
		// base example-messages file, never in the JVM locale's file.
		messageSource.setFallbackToSystemLocale(false);
		AcceptHeaderLocaleResolver localeResolver = new AcceptHeaderLocaleResolver();
		// Accept-Language is matched only against en and id. Any other value, or no header at all,
		// resolves to English.
		localeResolver.setSupportedLocales(List.of(Locale.ENGLISH, Locale.forLanguageTag("id")));
		localeResolver.setDefaultLocale(Locale.ENGLISH);
		return new ResourceBundleMessageHandler().setMessageSource(messageSource).setLocaleResolver(localeResolver);
	}

	@Bean
	public RedisMessageHandler redisMessageHandler(RedisTemplate<String, byte[]> redisTemplate, EntityTrxManager entityTrxManager) {
		return new RedisMessageHandler()
			.setRedisParam(redisParam(redisTemplate, "message"))
			.setEntityTrxManager(entityTrxManager)
			.setDefaultLanguage("en");
	}

	@Bean
	public AssertHandlerImpl assertHandler(RedisMessageHandler redisMessageHandler) {
		// Assertions get their texts from the Redis-backed message handler, not from the bundle
		// handler marked @Primary.
		return new AssertHandlerImpl().setMessageHandler(redisMessageHandler);
	}

	@Bean
	public static SysParamHandlerImpl sysParamHandler(RedisTemplate<String, byte[]> redisTemplate, EntityTrxManager entityTrxManager) {
		return new SysParamHandlerImpl()
			.setRedisParam(redisParam(redisTemplate, "sysparam"))
			.setEntityTrxManager(entityTrxManager);
	}

	@Bean
	public MailHandlerImpl mailHandler(Environment environment, TaskHandler taskHandler) {
		Properties properties = new Properties();
		// Properties, being a Hashtable, rejects null values, so a missing example.mail.host or
		// example.mail.port makes this put throw NullPointerException.
		properties.put("mail.smtp.host", environment.getProperty("example.mail.host"));
		properties.put("mail.smtp.port", environment.getProperty("example.mail.port"));
		return new MailHandlerImpl()
			.setTaskHandler(taskHandler)
			.setMailProperties(new MailProperties().setFrom(environment.getProperty("example.mail.from")).setProperties(properties));
	}

	@Bean
	public RedisExampleData redisExampleData(EntityTrxManager entityTrxManager) {
		return new RedisExampleData(entityTrxManager);
	}

	/**
	 * Stores the demo rows: languages en and id (id inactive), messages in both, and the
	 * parameters of system EXAMPLE. merge, so a second start on the same database resets them.
	 */
	public static class RedisExampleData implements BeanConfigure {

		private final EntityTrxManager entityTrxManager;

		public RedisExampleData(EntityTrxManager entityTrxManager) {
			this.entityTrxManager = entityTrxManager;
		}

		@Override
		public void onConfigureBean(ApplicationContext context) throws Exception {
			// All eight rows are merged inside one callback on the default transaction manager.
			// The callback has no result and returns null.
			entityTrxManager.getDefaultTrxManagerInfo().transaction(true, (SessionCallable<Object>) session -> {
				session.merge(language("en", "English", 1, 'Y'));
				session.merge(language("id", "Indonesia", 2, 'N'));
				session.merge(message("en", 'E', "NOT_FOUND", "{0} not found"));
				session.merge(message("en", 'W', "ITEM", "item"));
				session.merge(message("id", 'E', "NOT_FOUND", "{0} tidak ditemukan"));
				session.merge(sysParam("EXAMPLE", "MAX_ITEMS", "25", null));
				session.merge(sysParam("EXAMPLE", "TITLE", "Example", null));
				// LOGO has no text value and keeps its content in bytes instead.
				session.merge(sysParam("EXAMPLE", "LOGO", null, new byte[] { 1, 2, 3 }));
				return null;
			});
		}

		static Language language(String code, String name, int seqno, char isActive) {
			Language language = new Language(code);
			language.setName(name);
			language.setSeqno(seqno);
			language.setIsActive(isActive);
			return language;
		}

		/**
		 * The key is language, type and code together, so en/E/NOT_FOUND and id/E/NOT_FOUND are
		 * stored as separate rows.
		 */
		static Message message(String language, char type, String code, String content) {
			Message message = new Message(language, type, code);
			message.setContent(content);
			return message;
		}

		/**
		 * The key is the system code plus the parameter code. Value and bytes may each be null, as
		 * the rows above show.
		 */
		static SysParam sysParam(String sysCode, String paramCode, String value, byte[] bytes) {
			SysParam sysParam = new SysParam(sysCode, paramCode);
			sysParam.setValue(value);
			sysParam.setBytes(bytes);
			return sysParam;
		}

	}

}
