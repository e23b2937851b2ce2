/*
 * Copies values from a request map onto an entity and turns a CRUD request's field and order lists
 * into query fragments. invokeObject matches each map entry to the entity's field metadata. Nested
 * maps either become new objects filled recursively or, when refreshing, are swapped for rows
 * loaded by id through the given Hibernate session or a new transaction from the entity's
 * transaction manager. builder starts from the Where that EntityHelper builds, turns dotted paths
 * into join aliases and packs the select list, the merged joins and the order clause into an
 * EntityHelper.Builder. isPath checks every path segment before it is put into query text.
 */
package net.alsazo.springboot.crud;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * Holds static helpers only; the private constructor stops instances from being made.
 */
final class CrudHelper2 {

	private CrudHelper2() {}
	
	/**
	 * Writes only the keys present in value that name a known field, so keys that are absent leave
	 * the entity as it was, and it returns the same entity instance. isRefreshObject picks between
	 * loading referenced entities by id and building new nested objects. Any exception, including
	 * one from the mapper or a query, is rethrown wrapped in CommonException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeObject(EntityInfo entityInfo, T entity, Map<String, Object> value, boolean isRefreshObject, Session session) throws CommonException {
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			// The whole map is converted once to the entity class; plain values whose class is not
			// exactly the field type are read back from this converted copy, so type conversion is
			// left to the mapper.
			T valueObject = (T)CrudHelper0.mapper.convert(value, entityInfo.getEntityClass());
			for (Map.Entry<String, Object> entry : value.entrySet()) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(entry.getKey());
				// Keys with no field metadata are skipped.
				if (fieldInfo != null) {
					Object mval = entry.getValue();
					if (mval != null) {
						if (mval instanceof Map) {
							// A map counts as an association only when the field type is a
							// registered entity; otherwise the entry is ignored.
							EntityInfo nextEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
							if (nextEntityInfo != null) {
								if (isRefreshObject) {
									IdInfo nextIdInfo = nextEntityInfo.getIdInfo();
									if (EntityIdType.COMPOSITE == nextIdInfo.getIdType()) {
										// With a composite id the reference is cleared when every
										// id key present in the map is null or prints as empty; if
										// no id key is present at all, the flag stays true and the
										// field is set to null as well.
										boolean isSetToNull = true;
										for (String nextIdField : nextIdInfo.getFields()) {
											if (((Map<String, Object>)mval).containsKey(nextIdField)) {
												Object mapIdValue = ((Map<String, Object>)mval).get(nextIdField);
												isSetToNull = isSetToNull && (mapIdValue == null || "".equals(mapIdValue + ""));
											}
										}
										if (isSetToNull) {
											fieldInfo.setValue(entity, null);
										} else {
											// Id values come from a converted copy of the map so
											// they have the entity's id types; the lookup is
											// skipped only when an existing referenced entity has
											// equal values for every id field.
											Object newEntity = CrudHelper0.mapper.convert(mval, nextEntityInfo.getEntityClass());
											Object[] arrIdValue = new Object[nextIdInfo.getFields().size()];
											Object oldEntity = fieldInfo.getValue(entity);
											int i = 0;
											boolean isContinue = true;
											for (String nextIdField : nextIdInfo.getFields()) {
												FieldInfo idFieldInfo = nextEntityInfo.getFieldInfo(nextIdField);
												Object nidValue = idFieldInfo.getValue(newEntity);
												arrIdValue[i] = nidValue;
												Object oidValue = (oldEntity != null ? idFieldInfo.getValue(oldEntity) : null);
												isContinue = isContinue && oidValue != null && oidValue.equals(nidValue);
												i ++;
											}
											if (!isContinue) {
												// For id fields k1 and k2 this gives 'from X a where
												// 1=1 and a.k1=?1 and a.k2=?2 ', with parameters in
												// the same order as the id fields.
												StringBuilder hql = new StringBuilder("from ").append(nextEntityInfo.getEntityClass().getSimpleName()).append(" a where 1=1 ");
												List<Object> parameters = new ArrayList<>();
												i = 1;
												for (String nextIdField : nextIdInfo.getFields()) {
													hql.append("and a.").append(nextIdField).append("=?").append(i).append(" ");
													parameters.add(arrIdValue[i - 1]);
													i ++;
												}
												Object freshEntity;
												// Uses the caller's session when one is given, so
												// the loaded entity belongs to it; otherwise the
												// lookup runs in its own transaction.
												if (session != null) {
													Query query = session.createQuery(hql.toString());
													for (int j = 0; j < parameters.size(); j ++) {
														query.setParameter(j + 1, parameters.get(j));
													}
													query.setMaxResults(1);
													freshEntity = query.getSingleResult();
												} else {
													String fhql = hql.toString();
													freshEntity = trxManagerInfo.transaction(new SessionCallable<Object>() {
														@Override
														public Object call(Session session) throws Exception {
															Query query = session.createQuery(fhql);
															for (int j = 0; j < parameters.size(); j ++) {
																query.setParameter(j + 1, parameters.get(j));
															}
															query.setMaxResults(1);
															return query.getSingleResult();
														}
													});
												}
												// The field is replaced only when a row came back.
												if (freshEntity != null) {
													fieldInfo.setValue(entity, freshEntity);
												}
											}
										}
									} else {
										// With a single id only the first id field is used; if the
										// map lacks that key, nothing changes.
										String nextIdField = nextIdInfo.getFields().iterator().next();
										if (((Map<String, Object>)mval).containsKey(nextIdField)) {
											Object idValue = ((Map<String, Object>)mval).get(nextIdField);
											if (idValue == null || "".equals(idValue + "")) {
												fieldInfo.setValue(entity, null);
											} else {
												Object newEntity = CrudHelper0.mapper.convert(mval, nextEntityInfo.getEntityClass());
												FieldInfo idFieldInfo = nextEntityInfo.getFieldInfo(nextIdField);
												Object newIdValue = idFieldInfo.getValue(newEntity);
												if (newIdValue != null) {
													Object oldEntity = fieldInfo.getValue(entity);
													Object oldIdValue = (oldEntity != null ? idFieldInfo.getValue(oldEntity) : null);
													// Loads by id only when the referenced id changed or
													// there was no previous entity; when the id is the
													// same, a lazy field's current value is forced to
													// load instead.
													if (oldIdValue == null || !oldIdValue.equals(newIdValue)) {
														Object freshEntity;
														if (session != null) {
															freshEntity = session.get(nextEntityInfo.getEntityClass(), (Serializable)newIdValue);
														} else {
															freshEntity = trxManagerInfo.transaction(new SessionCallable<Object>() {
																@Override
																public Object call(Session session) throws Exception {
																	return session.get(nextEntityInfo.getEntityClass(), (Serializable)newIdValue);
																}
															});
														}
														if (freshEntity != null) {
															fieldInfo.setValue(entity, freshEntity);
														}
													} else if (fieldInfo.isLazyObject()) {
														Hibernate.initialize(oldEntity);
													}
												}
											}
										}
									}
								} else {
									// Without refresh, a new instance of the field type is filled
									// recursively from the nested map and replaces the current
									// value.
									Object fieldValue = BeanUtil.newInstance(fieldInfo.getType());
									fieldValue = invokeObject(nextEntityInfo, fieldValue, ((Map<String, Object>)mval), isRefreshObject, session);
									fieldInfo.setValue(entity, fieldValue);
								}	
							}
						} else {
							// Only an exact class match is stored directly; a subclass, or an
							// Integer for an int field, goes through the converted copy.
							if (fieldInfo.getType().equals(mval.getClass())) {
								fieldInfo.setValue(entity, mval);
							} else {
								fieldInfo.setValue(entity, fieldInfo.getValue(valueObject));
							}
						}
					} else {
						// An explicit null in the map clears the field.
						fieldInfo.setValue(entity, null);
					}
				}
			}
			return entity;
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	/**
	 * Field and order names accept either dots or double underscores as path separators. Joins
	 * already in the Where that a selected field needs are moved into a new map ahead of any other
	 * joins, so aliases appear in path order. The remaining Where joins are added after them, and
	 * the merged map replaces the Where's joins.
	 */
	public static EntityHelper.Builder builder(EntityInfo entityInfo, CrudRequest crudRequest, boolean forSelect) {
		EntityHelper.Where where = EntityHelper.where(entityInfo, crudRequest, forSelect);
		// Field
		StringBuilder fieldQL = new StringBuilder();
		Map<String, String[]> qjoin = new LinkedHashMap<String, String[]>();
		// Field
		if (crudRequest.getField() != null && !crudRequest.getField().isEmpty()) {
			int count = 0;
			for (String name : crudRequest.getField()) {
				// For example, 'dept.company.name' becomes ['dept','company','name'].
				name = name.replace(".", "__");
				String[] expname = name.split("__");
				if (!isPath(expname)) {
					throw BeanUtil.exception("Invalid field name");
				}
				int lenname = expname.length;
				String sAlias = where.getAlias();
				String sName = expname[lenname - 1];
				// For that example with root alias r, the prefix 'dept' becomes b1 = r.dept,
				// 'dept__company' becomes b2 = b1.company, and the select item is b2.name; count
				// numbers only the joins created here.
				if (lenname > 2) {
					for (int i = 0; i < lenname - 1; i ++) {
						String altname = String.join("__", Arrays.copyOfRange(expname, 0, i + 1));
						if (!qjoin.containsKey(altname)) {
							if (where.getJoins().containsKey(altname)) {
								qjoin.put(altname, where.getJoins().get(altname));
								where.getJoins().remove(altname);
							} else {
								count ++;
								String prevname = String.join("__", Arrays.copyOfRange(expname, 0, i));
								// Each new join hangs off the alias of the previous prefix, which
								// the loop has just put into qjoin.
								qjoin.put(altname, new String[] {"b" + count, (i == 0 ? sAlias : qjoin.get(prevname)[0]) + "." + expname[i]});
							}
						}
					}
					String prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
					sAlias = qjoin.get(prevname)[0];
					fieldQL.append(sAlias).append(".").append(sName).append(",");
				} else if (lenname == 2) {
					int i = 0;
					String altname = String.join("__", Arrays.copyOfRange(expname, 0, i + 1));
					if (!qjoin.containsKey(altname)) {
						if (where.getJoins().containsKey(altname)) {
							qjoin.put(altname, where.getJoins().get(altname));
							where.getJoins().remove(altname);
						} else {
							count ++;
							qjoin.put(altname, new String[] {"b" + count, sAlias + "." + expname[i]});
						}
					}
					String prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
					sAlias = qjoin.get(prevname)[0];
					fieldQL.append(sAlias).append(".").append(sName).append(",");
				} else {
					// A single segment is selected directly from the root alias.
					sName = name;
					fieldQL.append(sAlias).append(".").append(sName).append(",");
				}
			}
			// Drops the trailing comma.
			if (fieldQL.length() != 0) {
				fieldQL.deleteCharAt(fieldQL.length() - 1);
			}
		}
		// Where joins that no selected field claimed go after the ones added above, which keep
		// their place at the front.
		for (String key : where.getJoins().keySet()) {
			qjoin.put(key, where.getJoins().get(key));
		}
		where.setJoins(qjoin);
		// Order
		StringBuilder orderQL = new StringBuilder();
		if (crudRequest.getOrder() != null && !crudRequest.getOrder().isEmpty()) {
			IdInfo idInfo = entityInfo.getIdInfo();
			for (String name : crudRequest.getOrder()) {
				name = name.replace(".", "__");
				boolean asc = true;
				// A leading '-' means descending, so '-dept.name' ends in ' desc'.
				if (name.startsWith("-")) {
					asc = false;
					name = name.substring(1);
				}
				String[] expname = name.split("__");
				if (!isPath(expname)) {
					throw BeanUtil.exception("Invalid order name");
				}
				int lenname = expname.length;
				String sAlias = where.getAlias();
				String sName = expname[lenname - 1];
				if (lenname > 1) {
					String prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
					// A prefix that is an id field is written as a property path on the root
					// alias, such as r.id.part, and not through a join.
					if (idInfo.getFields().contains(prevname)) {
						sAlias = sAlias + "." + prevname;
					} else {
						String[] aliases = where.getJoins().get(prevname);
						// With no join for the prefix, the full dotted path is written from the
						// root alias, as in 'r.dept.name asc'; with a join b1 it becomes 'b1.name
						// asc'.
						if (aliases == null || aliases.length == 0) {
							sName = name.replace("__", ".");	
						} else {
							sAlias = aliases[0];
						}
					}
				}
				orderQL.append(sAlias).append(".").append(sName).append(asc ? " asc" : " desc").append(",");
			}
			if (orderQL.length() != 0) {
				orderQL.deleteCharAt(orderQL.length() - 1);
			}
		}
		EntityHelper.Builder builder = new EntityHelper.Builder();
		builder.setWhere(where);
		builder.setFieldQL(fieldQL.toString());
		builder.setOrderQL(orderQL.toString());
		return builder;
	}
	
	/**
	 * Returns true only when there is at least one segment and each one is a non-empty Java
	 * identifier; 'a..b' gives an empty segment and fails. The names are pasted into query text,
	 * so this keeps every other character out.
	 */
	private static boolean isPath(String[] parts) {
		if (parts.length == 0) {
			return false;
		}
		for (String part : parts) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i ++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
}
