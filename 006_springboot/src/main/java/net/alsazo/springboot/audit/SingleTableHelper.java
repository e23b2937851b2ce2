/*
 * Manages an audit log kept in one database table: it sets up the table's Hibernate mapping,
 * writes audit rows, pages through them with filters and ordering, and reads back stored binary
 * payloads. createTableAccessible must run first, because it fills the TableAccessible (table,
 * column map and SQL strings) that save, list and bytes all read from. The column order in the
 * generated select and insert statements is shared by save's parameter binding and by data's
 * positional reading. Each of save, list and bytes opens its own session from the audit integrator
 * and closes it before returning.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.generator.OdtIdGenerator;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.Session;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

final class SingleTableHelper {
	
	private SingleTableHelper() {}
	
	/**
	 * Resolves the table name as prefix, identifier and suffix. For example, prefix "log_",
	 * identifier "user" and empty suffix give "log_user". If Hibernate's default namespace already
	 * has that table, its columns are read from the existing mapping. Otherwise a new table with
	 * the nine audit columns is added to the namespace. Either way, the returned object carries
	 * the select and insert SQL.
	 */
	static InternalClass.TableAccessible createTableAccessible(
				EntityIntegrator auditIntegrator, String auditIdentifier, 
				InternalClass.ATable ttable, InternalClass.AColumn tcolumn, InternalClass.ALength tlength,
				BinarySerializer binarySerializer) 
	{
		
		final InternalClass.TableAccessible tableAccessible = new InternalClass.TableAccessible();
		tableAccessible.setColumnName(tcolumn);
		
		final String tblname = ttable.getPrefix() + auditIdentifier + ttable.getSuffix();
		final Database database = auditIntegrator.getMetadata().getDatabase();
		final Namespace namespace = database.getDefaultNamespace();
		final Identifier identifier = database.toIdentifier(tblname);
		// locateTable only answers whether the table exists, so the loop below finds the Table
		// object by comparing identifiers and stops at the first match.
		if (namespace.locateTable(identifier) != null) {
			for (Table table : namespace.getTables()) {
				if (table.getNameIdentifier().equals(identifier)) {
					createColumnAccessible(tableAccessible, table, binarySerializer);
					applySql(tableAccessible, tcolumn);
					break;
				}
			}
		} else {
			createColumnAccessible(auditIntegrator, tableAccessible, namespace, identifier, tcolumn, tlength, binarySerializer);
		}
		return tableAccessible;
		
	}
	
	/**
	 * Defines the table from scratch: nine columns, a primary key on the id column, and the SQL
	 * strings. The map keys are fixed logical names ("id", "type", …), and filter and order fields
	 * in list are looked up by these keys.
	 */
	private static void createColumnAccessible(
			EntityIntegrator integrator, 
			InternalClass.TableAccessible tableAccessible, Namespace namespace, 
			Identifier identifier, InternalClass.AColumn tcolumn, InternalClass.ALength tlength,
			BinarySerializer binarySerializer) 
	{
	
		final Map<String, InternalClass.ColumnAccessible> columns = new LinkedHashMap<>();
		final Table table = namespace.createTable(identifier, false);
		final Metadata metadata = integrator.getMetadata();
		
		// The id column is unique and becomes the primary key below. type, action and entry are
		// the other columns created without setNullable, while the rest are explicitly nullable.
		Column id = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getId())
				.setLength(tlength.getId())
				.setUnique(Boolean.TRUE)
		);
		table.addColumn(id);
		columns.put("id", InternalClass.ColumnAccessible.of(id, String.class, null, null, null));
		
		Column type = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getType())
				.setLength(tlength.getType())
		);
		table.addColumn(type);
		columns.put("type", InternalClass.ColumnAccessible.of(type, String.class, null, null, null));
		
		Column action = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getAction())
				.setLength(tlength.getAction())
		);
		table.addColumn(action);
		columns.put("action", InternalClass.ColumnAccessible.of(action, String.class, null, null, null));
		
		Column replica = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(Integer.class)
				.setHibernateType(DataType.Integer)
				.setName(tcolumn.getReplica())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(replica);
		columns.put("replica", InternalClass.ColumnAccessible.of(replica, Integer.class, null, null, null));

		Column auditor = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getAuditor())
				.setLength(tlength.getAuditor())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(auditor);
		columns.put("auditor", InternalClass.ColumnAccessible.of(auditor, String.class, null, null, null));
		
		Column info = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getInfo())
				.setLength(tlength.getInfo())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(info);
		columns.put("info", InternalClass.ColumnAccessible.of(info, String.class, null, null, null));
		
		// content is a Text column holding the JSON form of non-binary audited objects. Only
		// content and bytes are registered with the binary serializer.
		Column content = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.Text)
				.setName(tcolumn.getContent())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(content);
		columns.put("content", InternalClass.ColumnAccessible.of(content, String.class, null, null, binarySerializer));
		
		// bytes holds raw byte-array payloads. It is left out of the select statement and read
		// separately by bytes().
		Column bytes = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(byte[].class)
				.setHibernateType(DataType.Binary)
				.setName(tcolumn.getBytes())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(bytes);
		columns.put("bytes", InternalClass.ColumnAccessible.of(bytes, byte[].class, null, null, binarySerializer));
		
		Column entry = AuditHelper.createColumn(
			new InternalClass.ColumnCandidate()
				.setMetadata(metadata)
				.setTable(table)
				.setJavaType(Long.class)
				.setHibernateType(DataType.Long)
				.setName(tcolumn.getEntry())
		);
		table.addColumn(entry);
		columns.put("entry", InternalClass.ColumnAccessible.of(entry, Long.class, null, null, null));
		
		PrimaryKey primaryKey = new PrimaryKey(table);
		primaryKey.addColumn(id);
		table.setPrimaryKey(primaryKey);
		
		// The rendered qualified name is used in every statement, so any schema or catalog
		// qualifier set on the table is kept.
		final String tblName = table.getQualifiedTableName().render();
		
		// The select lists eight columns in the order that data() reads them: id, type, replica,
		// auditor, action, info, content, entry.
		final StringBuilder sqlSelect = new StringBuilder()
				.append("select ")
				.append(tcolumn.getId()).append(",")
				.append(tcolumn.getType()).append(",")
				.append(tcolumn.getReplica()).append(",")
				.append(tcolumn.getAuditor()).append(",")
				.append(tcolumn.getAction()).append(",")
				.append(tcolumn.getInfo()).append(",")
				.append(tcolumn.getContent()).append(",")
				.append(tcolumn.getEntry())
				.append(" from ").append(tblName);
		
		// The insert's nine placeholders are bound by position in save, so the column order here
		// must match the order of the applyParameter calls.
		final StringBuilder sqlInsert = new StringBuilder()
				.append("insert into ")
				.append(tblName)
				.append(" (")
				.append(tcolumn.getId()).append(",")
				.append(tcolumn.getType()).append(",")
				.append(tcolumn.getReplica()).append(",")
				.append(tcolumn.getAuditor()).append(",")
				.append(tcolumn.getAction()).append(",")
				.append(tcolumn.getInfo()).append(",")
				.append(tcolumn.getContent()).append(",")
				.append(tcolumn.getBytes()).append(",")
				.append(tcolumn.getEntry())
				.append(") ")
				.append("values (")
				.append("?,?,?,?,?,?,?,?,?")
				.append(")");
		
		tableAccessible.setTable(table);
		tableAccessible.setColumnAccessibles(columns);
		tableAccessible.setSqlSelect(sqlSelect.toString());
		tableAccessible.setSqlInsert(sqlInsert.toString());	
	}
	
	/**
	 * Used when the table already exists. The map is keyed by each column's physical name rather
	 * than the logical keys of the other overload, and each column's Java class comes from its
	 * Hibernate type. The map comes from the TableAccessible itself and is filled in place.
	 */
	private static void createColumnAccessible(InternalClass.TableAccessible tableAccessible, Table table, BinarySerializer binarySerializer) {
		final Map<String, InternalClass.ColumnAccessible> columns = tableAccessible.getColumnAccessibles();
		Iterator<?> iterator = table.getColumnIterator();
		while (iterator.hasNext()) {
			Column column = (Column) iterator.next();
			columns.put(column.getName(), InternalClass.ColumnAccessible.of(column, (Class<?>)column.getValue().getType().getReturnedClass(), null, null, binarySerializer));
		}
		tableAccessible.setTable(table);
	}
	
	/**
	 * Builds the same select and insert statements as the new-table path, so save, list and data
	 * work the same for both kinds of table. cols is shared, and bytes is added only to the
	 * insert.
	 */
	private static void applySql(InternalClass.TableAccessible tableAccessible, InternalClass.AColumn tcolumn) {
		final String tblName = tableAccessible.getTable().getQualifiedTableName().render();
		final String cols = tcolumn.getId() + "," + tcolumn.getType() + "," + tcolumn.getReplica() + ","
				+ tcolumn.getAuditor() + "," + tcolumn.getAction() + "," + tcolumn.getInfo() + ","
				+ tcolumn.getContent();
		tableAccessible.setSqlSelect("select " + cols + "," + tcolumn.getEntry() + " from " + tblName);
		tableAccessible.setSqlInsert("insert into " + tblName + " (" + cols + "," + tcolumn.getBytes() + ","
				+ tcolumn.getEntry() + ") values (?,?,?,?,?,?,?,?,?)");
	}
	
	/**
	 * Writes one audit row in its own transaction. The id gets the "AUD" prefix, type falls back
	 * to the object's class name, and entry is the current epoch milliseconds. A byte-array object
	 * goes into the bytes column. Any other object is serialized to a JSON string in content, so
	 * exactly one of the two is set. On any failure the transaction is rolled back and the wrapped
	 * exception is rethrown, and the session is closed in every case.
	 */
	static void save(InternalClass.TableAccessible tableAccessible, AuditInfo auditInfo, String action, Object object) {
		Session session = null;
		try {
			Integer replica = auditInfo.getReplica(object.getClass());
			String 	id 		= OdtIdGenerator.createId("AUD");
			String 	type 	= ObjectHelper.useOrDefault(auditInfo.getType(), object.getClass().getName());
			Long 	entry 	= TimeHelper.currentEpochMillis();
			String 	content = null;
			byte[] 	bytes 	= null;
			if (ObjectHelper.isInstance(byte[].class, object)) {
				bytes = (byte[]) object;
			} else {
				content = InternalClass.Mapper.nonull.writeAsString(object, 0);
			}
			// A null action is stored as an empty string.
			action = ObjectHelper.useOrDefault(action, "");
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();				
			session.beginTransaction();

			Query<?> query = EntityNative.queryOf(session, tableAccessible.getSqlInsert());
			
			// Parameter positions are 1-based and advance in step with the column list of the
			// insert statement.
			int pi = 1;
			DataType.applyParameter(query, pi++, id, DataType.String);
			DataType.applyParameter(query, pi++, type, DataType.String);
			DataType.applyParameter(query, pi++, replica, DataType.Integer);
			DataType.applyParameter(query, pi++, auditInfo.getAuditor(), DataType.String);
			DataType.applyParameter(query, pi++, action, DataType.String);
			DataType.applyParameter(query, pi++, auditInfo.getInfo(), DataType.String);		
			DataType.applyParameter(query, pi++, content, DataType.Text);
			DataType.applyParameter(query, pi++, bytes, DataType.Binary);
			DataType.applyParameter(query, pi++, entry, DataType.Long);
			
			query.executeUpdate();										
			EntityHelper.commit(session);
		} catch (Exception e) {
			EntityHelper.rollback(session);
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}
	
	/**
	 * The where clause and order by are built before a session is opened, so an unknown filter or
	 * order field fails without touching the database. When the page asks for a count, a count
	 * query with the same where clause runs first. If it finds zero rows, the page is returned
	 * without running the data query.
	 */
	public static Page list(InternalClass.TableAccessible tableAccessible, AuditRequest auditRequest) {
		final Page page = Page.of(auditRequest.getPage());
		final String table = tableAccessible.getTable().getQualifiedTableName().render();
		final InternalClass.Where where = where(tableAccessible, auditRequest);
		final String orderBy = orderBy(tableAccessible, auditRequest);
		List<?> items = null;
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			if (Boolean.TRUE.equals(page.getCount())) {
				Query<?> query = EntityNative.queryOf(
						session, 
						"select count(1) from " + table  + " " + where.getQuery(), 
						where.getParameters()
				);
				// The count result is converted through its string form, so any numeric type the
				// driver returns becomes a Long.
				Long records = Long.valueOf(query.getSingleResult() + "");
				page.setRecords(records);
				if (records == 0) {
					return page;
				}
			}
			// The offset assumes 1-based page indexes. For example, index 3 with size 20 skips 40
			// rows and fetches up to 20.
			items = EntityNative.queryOf(
						session, 
						tableAccessible.getSqlSelect() + " " + where.getQuery() + " " + orderBy,
						where.getParameters(),
						(page.getIndex() - 1) * page.getSize(), 
						page.getSize()
					)
					.getResultList();
			
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
		// Rows are mapped after the session is closed. This works because the native select
		// returns plain column values.
		List<AuditObject> data = data(items);
		return page.setData(data);		
	}
	
	/**
	 * Turns each Object[] row into an AuditObject by position, in select order. Rows are removed
	 * from the front of the list as they are read, so the passed list is empty afterwards. A null
	 * list gives an empty result.
	 */
	private static List<AuditObject> data(List<?> items) {
		List<AuditObject> data = new ArrayList<>();
		if (items != null) {
			while (!items.isEmpty()) {
				Object[] item = (Object[])items.remove(0);
				AuditObject object = new AuditObject();
				int i = 0;
				object.setId((String)item[i++]);
				object.setType((String)item[i++]);
				Object v = item[i++];
				// replica and entry go through their string forms so that any numeric type the
				// driver returns can be parsed. A null stays null.
				object.setReplica(v != null ? Integer.parseInt(v + "") : null);
				object.setAuditor((String)item[i++]);
				object.setAction((String)item[i++]);
				object.setInfo((String)item[i++]);
				v = item[i++];
				// content is parsed back into a JsonNode tree rather than the original class,
				// because only the type name is stored.
				v = v != null ? InternalClass.Mapper.nonull.read(v + "", JsonNode.class) : null;
				object.setContent(v);
				v = item[i];
				object.setEntry(v != null ? Long.valueOf(v + "") : null);
				data.add(object);
			}
		}
		return data;
	}
	
	private static InternalClass.Where where(InternalClass.TableAccessible tableAccessible, AuditRequest auditRequest) {
		// The "1=1" start lets every filter append its own leading logical operator, with no
		// special case for the first one. With no filters, the clause matches all rows.
		StringBuilder 			sql 		= new StringBuilder("where 1=1 ");
		List<EntityNative.Parameter> 	params 		= new ArrayList<>();
		List<Filter> 			filters 	= auditRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				filter(tableAccessible, filter, sql, params);
			}
		}
		InternalClass.Where where = new InternalClass.Where();
		where.setQuery(sql.toString());
		where.setParameters(params);
		return where;
	}
	
	/**
	 * The field must be non-blank and must be a key of the column map, otherwise an error is
	 * thrown. The condition's builder receives the current parameter count, so each filter's
	 * placeholders continue the numbering after earlier filters. Its parameters are appended with
	 * the converter's Hibernate type, or a null type when the column has no converter.
	 */
	private static void filter(
			InternalClass.TableAccessible tableAccessible, Filter filter, 
			StringBuilder sql, List<EntityNative.Parameter> parameters) 
	{
		ErrorHelper.throwBlank(filter.getField(), "Filter field required");
		InternalClass.ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(filter.getField());
		ErrorHelper.throwNull(columnAccessible, "Invalid filter field: {}", filter.getField());
		
		// The logical operator's enum name is used as the SQL keyword, with a leading space.
		String logic = " " + filter.getLogical().name();
		Condition condition = filter.getCondition();
		List<Object> lvals = lvals(filter, condition, columnAccessible);
		Condition.QueryParameters queryAndParameters = condition
			.getBuilder()
			.build(
				true, 
				logic, 
				parameters.size(),
				columnAccessible.getColumn().getName(),
				lvals.toArray()
			);
		List<Object> qaParams = queryAndParameters.getParameters();
		if (qaParams != null) {
			Type htype = columnAccessible.getConverter() != null ? columnAccessible.getConverter().getHibernateType() : null;
			for (Object qap : qaParams) {
				parameters.add(EntityNative.Parameter.of(htype, qap));
			}
		}
		sql.append(queryAndParameters.getQuery());
	}
	
	/**
	 * Collects the filter's values. When the condition asks for conversion, each value is passed
	 * through the column's converter. Otherwise values are passed through unchanged. A null value
	 * list gives an empty list.
	 */
	private static List<Object> lvals(Filter filter, Condition condition, InternalClass.ColumnAccessible columnAccessible) {
		List<Object> lvals = new ArrayList<>();
		if (filter.getValues() != null) {
			if (condition.isConvert()) {
				for (Object svalue : filter.getValues()) {
					Object value = columnAccessible.getConverter().convert(svalue != null ? svalue : null);
					lvals.add(value);
				}
			} else {
				for (Object svalue : filter.getValues()) {
					lvals.add(svalue);
				}
			}
		}
		return lvals;
	}
	
	/**
	 * Each order entry names a field from the column map. A leading "-" means descending,
	 * otherwise ascending, and null or blank entries are skipped. For example, entries "-entry"
	 * and "type" give "order by <entry column> desc,<type column> asc". An unknown field throws an
	 * error.
	 */
	private static String orderBy(InternalClass.TableAccessible tableAccessible, AuditRequest auditRequest) {
		StringBuilder sortBy = new StringBuilder();
		StringSet orders = auditRequest.getOrders();
		if (orders != null) {
			for (String order : orders) {
				String field = order != null ? order.trim() : "";
				if (!field.isEmpty()) {
					boolean isAsc = !field.startsWith("-");
					field = ObjectHelper.useOrElse(isAsc, field, field.substring(1));
					InternalClass.ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(field);
					ErrorHelper.throwNull(columnAccessible, "Invalid order field: {}", field);
					sortBy
						.append(columnAccessible.getColumn().getName())
						.append(" ")
						.append(isAsc ? "asc" : "desc")
						.append(",");
				}
			}
		}
		// Removes the trailing comma. When no usable entries were given, an empty string is
		// returned so that list appends nothing.
		if (!StringHelper.isEmpty(sortBy)) {
			sortBy.deleteCharAt(sortBy.length() - 1);
			return "order by " + sortBy.toString();
		}
		return "";
	}
	
	/**
	 * Fetches only the bytes column of the row with the given id, using one positional parameter.
	 * If the row exists but stored JSON content, the result is null. uniqueResult also gives null
	 * when no row matches.
	 */
	public static byte[] bytes(InternalClass.TableAccessible tableAccessible, String id) {
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			Query<?> query = EntityNative.queryOf(
				session, 
				"select " + tableAccessible.getColumnName().getBytes() + " from " +
				tableAccessible.getTable().getQualifiedTableName().render() + " where " +
				tableAccessible.getColumnName().getId() + "=?1",
				Arrays.asList(EntityNative.Parameter.of(DataType.String, id))
			);
			Object value = query.uniqueResult();
			return (byte[]) value;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}

}
