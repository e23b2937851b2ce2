/*
 * Runs CRUD requests through JPA/Hibernate for an entity described by EntityInfo. execute picks
 * the action and runs it inside one transaction from the entity's TrxManagerInfo, then loads the
 * lazy associations named by the request. The write actions commit before that load; the read
 * actions pass their result through checkArray. list builds an HQL string from CrudHelper's
 * builder and is reused by single and map, while update and delete find their target through
 * single. createEntityByFields rebuilds entity objects from projected rows when field selection
 * and noarray are both set.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.converter.CollectionConverter;
import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.EntityFilter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.BeanUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;

final class CrudExecutor {
	
	/**
	 * Fetching two rows is enough for single to tell exactly one match from several without
	 * loading the whole result.
	 */
	private static final int SEARCH_BY_ID_LIMIT = 2;
	/**
	 * Used only in create, to turn an embedded id given as a map into the embedded id class.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	private CrudExecutor() {}

	@SuppressWarnings("unchecked")
	public static <T> T execute(final EntityInfo entityInfo, CrudAction crudAction, final CrudRequest crudRequest) {
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		T result;
		switch (crudAction) {
			case UNIQUE:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						// UNIQUE passes true so that two matching rows raise an error; SINGLE
						// passes false and silently takes the first row.
						Object result = single(session, entityInfo, crudRequest, true);
						EntityHelper.loadLazy(result, entityInfo,crudRequest.getLoad(), crudRequest.getField());
						result = checkArray(result, entityInfo, crudRequest);
						return result;
					}
					
				});
				break;
			case SINGLE:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = single(session, entityInfo, crudRequest, false);
						EntityHelper.loadLazy(result, entityInfo,crudRequest.getLoad(), crudRequest.getField());
						result = checkArray(result, entityInfo, crudRequest);
						return result;
					}
					
				});
				break;
			case LIST:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = list(session, entityInfo, crudRequest);
						EntityHelper.loadLazy(result, entityInfo, crudRequest.getLoad(), crudRequest.getField());
						result = checkArray(result, entityInfo, crudRequest);
						return result;
					}
					
				});
				break;
			case CREATE:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = create(session, entityInfo, crudRequest);
						// The commit comes before the lazy load, and write actions skip
						// checkArray, so noarray reshaping never applies to CREATE, UPDATE, DELETE
						// or DELETES.
						EntityHelper.commit(session);
						EntityHelper.loadLazy(result, entityInfo, crudRequest.getLoad(), crudRequest.getField());
						return result;
					}
					
				});
				break;
			case UPDATE:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = update(session, entityInfo, crudRequest);
						EntityHelper.commit(session);
						EntityHelper.loadLazy(result, entityInfo, crudRequest.getLoad(), crudRequest.getField());
						return result;
					}
					
				});
				break;
			case DELETE:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = delete(session, entityInfo, crudRequest);
						EntityHelper.commit(session);
						EntityHelper.loadLazy(result, entityInfo, crudRequest.getLoad(), crudRequest.getField());
						return result;
					}
					
				});
				break;
			case DELETES:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = deletes(session, entityInfo, crudRequest);
						EntityHelper.commit(session);
						EntityHelper.loadLazy(result, entityInfo, crudRequest.getLoad(), crudRequest.getField());
						return result;
					}
					
				});
				break;
			case MAP:
				result = (T) trxManagerInfo.transaction(new SessionCallable<Object>() {

					@Override
					public Object call(Session session) throws Exception {
						Object result = map(session, entityInfo, crudRequest);
						EntityHelper.loadLazy(result, entityInfo, crudRequest.getLoad(), crudRequest.getField());
						result = checkArray(result, entityInfo, crudRequest);
						return result;
					}
					
				});
				break;
			default:
				// Any enum constant without a case here fails fast instead of returning null.
				throw new UnsupportedOperationException("Unsupported action: " + crudAction);
		}
		return result;
	}
	
	public static <T> T list(EntityManager session, EntityInfo entityInfo, CrudRequest crudRequest) {
		
		// The builder supplies the alias, the joins, the where fragment with its positional
		// parameters, the selected fields and the ordering.
		EntityHelper.Builder builder = CrudHelper.builder(entityInfo, crudRequest, true);
		StringBuilder wql = new StringBuilder();
		EntityHelper.Where where = builder.getWhere();
		// wql is the shared from/join/where tail, so the count query and the data query always
		// apply the same filter.
		wql.append("from ").append(entityInfo.getEntityClass().getSimpleName()).append(" ").append(where.getAlias()).append(" ");
		if (where.getJoins() != null) {
			for (String[] ajoin: where.getJoins().values()) {
				// Each join entry holds the alias at index 0 and the path at index 1, giving for
				// example "join u.role r".
				wql.append("join ").append(ajoin[1]).append(" ").append(ajoin[0]).append(" ");
			}
		}
		if (!where.getQuery().isEmpty()) {
			wql.append(where.getQuery()).append(" ");
		}
		Integer start = crudRequest.getStart();
		Integer limit = crudRequest.getLimit();
		// A null, zero or negative limit falls back to Page.DEFAULT_PAGE_SIZE, so every query has
		// a row cap.
		limit = limit == null || limit <= 0 ? Page.DEFAULT_PAGE_SIZE : limit;
		Page<?> page = crudRequest.getPage();
		if (page != null) {
			// The count runs only when the page asks for it. With zero records the page is
			// returned before the data query runs, so its data is left untouched.
			if (Boolean.TRUE.equals(page.getCount())) {
				Query query = session.createQuery("select count(" + where.getAlias() + ") " + wql.toString());
				if (where.getParameters() != null) {
					for (int i = 0; i < where.getParameters().size(); i++) {
						// Parameters are positional and 1-based (?1, ?2, …), so list index i binds
						// to position i+1.
						query.setParameter(i + 1, where.getParameters().get(i));
					}
				}
				Long records = (Long) query.getSingleResult();
				page.setRecords(records);
				if (records == 0) {
					return (T) page;
				}
			}
			// A page overrides start and limit, with a 1-based index. For example, index 3 and
			// size 20 give start 40 and limit 20. Index 0 gives a negative start, which the check
			// below skips.
			start = ((page.getIndex() - 1) * page.getSize());
			limit = page.getSize();
		}
		StringBuilder hql = new StringBuilder();
		// With a field projection each row holds the selected values instead of a whole entity.
		// checkArray can turn such rows back into entities.
		if (!builder.getFieldQL().isEmpty()) {
			hql.append("select ").append(builder.getFieldQL()).append(" ").append(wql.toString());
		} else {
			hql.append("select ").append(where.getAlias()).append(" ").append(wql.toString());
		}
		if (!builder.getOrderQL().isEmpty()) {
			hql.append(" order by ").append(builder.getOrderQL());
		}
		Query query = session.createQuery(hql.toString());
		if (where.getParameters() != null) {
			for (int i = 0; i < where.getParameters().size(); i++) {
				query.setParameter(i + 1, where.getParameters().get(i));
			}
		}
		// A null or negative start leaves the first-result position at its default.
		if (start != null && start >= 0) query.setFirstResult(start);
		query.setMaxResults(limit);
		List<?> data = query.getResultList();
		// When paging, the same Page object is filled and returned; otherwise the raw result list
		// is returned.
		if (page != null) {
			page.setData(data);
			return (T) page; 
		} else {
			return (T) data; 
		}
	}
	
	/**
	 * Returns at most one entity, or null when nothing matches. The match comes from the primary
	 * key, from a composite id turned into filters, or from the request's own filters.
	 */
	public static <T> T single(Session session, EntityInfo entityInfo, CrudRequest crudRequest, boolean unique) {
		T result = null;
		Object id = crudRequest.getId();
		//Entity has id
		if (id != null) {
			IdInfo idInfo = entityInfo.getIdInfo();
			// A composite id must arrive as a map from component name to value. Each component
			// becomes an EQUAL filter, joined with AND, on its string form; a missing component
			// gives a null filter value.
			if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				// A fresh request keeps only the type, so the caller's filters and paging do not
				// leak into the id lookup.
				CrudRequest compositeIdRequest = new CrudRequest();
				compositeIdRequest.setType(crudRequest.getType());
				List<EntityFilter> filter = new ArrayList<>();
				Map<String, Object> mapId = (Map<String, Object>) id;
				for (String compIdName: idInfo.getFields()) {
					Object compIdValue = mapId.get(compIdName);
					filter.add(EntityFilter.and(compIdName, EntityFilter.Condition.EQUAL, compIdValue != null ? compIdValue + "" : null));
				}
				compositeIdRequest.setFilter(filter);
				compositeIdRequest.setLimit(SEARCH_BY_ID_LIMIT);
				List<?> data = (List<?>) list(session, entityInfo, compositeIdRequest);
				if (data != null && !data.isEmpty()) {
					if (unique && data.size() > 1) {
						throw BeanUtil.exception("Multiple data result");
					}
					result = (T) data.get(0);
				}
			} else {
				// A direct lookup by primary key. A row whose soft-delete status is 1 is treated
				// as not found.
				result = (T) session.find(entityInfo.getEntityClass(), id);
				if (EntitySoftDelete.getDeleteStatus(result) == 1) {
					result = null;
				}
			}
		} else {
			// This branch changes the caller's request: page and start are cleared and limit is
			// forced to 2, and these stay changed after the call returns.
			crudRequest.setPage(null);
			crudRequest.setStart(null);
			crudRequest.setLimit(SEARCH_BY_ID_LIMIT);
			List<?> data = (List<?>) list(session, entityInfo, crudRequest);
			if (data != null && !data.isEmpty()) {
				if (unique && data.size() > 1) {
					throw BeanUtil.exception("Multiple data result");
				}
				result = (T) data.get(0);
			}
		}
		return result;
	}
	
	public static <T> T create(Session session, EntityInfo entityInfo, CrudRequest crudRequest) {
		IdInfo idInfo = entityInfo.getIdInfo();
		Map<String, Object> value = crudRequest.getValue();
		Object idValue = null;
		// Each id type is normalised in the value map before mapping. The value map must be
		// non-null, because every branch calls remove or put on it.
		switch (idInfo.getIdType()) {
			case EMBEDDED: {
				String idField = idInfo.getFields().iterator().next();
				// An id given on the request wins and is stored as given. Only an id taken from
				// the value map is converted, through Jackson, into the embedded id class.
				idValue = crudRequest.getId();
				if (idValue == null) {
					idValue = value.remove(idField);
					if (idValue != null) {
						idValue = mapper.convertValue(idValue, idInfo.getEmbeddedEntityInfo().getEntityClass());
					}
				}
				value.put(idField, idValue);
				break;
			}
			case COMPOSITE:
				// Each component is removed, converted from its string form by its own FieldInfo
				// and put back. Absent components are put back as null.
				for (String idField: idInfo.getFields()) {
					idValue = value.remove(idField);
					if (idValue != null) {
						idValue = entityInfo.getFieldInfo(idField).convert(idValue + "");
					}
					value.put(idField, idValue);
				}
				break;
			case STANDARD: {
				String idField = idInfo.getFields().iterator().next();
				FieldInfo idFieldInfo = entityInfo.getFieldInfo(idField);
				idValue = crudRequest.getId();
				if (idValue == null) {
					idValue = value.remove(idField);
					if (idValue != null) {
						// The id is converted from its string form by the id field's FieldInfo,
						// for example the text "42" for a numeric id field.
						idValue = idFieldInfo.convert(idValue + "");
					}
				}
				value.put(idField, idValue);
				break;
			}
			default:
				break;
		}
		// The value map belongs to the caller and now carries the normalised id entries.
		T entity = (T) CrudHelper.mapToObject(value, entityInfo.getEntityClass());
		// Audit timestamps are filled only when absent, so values sent by the client are kept.
		// When both are missing they get the same millisecond.
		if (entity instanceof EntityAudit) {
			Long now = TimeUtil.currentEpochMillis();
			EntityAudit audit = (EntityAudit) entity;
			if (audit.getCreatedOn() == null) {
				audit.setCreatedOn(now);
			}
			if (audit.getUpdatedOn() == null) {
				audit.setUpdatedOn(now);
			}
		}
		session.persist(entity);
		return entity;
		
	}
	
	public static <T> T update(Session session, EntityInfo entityInfo, CrudRequest crudRequest) throws CommonException {
		// Because single runs in unique mode, the id or filters must match exactly one row. Two
		// matches raise an error, and none raises "Entity is not found".
		T entity = CrudExecutor.single(session, entityInfo, crudRequest, true);
		if (entity == null) {
			throw new CommonException("Entity is not found");
		}
		// Applies the request's value map onto the loaded entity before merging it back into the
		// session.
		entity = CrudHelper.invokeObject(entityInfo, entity, crudRequest.getValue(), true);
		session.merge(entity);
		return entity;
	}
	
	public static <T> T delete(Session session, EntityInfo entityInfo, CrudRequest crudRequest) {
		Object id = crudRequest.getId();
		// Unlike update, delete accepts only an id and never filters. A missing row returns null
		// rather than failing.
		if (id == null) {
			throw BeanUtil.exception("id is required");
		}
		T entity = CrudExecutor.single(session, entityInfo, crudRequest, true);
		if (entity != null) {
			session.remove(entity);
		}
		return (T) entity;
	}
	
	public static <T> T deletes(Session session, EntityInfo entityInfo, CrudRequest crudRequest) {
		// A null id list, or one holding only nulls, returns null instead of an empty list.
		if (crudRequest.getIds() == null) {
			return null;
		}
		// The HashSet drops duplicate ids, so the removal order does not follow the request's
		// order.
		Set<Object> ids = new HashSet<>();
		for (Object id: crudRequest.getIds()) {
			if (id == null) continue;
			ids.add(id);
		}
		if (ids.isEmpty()) {
			return null;
		}
		IdInfo idInfo = entityInfo.getIdInfo();
		List<Object> list = new ArrayList<>();
		if (EntityIdType.EMBEDDED == idInfo.getIdType() || EntityIdType.STANDARD == idInfo.getIdType()) {
			String idField = idInfo.getFields().iterator().next();
			List<Object> params = new ArrayList<>();
			// One IN query binds the whole id set to ?1. For soft-delete entities, rows with
			// deletedOn already set are left out.
			String hql = "from " + entityInfo.getEntityClass().getSimpleName() + " where " + idField + " in (?1) ";
			params.add(ids);
			if (EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass())) {
				hql += "and deletedOn is null ";
			}
			org.hibernate.query.Query<?> query = session.createQuery(hql, entityInfo.getEntityClass());
			// The loop empties params while binding. Here it binds just the single id set.
			for (int i = 1; !params.isEmpty(); i++) {
				query.setParameter(i, params.remove(0));
			}
			 List<?> entities = query.getResultList();
			 // Every loaded entity is removed from the session and collected, so the caller
			 // receives the removed objects.
			 while (!entities.isEmpty()) {
				 Object entity = entities.remove(0);
				 session.remove(entity);
				 list.add(entity);
			 }
		} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			// Composite ids cannot go into a single IN query, so each id gets its own unique
			// single lookup. An id that matches nothing is skipped.
			for (Object id: ids) {
				CrudRequest request = new CrudRequest();
				request.setType(crudRequest.getType());
				request.setId(id);
				T entity = CrudExecutor.single(session, entityInfo, request, true);
				if (entity != null) {
					session.remove(entity);
					list.add(entity);
				}
			}
		} else {
			BeanUtil.nothing();
		}
		return (T) list;
	}
	
	public static <T> T map(Session session, EntityInfo entityInfo, CrudRequest crudRequest) throws CommonException {
		String mapkey = crudRequest.getMapkey();
		if (mapkey == null) {
			throw BeanUtil.exception("mapkey is required");
		}
		List<String> listkey = new ArrayList<>();
		// mapkey is a comma-separated list, trimmed, with blank parts dropped. For example, "
		// code, name ," gives [code, name].
		for (String key: mapkey.split(",")) {
			key = key.trim();
			if (!key.isEmpty()) {
				listkey.add(key);
			}
		}
		if (listkey.isEmpty()) {
			throw BeanUtil.exception("mapkey is empty");
		}
		// Only paging is cleared, so start and limit still apply. The map therefore holds at most
		// limit entries, Page.DEFAULT_PAGE_SIZE when no limit is set.
		crudRequest.setPage(null);
		List<?> data = (List<?>) list(session, entityInfo, crudRequest);
		Map<Object, Object> result = new LinkedHashMap<>();
		if (data != null) {
			IdInfo idInfo = entityInfo.getIdInfo();
			for (Object object: data) {
				Object key;
				if (listkey.size() == 1) {
					// A single key that names the embedded id field is flattened into that id's
					// components, for example "a:1~b:2".
					if (EntityIdType.EMBEDDED == idInfo.getIdType() && listkey.get(0).equals(idInfo.getFields().iterator().next())) { 
						StringBuilder skey = new StringBuilder();
						Object okey = entityInfo.getFieldInfo(listkey.get(0)).getValue(object);
						EntityInfo embeddedIdInfo = idInfo.getEmbeddedEntityInfo();
						for (String fieldName: embeddedIdInfo.getFieldInfoNames()) {
							skey.append("~").append(fieldName).append(":").append(embeddedIdInfo.getFieldInfo(fieldName).getValue(okey).toString());
						} 
						key = skey.toString().substring("~".length());
					} else {
						// A single ordinary key keeps the raw field value as the map key,
						// unconverted.
						key = entityInfo.getFieldInfo(listkey.get(0)).getValue(object);
					}
				} else {
					// Several keys join as name:value pairs with "~". For example, code=A1 and
					// name=Alpha give "code:A1~name:Alpha". A null field value fails on toString.
					StringBuilder skey = new StringBuilder();
					for (String fieldName: listkey) {
						skey.append("~").append(fieldName).append(":").append(entityInfo.getFieldInfo(fieldName).getValue(object).toString());
					} 
					key = skey.toString().substring("~".length());
				}
				// A second row with a key already in the map fails the whole call. The
				// LinkedHashMap keeps the query order.
				if (result.getOrDefault(key, null) != null) {
					throw new CommonException("Duplicate key");
				}
				result.put(key, object);
			}
		}
		return (T) result;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object checkArray(Object entity, EntityInfo entityInfo, CrudRequest crudRequest) throws CommonException {
		if (crudRequest.isNoarray()) {
			List selectFields = crudRequest.getField();
			if (selectFields == null || selectFields.isEmpty()) {
				return entity;
			}
			// Collections get a new list, while Page and Spring Page content is replaced in place,
			// so the same page object comes back.
			if (entity instanceof Collection) {
				List list = new ArrayList();
				Iterator iter = ((Collection) entity).iterator();
				while (iter.hasNext()) {
					Object object = iter.next();
					list.add(createEntityByFields(object, entityInfo, selectFields));
				}
				return list;
			} else if (entity instanceof Page) {
				List list = ((Page) entity).getData();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						list.set(i, createEntityByFields(list.get(i), entityInfo, selectFields));
					}
				}
			} else if (entity instanceof org.springframework.data.domain.Page) {
				List list = ((org.springframework.data.domain.Page) entity).getContent();
				for (int i = 0; i < list.size(); i++) {
					list.set(i, createEntityByFields(list.get(i), entityInfo, selectFields));
				}
			} else if (entity instanceof Map) {
				// Map values are replaced in place, and each key is cast to String.
				Map map = (Map) entity;
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					map.put(key, createEntityByFields(map.get(key), entityInfo, selectFields));
				}
			} else if (entity instanceof Object[]) { 
				// Arrays are copied into a new array, and the original array is left as it was.
				Object[] objects = (Object[]) entity;
				Object[] array = new Object[objects.length];
				for (int i = 0; i < array.length; i++) {
					array[i] = createEntityByFields(objects[i], entityInfo, selectFields);
				}
				entity = array;
			} else {
				BeanUtil.nothing();
			}
		} 
		return entity;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object createEntityByFields(Object object, EntityInfo entityInfo, List<String> fields) throws CommonException {
		if (object != null && fields != null && !fields.isEmpty()) {
			Object[] rows;
			if (!(object instanceof Object[])) {
				rows = new Object[] {object};
			} else {
				rows = (Object[]) object;
			}
			if (fields.size() < rows.length) {
				return object;
			}
			try {
				Object entity = BeanUtil.newInstance(entityInfo.getEntityClass());
				for (int i = 0; i < rows.length; i++) {
					// Null cells and unknown field names are skipped, so those fields keep the new
					// instance's default.
					if (rows[i] == null) { 
						continue;
					}
					String field = fields.get(i);
					int idx = field.indexOf(".");
					// A dotted name such as "role.name" fills a nested object. The nested object
					// is reused, or created from the EntityInfo of the field's type, then set back
					// on the entity.
					if (idx != -1) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(field.substring(0, idx));
						if (fieldInfo == null) {
							continue;
						}
						Object fvalue = fieldInfo.getValue(entity);
						EntityInfo einfo = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
						if (fvalue == null) {
							fvalue = BeanUtil.newInstance(einfo.getEntityClass());
						}
						String fname = field.substring(idx + 1);
						FieldInfo finfo = einfo.getFieldInfo(fname);
						if (finfo != null) { 
							// Entity and collection fields take the raw value. Other fields that
							// have a converter are rebuilt from the value's string form as a
							// one-item list; fields without a converter take the raw value.
							if (finfo.getConverter() instanceof EntityConverter) {
								finfo.setValue(fvalue, rows[i]);
							} else if (finfo.getConverter() instanceof CollectionConverter) {
								finfo.setValue(fvalue, rows[i]);
							} else {
								if (finfo.getConverter() != null) {
									finfo.setValue(fvalue, finfo.getConverter().convert(Arrays.asList(rows[i] + "")));
								} else {
									finfo.setValue(fvalue, rows[i]);
								}
							}
						}
						// The nested object is assigned even when the subfield name is unknown, so
						// an empty related instance can appear.
						fieldInfo.setValue(entity, fvalue);
					} else {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(field);
						if (fieldInfo == null) { 
							continue;
						}
						if (fieldInfo.getConverter() instanceof EntityConverter) {
							fieldInfo.setValue(entity, rows[i]);
						} else if (fieldInfo.getConverter() instanceof CollectionConverter) {
							fieldInfo.setValue(entity, rows[i]);
						} else {
							if (fieldInfo.getConverter() != null) {
								// For example, with fields [id, name] and row [5, "x"], id is set
								// from converting "5" and name from converting "x".
								fieldInfo.setValue(entity, fieldInfo.getConverter().convert(Arrays.asList(rows[i] + "")));
							} else {
								fieldInfo.setValue(entity, rows[i]);
							}
						}
					}
				}
				return entity;
			} catch (Exception e) {
				throw new CommonException(e);
			}
		} else {
			return object;
		}
	}

}
