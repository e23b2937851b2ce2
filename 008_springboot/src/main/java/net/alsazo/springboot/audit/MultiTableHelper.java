/*
 * Extends a Hibernate table with five audit columns (action, replica, auditor, info and entry),
 * then writes entity snapshots into it and reads them back in pages. createTableAccessible must
 * run first. It builds the native insert and select SQL over the entity fields followed by the
 * audit columns, and stores them in a TableAccessible. save and list depend on that column order:
 * save binds parameters in the same order, and data reads row values by position. createIdIndex
 * adds one index per id column. list turns request filters and orders into a where clause and an
 * order-by clause and maps each row into an AuditObject.
 */
package net.alsazo.springboot.audit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.Type;

final class MultiTableHelper {
	
	private MultiTableHelper() {}
	
	static InternalClass.TableAccessible createTableAccessible(EntityIntegrator integrator, EntityInfo entityInfo, Table table, InternalClass.AColumn tcolumn, InternalClass.ALength tlength) throws Exception {
		// Keyed by the names "action", "replica", "auditor", "info" and "entry";
		// getColumnConverter looks up filter and order fields by these keys, so renaming a key
		// changes the accepted request field names.
		final Map<String, InternalClass.ColumnAccessible> columns = new LinkedHashMap<>();
		
		final MetadataBuildingContext mbc = integrator.getMetadataBuildingContext();
				
		// Action is the only string audit column not marked nullable; its name and length come
		// from the supplied column and length settings.
		final Column action = AuditHelper.createColumn(
				new InternalClass.ColumnCandidate()
				.setMetadataBuildingContext(mbc)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getAction())
				.setLength(tlength.getAction())
		);
		table.addColumn(action);
		columns.put("action", InternalClass.ColumnAccessible.of(action, String.class, null, null, null));
		
		final Column replica = AuditHelper.createColumn(
				new InternalClass.ColumnCandidate()
				.setMetadataBuildingContext(mbc)
				.setTable(table)
				.setJavaType(Integer.class)
				.setHibernateType(DataType.Integer)
				.setName(tcolumn.getReplica())
				.setNullable(Boolean.TRUE)
		);
		
		table.addColumn(replica);
		columns.put("replica", InternalClass.ColumnAccessible.of(replica, Integer.class, null, null, null));
		
		final Column auditor = AuditHelper.createColumn(
				new InternalClass.ColumnCandidate()
				.setMetadataBuildingContext(mbc)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getAuditor())
				.setLength(tlength.getAuditor())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(auditor);
		columns.put("auditor", InternalClass.ColumnAccessible.of(auditor, String.class, null, null, null));
		
		final Column info = AuditHelper.createColumn(
				new InternalClass.ColumnCandidate()
				.setMetadataBuildingContext(mbc)
				.setTable(table)
				.setJavaType(String.class)
				.setHibernateType(DataType.String)
				.setName(tcolumn.getInfo())
				.setLength(tlength.getInfo())
				.setNullable(Boolean.TRUE)
		);
		table.addColumn(info);
		columns.put("info", InternalClass.ColumnAccessible.of(info, String.class, null, null, null));
		
		final Column entry = AuditHelper.createColumn(
				new InternalClass.ColumnCandidate()
				.setMetadataBuildingContext(mbc)
				.setTable(table)
				.setJavaType(Long.class)
				.setHibernateType(DataType.Long)
				.setName(tcolumn.getEntry())
		);
		// Putting entry into the map before adding it to the table is harmless, because the map
		// only serves lookups by key.
		columns.put("entry", InternalClass.ColumnAccessible.of(entry, Long.class, null, null, null));
		table.addColumn(entry);
		
		final EntityNative.Select	select 	= EntityNative.Select.of(entityInfo, 0, null);
		final String				tblName = table.getQualifiedTableName().render();

		final StringBuilder qlSelect 	= new StringBuilder();
		final StringBuilder qlInto 		= new StringBuilder();
		final StringBuilder qlValues 	= new StringBuilder();
		// A fresh entity gives appendInsert something to read while it builds the column list and
		// placeholders; the parameters collected from it are never used.
		final Object entity				= entityInfo.createEntity();
		final List<EntityNative.Parameter> parameters = new ArrayList<>();
		
		for (String name : entityInfo.getFieldInfoNames()) {
			final FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			EntityNative.appendSelect(fieldInfo, select,  qlSelect, "", 0, false);
			EntityNative.appendInsert(fieldInfo, qlInto, qlValues, parameters, entity);
		}
		// The audit columns follow every entity column, and data relies on this to find action
		// right after the last entity value.
		qlSelect.append(action.getName()).append(",")
				.append(replica.getName()).append(",")
				.append(auditor.getName()).append(",")
				.append(info.getName()).append(",")
				.append(entry.getName()).append(",");
		
		// Drops the comma written after the entry column, leaving a valid column list.
		qlSelect.deleteCharAt(qlSelect.length() - 1);
		
		qlInto .append(action.getName()).append(",")
				.append(replica.getName()).append(",")
				.append(auditor.getName()).append(",")
				.append(info.getName()).append(",")
				.append(entry.getName()).append(",");
		
		qlInto.deleteCharAt(qlInto.length() - 1);
		
		// Five placeholders, in the same order as the audit columns in qlInto and the audit
		// parameters that save appends.
		qlValues.append("?,") // action
				.append("?,") // replica
				.append("?,") // auditor
				.append("?,") // info
				.append("?,"); // entry
		
		qlValues.deleteCharAt(qlValues.length() - 1);
		
		// For a table rendered as audit_user this gives "insert into audit_user (<entity
		// columns>,<action>,<replica>,<auditor>,<info>,<entry>) values (<entity
		// placeholders>,?,?,?,?,?)".
		final String sqlInsert = "insert into " + tblName + " (" + qlInto.toString() + ") values (" + qlValues.toString() + ")";
		// Has no where clause; list appends the filter clause and the order-by clause at query
		// time.
		final String sqlSelect = "select " + qlSelect.toString() + " from " + tblName;
		
		final InternalClass.TableAccessible tableAccessible = new InternalClass.TableAccessible();
		tableAccessible.setEntityInfo(entityInfo);
		tableAccessible.setTable(table);
		tableAccessible.setColumnAccessibles(columns);
		tableAccessible.setColumnName(tcolumn);
		tableAccessible.setSqlInsert(sqlInsert);
		tableAccessible.setSqlSelect(sqlSelect);
		tableAccessible.setSelect(select);
		
		return tableAccessible;
	}
	
	/**
	 * Columns are indexed by name so each id field's column can be matched to the table; id
	 * columns missing from the table are skipped without error.
	 */
	static void createIdIndex(EntityInfo entityInfo, Table table) {
		final Map<String, Column> columns = new LinkedHashMap<>();
		for (Column column : table.getColumns()) {
			columns.put(column.getName(), column);
		}
		IdInfo idInfo = entityInfo.getIdInfo();
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			addEmbbededIdIndex(entityInfo, idInfo, table, columns);
		} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			for (String name : idInfo.getFields()) {
				final FieldInfo fieldInfo 	= entityInfo.getFieldInfo(name);
				final Column column 		= columns.get(fieldInfo.getColumn().getName());
				if (column != null) {
					addIndex(table, column);
				}
			}
		} else {
			// For any other id type only the first id field is indexed; an id with no fields gets
			// no index.
			final Iterator<String> iterator = idInfo.getFields().iterator();
			if (iterator.hasNext()) {
				final FieldInfo fieldInfo 	= entityInfo.getFieldInfo(iterator.next());
				final Column column 		= columns.get(fieldInfo.getColumn().getName());
				if (column != null) {
					addIndex(table, column);
				}	
			}
		}
	}
	
	private static void addEmbbededIdIndex(EntityInfo entityInfo, IdInfo idInfo, Table table, Map<String, Column> columns) {
		// Reads only the first id field, which holds the embedded id object; attribute overrides,
		// when present, supply the column names in place of the embedded entity's own columns.
		final FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
		if (fieldInfo.hasAttributeOverrides()) {
			final AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
			for (String name : attributeOverrides.getColums()) {
				final Column column = columns.get(name);
				if (column != null) {
					addIndex(table, column);
				}
			}
		} else {
			final EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
			for (String name : embeddedInfo.getFieldInfoNames()) {
				final FieldInfo finfo 	= embeddedInfo.getFieldInfo(name);
				final Column column 	= columns.get(finfo.getColumn().getName());
				if (column != null) {
					addIndex(table, column);
				}
			}
		}
	}
	
	private static void addIndex(Table table, Column column) {
		Index index = new Index();
		// For table audit_user and column id the index is named idx_audit_user_id.
		index.setName("idx_" + table.getName() + "_" + column.getName());
		index.addColumn(column);
		index.setTable(table);
		table.addIndex(index);
	}
	
	static void save(InternalClass.TableAccessible tableAccessible, AuditInfo auditInfo, String action, Object object) throws Exception {
		// Replica is looked up by the object's runtime class and may be null, which the nullable
		// replica column accepts.
		final Integer replica = auditInfo.getReplica(object.getClass());
		
		final List<EntityNative.Parameter> parameters = new ArrayList<>();
		final EntityInfo entityInfo = tableAccessible.getEntityInfo();
		
		for (String name : entityInfo.getFieldInfoNames()) {
			final FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			// The throwaway builders discard the SQL text; only the parameters are kept. Fields
			// are visited in the same order as in createTableAccessible, so each value meets its
			// placeholder.
			EntityNative.appendInsert(fieldInfo, new StringBuilder(), new StringBuilder(), parameters, object);
		}
		parameters.add(EntityNative.Parameter.of(DataType.String, action));
		parameters.add(EntityNative.Parameter.of(DataType.Integer, replica));
		parameters.add(EntityNative.Parameter.of(DataType.String, auditInfo.getAuditor()));
		parameters.add(EntityNative.Parameter.of(DataType.String, auditInfo.getInfo()));
		// The entry column holds the current time as epoch milliseconds.
		parameters.add(EntityNative.Parameter.of(DataType.Long, TimeHelper.currentEpochMillis()));
		
		Session session = null;
		try {
			// Uses its own session and transaction, so the audit row is committed apart from any
			// work the caller is doing.
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			session.beginTransaction();
			EntityNative
			.queryOf(session, tableAccessible.getSqlInsert(), parameters)
			.executeUpdate();		
			EntityHelper.commit(session);
		} catch (Exception e) {
			// Any failure, including one from commit, rolls back and is rethrown through
			// ErrorHelper; the finally block closes the session on every path.
			EntityHelper.rollback(session);
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}
	
	public static Page list(InternalClass.TableAccessible tableAccessible, AuditRequest auditRequest) {
		final Page page 				= Page.of(auditRequest.getPage());
		final String table 				= tableAccessible.getTable().getQualifiedTableName().render();
		final InternalClass.Where where = where(tableAccessible, auditRequest);
		final String orderBy			= orderBy(tableAccessible, auditRequest);
		
		List<?> items = null;
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			// Counting happens only when the page asks for it; when the count is zero the page is
			// returned without running the select or setting data.
			if (Boolean.TRUE.equals(page.getCount())) {
				final Query<?> query = EntityNative.queryOf(session, "select count(1) from " + table + " " + where.getQuery(), where.getParameters());
				// The numeric type of a native count result is not fixed, so it is read through
				// its string form.
				final Long records = Long.valueOf("" + query.getSingleResult());
				page.setRecords(records);
				if (records.longValue() == 0) {
					return page;
				}
			}
			// The row offset treats the page index as starting at 1: index 3 with size 20 skips 40
			// rows.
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
		
		// Rows are mapped after the session has closed, using only the raw arrays the native query
		// returned.
		final List<AuditObject> data = data(items, tableAccessible);
		return page.setData(data);
	}
	
	private static List<AuditObject> data(List<?> items, InternalClass.TableAccessible tableAccessible) {
		final EntityInfo entityInfo = tableAccessible.getEntityInfo();
		final List<AuditObject> data = new ArrayList<>();
		if (items != null) {
			try {
				final EntityNative.Select select = tableAccessible.getSelect();
				// Rows are removed from the front as they are read, so the list passed in is left
				// empty.
				while(!items.isEmpty()) {
					Object[] item = (Object[]) items.remove(0);
					AuditObject object = new AuditObject();
					final Object entity = entityInfo.createEntity();
					MapStringObject map = new MapStringObject();
					object.setContent(map);
					int i = 0;
					// valueOf fills the entity from the row and returns the next position, so
					// after the last field i points at the action value.
					for (FieldInfo field : select.getFields()) {
						i = EntityNative.valueOf(field, item, entity, i);
						map.put(field.getName(), field.getValue(entity));
					}
					// The audit values are read in the select order: action, replica, auditor,
					// info, entry.
					object.setAction((String) item[i++]);
					Object v = item[i++];
					// Replica and entry go through their string form because the driver may return
					// a different numeric type.
					object.setReplica(v != null ? Integer.valueOf("" + v) : null);
					object.setAuditor((String) item[i++]);
					object.setInfo((String) item[i++]);
					v = item[i];
					object.setEntry(v != null ? Long.valueOf("" + v) : null);
					data.add(object);
				}
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return data;
	}
	
	private static InternalClass.Where where(InternalClass.TableAccessible tableAccessible, AuditRequest auditRequest) {
		// The always-true condition lets every filter fragment start with its own logical
		// operator.
		StringBuilder sql = new StringBuilder("where 1=1 ");
		List<EntityNative.Parameter> params = new ArrayList<>();
		List<Filter> filters = auditRequest.getFilters();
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
	
	private static void filter(InternalClass.TableAccessible tableAccessible, Filter filter, StringBuilder sql, List<EntityNative.Parameter> parameters) {
		// A blank field or one that names neither an audit column nor a "content." entity field
		// stops the request with an error.
		ErrorHelper.throwBlank(filter.getField(), () -> "Filter field required");
		
		EntityNative.ColumnConverter	columnConverter = ObjectHelper.useOrDefault(getColumnConverter(tableAccessible, filter.getField()), null);
		ErrorHelper.throwNull(columnConverter, () -> StringHelper.format("Invalid filter field: {}", filter.getField()));
		Converter 						converter 		= ObjectHelper.callIf(null != columnConverter, columnConverter::getConverter);
		
		// The operator name is prefixed with a space, for example " AND", so the fragment can be
		// appended directly.
		String logic = " " + filter.getLogical().name();
		Condition condition = filter.getCondition();
		List<Object> lvals = new ArrayList<>();
		if (filter.getValues() != null) {
			// Values are run through the column's converter only when the condition asks for it;
			// otherwise they are bound as given.
			if (condition.isConvert()) {
				for (Object fvalue: filter.getValues()) {
					Object value = converter.convert(fvalue);
					lvals.add(value);
				}
			} else {
				for (Object svalue: filter.getValues()) {
					lvals.add(svalue);
				}
			}
		}
		// The current parameter count is passed so the builder can continue from the placeholders
		// earlier filters already used.
		Condition.QueryParameters queryAndParameters = condition.getBuilder().build(true, logic, parameters.size(), columnConverter.getColumn(), lvals.toArray());
		List<Object> qaParams = queryAndParameters.getParameters();
		if (qaParams != null) {
			// Every value of one filter is bound with the converter's Hibernate type, or with no
			// type when there is no converter.
			Type htype = columnConverter.getConverter() != null ? columnConverter.getConverter().getHibernateType() : null;
			for (Object qap : qaParams) {
				parameters.add(EntityNative.Parameter.of(htype, qap));
			}
		}
		sql.append(queryAndParameters.getQuery());
	}
	
	private static String orderBy(InternalClass.TableAccessible tableAccessible, AuditRequest auditRequest) {
		StringBuilder sortBy = new StringBuilder();
		StringSet orders = auditRequest.getOrders();
		if (orders != null) {
			for (String order : orders) {
				String field 	= order != null ? order.trim() : "";
				if (!field.isEmpty()) {
					// A leading "-" means descending: orders "-entry" and "content.name" give
					// "order by <entry column> desc,<name column> asc".
					boolean isAsc 	= !field.startsWith("-");
					field 			= ObjectHelper.useOrElse(isAsc, field, field.substring(1));
					EntityNative.ColumnConverter columnConverter = ObjectHelper.useOrDefault(getColumnConverter(tableAccessible, field), null);
					final String iField = field;
					// An order field that resolves to no column fails the request instead of being
					// ignored.
					ErrorHelper.throwNull(columnConverter, () -> StringHelper.format("Invalid order field: {}", iField));
					sortBy.append(columnConverter.getColumn()).append(" ").append(isAsc ? "asc" : "desc").append(",");
				}
			}
		}
		// With no usable orders the clause is empty, so the select keeps the database's default
		// row order.
		return ObjectHelper.callOrElse(
				!StringHelper.isEmpty(sortBy), 
				() -> {
					sortBy.deleteCharAt(sortBy.length() - 1);
					return "order by " + sortBy.toString();
				}, 
				() -> ""
		);
	}
	
	private static EntityNative.ColumnConverter getColumnConverter(InternalClass.TableAccessible tableAccessible, String field) {
		EntityNative.ColumnConverter columnConverter = null;
		final EntityInfo entityInfo = tableAccessible.getEntityInfo();
		// A "content." prefix resolves against the entity's fields, so "content.name" looks up
		// entity field "name". Without an entity info, such a field falls through to the audit
		// column lookup and then resolves to nothing.
		if (field.startsWith("content.") && entityInfo != null) {
			String enfld = field.substring("content".length() + 1);
			columnConverter = entityInfo.getColumnConverter(enfld);
		} else {
			// Other names must be one of the audit column keys; unknown names return null, which
			// the callers reject.
			InternalClass.ColumnAccessible columnAccessible = tableAccessible.getColumnAccessibles().get(field);
			if (columnAccessible != null) {
				columnConverter = EntityNative.ColumnConverter.of(columnAccessible.getColumn().getName(), columnAccessible.getConverter());
			}
		}
		return columnConverter;
	}
}
