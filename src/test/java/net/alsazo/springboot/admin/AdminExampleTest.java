/*
 * Boots the whole servlet example on a random port and drives its admin console through
 * WebTestClient. Before each test it waits for the example's ready event and signs in both users
 * with the configured admin password. The call helpers send the resulting tokens in the
 * Authorization header and require HTTP 200 on every answer. Success or refusal is therefore read
 * from the Result body, for example status 1 with code ADMIN-01 when the read-only user tries to
 * write. Several tests also inspect the beans directly, such as caches, Redis templates and the
 * ids recorded by JobExampleStart, to confirm that a console action changed their state. One test
 * launches a separate stub process that plays the central server.
 */
package net.alsazo.springboot.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.alsazo.springboot.cache.MemoryCacheGroupHandler;
import net.alsazo.springboot.cache.MemoryCacheHandler;
import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.admin.AdminExampleConfig;
import net.alsazo.springboot.example.crud.DemoBook;
import net.alsazo.springboot.example.job.JobExampleConfig.JobExampleStart;
import net.alsazo.springboot.message.ResourceBundleMessageHandler;
import net.alsazo.springboot.rest.ApacheHttpClient4xRestHandler;
import net.alsazo.springboot.security.LocalMemoryCredential;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The admin console of the servlet example under /admin, called over HTTP as the users admin and
 * viewer (read-only role).
 */
@SpringBootTest(classes = ExampleMvcApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@SuppressWarnings("unchecked")
class AdminExampleTest {

	/**
	 * The console expects entity names in this fully qualified form in its crud, audit and manager
	 * calls.
	 */
	static final String BOOK = DemoBook.class.getName();

	@Autowired WebTestClient client;
	@Autowired ExampleConfig.Events events;
	/**
	 * Both admin and viewer sign in with this single password.
	 */
	@Value("${example.admin.password}") String password;

	String admin;
	String viewer;

	@BeforeEach
	void login() {
		// Tests only start once the ready event has been seen, waiting up to 30 seconds for it.
		await().atMost(Duration.ofSeconds(30)).until(() -> events.contains("ready"));
		admin = token(AdminExampleConfig.ADMIN);
		viewer = token(AdminExampleConfig.VIEWER);
	}

	/**
	 * The token is the raw string in $.data. It is sent back unchanged as the Authorization
	 * header, with no scheme prefix.
	 */
	String token(String user) {
		AtomicReference<String> token = new AtomicReference<>();
		client.post().uri("/admin/login?username={u}&password={p}", user, password).exchange()
			.expectBody().jsonPath("$.data").value(t -> token.set((String) t));
		return token.get();
	}

	WebTestClient.BodyContentSpec call(HttpMethod method, String token, String uri, String json) {
		WebTestClient.RequestBodySpec spec = client.method(method).uri(uri).header("Authorization", token);
		if (json != null) {
			spec.contentType(MediaType.APPLICATION_JSON).bodyValue(json);
		}
		// Every call must answer 200, refusals included, so callers check the body's status field
		// instead of the HTTP status.
		return spec.exchange().expectStatus().isOk().expectBody();
	}

	WebTestClient.BodyContentSpec get(String uri) {
		return call(HttpMethod.GET, admin, uri, null);
	}

	WebTestClient.BodyContentSpec post(String token, String uri, String json) {
		return call(HttpMethod.POST, token, uri, json);
	}

	/**
	 * This is how the console refuses an action to the read-only role. It is used for every write
	 * that the viewer tries.
	 */
	void refused(WebTestClient.BodyContentSpec body) {
		body.jsonPath("$.status").isEqualTo(1).jsonPath("$.error[0].code").isEqualTo("ADMIN-01");
	}

	@Test
	void loginIsCheckedAndTheReadOnlyRoleCannotWrite() {
		// A wrong password is answered in the body with LOGIN-03, not with an HTTP error.
		// /admin/check, by contrast, answers 401 when the token is missing or unknown.
		client.post().uri("/admin/login?username=admin&password=wrong").exchange().expectBody().jsonPath("$.error[0].code").isEqualTo("LOGIN-03");
		client.get().uri("/admin/check").exchange().expectStatus().isUnauthorized();
		client.get().uri("/admin/check").header("Authorization", "unknown").exchange().expectStatus().isUnauthorized();
		// A valid token on /admin/check also gets an Auth-Token header back.
		client.get().uri("/admin/check").header("Authorization", admin).exchange().expectStatus().isOk().expectHeader().exists("Auth-Token");
		get("/admin/info").jsonPath("$.status").isEqualTo(0);
		// The viewer may read, so vars answers status 0, while the reload, flush and create below
		// are all refused.
		call(HttpMethod.GET, viewer, "/admin/vars", null).jsonPath("$.status").isEqualTo(0);
		refused(post(viewer, "/admin/reload?name=gridHandler", null));
		refused(call(HttpMethod.GET, viewer, "/admin/redis/flush/db?name=adminRedisTemplate", null));
		refused(post(viewer, "/admin/crud/create", "{\"name\":\"" + BOOK + "\",\"value\":{\"title\":\"Viewer\",\"author\":\"viewer\",\"pages\":1}}"));
	}

	@Test
	void varsInfoBeansMenusAndReload() {
		get("/admin/vars").jsonPath("$.data.environment['example.admin.password']").isEqualTo("************")
			.jsonPath("$.data.environment['spring.application.name']").isEqualTo("example-mvc");
		get("/admin/info").jsonPath("$.data.application.id").isEqualTo("example-mvc").jsonPath("$.data.version['net.alsazo'].label").isEqualTo("Alsazo");
		get("/admin/beans?beanName=adminHandler&index=1&size=5").jsonPath("$.data.data[0].className").isEqualTo(AdminHandlerImpl.class.getName())
			.jsonPath("$.info.visibles[0]").isEqualTo("beanName");
		get("/admin/beans?index=100000&size=1").jsonPath("$.data.data.length()").isEqualTo(1);
		get("/admin/menus").jsonPath("$.data[*].id").value(ids -> assertThat((List<Object>) ids)
			.contains("reload", "request", "task", "redis", "cache", "grid", "audit", "trxManager", "scheduler"));
		get("/admin/reload").jsonPath("$.data").value(names -> assertThat((List<Object>) names).contains("adminHandler", "gridHandler"));
		// Reloading a known bean answers true, while an unknown name answers status 1.
		post(admin, "/admin/reload?name=adminHandler", null).jsonPath("$.data").isEqualTo(true);
		post(admin, "/admin/reload?name=none", null).jsonPath("$.status").isEqualTo(1);
	}

	@Test
	void menuIdsAreDistinctAcrossAuditHandlers() {
		get("/admin/menus").jsonPath("$.data[?(@.id == 'audit')].children[*].id").value(ids -> assertThat((List<Object>) ids).hasSize(2).doesNotHaveDuplicates());
	}

	@Test
	void reloadsKeepOneGridPrefixOnTheGridKeys(@Autowired @Qualifier("redisTemplate") RedisTemplate<String, byte[]> redisTemplate) {
		// Removes any doubled GRID prefix left by earlier runs, so the check below only sees keys
		// from these two reloads.
		redisTemplate.delete(redisTemplate.keys("*~GRID~GRID~*"));
		// A prefix added again on each reload would only show up after the second reload in a row.
		post(admin, "/admin/reload?name=adminHandler", null).jsonPath("$.data").isEqualTo(true);
		post(admin, "/admin/reload?name=adminHandler", null).jsonPath("$.data").isEqualTo(true);
		assertThat(redisTemplate.keys("*~GRID~GRID~*")).isEmpty();
		// The singly prefixed key under app id example-mvc and prefix admin must still exist.
		assertThat(redisTemplate.hasKey("example-mvc~admin~GRID~KEYS")).isTrue();
	}

	@Test
	void cacheInfoKeysDeleteAndClear(@Autowired MemoryCacheHandler cache, @Autowired MemoryCacheGroupHandler groupCache) {
		// Entries are put straight into the beans, then listed, deleted and cleared through the
		// console.
		cache.put(String.class, "admin-a", "a");
		cache.put(String.class, "admin-b", "b");
		groupCache.put(String.class, "long", "admin-g", "g");
		get("/admin/cache/info?type=single").jsonPath("$.data[?(@.name == 'memoryCacheHandler')].isDefault").isEqualTo(List.of(true));
		get("/admin/cache/info?type=group&handler=memoryCacheGroupHandler").jsonPath("$.data.groups.long.limit").isEqualTo(100);
		// This JSON start is left unclosed so that the delete calls below can append a keys array
		// to it.
		String single = "{\"info\":{\"name\":\"memoryCacheHandler\"},\"index\":1,\"size\":100";
		post(admin, "/admin/cache/keys", single + "}").jsonPath("$.data.data").value(keys -> assertThat((List<Object>) keys).contains("admin-a", "admin-b"));
		post(admin, "/admin/cache/keys", "{\"info\":{\"name\":\"memoryCacheGroupHandler\",\"group\":\"long\"},\"index\":1,\"size\":10}")
			.jsonPath("$.data.data").value(keys -> assertThat((List<Object>) keys).contains("admin-g"));
		// The viewer's delete is refused first, so admin-a is still there for the admin's delete.
		refused(post(viewer, "/admin/cache/delete", single + ",\"keys\":[\"admin-a\"]}"));
		post(admin, "/admin/cache/delete", single + ",\"keys\":[\"admin-a\"]}").jsonPath("$.status").isEqualTo(0);
		// Only the named key is removed, and admin-b stays.
		assertThat(cache.get(String.class, "admin-a")).isNull();
		assertThat(cache.get(String.class, "admin-b")).isEqualTo("b");
		post(admin, "/admin/cache/clear", "{\"info\":{\"name\":\"memoryCacheGroupHandler\",\"group\":\"long\"}}").jsonPath("$.status").isEqualTo(0);
		assertThat(groupCache.keys("long")).isEmpty();
	}

	@Test
	void redisInfosAndFlushConfirmedWithTheCode(@Autowired @Qualifier("adminRedisTemplate") RedisTemplate<String, byte[]> adminRedisTemplate) {
		get("/admin/redis/infos").jsonPath("$.data[?(@.name == 'redisTemplate')].isDefault").isEqualTo(List.of(true));
		get("/admin/redis/properties?name=adminRedisTemplate").jsonPath("$.data.redis_version").exists();
		get("/admin/redis/clients?name=adminRedisTemplate&index=1&size=5").jsonPath("$.data.data[0].addr").exists();
		// The marker is written straight through the template so that the flush can be seen to
		// take effect.
		adminRedisTemplate.opsForValue().set("admin-marker", "1".getBytes());
		AtomicReference<String> code = new AtomicReference<>();
		get("/admin/redis/flush/db?name=adminRedisTemplate").jsonPath("$.data").value(c -> code.set((String) c));
		// Asking for the code flushes nothing on its own, so the marker is still present.
		assertThat(adminRedisTemplate.hasKey("admin-marker")).isTrue();
		// Posting back the code returned for this same name performs the flush.
		post(admin, "/admin/redis/flush/db?name=adminRedisTemplate&code=" + code.get(), null).jsonPath("$.status").isEqualTo(0);
		assertThat(adminRedisTemplate.hasKey("admin-marker")).isFalse();
		// a code stands for the name it was asked for: given with another name (same database) it flushes nothing
		get("/admin/redis/flush/all?name=multipleRedisTemplate-1").jsonPath("$.data").value(c -> code.set((String) c));
		post(admin, "/admin/redis/flush/all?name=redisTemplate&code=" + code.get(), null).jsonPath("$.status").isEqualTo(1);
	}

	@Test
	void crudGridAuditEntityAndManager() {
		// Creates a book as admin, and the audit check below looks for this title.
		post(admin, "/admin/crud/create", "{\"name\":\"" + BOOK + "\",\"value\":{\"title\":\"Console\",\"author\":\"admin\",\"pages\":3}}")
			.jsonPath("$.data.title").isEqualTo("Console");
		post(admin, "/admin/crud/list", "{\"name\":\"" + BOOK + "\",\"filters\":[{\"field\":\"title\",\"value\":\"Console\"}]}")
			.jsonPath("$.data[0].pages").isEqualTo(3);
		get("/admin/grid?name=list&parent=book").jsonPath("$.data.title").isEqualTo("Books").jsonPath("$.data.actions.length()").isEqualTo(5);
		// Of the five actions the admin sees, the read-only role gets only READ and LIST.
		call(HttpMethod.GET, viewer, "/admin/grid?name=list&parent=book", null).jsonPath("$.data.actions").value(a -> assertThat((List<Object>) a).containsExactlyInAnyOrder("READ", "LIST"));
		// the audit handlers fill their tables while configuring, next to the admin handler: a reload reads them again
		post(admin, "/admin/reload?name=adminHandler", null).jsonPath("$.data").isEqualTo(true);
		get("/admin/audit/info?handler=multiAuditHandler&manager=transactionManager&type=" + BOOK).jsonPath("$.data.type").isEqualTo(BOOK);
		// Requests page 1 of up to 100 audit rows for DemoBook under transactionManager.
		String audit = "{\"entity\":\"" + BOOK + "\",\"manager\":\"transactionManager\",\"page\":{\"index\":1,\"size\":100}}";
		// The list is polled for up to 10 seconds, until the INSERT row for Console appears with
		// admin as its auditor.
		await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> post(admin, "/admin/audit/list?handler=singleAuditHandler", audit)
			.jsonPath("$.data.data[?(@.content.title == 'Console')].action").isEqualTo(List.of("INSERT"))
			.jsonPath("$.data.data[?(@.content.title == 'Console')].auditor").isEqualTo(List.of("[ADMIN: admin]")));
		get("/admin/manager/info?manager=transactionManager").jsonPath("$.data.isDefault").isEqualTo(true).jsonPath("$.data.entities").doesNotExist();
		get("/admin/manager/entities?manager=transactionManager&table=crud_book&index=1&size=10").jsonPath("$.data.data[0].type").isEqualTo(BOOK);
		get("/admin/manager/entity?manager=transactionManager&entity=" + BOOK).jsonPath("$.data.table").isEqualTo("crud_book");
		get("/admin/entity/replica?manager=transactionManager&total=2&entity=" + BOOK).jsonPath("$.data[1]").value(sql -> assertThat((String) sql).startsWith("create table crud_book_2"));
		get("/admin/entity/grid?manager=transactionManager&entity=" + BOOK).jsonPath("$.data").value(grid -> assertThat((String) grid).contains("\"name\": \"DemoBook\""));
	}

	/**
	 * The example's admin handler with the settings naming the stand-in stubs/AdminCentralStub.java:
	 * the bundle is downloaded, unpacked and rewritten; a token the central knows signs in on the index.
	 */
	@Test
	void webFromCentralAndTokenSignIn(@Autowired ApplicationContext context, @Autowired ApacheHttpClient4xRestHandler restHandler,
			@Autowired @Qualifier("gridMessageHandler") ResourceBundleMessageHandler messages,
			@Autowired @Qualifier("adminCredential") LocalMemoryCredential credential, @TempDir Path web) throws Exception {
		// Launches the stub as a Java source file with port argument 0 and the token mapping
		// t1=alice:admin. The stub's first output line is read as its port.
		Process central = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/AdminCentralStub.java", "0", "t1=alice:admin")
			.redirectErrorStream(true).start();
		AdminHandlerImpl handler = null;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(central.getInputStream(), StandardCharsets.UTF_8))) {
			// Blocks until the stub writes its first line, which is trimmed and used as the port.
			String url = "http://127.0.0.1:" + out.readLine().trim();
			// These settings point the handler at the stub's /web and /token paths, and at the
			// temporary directory as the web location.
			MockEnvironment settings = new MockEnvironment().withProperty("example.admin.central.web-endpoint", url + "/web")
				.withProperty("example.admin.central.token-endpoint", url + "/token").withProperty("example.admin.web-location", "file:" + web);
			// A separate handler is built from these settings instead of the context's
			// environment. It must then be initialised and configured by hand, in this order.
			handler = new AdminExampleConfig().adminHandler(null, messages, restHandler, context, settings);
			handler.afterPropertiesSet();
			handler.onConfigureBean(context);
			// Polls for up to 10 seconds until index.html holds the rewritten title and asset
			// path.
			await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> assertThat(web.resolve("index.html")).content()
				.contains("<title>example-mvc</title>", "src=\"/admin/web/assets/index.js\""));
			assertThat(web.resolve(".version")).isNotEmptyFile();
			assertThat(web.resolve("assets/index.js")).content().contains("\"web\":\"/admin/web\"", "\"api\":\"/admin\"");
			// _token_=t1 carries a token the stub knows. The answer is a redirect whose _auth_
			// value is a console token.
			String redirect = handler.getRedirect(credential, "/admin/web/index.html", null, "_token_=t1");
			assertThat(redirect).startsWith("/admin/web/index.html?_auth_=");
			// The text after the first '=' is used as the Authorization token and must pass
			// /admin/check.
			client.get().uri("/admin/check").header("Authorization", redirect.substring(redirect.indexOf('=') + 1)).exchange().expectStatus().isOk();
			// t2 is unknown to the stub, so no redirect is returned.
			assertThat(handler.getRedirect(credential, "/admin/web/index.html", null, "_token_=t2")).isNull();
		} finally {
			// The stub process is destroyed and the extra handler shut down even when an assertion
			// fails. handler stays null if building it threw.
			central.destroy();
			if (handler != null) {
				handler.onShutdownBean();
			}
		}
	}

	@Test
	void schedulerRoutes(@Autowired JobExampleStart start) {
		// Every route names the scheduler bean, and the trigger routes also carry the trigger id
		// recorded by JobExampleStart.
		String handler = "?handler=schedulerHandler";
		String trigger = handler + "&triggerId=" + start.getIds().get("trigger");
		refused(post(viewer, "/admin/scheduler/stop" + handler, null));
		refused(post(viewer, "/admin/scheduler/pause" + trigger, null));
		// The scheduler is stopped, confirmed not running, then started again, so it is running
		// for the remaining steps.
		post(admin, "/admin/scheduler/stop" + handler, null).jsonPath("$.data").isEqualTo(true);
		get("/admin/scheduler/running" + handler).jsonPath("$.data").isEqualTo(false);
		post(admin, "/admin/scheduler/start" + handler, null).jsonPath("$.data").isEqualTo(true);
		get("/admin/scheduler/metadata" + handler).jsonPath("$.data.started").isEqualTo(true).jsonPath("$.info.running").isEqualTo(true);
		get("/admin/scheduler/groups" + handler + "&index=1&size=100").jsonPath("$.data.data[?(@.groupId == '" + start.getIds().get("group") + "')].name").isEqualTo(List.of("example"));
		get("/admin/scheduler/triggers" + handler + "&groupId=" + start.getIds().get("group") + "&index=1&size=10").jsonPath("$.data.data[*].triggerId").value(ids -> assertThat((List<Object>) ids).contains(start.getIds().get("trigger")));
		// Pause and resume move the trigger's state from PAUSED back to NORMAL.
		post(admin, "/admin/scheduler/pause" + trigger, null).jsonPath("$.data.status.state").isEqualTo("PAUSED");
		post(admin, "/admin/scheduler/resume" + trigger, null).jsonPath("$.data.status.state").isEqualTo("NORMAL");
		post(admin, "/admin/scheduler/trigger" + trigger, null).jsonPath("$.status").isEqualTo(0);
		// delete unschedules the trigger and add schedules it again, so the trigger is scheduled
		// when the test ends.
		post(admin, "/admin/scheduler/delete" + trigger, null).jsonPath("$.data.status.scheduled").isEqualTo(false);
		post(admin, "/admin/scheduler/add" + trigger, null).jsonPath("$.data.status.scheduled").isEqualTo(true);
		// Both reset calls only need to answer status 0.
		post(admin, "/admin/scheduler/reset/locking" + handler, null).jsonPath("$.status").isEqualTo(0);
		post(admin, "/admin/scheduler/reset/running" + handler, null).jsonPath("$.status").isEqualTo(0);
	}

	/**
	 * Looks up the route of /admin/vars, expecting its GET mapping on AdminController, then the
	 * task handler list and its corePoolSize of 4.
	 */
	@Test
	void requestListAndTaskInfos() {
		get("/admin/request/list?path=/admin/vars&index=1&size=10").jsonPath("$.data.data[0].methods[0]").isEqualTo("GET")
			.jsonPath("$.data.data[0].handler.bean").isEqualTo(AdminExampleConfig.AdminController.class.getName());
		get("/admin/task/infos").jsonPath("$.data[0].name").isEqualTo("taskHandler").jsonPath("$.info.visibles[0]").isEqualTo("name");
		get("/admin/task/info?handler=taskHandler").jsonPath("$.data.corePoolSize").isEqualTo(4);
	}

}
