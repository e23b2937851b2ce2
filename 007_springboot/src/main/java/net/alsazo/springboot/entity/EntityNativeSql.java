/*
 * Builds native SQL fragments for one mapped entity under a chosen alias, and turns result rows
 * back into entity objects. The constructor reads the entity metadata into three parts: an ordered
 * list of id columns, a map from field name to column, and the remaining field names. It skips any
 * column that has already been taken. columnSql writes the select list and records in
 * selectFieldInfos which non-id fields it picked. valueOf then reads a row in that same order, so
 * columnSql must run on the same instance before valueOf. Static helpers build join, filter and
 * order clauses, and they run count, paged and single-row queries with positional parameters
 * numbered from 1.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.hibernate.query.QueryProducer;

public final class EntityNativeSql {

	private final String alias;
	private final String table;

	private final EntityInfo entityInfo;
	private final List<FieldInfo> idFieldInfos;
	private final Map<String, FieldInfo> nameFields;

	private final List<String> nonIdFieldNames;
	/**
	 * This list is mutable. The most recent columnSql call fills it, and valueOf and totalColumns
	 * read it.
	 */
	private final List<FieldInfo> selectFieldInfos = new ArrayList<>();

	private EntityNativeSql(EntityInfo entityInfo, String alias) {
		this.alias			= alias;
		this.entityInfo		= entityInfo;
		String schema		= this.entityInfo.getTableSchema();
		// The schema prefix is added only when the schema is non-empty: schema "app" and table
		// "users" give "app.users".
		this.table			= (!schema.isEmpty() ? (schema + ".") : "") + this.entityInfo.getTableName();
		IdInfo idInfo		= entityInfo.getIdInfo();
		
		List<FieldInfo> mIdFieldInfos	= new ArrayList<>();
		Map<String, FieldInfo> mNameFields = new HashMap<>();
		List<String> mNonIdFieldNames	= new ArrayList<>();
		
		List<String> allNames	= new ArrayList<>(entityInfo.getFieldInfoNames());
		// Tracks column names already taken, so a column mapped by two fields appears only once.
		// Id fields are handled first, so they win over non-id fields that share their column.
		Set<String> columns		=  new HashSet<>();		
		// Id Fields		
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// For an embedded id, the single id field holds the embedded object. That object's own
			// fields become the id columns, keyed as "idName.field", for example "id.code".
			String idName	= idInfo.getFields().iterator().next();
			allNames.remove(idName);
			EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();			
			for (String name : embeddedInfo.getFieldInfoNames()) {
				FieldInfo finfo	= embeddedInfo.getFieldInfo(name);	
				if (!columns.contains(finfo.getColumn())) {
					columns.add(finfo.getColumn());
					mIdFieldInfos.add(finfo);
					mNameFields.put(idName + "." + name, finfo);
				}				
			}
		} else {
			for (String fname : idInfo.getFields()) {
				allNames.remove(fname);
				FieldInfo finfo	= entityInfo.getFieldInfo(fname);				
				if (!columns.contains(finfo.getColumn())) {
					columns.add(finfo.getColumn());					
					mIdFieldInfos.add(finfo);
					mNameFields.put(fname, finfo);
				}				
			}
		}		
		// Non Id Fields
		for (String fname : allNames) {
			FieldInfo finfo	= entityInfo.getFieldInfo(fname);
			if (!columns.contains(finfo.getColumn())) {
				columns.add(finfo.getColumn());
				mNameFields.put(fname, finfo);
				mNonIdFieldNames.add(fname);
			}			
		}
		columns.clear();
		this.idFieldInfos		= Collections.unmodifiableList(mIdFieldInfos);
		this.nameFields			= Collections.unmodifiableMap(mNameFields);
		this.nonIdFieldNames	= Collections.unmodifiableList(mNonIdFieldNames);
	}
	
	public String alias() {
		return alias;
	}
	
	public Class<?> entityClass() {
		return entityInfo.getEntityClass();
	}
	
	/**
	 * Counts the id columns plus the fields picked by the last columnSql call. Before any call,
	 * only the id columns are counted.
	 */
	public int totalColumns() {
		return idFieldInfos.size() + selectFieldInfos.size();
	}
	
	public String columnSql() {
		return columnSql(false, null);
	}
	
	public String columnSql(boolean withAlias) {
		return columnSql(withAlias, null);
	}
	
	/**
	 * Each column gets a positional label alias_i. With alias "u", one id column and one field,
	 * and withAlias true, the result is "u.id as u_0,u.name as u_1". Id columns are never
	 * excluded, and excludeFields is matched against the field names in nonIdFieldNames.
	 */
	public String columnSql(boolean withAlias, Collection<String> excludeFields) {
		selectFieldInfos.clear();
		StringBuilder sbQl	= new StringBuilder();		
		int i = 0;
		for (FieldInfo idFieldInfo : idFieldInfos) {
			popColumnQl(sbQl, idFieldInfo, withAlias, i);
			i++;
		}
		if (excludeFields != null) {
			for (String fname : nonIdFieldNames) {
				if (!excludeFields.contains(fname)) {
					FieldInfo finfo	= entityInfo.getFieldInfo(fname);
					selectFieldInfos.add(finfo);			
					popColumnQl(sbQl, finfo, withAlias, i);
					i++;
				}
			}
		} else {
			for (String fname : nonIdFieldNames) {
				FieldInfo finfo	= entityInfo.getFieldInfo(fname);
				selectFieldInfos.add(finfo);			
				popColumnQl(sbQl, finfo, withAlias, i);
				i++;
			}
		}		
		// Drops the trailing comma. When no columns were written the builder is empty, so nothing
		// is removed.
		if (sbQl.length() > 1) {
			sbQl.deleteCharAt(sbQl.length() - 1);
		}
		return sbQl.toString();
	}
	
	private void popColumnQl(StringBuilder sbQl, FieldInfo finfo, boolean withAlias, int i) {
		if (withAlias) {
			sbQl.append(alias).append(".").append(finfo.getColumn())
				.append(" as ")
				.append(alias).append("_").append(i)
				.append(",");
		} else {
			sbQl.append(finfo.getColumn())
				.append(" as ")
				.append(alias).append("_").append(i)
				.append(",");
		}
	}
	
	public String table(Integer index, boolean withAlias) {		
		// An index above zero adds a suffix: table "users", index 2, withAlias true and alias "u"
		// give "users_2 u ". A null or zero index leaves the name plain. The trailing space lets
		// callers append the next clause directly.
		return table + (index != null && index > 0 ? ("_" + index) : "") + (withAlias ? (" " + alias) : "") + " ";
	}
	
	public String table(Integer index) {
		return table(index, false);
	}
	
	public String column(String name, boolean withAlias) {
		// A name missing from nameFields gives an empty string, and order relies on that to skip
		// the name. A name can be missing because it is unknown or because its column duplicated
		// an earlier one.
		FieldInfo finfo = nameFields.get(name);
		if (finfo != null) {
			return (withAlias ? (alias + ".") : "") + finfo.getColumn();
		}
		return "";
	}
	
	public String column(String name) {
		return column(name, false);
	}
	
	public void copy(Object source, Object target) {
		entityInfo.copy(source, target);
	}
	
	@Override
	public EntityNativeSql clone() {
		// The clone is rebuilt from the metadata, so its selectFieldInfos is empty. columnSql must
		// be called on the clone before valueOf.
		EntityNativeSql clone = new EntityNativeSql(entityInfo, alias);
		return clone;
	}
	
	/**
	 * start is the index in row of this entity's first column, which lets several entities share
	 * one row. The method reads totalColumns values in columnSql order and converts each value
	 * from its string form. A null value leaves the field at its default.
	 */
	public <T> T valueOf(Object[] row, int start) throws CommonException {		
		T object	= BeanUtil.newInstance(entityInfo.getEntityClass());
		int i		= Integer.valueOf(start);
		IdInfo idInfo = entityInfo.getIdInfo();		
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// If the new instance has no embedded id object, one is created, and the id columns
			// are then written into it.
			FieldInfo finfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			Object id		= finfo.getValue(object);
			if (id == null) {
				id = BeanUtil.newInstance(finfo.getType());
				finfo.setValue(object, id);
			}
			for (FieldInfo idFieldInfo : idFieldInfos) {
				Object value	= row[i];
				if (value != null) {
					Object fconv = idFieldInfo.convert("" + value);
					idFieldInfo.setValue(id, fconv);
				}				
				i++;
			}
		} else {
			for (FieldInfo idFieldInfo : idFieldInfos) {
				Object value	= row[i];
				if (value != null) {
					Object fconv = idFieldInfo.convert("" + value);
					idFieldInfo.setValue(object, fconv);
				}				
				i++;
			}
		}		
		for (FieldInfo fieldInfo : selectFieldInfos) {
			Object value = row[i];
			if (value != null) {
				// A field with an EntityConverter holds the referenced entity's id. A referenced
				// object is built, and only its single STANDARD id is set. If trxManagerInfo does
				// not know the referenced type, the value is skipped. For any other id type, the
				// object is attached without an id.
				if (fieldInfo.getConverter() instanceof EntityConverter) { // jika foreign				
					EntityInfo feinfo = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());					
					if (feinfo != null) {
						Object fobj = fieldInfo.getValue(object);
						if (fobj == null) {
							fobj = BeanUtil.newInstance(fieldInfo.getType());
						}				
						IdInfo fidi = feinfo.getIdInfo();
						if (EntityIdType.STANDARD.equals(fidi.getIdType())) {
							FieldInfo ffi = feinfo.getFieldInfo(fidi.getFields().iterator().next());
							Object fcv = ffi.convert("" + value);
							ffi.setValue(fobj, fcv);							
						}
						fieldInfo.setValue(object, fobj);
					}				
				} else {
					Object fconv = fieldInfo.convert("" + value);
					fieldInfo.setValue(object, fconv);
				}
			}
			i++;
		}		
		return (T) object;
	}
	
	public static EntityNativeSql create(TrxManagerInfo trxManagerInfo, Class<?> type, String alias) throws Exception {
		// Only EntityBase types registered in trxManagerInfo are accepted. Any other type throws a
		// plain Exception.
		if (!EntityBase.class.isAssignableFrom(type)) {
			throw new Exception("Invalid entity: " + type.getName());
		}
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(type);
		if (entityInfo == null) {
			throw new Exception("Entity is not found: " + type.getName());
		}
		return new EntityNativeSql(entityInfo, alias);
	}
	
	/**
	 * Produces "<type> join <table> <alias> on a=b and c=d ". Source fields are qualified with the
	 * source alias and target fields with the target alias. An unknown field name leaves its side
	 * empty. An empty joins collection leaves nothing after "on ".
	 */
	public static String join(String type, EntityNativeSql sourceEntity, Integer sourceIndex, EntityNativeSql targetEntity, Collection<Join> joins) {
		String sourceTable	= sourceEntity.table(sourceIndex, true);		
		StringBuilder sql 	= new StringBuilder(type + " join " + sourceTable + " on ");
		
		boolean isFirst = true;
		for (Join join : joins) {
			sql.append(!isFirst ? "and " : "")
			   .append(sourceEntity.column(join.sourceFieldName, true))
			   .append("=")
			   .append(targetEntity.column(join.targetFieldName, true))
			   .append(" ");
			isFirst = false;
		}
		return sql.toString();
	}
	
	public static String join(String type, EntityNativeSql sourceEntity, Integer sourceIndex, EntityNativeSql targetEntity, Join join) {
		return join(type, sourceEntity, sourceIndex, targetEntity, Arrays.asList(join));
	}
	
	public static String join(String type, EntityNativeSql sourceEntity, EntityNativeSql targetEntity, Collection<Join> joins) {
		return join(type, sourceEntity, null, targetEntity, joins);
	}
	
	public static String join(String type, EntityNativeSql sourceEntity, EntityNativeSql targetEntity, Join join) {
		return join(type, sourceEntity, null, targetEntity, Arrays.asList(join));
	}
	
	public static class Join {
		
		private final String sourceFieldName;
		private final String targetFieldName;
		
		private Join(String sourceFieldName, String targetFieldName) {
			this.sourceFieldName = sourceFieldName;
			this.targetFieldName = targetFieldName;
		}
		
		public static Join on(String sourceFieldName, String targetFieldName) {
			return new Join(sourceFieldName, targetFieldName);
		}
		
	}
	
	/**
	 * For example, logical "and", function "lower", name "name", withAlias true, alias "u",
	 * condition "=" and paramIndex 3 give "and lower(u.name) = ?3 ". For "in" and "not in", the
	 * placeholder is wrapped as "(?3)". For other conditions, a null paramIndex leaves out the
	 * placeholder, as with "is null". A blank or null function means no wrapper.
	 */
	public static String filter(
		String logical,
		String function, 
		EntityNativeSql entity, 
		String name, 
		boolean withAlias,
		String condition, 
		Integer paramIndex
	) {
		String result	= "";
		function		= trim(function);
		if (!function.isEmpty()) {
			if ("in".equals(condition) || "not in".equals(condition)) {
				result	= logical + " " + function + "(" + entity.column(name, withAlias) + ") " + condition + " (?" + paramIndex + ") ";
			} else {
				result	= logical + " " + function + "(" + entity.column(name, withAlias) + ") " + condition + (paramIndex != null ? (" ?" + paramIndex) : "") + " ";
			}
		} else {
			if ("in".equals(condition) || "not in".equals(condition)) {
				result	= logical + " " + entity.column(name, withAlias) + " " + condition + " (?" + paramIndex + ") ";
			} else {
				result	= logical + " " + entity.column(name, withAlias) + " " + condition + (paramIndex != null ? (" ?" + paramIndex) : "") + " ";
			}
		}
		return result;
	}
	
	public static String filter(
			String logical,
			EntityNativeSql entity, 
			String name, 
			boolean withAlias,
			String condition, 
			Integer paramIndex
		) {
			return filter(logical, null, entity, name, withAlias, condition, paramIndex);
		}
	
	public static String filter(
		String logical,
		String function, 
		EntityNativeSql entity, 
		String name, 		
		String condition, 
		Integer paramIndex
	) {
		return filter(logical, function, entity, name, false, condition, paramIndex);		
	}
	
	public static String filter(
		String logical,		
		EntityNativeSql entity, 
		String name, 		
		String condition, 
		Integer paramIndex
	) {
		return filter(logical, null, entity, name, false, condition, paramIndex);
	}
		
	/**
	 * sortBy is a comma-separated list of field names, and a leading "-" means descending:
	 * "-code,name" gives "order by code desc,name asc ". defaultSort is used only when sortBy is
	 * blank. Unknown names are dropped, and the result is "" when no names remain.
	 */
	public static String order(EntityNativeSql entity, String sortBy, boolean withAlias, String defaultSort) {
		String tSort = trim(sortBy);
		if (tSort.isEmpty()) {
			tSort = trim(defaultSort);
		}
		if (!tSort.isEmpty()) {
			StringBuilder bs = new StringBuilder();
			for (String s : tSort.split(",")) {
				s = trim(s);
				if (!s.isEmpty()) {
					boolean desc = s.startsWith("-");
					String col = entity.column(desc ? s.substring(1) : s, withAlias);
					if (!col.isEmpty()) {
						bs.append(col).append(desc ? " desc," : " asc,");
					}
				}
			}
			tSort = "";
			if (bs.length() > 1) {
				bs.deleteCharAt(bs.length() - 1);
				tSort = "order by " + bs.toString() + " ";
			}
		}
		return tSort;
	}
	
	public static String order(EntityNativeSql entity, String sortBy, String defaultSort) {
		return order(entity, sortBy, false, defaultSort);
	}
	
	/*
	 * Jalankan Pager
	 */
	public static Long count(Session session, String fromSql, List<Object> parameters) {
		// fromSql is expected to start at the from clause, because "select count(1) " is put in
		// front of it. Parameters are bound from 1 to match the ?1, ?2 placeholders that filter
		// writes. The result is parsed through its string form, so any numeric type the driver
		// returns works.
		Query<?> query	= session.createNativeQuery("select count(1) " + fromSql);
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));	
		}
		return Long.valueOf("" + query.getSingleResult());		
	}
	
	public static Boolean count(Session session, Page<?> result, String fromQl, List<Object> parameters) {
		// Counts only when the page asks for it. It returns false when there are no records, so
		// the caller can skip the data query. It returns true otherwise, including when no count
		// was made.
		if (Boolean.TRUE.equals(result.getCount())) {
			Long records	= count(session, fromQl, parameters);
			result.setRecords(records);
			if (records == 0) {
				return false;
			}
		}
		return true;
	}
	
	public static List<Object[]> query(QueryProducer session, String sql, Page<?> page, List<Object> parameters) {
		Query<?> query	= session.createNativeQuery(sql);
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));	
		}		
		// The page index is 1-based: index 3 with size 20 starts at row 40.
		query.setFirstResult((page.getIndex() - 1) * page.getSize());
		query.setMaxResults(page.getSize());
		return (List<Object[]>)query.getResultList();
	}
	
	public static Object[] unique(QueryProducer session, String sql, List<Object> parameters) {
		Query<?> query	= session.createNativeQuery(sql);
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));	
		}
		// The limit of one row keeps uniqueResult from seeing several rows. When there are no rows
		// it returns null.
		query.setMaxResults(1);		
		return (Object[])query.uniqueResult();	
	}
	
	public static String trim(String text) {
		// Turns null into "" so callers can test isEmpty without a null check.
		return text != null ? text.trim() : "";
	}

}
