/*
 * Package-private helpers for the CRUD layer: join lookup by name or alias, holders for query
 * clauses, paging normalization, and turning a CrudRequest into ids and per-row values for writes.
 * UpdateObject.of is the entry point for writes. It first turns EQUAL "specifics" filters into a
 * field map. It then builds one UpdateItem per request row and normalizes the request ids,
 * applying the same specifics to both. Each UpdateItem strips the id fields out of its row and
 * merges the specifics back in, and callers read the results through the Available/Required
 * getters.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

final class InternalClass {
	
	private InternalClass() { }
	
	static class SelectJoins {
		
		/**
		 * Keyed by join name; a repeated name silently replaces the earlier entry, unlike aliases,
		 * where add throws on a duplicate.
		 */
		private final Map<String, ItemJoin> names = new HashMap<String, ItemJoin>();
		private final Map<String, ItemJoin> aliases = new HashMap<String, ItemJoin>();
		
		void add(ItemJoin itemJoin) {
			Join join = itemJoin.getJoin();
			if (join != null) {
				// Null or empty names and aliases are not indexed, so a join may be reachable only
				// by alias, only by name, or not at all.
				String name = ObjectHelper.useOrDefault(join.getName(), "");
				if (!name.isEmpty()) {
					names.put(name, itemJoin);
				}	
				String alias = ObjectHelper.useOrDefault(join.getAlias(), "");
				if (!alias.isEmpty()) {
					ErrorHelper.throwIf(aliases.containsKey(alias), "Duplicate join alias: {}", alias);
					aliases.put(alias, itemJoin);
				}
			}
		}
		
		ItemJoin getByName(String name) {
			return names.get(name);
		}
		
		ItemJoin getByAlias(String alias) {
			return aliases.get(alias);
		}
		
		/**
		 * Alias lookup wins: if one join's alias equals another join's name, the key resolves to
		 * the aliased join.
		 */
		ItemJoin getItemJoin(String key) {
			ItemJoin byAlias = getByAlias(key);
			return byAlias != null ? byAlias : getByName(key);
		}
		
	}
	
	static class ItemJoin {
		
		/**
		 * Excluded from Jackson serialization of this object.
		 */
		@JsonIgnore
		private EntityInfo entityInfo;
		
		private String alias;
		
		private Join join;
		
		static ItemJoin of(EntityInfo entityInfo, String alias, Join join) {
			ItemJoin itemJoin = new ItemJoin();
			itemJoin.entityInfo = entityInfo;
			itemJoin.alias = alias;
			itemJoin.join = join;
			return itemJoin;
		}

		public EntityInfo getEntityInfo() {
			return entityInfo;
		}

		public String getAlias() {
			return alias;
		}

		public Join getJoin() {
			return join;
		}
		
	}
	
	static class Ql {
		/**
		 * Each clause starts as an empty string rather than null.
		 */
		private String select = "";
		private String from = "";
		private String where = "";
		private String order = "";
		
		public String getSelect() {
			return select;
		}
		public String getFrom() {
			return from;
		}
		public String getWhere() {
			return where;
		}
		public String getOrder() {
			return order;
		}
		public void setSelect(String select) {
			this.select = select;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public void setWhere(String where) {
			this.where = where;
		}
		public void setOrder(String order) {
			this.order = order;
		}
	}
	
	static class StartLimit {
		
		private final Integer start;
		
		private final Integer limit;
		
		private final Page page;
		
		/**
		 * Leaves start, limit and page all null.
		 */
		StartLimit() {
			this(null, null, null);
		}
		
		private StartLimit(Integer start, Integer limit, Page page) {
			this.start = start;
			this.limit = limit;
			this.page = page;
		}
		
		private static StartLimit of(Integer start, Integer limit, Page page, Integer maxLimit) {
			// The cap falls back to 100 when maxLimit is null or not positive.
			final Integer iMax = ObjectHelper.useOrElse(maxLimit != null && maxLimit > 0, maxLimit, 100);
			Integer iStart, iLimit;
			Integer iIndex;
			Page iPage = page;
			if (iPage != null) {
				// A Page's own size wins over the separate limit. The result is defaulted, capped
				// and written back into the caller's Page together with the index, so the passed
				// Page is modified in place.
				iLimit = ObjectHelper.useOrDefault(iPage.getSize(), limit);
				iLimit = ObjectHelper.useOrElse(iLimit != null && iLimit > 0, iLimit, Page.DEFAULT_PAGE_SIZE);
				if (iLimit > iMax) {
					iLimit = iMax;
				}
				iPage.setSize(iLimit);
				iIndex = iPage.getIndex();
				if (iIndex == null || iIndex <= 0) {
					iIndex = 1;
				}
				iPage.setIndex(iIndex);
				// Example: index 3 and size 20 give start (3-1)*20 = 40; a null or non-positive
				// index becomes 1, so start is 0.
				iStart = (iIndex - 1) * iLimit;
			} else {				
				// A null or negative start becomes 0.
				iStart = ObjectHelper.useOrElse(start != null && start >= 0, start, 0);
				iLimit = ObjectHelper.useOrElse(limit != null && limit > 0, limit, Page.DEFAULT_PAGE_SIZE);
				if (iLimit > iMax) {
					iLimit = iMax;
				}
				// Integer division derives the index from start: start 45 and limit 20 give
				// 45/20+1 = 3, the page whose rows 40..59 contain row 45.
				iIndex = (int) (iStart / iLimit + 1);
				iPage = Page.of(iIndex, iLimit);
				
			}
			return new StartLimit(iStart, iLimit, iPage);
		}
		
		static StartLimit of(Integer start, Integer limit, Integer maxLimit) {
			return StartLimit.of(start, limit, (Page) null, maxLimit);
		}
		
		static StartLimit of(Page page, Integer maxLimit) {
			return StartLimit.of(null, null, page, maxLimit);
		}
		
		static StartLimit of(CrudRequest crudRequest, Integer maxLimit) {
			return StartLimit.of(crudRequest.getStart(), crudRequest.getLimit(), crudRequest.getPage(), maxLimit);
		}

		public Integer getStart() {
			return start;
		}

		public Integer getLimit() {
			return limit;
		}

		public Page getPage() {
			return page;
		}
		
	}
	
	static class UpdateItem {
		
		private final Object id;
		
		private final MapStringObject value;
		
		UpdateItem(Object id, MapStringObject value) {
			this.id = id;
			this.value = value;
		}
		
		/**
		 * Splits one row into its id and the values to write; the row map passed in is mutated,
		 * losing its id keys and gaining the specifics.
		 */
		static UpdateItem of(final MapStringObject specifics, final EntityInfo entityInfo, final MapStringObject value) {
			try {
				IdInfo idInfo = entityInfo.getIdInfo();
				// For a COMPOSITE id, a fresh entity serves as the id holder and each id field is
				// moved, converted, from value into it. The holder is kept only if the row had at
				// least one id key, otherwise id is null. For other id types the first id field is
				// removed and its raw value used.
				Object id = ObjectHelper.callOrElse(
					EntityIdType.COMPOSITE == idInfo.getIdType(),
					() -> {
						Object oid = entityInfo.createEntity();
						boolean exist = false;
						for (String field : idInfo.getFields()) {
							if (!exist) {
								exist = value.containsKey(field);
							}
							FieldInfo finfo = entityInfo.getFieldInfo(field);
							Object fval = finfo.convert(value.remove(field));
							finfo.setValue(oid, fval);
						}
						return ObjectHelper.callIf(exist, () -> oid);
					},
					() -> {
						String field = idInfo.getFields().iterator().next();
						return value.remove(field);						
					}
				);
				// getIds applies the same two steps to explicit ids, so item ids and request ids
				// are normalized alike.
				id = CrudHelperId.idFromAny(entityInfo, id);
				id = CrudHelperId.idReplaceSpecifics(entityInfo, specifics, id);
				
				TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
				for (Iterator<Map.Entry<String, Object>> i = specifics.entrySet().iterator(); i.hasNext(); ) {
					Map.Entry<String, Object> entry = i.next();
					// A dotted key such as "customer.code" targets a field of a related entity;
					// only the first dot splits, so "a.b.c" gives parent "a" and child "b.c".
					int idx = entry.getKey().indexOf(".");
					ObjectHelper.callOrElse(
						idx != -1, 
						() -> {
							String pkey = entry.getKey().substring(0, idx);
							FieldInfo finfo = entityInfo.getFieldInfo(pkey);
							return ObjectHelper.callIf(finfo != null, () -> {
								EntityInfo einfo = trxManagerInfo.getEntityInfo(finfo.getType());
								return ObjectHelper.callIf(einfo != null, () -> {
									// Reuses the related object already in the row or creates one,
									// then stores it back under the parent key. E.g.
									// {"customer.code": "A1"} with no "customer" in the row puts a
									// new customer entity whose code is the converted "A1". An
									// unknown parent, or a parent type that is not a known entity,
									// skips the key; an unknown child still stores the object
									// unchanged.
									Object pval = ObjectHelper.useOrDefault(value.get(pkey), einfo::createEntity);
									String ckey = entry.getKey().substring(idx + 1);
									FieldInfo cinfo = einfo.getFieldInfo(ckey);
									ObjectHelper.callIf(cinfo != null, () -> {
										cinfo.setValue(pval, cinfo.convert(entry.getValue()));
										return null;
									});
									value.put(pkey, pval);
									return null;
								});
							});
						},
						() -> {
							// Plain specifics overwrite whatever the row sent for that field, so
							// request rows cannot override them.
							value.put(entry.getKey(), entry.getValue());
							return null;
						}
					);
				}
				return new UpdateItem(id, value);
			} catch (Exception e) {
				// Any exception is rethrown through ResultRuntimeException.of.
				throw ResultRuntimeException.of(e);
			}
		}
		
	}
	
	static class UpdateObject {
		
		private List<Object> ids;
		
		private List<UpdateItem> items;
		
		private CrudRequest request;
				
		UpdateObject(List<Object> ids, List<UpdateItem> items, CrudRequest request) {
			this.ids = ids;
			this.items = items;
			this.request = request;
		}
		
		/**
		 * Clears the object before throwing, so after a failed Required getter the instance cannot
		 * be used again.
		 */
		private void throwIf(boolean isTrue, Message message) {
			if (isTrue) {
				destroy();
				ErrorMessage.throwIf(true, message);
			}
		}
		
		List<Object> getAvailableCollectionId() {
			return ids;
		}
		
		List<Object> getRequiredCollectionId() {
			throwIf(ids.isEmpty(), ErrorMessage.Crud.IDS_REQUIRED);
			return ids;
		}
		
		/**
		 * Explicit ids take precedence; otherwise the id extracted from the first item is used,
		 * and null when neither exists.
		 */
		Object getAvailableId() {
			Object id = ObjectHelper.callIf(!ids.isEmpty(), () -> ids.get(0));
			return ObjectHelper.useOrDefault(id, () -> ObjectHelper.callIf(!items.isEmpty(), () -> items.get(0).id));
		}
		
		Object getRequiredId() {
			Object id = getAvailableId();
			throwIf(id == null, ErrorMessage.Crud.ID_REQUIRED);
			return id;
		}
		
		MapStringObject getAvailableValue() {
			// Only the first item is consulted; with no items an empty map is returned, which
			// getRequiredValue rejects.
			return ObjectHelper.callOrElse(!items.isEmpty(), () -> items.get(0).value, MapStringObject::new);
		}
		
		MapStringObject getRequiredValue() {
			MapStringObject value = getAvailableValue();
			throwIf(value.isEmpty(), ErrorMessage.Crud.VALUE_REQUIRED);
			return value;
		}
		
		/**
		 * Maps the row onto the entity class and falls back to a blank entity if that yields null;
		 * a non-null id is then written onto the entity by setEntityId.
		 */
		Object createEntity(final MapStringObject value, final Object id) {
			EntityInfo info = request.getProperties().getEntityInfo();
			Object entity = CrudHelper0.mapToObject(value, info.getEntityClass());
			if (entity == null) {
				try {
					entity = info.createEntity();
				} catch (Exception e) {
					destroy();
					throw ResultRuntimeException.of(e);
				}
			}
			setEntityId(entity, id);
			return entity;
		}	
		
		void setEntityId(Object entity, Object id) {
			ObjectHelper.callIf(
				entity != null && id != null,
				() -> {
					EntityInfo entityInfo = request.getProperties().getEntityInfo();
					IdInfo idInfo = entityInfo.getIdInfo();
					// Each id field is read from the id object with the entity's own FieldInfo and
					// copied onto the entity; otherwise the whole id is assigned to the first id
					// field.
					if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
						for (String name : idInfo.getFields()) {
							FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
							fieldInfo.setValue(entity, fieldInfo.getValue(id));
						}
					} else {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
						fieldInfo.setValue(entity, id);
					}
					return null;
				}
			);		
		}
		
		void destroy() {
			ids = null;
			items = null;
			request = null;	
		}
		
		/**
		 * Specifics are built first because both getUpdateItems and getIds rely on them; isUpdate
		 * only decides whether rows are filtered through the selected fields.
		 */
		static UpdateObject of(final CrudRequest request, final boolean isUpdate) {
			try {
				CrudProperties properties = request.getProperties();
				ErrorMessage.throwIf(null == properties, ErrorMessage.Crud.PROPERTIES_NOT_FOUND);
								
				EntityInfo entityInfo = properties.getEntityInfo();
				ErrorMessage.throwIf(null == entityInfo, ErrorMessage.Crud.ENTITY_INFO_NOT_FOUND);
								
				MapStringObject specifics = getSpecifics(entityInfo, request);
				List<UpdateItem> items = getUpdateItems(entityInfo, specifics, request, isUpdate);
				List<Object> ids = getIds(entityInfo, specifics, request);
				return new UpdateObject(ids, items, request);
			} catch (Exception e) {
				throw ResultRuntimeException.of(e);
			}
		}
		
		/**
		 * Builds the specifics map: only EQUAL filters with a field and at least one value count,
		 * and only their first value is used; other filters are ignored.
		 */
		private static MapStringObject getSpecifics(final EntityInfo entityInfo, final CrudRequest request) {
			return ObjectHelper.callOrElse(
				request.getSpesifics() != null && !request.getSpesifics().isEmpty(),
				() -> {
					MapStringObject specifics = new MapStringObject();
					for (Filter filter : request.getSpesifics()) {
						ObjectHelper.callIf(
							Condition.EQUAL.equals(filter.getCondition()) && 
							filter.getField() != null && 
							filter.getValues() != null && 
							!filter.getValues().isEmpty(), 
							() -> {
								Object value = filter.getValues().get(0);
								String field = filter.getField();
								int idx = field.indexOf(".");
								return ObjectHelper.callOrElse(
									idx != -1,
									() -> {
										// The parent must be a field of this entity. If its type
										// is a known entity, the child is looked up there;
										// otherwise, for an EMBEDDED id, the child is looked up in
										// the embedded id type; if neither applies the filter is
										// dropped without error.
										String pfld = field.substring(0, idx);
										String cfld = field.substring(idx + 1);
										FieldInfo pinfo = entityInfo.getFieldInfo(pfld);
										ErrorMessage.throwIf(pinfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
										TrxManagerInfo tmi = entityInfo.getTrxManagerInfo();
										EntityInfo einfo = tmi.getEntityInfo(pinfo.getType());
										return ObjectHelper.callOrElse(
											einfo != null,
											() -> {
												FieldInfo cinfo = einfo.getFieldInfo(cfld);
												ErrorMessage.throwIf(cinfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
												specifics.put(field, cinfo.convert(value));
												return null;
											},
											() -> {
												IdInfo idInfo = entityInfo.getIdInfo();
												return ObjectHelper.callIf(
													EntityIdType.EMBEDDED == idInfo.getIdType(), 
													() -> {
														FieldInfo cinfo = idInfo.getEmbeddedEntityInfo().getFieldInfo(cfld);
														ErrorMessage.throwIf(cinfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
														specifics.put(field, cinfo.convert(value));
														return null;
													}
												);
											}
										);
									},
									() -> {
										// Unknown fields throw FIELD_SPECIFIC_NOT_VALID with the
										// field name; values are stored already converted to the
										// field's type.
										FieldInfo finfo = entityInfo.getFieldInfo(field);
										ErrorMessage.throwIf(finfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
										specifics.put(filter.getField(), finfo.convert(value));
										return null;
									}
								);
							}
						);
					}
					return specifics;
				}, 
				MapStringObject::new
			);
		}
		
		private static List<UpdateItem> getUpdateItems(EntityInfo entityInfo, MapStringObject specifics, CrudRequest request, boolean isUpdate) {
			return ObjectHelper.callOrElse(
				request.getValues() != null && !request.getValues().isEmpty(),
				() -> {
					// On update, the selected fields restrict which keys are copied. A non-id field
					// missing from the request is still put into the value as null.
					final StringSet fields = ObjectHelper.callIf(
						isUpdate, 
						() -> CrudSelect0.selectFields(request.getFields(), entityInfo, request.getExcludes())
					);
					List<UpdateItem> items = new ArrayList<>();
					ObjectHelper.runOrElse(
						fields != null && !fields.isEmpty(),
						() -> {
							for (MapStringObject mso : request.getValues()) {
								MapStringObject value = new MapStringObject();
								for (String field : fields) {
									// Id fields are copied only when the row has them, which keeps
									// the composite presence check in UpdateItem.of meaningful.
									if (mso.containsKey(field) || !entityInfo.getIdInfo().getFields().contains(field)) {
										value.put(field, mso.get(field));
									}
								}
								UpdateItem item = UpdateItem.of(specifics, entityInfo, value);
								items.add(item);
							}
						},
						() -> {
							// Without a field selection, on insert or when the selection is empty,
							// every key of each row is kept.
							for (MapStringObject mso : request.getValues()) {
								MapStringObject value = new MapStringObject(mso);
								UpdateItem item = UpdateItem.of(specifics, entityInfo, value);
								items.add(item);
							}
						}
					);
					return items;
				}, 
				ArrayList::new
			);			
		}
		
		/**
		 * Each raw request id is normalized, then overridden by the matching specifics; with no
		 * ids an empty list is returned.
		 */
		private static List<Object> getIds(EntityInfo entityInfo, MapStringObject specifics, CrudRequest request) {
			return ObjectHelper.callOrElse(
				request.getIds() != null && !request.getIds().isEmpty(),
				() -> {
					List<Object> ids = new ArrayList<>();
					for (Object rid : request.getIds()) {
						Object id = CrudHelperId.idFromAny(entityInfo, rid);
						id = CrudHelperId.idReplaceSpecifics(entityInfo, specifics, id);
						ids.add(id);
					}
					return ids;
				}, 
				ArrayList::new
			);
		}
		
	}
	
}
