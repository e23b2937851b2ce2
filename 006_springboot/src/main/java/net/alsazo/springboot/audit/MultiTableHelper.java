/*
 * Keeps a separate audit table for an entity and reads it back in pages. createTableAccessible
 * adds five audit columns (action, replica, auditor, info, entry) to a Hibernate mapping table and
 * prebuilds native insert and select SQL: the entity's field columns come first, then those five.
 * save binds values in that same order and runs the insert in its own session and transaction.
 * list turns request filters and sort keys into a where clause and an order-by, can count first,
 * pages the select, and maps each row back onto a new entity plus the audit fields. Filter and
 * sort names are either "content."-prefixed entity fields or the audit column keys.
 */
package net.alsazo.springboot.audit;

import static net.alsazo.springboot.audit.AuditHelper.createColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.audit.AuditHelper.ColumnAccessible;
import net.alsazo.springboot.audit.AuditHelper.TableAccessible;
import net.alsazo.springboot.audit.AuditHelper.Where;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Condition.QueryParameters;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.EntityHelper;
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
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

/**
 * Static-only helper; the private constructor stops instantiation.
 */
final class MultiTableHelper {
	
	private MultiTableHelper() {}
	
	/**
	 * Each audit column is registered under a fixed key ("action", "replica", ...).
	 * getColumnConverter later resolves filter and sort names by these keys.
	 */
	protected static TableAccessible createTableAccessible(
			EntityIntegrator integrator, 
			EntityInfo entityInfo, 
			Table table, 
			AuditHelper.AColumn tcolumn,
			AuditHelper.ALength tlength) throws Exception {
		
		Map<String, ColumnAccessible> columns = new LinkedHashMap<String, ColumnAccessible>();
		
		org.hibernate.mapping.Column action = createColumn(integrator.getMetadata(), table, String.class, StringType.INSTANCE, tcolumn.getAction(), tlength.getAction(), false);
		table.addColumn(action);
		columns.put("action", ColumnAccessible.of(action, String.class, null, null));
		
		org.hibernate.mapping.Column replica = createColumn(integrator.getMetadata(), table, Integer.class, IntegerType.INSTANCE, tcolumn.getReplica(), true);
		table.addColumn(replica);
		columns.put("replica", ColumnAccessible.of(replica, Integer.class, null, null));
		
		org.hibernate.mapping.Column auditor = createColumn(integrator.getMetadata(), table, String.class, StringType.INSTANCE, tcolumn.getAuditor(), tlength.getAuditor(), true);
		table.addColumn(auditor);
		columns.put("auditor", ColumnAccessible.of(auditor, String.class, null, null));
				
		org.hibernate.mapping.Column info = createColumn(integrator.getMetadata(), table, String.class, StringType.INSTANCE, tcolumn.getInfo(), tlength.getInfo(), true);
		table.addColumn(info);
		columns.put("info", ColumnAccessible.of(info, String.class, null, null));
		
		org.hibernate.mapping.Column entry = createColumn(integrator.getMetadata(), table, Long.class, LongType.INSTANCE, tcolumn.getEntry());
		columns.put("entry", ColumnAccessible.of(entry, Long.class, null, null));
		table.addColumn(entry);
		
		// This Select is filled by appendSelect below and stored on the result, so list reads row
		// values in the same order the select columns were appended.
		Select select = Select.of(entityInfo, 0, null);
		
		// Persistence
		String tblName = table.getQualifiedTableName().render();
		StringBuilder qlSelect = new StringBuilder();
		StringBuilder qlInto = new StringBuilder();
		StringBuilder qlValues = new StringBuilder();
			
		// A throwaway entity is passed only so appendInsert can write the column list and
		// placeholders. The parameters collected here are never stored; save gathers real values
		// on each call.
		Object entity = entityInfo.createEntity();
		
		List<Parameter> parameters = new ArrayList<Parameter>();
		
		for (String name : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			EntityNative.appendSelect(fieldInfo, select, qlSelect, "", 0, false);
			EntityNative.appendInsert(
				fieldInfo, 
				qlInto, 
				qlValues, 
				parameters, 
				entity
			);
		}

		// audit columns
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
		// The audit columns go last, each followed by a comma, and only the final comma is
		// removed, e.g. "...,entry_col," becomes "...,entry_col".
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
		// Five placeholders, one for each audit value that save appends after the entity values.
		qlValues.append("?,?,?,?,?,");
		qlValues.deleteCharAt(qlValues.length() - 1);
		
		// For example "insert into aud_tbl (f1,f2,action,replica,auditor,info,entry) values
		// (?,?,?,?,?,?,?)". The parameters bound in save must follow exactly this column order.
		String sqlInsert = "insert into " + tblName + " (" + qlInto.toString() + ") values (" + qlValues.toString() + ")"; 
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
	 * Gathers the table's columns by name, then adds a one-column index for each id column found.
	 * An embedded id with attribute overrides uses the override names; an embedded id without them
	 * uses the embedded entity's field columns; a composite id uses each id field's column; any
	 * other id uses the first id field. Names that match no table column are skipped.
	 */
	protected static void createIdIndex(EntityInfo entityInfo, Table table) {
		Map<String, org.hibernate.mapping.Column> columns = new HashMap<String, org.hibernate.mapping.Column>();
		Iterator<org.hibernate.mapping.Column> iter = table.getColumnIterator();
		while (iter.hasNext()) {
			org.hibernate.mapping.Column column = iter.next();
			columns.put(column.getName(), column);
		}
		
		IdInfo idInfo = entityInfo.getIdInfo();
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// An embedded id is read from its first id field only.
			FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			if (fieldInfo.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
				for (String name : attributeOverrides.getColums()) {
					org.hibernate.mapping.Column column = columns.get(name);
					if (column != null) {
						addIndex(table, column);
					}
				}
			} else {
				EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
				for (String name : embeddedInfo.getFieldInfoNames()) {
					FieldInfo finfo = embeddedInfo.getFieldInfo(name);
					org.hibernate.mapping.Column column = columns.get(finfo.getColumn().getName());
					if (column != null) {
						addIndex(table, column);
					}
				}
			}
		} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			for (String name : idInfo.getFields()) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				org.hibernate.mapping.Column column = columns.get(fieldInfo.getColumn().getName());
				if (column != null) {
					addIndex(table, column);
				}
			}
		} else {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			org.hibernate.mapping.Column column = columns.get(fieldInfo.getColumn().getName());
			if (column != null) {
				addIndex(table, column);
			}	
		}
		
	}
	
	/**
	 * The index name joins the table and column names, e.g. table "user_aud" and column "id" give
	 * "idx_user_aud_id".
	 */
	private static void addIndex(Table table, org.hibernate.mapping.Column column) {
		Index index = new Index();
		index.setName("idx_" + table.getName() + "_" + column.getName());
		index.addColumn(column);
		index.setTable(table);
		table.addIndex(index);
	}
	
	/**
	 * The replica number is looked up from auditInfo by the object's runtime class.
	 */
	protected static void save(
			TableAccessible tableAccessible, 
			AuditInfo auditInfo, 
			String action, 
			Object object) throws Exception {
		
		Integer replica = auditInfo.getReplica(object.getClass());
		
		List<Parameter> parameters = new ArrayList<Parameter>();
		
		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		
		for (String name : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			// The builders are discarded; only the parameters matter. They are filled in the same
			// field order used when the insert SQL was built, so they line up with its
			// placeholders.
			EntityNative.appendInsert(
				fieldInfo, 
				new StringBuilder(), 
				new StringBuilder(), 
				parameters, 
				object);
		}
		
		// action
		parameters.add(Parameter.of(StringType.INSTANCE, action));
		
		// replica
		parameters.add(Parameter.of(IntegerType.INSTANCE, replica));
				
		// auditor
		parameters.add(Parameter.of(StringType.INSTANCE, auditInfo.getAuditor()));
		
		// info
		parameters.add(Parameter.of(StringType.INSTANCE, auditInfo.getInfo()));
				
		// entry
		parameters.add(Parameter.of(LongType.INSTANCE, TimeUtil.currentEpochMillis()));

		Session session = null;
	  	try {
	  		// The insert runs in a new session from the audit integrator with its own transaction,
	  		// committed here.
	  		session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
	  		session.beginTransaction();
	  		EntityNative.queryOf(session, tableAccessible.getSqlInsert(), parameters).executeUpdate();
	  		EntityHelper.commit(session);
	  	} catch (Exception e) {
	  		// Any failure rolls back and is rethrown wrapped. The finally block closes the session
	  		// on both paths.
	  		EntityHelper.rollback(session);
	  		throw FrameworkUtil.exception(e);
	  	} finally {
	  		EntityHelper.close(session);
	  	}
		
	}
	
	/**
	 * The page starts from Page.empty(). A request index or size replaces the default only when it
	 * is positive, and count is copied only when it is non-null.
	 */
	public static Page list(
			TableAccessible tableAccessible, 
			AuditRequest auditRequest) {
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
		
		Where where  = where(tableAccessible, auditRequest);
		String orderBy = orderBy(tableAccessible, auditRequest);
				
		List<?> items = null;
		
		Session session = null;
		try {
			session = tableAccessible.getAuditIntegrator().getSessionFactory().openSession();
			// The count uses the same where clause and parameters as the data query. Zero records
			// returns the page at once, with no data query.
			if (Boolean.TRUE.equals(page.getCount())) {		
				Query<?> query = EntityNative.queryOf(session, "select count(1) from " + table + " " + where.getQuery(), where.getParameters());
				// The count result is converted through its string form, so any numeric type the
				// driver returns is accepted.
				Long records = Long.valueOf(query.getSingleResult() + "");
				page.setRecords(records);
				if (records == 0) {
					return page;
				}
			}
			// The offset is (index - 1) * size; for example index 3 and size 20 skip 40 rows and
			// fetch 20.
			items = EntityNative.queryOf(
				session, 
				tableAccessible.getSqlSelect() + " " + where.getQuery() + " " + orderBy, 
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
		
		List<AuditObject> data = new ArrayList<AuditObject>();
		if (items != null) {
			try {
				Select select = tableAccessible.getSelect();
				// Rows are taken from the front of the result list until it is empty.
				while (!items.isEmpty()) {
					Object[] item = (Object[]) items.remove(0);
					
					AuditObject object = new AuditObject();
					Object entity = entityInfo.createEntity();
					object.setContent(entity);
					
					int i = 0;
					// valueOf returns the next column position. After the entity fields, the five
					// audit values follow in sqlSelect order: action, replica, auditor, info,
					// entry.
					for (FieldInfo field : select.getFields()) {
						i = EntityNative.valueOf(field, item, entity, i);
					}
					
					// action
					object.setAction((String) item[i++]);
					// replica
					Object v = item[i++];
					// Replica and entry are converted through their string form, so any numeric
					// type from the driver maps to Integer or Long; a null stays null.
					object.setReplica(v != null ? Integer.valueOf(v + "") : null);
					
					// auditor
					object.setAuditor((String) item[i++]);
					
					// info
					object.setInfo((String) item[i++]);
					
					// entry
					v = item[i++];
					object.setEntry(v != null ? Long.valueOf(v + "") : null);
									
					data.add(object);
				}
				page.setData(data);
			} catch (Exception e) {
		  		throw FrameworkUtil.exception(e);
		  	}
		}
		
		return page;
	}	
	
	private static Where where(
			TableAccessible tableAccessible, 
			AuditRequest auditRequest) {
		
		// "where 1=1" lets every filter fragment start with its own logical operator, so the first
		// filter needs no special case.
		StringBuilder sql = new StringBuilder("where 1=1 ");
		List<Parameter> params = new ArrayList<Parameter>();
		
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
	
	private static void filter(
			TableAccessible tableAccessible, 
			Filter filter, 
			StringBuilder sql, 
			List<Parameter> parameters) {
		
		// A blank or unknown field name fails the Spring Assert with an IllegalArgumentException
		// before any SQL is run.
		Assert.hasLength(filter.getField(), "Filter field is required");
		
		ColumnConverter columnConverter = getColumnConverter(tableAccessible, filter.getField());
		Assert.notNull(columnConverter, "Invalid filter field: " + filter.getField());
		
		String logic = " " + filter.getLogical().name();
		Condition condition = filter.getCondition();
		
		List<Object> lvals = new ArrayList<Object>(); 
		if (filter.getValues() != null) {
			// When the condition asks for conversion, each raw value goes through the column's
			// converter; otherwise the values are passed on as given.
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
		
		// The number of parameters collected so far is passed, so this fragment's parameters come
		// after those of earlier filters.
		QueryParameters queryAndParameters = condition.getBuilder().build(
			true, 
			logic, 
			parameters.size(), 
			columnConverter.getColumn(), 
			lvals.toArray()
		);
		
		List<Object> qaParams = queryAndParameters.getParameters();
		if (qaParams != null) {
			// Every parameter of this fragment gets the converter's Hibernate type, or null when
			// the column has no converter.
			Type htype = columnConverter.getConverter() != null ? columnConverter.getConverter().getHibernateType() : null;
			for (Object qap : qaParams) {
				parameters.add(Parameter.of(htype, qap));
			}
		}
		
		sql.append(queryAndParameters.getQuery());
	}
	
	/**
	 * A leading "-" means descending and blank entries are skipped. For example ["-content.name",
	 * "entry"] gives "order by name_col desc,entry_col asc". An unknown name fails the Assert.
	 */
	private static String orderBy(
			TableAccessible tableAccessible, 
			AuditRequest auditRequest) {
		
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
					sortBy.append(columnConverter.getColumn()).append(" ").append(isAsc ? "asc" : "desc").append(",");
				}
			}
		}
		
		// The trailing comma is removed. With no valid orders an empty string is returned, so the
		// query has no order-by.
		if (sortBy.length() > 1) {
			sortBy.deleteCharAt(sortBy.length() - 1);    
			return "order by " + sortBy.toString();
		}
		return "";
		
	}  
	
	/**
	 * "content.x" drops the first eight characters ("content" plus the dot) and looks up "x" on
	 * the entity. Any other name must match an audit column key such as "entry". Returns null when
	 * nothing matches, and callers assert on that.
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
				columnConverter = ColumnConverter.of(
					columnAccessible.getColumn().getName(),
					columnAccessible.getConverter()
				);
			}
		}
		return columnConverter;
	}
	
}
