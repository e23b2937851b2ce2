/*
 * Package-private helpers that turn a CRUD request into ready-to-use pieces: join lookup by name
 * or alias, clause strings, paging bounds and normalised update input. UpdateObject.of is the main
 * entry; it builds the filter "specifics" first, because both the per-row UpdateItems and the id
 * list are rewritten with them. UpdateItem.of takes the id fields out of each value map and merges
 * the specifics back in, including dotted keys that reach into a related entity. StartLimit
 * reconciles start/limit and page-based paging into one consistent pair and caps the size.
 */
package net.alsazo.springboot.crud;

import static net.alsazo.springboot.helper.ObjectHelper.callIf;
import static net.alsazo.springboot.helper.ObjectHelper.callOrElse;
import static net.alsazo.springboot.helper.ObjectHelper.runOrElse;
import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;
import static net.alsazo.springboot.helper.ObjectHelper.useOrElse;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

final class InternalClass {

	private InternalClass() {
		
	}
	
	/**
	 * Index of joins by name and by alias, filled through add before lookups.
	 */
	static class SelectJoins {
		
		private final Map<String, ItemJoin> names = new HashMap<>();
		private final Map<String, ItemJoin> aliases = new HashMap<>();
		
		/**
		 * Items whose join is null, or has neither a name nor an alias, are not indexed. A
		 * repeated alias throws, but a repeated name silently replaces the earlier item.
		 */
		void add(ItemJoin itemJoin) {
			Join join = itemJoin.getJoin();
			if (join != null) {
				String name = ObjectHelper.useOrDefault(join.getName(), "");
				if (!name.isEmpty()) {
					names.put(name, itemJoin);
				}
				String alias = ObjectHelper.useOrDefault(join.getAlias(), "");
				if (!alias.isEmpty()) {
					ErrorHelper.throwIf(aliases.containsKey(alias), () -> StringHelper.format("Duplicate join alias: {}", alias));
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
		
		// Alias takes precedence over name
		ItemJoin getItemJoin(String key) {
			ItemJoin itemjoin = getByAlias(key);
			return itemjoin != null ? itemjoin : getByName(key);
		}
		
	}
	
	@Getter
	static class ItemJoin {
		@JsonIgnore
		private EntityInfo entityInfo;
		private String alias;
		private Join join;
		
		static ItemJoin of(EntityInfo entityInfo, String alias, Join join) {
			ItemJoin itemJoin		= new ItemJoin();
			itemJoin.entityInfo		= entityInfo;
			itemJoin.alias			= alias;
			itemJoin.join			= join;
			return itemJoin;
		}
		
	}
	
	@Getter
	@Setter
	static class Ql {
		private String select = "";
		private String from = "";
		private String where = "";
		private String order = "";
	}
	
	@Getter
	static class StartLimit {
		
		private final Integer start;
		private final Integer limit;
		private final Page page;
		
		StartLimit() {
			this(null, null, null);
		}
		
		private StartLimit(Integer start, Integer limit, Page page) {
			this.start	= start;
			this.limit	= limit;
			this.page	= page;
		}
		
		/**
		 * maxLimit caps the limit and falls back to 100 when null or not positive. With a page,
		 * its size (or else limit) is used and the page's index 3 with size 20 gives start
		 * (3-1)*20 = 40. Without a page, start 45 and limit 20 give page index 45/20+1 = 3, so a
		 * start not aligned to the limit rounds down to the page containing it.
		 */
		private static StartLimit of(Integer start, Integer limit, Page page, Integer maxLimit) {
			Integer iMax = useOrElse(maxLimit != null && maxLimit > 0, maxLimit, 100);
			Integer iLimit;
			Integer iStart;
			if (page != null) {
				iLimit = useOrDefault(page.getSize(), limit);
				iLimit = useOrElse(iLimit != null && iLimit > 0, iLimit, Page.DEFAULT_PAGE_SIZE);
				if (iLimit > iMax) {
					iLimit = iMax;
				}
				// Writes the clamped size and normalised index back into the caller's page object.
				page.setSize(iLimit);
				// Page index is 1-based
				Integer iIndex = page.getIndex();
				if (iIndex == null || iIndex <= 0) {
					iIndex = 1;
				}
				page.setIndex(iIndex);
				iStart = (iIndex - 1 ) * iLimit;
			} else {
				iStart = useOrElse(start != null && start >= 0, start, 0);
				iLimit = useOrElse(limit != null && limit > 0, limit, Page.DEFAULT_PAGE_SIZE);
				if (iLimit > iMax) {
					iLimit = iMax;
				}
				Integer iIndex	= (iStart  / iLimit) + 1;
				page		= Page.of(iIndex, iLimit);
			}
			return new StartLimit(iStart, iLimit, page);
		}
		
		static StartLimit of(Integer start, Integer limit, Integer maxLimit) {
			return of(start, limit, null, maxLimit);
		}
		
		static StartLimit of(Page page, Integer maxLimit) {
			return of(null, null, page, maxLimit);
		}
		
		static StartLimit of(CrudRequest crudRequest, Integer maxLimit) {
			return of(crudRequest.getStart(), crudRequest.getLimit(), crudRequest.getPage(), maxLimit);
		}
		
	}
	
	static class UpdateItem {
		private final Object id;
		private final MapStringObject value;
		
		UpdateItem(Object id, MapStringObject value) {
			this.id		= id;
			this.value	= value;
		}
		
		/**
		 * Splits one value map into an id and the remaining fields. The map is changed in place:
		 * the id fields are removed and the specifics are written into it. Any checked failure is
		 * rethrown as ResultRuntimeException.
		 */
		static UpdateItem of(MapStringObject specifics, EntityInfo entityInfo, MapStringObject value) {
			try {
				IdInfo idInfo = entityInfo.getIdInfo();
				// Composite id: a fresh entity instance carries the converted id fields. It is
				// returned only if at least one id field key was present, else the id is null.
				// Every id field is removed from value either way.
				Object id = callOrElse(EntityIdType.COMPOSITE == idInfo.getIdType(), () -> {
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
					return callIf(exist, () -> {
						return oid;
					});
				}, () -> {
					// Single id: the first id field's raw value is removed from value and used as
					// the id.
					String field = idInfo.getFields().iterator().next();
					return value.remove(field);
				});
				id = CrudHelperId.idFromAny(entityInfo, id);
				id = CrudHelperId.idReplaceSpecifics(entityInfo, specifics, id);
				TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
				// A dotted key ("parent.child") sets a field on the related entity
				for (Entry<String, Object> entry : specifics.entrySet()) {
					// Only the first dot splits the key, so "a.b.c" gives parent "a" and child
					// "b.c". If the parent is not a field or its type is not a known entity, the
					// entry is skipped silently.
					int idx = entry.getKey().indexOf(".");
					callOrElse(idx != -1, () -> {
						String pkey = entry.getKey().substring(0, idx);
						FieldInfo finfo = entityInfo.getFieldInfo(pkey);
						return callIf(finfo != null, () -> {
							EntityInfo einfo = trxManagerInfo.getEntityInfo(finfo.getType());
							return callIf(einfo != null, () -> {
								Object oval = value.get(pkey);
								// An existing related object in value is reused, so a child field
								// set by a specific lands on the object the request supplied.
								Object pval = callOrElse(oval != null, () -> {
									return oval;
								}, () -> {
									return einfo.createEntity();
								});
								String ckey = entry.getKey().substring(idx + 1);
								FieldInfo cinfo = einfo.getFieldInfo(ckey);
								callIf(cinfo != null, () -> {
									cinfo.setValue(pval, cinfo.convert(entry.getValue()));
									return null;
								});
								value.put(pkey, pval);
								return null;
							});
						});
					}, () -> {
						// A plain specific overwrites whatever the request sent for that field.
						value.put(entry.getKey(), entry.getValue());
						return null;
					});
				}
				return new UpdateItem(id, value);
			} catch (Exception e) {
				throw ResultRuntimeException.of(e);
			}
		}
	
	}
	
	/**
	 * Normalised input for an update or delete: ids from the request, one UpdateItem per value
	 * map, and the request itself for entity info.
	 */
	static class UpdateObject {
		
		private List<Object> ids;
		private List<UpdateItem> items;
		private CrudRequest request;
		
		UpdateObject(List<Object> ids, List<UpdateItem> items, CrudRequest request) {
			this.ids		= ids;
			this.items		= items;
			this.request	= request;
		}
		
		/**
		 * References are cleared before the error is thrown.
		 */
		private void throwIf(boolean isTrue, Message message) {
			if (isTrue) {
				destroy();
				throw ErrorMessage.exception(null, () -> message);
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
		 * Prefers the first explicit id and falls back to the id of the first item. The result is
		 * null when neither exists or the chosen id is null.
		 */
		Object getAvailableId() {
			Object id = callIf(!ids.isEmpty(), () -> ids.get(0));
			return useOrDefault(id, () -> {
				return callIf(!items.isEmpty(), () -> items.get(0).id);
			});
		}
		
		Object getRequiredId() {
			Object id = getAvailableId();
			throwIf(id == null, ErrorMessage.Crud.ID_REQUIRED);
			return id;
		}
		
		MapStringObject getAvailableValue() {
			return callOrElse(!items.isEmpty(), () -> items.get(0).value, MapStringObject::new);
		}
		
		MapStringObject getRequiredValue() {
			MapStringObject value = getAvailableValue();
			throwIf(value.isEmpty(), ErrorMessage.Crud.VALUE_REQUIRED);
			return value;
		}
		
		/**
		 * If the map cannot be turned into an entity, a blank instance is used, and the id is then
		 * applied over whatever the map held.
		 */
		Object createEntity(MapStringObject value, Object id) {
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
		
		/**
		 * Does nothing when either argument is null. For a composite id, each id field is read
		 * from the id object and copied onto the entity. Otherwise the single id field receives id
		 * as is.
		 */
		void setEntityId(Object entity, Object id) {
			callIf(entity != null && id != null, () -> {
				EntityInfo entityInfo = request.getProperties().getEntityInfo();
				IdInfo idInfo	= entityInfo.getIdInfo();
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
			});
		}
		
		void destroy() {
			ids		= null;
			items	= null;
			request	= null;
		}
		
		/**
		 * Missing properties or entity info raise the matching ErrorMessage; any exception is
		 * rewrapped as ResultRuntimeException.
		 */
		static UpdateObject of(CrudRequest request, boolean isUpdate) {
			try {
				CrudProperties properties = request.getProperties();
				ErrorMessage.throwIf(null == properties, () -> ErrorMessage.Crud.PROPERTIES_NOT_FOUND);
				
				EntityInfo entityInfo = properties.getEntityInfo();
				ErrorMessage.throwIf(null == entityInfo, () -> ErrorMessage.Crud.ENTITY_INFO_NOT_FOUND);
				
				MapStringObject specifics = getSpecifics(entityInfo, request);
				
				List<UpdateItem> items = getUpdateItems(entityInfo, specifics, request, isUpdate);
				
				List<Object> ids = getIds(entityInfo, specifics, request);
				
				return new UpdateObject(ids, items, request);
			} catch (Exception e) {
				throw ResultRuntimeException.of(e);
			}
		}
		
		/**
		 * Only EQUAL filters with a field and at least one value count, and only their first value
		 * is used. A field that cannot be resolved throws FIELD_SPECIFIC_NOT_VALID. Returns an
		 * empty map when the request has no specifics.
		 */
		private static MapStringObject getSpecifics(EntityInfo entityInfo, CrudRequest request) {
			return callOrElse(request.getSpesifics() != null && !request.getSpesifics().isEmpty(), () -> {
				MapStringObject specifics = new MapStringObject();
				for (Filter filter : request.getSpesifics()) {
					callIf(
						Condition.EQUAL.equals(filter.getCondition()) &&
						filter.getField() != null &&
						filter.getValues() != null &&
						!filter.getValues().isEmpty(),
					() -> {
						Object value = filter.getValues().get(0);
						String field = filter.getField();
						int idx	= field.indexOf(".");
						return callOrElse(idx != -1, () -> {
							String pfld = field.substring(0, idx);
							String cfld = field.substring(idx + 1);
							FieldInfo pinfo = entityInfo.getFieldInfo(pfld);
							ErrorMessage.throwIf(pinfo == null, () -> ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, () -> field);
							
							TrxManagerInfo tmi = entityInfo.getTrxManagerInfo();
							EntityInfo einfo = tmi.getEntityInfo(pinfo.getType());
							// When the parent's type is not an entity, a dotted key is resolved
							// against the embedded id instead. If the id is not embedded, the
							// filter is dropped without error.
							return callOrElse(einfo != null, () -> {
								FieldInfo cinfo = einfo.getFieldInfo(cfld);
								ErrorMessage.throwIf(cinfo == null, () -> ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, () -> field);
								specifics.put(field, cinfo.convert(value));
								return null;
							}, () -> {
								IdInfo idInfo = entityInfo.getIdInfo();
								return callIf(EntityIdType.EMBEDDED == idInfo.getIdType(), () -> {
									FieldInfo cinfo = idInfo.getEmbeddedEntityInfo().getFieldInfo(cfld);
									ErrorMessage.throwIf(cinfo == null, () -> ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, () -> field);
									specifics.put(field, cinfo.convert(value));
									return null;
								});
							});
						}, () -> {
							FieldInfo finfo = entityInfo.getFieldInfo(field);
							ErrorMessage.throwIf(finfo == null, () -> ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, () -> field);
							specifics.put(field, finfo.convert(value));
							return null;
						});
					});
				}
				return specifics;
			}, MapStringObject::new);
		}
		
		private static List<UpdateItem> getUpdateItems(EntityInfo entityInfo, MapStringObject specifics, CrudRequest request, boolean isUpdate) {
			return callOrElse(request.getValues() != null && !request.getValues().isEmpty(), () -> {
				// On update, each value is narrowed to the selected fields. A selected non-id
				// field missing from the request map is put as null.
				StringSet fields = callIf(isUpdate, () -> {
					return CrudSelect0.selectFields(request.getFields(), entityInfo, request.getExcludes());
				});
				List<UpdateItem> items = new ArrayList<>();
				runOrElse(fields != null && !fields.isEmpty(), () -> {
					for (MapStringObject mso : request.getValues()) {
						// A new map is built per row because UpdateItem.of removes id fields from
						// it.
						MapStringObject value = new MapStringObject();
						for (String field : fields) {
							if (mso.containsKey(field) || !entityInfo.getIdInfo().getFields().contains(field)) {
								value.put(field, mso.get(field));
							}
						}
						UpdateItem item = UpdateItem.of(specifics, entityInfo, value);
						items.add(item);
					}
				}, () -> {
					// Each request map is passed through whole in a new MapStringObject.
					for (MapStringObject mso : request.getValues()) {
						MapStringObject value = new MapStringObject(mso);
						UpdateItem item = UpdateItem.of(specifics, entityInfo, value);
						items.add(item);
					}
				});
				return items;
			}, ArrayList::new);
		}
		
		/**
		 * Each raw request id is normalised to the entity's id form and then adjusted by the
		 * specifics. Returns an empty list when none were given.
		 */
		private static List<Object> getIds(EntityInfo entityInfo, MapStringObject specifics, CrudRequest request) {
			return callOrElse(request.getIds() != null && !request.getIds().isEmpty(), () -> {
				List<Object> ids = new ArrayList<>();
				for (Object rid : request.getIds()) {
					Object id = CrudHelperId.idFromAny(entityInfo, rid);
					id = CrudHelperId.idReplaceSpecifics(entityInfo, specifics, id);
					ids.add(id);
				}
				return ids;
			}, ArrayList::new);
		}
		
	}
	
}
