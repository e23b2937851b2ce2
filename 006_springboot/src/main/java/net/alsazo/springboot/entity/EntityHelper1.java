package net.alsazo.springboot.entity;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import net.alsazo.springboot.helper.ErrorHelper;

import org.hibernate.Session;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.sqm.internal.QuerySqmImpl;
import org.hibernate.query.sqm.tree.select.SqmSelectStatement;
import org.hibernate.sql.ast.tree.select.SelectStatement;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;

/**
 * JDBC metadata and DDL helpers. Every method that opens a connection closes it in finally.
 */
final class EntityHelper1 {
	
	private EntityHelper1() {}
	
	/**
	 * Close errors are ignored so they cannot replace the exception already being thrown.
	 */
	static void close(Connection connection) {
		if(connection != null) {
			try { connection.close(); }
			catch(Exception ign) {}
		}
	}
	
	/**
	 * Translates HQL to SQL with no query parameters or filters. The session must be a
	 * SessionImplementor.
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
	 * Descending order puts "shop_test" ahead of "shop". The URL substring match below then
	 * prefers the longer, more specific catalog name.
	 */
	private static final Comparator<String> SORT_CATALOG = (o1, o2) -> {
		return o2.compareTo(o1);
	};
	
	static List<String> getCatalogs(DatabaseMetaData dbMetaData) throws SQLException {
		List<String> catalogs = new ArrayList<>();
		try (ResultSet rs = dbMetaData.getCatalogs()) {
			while (rs.next()) {
				catalogs.add(rs.getString(1));
			}
		}
		Collections.sort(catalogs, SORT_CATALOG);
		return catalogs;
	}
	
	static boolean isTableExist(EntityIntegrator integrator, Table table, boolean isUpperCase) {
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			DatabaseMetaData dbMetaData = connection.getMetaData();
			String url = dbMetaData.getURL();
			
			List<String> catalogs = getCatalogs(dbMetaData);
			String catalog = null;
			for (String cat : catalogs) {
				// The catalog is inferred from the JDBC URL by "databaseName=<cat>" or "/<cat>",
				// taking the first match. Without a match, the table's own catalog is used.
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
			
			// For databases that store unquoted identifiers in upper case.
			if (isUpperCase) {
				catalog = (catalog != null ? catalog.toUpperCase() : null);
				schema = (schema != null ? schema.toUpperCase() : null);
				name = name.toUpperCase();
			}

			// Only the "TABLE" type is matched, so a view of the same name does not count.
			ResultSet rs = dbMetaData.getTables(catalog, schema, name, new String[] { "TABLE" });

			boolean result = rs.next();
			rs.close();
			return result;
		} catch(Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper1.close(connection);
		}
	}
	
	/**
	 * Looks the column up under the connection's user name as schema. Returns "" when the column
	 * is missing or has no default. The lowercase label is tried only when the first read gives
	 * null.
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
				if (defaultValue == null) {
					defaultValue = rs.getString("column_def");
				}
			}
			rs.close();
			return (defaultValue != null ? defaultValue : "");
		} catch(Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper1.close(connection);
		}
	}
	
	/**
	 * Runs nothing if the table already exists. Otherwise CREATE TABLE and all its indexes run in
	 * one transaction. Returns true only when CREATE reports a non-zero count, and JDBC reports 0
	 * for DDL, so false does not mean nothing was created.
	 */
	protected static boolean createTable(EntityIntegrator integrator, Table table, boolean isIdentityPk) {
		int num = 0;
		DatabaseType databaseType = integrator.getDatabaseType();
		boolean isTableExist = EntityHelper1.isTableExist(integrator, table, databaseType.isUpperCaseTable());		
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
	 * Searches only the default namespace, comparing Identifier objects. Returns null if no table
	 * matches.
	 */
	static Table findTable(EntityIntegrator integrator, String name) {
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
	
	/**
	 * The unquoted identifier is tried first, then the quoted one.
	 */
	static Column findColumn(Table table, String name) {
		Column column = table.getColumn(Identifier.toIdentifier(name));
		if(column == null) {
			column = table.getColumn(Identifier.toIdentifier(name, true));
		}
		return column;
	}
	
}
