/*
 * Exercises the servlet example's generic CRUD end to end. Most tests post JSON or query strings
 * to the /crud routes through a client bound to the random port, and assert on the status, data
 * and error fields of the answer. Other tests call CrudBuilder, a hand-made controller or the
 * transaction manager in code. The post and create helpers wrap the common request and extract the
 * new row's id. A wait before each test holds it until the example has reported ready. All tests
 * share one database, so most of them filter on their own author or title values to keep other
 * tests' rows out of their lists.
 */
package net.alsazo.springboot.crud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.crud.DemoBook;
import net.alsazo.springboot.example.data.DataEntities.DemoEvent;
import net.alsazo.springboot.example.data.DataEntities.DemoGroup;
import net.alsazo.springboot.task.TaskHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * CRUD, grid templates and audit trail of the servlet example, called over HTTP and in code.
 */
@SpringBootTest(classes = ExampleMvcApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CrudExampleTest {

	@Autowired WebTestClient client;
	/**
	 * Holds the names of events the example records. ready() waits for the entry "ready" to appear
	 * in it.
	 */
	@Autowired ExampleConfig.Events events;
	/**
	 * The handler bean itself, so tests can reach it without HTTP, through CrudBuilder or an
	 * anonymous controller.
	 */
	@Autowired CrudHandlerImpl crudHandler;
	@Autowired EntityTrxManager entityTrxManager;

	@BeforeEach
	void ready() {
		// Runs before every test and polls for up to 30 seconds. Once the entry is present, the
		// check passes at once.
		await().atMost(Duration.ofSeconds(30)).until(() -> events.contains("ready"));
	}

	/**
	 * Fails the test on any status other than 200. A refusal sent through this helper must
	 * therefore come back as 200 with status 1 and an error list.
	 */
	WebTestClient.BodyContentSpec post(String uri, String json) {
		return client.post().uri(uri).contentType(MediaType.APPLICATION_JSON).bodyValue(json).exchange().expectStatus().isOk().expectBody();
	}

	String create(String uri, String json) {
		// The id is captured through a callback because value() only hands the value to a
		// consumer. It is then turned into a String so it can be pasted into URIs and JSON bodies.
		AtomicReference<String> id = new AtomicReference<>();
		// If status is not 0, the assertion fails before the id is read.
		post(uri, json).jsonPath("$.status").isEqualTo(0).jsonPath("$.data.id").value(v -> id.set(String.valueOf(v)));
		return id.get();
	}

	@Test
	void httpCreateReadListUpdateDeleteAndBulk() {
		String dune = create("/crud/rest/book", "{\"title\":\"Dune\",\"author\":\"http\",\"pages\":412}");
		String emma = create("/crud/rest/book", "{\"title\":\"Emma\",\"author\":\"http\",\"pages\":300}");
		String odyssey = create("/crud/rest/book", "{\"title\":\"Odyssey\",\"author\":\"http\",\"pages\":250}");
		client.get().uri("/crud/rest/book/" + dune).exchange().expectBody().jsonPath("$.data.title").isEqualTo("Dune");
		// Query filters are written field--operator--value and joined with ~~, and orders=-pages
		// sorts by pages, descending. Of Dune (412), Emma (300) and Odyssey (250), two are over
		// 260, so records is 2. With index=1 and size=1, the single row on the first page is Dune,
		// the larger of the two.
		client.get().uri("/crud/rest/book?filters=author--equal--http~~pages--greater_than--260&orders=-pages&index=1&size=1").exchange().expectBody()
			.jsonPath("$.data.records").isEqualTo(2).jsonPath("$.data.data.length()").isEqualTo(1).jsonPath("$.data.data[0].title").isEqualTo("Dune");
		// The body carries only pages, yet the answer still has title Emma. Fields left out of the
		// body are therefore kept.
		client.put().uri("/crud/rest/book/" + emma).contentType(MediaType.APPLICATION_JSON).bodyValue("{\"pages\":320}").exchange().expectBody()
			.jsonPath("$.data.pages").isEqualTo(320).jsonPath("$.data.title").isEqualTo("Emma");
		client.delete().uri("/crud/rest/book/" + odyssey).exchange().expectBody().jsonPath("$.status").isEqualTo(0);
		// Odyssey was deleted just above, so listing author http ordered by title gives Dune and
		// Emma only.
		client.get().uri("/crud/action/LIST?name=book&filters=author--equal--http&orders=title").exchange().expectBody()
			.jsonPath("$.data[*].title").isEqualTo(List.of("Dune", "Emma"));
		// bulk: the second item runs after the first and reads its result
		post("/crud/bulk/list", "[{\"action\":\"CREATE\",\"name\":\"book\",\"value\":{\"title\":\"Bulk\",\"author\":\"bulk\"}},"
			+ "{\"action\":\"LIST\",\"name\":\"book\",\"filters\":[{\"field\":\"id\",\"value\":\"{[0].id}\"}],\"after\":0}]")
			.jsonPath("$.data[1].data[0].title").isEqualTo("Bulk");
		// In the map form, items are named by key. "{[a].title}" reads the title of item a's
		// result, and "after":"a" puts b behind it, as index 0 does in the list form.
		post("/crud/bulk/map", "{\"a\":{\"action\":\"CREATE\",\"name\":\"book\",\"value\":{\"title\":\"Map\",\"author\":\"bulk\"}},"
			+ "\"b\":{\"action\":\"LIST\",\"name\":\"book\",\"filters\":[{\"field\":\"title\",\"value\":\"{[a].title}\"}],\"after\":\"a\"}}")
			.jsonPath("$.data.b.data[0].author").isEqualTo("bulk");
		// items whose "after" name each other can never run: the request is refused
		post("/crud/bulk/list", "[{\"action\":\"LIST\",\"name\":\"book\"},{\"action\":\"LIST\",\"name\":\"book\",\"after\":2},"
			+ "{\"action\":\"LIST\",\"name\":\"book\",\"after\":1}]").jsonPath("$.error[0].code").isEqualTo("CRUD-24");
	}

	@Test
	void bulkItemsPassTheControllerPermission() {
		// An anonymous controller whose permission allows only LIST. Only the three hooks are
		// overridden.
		WebMvcCrudController listOnly = new WebMvcCrudController() {
			@Override protected CrudHandler crudHandler() { return crudHandler; }
			@Override protected CrudPermission crudPermission() { return (action, request) -> action == CrudAction.LIST; }
			@Override protected TaskHandler taskHandler() { return null; }
		};
		String item = "{\"action\":\"CREATE\",\"name\":\"book\",\"value\":{\"title\":\"Refused\",\"author\":\"refused\"}}";
		// Calls bulkList and bulkMap directly with raw bytes. The refused CREATE is answered in
		// its own result slot with CRUD-01, the same code the REST route gives for a refused
		// action.
		assertThat(listOnly.bulkList(("[" + item + "]").getBytes()).get(0).getError().get(0).getCode()).isEqualTo("CRUD-01");
		assertThat(listOnly.bulkMap(("{\"a\":" + item + "}").getBytes()).get("a").getError().get(0).getCode()).isEqualTo("CRUD-01");
	}

	@Test
	void refusedActionAndBadFilterAnswerErrorResult() {
		// book_ro accepts LIST but refuses CREATE. The refusal is a 200 answer with status 1 and
		// an error list, which is why post() can be used here.
		post("/crud/rest/book_ro", "{\"title\":\"No\"}").jsonPath("$.status").isEqualTo(1).jsonPath("$.error[0].code").isEqualTo("CRUD-01");
		client.get().uri("/crud/action/LIST?name=book_ro").exchange().expectBody().jsonPath("$.status").isEqualTo(0);
		// A filters value with no -- separators is expected to fail with code 20, and a filter on
		// an unknown field fails with status 1 as well.
		client.get().uri("/crud/rest/book?filters=nonsense").exchange().expectBody().jsonPath("$.status").isEqualTo(1).jsonPath("$.error[0].code").isEqualTo("20");
		client.get().uri("/crud/action/PAGE?name=book&filters=nofield--equal--1").exchange().expectBody().jsonPath("$.status").isEqualTo(1);
	}

	@Test
	void builderRunsInCodeAndRestWritesTheRequest() {
		DemoBook book = new DemoBook();
		book.setTitle("Built");
		book.setAuthor("builder");
		// CrudBuilder runs against the handler in the same JVM, so the created entity comes back
		// typed, with its generated id.
		DemoBook created = CrudBuilder.of(crudHandler, entityTrxManager.getDefaultTrxManagerInfo(), DemoBook.class).setValue(book).create();
		assertThat(created.getId()).isNotNull();
		List<DemoBook> found = CrudBuilder.of(crudHandler, entityTrxManager.getDefaultTrxManagerInfo(), DemoBook.class)
			.addFilter(Filter.and("author", Condition.EQUAL, "builder")).list();
		assertThat(found).extracting(DemoBook::getTitle).containsExactly("Built");
		// CrudRest writes the JSON request the HTTP route reads
		post("/crud/body/CREATE", CrudRest.of("book").setValue(book).toJsonString()).jsonPath("$.data.author").isEqualTo("builder");
		// Two rows now have author builder: the one CrudBuilder created above, and the one just
		// created over HTTP from the same DemoBook.
		post("/crud/body/LIST", CrudRest.of("book").addFilter(Filter.and("author", Condition.EQUAL, "builder")).toJsonString())
			.jsonPath("$.data.length()").isEqualTo(2);
	}

	@Test
	void nativeSelectAndUpdate() {
		// book_native is a second CRUD name for books. The returned id is pasted unquoted into the
		// later bodies, so that JSON parses only while the id is a number.
		String id = create("/crud/body/CREATE", "{\"name\":\"book_native\",\"value\":{\"title\":\"Native\",\"author\":\"native\",\"pages\":1}}");
		post("/crud/body/UPDATE", "{\"name\":\"book_native\",\"id\":" + id + ",\"value\":{\"pages\":2}}").jsonPath("$.data.pages").isEqualTo(2);
		client.get().uri("/crud/action/LIST?name=book_native&filters=author--equal--native").exchange().expectBody()
			.jsonPath("$.data[0].pages").isEqualTo(2).jsonPath("$.info.name").isEqualTo("book_native");
		post("/crud/body/DELETE", "{\"name\":\"book_native\",\"id\":" + id + "}").jsonPath("$.status").isEqualTo(0);
		// After the delete, the same filter lists nothing.
		client.get().uri("/crud/action/LIST?name=book_native&filters=author--equal--native").exchange().expectBody().jsonPath("$.data.length()").isEqualTo(0);
	}

	@Test
	void inAndNotInOverSeveralValues() {
		for (String title : List.of("In1", "In2", "In3", "In4")) {
			create("/crud/rest/book", "{\"title\":\"" + title + "\",\"author\":\"in\"}");
		}
		// in and not_in take several values, each after its own -- separator. Of In1 to In4, in
		// with three titles lists In1, In2 and In3. not_in with the same titles, narrowed to
		// author in, leaves In4.
		client.get().uri("/crud/action/LIST?name=book&filters=title--in--In1--In2--In3&orders=title").exchange().expectBody()
			.jsonPath("$.data[*].title").isEqualTo(List.of("In1", "In2", "In3"));
		client.get().uri("/crud/action/LIST?name=book&filters=author--equal--in~~title--not_in--In1--In2--In3").exchange().expectBody()
			.jsonPath("$.data[*].title").isEqualTo(List.of("In4"));
	}

	@Test
	void orGroupAndLikeMatchOnlyTheirRows() {
		for (String title : List.of("Or1", "Or2", "Or3")) {
			create("/crud/rest/book", "{\"title\":\"" + title + "\",\"author\":\"or\"}");
		}
		for (String name : List.of("book", "book_native")) {
			// Each body holds one filter group whose two members are joined by OR, so it matches
			// Or1 and Or3 but not Or2. The same request runs for both names, book and book_native.
			post("/crud/body/LIST", "{\"name\":\"" + name + "\",\"orders\":[\"title\"],\"filters\":[{\"filters\":["
				+ "{\"field\":\"title\",\"value\":\"Or1\",\"logical\":\"OR\"},{\"field\":\"title\",\"value\":\"Or3\",\"logical\":\"OR\"}]}]}")
				.jsonPath("$.data[*].title").isEqualTo(List.of("Or1", "Or3"));
			// like with r2 is expected to match Or2 alone, so the pattern is matched inside the
			// title.
			client.get().uri("/crud/action/LIST?name=" + name + "&filters=title--like--r2").exchange().expectBody()
				.jsonPath("$.data[*].title").isEqualTo(List.of("Or2"));
		}
	}

	@Test
	void nativeFilterOnARelationField() {
		TrxManagerInfo trx = entityTrxManager.getDefaultTrxManagerInfo();
		DemoGroup group = new DemoGroup();
		group.setName("crud");
		DemoEvent event = new DemoEvent();
		event.setName("crud event");
		event.setGroup(group);
		// Group and event are saved in one transaction, so the event's relation points at a stored
		// group. The cast fixes the lambda's functional type.
		trx.transaction(true, (SessionCallable<Object>) session -> { session.persist(group); session.persist(event); return null; });
		// Native mode with a single field, name, filtered on the relation field group by the
		// group's id value.
		List<DemoEvent> found = CrudBuilder.of(crudHandler, trx, DemoEvent.class).setUseNative(true).addField("name")
			.addFilter(Filter.and("group", Condition.EQUAL, group.getId())).list();
		assertThat(found).extracting(DemoEvent::getName).containsExactly("crud event");
	}

	@Test
	void nativeListOfOneField() {
		create("/crud/rest/book", "{\"title\":\"One field\",\"author\":\"single\"}");
		// fields=title limits the native select to that column, so the row carries no author key.
		client.get().uri("/crud/action/LIST?name=book_native&fields=title&filters=author--equal--single").exchange().expectBody()
			.jsonPath("$.data[*].title").isEqualTo(List.of("One field")).jsonPath("$.data[0].author").doesNotExist();
	}

	@Test
	void gridTemplateAnsweredFromMemoryAndRedis() {
		// Reads the book/list template from the default store and checks its title, columns,
		// options, additionals and replicas.
		client.get().uri("/crud/grid?parent=book&name=list").exchange().expectBody()
			.jsonPath("$.data.title").isEqualTo("Books")
			.jsonPath("$.data.table.columns[0].label").isEqualTo("Title")
			.jsonPath("$.data.options.status[0].value").isEqualTo("NEW")
			.jsonPath("$.data.additionals.years[1]").isEqualTo(2026)
			.jsonPath("$.data.replicas").isEqualTo(List.of(1, 2));
		// The same template read with store=redis and Accept-Language id is expected to give
		// another title.
		client.get().uri("/crud/grid?parent=book&name=list&store=redis").header(HttpHeaders.ACCEPT_LANGUAGE, "id").exchange().expectBody()
			.jsonPath("$.data.title").isEqualTo("Buku");
		// The tree answers the parent entry with its two sources, list and form, in that order.
		client.get().uri("/crud/grid/tree").exchange().expectBody()
			.jsonPath("$.data[0].title").isEqualTo("Library").jsonPath("$.data[0].sources[*].name").isEqualTo(List.of("list", "form"));
	}

	@Test
	void auditRowsWrittenAndListed() {
		String id = create("/crud/rest/book", "{\"title\":\"Audited\",\"author\":\"audit\"}");
		client.put().uri("/crud/rest/book/" + id).contentType(MediaType.APPLICATION_JSON).bodyValue("{\"pages\":9}").exchange().expectStatus().isOk();
		// Lists the trail of DemoBook rows, newest entry first, in one page of up to 100 rows.
		String request = "{\"entity\":\"" + DemoBook.class.getName() + "\",\"orders\":[\"-entry\"],\"page\":{\"index\":1,\"size\":100}}";
		for (String kind : List.of("single", "multi")) {
			// The audit rows may appear after the HTTP answer, so each route is polled for up to
			// 10 seconds. The UPDATE content holding pages 9 shows that the trail keeps the row as
			// it was after the change.
			await().atMost(Duration.ofSeconds(10)).untilAsserted(() -> post("/crud/audit/" + kind, request)
				.jsonPath("$.data.data[?(@.action == 'UPDATE' && @.content.title == 'Audited')].content.pages").isEqualTo(List.of(9))
				.jsonPath("$.data.data[?(@.action == 'INSERT' && @.content.title == 'Audited')]").exists());
		}
	}

}
