/*
 * Static Hibernate and JDBC helpers that inspect and build a database schema from mapped metadata.
 * They translate HQL to SQL, list catalogs, check whether a mapped table exists, create it with
 * its indexes in one transaction, and look up mapped tables and columns by name. The existence
 * check and the creation each get their own connection or session from the integrator and release
 * it before returning. createTable calls isTableExist first, so it issues DDL only when that
 * lookup finds nothing.
 */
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

import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Session;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.hql.internal.ast.ASTQueryTranslatorFactory;
import org.hibernate.hql.spi.QueryTranslator;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.NativeQuery;

final class EntityHelper2 {
	
	private EntityHelper2() 
	{}
	
	/**
	 * Swallows close failures so that cleanup in a finally block does not mask the exception that
	 * caused it.
	 */
	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception ex) {
				BeanUtil.nothing();
			}
		}
	}
	
	/**
	 * Compiles the HQL with no parameters and no enabled filters, then returns the generated SQL;
	 * the session must be a SessionImplementor or the cast throws.
	 */
	public static String hqlToSql(Session session, String hql) {
		ASTQueryTranslatorFactory queryTranslatorFactory = new ASTQueryTranslatorFactory();
		SessionImplementor hibernateSession = (SessionImplementor) session;
		QueryTranslator queryTranslator = queryTranslatorFactory.createQueryTranslator(
		    "",
		    hql,
		    Collections.emptyMap(),
		    hibernateSession.getFactory(),
		    null
		);
		queryTranslator.compile(Collections.emptyMap(), false);
		        
		return queryTranslator.getSQLString();
	}
	
	/**
	 * Reverse natural order puts a longer name before its prefix, for example "app2" before "app",
	 * so a URL containing "/app2" is not matched by "/app" first.
	 */
	private static final Comparator<String> SORT_CATALOG = (o1, o2) -> o2.compareTo(o1);
	
	public static List<String> getCatalogs(DatabaseMetaData dbMetaData) throws SQLException {
		List<String> catalogs = new ArrayList<String>();
		try (ResultSet rs = dbMetaData.getCatalogs()) {
			while ( rs.next() ) {
				catalogs.add(rs.getString(1));
			}
		}
		Collections.sort(catalogs, SORT_CATALOG);
		return catalogs;
	}
	
	public static boolean isTableExist(EntityIntegrator integrator, Table table) {
		Connection connection = null;
		try {
		    connection = integrator.getConnection();
		    DatabaseMetaData  dbMetaData = connection.getMetaData();
		    String url = dbMetaData.getURL();
		    // Takes the first catalog whose name follows "databaseName=" or "/" in the connection
		    // URL, falling back to the table's mapped catalog.
		    List<String> catalogs = getCatalogs(dbMetaData);
		    String catalog = null, cat = null;
		    for (int i = 0; i < catalogs.size(); i++) {
				cat = catalogs.get(i);
				if (url.indexOf("databaseName=" + cat) != -1 || url.indexOf("/" + cat) != -1) {
					catalog = cat;
					break;
				} 
			}	
		    if (catalog == null) {
		    	catalog = table.getCatalog();
		    }
		    ResultSet rs = dbMetaData.getTables(
		    	catalog, 
		    	table.getSchema(), 
		        table.getName(), 
		        new String[] { "TABLE" }
		    );
		    // True when at least one object of type TABLE matches the catalog, schema and name.
		    boolean result = rs.next();
		    rs.close();
		    return result;
		} catch(Exception ex) {
			throw BeanUtil.exception(ex);
		} finally {
			close(connection);
		}
	}
	
	public static boolean createTable(EntityIntegrator integrator, Table table) {
		int num = 0;
		// If the table already exists, nothing runs, num stays 0 and false is returned.
		boolean isTableExist = isTableExist(integrator, table);
		if (!isTableExist) {
			Dialect dialect = integrator.getSessionFactory().getJdbcServices().getDialect();
			
			
			Session session = null;
			try {
				String sql1 = table.sqlCreateString(dialect, integrator.getMetadata(), table.getCatalog(), table.getSchema());
				session = integrator.getSessionFactory().openSession();
				session.beginTransaction();
				
				NativeQuery<?> query = session.createNativeQuery(sql1);
				// The method's result depends only on this update count being nonzero.
				num = query.executeUpdate();
				
				// Indexes are created in the same transaction as the table, after it.
				Iterator<Index> iter = table.getIndexIterator();
				while (iter.hasNext()) {
					String sql2 = iter.next().sqlCreateString(dialect, integrator.getMetadata(), table.getCatalog(), table.getSchema());
					session.createNativeQuery(sql2).executeUpdate();
				}
				
				EntityHelper.commit(session);
			} catch (Exception ex) {
				// Any failure, including one during index creation, rolls back the transaction and
				// is rethrown.
				EntityHelper.rollback(session);
				throw ex;
			} finally {
				EntityHelper.close(session);
			}
		}
		return num != 0;
	}

	/**
	 * Searches only the default namespace and returns null when no table name matches.
	 */
	public static Table findTable(EntityIntegrator integrator, String name) {
		Database database = integrator.getMetadata().getDatabase();
		Namespace namespace = database.getDefaultNamespace();
		Identifier identifier = database.toIdentifier(name);
		for (Table table : namespace.getTables()) {
			if (table.getNameIdentifier().equals(identifier)) {
				return table;
			}
		}
		return null;
	}
	
	
	public static Column findColumn(Table table,  String name) {
		// Tries the unquoted identifier first, then the quoted form.
		Column column = table.getColumn(Identifier.toIdentifier(name));
		if (column == null) {
			column = table.getColumn(Identifier.toIdentifier(name, true));
		}
		return column;
	}
	
}
