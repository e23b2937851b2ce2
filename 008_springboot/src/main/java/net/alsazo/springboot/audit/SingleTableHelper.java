/*
 * Builds a single audit table through Hibernate metadata and reads and writes it with native SQL.
 * createTableAccessible either reuses a table already registered in the default namespace or
 * registers a new nine-column table with an id primary key. It stores the table, a column map and
 * the insert and select SQL on a TableAccessible, which every later call reads. save writes one
 * row per audited object in its own session and transaction. list turns request filters and orders
 * into a where and order-by clause, optionally counts matching rows, then fetches one page and
 * maps each row to an AuditObject. bytes reads the binary payload of one row by id.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.audit.InternalClass.AColumn;
import net.alsazo.springboot.audit.InternalClass.ALength;
import net.alsazo.springboot.audit.InternalClass.ATable;
import net.alsazo.springboot.audit.InternalClass.ColumnAccessible;
import net.alsazo.springboot.audit.InternalClass.ColumnCandidate;
import net.alsazo.springboot.audit.InternalClass.Mapper;
import net.alsazo.springboot.audit.InternalClass.TableAccessible;
import net.alsazo.springboot.audit.InternalClass.Where;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Condition.QueryParameters;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.generator.OdtIdGenerator;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;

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

/**
 * Static helpers only; every method takes the TableAccessible built by createTableAccessible as
 * its shared state.
 */
final class SingleTableHelper {

	private SingleTableHelper() {}
	
	/**
	 * Returns a TableAccessible whose column map and SQL strings drive save, list and bytes.
	 */
	static TableAccessible createTableAccessible(
		final EntityIntegrator 	auditIntegrator,
		final String 			auditIdentifier,
		final ATable 			ttable,
		final AColumn			tcolumn,
		final ALength			tlength,
		final BinarySerializer	binarySerializer
	) {
		final TableAccessible tableAccessible = new TableAccessible();
		tableAccessible.setColumnName(tcolumn);
		
		// The name is prefix, identifier and suffix joined with nothing between, so prefix "aud_",
		// identifier "orders" and an empty suffix give "aud_orders".
		final String tblname = ttable.getPrefix() + auditIdentifier + ttable.getSuffix();
		
		final Database database = auditIntegrator.getMetadata().getDatabase();
		final Namespace namespace = database.getDefaultNamespace();
		// Converting through the Database applies its identifier rules, so the lookup and the
		// equality check below compare like with like.
		final Identifier identifier = database.toIdentifier(tblname);
		
		if (namespace.locateTable(identifier) != null) {
			// locateTable only reports that the table exists, so the Table object itself is found
			// by scanning the namespace for the same identifier.
			for (Table table : namespace.getTables()) {
				if (table.getNameIdentifier().equals(identifier)) {
					// The reuse overload fills the map already on the TableAccessible rather than
					// creating one, so a fresh map must be set first.
					tableAccessible.setColumnAccessibles(new LinkedHashMap<>());
					createColumnAccessible(tableAccessible, table, binarySerializer);
					// The SQL repeats the new-table column order, so save, list and data work the
					// same whichever branch ran.
					applySql(tableAccessible, tcolumn, table.getQualifiedTableName().render());
					break;
				}
			}
		} else {
			createColumnAccessible(auditIntegrator, tableAccessible, namespace, identifier, tcolumn, tlength, binarySerializer);
		}
		
		return tableAccessible;
	}
	
	/**
	 * Sets the select and insert SQL in the same column order as built for a new table.
	 */
	private static void applySql(final TableAccessible tableAccessible, final AColumn c, final String tblName) {
		// Select names eight columns and leaves out bytes; insert names nine with bytes eighth,
		// matching parameter positions 1 to 9 in save.
		tableAccessible.setSqlSelect("select " + c.getId() + "," + c.getType() + "," + c.getReplica() + "," + c.getAuditor() + ","
			+ c.getAction() + "," + c.getInfo() + "," + c.getContent() + "," + c.getEntry() + " from " + tblName);
		tableAccessible.setSqlInsert("insert into " + tblName + " (" + c.getId() + "," + c.getType() + "," + c.getReplica() + ","
			+ c.getAuditor() + "," + c.getAction() + "," + c.getInfo() + "," + c.getContent() + "," + c.getBytes() + ","
			+ c.getEntry() + ") values (?,?,?,?,?,?,?,?,?)");
	}
	
	/**
	 * Registers a new table in the namespace and builds each column through
	 * AuditHelper.createColumn, adding it to the table and to the map under a fixed key such as
	 * "id" or "entry".
	 */
	private static void createColumnAccessible(
		final EntityIntegrator	integrator,
		final TableAccessible 	tableAccessible,
		final Namespace 		namespace, 
		final Identifier 		identifier,
		final AColumn			tcolumn,
		final ALength			tlength,
		final BinarySerializer	binarySerializer
	) {
		final Map<String, ColumnAccessible> columns = new LinkedHashMap<>();
		// createTable runs the factory to build the Table, which is marked non-abstract with
		// contributor "orm".
		final Table table = namespace.createTable(identifier, pid -> new Table("orm", namespace, pid, false));
		final MetadataBuildingContext mbc = integrator.getMetadataBuildingContext();
		
		// The id column is unique and later becomes the sole primary key column, so bytes can look
		// a row up by it.
		Column id = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(String.class)
			.setHibernateType(DataType.String)
			.setName(tcolumn.getId())
			.setLength(tlength.getId())
			.setUnique(true)
		);
		
		table.addColumn(id);
		// These fixed keys, not the physical column names, are the field names that filters and
		// orders must use for a table made here.
		columns.put("id", ColumnAccessible.of(id, String.class, null, null, null));
		
		Column type = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(String.class)
			.setHibernateType(DataType.String)
			.setName(tcolumn.getType())
			.setLength(tlength.getType())
		);
		
		table.addColumn(type);
		columns.put("type", ColumnAccessible.of(type, String.class, null, null, null));
			
		Column action = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(String.class)
			.setHibernateType(DataType.String)
			.setName(tcolumn.getAction())
			.setLength(tlength.getAction())
		);
		
		table.addColumn(action);
		columns.put("action", ColumnAccessible.of(action, String.class, null, null, null));

		// Replica is nullable and has no length because it is an Integer column.
		Column replica = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(Integer.class)
			.setHibernateType(DataType.Integer)
			.setName(tcolumn.getReplica())
			.setNullable(true)
		);
		
		table.addColumn(replica);
		columns.put("replica", ColumnAccessible.of(replica, Integer.class, null, null, null));
		
		Column auditor = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(String.class)
			.setHibernateType(DataType.String)
			.setName(tcolumn.getAuditor())
			.setLength(tlength.getAuditor())
			.setNullable(true)
		);
		
		table.addColumn(auditor);
		columns.put("auditor", ColumnAccessible.of(auditor, String.class, null, null, null));
		
		Column info = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(String.class)
			.setHibernateType(DataType.String)
			.setName(tcolumn.getInfo())
			.setLength(tlength.getInfo())
			.setNullable(true)
		);
		
		table.addColumn(info);
		columns.put("info", ColumnAccessible.of(info, String.class, null, null, null));
		
		// Content is a Text column with no length; only content and bytes get the binarySerializer
		// in their accessors.
		Column content = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(String.class)
			.setHibernateType(DataType.Text)
			.setName(tcolumn.getContent())
			.setNullable(true)
		);
		
		table.addColumn(content);
		columns.put("content", ColumnAccessible.of(content, String.class, null, null, binarySerializer));
		
		Column bytes = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(byte[].class)
			.setHibernateType(DataType.Binary)
			.setName(tcolumn.getBytes())
			.setNullable(true)
		);
		
		table.addColumn(bytes);
		columns.put("bytes", ColumnAccessible.of(bytes, byte[].class, null, null, binarySerializer));
		
		// Entry is not nullable; save always fills it with the current epoch millis.
		Column entry = AuditHelper.createColumn(
			new ColumnCandidate()
			.setMetadataBuildingContext(mbc)
			.setTable(table)
			.setJavaType(Long.class)
			.setHibernateType(DataType.Long)
			.setName(tcolumn.getEntry())
		);
		
		table.addColumn(entry);
		columns.put("entry", ColumnAccessible.of(entry, Long.class, null, null, null));
		
		final PrimaryKey primaryKey = new PrimaryKey(table);
		primaryKey.addColumn(id);
		table.setPrimaryKey(primaryKey);
		
		// The rendered qualified name includes a catalog or schema when the namespace has one.
		final String tblName = table.getQualifiedTableName().render();
		// Bytes is left out of the select, so list never loads binary payloads; they are fetched
		// one at a time through bytes.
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
			.append(" from ")
			.append(tblName);
		
		// The nine placeholders must stay in step with the nine columns and the nine
		// applyParameter calls in save.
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
			.append("values (?,?,?,?,?,?,?,?,?)");
		
		tableAccessible.setTable(table);
		tableAccessible.setColumnAccessibles(columns);
		tableAccessible.setSqlSelect(sqlSelect.toString());
		tableAccessible.setSqlInsert(sqlInsert.toString());
	}
	
	/**
	 * Builds accessors for a table that already exists, taking each Java type from the Hibernate
	 * type of the column's value. The map keys here are the physical column names, not the fixed
	 * keys used for a new table.
	 */
	private static void createColumnAccessible(final TableAccessible tableAccessible, final Table table, final BinarySerializer binarySerializer) {
		final Map<String, ColumnAccessible> columns = tableAccessible.getColumnAccessibles();
		for (Column column : table.getColumns()) {
			columns.put(column.getName(), ColumnAccessible.of(column, column.getValue().getType().getReturnedClass(), null, null, binarySerializer));
		}
		tableAccessible.setTable(table);
	}
	
	/**
	 * Each call opens its own session and transaction, commits after the single insert, rolls back
	 * on any exception and rethrows it through ErrorHelper; the session is closed in every case.
	 */
	static void save(
		final TableAccessible	tableAccessible,
		final AuditInfo 		auditInfo,
		final String			action,
		final Object 			object
	) {
		Session session	= null;
		try {
			// object.getClass() runs before any session is opened, so a null object fails at this
			// point.
			final Integer replica		= auditInfo.getReplica(object.getClass());
			// The id prefix "AUD" is passed to OdtIdGenerator for each row; it is not taken from
			// the object.
			final String auditId		= OdtIdGenerator.createId("AUD");
			// When the AuditInfo gives no type, the audited object's class name is stored instead.
			final String auditType		= ObjectHelper.useOrDefault(auditInfo.getType(), object.getClass().getName());
			final Long entry			= TimeHelper.currentEpochMillis();
			
			String content 				= null;
			byte[] bytes				= null;
			
			// A byte array is stored raw in bytes with content left null; any other object is
			// written as a string by Mapper.nonull into content.
			if (ObjectHelper.isInstance(byte[].class, object)) {
				bytes = (byte[])object;
			} else {
				content					= Mapper.nonull.writeAsString(object, 0);
			}
			
			// A null action is stored as an empty string rather than SQL null.
			final String auditAction	= ObjectHelper.useOrDefault(action, "");
			
			session	= tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			session.beginTransaction();
			
			// Positions 1 to 9 follow the insert column order: id, type, replica, auditor, action,
			// info, content, bytes, entry.
			final Query<?> query = EntityNative.queryOf(session, tableAccessible.getSqlInsert());
			DataType.applyParameter(query, 1, auditId		, DataType.String);
			DataType.applyParameter(query, 2, auditType		, DataType.String);
			DataType.applyParameter(query, 3, replica		, DataType.Integer);
			DataType.applyParameter(query, 4, auditInfo.getAuditor(), DataType.String);
			DataType.applyParameter(query, 5, auditAction	, DataType.String);
			DataType.applyParameter(query, 6, auditInfo.getInfo(), DataType.String);
			DataType.applyParameter(query, 7, content		, DataType.Text);
			DataType.applyParameter(query, 8, bytes			, DataType.Binary);
			DataType.applyParameter(query, 9, entry			, DataType.Long);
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
	 * Page indexes are 1-based: index 3 with size 20 skips (3 - 1) * 20 = 40 rows and returns at
	 * most 20.
	 */
	public static Page list(final TableAccessible tableAccessible, final AuditRequest auditRequest) {
		final Page page					= Page.of(auditRequest.getPage());
		final String table 				= tableAccessible.getTable().getQualifiedTableName().render();
		// Both clauses are built before any session opens, so an invalid filter or order field
		// fails without touching the database.
		final Where where 				= where(tableAccessible, auditRequest);
		final String orderBy 			= orderBy(tableAccessible, auditRequest);
		
		List<?> items					= null;
		Session session					= null;
		try {
			session	= tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			// The count runs only when the page asks for it; with zero records the page returns
			// early and no data is set.
			if (Boolean.TRUE.equals(page.getCount())) {
				final Query<?> query = EntityNative.queryOf(session, "select count(1) from " + table + " " + where.getQuery(), where.getParameters());
				// Going through a string turns whatever numeric type the driver returns for
				// count(1) into a Long.
				final Long records = Long.valueOf("" + query.getSingleResult());
				page.setRecords(records);
				if (records.longValue() == 0L) {
					return page;
				}
			}
			// The where clause always begins with "where 1=1", so it can follow the select even
			// when there are no filters; orderBy may be empty.
			items = EntityNative.queryOf(
				session,
				tableAccessible.getSqlSelect() + " " + where.getQuery() + " " + orderBy,
				where.getParameters(),
				(page.getIndex() - 1) * page.getSize(),
				page.getSize()
			).getResultList();
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
		// Rows are mapped after the session is closed, from the list getResultList already
		// returned.
		final List<AuditObject> data = data(items);
		page.setData(data);
		return page;
	}
	
	/**
	 * Empties the given list by removing its head row each pass. Each row is an Object[] in the
	 * select order: id, type, replica, auditor, action, info, content, entry.
	 */
	private static List<AuditObject> data(final List<?> items) {
		final List<AuditObject> data = new ArrayList<>();
		if (items != null) {
			while (!items.isEmpty()) {
				final Object[] item = (Object[])items.remove(0);
				final AuditObject object = new AuditObject();
				int i = 0;
				object.setId((String)item[i ++]);
				object.setType((String)item[i ++]);
				Object v = item[i ++];
				// Replica goes through a string so any numeric type the driver returns parses to
				// an Integer; null stays null.
				object.setReplica(v != null ? Integer.valueOf(Integer.parseInt("" + v)) : null);
				object.setAuditor((String)item[i ++]);
				object.setAction((String)item[i ++]);
				object.setInfo((String)item[i ++]);
				v = item[i ++];
				// Content is parsed into a JsonNode; rows saved from a byte array have null
				// content and keep it null.
				v = v != null ? Mapper.nonull.read("" + v, JsonNode.class) : null;
				object.setContent(v);
				v = item[i];
				object.setEntry(v != null ? Long.valueOf("" + v) : null);
				data.add(object);
			}
		}
		return data;
	}
	
	private static Where where(final TableAccessible tableAccessible, final AuditRequest auditRequest) {
		// The "1=1" lets every filter append its own leading logical operator without a special
		// case for the first one.
		final StringBuilder sql 			= new StringBuilder("where 1=1 ");
		final List<Parameter> params		= new ArrayList<>();
		final List<Filter> filters 			= auditRequest.getFilters();
		if (filters != null && !filters.isEmpty()) {
			for (Filter filter : filters) {
				filter(tableAccessible, filter, sql, params);
			}
		}
		final Where where			= new Where();
		where.setQuery(sql.toString());
		where.setParameters(params);
		return where;
	}
	
	/**
	 * Appends one condition to sql and its values to parameters; a blank field or one missing from
	 * the column map throws before anything is appended.
	 */
	private static void filter(final TableAccessible tableAccessible, final Filter filter, final StringBuilder sql, final List<Parameter> parameters) {
		ErrorHelper.throwBlank(filter.getField(), () -> "Filter field required");
		
		final ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(filter.getField());
		ErrorHelper.throwNull(columnAccessible, () -> StringHelper.format("Invalid filter field: {}", filter.getField()));
		
		// The logical operator is the enum constant's name with a leading space.
		final String logic					= " " + filter.getLogical().name();
		final Condition condition 			= filter.getCondition();
		final List<Object> lvals			= lvals(filter, condition, columnAccessible);

		// The builder receives the physical column name, the count of parameters already collected
		// by earlier filters, and the filter values.
		final QueryParameters queryAndParameters = condition.getBuilder().build(true, logic, parameters.size(), columnAccessible.getColumn().getName(), lvals.toArray());
		final List<Object> qaParams			= queryAndParameters.getParameters();
		
		if (qaParams != null) {
			// Every value of this filter is bound with the converter's Hibernate type, or with a
			// null type when the column has no converter.
			final Type htype = columnAccessible.getConverter() != null ? columnAccessible.getConverter().getHibernateType() : null;
			for (Object qap : qaParams) {
				parameters.add(Parameter.of(htype, qap));
			}
		}
		sql.append(queryAndParameters.getQuery());
	}
	
	/**
	 * Runs the filter values through the column's converter only when the condition asks for
	 * conversion; otherwise copies them unchanged, and null values yield an empty list.
	 */
	private static List<Object> lvals(final Filter filter, final Condition condition, final ColumnAccessible columnAccessible) {
		final List<Object> lvals				= new ArrayList<>();
		if (filter.getValues() != null) {
			if (condition.isConvert()) {
				for (Object fvalue : filter.getValues()) {
					final Object value = columnAccessible.getConverter().convert(fvalue != null ? fvalue : null);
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
	 * Each order is trimmed and blank entries are skipped; a leading "-" means descending, so
	 * "-entry" looks up key "entry" and yields "<entry column name> desc". An unknown field
	 * throws.
	 */
	private static String orderBy(final TableAccessible tableAccessible, final AuditRequest auditRequest) {
		final StringBuilder sortBy 	= new StringBuilder();
		final StringSet orders 		= auditRequest.getOrders();
		if (orders != null) {
			for (String order : orders) {
				String field = order != null ? order.trim() : "";
				if (!field.isEmpty()) {
					final boolean isAsc = !field.startsWith("-");
					// When descending, the "-" is dropped before the map lookup.
					field = ObjectHelper.useOrElse(isAsc, field, field.substring(1));
					final ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(field);
					final String iField = field;
					ErrorHelper.throwNull(columnAccessible, () -> StringHelper.format("Invalid order field: {}", iField));
					sortBy
					.append(columnAccessible.getColumn().getName())
					.append(" ")
					.append(isAsc ? "asc" : "desc")
					.append(",");
				}
			}
		}
		String orderByQuery = "";
		if (!StringHelper.isEmpty(sortBy)) {
			// Removes the trailing comma left by the loop; with no usable orders the result is an
			// empty string.
			sortBy.deleteCharAt(sortBy.length() - 1);
			orderByQuery = "order by " + sortBy.toString();
		}
		return orderByQuery;
	}

	/**
	 * Returns the binary column of the row with the given id, or null when no row matches; binary
	 * data is fetched only here, never by list.
	 */
	public static byte[] bytes(final TableAccessible tableAccessible, final String id) {
		Session session					= null;
		try {
			session	= tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			return (byte[])EntityNative.queryOf(
				session, 
				"select " + tableAccessible.getColumnName().getBytes() + " from " + tableAccessible.getTable().getQualifiedTableName().render() + " where " + tableAccessible.getColumnName().getId() + "=?1", 
				Arrays.asList(Parameter.of(DataType.String, id))
			)
			.uniqueResult();
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}
	
}
