/*
 * Holds the package-private helper types the crud code shares: a join index by name and alias, a
 * holder for query clauses, paging arithmetic, and the parsing of create and update requests.
 * UpdateObject.of drives the parsing. It first resolves the specifics filters into a
 * field-to-value map. It then builds one UpdateItem per incoming value, splitting off the id and
 * applying the specifics, and normalises the request's explicit ids with the same specifics. The
 * finished object answers id and value queries and clears its own references before raising any
 * error.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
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

	private InternalClass() {
	
	}
	
	/**
	 * Indexes the same ItemJoin objects twice: by join name, where a later entry replaces an
	 * earlier one, and by alias, where a repeat is rejected. Joins whose name and alias are both
	 * missing are not indexed.
	 */
	static class SelectJoins {
		
		private final Map<String, ItemJoin> names = new HashMap<>();
		private final Map<String, ItemJoin> aliases = new HashMap<>();
		
		void add(ItemJoin itemJoin) {
			Join join = itemJoin.getJoin();
			if (join != null) {
				
				// A null name is turned into "" so that null and empty names are both skipped.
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
		 * Aliases are tried first. If one join has the alias "a" and another has the name "a", the
		 * key "a" resolves to the aliased join.
		 */
		ItemJoin getItemJoin(String key) {
			ItemJoin itemjoin = getByAlias(key);
			return itemjoin != null ? itemjoin : getByName(key);
		}
	}
	
	static class ItemJoin {
		/**
		 * Excluded from Jackson serialization, so a serialized ItemJoin carries only alias and
		 * join.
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
	
	/**
	 * Every clause starts as "" rather than null, so callers can test or concatenate clauses
	 * without null checks.
	 */
	static class Ql {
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
		
		/**
		 * Turns either page input or start/limit input into a bounded window. When a page is given
		 * it takes precedence, and its size and index are written back into it. The start is then
		 * computed as (index - 1) * size. For example, index 3 with size 20 gives start 40 and
		 * limit 20.
		 */
		private static StartLimit of(Integer start, Integer limit, Page page, Integer maxLimit) {
			Integer iStart;
			Integer iLimit;
			Page iPage;
			// A missing or non-positive maxLimit means a cap of 100.
			Integer iMax = ObjectHelper.useOrElse(
				(maxLimit != null && maxLimit > 0),
				maxLimit,
				100
			);
			if (page != null) {
				iPage = page;
				// The page's own size is used first; the request limit applies only when the page
				// size is null.
				iLimit = ObjectHelper.useOrDefault(iPage.getSize(), limit);
				iLimit = ObjectHelper.useOrElse(
					(iLimit != null && iLimit > 0), 
					iLimit, 
					Page.DEFAULT_PAGE_SIZE
				);
				if (iLimit > iMax) {
					iLimit = iMax;
				}
				// The caller's Page object is changed in place, so it reports the effective size.
				iPage.setSize(iLimit);
				Integer iIndex = iPage.getIndex();
				// A null, zero or negative page index is treated as the first page.
				if (iIndex == null || iIndex <= 0) {
					iIndex = 1;
				}
				iPage.setIndex(iIndex);
				iStart = (iIndex - 1) * iLimit;
			} else {
				// A null or negative start becomes 0. A missing or non-positive limit becomes the
				// default page size, capped at the maximum just like the page path.
				iStart = ObjectHelper.useOrElse(
					(start != null && start >= 0), 
					start, 
					0
				);
				iLimit = ObjectHelper.useOrElse(
					(limit != null && limit > 0), 
					limit, 
					Page.DEFAULT_PAGE_SIZE
				);
				if (iLimit > iMax) {
					iLimit = iMax;
				}
				// Integer division maps a start to the page that contains it. For example, start
				// 45 with limit 20 gives index 2 + 1 = 3.
				Integer iIndex = iStart / iLimit + 1; 
				iPage = Page.of(iIndex, iLimit);
			}
			return new StartLimit(iStart, iLimit, iPage);
		}
		
		static StartLimit of(Integer start, Integer limit, Integer maxLimit) {
			return of(start, limit, null, maxLimit);
		}
		
		static StartLimit of(Page page, Integer maxLimit) {
			return of(null, null, page, maxLimit);
		}
		
		/**
		 * A request that carries a page ignores its start and limit.
		 */
		static StartLimit of(CrudRequest crudRequest, Integer maxLimit) {
			return of(crudRequest.getStart(), crudRequest.getLimit(), crudRequest.getPage(), maxLimit);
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
	
	/**
	 * Pairs the id taken from one incoming value map with the fields that remain, after the
	 * specifics have been applied.
	 */
	static class UpdateItem {
		private final Object id;
		private final MapStringObject value;
		
		UpdateItem(Object id, MapStringObject value) {
			this.id = id;
			this.value = value;
		}
		
		static UpdateItem of(MapStringObject specifics, EntityInfo entityInfo, MapStringObject value) {
			try {
				// get id
				IdInfo idInfo = entityInfo.getIdInfo();
				// The id fields are removed from the map, so they are never merged as ordinary
				// fields. A composite id is collected into a fresh entity instance; a single id is
				// the raw value of its only field.
				Object id = ObjectHelper.callOrElse(
					(EntityIdType.COMPOSITE == idInfo.getIdType()),
					() -> {
						Object oid = entityInfo.createEntity();
						boolean exist = false;
						for (String field : idInfo.getFields()) {
							// Once one id key is found, exist stays true. Each remaining id field
							// is still removed and converted, with an absent key giving convert a
							// null.
							if (!exist) {
								exist = value.containsKey(field);
							}
							FieldInfo finfo = entityInfo.getFieldInfo(field);
							Object fval = finfo.convert(value.remove(field));
							finfo.setValue(oid, fval);
						}
						// A composite id is kept only if at least one id key was present, even
						// when its value was null.
						return ObjectHelper.callIf(exist, () -> oid);
					},
					() -> {
						String field = idInfo.getFields().iterator().next();
						return value.remove(field);
					}
				);
				id = CrudHelperId.idFromAny(entityInfo, id);
				id = CrudHelperId.idReplaceSpecifics(entityInfo, specifics, id);
				
				// get value
				TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
				// The id was already taken out before this loop, so the specifics reach it only
				// through idReplaceSpecifics, never through the map. A plain key is written
				// straight into the value. A dotted key such as "company.code" sets the child
				// field on the parent entry.
				for (Map.Entry<String, Object> entry : specifics.entrySet()) {
					int idx = entry.getKey().indexOf(".");
					ObjectHelper.callOrElse(
						(idx != -1),
						() -> {
							String pkey = entry.getKey().substring(0, idx);
							FieldInfo finfo = entityInfo.getFieldInfo(pkey);
							return ObjectHelper.callIf(
								(finfo != null),
								() -> {
									EntityInfo einfo = trxManagerInfo.getEntityInfo(finfo.getType());
									return ObjectHelper.callIf(
										(einfo != null),
										() -> {
											// An existing entry under the parent key is reused, so
											// specifics "a.x" and "a.y" fill the same object.
											Object pval = ObjectHelper.useOrDefault(
												value.get(pkey),
												einfo::createEntity
											);
											String ckey = entry.getKey().substring(idx + 1);
											FieldInfo cinfo = einfo.getFieldInfo(ckey);
											ObjectHelper.callIf(
												(cinfo != null),
												() -> {
													cinfo.setValue(pval, cinfo.convert(entry.getValue()));
													return null;
												}
											);
											value.put(pkey, pval);
											return null;
										}
			    					);
								}
	    					);
						},
						() -> {							
							// Plain specifics overwrite whatever the client sent for that field.
							value.put(entry.getKey(), entry.getValue());
							return null;
						}						
					);
				}
				return new UpdateItem(id, value);				
			} catch (Exception e) {
				// Checked exceptions are wrapped in ResultRuntimeException, so callers need no
				// throws clause.
				throw ResultRuntimeException.of(e);
			}
		}		
	}
	
	/**
	 * ids holds the request's normalised explicit ids, and items holds one parsed entry per value.
	 * Both are non-null lists after of(), until destroy() runs.
	 */
	static class UpdateObject {
		private List<Object> ids;
		private List<UpdateItem> items;
		private CrudRequest request;
		
		UpdateObject(
			List<Object> ids, 
			List<UpdateItem> items,
			CrudRequest request
		) {
			this.ids = ids;
			this.items = items;
			this.request = request;
		}
		
		/**
		 * Clears the object before throwing, so an instance whose required check failed must not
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
		 * The first explicit id is preferred, then the first item's id; with neither, the result
		 * is null.
		 */
		Object getAvailableId() {
			Object id = ObjectHelper.callIf((!ids.isEmpty()), () -> ids.get(0));
			return ObjectHelper.useOrDefault(
				id,
				() -> ObjectHelper.callIf((!items.isEmpty()), () -> items.get(0).id)
			);
		}
		
		Object getRequiredId() {
			Object id = getAvailableId();
			throwIf(id == null, ErrorMessage.Crud.ID_REQUIRED);
			return id;
		}
		
		MapStringObject getAvailableValue() {
			return ObjectHelper.callOrElse(
				(!items.isEmpty()),
				() -> items.get(0).value,
				MapStringObject::new
			);
		}
		
		MapStringObject getRequiredValue() {
			MapStringObject value = getAvailableValue();
			throwIf(value.isEmpty(), ErrorMessage.Crud.VALUE_REQUIRED);
			return value;
		}
		
		/**
		 * If mapping yields null, an empty instance is used instead. The id is set last, so it
		 * overrides any id fields already in the map.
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
		 * A composite id is an instance of the entity class itself, as built by UpdateItem.of, so
		 * each id field is copied across with the same FieldInfo. Nothing happens when the entity
		 * or the id is null.
		 */
		void setEntityId(Object entity, Object id) {
			ObjectHelper.callIf(
				(entity != null && id != null),
				() -> {
					EntityInfo entityInfo = request.getProperties().getEntityInfo();
					IdInfo idInfo = entityInfo.getIdInfo();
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
		
		static UpdateObject of(CrudRequest request, boolean isUpdate) {
			try {
				CrudProperties properties = request.getProperties();
				ErrorMessage.throwIf(null == properties, ErrorMessage.Crud.PROPERTIES_NOT_FOUND);
				EntityInfo entityInfo = properties.getEntityInfo();
				ErrorMessage.throwIf(null == entityInfo, ErrorMessage.Crud.ENTITY_INFO_NOT_FOUND);
				// Specifics are resolved first because both the items and the ids below depend on
				// them.
				MapStringObject specifics = getSpecifics(entityInfo, request);
				List<UpdateItem> items = getUpdateItems(entityInfo, specifics, request, isUpdate);
				List<Object> ids = getIds(entityInfo, specifics, request);
				return new UpdateObject(ids, items, request);
			} catch (Exception e) {
				throw ResultRuntimeException.of(e);
			}
			
		}
		
		/**
		 * Only EQUAL filters with a field and at least one value take part, and only their first
		 * value is used. Each value is converted to the field's type and stored under the
		 * original, possibly dotted, name that UpdateItem.of later splits.
		 */
		private static MapStringObject getSpecifics(
			EntityInfo entityInfo,
			CrudRequest request
		) {
			return ObjectHelper.callOrElse(
				(request.getSpesifics() != null && !request.getSpesifics().isEmpty()),	
				() -> {
					MapStringObject specifics = new MapStringObject();				
					for (Filter filter : request.getSpesifics()) {
						ObjectHelper.callIf(
							(	
								(Condition.EQUAL.equals(filter.getCondition())) &&
								filter.getField() != null &&
								filter.getValues() != null && !filter.getValues().isEmpty()
							),				
							() -> {
								Object value = filter.getValues().get(0);
								String field = filter.getField();
								int idx = field.indexOf(".");
								return ObjectHelper.callOrElse(
									(idx != -1),
									() -> {
										String pfld = field.substring(0, idx);
		        						String cfld = field.substring(idx + 1);
		        						FieldInfo pinfo = entityInfo.getFieldInfo(pfld);
		        						ErrorMessage.throwIf(pinfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
		        						TrxManagerInfo tmi = entityInfo.getTrxManagerInfo();
		        						EntityInfo einfo = tmi.getEntityInfo(pinfo.getType());
		        						// A dotted child is looked up in the parent's entity type
		        						// when the transaction manager knows that type. Otherwise
		        						// it is looked up in the embedded id's type, and for any
		        						// other id type the filter is dropped.
		        						return ObjectHelper.callOrElse(
		        							(einfo != null),
		        							() -> {
		        								FieldInfo cinfo = einfo.getFieldInfo(cfld);
				        						ErrorMessage.throwIf(cinfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
				        						specifics.put(field, cinfo.convert(value));
				        						return null;
		        							},
		        							() -> {
		        								IdInfo idInfo = entityInfo.getIdInfo();
		        								return ObjectHelper.callIf(
		        									(EntityIdType.EMBEDDED == idInfo.getIdType()),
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
										FieldInfo finfo = entityInfo.getFieldInfo(field);
				        				// An unknown plain field raises FIELD_SPECIFIC_NOT_VALID
				        				// instead of being skipped.
				        				ErrorMessage.throwIf(finfo == null, ErrorMessage.Crud.FIELD_SPECIFIC_NOT_VALID, field);
				        				specifics.put(field, finfo.convert(value));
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
		
		private static List<UpdateItem> getUpdateItems(
			EntityInfo entityInfo, 
			MapStringObject specifics, 
			CrudRequest request,
			boolean isUpdate
		) {
			return ObjectHelper.callOrElse(
				(request.getValues() != null && !request.getValues().isEmpty()),
				() -> {
					// On update, each value is rebuilt with only the selected fields, and a non-id
					// field missing from the request becomes a null entry. On create, or when no fields
					// are selected, the whole map is copied. In both cases a copy is used because
					// UpdateItem.of removes keys from the map it receives.
					StringSet fields = ObjectHelper.callIf(
						isUpdate, 
						() -> CrudSelect0.selectFields(request.getFields(), entityInfo, request.getExcludes()) 
					);
					List<UpdateItem> items = new ArrayList<>();
					ObjectHelper.runOrElse(
						(fields != null && !fields.isEmpty()),
						() -> {
							for (MapStringObject mso : request.getValues()) {
								MapStringObject value = new MapStringObject();
								for (String field : fields) {
									// For example, with selected fields {id, name, age}, id field
									// "id" and the input {name: "a"}, the result is {name: "a",
									// age: null}.
									if (mso.containsKey(field) || !entityInfo.getIdInfo().getFields().contains(field)) {
										value.put(field, mso.get(field));
									}
								}
								UpdateItem item = UpdateItem.of(specifics, entityInfo, value);
								items.add(item);								
							}
						},
						() -> {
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
		
		private static List<Object> getIds(
			EntityInfo entityInfo, 
			MapStringObject specifics, 
			CrudRequest request			
		) {		
			// The fallback is an empty list rather than null, which getRequiredCollectionId
			// depends on when it calls isEmpty.
			return ObjectHelper.callOrElse(
				(request.getIds() != null && !request.getIds().isEmpty()),
				() -> {
					List<Object> ids = new ArrayList<>();
					for (Object rid : request.getIds()) {
						// Explicit ids go through the same normalisation and specifics as the item
						// ids, so ids from both sources take the same form.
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
