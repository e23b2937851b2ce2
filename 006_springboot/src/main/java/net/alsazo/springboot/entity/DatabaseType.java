/*
 * Classifies the Hibernate Dialect in use into one of a fixed set of database profiles and
 * supplies per-database behaviour from it. DatabaseType.of tries each constant's dialect matcher
 * in declaration order and falls back to UNKNOWN. Each constant carries an upper-case-table flag,
 * the Hibernate Type used for long strings, and tables of in-ids query creators keyed by
 * EntityIdType for entity and native queries. It also carries a factory that, given an EntityInfo,
 * returns either null or a NativeInsertIdentity. That object runs a native INSERT built from a
 * caller-supplied INTO part and VALUES part, then writes the database-generated id back onto the
 * entity through a NativeLastInsertId.
 */
package net.alsazo.springboot.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SharedSessionContract;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MariaDBDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.PostgreSQL81Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.identity.IdentityColumnSupport;
import org.hibernate.type.Type;

/**
 * Declaration order matters to of(), because the first matching constant wins. A constant whose
 * dialect class is a subclass of another's must therefore come before it. MARIA_DB sits ahead of
 * MYSQL because Hibernate's MariaDBDialect extends MySQLDialect; moving it after MYSQL would
 * classify MariaDB dialects as MYSQL.
 */
enum DatabaseType {

	/**
	 * Embedded and composite ids use the inline creators here, as in HSQL, ORACLE, DERBY and DB2,
	 * while MARIA_DB, MYSQL, POSTGRESQL and UNKNOWN use the bracket ones. NONE and STANDARD map to
	 * the same pair of creators in every constant.
	 */
	H2(
		true,
		DataType.Blob,
		H2Dialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline
			),
		info -> {
			// Stays null when the entity has no supported identity, so callers get null just as
			// they do from the other constants' factories.
			NativeInsertIdentity nativeInsertIdentity = null;
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				// The dialect is reached through the entity's transaction manager info and
				// integrator. The identity select string is computed once here and reused by every
				// insert the returned object runs.
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				IdentityColumnSupport identityColumnSupport = dialect.getIdentityColumnSupport();
				String identitySelectString = identityColumnSupport.getIdentitySelectString(null, null, -1);
				// Runs two statements on the same session: first the insert, then the dialect's
				// identity select to read back the generated key.
				nativeInsertIdentity = new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session,
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						// Example: sqlInto "insert into t (name)" and sqlValues "values (?)" are
						// joined with one space into "insert into t (name) values (?)".
						String sql = sqlInto + " " + sqlValues;
						int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
						// The id is only read back when the insert reported at least one row. A
						// failure while reading it is thrown to the caller.
						if (num > 0) {
							try {
								// Runs on the same session, directly after the insert. A null
								// result leaves the entity's id as it was.
								Object insertedId = session.createNativeQuery(identitySelectString).uniqueResult();
								if (insertedId != null) {
									nativeLastInsertId.setLastInsertId(entity, insertedId);
								}
							} catch (Exception e) { throw e; }
						}
					}
				};
			}
			return nativeInsertIdentity;
		}
	),
	
	SQL_SERVER(
		false, 
		DataType.Text,
		SQLServerDialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline
			),
		info -> {
			// Unlike H2, there is no separate read-back statement; appendIdentitySelectToInsert
			// has the dialect fold the id select into the insert itself.
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				IdentityColumnSupport identityColumnSupport = dialect.getIdentityColumnSupport();
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						// The combined statement yields the new id as its result. It is therefore
						// run with uniqueResult rather than executeUpdate, and no row count is
						// checked.
						String sql = identityColumnSupport.appendIdentitySelectToInsert(sqlInto + " " + sqlValues);
						Object insertedId = EntityNative.queryOf(session, sql, parameters).uniqueResult();
						if (insertedId != null) {
							nativeLastInsertId.setLastInsertId(entity, insertedId);
						}
					}
				};
			}
			// Returned when identity is not supported, the same outcome as H2's null variable.
			return null;
		}
	),
	
	/**
	 * Follows the same insert-then-select flow as H2, except that the select goes through
	 * DepreHelper.createNativeQuery instead of session.createNativeQuery.
	 */
	MARIA_DB(
		false, 
		DataType.Blob, 
		MariaDBDialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						String sql = sqlInto + " " + sqlValues;
						int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
						// Applies the same row-count guard and rethrow as H2.
						if (num > 0) {
							try {
								Object insertedId = DepreHelper.createNativeQuery(session, identitySelectString).uniqueResult();
								if (insertedId != null) {
									nativeLastInsertId.setLastInsertId(entity, insertedId);
								}
							} catch (Exception e) { throw e; }
						}
					}
				};
			}
			return null;
		}
	),
	
	/**
	 * Every field is identical to MARIA_DB's. This constant is reached only for a MySQLDialect
	 * that MARIA_DB did not already match.
	 */
	MYSQL(
		false, 
		DataType.Blob, 
		MySQLDialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						String sql = sqlInto + " " + sqlValues;
						int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
						if (num > 0) {
							try {
								Object insertedId = DepreHelper.createNativeQuery(session, identitySelectString).uniqueResult();
								if (insertedId != null) {
									nativeLastInsertId.setLastInsertId(entity, insertedId);
								}
							} catch (Exception e) { throw e; }
						}
					}
				};
			}
			return null;
		}
	),
	
	/**
	 * Uses DataType.Clob for long strings, like ORACLE, DERBY and DB2, together with the inline
	 * in-ids creators. The identity path is the same as MARIA_DB's.
	 */
	HSQL(
		true, 
		DataType.Clob, 
		HSQLDialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						String sql = sqlInto + " " + sqlValues;
						int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
						if (num > 0) {
							try {
								Object insertedId = DepreHelper.createNativeQuery(session, identitySelectString).uniqueResult();
								if (insertedId != null) {
									nativeLastInsertId.setLastInsertId(entity, insertedId);
								}
							} catch (Exception e) { throw e; }
						}
					}
				};
			}
			return null;
		}
	),
	
	POSTGRESQL(
		false, 
		DataType.Blob, 
		PostgreSQL81Dialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				// Only the first id field the iterator yields is used, so the RETURNING clause
				// names a single column. An id info with no fields would make next() throw
				// NoSuchElementException.
				FieldInfo idFieldInfo = info.getFieldInfo(info.getIdInfo().getFields().iterator().next());
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						// Example: "insert into t (name)", "values (?)" and column "id" give
						// "insert into t (name) values (?) RETURNING id". The statement itself
						// returns the key, so it runs with uniqueResult and no row count is
						// checked.
						String sql = sqlInto + " " + sqlValues + " RETURNING " + idFieldInfo.getColumn().getName();
						Object insertedId = EntityNative.queryOf(session, sql, parameters).uniqueResult();
						if (insertedId != null) {
							nativeLastInsertId.setLastInsertId(entity, insertedId);
						}
					}
				};
			}
			return null;
		}
	),
	
	ORACLE(
		true, 
		DataType.Clob, 
		DepreHelper::isOracle,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				FieldInfo idFieldInfo = info.getFieldInfo(info.getIdInfo().getFields().iterator().next());
				// The id column's default value decides whether an identity is built at all. The
				// last argument, true, is passed to EntityHelper1 as given.
				String defaultColumnValue = EntityHelper1.getColumDefaultValue(
					info.getTrxManagerInfo().getIntegrator(), 
					info.getTable(), 
					idFieldInfo.getColumn(), 
					true
				);
				// Only a default containing ".nextval" yields an identity; any other default falls
				// through to the null at the end.
				if (defaultColumnValue.indexOf(".nextval") != -1) {
					// Example: a default "seq_t.nextval" becomes "seq_t.currval", so the read-back
					// is "select seq_t.currval from dual". replace swaps every occurrence of
					// ".nextval", not just the first.
					String currentIdValue = defaultColumnValue.replace(".nextval", ".currval");
					return new NativeInsertIdentity() {
						@Override
						public void executeInsert(
							SharedSessionContract session, 
							String sqlInto, 
							Object entity, 
							String sqlValues,
							List<EntityNative.Parameter> parameters
						) throws Exception {
							String sql = sqlInto + " " + sqlValues;
							int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
							if (num > 0) {
								try {
									// Read after the insert, whose column default advanced the
									// sequence, and on the same session.
									Object insertedId = DepreHelper.createNativeQuery(session, "select " + currentIdValue + " from dual").uniqueResult();
									if (insertedId != null) {
										nativeLastInsertId.setLastInsertId(entity, insertedId);
									}
								} catch (Exception e) { throw e; }
							}
						}
					};
				}
			}
			// Reached both when identity is unsupported and when the default is not
			// sequence-based.
			return null;
		}
	),
	
	/**
	 * Matches through DepreHelper.isDerby rather than a dialect class; everything else follows
	 * HSQL.
	 */
	DERBY(
		true, 
		DataType.Clob, 
		DepreHelper::isDerby,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						String sql = sqlInto + " " + sqlValues;
						int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
						if (num > 0) {
							try {
								Object insertedId = DepreHelper.createNativeQuery(session, identitySelectString).uniqueResult();
								if (insertedId != null) {
									nativeLastInsertId.setLastInsertId(entity, insertedId);
								}
							} catch (Exception e) { throw e; }
						}
					}
				};
			}
			return null;
		}
	),

	/**
	 * Configured exactly like DERBY apart from its matcher, which is DB2Dialect::isInstance.
	 */
	DB2(
		true, 
		DataType.Clob, 
		DB2Dialect.class::isInstance,
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline
			),
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {
					@Override
					public void executeInsert(
						SharedSessionContract session, 
						String sqlInto, 
						Object entity, 
						String sqlValues,
						List<EntityNative.Parameter> parameters
					) throws Exception {
						String sql = sqlInto + " " + sqlValues;
						int num = EntityNative.queryOf(session, sql, parameters).executeUpdate();
						if (num > 0) {
							try {
								Object insertedId = DepreHelper.createNativeQuery(session, identitySelectString).uniqueResult();
								if (insertedId != null) {
									nativeLastInsertId.setLastInsertId(entity, insertedId);
								}
							} catch (Exception e) { throw e; }
						}
					}
				};
			}
			return null;
		}
	),
	
	/**
	 * The matcher rejects every dialect, so of() returns UNKNOWN only as the fallback. Its factory
	 * always returns null, so no native identity read-back is offered, and its in-ids creators
	 * match MYSQL's.
	 */
	UNKNOWN(
		false, 
		DataType.Blob,
		dialect -> false, 
		new InIdsQueryCreators()
			.put(
				EntityIdType.NONE, 
				EntityInIdsQuery.none, NativeInIdsQuery.none
			).put(
				EntityIdType.STANDARD, 
				EntityInIdsQuery.standard, NativeInIdsQuery.standard
			).put(
				EntityIdType.EMBEDDED, 
				EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket
			).put(
				EntityIdType.COMPOSITE, 
				EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket
			),
		entityInfo -> null
	);
	
	/**
	 * True for H2, HSQL, ORACLE, DERBY and DB2, and false for the other five constants.
	 */
	private final boolean upperCaseTable;
	/**
	 * Set to DataType.Blob, Text or Clob depending on the constant, and exposed as a Hibernate
	 * Type.
	 */
	private final Type stringLobType;
	private final DialectMatcher dialectMatcher;
	/**
	 * Each constant builds its own InIdsQueryCreators, so no instance is shared between constants.
	 */
	private final InIdsQueryCreators inIdsQueryCreators;
	/**
	 * Called with an EntityInfo to get either null or a NativeInsertIdentity. Work done inside the
	 * factory, such as fetching the identity select string or the Oracle column default, happens
	 * once per call rather than once per insert.
	 */
	private final NativeInsertIdentityCreator nativeInsertIdentityCreator;
	
	DatabaseType(
		boolean upperCaseTable,
		Type stringLobType,
		DialectMatcher dialectMatcher, 
		InIdsQueryCreators inIdsQueryCreators,
		NativeInsertIdentityCreator nativeInsertIdentityCreator
	) {
		this.upperCaseTable				= upperCaseTable;
		this.stringLobType				= stringLobType;
		this.dialectMatcher				= dialectMatcher;
		this.inIdsQueryCreators 		= inIdsQueryCreators;
		this.nativeInsertIdentityCreator= nativeInsertIdentityCreator;
	}
	
	/**
	 * Walks values() in declaration order and returns the first match. For a MariaDBDialect it
	 * checks H2 and SQL_SERVER, which fail, then returns MARIA_DB. Matchers built from
	 * Class::isInstance accept subclasses of the named dialect and return false for null.
	 */
	static DatabaseType of(Dialect dialect) {
		for (DatabaseType databaseType: DatabaseType.values()) {
			if (databaseType.getDialectMatcher().isMatch(dialect)) {
				return databaseType;
			}
		}
		// Reached only when no matcher accepted the dialect, since UNKNOWN's own matcher never
		// does.
		return UNKNOWN;
	}
	
	public boolean isUpperCaseTable() {
		return upperCaseTable;
	}
	
	public Type getStringLobType() {
		return stringLobType;
	}

	public DialectMatcher getDialectMatcher() {
		return dialectMatcher;
	}
	
	/**
	 * The returned object's lookups yield null for any EntityIdType that was never put. Every
	 * constant puts NONE, STANDARD, EMBEDDED and COMPOSITE.
	 */
	public InIdsQueryCreators getInIdsQueryCreators() {
		return inIdsQueryCreators;
	}

	public NativeInsertIdentityCreator getNativeInsertIdentityCreator() {
		return nativeInsertIdentityCreator;
	}
	
	private static interface DialectMatcher {
		boolean isMatch(Dialect dialect);
	}
	
	/**
	 * Turns an EntityInfo into an InIdsQuery. The registered creators are values such as
	 * EntityInIdsQuery.standard or NativeInIdsQuery.Composite.inline.
	 */
	static interface InIdsQueryCreator {
		InIdsQuery createInIdsQuery(EntityInfo entityInfo);
	}
	
	static interface NativeInsertIdentityCreator {
		NativeInsertIdentity createNativeInsertIdentity(EntityInfo entityInfo);
	}
	
	/**
	 * Holds two parallel maps from EntityIdType to InIdsQueryCreator, one for entity queries and
	 * one for native queries, filled pairwise by put while the enum constants are built.
	 */
	static class InIdsQueryCreators {
		
		private Map<EntityIdType, InIdsQueryCreator> entityCreators = new LinkedHashMap<>();
		private Map<EntityIdType, InIdsQueryCreator> nativeCreators = new LinkedHashMap<>();
		
		/**
		 * Writes both maps under the same key, so they always hold the same key set, and a
		 * repeated key replaces the earlier pair. Returns this so the constants can chain calls.
		 * It is private, yet the constants can call it because they are in the same top-level
		 * enum.
		 */
		private InIdsQueryCreators put(
			EntityIdType entityIdType, 
			InIdsQueryCreator entityCreator, 
			InIdsQueryCreator nativeCreator
		) {
			entityCreators.put(entityIdType, entityCreator);
			nativeCreators.put(entityIdType, nativeCreator);
			return this;
		}
		
		/**
		 * Returns null for an id type that no put call registered.
		 */
		protected InIdsQueryCreator getEntityInIdsQueryCreator(EntityIdType entityIdType) {
			return entityCreators.get(entityIdType);
		}
		
		protected InIdsQueryCreator getNativeInIdsQueryCreator(EntityIdType entityIdType) {
			return nativeCreators.get(entityIdType);
		}
		
	}
	
}
