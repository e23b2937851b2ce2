/*
 * Stores audit records for any audited object in one shared table and reads them back with native
 * SQL. createTableAccessible finds the table in the Hibernate metadata, or registers a new one
 * with fixed columns. It fills the TableAccessible with the table and a map from field name to
 * ColumnAccessible. save, list and bytes then rely on that table and map. Each of those opens its
 * own session and closes it in a finally block. Filters and sort fields from an AuditRequest are
 * checked against the column map before any SQL is built from them.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.alsazo.springboot.audit.AuditHelper.ALength;
import net.alsazo.springboot.audit.AuditHelper.ATable;
import net.alsazo.springboot.audit.AuditHelper.ColumnAccessible;
import net.alsazo.springboot.audit.AuditHelper.TableAccessible;
import net.alsazo.springboot.audit.AuditHelper.Where;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Condition.QueryParameters;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.generator.OdtIdGenerator;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
final class SingleTableHelper {

	private SingleTableHelper() {}
	
	/**
	 * Builds the table name from prefix, identifier and suffix: prefix "aud_", identifier "log"
	 * and an empty suffix give "aud_log". If the default namespace already has that table, its
	 * columns are read back; otherwise a new table is defined with the lengths from tlength.
	 */
	static TableAccessible createTableAccessible(EntityIntegrator auditIntegrator, String auditIdentifier, ATable ttable, ALength tlength) throws Exception {
		TableAccessible tableAccessible = new TableAccessible();
		// Audit table name
		String tblname = ttable.getPrefix() + auditIdentifier + ttable.getSuffix();
		Database database		= auditIntegrator.getMetadata().getDatabase();
		Namespace namespace		= database.getDefaultNamespace();
		Identifier identifier	= database.toIdentifier(tblname);
		// locateTable only tells whether the table exists; the loop below finds the same table
		// again by its name identifier and stops at the first match.
		Table existing			= (Table)namespace.locateTable(identifier);
		if (existing != null) {
			// check existing table
			for (Table table : namespace.getTables()) {
				if (table.getNameIdentifier().equals(identifier)) {
					createColumnAccessible(tableAccessible, table);
					break;
				}
			}
		} else {
			// create new table
			createColumnAccessible(auditIntegrator, tableAccessible, namespace, identifier, tlength);
		}
		return tableAccessible;
	}
	
	@SuppressWarnings("deprecation")
	private static void createColumnAccessible(EntityIntegrator integrator, TableAccessible tableAccessible, Namespace namespace, Identifier identifier, ALength tlength) throws Exception {
		Map<String, ColumnAccessible> columns = new LinkedHashMap<>();
		Table table = namespace.createTable(identifier, new Function<Identifier, Table>() {
			@Override
			public Table apply(Identifier physicalTableName) {
				return new Table("orm", namespace, physicalTableName, false);
			}
		});
		
		MetadataBuildingContext mbc = integrator.getMetadataBuildingContext();
		
		// column : id
		Column id = AuditHelper.createColumn(
			mbc, 
			table,
			String.class,
			AuditHelper.STRING_TYPE, 
			"id",
			tlength.getId(), 
			false, 
			true
		);
		table.addColumn(id);
		columns.put("id", ColumnAccessible.of(id, String.class, null, null));
		
		// column : type
		Column type = AuditHelper.createColumn(
			mbc,
			table,
			String.class,
			AuditHelper.STRING_TYPE, 
			"type",
			tlength.getType(), 
			false
		);
		table.addColumn(type);
		columns.put("type", ColumnAccessible.of(type, String.class, null, null));
		
		// column : action
		Column action = AuditHelper.createColumn(
			mbc,
			table,
			String.class,
			AuditHelper.STRING_TYPE, 
			"action",
			tlength.getAction(), 
			false
		);
		table.addColumn(action);
		columns.put("action", ColumnAccessible.of(action, String.class, null, null));
				
		// column : replica
		Column replica = AuditHelper.createColumn(
			mbc, 
			table,
			Integer.class,
			AuditHelper.INTEGER_TYPE,
			"replica", 
			true
		);
		table.addColumn(replica);
		columns.put("replica", ColumnAccessible.of(replica, Integer.class, null, null));
				
		// column : auditor
		Column auditor = AuditHelper.createColumn(
			mbc, 
			table,
			String.class,
			AuditHelper.STRING_TYPE,
			"auditor", 
			tlength.getAuditor(),
			true
		);
		table.addColumn(auditor);
		columns.put("auditor", ColumnAccessible.of(auditor, String.class, null, null));
		
		// column : info
		Column info = AuditHelper.createColumn(
			mbc, 
			table,
			String.class,
			AuditHelper.STRING_TYPE,
			"info",
			tlength.getInfo(), 
			true
		);
		table.addColumn(info);
		columns.put("info", ColumnAccessible.of(info, String.class, null, null));
		
		// column : content
		Column content = AuditHelper.createColumn(
			mbc,
			table,
			String.class,
			AuditHelper.TEXT_TYPE,
			"content", 
			true
		);
		table.addColumn(content);
		columns.put("content", ColumnAccessible.of(content, String.class, null, null));

		// column : bytes
		Column bytes = AuditHelper.createColumn(
			mbc,
			table,
			byte[].class, 
			AuditHelper.BYTES_TYPE,
			"bytes", 
			true
		);
		table.addColumn(bytes);
		columns.put("bytes", ColumnAccessible.of(bytes, byte[].class, null, null));
		
		// column : entry
		Column entry = AuditHelper.createColumn(
			mbc, 
			table,
			Long.class,
			AuditHelper.LONG_TYPE, 
			"entry",
			false
		);
		table.addColumn(entry);
		columns.put("entry", ColumnAccessible.of(entry, Long.class, null, null));
		
		// primary key
		PrimaryKey primaryKey = new PrimaryKey(table);
		primaryKey.addColumn(id);
		table.setPrimaryKey(primaryKey);
				
		tableAccessible.setTable(table);
		tableAccessible.setColumnAccessibles(columns);
	}

	/**
	 * For an existing table, adds to the map already held by tableAccessible, so that map must be
	 * non-null here. Each column's Java type comes from its Hibernate type's returned class. The
	 * keys are whatever column names the metadata holds.
	 */
	private static void createColumnAccessible(TableAccessible tableAccessible, Table table) {
		Map<String, ColumnAccessible> columns = tableAccessible.getColumnAccessibles();
		for (Column column : table.getColumns()) {
			columns.put(column.getName(), ColumnAccessible.of(column, column.getValue().getType().getReturnedClass(), null, null));
		}
		tableAccessible.setTable(table);
	}
	
	/**
	 * Writes one audit row in its own session and transaction; on any exception it rolls back and
	 * rethrows through FrameworkUtil.exception. Placeholders 1 to 9 follow the column list in the
	 * insert statement. type falls back to the object's class name, a null action becomes an empty
	 * string, and entry is the current epoch millis.
	 */
	static void save(TableAccessible tableAccessible, AuditInfo auditInfo, String action, Object object) {
		Session session = null;
		try {
			// object must be non-null: getClass is called here, so a null object fails at once and
			// goes through the same catch path.
			Integer replica = auditInfo.getReplica(object.getClass());
			String id = OdtIdGenerator.createId("AUD");
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			session.beginTransaction();
			Query<?> query = EntityNative.queryOf(session,
				"insert into " + tableAccessible.getTable().getQualifiedTableName().render() + " (id, type, action, replica, auditor, info, entry, content, bytes) values (?,?,?,?,?,?,?,?,?)"
			).setParameter(1, id, AuditHelper.STRING_TYPE.getBindableJavaType())
			 .setParameter(2, auditInfo.getType() != null ? auditInfo.getType() : object.getClass().getName(), AuditHelper.STRING_TYPE.getBindableJavaType())
			 .setParameter(3, action != null ? action : "", AuditHelper.STRING_TYPE.getBindableJavaType())
			 .setParameter(4, replica, AuditHelper.INTEGER_TYPE.getBindableJavaType())
			 .setParameter(5, auditInfo.getAuditor(), AuditHelper.STRING_TYPE.getBindableJavaType())
			 .setParameter(6, auditInfo.getInfo(), AuditHelper.STRING_TYPE.getBindableJavaType())
			 .setParameter(7, TimeUtil.currentEpochMillis(), AuditHelper.LONG_TYPE.getBindableJavaType());
			// A byte[] is stored as is in bytes with content null. Any other object is written as
			// JSON text into content with bytes null, so exactly one of the two columns is filled.
			if (object instanceof byte[]) {
				// nil content
				query	.setParameter(8, null, AuditHelper.TEXT_TYPE.getBindableJavaType())
						.setParameter(9, (byte[])object, AuditHelper.BYTES_TYPE.getBindableJavaType());
			} else {
				// nil bytes
				String content = AuditHelper.Mapper.nonull.writeAsString(object, 1);
				query	.setParameter(8, content, AuditHelper.TEXT_TYPE.getBindableJavaType())
						.setParameter(9, null, AuditHelper.BYTES_TYPE.getBindableJavaType());
			}
			query.executeUpdate();
			
			EntityHelper.commit(session);
		} catch (Exception e) {
			EntityHelper.rollback(session);
			throw FrameworkUtil.exception(e);
		} finally {
			EntityHelper.close(session);
		}	
	}

	@SuppressWarnings("unchecked")
	public static Page list(TableAccessible tableAccessible, AuditRequest auditRequest) {
		Page page = Page.empty();
		Page inPage = auditRequest.getPage();
		if (inPage != null) {
			if (inPage.getIndex() != null && inPage.getIndex().intValue() > 0) {
				page.setIndex(inPage.getIndex());
			}
			if (inPage.getSize() != null && inPage.getSize().intValue() > 0) {
				page.setSize(inPage.getSize());
			}
			if (inPage.getCount() != null) {
				page.setCount(inPage.getCount());
			}
		}
		String table	= tableAccessible.getTable().getQualifiedTableName().render();
		Where where		= where(tableAccessible, auditRequest);
		String orderBy	= orderBy(tableAccessible, auditRequest);
		List<?> items	= null;
		Session session	= null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			// count
			if (Boolean.TRUE.equals(page.getCount())) {
				Query<?> query = EntityNative.queryOf(
					session,
					"select count(1) from " + table  + " " + where.getQuery(),
					where.getParameters()
				);
				// Goes through the string form so any numeric type the driver returns for count(1)
				// becomes a Long.
				Long records = Long.valueOf(""+query.getSingleResult());
				page.setRecords(records);
				if (records == 0l) {
					return page;
				}
			}
			// data
			items = EntityNative.queryOf(
				session, 
				"select id, type, action, replica, auditor, info, entry, content from " + table + " " + where.getQuery() + " " + orderBy, 
				where.getParameters(),
				(page.getIndex() - 1) * page.getSize(),
				page.getSize()
			)
			.getResultList();
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		} finally {
			EntityHelper.close(session);
		}
		if (items != null) {
			List<AuditObject> data = new ArrayList<>();
			// Takes rows from the front until the result list is empty, so the list is used up by
			// the mapping.
			while (!items.isEmpty()) {
				Object[] item = (Object[])items.remove(0);
				AuditObject object = new AuditObject();
				// i walks the select list in order (id, type, action, replica, auditor, info,
				// entry, content); adding a selected column means adding a read here at the same
				// position.
				int i = 0;
				object.setId((String)item[i++]);
				object.setType((String)item[i++]);
				object.setAction((String)item[i++]);
				Object v = item[i++];
				// replica and entry are parsed from their string form, so the result does not
				// depend on the numeric class the driver returns.
				object.setReplica(v != null ? Integer.valueOf(Integer.parseInt(""+v)) : null);
				object.setAuditor((String)item[i++]);
				object.setInfo((String)item[i++]);
				v = item[i++];
				object.setEntry(v != null ? Long.valueOf(""+v) : null);
				v = item[i++]; 
				v = v != null ? AuditHelper.Mapper.nonull.read(""+v, JsonNode.class) : null;
				object.setContent(v);
				data.add(object);
			}
			page.setData(data);
		}
		return page;
	}
	
	/**
	 * The fixed "where 1=1 " lets each filter fragment begin with its own AND/OR. With no filters,
	 * the clause is just that and matches every row.
	 */
	private static Where where(TableAccessible tableAccessible, AuditRequest auditRequest) {
		StringBuilder sql = new StringBuilder("where 1=1 ");
		List<Parameter> params = new ArrayList<>();
		List<Filter> filters = auditRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				filter(tableAccessible, filter, sql, params);
			}
		}
		Where where = new Where();
		where.setQuery(sql.toString());
		where.setParameters(params);
		return where;
	}
	
	/**
	 * The field must be non-empty and a key of the column map; otherwise Assert throws
	 * IllegalArgumentException before any SQL is built. The column name used in SQL comes from the
	 * map, not from the request.
	 */
	private static void filter(TableAccessible tableAccessible, Filter filter, StringBuilder sql, List<Parameter> parameters) {
		Assert.hasLength(filter.getField(), "Filter field is required");
		ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(filter.getField());
		Assert.notNull(columnAccessible, "Invalid filter field: " + filter.getField());
		
		String logic = " " + filter.getLogical().name();
		
		Condition condition = filter.getCondition();
		List<Object> lvals = new ArrayList<>();
		if (filter.getValues() != null) {
			// Values pass through the column converter only when the condition asks for
			// conversion; otherwise they are copied unchanged.
			if (condition.isConvert()) {
				for (Object fvalue : filter.getValues()) {
					Object value = columnAccessible.getConverter().convert(fvalue != null ? fvalue : null);
					lvals.add(value);
				}
			} else {
				for (Object svalue : filter.getValues()) {
					lvals.add(svalue);
				}
			}
		}
		
		// Passing the current parameter count as the start index keeps placeholder numbers running
		// across filters. If the first filter added two parameters, the second filter's numbering
		// starts after them.
		QueryParameters queryAndParameters = condition.getBuilder().build(
			true,
			logic,
			parameters.size(),
			columnAccessible.getColumn().getName(),
			lvals.toArray()
		);
		
		List<Object> qaParams = queryAndParameters.getParameters();
		if (qaParams != null) {
			// Each parameter gets the converter's Hibernate type, or a null type when the column
			// has no converter.
			Type htype = columnAccessible.getConverter() != null ? columnAccessible.getConverter().getHibernateType() : null;
			for (Object qap : qaParams) {
				parameters.add(Parameter.of(htype, qap));
			}
		}
		
		sql.append(queryAndParameters.getQuery());
	}
	
	/**
	 * Trims each entry and skips null or blank ones; a leading "-" means descending. ["-entry", "
	 * type "] gives "order by entry desc,type asc". An unknown field fails the Assert.
	 */
	private static String orderBy(TableAccessible tableAccessible, AuditRequest auditRequest) {
		StringBuilder sortBy = new StringBuilder();
		List<String> orders = auditRequest.getOrders();
		if (orders != null) {
			for (String order : orders) {
				String field = order != null ? order.trim() : "";
				if (!field.isEmpty()) {
					boolean isAsc = !field.startsWith("-");
					if (!isAsc) {
						field = field.substring(1);
					}
					ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(field);
					Assert.notNull(columnAccessible, "Invalid order field: " + field);
					sortBy
					.append(columnAccessible.getColumn().getName())
					.append(" ")
					.append(isAsc ? "asc" : "desc")
					.append(",");
				}
			}
		}
		// Drops the trailing comma. When no valid entries remain, it returns an empty string, so
		// no ORDER BY is added.
		if (sortBy.length() > 1) {
			sortBy.deleteCharAt(sortBy.length() - 1);
			return "order by " + sortBy.toString();
		}
		return "";
		
	}

	/**
	 * Reads only the bytes column for one id. Because id is the primary key, at most one row
	 * matches, and uniqueResult returns null when none does. The session runs without a
	 * transaction and is closed in finally.
	 */
	public static byte[] bytes(TableAccessible tableAccessible, String id) {
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			return (byte[]) EntityNative.queryOf(
				session, 
				"select bytes from " + tableAccessible.getTable().getQualifiedTableName().render() + " where id=?1",
				Arrays.asList(
					Parameter.of(AuditHelper.STRING_TYPE, id)										
				)
			).uniqueResult();
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}
	
}
