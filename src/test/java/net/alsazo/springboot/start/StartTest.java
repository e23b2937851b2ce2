/*
 * Starts the servlet example once for the whole class through WebLauncher on a free port and waits
 * until its event list records an "init:" entry. The context and event list sit in static fields
 * that every test reads, and the last hook closes the context if it is still active. Tests check
 * start and shutdown order through the recorded events, HTTP answers, and the flux example's
 * warm-up output. They also cover the task executors' results and interrupt handling, the
 * singleton handler's replacement rule, and the native-image helper's class scans and metadata
 * file. Tests that need a second application start it on their own free port and close it
 * themselves.
 */
package net.alsazo.springboot.start;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.flux.ExampleFluxApplication;
import net.alsazo.springboot.helper.NativeImageHelper;
import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.singleton.SingletonHandler;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskMapExecutor;
import net.alsazo.springboot.task.TaskResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.web.client.RestClient;

/**
 * The example applications started as their main methods start them.
 */
class StartTest {

	static ConfigurableApplicationContext context;
	static ExampleConfig.Events events;

	@BeforeAll
	static void start() {
		// Port 0 lets the embedded server take any free port; url() reads the chosen one back from
		// local.server.port.
		context = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0");
		events = context.getBean(ExampleConfig.Events.class);
		// The 30-second bound fails the whole class if no "init:" event appears;
		// initPostsTheValidSampleToTheEndpoint relies on this wait having finished.
		await().atMost(Duration.ofSeconds(30)).until(() -> events.stream().anyMatch(e -> e.startsWith("init:")));
	}

	@AfterAll
	static void stop() {
		// The isActive check keeps a context that is already closed from being closed again.
		if (context.isActive()) {
			context.close();
		}
	}

	static String url(ConfigurableApplicationContext context, String path) {
		return "http://localhost:" + context.getEnvironment().getProperty("local.server.port") + path;
	}

	@Test
	void mvcStartsInOrderAnswersAndShutsDown() {
		// the listed bean first, then the others, then ready; the warm-up comes last
		assertThat(events).startsWith("configure:start");
		// Only relative order is checked here, so other events may sit between the two.
		assertThat(events.indexOf("configure:other")).isLessThan(events.indexOf("ready"));
		// The anonymous ParameterizedTypeReference keeps the generic List<String> type, so the
		// JSON array is read back as strings.
		List<String> answer = RestClient.create().get().uri(url(context, "/example/events")).retrieve().body(new ParameterizedTypeReference<List<String>>() {});
		assertThat(answer).contains("ready");
		// A second instance on its own free port, so closing it leaves the shared context running;
		// its events go to its own Events bean.
		ConfigurableApplicationContext other = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0");
		ExampleConfig.Events otherEvents = other.getBean(ExampleConfig.Events.class);
		await().atMost(Duration.ofSeconds(30)).until(() -> otherEvents.contains("ready"));
		other.close();
		// containsAll needs both shutdown events present in any order, and the wait allows them to
		// arrive after close returns.
		await().atMost(Duration.ofSeconds(10)).until(() -> otherEvents.containsAll(List.of("shutdown:start", "shutdown:other")));
	}

	@Test
	@ExtendWith(OutputCaptureExtension.class)
	void fluxStartsAnswersAndWarmsUp(CapturedOutput output) {
		// "--spring.config.name=flux" makes Spring Boot load the flux configuration files instead
		// of the application ones.
		ConfigurableApplicationContext flux = WebLauncher.runApp(ExampleFluxApplication.class, "--spring.config.name=flux", "--server.port=0");
		try {
			// Boolean.TRUE.equals treats a null or false body as not ready yet, so polling goes
			// on.
			await().atMost(Duration.ofSeconds(30)).until(() ->
				Boolean.TRUE.equals(RestClient.create().get().uri(url(flux, "/flux/ready")).retrieve().body(Boolean.class)));
			// the warm-up posts to the port the app runs on and gets 200
			await().atMost(Duration.ofSeconds(30)).until(() -> output.getAll().contains("Endpoint initialization ("));
			// getAll holds both standard output and standard error, so the warm-up lines are found
			// wherever they are logged.
			assertThat(output.getAll()).contains(url(flux, "/flux/init"), "done Endpoint initialization", "status: 200");
		} finally {
			// The finally block closes the flux application even when an assertion fails, so its
			// server does not outlive the test.
			flux.close();
		}
	}

	@Test
	void initPostsTheValidSampleToTheEndpoint() {
		// The entry is "init:" followed by the sample text the warm-up posted.
		assertThat(events).contains("init:init string");
	}

	@Test
	void taskPoolReturnsValuesAndErrors() {
		// submit returns one TaskResult per callable in input order: index 0 holds the value 1,
		// index 1 the failure.
		TaskHandler handler = context.getBean(TaskHandler.class);
		List<Callable<?>> calls = List.of(() -> 1, () -> { throw new IllegalStateException("boom"); });
		List<TaskResult> results = handler.submit(calls);
		assertThat(results.get(0).getValue()).isEqualTo(1);
		// The check is on the root cause, so the exception may reach the result wrapped in another
		// one.
		assertThat(results.get(1).getThrowable()).hasRootCauseInstanceOf(IllegalStateException.class);

		// Results come back in the order the tasks were added.
		List<TaskResult> list = TaskListExecutor.of(handler).add(() -> "a").add(() -> "b").getResults();
		assertThat(list).extracting(TaskResult::getValue).containsExactly("a", "b");
		// Results are keyed by the put keys, and a throwing task still yields an entry, with its
		// throwable set.
		Map<Object, TaskResult> map = TaskMapExecutor.of(2).put("x", () -> 2).put("y", () -> { throw new IllegalArgumentException(); }).getResults();
		assertThat(map.get("x").getValue()).isEqualTo(2);
		assertThat(map.get("y").getThrowable()).isNotNull();
	}

	@Test
	void throwingCollectorStillEndsTheCollect() {
		// An exception from the collector callback reaches collectResult's caller, yet each
		// executor is still marked as collected afterwards.
		TaskListExecutor list = TaskListExecutor.of(1).add(() -> 1);
		assertThatThrownBy(() -> list.collectResult((i, r) -> { throw new IllegalStateException(); })).isInstanceOf(IllegalStateException.class);
		assertThat(list.isCollected()).isTrue();
		TaskMapExecutor map = TaskMapExecutor.of(1).put("a", () -> 1);
		assertThatThrownBy(() -> map.collectResult((k, r) -> { throw new IllegalStateException(); })).isInstanceOf(IllegalStateException.class);
		assertThat(map.isCollected()).isTrue();
	}

	@Test
	void singletonIsKeptUntilItsValidationsChange() {
		// getSingleton caches under "s" and compares the validation array: "v1" again returns the
		// cached object, while "v2" builds a new one and destroys the old one once, so destroyed
		// ends at 1.
		SingletonHandler handler = context.getBean(SingletonHandler.class);
		AtomicInteger destroyed = new AtomicInteger();
		// The destroy callback is given only with this first call; later calls without one still
		// trigger it for this instance.
		Object first = handler.getSingleton("s", Object::new, o -> destroyed.incrementAndGet(), new Object[] { "v1" });
		assertThat(handler.<Object>getSingleton("s", Object::new, new Object[] { "v1" })).isSameAs(first);
		assertThat(handler.<Object>getSingleton("s", Object::new, new Object[] { "v2" })).isNotSameAs(first);
		assertThat(destroyed).hasValue(1);
	}

	@Test
	void nativeImageMetadataListsModulesAndWritesSerializableClasses(@TempDir File dir) throws Exception {
		// The names include application classes and JDK classes such as java.lang.String.
		var names = NativeImageHelper.Module.allModuleClassNames(context);
		assertThat(names).contains("net.alsazo.springboot.task.TaskHandlerImpl", "net.alsazo.springboot.object.Result", "java.lang.String");
		File file = new File(dir, "serialization.json");
		NativeImageHelper.registerMetadata(NativeImageHelper.convertToClasses(NativeImageHelper.Module.getTaskClassNames()), file, true);
		// The test waits for the file instead of checking it at once, so it may be written after
		// the call returns.
		await().atMost(Duration.ofSeconds(30)).until(file::exists);
		assertThat(Files.readString(file.toPath())).contains("net.alsazo.springboot.task.TaskProperties");
	}

	@Test
	void interruptedCollectStopsAndKeepsTheInterrupt() {
		// The interrupt flag is set before the tasks run; only "a" in the result shows the collect
		// stopped after the first task.
		Thread.currentThread().interrupt();
		Map<Object, TaskResult> map = TaskMapExecutor.of(1).put("a", () -> { Thread.sleep(300); return 1; }).put("b", () -> 2).getResults();
		// Thread.interrupted both checks and clears the flag, so later tests on this thread do not
		// start interrupted.
		assertThat(Thread.interrupted()).isTrue();
		assertThat(map).containsOnlyKeys("a");
	}

	@Test
	void reflectionsScanWithClassLoaderListsPackageClasses() {
		// Scans with the test's own class loader, and only one known class is checked, so other
		// names may appear.
		assertThat(NativeImageHelper.allClassNameInPackage(true, getClass().getClassLoader(), true, "net.alsazo.springboot.task"))
			.contains("net.alsazo.springboot.task.TaskRun");
	}

	@Test
	void scanNamesTheClassesOfAJarStoredUnderTheirPackagePath(@TempDir File dir) throws Exception {
		// The jar file lies in a folder named like the package, yet the expected answer holds only
		// the class named by the jar's entry.
		File jar = new File(dir, "scan/sample/lib.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// Directory entries end in '/'; the class entry has no bytes, so only its name can be
			// read.
			for (String entry: List.of("scan/", "scan/sample/", "scan/sample/Foo.class")) {
				out.putNextEntry(new ZipEntry(entry));
			}
		}
		// A null parent gives a loader that sees only this jar, so containsExactly can expect a
		// single name.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null)) {
			assertThat(NativeImageHelper.allClassNameInPackage(loader, "scan.sample")).containsExactly("scan.sample.Foo");
		}
	}

}
