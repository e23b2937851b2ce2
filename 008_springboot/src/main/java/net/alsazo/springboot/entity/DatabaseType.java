/*
 * Maps a Hibernate Dialect to one of ten database profiles. Each profile holds whether table and
 * column names are upper case, the Type used for string LOB values, a predicate that recognises
 * its dialect, per-id-type creators for entity and native IN-IDs queries, and a factory for the
 * native insert strategy that writes a generated identity back into the entity. of(Dialect) walks
 * the constants in declaration order and returns the first whose predicate accepts the dialect,
 * falling back to UNKNOWN. When called with an EntityInfo, an insert factory reads the identity
 * column and dialect from it and returns an object whose executeInsert joins the INTO and VALUES
 * fragments, runs them on the given session and hands any returned id to a NativeLastInsertId. A
 * factory may return null, so callers must handle a missing strategy.
 */
package net.alsazo.springboot.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;

import org.hibernate.SharedSessionContract;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.DerbyDialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.MariaDBDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.OracleDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.identity.H2FinalTableIdentityColumnSupport;
import org.hibernate.dialect.identity.H2IdentityColumnSupport;
import org.hibernate.dialect.identity.IdentityColumnSupport;
import org.hibernate.type.Type;

/**
 * Constants are checked by of() in the order they are declared here, so their order is part of the
 * lookup rules, not only a listing.
 */
enum DatabaseType {
	
	/**
	 * H2 uses upper-case names, DataType.Blob for string LOBs and the inline variants for embedded
	 * and composite ids; its insert strategy is picked from the identity support class the dialect
	 * reports.
	 */
	H2(
		// UPPER_CASE_TABLE
		true, 
		// STRING_LOB_TYPE
		DataType.Blob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof H2Dialect,
		// IN_IDS_QUERY_CREATORS
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			// Starts null and stays null when isSupportIdentity rejects the entity, or when the
			// dialect's identity support matches neither H2 class tested below, so this creator
			// can return null even for an H2 database.
			NativeInsertIdentity nativeInsertIdentity = null;
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				// Only the first id field from the iterator is used as the identity column;
				// getFields() must not be empty here, or next() throws NoSuchElementException.
				FieldInfo idFieldInfo = info.getFieldInfo(info.getIdInfo().getFields().iterator().next());
				String idColumn = idFieldInfo.getColumn().getName();
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				IdentityColumnSupport identityColumnSupport = dialect.getIdentityColumnSupport();
				// The final-table class is tested before the plain H2 identity class, and the
				// first branch that passes decides which of the two insert strategies is built.
				if (ObjectHelper.isInstance(H2FinalTableIdentityColumnSupport.class, identityColumnSupport)) {
					nativeInsertIdentity = new NativeInsertIdentity() {						
						@Override
						public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
							// appendIdentitySelectToInsert attaches the identity select to the
							// joined INSERT, so one statement both writes the row and yields the
							// id, which is why the result is read with uniqueResult instead of
							// executeUpdate.
							String sql 		   = identityColumnSupport.appendIdentitySelectToInsert(idColumn, sqlInto + " " + sqlValues);
		            		Object  insertedId = EntityNative.queryOf(session, sql, parameters).uniqueResult();
		            		// A null result leaves the entity's id field untouched instead of
		            		// overwriting it with null.
		            		if (insertedId != null) {
		            			nativeLastInsertId.setLastInsertId(entity, insertedId);
		            		}
						}
					};
				} else if (ObjectHelper.isInstance(H2IdentityColumnSupport.class, identityColumnSupport)) {
					// Resolved once when the creator runs, with null table, null column and -1
					// type, then captured by the anonymous class and reused for every insert it
					// executes.
					String identitySelectString = identityColumnSupport.getIdentitySelectString(null, null, -1);
					nativeInsertIdentity = new NativeInsertIdentity() {						
						@Override
						public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
							String  sql 	   = sqlInto + " " + sqlValues;				        			
		            		// The insert runs on its own first; the identity is fetched by a
		            		// second query only after the row count is known.
		            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
		            		// A count of 0 means no row was written, so no id is looked up and the
		            		// entity is left as it was.
		            		if (num > 0) {
			            		try {
			            			// Issued on the same session directly after the insert, so the
			            			// lookup follows the row just written by this call.
			            			Object insertedId = DepreHelper.createNativeQuery(session, identitySelectString).uniqueResult();
				            		if (insertedId != null) {
				            			nativeLastInsertId.setLastInsertId(entity, insertedId);
				            		}
			            		} catch (Exception e) { throw e; }
		            		}
						}
					};
				}
			}
			// Null here when either guard above failed; otherwise one of the two anonymous
			// strategies.
			return nativeInsertIdentity;
		}
	),
	/**
	 * SQL Server keeps names as given, stores string LOBs as DataType.Text, uses inline id
	 * variants, and reads the id from the same statement that inserts the row.
	 */
	SQL_SERVER(
		// UPPER_CASE_TABLE
		false, 
		// STRING_LOB_TYPE
		DataType.Text,
		// DIALECT_MATCHER
		dialect -> dialect instanceof SQLServerDialect,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			// Without identity support the lambda skips this block and reaches return null.
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				FieldInfo idFieldInfo = info.getFieldInfo(info.getIdInfo().getFields().iterator().next());
				String idColumn = idFieldInfo.getColumn().getName();
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				IdentityColumnSupport identityColumnSupport = dialect.getIdentityColumnSupport();
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						// Same single-statement approach as H2's final-table path: the dialect's
						// identity select is attached to the INSERT and its single result is taken
						// as the new id.
						String sql 		   = identityColumnSupport.appendIdentitySelectToInsert(idColumn, sqlInto + " " + sqlValues);
			    		Object  insertedId = EntityNative.queryOf(session, sql, parameters).uniqueResult();
			    		if (insertedId != null) {
			    			nativeLastInsertId.setLastInsertId(entity, insertedId);
			    		}
					}
				};				
			}
			return null;
		}
	),
	/**
	 * MARIA_DB is declared before MYSQL; since of() returns the first match, a dialect that passes
	 * both instanceof checks resolves to MARIA_DB, and moving it below MYSQL would change the
	 * result.
	 */
	MARIA_DB(
		// UPPER_CASE_TABLE
		false, 
		// STRING_LOB_TYPE
		DataType.Blob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof MariaDBDialect,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				// Computed once per creator call and shared by every insert made through the
				// returned strategy.
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						String  sql 	   = sqlInto + " " + sqlValues;				        			
	            		// Two steps: execute the INSERT for its row count, then, only if a row was
	            		// written, run the identity select on the same session.
	            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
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
	 * MYSQL uses the bracket id variants and the same two-step insert and identity select as
	 * MARIA_DB.
	 */
	MYSQL(
		// UPPER_CASE_TABLE
		false, 
		// STRING_LOB_TYPE
		DataType.Blob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof MySQLDialect,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				// The identity select string is fixed at creation time; later dialect changes do
				// not affect an already built strategy.
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						String  sql 	   = sqlInto + " " + sqlValues;				        			
	            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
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
	 * HSQL uses upper-case names, DataType.Clob for string LOBs, inline id variants and the
	 * two-step insert followed by the dialect's identity select.
	 */
	HSQL(
		// UPPER_CASE_TABLE
		true, 
		// STRING_LOB_TYPE
		DataType.Clob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof HSQLDialect,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						String  sql 	   = sqlInto + " " + sqlValues;				        			
	            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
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
	 * PostgreSQL appends a RETURNING clause so one statement inserts the row and returns the id
	 * column.
	 */
	POSTGRESQL(
		// UPPER_CASE_TABLE
		false, 
		// STRING_LOB_TYPE
		DataType.Blob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof PostgreSQLDialect,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				// As in the other cases, only the first id field is taken as the identity column.
				FieldInfo idFieldInfo = info.getFieldInfo(info.getIdInfo().getFields().iterator().next());
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						// For sqlInto "INSERT INTO t (a)", sqlValues "VALUES (?)" and id column
						// "id", this builds "INSERT INTO t (a) VALUES (?) RETURNING id"; the
						// column name is read on every call rather than once.
						String sql 		   = sqlInto + " " + sqlValues + " RETURNING " + idFieldInfo.getColumn().getName();
			    		Object  insertedId = EntityNative.queryOf(session, sql, parameters).uniqueResult();
			    		if (insertedId != null) {
			    			nativeLastInsertId.setLastInsertId(entity, insertedId);
			    		}
					}
				};				
			}
			return null;
		}
	),
	/**
	 * Oracle reads the id through the sequence named in the column default rather than through the
	 * dialect's identity support.
	 */
	ORACLE(
		// UPPER_CASE_TABLE
		true, 
		// STRING_LOB_TYPE
		DataType.Clob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof OracleDialect, 
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				FieldInfo idFieldInfo = info.getFieldInfo(info.getIdInfo().getFields().iterator().next());
				// The default value of the id column is read when the creator runs; its text
				// decides below whether any strategy is built.
				String defaultColumnValue = EntityHelper.getColumDefaultValue(info.getTrxManagerInfo().getIntegrator(), info.getTable(), idFieldInfo.getColumn(), true);
				// Only a default that mentions ".nextval" gets a strategy; any other default falls
				// through to return null.
				if (defaultColumnValue.indexOf(".nextval") != -1) {
					// Every ".nextval" is swapped for ".currval", so a default of "SEQ_X.nextval"
					// becomes "SEQ_X.currval", the current value of the same sequence.
					final String currentIdValue = defaultColumnValue.replace(".nextval", ".currval");
					return new NativeInsertIdentity() {						
						@Override
						public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
							String  sql 	   = sqlInto + " " + sqlValues;				        			
		            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
		            		if (num > 0) {
			            		try {
			            			// With the example above the lookup is "select SEQ_X.currval
			            			// from dual", run on the same session only after the insert
			            			// reported at least one row.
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
			// Reached when identity support is missing or the id column default has no ".nextval".
			return null;
		}
	),
	/**
	 * Derby uses upper-case names, DataType.Clob, inline id variants and the two-step insert with
	 * the dialect's identity select.
	 */
	DERBY(
		// UPPER_CASE_TABLE
		true, 
		// STRING_LOB_TYPE
		DataType.Clob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof DerbyDialect,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				// Resolved once here and reused by every executeInsert call of the returned
				// strategy.
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						String  sql 	   = sqlInto + " " + sqlValues;				        			
	            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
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
	 * DB2 matches Derby's settings: upper-case names, DataType.Clob, inline id variants and the
	 * two-step insert with the identity select.
	 */
	DB2(
		// UPPER_CASE_TABLE
		true, 
		// STRING_LOB_TYPE
		DataType.Clob,
		// DIALECT_MATCHER
		dialect -> dialect instanceof DB2Dialect, 
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.inline)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.inline, NativeInIdsQuery.Composite.inline),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> {
			if (NativeInsertIdentity.isSupportIdentity(info)) {
				NativeInsertIdentity.NativeLastInsertId nativeLastInsertId = NativeInsertIdentity.createNativeLastInsertId(info);
				Dialect dialect = info.getTrxManagerInfo().getIntegrator().getDialect();
				String identitySelectString = dialect.getIdentityColumnSupport().getIdentitySelectString(null, null, -1);
				return new NativeInsertIdentity() {						
					@Override
					public void executeInsert(SharedSessionContract session, String sqlInto, Object entity, String sqlValues, List<EntityNative.Parameter> parameters) throws Exception {
						String  sql 	   = sqlInto + " " + sqlValues;				        			
	            		int 	num 	   = EntityNative.queryOf(session, sql, parameters).executeUpdate();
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
	 * UNKNOWN's predicate always returns false, so of() can only return it through its fallback;
	 * it uses bracket id variants and mixed-case names.
	 */
	UNKNOWN(
		// UPPER_CASE_TABLE
		false, 
		// STRING_LOB_TYPE
		DataType.Blob,
		// DIALECT_MATCHER
		dialect -> false,
		// IN_IDS_QUERY_CREATOR	
		new InIdsQueryCreators()
		.put(EntityIdType.NONE, EntityInIdsQuery.none, NativeInIdsQuery.none)
		.put(EntityIdType.STANDARD, EntityInIdsQuery.standard, NativeInIdsQuery.standard)
		.put(EntityIdType.EMBEDDED, EntityInIdsQuery.embedded, NativeInIdsQuery.Embedded.bracket)
		.put(EntityIdType.COMPOSITE, EntityInIdsQuery.Composite.bracket, NativeInIdsQuery.Composite.bracket),
		// NATIVE_INSERT_IDENTITY_CREATOR
		info -> { 
			// No native insert strategy exists for an unrecognised database, so callers always get
			// null from this creator.
			return null; 
		}
	),
	
	;
	
	/**
	 * True for H2, HSQL, ORACLE, DERBY and DB2; false for the other five constants.
	 */
	private final boolean upperCaseTable;
	private final Type stringLobType;
	/**
	 * Only of() consults this predicate; every constant except UNKNOWN tests the dialect with
	 * instanceof, so a null dialect matches none of them.
	 */
	private final DialectMatcher dialectMatcher;
	/**
	 * Holds both entity and native IN-IDs creators for all four EntityIdType values registered in
	 * each constant.
	 */
	private final InIdsQueryCreators inIdsQueryCreators;
	/**
	 * Called with an EntityInfo to build a per-entity insert strategy, or null when none applies.
	 */
	private final NativeInsertIdentityCreator nativeInsertIdentityCreator; 
	
	/**
	 * Each constant passes its five settings in this order; all fields are final, so a constant's
	 * settings never change after the enum is initialised.
	 */
	private DatabaseType(
		final boolean upperCaseTable,
		final Type stringLobType,
		final DialectMatcher dialectMatcher,
		final InIdsQueryCreators inIdsQueryCreators,
		final NativeInsertIdentityCreator nativeInsertIdentityCreator) {
		this.upperCaseTable = upperCaseTable;
		this.stringLobType = stringLobType;
		this.dialectMatcher = dialectMatcher;
		this.inIdsQueryCreators = inIdsQueryCreators;
		this.nativeInsertIdentityCreator = nativeInsertIdentityCreator;
	}
	
	/**
	 * Linear search over values() in declaration order, returning the first constant whose
	 * predicate accepts the dialect, e.g. a MariaDBDialect stops at MARIA_DB before MYSQL is
	 * tried.
	 */
	static DatabaseType of(Dialect dialect) {
		for (DatabaseType databaseType : values()) {
			if (databaseType.getDialectMatcher().isMatch(dialect)) {
				return databaseType;
			}
		}
		// Reached when no predicate matches, including for a null dialect, since instanceof is
		// false for null and UNKNOWN's predicate is always false.
		return UNKNOWN;
	}

	// -----------------------------------------------------------
	
	/**
	 * Return true if table name and column name in Upper Case
	 * @return
	 */
	public boolean isUpperCaseTable() {
		return upperCaseTable;
	}
	
	/**
	 * Return the Type used for string LOB values
	 * @return
	 */
	public Type getStringLobType() {
		return stringLobType;
	}
	
	/**
	 * Return Dialect matcher
	 * @return
	 */
	public DialectMatcher getDialectMatcher() {
		return dialectMatcher;
	}
	
	/**
	 * Return list of IN IDs Query Creator
	 * @return
	 */
	public InIdsQueryCreators getInIdsQueryCreators() {
		return inIdsQueryCreators;
	}
	
	/**
	 * Return NativeInsertIdentityCreator
	 * @return
	 */
	public NativeInsertIdentityCreator getNativeInsertIdentityCreator() {
		return nativeInsertIdentityCreator;
	}
	
	// -----------------------------------------------------------
	
	private static interface DialectMatcher {		
		/**
		 * Return true if dialect is match
		 * @param dialect
		 * @return
		 */
		boolean isMatch(Dialect dialect);
	}
	
	/**
	 * IN IDs query creator
	 */
	static interface InIdsQueryCreator {
		
		/**
		 * Create IN IDs query
		 * @param entityInfo
		 * @return
		 */
		public InIdsQuery createInIdsQuery(EntityInfo entityInfo);
		
	}
	
	/**
	 * NativeInsertIdentity creator
	 */
	static interface NativeInsertIdentityCreator {
		
		/**
		 * Create NativeInsertIdentity
		 * @param entityInfo
		 * @return
		 */
		public NativeInsertIdentity createNativeInsertIdentity(EntityInfo entityInfo);
		
	}
	
	/**
	 * IN IDs query creators
	 */
	static class InIdsQueryCreators {
		
		/**
		 * Entity and native creators sit in two parallel maps keyed by the same EntityIdType; put
		 * writes both so they always hold the same keys.
		 */
		private Map<EntityIdType, InIdsQueryCreator> entityCreators = new LinkedHashMap<>();
		private Map<EntityIdType, InIdsQueryCreator> nativeCreators = new LinkedHashMap<>();
		
		/**
		 * Registers both creators for one id type and returns this so the constants can chain
		 * calls; a repeated id type replaces the earlier pair.
		 */
		private InIdsQueryCreators put(EntityIdType entityIdType, InIdsQueryCreator entityCreator, InIdsQueryCreator nativeCreator) {
			entityCreators.put(entityIdType, entityCreator);
			nativeCreators.put(entityIdType, nativeCreator);
			return this;
		}
		
		/**
		 * Get for EntityInIdsQuery
		 * @return
		 */
		protected InIdsQueryCreator getEntityInIdsQueryCreator(EntityIdType entityIdType) {
			// Returns null for an id type that was never registered; every constant in this enum
			// registers NONE, STANDARD, EMBEDDED and COMPOSITE.
			return entityCreators.get(entityIdType);
		}
		
		/**
		 * Get for NativeInIdsQuery
		 * @return
		 */
		protected InIdsQueryCreator getNativeInIdsQueryCreator(EntityIdType entityIdType) {
			// Looks up the native creator in the same way; same null rule as the entity lookup
			// above.
			return nativeCreators.get(entityIdType);
		}
		
	}
	
}
