/*
 * Boots the example web application once for the whole class, on a random HTTP port with mail sent
 * to the GreenMail SMTP server, and waits until its Events bean records "ready". The tests take
 * beans from this shared context to exercise Redis helpers and locks, memory and Redis caches,
 * binary serializers, message handlers, system parameters and mail sending. Since state lives in
 * the one context and the shared Redis server, tests clear or unlock what they use, and
 * RequestContext is destroyed after each test so a language set by one test does not leak into the
 * next.
 */
package net.alsazo.springboot.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import net.alsazo.springboot.cache.CacheGroupHandler;
import net.alsazo.springboot.cache.CacheHandler;
import net.alsazo.springboot.cache.MemoryCacheGroupHandler;
import net.alsazo.springboot.cache.MemoryCacheHandler;
import net.alsazo.springboot.cache.RedisCacheGroupHandler;
import net.alsazo.springboot.cache.RedisCacheHandler;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.mail.MailHandler;
import net.alsazo.springboot.mail.MailObject;
import net.alsazo.springboot.message.AssertHandler;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.message.RedisMessageHandler;
import net.alsazo.springboot.message.ResourceBundleMessageHandler;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.sysparam.SysParamHandlerImpl;
import net.alsazo.springboot.sysparam.dto.SysParamDto;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis, caches, serializers, messages, system parameters and mail through the example
 * application, against the local redis-server and GreenMail.
 */
class RedisExampleTest {

	/**
	 * withPerMethodLifecycle(false) keeps one GreenMail server for the whole class, so the mail
	 * test counts every message received since the class started.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() {
		// server.port=0 lets the web server pick a free port, and the mail port is set to the
		// GreenMail SMTP port.
		context = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0", "--example.mail.port=" + ServerSetupTest.SMTP.getPort());
		// Startup is done only once the "ready" event is recorded, waiting at most sixty seconds.
		await().atMost(Duration.ofSeconds(60)).until(() -> context.getBean(ExampleConfig.Events.class).contains("ready"));
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@AfterEach
	void clearRequest() {
		RequestContext.destroy();
	}

	@SuppressWarnings("unchecked")
	@Test
	void redisValuesLockAndKeysSpreadOverTemplates() {
		RedisTemplate<String, byte[]> template = context.getBean("redisTemplate", RedisTemplate.class);
		// Prefix "test:" and key "a" join to "test:a", the key read back; the thirty-second TTL
		// makes getExpire positive.
		RedisHelper.setValue(template, "test:", "a", "1".getBytes(), TimeValue.ofSeconds(30L));
		assertThat(RedisHelper.getValue(template, "test:a")).isEqualTo("1".getBytes());
		assertThat(template.getExpire("test:a")).isPositive();
		RedisHelper.deleteKey(template, "test:", "a");
		assertThat(RedisHelper.getValue(template, "test:a")).isNull();

		// Unlocking first means a lock left by an earlier failed run cannot make the first lock
		// call return false.
		RedisHelper.ListValueBytes.unlock(template, "test:lock");
		assertThat(RedisHelper.ListValueBytes.lock(template, "test:lock")).isTrue();
		// A second lock on the same key fails while the first is held.
		assertThat(RedisHelper.ListValueBytes.lock(template, "test:lock")).isFalse();
		RedisHelper.ListValueBytes.unlock(template, "test:lock");

		MultipleRedisTemplate<byte[]> multiple = context.getBean(MultipleRedisTemplate.class);
		// Keys are built for template indexes 1 and 2; the plain redisTemplate sees key1 but not
		// key2, so index 2 stores its data where that template does not look.
		String key1 = RedisHelper.createKey(multiple, 1, "spread");
		String key2 = RedisHelper.createKey(multiple, 2, "spread");
		multiple.opsForValue().set(key1, "one".getBytes());
		multiple.opsForValue().set(key2, "two".getBytes());
		assertThat(multiple.opsForValue().get(key2)).isEqualTo("two".getBytes());
		assertThat(RedisHelper.getIndex(multiple, key2)).isEqualTo(2);
		assertThat(template.hasKey(key1)).isTrue();
		assertThat(template.hasKey(key2)).isFalse();
		// Reading a key that was never set returns null rather than throwing.
		assertThat(multiple.opsForValue().get("9~spread")).isNull();
		// Exercises both the collection and the single-key delete overloads.
		multiple.delete(List.of(key1));
		multiple.delete(key2);
		assertThat(multiple.hasKey(key2)).isFalse();
	}

	@SuppressWarnings("unchecked")
	@Test
	void lockHasOneWinnerAmongRacingCallers() throws Exception {
		RedisTemplate<String, byte[]> template = context.getBean("redisTemplate", RedisTemplate.class);
		// Sixteen threads meet at a barrier of sixteen, so all lock calls start together, and
		// exactly one may win in each of five rounds.
		ExecutorService pool = Executors.newFixedThreadPool(16);
		try {
			for (int round = 0; round < 5; round++) {
				RedisHelper.ListValueBytes.unlock(template, "test:race");
				CyclicBarrier barrier = new CyclicBarrier(16);
				AtomicInteger winners = new AtomicInteger();
				// barrier.await() returns an arrival index of zero or more, so the condition only
				// makes the call wait at the barrier; a winner increments the count and the others
				// return null.
				Callable<Object> caller = () -> barrier.await() >= 0 && RedisHelper.ListValueBytes.lock(template, "test:race") ? winners.incrementAndGet() : null;
				// invokeAll blocks until all sixteen callers have finished.
				pool.invokeAll(Collections.nCopies(16, caller));
				assertThat(winners).hasValue(1);
			}
		} finally {
			pool.shutdown();
			RedisHelper.ListValueBytes.unlock(template, "test:race");
		}
	}

	@Test
	void expiredMemoryCacheEntryLeavesTheKeys() {
		MemoryCacheHandler cache = context.getBean(MemoryCacheHandler.class);
		cache.put(String.class, "expiring", "x");
		// With a 50 ms expiry, waiting for get to return null and then checking keys shows that
		// expiry removes the key from keys() as well.
		cache.expire("expiring", TimeValue.ofMillis(50L));
		await().atMost(Duration.ofSeconds(5)).until(() -> cache.get(String.class, "expiring") == null);
		assertThat(cache.keys()).doesNotContain("expiring");
	}

	@Test
	void redisCacheWithoutAKeyListStillClears() throws Exception {
		// Built by hand with prefix "nolimit" and no key-list setting; afterPropertiesSet and then
		// onConfigureBean are called before use.
		RedisCacheHandler cache = new RedisCacheHandler().setRedisParam(new RedisParam<String, byte[]>().setPrefix("nolimit").setRedisTemplate(context.getBean("redisTemplate", RedisTemplate.class)));
		cache.afterPropertiesSet();
		cache.onConfigureBean(context);
		cache.put(String.class, "a", "A");
		cache.clear();
		assertThat(cache.get(String.class, "a")).isNull();
	}

	@Test
	void cachesPutGetKeysDeleteClearReload() {
		// Runs the same sequence on the memory and the Redis handler; keys() is polled with await
		// rather than checked once.
		for (CacheHandler cache : List.of(context.getBean(MemoryCacheHandler.class), context.getBean(RedisCacheHandler.class))) {
			cache.clear();
			cache.put(String.class, "a", "A");
			cache.put(Integer.class, "b", 2);
			assertThat(cache.get(String.class, "a")).isEqualTo("A");
			assertThat(cache.multiMap(String.class, List.of("a"))).containsExactly(java.util.Map.entry("a", "A"));
			await().atMost(Duration.ofSeconds(5)).until(() -> cache.keys().containsAll(List.of("a", "b")));
			cache.delete("a");
			assertThat(cache.get(String.class, "a")).isNull();
			// On a miss the supplier runs and its value is stored, so the next plain get returns
			// "loaded".
			assertThat(cache.get(String.class, "a", () -> "loaded")).isEqualTo("loaded");
			assertThat(cache.get(String.class, "a")).isEqualTo("loaded");
			cache.clear();
			await().atMost(Duration.ofSeconds(5)).until(() -> cache.keys().isEmpty() && cache.get(Integer.class, "b") == null);
		}
		// The groups "short" and "long" must be registered in the app. Entries in "short"
		// disappear within five seconds while "long" keeps its value, and an unregistered group
		// throws with the "Cache group not registered" message.
		for (CacheGroupHandler cache : List.of(context.getBean(MemoryCacheGroupHandler.class), context.getBean(RedisCacheGroupHandler.class))) {
			cache.clear("long");
			cache.put(String.class, "short", "k", "expires");
			cache.put(String.class, "long", "k", "stays");
			assertThat(cache.get(String.class, "short", "k")).isEqualTo("expires");
			await().atMost(Duration.ofSeconds(5)).until(() -> cache.get(String.class, "short", "k") == null);
			// Deleting first makes the loader for "loaded" run even if a previous run left that
			// entry.
			cache.delete("short", "loaded");
			assertThat(cache.get(String.class, "short", "loaded", () -> "x")).isEqualTo("x");
			await().atMost(Duration.ofSeconds(5)).until(() -> cache.get(String.class, "short", "loaded") == null);
			assertThat(cache.get(String.class, "long", "k")).isEqualTo("stays");
			await().atMost(Duration.ofSeconds(5)).until(() -> cache.keys("long").contains("k"));
			assertThatThrownBy(() -> cache.get(String.class, "none", "k")).hasMessageContaining("Cache group not registered: none");
			cache.clear("long");
		}
	}

	@Test
	void objectRoundTripsThroughEachSerializer() {
		Item item = new Item();
		item.setName("box");
		item.setSizes(new ArrayList<>(List.of(1, 2)));
		// At least five serializer beans must exist, and each must round-trip name and sizes; the
		// bean name labels any failure.
		assertThat(context.getBeansOfType(BinarySerializer.class)).hasSizeGreaterThanOrEqualTo(5).allSatisfy((name, serializer) -> {
			Item copy = serializer.deserialize(Item.class, serializer.serialize(Item.class, item));
			assertThat(copy.getName()).as(name).isEqualTo("box");
			assertThat(copy.getSizes()).as(name).containsExactly(1, 2);
		});
	}

	@Test
	void messagesFromBundleAndTablesAndLocalizedAssert() throws Exception {
		MessageHandler bundle = context.getBean(ResourceBundleMessageHandler.class);
		// With no language set this yields "Hello Budi"; after the RequestContext is reset and
		// LANGUAGE set to "id", the same key gives the "id" text.
		assertThat(bundle.getText("greeting", "Budi")).isEqualTo("Hello Budi");
		RequestContext.destroy();
		RequestContext.currentContext().setAttribute(MessageHandler.Attribute.LANGUAGE, "id");
		assertThat(bundle.getText("greeting", "Budi")).isEqualTo("Halo Budi");

		RedisMessageHandler redis = context.getBean(RedisMessageHandler.class);
		// Only "en" is active, although "id" also exists in the message data.
		assertThat(redis.getActiveLanguages()).containsOnlyKeys("en");
		assertThat(redis.getAllLanguages()).containsOnlyKeys("en", "id");
		// With true, the argument "W.ITEM" is itself resolved as a message key, so "item" fills
		// {0} in "{0} not found"; an unknown key such as W.MISSING comes back unchanged.
		assertThat(redis.getText("E.NOT_FOUND", true, "W.ITEM")).isEqualTo("item not found");
		assertThat(redis.getText("W.MISSING")).isEqualTo("W.MISSING");
		assertThat(redis.onReloadBean()).isTrue();
		assertThat(redis.getList("W.ITEM", "E.NOT_FOUND")).containsExactly("item", "{0} not found");

		AssertHandler assertHandler = context.getBean(AssertHandler.class);
		// A non-empty value passes, while an empty one throws ResultRuntimeException whose first
		// error text fills {0} with the literal "name".
		assertHandler.notEmpty("x", AssertHandler.AssertMessage.of("E.NOT_FOUND", "name"));
		assertThatThrownBy(() -> assertHandler.notEmpty("", AssertHandler.AssertMessage.of("E.NOT_FOUND", "name")))
			.isInstanceOf(ResultRuntimeException.class)
			.satisfies(e -> assertThat(((ResultRuntimeException) e).getResult().getError().get(0).getText()).isEqualTo("name not found"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void messageHandlerStartingWhileAnotherHoldsTheReloadLockStillReadsTheLanguages() throws Exception {
		RedisTemplate<String, byte[]> template = context.getBean("redisTemplate", RedisTemplate.class);
		RedisMessageHandler handler = new RedisMessageHandler().setEntityTrxManager(context.getBean(EntityTrxManager.class)).setDefaultLanguage("en")
			.setRedisParam(new RedisParam<String, byte[]>().setPrefix("message").setAppIdEnabled(true).setRedisTemplate(template));
		handler.afterPropertiesSet();
		// The lock key is the context id followed by "~message~LOCK"; onConfigureBean runs while
		// this test holds that lock, and the handler must still load the languages.
		String lock = context.getId() + "~message~LOCK";
		assertThat(RedisHelper.ListValueBytes.lock(template, lock)).isTrue();
		try {
			handler.onConfigureBean(context);
		} finally {
			RedisHelper.ListValueBytes.unlock(template, lock);
		}
		assertThat(handler.getActiveLanguages()).containsOnlyKeys("en");
		assertThat(handler.getAllLanguages()).containsOnlyKeys("en", "id");
	}

	@Test
	void sysParamsGetUpdateRemoveReload() {
		SysParamHandlerImpl handler = context.getBean(SysParamHandlerImpl.class);
		// A missing NONE falls back to the default 7, and LOGO is read as the bytes 1, 2, 3.
		assertThat(handler.getValue(Integer.class, "EXAMPLE", "MAX_ITEMS")).isEqualTo(25);
		assertThat(handler.getValue(Integer.class, "EXAMPLE", "NONE", 7)).isEqualTo(7);
		assertThat(handler.getBytes("EXAMPLE", "LOGO")).containsExactly(1, 2, 3);
		assertThat(handler.getSysParamMap("EXAMPLE")).containsKeys("MAX_ITEMS", "TITLE", "LOGO");

		SysParamDto title = handler.getSysParam("EXAMPLE", "TITLE");
		title.setValue("Changed");
		// The update is not visible until the group is reloaded, so reads still return "Example".
		handler.updateSysParam(title);
		assertThat(handler.getValue(String.class, "EXAMPLE", "TITLE")).isEqualTo("Example");
		handler.reloadSysCodes("EXAMPLE");
		assertThat(handler.getValue(String.class, "EXAMPLE", "TITLE")).isEqualTo("Changed");

		// The removal shows in reads at once, but the full reload brings back "Changed", so here
		// the removal does not outlast a reload.
		handler.removeSysParam("EXAMPLE", "TITLE");
		assertThat(handler.getSysParam("EXAMPLE", "TITLE")).isNull();
		assertThat(handler.getSysParamMap("EXAMPLE")).doesNotContainKey("TITLE");
		handler.reloadSysCodes();
		assertThat(handler.getValue(String.class, "EXAMPLE", "TITLE")).isEqualTo("Changed");
	}

	@Test
	void mailSentSyncAndAsyncWithInlineAndAttachment() throws Exception {
		MailHandler mail = context.getBean(MailHandler.class);
		// Sends once synchronously and once asynchronously; the await below waits until both have
		// arrived.
		for (boolean async : new boolean[] { false, true }) {
			mail.send(new MailObject()
				.setTo(new InternetAddress("to@localhost"))
				.setSubject(async ? "async" : "sync")
				.setPlainText("plain")
				.setHtmlText("<img src=\"cid:logo\">")
				.setMultipart(true)
				.setInline(MailObject.Inline.of("logo", new byte[] { 1, 2 }, "image/png"))
				.setAttachment(MailObject.Attachment.of("a.txt", "attached".getBytes(), "text/plain")), async);
		}
		await().atMost(Duration.ofSeconds(10)).until(() -> greenMail.getReceivedMessages().length == 2);
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			assertThat(message.getSubject()).isIn("sync", "async");
			// The sender is never set on the message, so "example@localhost" comes from the app's
			// mail settings.
			assertThat(message.getFrom()[0].toString()).contains("example@localhost");
			String content = com.icegreen.greenmail.util.GreenMailUtil.getBody(message);
			// The body must contain the inline part's Content-ID, the attachment's filename and
			// the plain text.
			assertThat(content).contains("Content-ID: <logo>", "filename=a.txt", "plain");
			assertThat(message.getContent()).isInstanceOf(MimeMultipart.class);
		}
	}

	/**
	 * Implements Serializable and has getters and setters for both fields, so it can go through
	 * each registered serializer.
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		private String name;
		private List<Integer> sizes;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public List<Integer> getSizes() { return sizes; }
		public void setSizes(List<Integer> sizes) { this.sizes = sizes; }
	}

}
