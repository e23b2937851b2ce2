/*
 * Builds and uses a per-entity audit table that holds the entity's mapped columns plus five audit
 * columns: action, replica, auditor, info and entry. createTableAccessible adds those columns to
 * the Hibernate table and prebuilds the insert and select SQL. It returns them in a
 * TableAccessible, which save and list then reuse. save binds the entity's field values and then
 * the five audit values, in the insert's column order. list turns request filters and orders into
 * SQL, optionally counts, then pages the select and rebuilds each row into an AuditObject.
 */
package net.alsazo.springboot.audit;

import static net.alsazo.springboot.entity.EntityHelper.close;
import static net.alsazo.springboot.entity.EntityHelper.commit;
import static net.alsazo.springboot.entity.EntityHelper.rollback;
import static net.alsazo.springboot.entity.EntityNative.appendInsert;
import static net.alsazo.springboot.entity.EntityNative.queryOf;
import static net.alsazo.springboot.util.FrameworkUtil.exception;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.audit.AuditHelper.AColumn;
import net.alsazo.springboot.audit.AuditHelper.ALength;
import net.alsazo.springboot.audit.AuditHelper.ColumnAccessible;
import net.alsazo.springboot.audit.AuditHelper.TableAccessible;
import net.alsazo.springboot.audit.AuditHelper.Where;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntityNative.ColumnConverter;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.entity.EntityNative.Select;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

/**
 * Holds only static methods; the private constructor stops instances.
 */
final class MultiTableHelper {
	
	private MultiTableHelper() {}
	
	/**
	 * The keys put into the columns map ("action", "replica", "auditor", "info", "entry") are the
	 * names that filters and orders accept without the "content." prefix. Both prebuilt statements
	 * list the entity fields first and the audit columns after them in this fixed order, and save
	 * and list rely on that layout.
	 */
	static TableAccessible createTableAccessible(
			EntityIntegrator integrator, 
			EntityInfo entityInfo, 
			Table table, 
			AColumn tcolumn, 
			ALength tlength
	) throws Exception {
		Map<String, ColumnAccessible> columns = new LinkedHashMap<>();	
		MetadataBuildingContext mbc = integrator.getMetadataBuildingContext();
		
		Column action = AuditHelper.createColumn(mbc, table, String.class, AuditHelper.STRING_TYPE, tcolumn.getAction(), tlength.getAction(), false);
		table.addColumn(action);
		columns.put("action", ColumnAccessible.of(action, String.class, null, null));
		
		Column replica = AuditHelper.createColumn(mbc, table, Integer.class, AuditHelper.INTEGER_TYPE, tcolumn.getReplica(), true);
		table.addColumn(replica);
		columns.put("replica", ColumnAccessible.of(replica, Integer.class, null, null));
		
		Column auditor = AuditHelper.createColumn(mbc, table, String.class, AuditHelper.STRING_TYPE, tcolumn.getAuditor(), tlength.getAuditor(), true);
		table.addColumn(auditor);
		columns.put("auditor", ColumnAccessible.of(auditor, String.class, null, null));
		
		Column info = AuditHelper.createColumn(mbc, table, String.class, AuditHelper.STRING_TYPE, tcolumn.getInfo(), tlength.getInfo(), true);
		table.addColumn(info);
		columns.put("info", ColumnAccessible.of(info, String.class, null, null));
		
		Column entry = AuditHelper.createColumn(mbc, table, Long.class, AuditHelper.LONG_TYPE, tcolumn.getEntry());
		columns.put("entry", ColumnAccessible.of(entry, Long.class, null, null));
		table.addColumn(entry); // supaya urutan kolom ini paling belakang
		
		// Kept on the TableAccessible so list walks the same field sequence when reading rows
		// back.
		EntityNative.Select select = EntityNative.Select.of(entityInfo, 0, null);
		
		String tblName = table.getQualifiedTableName().render();
		StringBuilder qlSelect = new StringBuilder();
		StringBuilder qlInto = new StringBuilder();
		StringBuilder qlValues = new StringBuilder();
		
		// The fresh entity and the parameter list only let appendInsert run here; only the column
		// and placeholder text gathered in qlInto and qlValues is kept.
		Object entity = entityInfo.createEntity();
		List<Parameter> parameters = new ArrayList<>();
		for (String name : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			EntityNative.appendSelect(fieldInfo, select, qlSelect, "", 0, false);
			appendInsert(fieldInfo, qlInto, qlValues, parameters, entity);
		}
		
		// The audit column names are appended after the entity columns, and the final trailing
		// comma is removed.
		qlSelect
			.append(action.getName())
			.append(",")
			.append(replica.getName())
			.append(",")
			.append(auditor.getName())
			.append(",")
			.append(info.getName())
			.append(",")
			.append(entry.getName())
			.append(",");
		qlSelect.deleteCharAt(qlSelect.length() - 1);
		
		qlInto
			.append(action.getName())
			.append(",")
			.append(replica.getName())
			.append(",")
			.append(auditor.getName())
			.append(",")
			.append(info.getName())
			.append(",")
			.append(entry.getName())
			.append(",");
		qlInto.deleteCharAt(qlInto.length() - 1);
		
		// Five placeholders, one per audit column, in the same order as qlInto, matching the five
		// values save appends.
		qlValues
			.append("?,")
			.append("?,")
			.append("?,")
			.append("?,")
			.append("?,");
		qlValues.deleteCharAt(qlValues.length() - 1);
		
		// The result has the shape "insert into <table> (<entity
		// columns>,<action>,<replica>,<auditor>,<info>,<entry>) values (<entity
		// placeholders>,?,?,?,?,?)".
		String sqlInsert = "insert into " + tblName + " (" + qlInto.toString() + ") values (" + qlValues.toString() + ")";
		// There is no where or order clause here; list appends both on each call.
		String sqlSelect = "select " + qlSelect.toString() + " from " + tblName;
		
		TableAccessible tableAccessible = new TableAccessible();
		tableAccessible.setEntityInfo(entityInfo);
		tableAccessible.setTable(table);
		tableAccessible.setColumnAccessibles(columns);
		tableAccessible.setSqlInsert(sqlInsert);
		tableAccessible.setSqlSelect(sqlSelect);
		tableAccessible.setSelect(select);
		
		return tableAccessible;
	}
	
	/**
	 * Adds one single-column index per id column that exists in the table, matched by column name;
	 * id columns not found are skipped. For an embedded id it uses the attribute-override column
	 * names if present, otherwise the embedded entity's field columns. For a composite id it
	 * indexes every id field, and for any other id type only the first id field.
	 */
	@SuppressWarnings("deprecation")
	static void createIdIndex(EntityInfo entityInfo, Table table) {
		Map<String, Column> columns = new LinkedHashMap<>();
		for (Column column : table.getColumns()) {
			columns.put(column.getName(), column);
		}
		IdInfo idInfo = entityInfo.getIdInfo();
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// Only the first field of an embedded id is examined.
			FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			if (fieldInfo.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
				for (String name : attributeOverrides.getColums()) {
					Column column = columns.get(name);
					if (column != null) {
						addIndex(table, column);
					}
				}
			} else {
				EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
				for (String name : embeddedInfo.getFieldInfoNames()) {
					FieldInfo finfo = embeddedInfo.getFieldInfo(name);
					Column column = columns.get(finfo.getColumn().getName());
					if (column != null) {
						addIndex(table, column);
					}
				}
			}
		} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) { 			
			for (String name : idInfo.getFields()) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				Column column = columns.get(fieldInfo.getColumn().getName());
				if (column != null) {
					addIndex(table, column);
				}
			}
		} else {
			for (String name : idInfo.getFields()) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				Column column = columns.get(fieldInfo.getColumn().getName());
				if (column != null) {
					addIndex(table, column);
				}
				// Stops after the first id field, so a plain id yields at most one index.
				break;
			}
		}
	}
	
	/**
	 * The index name is "idx_" + table + "_" + column; for example, table "order_aud" and column
	 * "id" give "idx_order_aud_id".
	 */
	private static void addIndex(Table table, Column column) {
		Index index = new Index();
		index.setName("idx_" + table.getName() + "_" + column.getName());
		index.addColumn(column);
		index.setTable(table);
		table.addIndex(index);
	}
	
	/**
	 * appendInsert fills parameters in field order, matching the entity placeholders in the
	 * prebuilt insert. The throwaway builders discard the SQL text it also produces. The replica
	 * value comes from auditInfo for the object's runtime class.
	 */
	static void save(TableAccessible tableAccessible, AuditInfo auditInfo, String action, Object object) throws Exception {
		Integer replica = auditInfo.getReplica(object.getClass());
		List<Parameter> parameters = new ArrayList<>();
		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		for (String name : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			appendInsert(fieldInfo, new StringBuilder(), new StringBuilder(), parameters, object);
		}			
		// Appended after the entity values, in the same order as the audit columns in sqlInsert;
		// entry is the current epoch milliseconds.
		parameters.add(Parameter.of(AuditHelper.STRING_TYPE, action));
		parameters.add(Parameter.of(AuditHelper.INTEGER_TYPE, replica));
		parameters.add(Parameter.of(AuditHelper.STRING_TYPE, auditInfo.getAuditor()));
		parameters.add(Parameter.of(AuditHelper.STRING_TYPE, auditInfo.getInfo()));
		parameters.add(Parameter.of(AuditHelper.LONG_TYPE, TimeUtil.currentEpochMillis()));
		
		// The insert runs in its own session opened from the audit integrator's session factory
		// and commits there. On any exception it rolls back and rethrows through exception(e), and
		// the session is closed in finally either way.
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			session.beginTransaction();
			queryOf(session, tableAccessible.getSqlInsert(), parameters).executeUpdate();
			commit(session);
		} catch (Exception e) {
			rollback(session);
			throw exception(e);
		} finally {
			close(session);
		}
	}
	
	/**
	 * Starts from Page.empty() and copies the requested index and size only when they are
	 * positive; count is copied whenever it is non-null.
	 */
	@SuppressWarnings("unchecked")
	public static Page list(
			TableAccessible tableAccessible,
			AuditRequest auditRequest
	) {
		Page page = Page.empty();
		Page inPage = auditRequest.getPage();
		if (inPage != null) {
			if (inPage.getIndex() != null && inPage.getIndex() > 0) {
				page.setIndex(inPage.getIndex());
			}
			if (inPage.getSize() != null && inPage.getSize() > 0) {
				page.setSize(inPage.getSize());
			}
			if (inPage.getCount() != null) {
				page.setCount(inPage.getCount());
			}
		}
		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		String table = tableAccessible.getTable().getQualifiedTableName().render();
		Where where = where(tableAccessible, auditRequest);
		String orderBy = orderBy(tableAccessible, auditRequest);
		List<?> items = null;
		
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			// The count reuses the same where text and parameters as the row query. With zero
			// records the page returns early, with records set and no data.
			if (Boolean.TRUE.equals(page.getCount())) {
				Query<?> query = queryOf(session, "select count(1) from " + table + " " + where.getQuery(), where.getParameters());
				// Going through a String converts whatever numeric type the count query returns
				// into a Long.
				Long records = Long.valueOf(query.getSingleResult() + "");
				page.setRecords(records);
				if (records == 0) {
					return page;
				}
			}
			// The offset is (index - 1) * size; for example, index 3 and size 20 skip 40 rows and
			// read up to 20.
			items = queryOf(
						session, 
						tableAccessible.getSqlSelect() + " " + where.getQuery() + " " + orderBy, 
						where.getParameters(),
						((page.getIndex() - 1) * page.getSize()),
						page.getSize()
					).getResultList();
		} catch (Exception e) {
			throw exception(e);
		} finally {
			close(session);
		}
		List<AuditObject> data = new ArrayList<>();
		if (items != null) {
			try {
				Select select = tableAccessible.getSelect();
				// Rows are removed from the front as they are converted, so the result list is
				// emptied while data fills.
				while (!items.isEmpty()) {
					Object[] item = (Object[]) items.remove(0);
					AuditObject object = new AuditObject();
					Object entity = entityInfo.createEntity();
					object.setContent(entity);
					// i is the running column position. valueOf returns the position after each
					// field's columns, so the audit values are read right after the entity
					// columns, in the select's order.
					int i = 0;
					for (FieldInfo field : select.getFields()) {
						i = EntityNative.valueOf(field, item, entity, i);					
					}
					object.setAction((String) item[i++]);
					Object v = item[i++];
					// Replica and entry are converted through a String, so any numeric type the
					// driver returns becomes an Integer or a Long; null stays null.
					object.setReplica(v != null ? Integer.valueOf(v + "") : null);
					object.setAuditor((String) item[i++]);
					object.setInfo((String) item[i++]);
					v = item[i++];
					object.setEntry(v != null ? Long.valueOf(v + "") : null);
					data.add(object);
				}
				page.setData(data);
			} catch (Exception e) {
				throw exception(e);
			}
		}
		return page;		
	}
	
	/**
	 * Starting with "where 1=1 " lets every filter append its clause prefixed by its own logical
	 * operator, with no special case for the first. No filters leave only "where 1=1 ".
	 */
	private static Where where(
			TableAccessible tableAccessible,
			AuditRequest	searchRequest
	) {
		StringBuilder sql = new StringBuilder("where 1=1 ");
		List<Parameter> params = new ArrayList<>();
		List<Filter> filters = searchRequest.getFilters();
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
	 * A blank field or one that resolves to no column fails the Assert with
	 * IllegalArgumentException. When condition.isConvert() is true, each value goes through the
	 * column's converter; otherwise values pass unchanged. The builder is given the number of
	 * parameters already collected from earlier filters.
	 */
	private static void filter(
			TableAccessible		tableAccessible,
			Filter 				filter, 
			StringBuilder 		sql,
			List<Parameter> 	parameters
	) {
		Assert.hasLength(filter.getField(), "Filter field is required");
		ColumnConverter columnConverter = getColumnConverter(tableAccessible, filter.getField());
		Assert.notNull(columnConverter, "Invalid filter field: " + filter.getField());
		String logic = " " + filter.getLogical().name();
		Condition condition = filter.getCondition();
		List<Object> lvals = new ArrayList<>();
		if (filter.getValues() != null) {
			if (condition.isConvert()) {
				for (Object fvalue : filter.getValues()) {
					Object value = columnConverter.getConverter().convert(fvalue);
					lvals.add(value);
				}
			} else {
				for (Object svalue : filter.getValues()) {
					lvals.add(svalue);
				}
			}
		}		
		Condition.QueryParameters queryAndParameters = condition.getBuilder().build(true, 
				logic, 
				parameters.size(), 
				columnConverter.getColumn(), 
				lvals.toArray()
				);		
		// Every parameter the builder returns is bound with the converter's Hibernate type, or a
		// null type when the column has no converter.
		List<Object> qaParams = queryAndParameters.getParameters();
		if (qaParams != null) {
			Type htype = columnConverter.getConverter() != null ? columnConverter.getConverter().getHibernateType() : null;
			for (Object qap : qaParams) {
				parameters.add(Parameter.of(htype, qap));
			}
		}
		sql.append(queryAndParameters.getQuery());
	}
	
	/**
	 * Each entry is trimmed, and null or blank entries are skipped. A leading "-" means
	 * descending; for example, ["-entry", "content.name"] gives "order by <entry column>
	 * desc,<name column> asc". An unknown field fails the Assert.
	 */
	private static String orderBy(
			TableAccessible tableAccessible,
			AuditRequest	auditRequest
	) {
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
					ColumnConverter columnConverter = getColumnConverter(tableAccessible, field);
					Assert.notNull(columnConverter, "Invalid order field: " + field);
					sortBy.append(columnConverter.getColumn()).append(" ").append((isAsc ? "asc" : "desc")).append(",");
				}
			}
		}
		// With no valid order the builder is empty and an empty string is returned; otherwise the
		// last trailing comma is dropped first.
		if (sortBy.length() > 1) {
			sortBy.deleteCharAt(sortBy.length() - 1);
			return "order by " + sortBy.toString();
		}
		return "";
	}
	
	/**
	 * A "content."-prefixed field is stripped to the entity field name, so "content.name" is
	 * looked up as "name" through entityInfo. Any other field is looked up among the audit column
	 * keys, and its column name is paired with that column's converter. When nothing matches, null
	 * is returned and the callers' asserts reject the field.
	 */
	private static ColumnConverter getColumnConverter(TableAccessible tableAccessible, String field) {		
		ColumnConverter columnConverter = null;
		EntityInfo entityInfo = tableAccessible.getEntityInfo();		
		if (field.startsWith("content.") && entityInfo != null) {
			String enfld = field.substring("content".length() + 1);
			columnConverter = entityInfo.getColumnConverter(enfld);
		} else {
			ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(field);
			if (columnAccessible != null) {
				columnConverter = ColumnConverter.of(columnAccessible.getColumn().getName(), columnAccessible.getConverter());
			}
		}
		return columnConverter;
	}
	
}
