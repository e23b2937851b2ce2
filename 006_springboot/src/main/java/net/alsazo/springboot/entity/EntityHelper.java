/*
 * Static entry point for entity work. It covers lazy-field loading handed to EntityHelper0,
 * null-tolerant commit, rollback and close helpers, schema checks and table creation over JDBC
 * metadata, audit stamping, and Hibernate query and persistence wrappers, most routed through
 * DepreHelper. createTable shows the usual flow. isTableExist asks the database through a fresh
 * integrator connection. DepreHelper then builds the DDL, which runs in one session transaction
 * that is committed, rolled back on failure, and always closed. Rollback and close swallow their
 * own failures, so cleanup in catch and finally blocks does not replace the first error.
 */
package net.alsazo.springboot.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.CriteriaDelete;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.CriteriaUpdate;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.support.CompareDtoAndEnt;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.query.sqm.internal.QuerySqmImpl;
import org.hibernate.query.sqm.tree.select.SqmSelectStatement;
import org.hibernate.sql.ast.tree.select.SelectStatement;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;

/**
 * 
 * <i>Entity</i> helper
 *
 */
public final class EntityHelper {
		
	private EntityHelper() {
	}

	
	// ====================================================================================================
	// ###################################################################################################
	// LAZY FIELDS
	// ###################################################################################################
	// ====================================================================================================
	
	public static void loadLazy(Object entity, EntityInfo entityInfo, Collection<String> tobeLoadFields) {
	    // Passes null for selectedFields, so only the requested fields are loaded, with no
	    // selection restriction.
	    loadLazy(entity, entityInfo, tobeLoadFields, null);
	}
	
	public static void loadLazy(Object entity, EntityInfo entityInfo, Collection<String> loadFields, Collection<String> selectedFields) {
		// Any exception from EntityHelper0 is rethrown as whatever ErrorHelper.exception builds.
		// That must be unchecked, since this method declares no throws clause.
		try {
		    EntityHelper0.loadLazy(entity, entityInfo, loadFields, selectedFields);
		} catch (Exception e) {
		    throw ErrorHelper.exception(e);
		}
	}
	
	public static FieldInfo getFieldInfo(EntityInfo entityInfo, String anyFieldName) {
		return EntityHelper0.getFieldInfo(entityInfo, anyFieldName);
	}
	
	public static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, Collection<String> value) {
	    return EntityHelper0.getFieldValue(entityInfo, anyFieldName, value);
	}
	
	public static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String value) {
        return EntityHelper0.getFieldValue(entityInfo, anyFieldName, value);
    }
			
	
	// ====================================================================================================
	// ###################################################################################################
	// COMMON
	// ###################################################################################################
	// ====================================================================================================
	
	public static void commit(Session session) {
		// A null session is ignored, so a caller can run this even when opening the session
		// failed.
		if (session != null) {
			commit(session.getTransaction());
		}
	}
	
	public static void commit(StatelessSession session) {
		if (session != null) {
			commit(session.getTransaction());
		}
	}
	
	/**
	 * Failures are rethrown through ErrorHelper, except IllegalStateException, which JPA raises
	 * when the transaction is not active; that one is silently ignored. Nothing is rolled back
	 * here, so callers still need rollback on failure.
	 */
	public static void commit(Transaction transaction) {
		if (transaction != null) {
			try {
				transaction.commit();
			} catch (Exception e) {
			    if (!ObjectHelper.isInstance(IllegalStateException.class, e)) {
			        throw ErrorHelper.exception(e);			        
			    }
			}			
		}
	}
	
	public static void rollback(Session session) {
		if (session != null) {
			rollback(session.getTransaction());
		}
	}
	
	public static void rollback(StatelessSession session) {
		if (session != null) {
			rollback(session.getTransaction());
		}
	}
	
	public static void rollback(Transaction transaction) {
		if (transaction != null) {
			try {
				// Every rollback failure is discarded, so a caller's catch block, like the one in
				// createTable, rethrows its own exception and not this one.
				transaction.rollback();
			} catch (Exception e) {								
			}			
		}
	}
	
	public static void close(Session session) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {								
			}
		}
	}
	
	public static void close(StatelessSession session) {
		if (session != null) {
			try {
				session.close();
			} catch (Exception e) {								
            }
		}
	}
	
	public static void close(Connection connection) {
		if(connection != null) {
			try { connection.close(); }
			catch(Exception ign) {}
		}
	}
	
	
	/**
	 * Reads the first column of each catalog row, then sorts the names in descending order. Any
	 * name then comes before every shorter name that is its prefix: [shop, shop_test] becomes
	 * [shop_test, shop]. No rows give an empty list.
	 */
	public static List<String> getCatalogs(DatabaseMetaData dbMetaData) throws SQLException {
		List<String> catalogs = new ArrayList<>();
		try (ResultSet rs = dbMetaData.getCatalogs()) {
			while (rs.next()) {
				catalogs.add(rs.getString(1));
			}
		}
		Collections.sort(catalogs, SORT_CATALOG);
		return catalogs;
	}
	
	/**
	 * Searches only the metadata's default namespace. The name becomes an Identifier through the
	 * database's naming rules, so quoting is handled like mapped tables. Returns null when nothing
	 * matches.
	 */
	public static Table findTable(EntityIntegrator integrator, String name) {
		Database database = integrator.getMetadata().getDatabase();
		Namespace namespace = database.getDefaultNamespace();
		Identifier identifier = database.toIdentifier(name);
		for(Table table : namespace.getTables()) {
			if(table.getNameIdentifier().equals(identifier)) {
				return table;
			}
		}
		return null;
	}
	
	public static Column findColumn(Table table, String name) {
		// Tries the plain identifier first, then the quoted form, so a column mapped with quotes
		// is still found by its bare name.
		Column column = table.getColumn(Identifier.toIdentifier(name));
		if(column == null) {
			column = table.getColumn(Identifier.toIdentifier(name, true));
		}
		return column;
	}
		
	/**
	 * Does nothing when isTableExist finds the table; names are upper-cased for that check if the
	 * database type asks for it. Otherwise CREATE TABLE and every index statement run in one
	 * transaction. Any failure rolls them all back and is rethrown, and the session is closed in
	 * every case. Returns true only when the CREATE TABLE update count is non-zero, so an existing
	 * table gives false.
	 */
	public static boolean createTable(EntityIntegrator integrator, Table table, boolean isIdentityPk) {
		int num = 0;
		DatabaseType databaseType = integrator.getDatabaseType();
		boolean isTableExist = isTableExist(integrator, table, databaseType.isUpperCaseTable());		
		if(!isTableExist) {
			Session session = null;
			try {
				String sql = DepreHelper.sqlCreateTable(integrator, table, isIdentityPk);
				session = integrator.getSessionFactory().openSession();
				session.beginTransaction();
				
				num = EntityNative.queryOf(session, sql).executeUpdate();
				
				Iterator<Index> iter = DepreHelper.getIndexIterator(table);
				while(iter.hasNext()) {
					sql = DepreHelper.sqlCreateIndex(integrator, iter.next());
					EntityNative.queryOf(session, sql).executeUpdate();
				}
				EntityHelper.commit(session);
			} catch(Exception e) {
				EntityHelper.rollback(session);
				throw e;
			} finally {
				EntityHelper.close(session);
			}
		}
		return num != 0;
	}
		
	/**
	 * Prefixes the field with the alias and a dot: alias e and field name give e.name, while a
	 * null or empty alias gives just name.
	 */
	public static String aliasField(String alias, String field) {
		return (alias != null && !alias.isEmpty() ? alias + "." : "") + field;
	}
	
	/**
	 * Objects that are not EntityAudit are left untouched. An insert sets the created and updated
	 * pairs with the same auditor and one shared timestamp, so a new row starts with createdOn
	 * equal to updatedOn. An update changes only the updated pair and keeps the creation data.
	 */
	public static void setAudit(Object object, boolean isUpdate) {
		if (ObjectHelper.isInstance(EntityAudit.class, object)) {
			EntityAudit entity = (EntityAudit) object;
			AuditInfo info = AuditInfo.fromContext();			
			Long now = TimeHelper.currentEpochMillis();
			if (isUpdate) {
				entity.setUpdatedBy(info.getAuditor());
				entity.setUpdatedOn(now);
			} else {
				entity.setCreatedBy(info.getAuditor());
				entity.setCreatedOn(now);
				entity.setUpdatedBy(info.getAuditor());
				entity.setUpdatedOn(now);
			}
		}
	}
	
	/**
	 * Null ids give an empty string, so the caller's query gets no IN clause. Otherwise the
	 * entity's standard definition builds the clause from ids, alias, the shared parameter list
	 * and startIndex.
	 */
	public static String generateInIdsQuery(List<Object> ids, EntityInfo entityInfo, String alias, List<Object> parameters, Integer startIndex) {
	    return ids != null ? 
            entityInfo.getStandardDefinition()
                .getInIdsQuery()
                .getInIdsQuery(ids, alias, parameters, startIndex)	                
            :
            "";                
    }
		
	
	// ====================================================================================================
    // ###################################################################################################
	// GENERAL HIBERNATE API
	// ###################################################################################################
	// ====================================================================================================
	
	public static <T> Query<T> createQuery(Session session, String hql) {
        return DepreHelper.createQuery(session, hql);
    }
    
    public static <T> Query<T> createQuery(Session session, String hql, Class<T> resultClass) {
        return session.createQuery(hql, resultClass);
    }
    
    public static Query createQuery(Session session, CriteriaUpdate updateQuery) {
        return DepreHelper.createQuery(session, updateQuery);
    }
    
    public static Query createQuery(Session session, CriteriaDelete deleteQuery) {
        return DepreHelper.createQuery(session, deleteQuery);
    }
	
    public static <T> Query<T> createQuery(Session session, CriteriaQuery<T> criteriaQuery) {
        return session.createQuery(criteriaQuery);
    }
    
	public static NativeQuery createNativeQuery(Session session, String sql) {
	    return (NativeQuery) DepreHelper.createNativeQuery(session, sql);
	}
	
	public static NativeQuery createNativeQuery(Session session, String sql, String resultSetMappingName) {
        return DepreHelper.createNativeQuery(session, sql, resultSetMappingName);
    }
    
	public static <R> NativeQuery<R> createNativeQuery(Session session, String sql, Class<R> resultClass) {
        return session.createNativeQuery(sql, resultClass);
    }
	
	
	public static <T> T get(Session session, Class<T> entityType, Object id) {
	    return DepreHelper.get(session, entityType, id);
	}
	
	static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode) {
        return DepreHelper.get(session, entityType, id, lockMode);
    }
	
	public static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode, Map<String,Object> properties) {
        return DepreHelper.get(session, entityType, id, lockMode, properties);
    }
	
	/**
	 * A timeoutMillis of zero or less gives a plain locked find with no timeout hint.
	 */
	public static <T> T get(Session session, Class<T> entityType, Object id, LockModeType lockMode, int timeoutMillis) {
	    return DepreHelper.get(session, entityType, id, lockMode, timeoutMillis);
	}
		
	public static <T> T save(Session session, T object) {
	    DepreHelper.save(session, object);
	    return object;
	}
	
	public static <T> T update(Session session, T object) {
	    DepreHelper.update(session, object);
	    return object;
	}
	
	public static <T> T saveOrUpdate(Session session, T object) {
	    DepreHelper.saveOrUpdate(session, object);
	    return object;
	}
		
	public static <T> T delete(Session session, T object) {
	    DepreHelper.delete(session, object);
	    return object;
	}
	
	// ====================================================================================================
    // ###################################################################################################
    // VALIDATOR
    // ###################################################################################################
    // ====================================================================================================
	
	public static void compareDtoAndEntity(Class<?> dtoClass, TrxManagerInfo trxManagerInfo, Class<?> entClass) {
        // Checks that the entity class is registered in the given TrxManager, with a message that
        // names both, before CompareDtoAndEnt compares the DTO with the entity.
        ErrorHelper.throwNull(trxManagerInfo.getEntityInfo(entClass), () -> StringHelper.format("Entity class '{}' not found in TrxManager: {}", entClass.getName(), trxManagerInfo.getName()));        
        CompareDtoAndEnt.check(dtoClass, entClass);
    }
	
	/**
	 * Turns HQL into the SQL the dialect would run, in two translations. The query's SQM tree
	 * becomes a SQL AST through the query engine's select translator, and the dialect's SQL AST
	 * translator renders that AST to text. NO_BINDINGS leaves parameters as placeholders. Only
	 * select statements work, since the SQM statement is cast to SqmSelectStatement, and the
	 * session must be a SessionImplementor.
	 */
	protected static String hqlToSql(Session session, String hql) {
		SessionImplementor hibernateSession = (SessionImplementor)session;
		SessionFactoryImplementor factory = hibernateSession.getFactory();
		QuerySqmImpl<?> query = (QuerySqmImpl<?>) hibernateSession.createQuery(hql);
		SelectStatement statement = factory.getQueryEngine().getSqmTranslatorFactory().createSelectTranslator(
			(SqmSelectStatement<?>) query.getSqmStatement(), 
			query.getQueryOptions(), 
			query.getDomainParameterXref(), 
			query.getParameterBindings(), 
			query.getLoadQueryInfluencers(), 
			factory, 
			false
		).translate().getSqlAst();
		return factory.getJdbcServices().getDialect().getSqlAstTranslatorFactory().buildSelectTranslator(factory, statement)
			.translate(JdbcParameterBindings.NO_BINDINGS, query.getQueryOptions()).getSqlString();
	}
	
	/**
	 * Reverse natural order. getCatalogs relies on it so that isTableExist tries longer catalog
	 * names before their prefixes.
	 */
	private static final Comparator<String> SORT_CATALOG = (o1, o2) -> {
		return o2.compareTo(o1);
	};
	
	/**
	 * Picks the catalog by looking for databaseName=<cat> or /<cat> in the JDBC URL and taking the
	 * first hit in descending order. With catalogs shop and shop_test and a URL ending in
	 * /shop_test, shop_test is tested first and wins, although shop would also match. With no hit,
	 * the table's own catalog is used. Returns true when getTables yields at least one TABLE row.
	 * The connection is closed in every case.
	 */
	static boolean isTableExist(EntityIntegrator integrator, Table table, boolean isUpperCase) {
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			DatabaseMetaData dbMetaData = connection.getMetaData();
			String url = dbMetaData.getURL();
			
			List<String> catalogs = getCatalogs(dbMetaData);
			String catalog = null;
			for (String cat : catalogs) {
				if (url.indexOf("databaseName=" + cat) != -1 || url.indexOf("/" + cat) != -1) {
					catalog = cat;
					break;
				}
			}
			if(catalog == null) {
				catalog = table.getCatalog();
			}
			
			String schema = table.getSchema();
			String name = table.getName();
			
			// When isUpperCase is set, catalog, schema and name are upper-cased before the
			// metadata lookup. A null catalog or schema stays null, which JDBC treats as no filter
			// on that part.
			if (isUpperCase) {
				catalog = (catalog != null ? catalog.toUpperCase() : null);
				schema = (schema != null ? schema.toUpperCase() : null);
				name = name.toUpperCase();
			}

			ResultSet rs = dbMetaData.getTables(catalog, schema, name, new String[] { "TABLE" });

			boolean result = rs.next();
			rs.close();
			return result;
		} catch(Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			close(connection);
		}
	}
	
	/**
	 * Looks the column up under the connection's current catalog, with the database user name as
	 * the schema, and takes the first matching row. Returns its COLUMN_DEF value, or an empty
	 * string when there is no row or no default, so the result is never null.
	 */
	static String getColumDefaultValue(EntityIntegrator integrator, Table table, Column column, boolean isUpperCase) {
		Connection connection = null;
		try {
			String tableName = table.getName();
			String columnName = column.getName();
			if (isUpperCase) {
				tableName = tableName.toUpperCase();
				columnName = columnName.toUpperCase();
			}
			connection = integrator.getConnection();
			DatabaseMetaData dbMetaData = connection.getMetaData();
			ResultSet rs = dbMetaData.getColumns(connection.getCatalog(), dbMetaData.getUserName(), tableName, columnName);
			String defaultValue = null;
			if (rs.next()) {
				defaultValue = rs.getString("COLUMN_DEF");
				// Reads the value a second time by the lower-case label. If that is also null, the
				// empty string is returned.
				if (defaultValue == null) {
					defaultValue = rs.getString("column_def");
				}
			}
			rs.close();
			return (defaultValue != null ? defaultValue : "");
		} catch(Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			close(connection);
		}
	}
	
}
