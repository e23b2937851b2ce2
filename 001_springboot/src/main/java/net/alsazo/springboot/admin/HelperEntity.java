/*
 * Builds and serves an admin view of the entity mappings held by each transaction manager.
 * populate reads every TrxManagerInfo from the EntityTrxManager bean and stores one
 * AdminTrxManagerInfo per manager name in handler.trxManagerInfos, holding optional JDBC metadata,
 * the integrator settings and a description of each entity's id, fields and transients. menu,
 * managerInfo, managerEntities and managerEntity read only that stored map, so populate must run
 * before them. managerEntities filters, sorts through the SORT table and pages a copy of the
 * entities. entityReplica and entityGrid instead go back to the live EntityTrxManager bean and
 * resolve the entity class from its name.
 */
package net.alsazo.springboot.admin;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.AttributeOverrides;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityReplica;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.grid.GridTool;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.mapping.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

final class HelperEntity {

	private static final Logger log = LoggerFactory.getLogger(HelperEntity.class);
	
	/**
	 * Maps a sortable column name to a sorter that reorders the list in place; managerEntities
	 * hands this table and the request's order string to HelperObject.sort. The name argument is
	 * not read by these sorters. Boolean columns sort false before true when ascending.
	 */
	private static final Map<String, HelperObject.Sort<AdminTrxManagerInfo.Entity>> SORT;
	static {
		Map<String, HelperObject.Sort<AdminTrxManagerInfo.Entity>> sortEi = new HashMap<>();
		sortEi.put("type", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				return descending ? o2.getType().compareTo(o1.getType()) : o1.getType().compareTo(o2.getType());
			});
		});
		sortEi.put("isSoftDelete", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				return descending ? o2.getIsSoftDelete().compareTo(o1.getIsSoftDelete()) : o1.getIsSoftDelete().compareTo(o2.getIsSoftDelete());
			});
		});
		sortEi.put("isAuditEntity", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				return descending ? o2.getIsAuditEntity().compareTo(o1.getIsAuditEntity()) : o1.getIsAuditEntity().compareTo(o2.getIsAuditEntity());
			});
		});
		sortEi.put("isAuditEnabled", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				return descending ? o2.getIsAuditEnabled().compareTo(o1.getIsAuditEnabled()) : o1.getIsAuditEnabled().compareTo(o2.getIsAuditEnabled());
			});
		});
		sortEi.put("isApiExclude", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				return descending ? o2.getIsApiExclude().compareTo(o1.getIsApiExclude()) : o1.getIsApiExclude().compareTo(o2.getIsApiExclude());
			});
		});
		sortEi.put("table", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				// nullsFirst lets entities without a table sort first when ascending and last when
				// descending instead of failing on a null compare.
				Comparator<String> table = Comparator.nullsFirst(Comparator.naturalOrder());
				return descending ? table.compare(o2.getTable(), o1.getTable()) : table.compare(o1.getTable(), o2.getTable());
			});
		});
		sortEi.put("id", (List<AdminTrxManagerInfo.Entity> entities, String name, boolean descending) -> {
			Collections.sort(entities, (AdminTrxManagerInfo.Entity o1, AdminTrxManagerInfo.Entity o2) -> {
				// Compares the id type's constant name, so the order is alphabetical, e.g.
				// COMPOSITE, EMBEDDED, STANDARD, not declaration order.
				return descending ? o2.getId().getType().name().compareTo(o1.getId().getType().name()) : o1.getId().getType().name().compareTo(o2.getId().getType().name());
			});
		});
		SORT = sortEi;
	}
	
	/**
	 * Value types fixMapValue keeps as they are; Number covers boxed values such as Integer or
	 * BigDecimal, and anything not matched is turned into its toString.
	 */
	private static final List<Class<?>> mapValueClasses = Arrays.asList(
		String.class,
		Number.class,
		Integer.TYPE,
		Long.TYPE,
		Float.TYPE,
		Double.TYPE
	);
	
	private static class Strings {
		/**
		 * Base link for the per-manager menu items when the root menu carries no link of its own.
		 */
		private static final String DEFAULT_PATH								= new StringBuilder("/").append("entity").toString();
		private static final String TRX_MANAGER_INFO_NOT_FOUND					= "TrxManagerInfo not found: ";
	}
	
	private HelperEntity() {}
	
	static void populate(AdminHandlerImpl handler) {
		handler.trxManagerInfos = new LinkedHashMap<>();
		EntityTrxManager entityTrxManager = null;
		// A missing EntityTrxManager bean is swallowed, leaving the map empty, which makes menu
		// return null.
		try {
			entityTrxManager = handler.applicationContext.getBean(EntityTrxManager.class);
		} catch(Exception e) {}
		if (entityTrxManager != null) {
			TrxManagerInfo defaultTrxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
			for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				EntityIntegrator integrator = trxManagerInfo.getIntegrator();
				MapStringObject metadata = null;
				// Metadata is collected unless the property is explicitly FALSE, so a null setting
				// counts as enabled; when skipped, metadata stays null and fixMapInfo ignores it.
				if (!Boolean.FALSE.equals(handler.getProperties().getCollectDatabaseMetadata())) {
					metadata = getDatabaseMetadata(integrator);
				}
				fixMapInfo(metadata);
				MapStringObject setting = new MapStringObject(integrator.getSettings());
				fixMapInfo(setting);
				Map<String, AdminTrxManagerInfo.Entity> entities = getEntities(trxManagerInfo);
				AdminTrxManagerInfo info = new AdminTrxManagerInfo();
				info.setName(trxManagerInfo.getName());
				info.setMetadata(metadata);
				info.setSetting(setting);
				info.setEntities(entities);
				// Only the manager equal to the default one gets isDefault true, which menu later
				// shows as a badge.
				info.setIsDefault(trxManagerInfo.equals(defaultTrxManagerInfo));
				handler.trxManagerInfos.put(info.getName(), info);
			}
		}
	}
	
	/**
	 * Returns null when no managers were populated or the entity module is disabled. Otherwise it
	 * builds a root with one child per manager, e.g. manager "primary" gets title "Primary" and
	 * link "/entity?manager=primary".
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (handler.trxManagerInfos.isEmpty()) {
			return null;
		}
		String prefix = "trxManager";
		AdminMenu mroot = new AdminMenu()
		.setId(prefix)
		.setLink("")
		.setTitle("Entity");
		if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getEntity())) {
			return null;
		}
		// If isMenuEnable left a non-empty link on the root, it becomes the base path for
		// children; the root link is then cleared so the root itself is not a target.
		String path = mroot.getLink();
		if (path.isEmpty()) {
			path = Strings.DEFAULT_PATH;
		}
		mroot.setLink("");
		
		// The parent copy is taken before the children list is attached, so the parent each child
		// points to carries no children of its own.
		AdminMenu proot = FrameworkHelper.defaultDataMapper().copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<>());
		
		int i = 0;
		for (Map.Entry<String, AdminTrxManagerInfo> entry : handler.trxManagerInfos.entrySet()) {
			AdminMenu mmenu = new AdminMenu()
			.setId(prefix + "_" + i)
			.setLink(path + "?manager=" + entry.getKey())
			.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
			.setBadge(entry.getValue().getIsDefault())
			.setParent(proot);
			mroot.getChildren().add(mmenu);
			++i;
		}
		// Ids are numbered in map insertion order before this sort, so after sorting by title they
		// need not follow display order.
		Collections.sort(mroot.getChildren(), HelperMenu.Sort.TITLE);
		return mroot;
	}
	
	static AdminTrxManagerInfo managerInfo(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, Strings.TRX_MANAGER_INFO_NOT_FOUND + managerName);
		// Works on a copy so clearing its entities leaves the stored manager intact; entities are
		// fetched separately through managerEntities.
		AdminTrxManagerInfo info = FrameworkHelper.defaultDataMapper().copy(manager, AdminTrxManagerInfo.class);
		info.setEntities(null);
		return info;
	}
	
	/**
	 * Throws through Assert when the manager name is unknown; with no entities the fresh page is
	 * returned without pageOfList filling it.
	 */
	static Page managerEntities(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName, Page inPage, AdminTrxManagerInfo.Entity search, String order) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		Page page = Page.of(inPage);		
		// Copies the values so filtering and in-place sorting never disturb the stored map's
		// order.
		List<AdminTrxManagerInfo.Entity> entities = new ArrayList<>(manager.getEntities().values());
		if (!entities.isEmpty()) {
			List<AdminTrxManagerInfo.Entity> datas = filterEntities(entities, search);
			HelperObject.sort(SORT, datas, order);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	static AdminTrxManagerInfo.Entity managerEntity(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName, String entityClass) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, Strings.TRX_MANAGER_INFO_NOT_FOUND + managerName);
		// Keys are fully qualified type names, so an unknown or simple class name yields null.
		return manager.getEntities().get(entityClass);
	}
	
	/**
	 * Uses the live bean rather than the stored snapshot; getBean throws if no EntityTrxManager is
	 * registered.
	 */
	static StringList entityReplica(ApplicationContext applicationContext, String managerName, String entityClass, Integer numReplica) {
		EntityTrxManager entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
		Assert.notNull(trxManagerInfo, Strings.TRX_MANAGER_INFO_NOT_FOUND + managerName);
		Class<?> clazz = ObjectHelper.classOf(entityClass);
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
		return EntityReplica.getSQL(entityInfo, numReplica);
	}
	
	static String entityGrid(String type, ApplicationContext applicationContext, String managerName, String entityClass) throws Exception {
		EntityTrxManager entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
		Assert.notNull(trxManagerInfo, Strings.TRX_MANAGER_INFO_NOT_FOUND + managerName);
		Class<?> clazz = ObjectHelper.classOf(entityClass);
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
		return GridTool.generate(type, entityInfo, 4);
	}

	/**
	 * Calls each public no-argument getter of the driver's DatabaseMetaData. A failure to obtain
	 * the connection or metadata is logged and whatever was collected so far, possibly nothing, is
	 * returned. The connection is closed in finally whether or not collection succeeded.
	 */
	private static MapStringObject getDatabaseMetadata(EntityIntegrator integrator) {
		MapStringObject mso = new MapStringObject();
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			DatabaseMetaData metadata = connection.getMetaData();
			for (Method method : metadata.getClass().getMethods()) {
				// The metadata object is a driver implementation class that may not be public, and
				// reflective calls to its methods can then fail without this.
				ObjectHelper.setAccessible(method, true);
				putMetadataValue(mso, metadata, method);
			}
		} catch(Exception e) {
			log.warn("DatabaseMetadata: {}", e.getMessage());
		} finally {
			EntityHelper.close(connection);
		}
		return mso;
	}
	
	private static void putMetadataValue(MapStringObject mso, DatabaseMetaData metadata, Method method) {
		// Only parameterless getters are read; e.g. getDatabaseProductName is stored under key
		// "DatabaseProductName".
		if (!method.getName().startsWith("get") || method.getParameterCount() != 0) {
			return;
		}
		try {
			Object value = method.invoke(metadata);
			// A returned ResultSet is closed at once and only its toString is kept, so no cursor
			// stays open.
			if (value instanceof ResultSet) {
				try (ResultSet resultSet = (ResultSet) value) {
					value = resultSet.toString();
				}
			}
            mso.put(method.getName().substring(3), value);
		} catch(Exception e) {
			log.warn("DatabaseMetadata.{}: {}", method.getName(), e.getMessage());
		}
	}
	
	/**
	 * Removes null entries and normalizes the rest in place; iterating over a copied key set
	 * avoids a ConcurrentModificationException from removing while iterating the map's own keys.
	 */
	private static void fixMapInfo(MapStringObject map) {
		if (map != null) {
			StringSet keys = new StringSet(map.keySet());
			for (String key : keys) {
				Object value = map.getOrDefault(key, null);
				if (value == null) {
					map.remove(key);
					continue;
				}
		        value = fixMapValue(value);
		        map.put(key, value);
			}
		}
	}
	
	/**
	 * E.g. an Integer or String is returned unchanged, while a Boolean true becomes the string
	 * "true".
	 */
	private static Object fixMapValue(Object value) {
		Class<?> type = value.getClass();
		for (Class<?> mapValueClass : mapValueClasses) {
			if (mapValueClass.isAssignableFrom(type)) {
	        	return value;
	        }
		}
		return value.toString();
	}
	
	/**
	 * Starts from the FieldInfo values, lets the mapped column override length, scale, precision
	 * and the lob flag, then clears what does not apply. E.g. a Long field ends with no length, a
	 * char field gets length 1, and a String on a VARCHAR column keeps the column length.
	 */
	private static AdminTrxManagerInfo.Field createField(FieldInfo info) {
		AdminTrxManagerInfo.Field field = new AdminTrxManagerInfo.Field();
		field.setColumn(info.getColumn() != null ? info.getColumn().getName() : null);
		field.setFormat(info.getFormat());
		field.setIsEager(info.isEagerObject());
		field.setIsEntity(Converter.isEntity(info.getConverter()));
		field.setIsEnum(Converter.isEnum(info.getConverter()));
		field.setIsLazy(info.isLazyObject() || info.isLazyCollection());
		field.setIsLob(info.isLob());
		field.setLength(info.getLength());
		field.setName(info.getName());
		field.setPrecision(info.getPrecision());
		field.setScale(info.getScale());
		field.setType(info.getType());		
		// Defaults to the FieldInfo flag and is replaced by the column's own flag when a column
		// exists.
		boolean isSqlTypeLob = info.isLob();
		boolean isLongVarchar = false;
		boolean isNumber = isAssignableFrom(info, Number.class, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE);
		boolean isCharacter = isAssignableFrom(info, Character.class, Character.TYPE);
		boolean isNumeric = false;
		Column column = info.getColumn();
		if (column != null) {
			String jdbcType = getJdbcType(column.getSqlTypeCode());
			isSqlTypeLob = column.isSqlTypeLob();
			isLongVarchar = JDBCType.LONGVARCHAR.name().equals(jdbcType);
			isNumeric = 
				JDBCType.DECIMAL.name().equals(jdbcType) || 
				JDBCType.DOUBLE.name().equals(jdbcType) ||
				JDBCType.FLOAT.name().equals(jdbcType) ||
				JDBCType.NUMERIC.name().equals(jdbcType);
			field.setJdbcType(jdbcType);
			field.setLength(column.getLength());
			field.setScale(column.getScale());
			field.setPrecision(column.getPrecision());
		}
		// Numeric and lob types have no meaningful length; the number check wins over the
		// character check.
		if (isNumber || isSqlTypeLob || isLongVarchar) {
			field.setLength(null);
		}
		else if (isCharacter) {
			field.setLength(1l);
		}
		// Scale and precision survive only for DECIMAL, DOUBLE, FLOAT or NUMERIC columns, so a
		// field without a column always loses them.
		if (!isNumeric) {
			field.setScale(null);
			field.setPrecision(null);
		}
		return field;
	}
	
	/**
	 * Returns true on the first class the field type is assignable to; e.g. Number.class matches
	 * an Integer or BigDecimal field.
	 */
	private static boolean isAssignableFrom(FieldInfo info, Class<?>... classes) {
		if (classes != null) {
			for (Class<?> nclass : classes) {
				if (nclass.isAssignableFrom(info.getType())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * JDBCType.valueOf throws for codes it does not know, and a null code fails on unboxing; both
	 * are caught and give null, except a code of 6000, which is reported as "ENUM".
	 */
	private static String getJdbcType(Integer sqlTypeCode) {
		String type = null;
		try {
			type = JDBCType.valueOf(sqlTypeCode).name();
		} catch(Exception e) {
			if (sqlTypeCode != null && 6000 == sqlTypeCode) {
				type = "ENUM";
			}
		}
		return type;
	}
	
	/**
	 * Builds one entry per entity class, keyed by its fully qualified type name. A composite id
	 * lists every id field; a standard id and an embedded id take the first id field name as the
	 * id name; an embedded id lists one field per attribute override. Any other id type leaves an
	 * empty field list and no name.
	 */
	private static Map<String, AdminTrxManagerInfo.Entity> getEntities(TrxManagerInfo trxManagerInfo) {
		Map<String, AdminTrxManagerInfo.Entity> entities = new LinkedHashMap<>();
		for (Class<?> eclass : trxManagerInfo.getEntityClasses()) {
			EntityInfo einfo = trxManagerInfo.getEntityInfo(eclass);
			// Id
			IdInfo idInfo = einfo.getIdInfo();
			AdminTrxManagerInfo.Id id = new AdminTrxManagerInfo.Id();
			id.setType(idInfo.getIdType());
			id.setFields(new ArrayList<>());
			// The nested runOrElse calls act as an if / else-if chain over the id type.
			ObjectHelper.runOrElse(EntityIdType.COMPOSITE == idInfo.getIdType(), () -> {
				for (String fieldName : idInfo.getFields()) {
					FieldInfo fieldInfo = einfo.getFieldInfo(fieldName);
					AdminTrxManagerInfo.Field field = createField(fieldInfo);
					id.getFields().add(field);
				}	
			}, () -> {
				ObjectHelper.runOrElse(EntityIdType.STANDARD == idInfo.getIdType(), () -> {
					String fieldName = idInfo.getFields().iterator().next();
					id.setName(fieldName);
					FieldInfo fieldInfo = einfo.getFieldInfo(fieldName);
					AdminTrxManagerInfo.Field field = createField(fieldInfo);
					id.getFields().add(field);
				}, () -> {
					ObjectHelper.runIf(EntityIdType.EMBEDDED == idInfo.getIdType(), () -> {
						String fieldName = idInfo.getFields().iterator().next();
						id.setName(fieldName);
						FieldInfo fieldInfo = einfo.getFieldInfo(fieldName);
						AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
						for (String column : attributeOverrides.getColums()) {
							FieldInfo ainfo = attributeOverrides.getFieldInfo(column);
							AdminTrxManagerInfo.Field field = createField(ainfo);
							// Overrides the column taken from the override's FieldInfo with the
							// override's own column key.
							field.setColumn(column);
							id.getFields().add(field);
						}
					});
				});
			});
			// Fields
			List<AdminTrxManagerInfo.Field> fields = new ArrayList<>();
			// Copies the names so removing id fields does not change the entity info's set; id
			// fields are listed only under id.
			StringSet fnames = new StringSet(einfo.getFieldInfoNames());
			fnames.removeAll(idInfo.getFields());
			for (String fname : fnames) {
				FieldInfo finfo = einfo.getFieldInfo(fname);
				AdminTrxManagerInfo.Field field = createField(finfo);
				fields.add(field);
			}
			// Transients
			List<AdminTrxManagerInfo.Field> transients = new ArrayList<>();
			for (String fname : einfo.getFieldTransientNames()) {
				FieldInfo finfo = einfo.getFieldTransient(fname);
				AdminTrxManagerInfo.Field field = createField(finfo);
				transients.add(field);
			}
			AdminTrxManagerInfo.Entity entity = new AdminTrxManagerInfo.Entity();
			entity.setFields(fields);
			entity.setIsAuditEntity(EntityAudit.class.isAssignableFrom(einfo.getEntityClass()));
			entity.setIsAuditEnabled(einfo.isAuditEnabled());
			entity.setIsApiExclude(einfo.isApiExclude());
			entity.setId(id);
			entity.setIsSoftDelete(EntitySoftDelete.class.isAssignableFrom(einfo.getEntityClass()));
			entity.setTable(einfo.getTable() != null ? einfo.getTable().getName() : null);
			entity.setTransients(transients);
			entity.setType(einfo.getEntityClass().getTypeName());
			entities.put(entity.getType(), entity);
		}
		return entities;
	}
	
	/**
	 * A null search returns every entity. Type and table are trimmed, case-insensitive substring
	 * matches and are skipped when blank; e.g. type " user " keeps an entity whose type ends in
	 * ".AppUser". A table filter also drops entities with no table.
	 */
	private static List<AdminTrxManagerInfo.Entity> filterEntities(List<AdminTrxManagerInfo.Entity> entities, AdminTrxManagerInfo.Entity search) {
		List<AdminTrxManagerInfo.Entity> datas = new ArrayList<>(entities);
		if (search != null) {
			String type = ObjectHelper.useOrDefault(search.getType(), "").trim().toLowerCase();
			if (!type.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getType().toLowerCase().contains(type));
			}
			String table = ObjectHelper.useOrDefault(search.getTable(), "").trim().toLowerCase();
			if (!table.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getTable() != null && o.getTable().toLowerCase().contains(table));
			}
			datas = filterEntities0(datas, search);
		}
		return datas;
	}
	
	/**
	 * Each non-null flag or id type narrows the list further, so all given criteria must hold
	 * together.
	 */
	private static List<AdminTrxManagerInfo.Entity> filterEntities0(List<AdminTrxManagerInfo.Entity> datas, AdminTrxManagerInfo.Entity search) {
		if (search.getIsSoftDelete() != null) {
			datas = ObjectHelper.filterList(datas, o -> o.getIsSoftDelete().equals(search.getIsSoftDelete()));
		}
		if (search.getIsAuditEntity()!= null) {
			datas = ObjectHelper.filterList(datas, o -> o.getIsAuditEntity().equals(search.getIsAuditEntity()));
		}
		if (search.getIsAuditEnabled() != null) {
			datas = ObjectHelper.filterList(datas, o -> o.getIsAuditEnabled().equals(search.getIsAuditEnabled()));
		}
		if (search.getIsApiExclude() != null) {
			datas = ObjectHelper.filterList(datas, o -> o.getIsApiExclude().equals(search.getIsApiExclude()));
		}
		if (search.getId() != null && search.getId().getType() != null) {
			datas = ObjectHelper.filterList(datas, o -> o.getId().getType().equals(search.getId().getType()));
		}
		return datas;
	}
}
