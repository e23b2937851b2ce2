/*
 * Copies a map of request values onto a Hibernate entity, and turns a CrudRequest's field and
 * order lists into query fragments. invokeObject walks the map keys and handles each value by
 * kind. Plain values are set directly or taken from a mapper-converted copy of the whole map. A
 * nested map either reloads the referenced entity by id, through the given session or a new
 * TrxManagerInfo transaction, or fills a new instance recursively. builder starts from
 * EntityHelper.where, adds joins for dotted paths, merges the Where's own joins and fills an
 * EntityHelper.Builder.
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

final class CrudHelper2 {
	
	private CrudHelper2() {}

	/**
	 * Returns the same entity it was given, after setting one field per map key that names a known
	 * field. Unknown keys are skipped, a null value clears the field, and any exception is wrapped
	 * in CommonException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T invokeObject(EntityInfo entityInfo, T entity, Map<String, Object> value, boolean isRefreshObject, Session session) throws CommonException {
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			// The whole map is converted once, so a value whose class differs from the field type
			// can be read back from this converted object in the last branch instead of being set
			// raw.
			Object valueObject = CrudHelper0.mapper.convert(value, entityInfo.getEntityClass());
			for(Map.Entry<String, Object> entry : value.entrySet()) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(entry.getKey());
				if(fieldInfo == null) {
					continue;
				}
				Object mval = entry.getValue();
				if(mval != null) {
					if(mval instanceof Map) {
						// Nested maps are handled only when the field type is a registered entity;
						// otherwise the key is skipped and the field is left as is.
						EntityInfo nextEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
						if(nextEntityInfo == null) {
							continue;
						}
						if(isRefreshObject) {
							IdInfo nextIdInfo = nextEntityInfo.getIdInfo();
							if(EntityIdType.COMPOSITE == nextIdInfo.getIdType()) {
								// The reference is cleared when every id field present in the map
								// is null or prints as an empty string. It is also cleared when
								// the map holds none of the id fields, because the flag then stays
								// true. With ids k1 and k2, {k1: 5, k2: null} keeps the reference
								// and {k1: null} clears it.
								boolean isSetToNull = true;
								for(String nextIdField : nextIdInfo.getFields()) {
									if(((Map<?, ?>)mval).containsKey(nextIdField)) {
										Object mapIdValue = ((Map<?, ?>)mval).get(nextIdField);
										isSetToNull = isSetToNull && (mapIdValue == null || "".equals(mapIdValue + ""));
									}
								}								
								if(isSetToNull) {
									fieldInfo.setValue(entity, null);
									continue;
								}
								Object newEntity = CrudHelper0.mapper.convert(mval, nextEntityInfo.getEntityClass());
								Object[] arrIdValue = new Object[nextIdInfo.getFields().size()];
								Object oldEntity = fieldInfo.getValue(entity);
								int i = 0;
								boolean isContinue = true;
								for(String nextIdField : nextIdInfo.getFields()) {
									FieldInfo idFieldInfo = nextEntityInfo.getFieldInfo(nextIdField);
									Object nidValue = idFieldInfo.getValue(newEntity);
									arrIdValue[i] = nidValue;
									Object oidValue = oldEntity != null ? idFieldInfo.getValue(oldEntity) : null;
									// The query is skipped only when an old entity exists and each
									// of its id values equals the converted one; a missing old
									// entity or any null or differing old id forces a reload.
									isContinue = isContinue && oidValue != null && oidValue.equals(nidValue);
									i++;
								}
								if(!isContinue) {
									// For id fields k1 and k2 of entity Line this gives "from Line
									// a where 1=1 and a.k1=?1 and a.k2=?2 ". Parameters follow the
									// same set iteration as arrIdValue, so the positions match.
									StringBuilder hql = new StringBuilder("from ").append(nextEntityInfo.getEntityClass().getSimpleName()).append(" a where 1=1 ");
									final List<Object> parameters = new ArrayList<Object>();
									i = 1;
									for(String nextIdField : nextIdInfo.getFields()) {
										hql.append("and a.").append(nextIdField).append("=?").append(i).append(" ");
										parameters.add(arrIdValue[i - 1]);
										i++;
									}									
									Object freshEntity;
									// A caller's session is used directly; without one, a separate
									// transaction is opened through TrxManagerInfo.
									if(session != null) {
										Query query = session.createQuery(hql.toString());
										for(int j = 0; j < parameters.size(); j++) {
											query.setParameter(j + 1, parameters.get(j));
										}										
										query.setMaxResults(1);
										// getSingleResult throws when no row matches, so an
										// unknown composite id ends in CommonException.
										freshEntity = query.getSingleResult();
									} else {
										final String fhql = hql.toString();
										freshEntity = trxManagerInfo.transaction(new SessionCallable<Object>() {
											@Override
											public Object call(Session session) throws Exception {
												Query query = session.createQuery(fhql);
												for(int j = 0; j < parameters.size(); j++) {
													query.setParameter(j + 1, parameters.get(j));
												}
												query.setMaxResults(1);
												return query.getSingleResult();
											}
										});
									}
									if(freshEntity != null) {
										fieldInfo.setValue(entity, freshEntity);
									}
								}
								continue;
							}							
							// A non-composite id is read as a single field, the first in the set.
							String nextIdField = nextIdInfo.getFields().iterator().next();							
							// If the map does not mention the id field, the reference is left
							// untouched.
							if(((Map<?, ?>)mval).containsKey(nextIdField)) {
								Object idValue = ((Map<?, ?>)mval).get(nextIdField);
								if(idValue == null || "".equals(idValue + "")) { // mval.idField == null -> hapus reference
									fieldInfo.setValue(entity, null);
								} else {
									// The id is read from a converted instance rather than from
									// the raw map, so it has the id field's Java type for
									// session.get.
									Object newEntity = CrudHelper0.mapper.convert(mval, nextEntityInfo.getEntityClass());
									FieldInfo idFieldInfo = nextEntityInfo.getFieldInfo(nextIdField);
									Object newIdValue = idFieldInfo.getValue(newEntity);
									if(newIdValue != null) {
										Object oldEntity = fieldInfo.getValue(entity);
										Object oldIdValue = oldEntity != null ? idFieldInfo.getValue(oldEntity) : null;																	
										if(oldIdValue == null || !oldIdValue.equals(newIdValue)) {
											Object freshEntity;
											if(session != null) {
												freshEntity = session.get(nextEntityInfo.getEntityClass(), (Serializable)newIdValue);
											} else {
												freshEntity = trxManagerInfo.transaction(new SessionCallable<Object>() {
													@Override
													public Object call(Session session) throws Exception {
														return session.get(nextEntityInfo.getEntityClass(), (Serializable)newIdValue);
													}
												});
											}
											// session.get gives null for an unknown id; the old
											// reference is then kept.
											if(freshEntity != null) {
												fieldInfo.setValue(entity, freshEntity);
											}
										} else if(fieldInfo.isLazyObject()) {
											Hibernate.initialize(oldEntity);
										}									
									}						
								}
							}
						} else {
							// Without refresh, a new instance of the field type is filled
							// recursively from the nested map and replaces any existing reference.
							Object fieldValue = BeanUtil.newInstance(fieldInfo.getType());
							fieldValue = invokeObject(nextEntityInfo, fieldValue, (Map<String, Object>)mval, isRefreshObject, session);
							fieldInfo.setValue(entity, fieldValue);
						}
					} else if(fieldInfo.getType().equals(mval.getClass())) {
						fieldInfo.setValue(entity, mval);
					} else {
						fieldInfo.setValue(entity, fieldInfo.getValue(valueObject));
					}
				} else {
					fieldInfo.setValue(entity, null);
				}
			}		
			return entity;
		} catch(Exception e) {
			throw new CommonException(e);
		}
	}
	
	/**
	 * Field and order names may use dots or double underscores. Joins keep insertion order, and
	 * each join is {alias, path}. With root alias r, the fields [name, customer.city] give
	 * "r.name,b1.city" and a join customer -> {b1, r.customer}.
	 */
	public static EntityHelper.Builder builder(EntityInfo entityInfo, CrudRequest crudRequest, boolean forSelect) {	
		EntityHelper.Where where = EntityHelper.where(entityInfo, crudRequest, forSelect);
		
		StringBuilder fieldQL = new StringBuilder();
		Map<String, String[]> qjoin = new LinkedHashMap<String, String[]>();
		if(crudRequest.getField() != null && !crudRequest.getField().isEmpty()) {
				
			// count numbers new aliases b1, b2 and onward across all fields of one call.
			int count = 0;
			for(String name : crudRequest.getField()) {
				name = name.replace(".", "__");
				String[] expname = name.split("__");
				checkFieldPath(expname);
				int lenname = expname.length;
				String sAlias = where.getAlias();
				String prevname;
				String altname;
				String sName = expname[lenname - 1];
				// Three or more segments: each prefix before the last segment gets a join. For
				// customer.address.city, a new "customer__address" join gets an alias bN over the
				// alias of "customer" plus ".address", and the field is written as bN.city.
				if(lenname > 2) {						
					for(int i = 0; i < lenname - 1; i++) {
						altname = String.join("__", Arrays.copyOfRange(expname, 0, i + 1));
						if(!qjoin.containsKey(altname)) {
							// A join already in the Where is moved rather than copied, so it keeps
							// its alias and is not added twice when the remaining Where joins are
							// appended.
							if(where.getJoins().containsKey(altname)) {
								qjoin.put(altname, where.getJoins().get(altname));
								where.getJoins().remove(altname);
							} else {
								count++;
								prevname = String.join("__", Arrays.copyOfRange(expname, 0, i));
								qjoin.put(
									altname, 
									new String[] { "b" + count, (i == 0 ? sAlias : qjoin.get(prevname)[0]) + "." + expname[i] }
								);
							}
						}
					}
					prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
					sAlias = qjoin.get(prevname)[0];
					fieldQL.append(sAlias).append(".").append(sName).append(",");
				} else if(lenname == 2) {
					int i = 0;
					altname = String.join("__", Arrays.copyOfRange(expname, 0, i + 1));
					if(!qjoin.containsKey(altname)) {
						if(where.getJoins().containsKey(altname)) {
							qjoin.put(altname, where.getJoins().get(altname));
							where.getJoins().remove(altname);
						} else {								
							count++;
							qjoin.put(
								altname, 
								new String[] { "b" + count, sAlias + "." + expname[i] }
							);
						}
					}
					prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
					sAlias = qjoin.get(prevname)[0];
					fieldQL.append(sAlias).append(".").append(sName).append(",");
				} else {
					// A single segment is read from the root alias.
					sName = name;						
					fieldQL.append(sAlias).append(".").append(sName).append(",");
				}
			}
			
			if(fieldQL.length() != 0) {
				fieldQL.deleteCharAt(fieldQL.length() - 1);
			}
		}
		
		// Where joins that no field claimed come after the field joins.
		for(String key : where.getJoins().keySet()) {
			qjoin.put(key, where.getJoins().get(key));
		}
		where.setJoins(qjoin);
		
		StringBuilder orderQL = new StringBuilder();
		if(crudRequest.getOrder() != null && !crudRequest.getOrder().isEmpty()) {
			IdInfo idInfo = entityInfo.getIdInfo();			
			for(String name : crudRequest.getOrder()) {
				name = name.replace(".", "__");
				boolean asc = true;
				// The minus is checked after dots are replaced, so "-customer.name" sorts
				// customer.name descending.
				if(name.startsWith("-")) {
					asc = false;
					name = name.substring(1);
				}
				String[] expname = name.split("__");
				checkFieldPath(expname);
				int lenname = expname.length;
				String sAlias = where.getAlias();
				String sName = expname[lenname - 1];
				// An id-field prefix is written under the root alias, as r.id.part. Otherwise the
				// prefix's join alias is used, and with no join the whole dotted path hangs off
				// the root alias, as r.customer.name.
				if(lenname > 1) {
					String prevname = String.join("__", Arrays.copyOfRange(expname, 0, lenname - 1));
					if(idInfo.getFields().contains(prevname)) {
						sAlias = sAlias + "." + prevname;
					} else {
						String[] aliases = where.getJoins().get(prevname);
						if(aliases == null || aliases.length == 0) {
							sName = name.replace("__", ".");
						} else {
							sAlias = aliases[0];
						}
					}
				}			
				orderQL.append(sAlias).append(".").append(sName).append(asc ? " asc" : " desc").append(",");
			}		
			if(orderQL.length() != 0) {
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
	 * Each segment must be a non-empty Java identifier without ignorable characters. Because split
	 * drops trailing empty strings, "a.b." passes as a and b, while "a..b" fails on its empty
	 * middle segment.
	 */
	private static void checkFieldPath(String[] names) {
		for(String n : names) {
			boolean valid = !n.isEmpty() && Character.isJavaIdentifierStart(n.charAt(0));
			for(int i = 1; valid && i < n.length(); i++) {
				char c = n.charAt(i);
				valid = Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c);
			}
			if(!valid) {
				throw BeanUtil.exception("Invalid field name: " + n);
			}
		}
	}
}
