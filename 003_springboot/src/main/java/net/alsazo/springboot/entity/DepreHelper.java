/*
 * Gathers calls to Hibernate and JPA APIs that are marked deprecated behind package-private static
 * methods, so the deprecation, unchecked and raw-type warnings are suppressed here rather than at
 * each caller; EntityHelper's save, update, saveOrUpdate and delete delegate straight to it. Most
 * methods pass their arguments straight through to the session, table, index or factory. The DDL
 * builders take the dialect, metadata and SQL string generation context from an EntityIntegrator
 * and turn mapping objects into single SQL statements. getStateIndexes finds where audit and
 * soft-delete properties sit in a persister's property array. The class holds no state.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.metamodel.Metamodel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.object.MapStringObject;

import org.hibernate.Session;
import org.hibernate.SharedSessionContract;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerGroup;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.UUIDGenerator;
import org.hibernate.internal.util.StringHelper;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.ForeignKey;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.UniqueKey;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.tuple.NonIdentifierAttribute;

/*
 * DepreHelper
 * --------------------------------------------------------------
 * Helper class untuk method - method yang deprecated
 */
final class DepreHelper {

	/**
	 * Never instantiated; every member is static.
	 */
	private DepreHelper() {}
	
	// EventListenerGroup
	@SuppressWarnings({"deprecation"})
	static <T> Iterable<T> getListeners(EventListenerGroup<T> group) {
		return group.listeners();
	}
	
	//Session
	@SuppressWarnings({"deprecation", "unchecked"})
	static <R> Query<R> createNativeQuery(SharedSessionContract session, String sql, Class<R> resultClass) {
		// The query built from the session is cast to Query<R>, which is why the unchecked warning
		// is suppressed as well.
		return (Query<R>)session.createNativeQuery(sql, resultClass);
	}
	
	// Session
	@SuppressWarnings({"deprecation", "unchecked", "rawtypes"})
	static Query createNativeQuery(SharedSessionContract session, String sql) {
		return session.createNativeQuery(sql);
	}
	
	// Column
	@SuppressWarnings({"deprecation"})
	static String getCheckConstraint(Column column) {
		return column.getCheckConstraint();
	}
	
	// Table
	@SuppressWarnings("deprecation")
	static Iterator<String> getCheckConstraintsIterator(Table table) {
		return table.getCheckConstraintsIterator();
	}
	
	// Table
	@SuppressWarnings("deprecation")
	static Iterator<Index> getIndexIterator(Table table) {
		// Built from the values of the table's index map, so indexes come out in that map's
		// iteration order.
		return table.getIndexes().values().iterator();
	}
	
	// Table
	@SuppressWarnings("deprecation")
	static Iterator<UniqueKey> getUniqueKeyIterator(Table table) {
		return table.getUniqueKeyIterator();
	}
	
	// Table
	@SuppressWarnings("deprecation")
	static Iterator<ForeignKey> getForeignKeyIterator(Table table) {
		return table.getForeignKeyIterator();
	}
	
	// Index
	@SuppressWarnings("deprecation")
	static List<Column> getIndexColumns(Index index) {
		return index.getColumns();
	}
	
	// Index
	@SuppressWarnings("deprecation")
	static Map<Column, String> getIndexColumnOrderMap(Index index) {
		return index.getColumnOrderMap();
	}
	
	// UUIDGenerator
	@SuppressWarnings("deprecation")
	static IdentifierGenerator newUUIDGenerator() {
		return new UUIDGenerator();
	}
	
	// SessionFactoryImplementor
	@SuppressWarnings("deprecation")
	static Metamodel getMetamodel(SessionFactoryImplementor sessionFactory) {
		return sessionFactory.getMetamodel();
	}
	
	// ForeignKey
	@SuppressWarnings("deprecation")
	static String sqlCreateForeignKey(EntityIntegrator integrator, ForeignKey foreignKey, String defaultCatalog, String defaultSchema) {
		// The foreign key's constraint clause is rendered with its own name and the given default
		// catalog and schema, then prefixed with the dialect's ALTER TABLE string for the
		// qualified table name.
		final Dialect dialect = integrator.getDialect();
		final SqlStringGenerationContext context = integrator.getSqlStringGenerationContext();
		final String constraintString = foreignKey.sqlConstraintString(context, foreignKey.getName(), defaultCatalog, defaultSchema);
		// StringHelper.isEmpty covers both null and "", so a key that renders no constraint yields
		// null instead of a bare ALTER TABLE.
		if (!StringHelper.isEmpty(constraintString)) {
			final String tableName = foreignKey.getTable().getQualifiedName(context);
			// The result is the dialect's getAlterTableString(tableName), one space, then the
			// constraint clause.
			return dialect.getAlterTableString(tableName) + ' ' + constraintString;
		}
		return null;
	}
	
	/*
	 * Index state untuk field audit (EntityAudit) dan deletedOn (EntitySoftDelete)
	 */
	@SuppressWarnings("deprecation")
	static Map<String, Integer> getStateIndexes(Object entity, EntityPersister persister) {
		// A set, so a name listed twice collapses to one entry; an entity that is neither audited
		// nor soft-deleted gives an empty map.
		Set<String> names = new HashSet<>();
		if (entity instanceof EntityAudit) {
			names.addAll(EntityAudit.Name.Field.list());
		}
		if (entity instanceof EntitySoftDelete) {
			names.add("deletedOn");
		}
		Map<String, Integer> indexes = new HashMap<>();
		NonIdentifierAttribute[] na = persister.getEntityMetamodel().getProperties();
		// i is the position in the persister's non-identifier property array, the order Hibernate
		// uses for entity state arrays. Example: properties [name, createdOn, deletedOn] on an
		// audited soft-delete entity whose audit list holds createdOn gives {createdOn=1,
		// deletedOn=2}; properties not in the set are skipped.
		for (int i = 0; i < na.length; i++) {
			if (names.contains(na[i].getName())) {
				indexes.put(na[i].getName(), i);
			}
		}
		return indexes;
	}

	/**
	 * Returns the identifier that Session.save assigns to the object.
	 */
	@SuppressWarnings({"deprecation", "unchecked"})
	static Object save(Session session, Object object) {
		return session.save(object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static Object save(Session session, String entityName, Object object) {
		return session.save(entityName, object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static void update(Session session, Object object) {
		session.update(object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static void update(Session session, String entityName, Object object) {
		session.update(entityName, object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static void saveOrUpdate(Session session, Object object) {
		session.saveOrUpdate(object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static void saveOrUpdate(Session session, String entityName, Object object) {
		session.saveOrUpdate(entityName, object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static void delete(Session session, Object object) {
		session.delete(object);
	}
	
	@SuppressWarnings({"deprecation", "unchecked"})
	static void delete(Session session, String entityName, Object object) {
		session.delete(entityName, object);
	}
	
	/**
	 * The HQL query comes back raw and is returned as Query<T>; T is not checked against the HQL.
	 */
	@SuppressWarnings({"deprecation", "unchecked"})
	static <T> Query<T> createQuery(Session session, String hql) {
		return session.createQuery(hql);
	}
	
	@SuppressWarnings({"deprecation", "rawtypes"})
	static Query createQuery(Session session, CriteriaUpdate updateQuery) {
		return session.createQuery(updateQuery);
	}
	
	@SuppressWarnings({"deprecation", "rawtypes"})
	static Query createQuery(Session session, CriteriaDelete deleteQuery) {
		return session.createQuery(deleteQuery);
	}
	
	@SuppressWarnings({"deprecation", "rawtypes"})
	static NativeQuery createNativeQuery(Session session, String sql, String resultSetMappingName) {
		return session.createNativeQuery(sql, resultSetMappingName);
	}
	
	/**
	 * Plain lookup without a lock mode; the overloads below use JPA find, which takes a lock mode
	 * and optional hints.
	 */
	static <T> T get(Session session, Class<T> entityType, Object id) {
		return session.get(entityType, id);
	}
	
	static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode) {
		return session.find(entityType, id, lockMode);
	}
	
	static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode, Map<String, Object> properties) {
		return session.find(entityType, id, lockMode, properties);
	}
	
	/**
	 * A lock timeout hint (javax and jakarta keys) is passed only when timeoutMillis is above zero.
	 */
	static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode, int timeoutMillis) {
		// With timeoutMillis 5000, both the javax and jakarta lock timeout keys map to 5000; with
		// 0 or a negative value no hint is sent and the provider's default lock wait applies.
		if (timeoutMillis > 0) {
			return session.find(entityType, id, lockMode, new MapStringObject().setValue("javax.persistence.lock.timeout", timeoutMillis).setValue("jakarta.persistence.lock.timeout", timeoutMillis));
		}
		return session.find(entityType, id, lockMode);
	}
	
	/**
	 * CREATE TABLE of the table; its single primary key column is written as identity only when
	 * isIdentityPk (the mapping's own flag is put back afterwards).
	 */
	static String sqlCreateTable(EntityIntegrator integrator, Table table, boolean isIdentityPk) {
		// Only a single-column primary key is touched; with no key or a composite key pk is null
		// and the mapping is exported unchanged.
		final Column pk = table.hasPrimaryKey() && table.getPrimaryKey().getColumnSpan() == 1 ? table.getPrimaryKey().getColumn(0) : null;
		// The column's current identity flag is saved so the finally block can restore it after
		// the override below.
		final boolean identity = pk != null && pk.isIdentity();
		if (pk != null) {
			pk.setIdentity(isIdentityPk);
		}
		try {
			// Only the first statement from the table exporter is returned; any further statements
			// it produces are dropped.
			return integrator.getDialect().getTableExporter().getSqlCreateStrings(table, integrator.getMetadata(), integrator.getSqlStringGenerationContext())[0];
		} finally {
			// Runs even if the exporter throws, so the shared mapping Column never keeps the
			// temporary identity setting.
			if (pk != null) {
				pk.setIdentity(identity);
			}
		}
	}
	
	static String sqlCreateIndex(EntityIntegrator integrator, Index index) {
		// As with tables, only the first CREATE INDEX statement from the exporter is returned.
		return integrator.getDialect().getIndexExporter().getSqlCreateStrings(index, integrator.getMetadata(), integrator.getSqlStringGenerationContext())[0];
	}
	
	static String sqlCreateUniqueKey(EntityIntegrator integrator, UniqueKey uniqueKey) {
		// The unique key is added through an ALTER TABLE command from the dialect's unique
		// delegate, not inside CREATE TABLE.
		return integrator.getDialect().getUniqueDelegate().getAlterTableToAddUniqueKeyCommand(uniqueKey, integrator.getMetadata(), integrator.getSqlStringGenerationContext());
	}
	
	static String sqlCreateForeignKey(EntityIntegrator integrator, ForeignKey foreignKey) {
		// The foreign key's own table supplies the default catalog and schema passed to the
		// four-argument overload above.
		return sqlCreateForeignKey(integrator, foreignKey, foreignKey.getTable().getCatalog(), foreignKey.getTable().getSchema());
	}
	
}
