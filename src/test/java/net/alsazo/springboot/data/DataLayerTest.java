/*
 * Checks the example's data layer against one servlet application, started once for the whole
 * class on a free port and closed after the last test. Most tests work through the shared default
 * TrxManagerInfo. tx() runs a lambda in one of its transactions, group() and item() build rows,
 * and sql() reads a single value straight from the DBCP pool, so only committed writes are seen.
 * Other tests call EntityNative, EntityReplica, EntityIntegrator and Converter directly, or build
 * a second registry by hand. Most rows stay between tests, so checks filter on their own names or
 * ids.
 */
package net.alsazo.springboot.data;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import io.agroal.api.AgroalDataSource;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EnumType;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.definition.DbcpDefinition;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityListenerParam;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntityPostListener;
import net.alsazo.springboot.entity.EntityPreListener;
import net.alsazo.springboot.entity.EntityReplica;
import net.alsazo.springboot.entity.EntityTrxManagerImpl;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.entity.replica.ReplicaInfo;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.data.DataEntities.DemoEvent;
import net.alsazo.springboot.example.data.DataEntities.DemoGroup;
import net.alsazo.springboot.example.data.DataEntities.DemoItem;
import net.alsazo.springboot.example.data.DataEntities.DemoNote;
import net.alsazo.springboot.example.data.DataEntities.DemoSerial;
import net.alsazo.springboot.example.data.DataEntities.Status;
import net.alsazo.springboot.example.data.DataExampleConfig.DataEvents;
import net.alsazo.springboot.helper.DbcpHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.message.entity.Language;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The data layer of the example: pools from the definitions, the entity/transaction registry,
 * listeners and audit columns, native SQL, replica tables, DDL, converters and id generators.
 */
class DataLayerTest {

	static ConfigurableApplicationContext context;
	static EntityTrxManagerImpl manager;
	static TrxManagerInfo trx;

	@BeforeAll
	static void start() {
		context = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0");
		manager = context.getBean(EntityTrxManagerImpl.class);
		// Waits for up to 30 seconds until the registry reports its beans configured. Only after
		// that is the default info read.
		await().atMost(Duration.ofSeconds(30)).until(() -> manager.isBeanConfigured());
		trx = manager.getDefaultTrxManagerInfo();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	static <T> T tx(SessionCallable<T> callable) {
		// Every helper transaction goes through the default manager with the same flag, and the
		// callable's result is handed back to the caller.
		return trx.transaction(true, callable);
	}

	static DemoGroup group(String name) {
		DemoGroup group = new DemoGroup();
		group.setName(name);
		// persist fills the group's generated id, which the caller reads once the transaction is
		// over.
		return tx(session -> { session.persist(group); return group; });
	}

	static Object sql(String sql, Object... args) throws Exception {
		// Each call opens a new connection and closes it through try-with-resources, which also
		// closes its statement and result set.
		try (Connection connection = context.getBean("dbcpDataSource", DataSource.class).getConnection()) {
			var statement = connection.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) {
				statement.setObject(i + 1, args[i]);
			}
			ResultSet rs = statement.executeQuery();
			// Returns the first column of the first row, or null when there is no row.
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	@Test
	void dataSourcesAreBuiltFromTheDefinitions() throws Exception {
		assertThat(context.getBean("dataSource")).isInstanceOf(AgroalDataSource.class);
		assertThat(context.getBean("dbcpDataSource")).isInstanceOf(BasicDataSource.class);
		// written through JPA on the Agroal pool, read through the DBCP pool
		DemoGroup group = group("pool");
		assertThat(sql("select name from demo_group where id = ?", group.getId())).isEqualTo("pool");
	}

	/**
	 * Passed to setLogWriter as a class, not an instance. It writes to standard output.
	 */
	public static class PoolLog extends PrintWriter {
		public PoolLog() {
			super(System.out);
		}
	}

	@Test
	void dbcpPoolTakesTheNamedLogWriter() throws Exception {
		// Builds a separate pool from the example's JDBC URL and closes it in finally, so the pool
		// does not stay open after the test.
		BasicDataSource pool = (BasicDataSource) DbcpHelper.createDataSource(new DbcpDefinition()
			.setJdbcUrl(context.getEnvironment().getProperty("spring.datasource.url")).setUsername("sa").setLogWriter(PoolLog.class));
		try {
			assertThat(pool.getLogWriter()).isInstanceOf(PoolLog.class);
		} finally {
			pool.close();
		}
	}

	@Test
	void registryHoldsOneInfoPerTransactionManagerAndRollsBack() throws Exception {
		// The context has one transaction manager, so the registry has one entry, and looking it
		// up by that manager bean gives the same entry.
		assertThat(manager.getTrxManagerInfos()).containsExactly(trx);
		assertThat(manager.getTrxManagerInfo(context.getBean(PlatformTransactionManager.class))).isSameAs(trx);
		assertThat(trx.getEntityClasses()).contains(DemoItem.class, ReplicaInfo.class);
		DemoGroup group = new DemoGroup();
		group.setName("rolled back");
		// flush sends the insert before the exception is thrown. The count of 0 afterwards shows
		// that the rollback undid a statement that had already reached the database.
		assertThatThrownBy(() -> tx(session -> { session.persist(group); session.flush(); throw new IllegalStateException("boom"); }))
			.hasRootCauseMessage("boom");
		assertThat(sql("select count(*) from demo_group where name = 'rolled back'")).isEqualTo(0L);
	}

	@Test
	void listenersSeeEveryStepAndAuditColumnsAreFilledSoftDeleteKeepsTheRow() throws Exception {
		DataEvents events = context.getBean(DataEvents.class);
		events.clear();
		// The auditor is set on the context before each write. The insert fills createdBy and
		// equal created and updated times, and the later update writes updated_by editor.
		AuditInfo.fromContext().setAuditor("tester");
		DemoNote note = new DemoNote();
		note.setText("hello");
		tx(session -> { session.persist(note); return null; });
		assertThat(note.getCreatedBy()).isEqualTo("tester");
		assertThat(note.getCreatedOn()).isNotNull().isEqualTo(note.getUpdatedOn());
		AuditInfo.fromContext().setAuditor("editor");
		tx(session -> { session.get(DemoNote.class, note.getId()).setText("changed"); return null; });
		assertThat(sql("select updated_by from demo_note where id = ?", note.getId())).isEqualTo("editor");
		tx(session -> { session.remove(session.get(DemoNote.class, note.getId())); return null; });
		// The remove leaves the row in place with deleted_on set. The events list, cleared at the
		// start, must hold the six listener calls in this order, with other entries allowed
		// between them.
		assertThat(sql("select deleted_on from demo_note where id = ?", note.getId())).isNotNull();
		assertThat(events).containsSubsequence("preInsert:DemoNote", "postInsert:DemoNote", "preUpdate:DemoNote",
			"postUpdate:DemoNote", "preDelete:DemoNote", "postDelete:DemoNote");
	}

	@Test
	void twoTransactionManagersWithoutAPrimaryAreBothRegistered() throws Exception {
		EntityManagerFactory emf = context.getBean(EntityManagerFactory.class);
		// A separate context holds two transaction managers over the same factory, and neither is
		// primary.
		GenericApplicationContext two = new GenericApplicationContext();
		two.registerBean("first", PlatformTransactionManager.class, () -> new JpaTransactionManager(emf));
		two.registerBean("second", PlatformTransactionManager.class, () -> new JpaTransactionManager(emf));
		two.refresh();
		// The registry is built by hand with listener auto-detection off. Its listeners are taken
		// from the running context.
		EntityTrxManagerImpl registry = new EntityTrxManagerImpl().setEntityListenerParam(new EntityListenerParam().setAutoDetect(false)
			.setPreListeners(FrameworkHelper.getBeans(context, EntityPreListener.class, true))
			.setPostListeners(FrameworkHelper.getBeans(context, EntityPostListener.class, true)));
		// afterPropertiesSet is called first, as the container would, before the registry is shown
		// the second context. Both managers are registered by bean name, but there is no default.
		registry.afterPropertiesSet();
		registry.onConfigureBean(two);
		assertThat(registry.getTrxManagerInfo("second").getEntityClasses()).contains(DemoItem.class);
		assertThat(registry.getDefaultTrxManagerInfo()).isNull();
	}

	@Test
	void anIntegratorLeavesTheTablesOfACreateSchemaFactoryAlone() throws Exception {
		DemoGroup group = group("kept");
		Map<String, Object> settings = context.getBean(EntityManagerFactory.class).getProperties();
		// put returns the previous value, which finally restores, so other tests see the factory
		// settings unchanged.
		Object ddl = settings.put(EntityIntegrator.HBM2DDL_AUTO, "create");
		try {
			EntityIntegrator.of(context.getBean(PlatformTransactionManager.class));
		} finally {
			settings.put(EntityIntegrator.HBM2DDL_AUTO, ddl);
		}
		// The group saved before the call is still there, so the integrator did not recreate the
		// tables.
		assertThat(sql("select name from demo_group where id = ?", group.getId())).isEqualTo("kept");
	}

	@Test
	void aSoftDeleteDoesNotVetoALaterDeleteInTheSameSession() throws Exception {
		DemoNote note = new DemoNote();
		tx(session -> { session.persist(note); return null; });
		DemoGroup group = group("deleted after a soft delete");
		// The first remove is a soft delete. After flush, removing a group in the same session
		// must still delete that group's row, giving a count of 0.
		tx(session -> { session.remove(session.get(DemoNote.class, note.getId())); session.flush(); session.remove(session.get(DemoGroup.class, group.getId())); return null; });
		assertThat(sql("select count(*) from demo_group where id = ?", group.getId())).isEqualTo(0L);
	}

	static Language language(String code, String name) {
		// Builds an unsaved Language keyed by code. The tests below reuse one code across a soft
		// delete and a revival.
		Language language = new Language(code);
		language.setName(name);
		language.setIsActive('N');
		return language;
	}

	@Test
	void aRevivalOfASoftDeletedRowRollsBackWithItsTransaction() throws Exception {
		tx(session -> { session.persist(language("zz", "first")); return null; });
		tx(session -> { session.remove(session.get(Language.class, "zz")); return null; });
		// Persisting zz again revives the soft-deleted row. That revival is flushed and then
		// rolled back, so the soft-deleted row must still hold first.
		assertThatThrownBy(() -> tx(session -> { session.persist(language("zz", "second")); session.flush(); throw new IllegalStateException("boom"); }))
			.hasRootCauseMessage("boom");
		assertThat(sql("select name from sys_language where language_code = 'zz' and deleted_on is not null")).isEqualTo("first");
		// A revival that commits leaves one live row, named third. The last remove soft deletes it
		// again.
		tx(session -> { session.persist(language("zz", "third")); return null; });
		assertThat(sql("select name from sys_language where language_code = 'zz' and deleted_on is null")).isEqualTo("third");
		tx(session -> { session.remove(session.get(Language.class, "zz")); return null; });
	}

	@Test
	void aRevivalDoesNotVetoALaterInsertInTheSameSession() throws Exception {
		tx(session -> { session.persist(language("zy", "first")); return null; });
		tx(session -> { session.remove(session.get(Language.class, "zy")); return null; });
		DemoGroup group = new DemoGroup();
		group.setName("inserted after a revival");
		// Persisting zy after its soft delete revives the row. After flush, a group insert in the
		// same transaction must still land, giving a count of 1.
		tx(session -> { session.persist(language("zy", "second")); session.flush(); session.persist(group); return null; });
		assertThat(sql("select count(*) from demo_group where name = ?", group.getName())).isEqualTo(1L);
		tx(session -> { session.remove(session.get(Language.class, "zy")); return null; });
	}

	@Test
	void nativeInsertReadsTheIdentityBackSelectAndUpdate() {
		EntityInfo info = trx.getEntityInfo(DemoItem.class);
		DemoItem item = item("native", group("native").getId());
		// null is passed where the replica test passes 2 to write into demo_item_2. insert sets
		// the generated identity back on the object, which update and reload then use.
		EntityNative.insert(info, null, item);
		assertThat(item.getId()).isNotNull();
		item.setQty(7);
		EntityNative.update(info, null, item);
		// reload reads by the id of a key object holding only that id. The checks then cover an
		// integer, a decimal compared by value, a date and an enum.
		DemoItem key = new DemoItem();
		key.setId(item.getId());
		DemoItem read = EntityNative.reload(info, null, key);
		assertThat(read.getQty()).isEqualTo(7);
		assertThat(read.getPrice()).isEqualByComparingTo("2.50");
		assertThat(read.getSince()).isEqualTo(LocalDate.of(2024, 1, 2));
		assertThat(read.getStatus()).isEqualTo(Status.NEW);
	}

	@Test
	void nativeInsertTakesTheIdFromTheLibrarysGenerator() throws Exception {
		DemoSerial serial = new DemoSerial();
		serial.setName("native serial");
		EntityNative.insert(trx.getEntityInfo(DemoSerial.class), null, serial);
		// A 20-digit id is the same format persist gives DemoSerial in idGeneratorsFillTheIds.
		assertThat(serial.getId()).matches("\\d{20}");
		assertThat(sql("select name from demo_serial where id = ?", serial.getId())).isEqualTo("native serial");
	}

	static DemoItem item(String name, String groupId) {
		DemoItem item = new DemoItem();
		item.setName(name);
		item.setQty(3);
		item.setPrice(new BigDecimal("2.50"));
		item.setSince(LocalDate.of(2024, 1, 2));
		item.setStatus(Status.NEW);
		item.setGroupId(groupId);
		return item;
	}

	@Test
	void replicaTablesAndTheirInfoRow() throws Exception {
		EntityInfo info = trx.getEntityInfo(DemoItem.class);
		// Creates the replica tables for a total of 2. Each returned result is expected to report
		// OK.
		assertThat(EntityReplica.create(info, 2)).allMatch(c -> "OK".equals(c.getSuccess()));
		tx(session -> {
			ReplicaInfo replica = new ReplicaInfo(DemoItem.class.getName());
			replica.setTotal(2);
			replica.setLatest(0);
			session.persist(replica);
			return null;
		});
		assertThat(ReplicaInfo.getTotalReplica(info)).isEqualTo(2);
		// With total 2 and latest 0, three calls answer 1, 2, 1: each call moves to the next
		// replica and wraps after the total.
		assertThat(List.of(ReplicaInfo.getLatestReplica(info), ReplicaInfo.getLatestReplica(info), ReplicaInfo.getLatestReplica(info))).containsExactly(1, 2, 1);
		// Replica number 2 sends the native insert to table demo_item_2.
		EntityNative.insert(info, 2, item("in replica", group("replica").getId()));
		assertThat(sql("select count(*) from demo_item_2 where name = 'in replica'")).isEqualTo(1L);
	}

	@Test
	void foreignKeyAndIndexDdl() throws Exception {
		assertThat(sql("select count(*) from information_schema.table_constraints where constraint_name = 'FK_DEMO_ITEM_GROUP'")).isEqualTo(1L);
		// The foreign key on group_id makes an insert with an unknown group id fail.
		assertThatThrownBy(() -> EntityNative.insert(trx.getEntityInfo(DemoItem.class), null, item("orphan", "no such group")));
		// The replica DDL for number 1 carries the table, the index and the foreign key, each
		// suffixed or pointed as checked.
		assertThat(EntityReplica.getSQL(trx.getEntityInfo(DemoItem.class), 1)).anyMatch(s -> s.startsWith("create table demo_item_1"))
			.anyMatch(s -> s.contains("ix_demo_item_name_1")).anyMatch(s -> s.contains("foreign key (group_id) references demo_group"));
		// The relation field group maps join column group_id to the group's id.
		assertThat(trx.getEntityInfo(DemoEvent.class).getFieldInfo("group").getJoinColumns().getRelations()).containsEntry("group_id", "id");
	}

	@Test
	void convertersReadEachKind() {
		// Maps each type to an {input, expected} pair. Map.of iteration order is unspecified, so
		// as() names the type in any failure.
		Map<Class<?>, Object[]> cases = Map.of(
			Integer.class, new Object[] { "42", 42 }, long.class, new Object[] { "7", 7L },
			Boolean.class, new Object[] { "false", false }, BigDecimal.class, new Object[] { "2.50", new BigDecimal("2.50") },
			LocalDate.class, new Object[] { "2024-01-02", LocalDate.of(2024, 1, 2) }, Character.class, new Object[] { "x", 'x' },
			UUID.class, new Object[] { "00000000-0000-0000-0000-000000000001", new UUID(0, 1) }, String.class, new Object[] { "s", "s" });
		cases.forEach((type, io) -> assertThat(Converter.of(type).convert(io[0])).as(type.getName()).isEqualTo(io[1]));
		// With EnumType.STRING, the name DONE reads as Status.DONE. Unknown text is rejected with
		// a message containing Invalid enum.
		assertThat(Converter.of(Status.class, null, EnumType.STRING).convert("DONE")).isEqualTo(Status.DONE);
		assertThat(Converter.of(Integer.class).convert(null)).isNull();
		assertThatThrownBy(() -> Converter.of(Status.class).convert("nope")).hasMessageContaining("Invalid enum");
	}

	@Test
	void primitiveConvertersGiveTheirOwnTypeForNull() {
		// For null, primitive converters answer the zero of their own type, so the boxed Byte and
		// Short compare equal.
		assertThat(Converter.of(byte.class).convert(null)).isEqualTo((byte) 0);
		assertThat(Converter.of(short.class).convert(null)).isEqualTo((short) 0);
	}

	@Test
	void anEmptyPrimitiveBooleanIsFalse() {
		assertThat(Converter.of(boolean.class).convert("")).isEqualTo(false);
	}

	@Test
	void aDateKeepsItsMillisecondsAsLocalDateTime() {
		LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5, 250_000_000);
		// A Date built from the time in the system zone converts back to the same LocalDateTime,
		// its 250 ms included.
		assertThat(Converter.of(LocalDateTime.class).convert(Date.from(time.atZone(ZoneId.systemDefault()).toInstant()))).isEqualTo(time);
	}

	@Test
	void aDateReadsTheDefaultSixDigitFractionAsMicroseconds() {
		LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5, 500_000_000);
		// The six-digit fraction .500000 is read as 500000 microseconds, which is 500 ms.
		assertThat(Converter.of(Date.class).convert("2024-01-02 03:04:05.500000")).isEqualTo(Date.from(time.atZone(ZoneId.systemDefault()).toInstant()));
	}

	@Test
	void anSqlDatePassesThroughTheDateConverter() {
		java.sql.Date day = java.sql.Date.valueOf("2024-01-02");
		// A java.sql.Date, itself a Date, comes back equal to the input.
		assertThat(Converter.of(Date.class).convert(day)).isEqualTo(day);
	}

	@Test
	void aValueOfTheConvertersOwnTypePassesThrough() {
		LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
		assertThat(Converter.of(LocalDateTime.class).convert(time)).isEqualTo(time);
	}

	@Test
	@SuppressWarnings("deprecation")
	void updateOfADetachedNoteInsertedInTheSameTransaction() throws Exception {
		DemoNote note = new DemoNote();
		note.setText("first");
		// The note is persisted, flushed and detached, then changed and reattached with the
		// deprecated update in the same transaction. The second text must reach the table.
		tx(session -> { session.persist(note); session.flush(); session.detach(note); note.setText("second"); session.update(note); return null; });
		assertThat(sql("select text from demo_note where id = ?", note.getId())).isEqualTo("second");
	}

	@Test
	void idGeneratorsFillTheIds() {
		DemoNote note = new DemoNote();
		DemoEvent event = new DemoEvent();
		DemoSerial serial = new DemoSerial();
		tx(session -> { session.persist(note); session.persist(event); session.persist(serial); return null; });
		// Each entity's generator has its own format. Group ids are G. followed by 17 digits, a
		// dot and 4 digits. Note ids parse as UUIDs, event ids follow a dashed digit pattern, and
		// serial ids have 20 digits.
		assertThat(group("ids").getId()).matches("G\\.\\d{17}\\.\\d{4}");
		assertThat(UUID.fromString(note.getId())).isNotNull();
		assertThat(event.getId()).matches("\\d{4}-\\d{5}\\d-\\d{4}-\\d{5}-\\d+-\\d{4}");
		assertThat(serial.getId()).matches("\\d{20}");
	}

}
