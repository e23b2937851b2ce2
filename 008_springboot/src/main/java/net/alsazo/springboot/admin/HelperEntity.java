/*
 * Builds and serves the admin view of the entity transaction managers. populate reads the
 * EntityTrxManager bean and, for each TrxManagerInfo, gathers database metadata by reflection, the
 * integrator settings and a description of every entity's id, fields and transients. It stores the
 * results in handler.trxManagerInfos, keyed by manager name. menu, managerInfo, managerEntities
 * and managerEntity read that stored map, so they see whatever populate last built. entityReplica
 * and entityGrid look up the live TrxManagerInfo from the application context instead, and
 * searching and sorting of entities go through the SEARCH and SORT tables handed to HelperObject.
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
import net.alsazo.springboot.helper.ErrorHelper;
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

final class HelperEntity {
	
	private static final Logger log = LoggerFactory.getLogger(HelperEntity.class);
		
	/**
	 * Only static members are used, so the private constructor keeps the class from being
	 * instantiated.
	 */
	private HelperEntity() {}
	
	private static class Strings {
		/**
		 * Evaluates to "/entity". It is the menu link base used when the root menu still has an
		 * empty link after isMenuEnable.
		 */
		private static final String DEFAULT_PATH 		= new StringBuilder("/").append("entity").toString();
		/**
		 * The {} placeholder is filled with the requested manager name when ErrorHelper.throwNull
		 * finds no manager.
		 */
		private static final String TRX_MANAGER_INFO_NOT_FOUND = "TrxManagerInfo not found: {}";
	}
	
	/**
	 * Each lambda filters the entity list by one property of the search input and is passed to
	 * HelperObject.search together with the others.
	 */
	private static final List<HelperObject.Search<AdminTrxManagerInfo.Entity, AdminTrxManagerInfo.Entity>> SEARCH = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getType(), AdminTrxManagerInfo.Entity::getType),
		(datas, input) -> HelperObject.searchString(datas, input.getTable(), AdminTrxManagerInfo.Entity::getTable),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsSoftDelete(), AdminTrxManagerInfo.Entity::getIsSoftDelete),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsAuditEntity(), AdminTrxManagerInfo.Entity::getIsAuditEntity),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsAuditEnabled(), AdminTrxManagerInfo.Entity::getIsAuditEnabled),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsApiExclude(), AdminTrxManagerInfo.Entity::getIsApiExclude),
		(datas, input) -> {
			// callIf guards against an input with no id. idType is null either when there is no id
			// or when the id has no type, and in both cases the list is returned unfiltered.
			EntityIdType idType = ObjectHelper.callIf(input.getId() != null, () -> input.getId().getType());
			if (idType != null) {
				return ObjectHelper.filterList(datas, item -> idType.equals(item.getId().getType()));
			} else {
				return datas;
			}
		}
	);
	
	/**
	 * Maps an order property name to a comparator. Each comparator swaps its arguments when desc
	 * is true, so one lambda serves both directions.
	 */
	private static final Map<String, HelperObject.Sort<AdminTrxManagerInfo.Entity>> SORT = new HashMap<>();
	static {
		SORT.put("type", 		(obja, objb, desc) -> desc ? objb.getType().compareTo(obja.getType()) : obja.getType().compareTo(objb.getType()));
		SORT.put("isSoftDelete",(obja, objb, desc) -> desc ? objb.getIsSoftDelete().compareTo(obja.getIsSoftDelete()) : obja.getIsSoftDelete().compareTo(objb.getIsSoftDelete()));
		SORT.put("isAuditEntity",(obja, objb, desc) -> desc ? objb.getIsAuditEntity().compareTo(obja.getIsAuditEntity()) : obja.getIsAuditEntity().compareTo(objb.getIsAuditEntity()));
		SORT.put("isAuditEnabled",(obja, objb, desc) -> desc ? objb.getIsAuditEnabled().compareTo(obja.getIsAuditEnabled()) : obja.getIsAuditEnabled().compareTo(objb.getIsAuditEnabled()));
		SORT.put("isApiExclude",(obja, objb, desc) -> desc ? objb.getIsApiExclude().compareTo(obja.getIsApiExclude()) : obja.getIsApiExclude().compareTo(objb.getIsApiExclude()));
		// With nullsFirst, entities without a table come first in ascending order and last in
		// descending order.
		final Comparator<String> table = Comparator.nullsFirst(Comparator.naturalOrder());
		SORT.put("table",		(obja, objb, desc) -> desc ? table.compare(objb.getTable(), obja.getTable()) : table.compare(obja.getTable(), objb.getTable()));
		// Ids are compared by the enum constant's name, so the order is alphabetical rather than
		// by declaration order.
		SORT.put("id",			(obja, objb, desc) -> desc ? objb.getId().getType().name().compareTo(obja.getId().getType().name()) : obja.getId().getType().name().compareTo(objb.getId().getType().name()));
	}
	
	/**
	 * A value whose class is assignable to one of these is kept as it is, and any other value is
	 * turned into its toString. For example, a Boolean matches neither String nor Number, so true
	 * is stored as the string "true".
	 */
	private static final List<Class<?>> mapValueClasses = Arrays.asList(
		String.class, Number.class, int.class, long.class, float.class, double.class
	);
	
	static void populate(final AdminHandlerImpl handler) {
		// Replaced on every call, so repopulating drops earlier managers. LinkedHashMap keeps the
		// order given by getTrxManagerInfos.
		handler.trxManagerInfos = new LinkedHashMap<>();
		EntityTrxManager entityTrxManager = null;
		// A missing or failing bean is swallowed and leaves the map empty, and menu then returns
		// null.
		try {
			entityTrxManager = handler.applicationContext.getBean(EntityTrxManager.class);
		} catch (Exception e) {
		}
		if (entityTrxManager != null) {
			TrxManagerInfo defaultTrxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
			for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				EntityIntegrator integrator	= trxManagerInfo.getIntegrator();
				MapStringObject metadata 	= null;
				// Metadata is collected unless the property is explicitly FALSE, so a null
				// property still collects it. When collection is off, metadata stays null, which
				// fixMapInfo accepts.
				if (!Boolean.FALSE.equals(handler.getProperties().getCollectDatabaseMetadata())) {
					metadata = getDatabaseMetadata(integrator);
				}
				fixMapInfo(metadata);
				MapStringObject setting		= new MapStringObject(integrator.getSettings());
				fixMapInfo(setting);
				Map<String, AdminTrxManagerInfo.Entity> entities = getEntities(trxManagerInfo);
				AdminTrxManagerInfo info = new AdminTrxManagerInfo();
				info.setName(trxManagerInfo.getName());
				info.setMetadata(metadata);
				info.setSetting(setting);
				info.setEntities(entities);
				// The default flag is decided with equals against the manager's default info. menu
				// shows it as the badge.
				info.setIsDefault(trxManagerInfo.equals(defaultTrxManagerInfo));
				// Keyed by name, so a later manager with the same name replaces an earlier one.
				handler.trxManagerInfos.put(info.getName(), info);
			}
		}
	}
	
	static AdminMenu menu(final AdminHandlerImpl handler) {
		// Without any manager there is no entity menu at all.
		if (!handler.trxManagerInfos.isEmpty()) {
			String prefix = "trxManager";
			AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Entity");
			if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getEntity())) {
				return null;
			}
			// The link is read back after isMenuEnable. If it is still empty, DEFAULT_PATH becomes
			// the base for the child links.
			String path = mroot.getLink();
			if (path.isEmpty()) {
				path = Strings.DEFAULT_PATH;
			}
			mroot.setLink("");
			// The parent copy is taken before children are attached, so each child's parent
			// carries no child list.
			AdminMenu proot = FrameworkHelper.defaultDataMapper().copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			int i = 0;
			for (Map.Entry<String, AdminTrxManagerInfo> entry : handler.trxManagerInfos.entrySet()) {
				// For the second manager, named "main", with the default path this yields id
				// "trxManager_1", link "/entity?manager=main" and title "Main".
				AdminMenu mmenu = new AdminMenu()
					.setId(prefix + "_" + i)
					.setLink(path + "?manager=" + entry.getKey())
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setBadge(entry.getValue().getIsDefault())
					.setParent(proot);
				mroot.getChildren().add(mmenu);
				i++;
			}
			// The children are sorted by title after their ids were assigned in map order, so the
			// ids need not follow the displayed order.
			Collections.sort(mroot.getChildren(), HelperMenu.Sort.TITLE);
			return mroot;
		}
		return null;
	}
		
	static AdminTrxManagerInfo managerInfo(final Map<String, AdminTrxManagerInfo> trxManagerInfos, final String managerName) {
		// A null map or an unknown name both leave manager null, which throwNull turns into the
		// not-found error.
		AdminTrxManagerInfo manager = ObjectHelper.callIf(trxManagerInfos != null, () -> trxManagerInfos.get(managerName));
		ErrorHelper.throwNull(manager, Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName);
		// Entities are cleared on the returned copy, so the result describes the manager only.
		// Entity data is served by managerEntities.
		AdminTrxManagerInfo info = FrameworkHelper.defaultDataMapper().copy(manager, AdminTrxManagerInfo.class);
		info.setEntities(null);
		return info;
	}
	
	static Page managerEntities(final Map<String, AdminTrxManagerInfo> trxManagerInfos, final String managerName, final Page inPage, final AdminTrxManagerInfo.Entity search, final String order) {
		AdminTrxManagerInfo manager = ObjectHelper.callIf(trxManagerInfos != null, () -> trxManagerInfos.get(managerName));
		ErrorHelper.throwNull(manager, Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName);
		// When the manager has no entities, the page from Page.of is returned without being
		// filled.
		Page page = Page.of(inPage);
		List<AdminTrxManagerInfo.Entity> entities = new ArrayList<>(manager.getEntities().values());
		if (!entities.isEmpty()) {
			// The order of steps matters: filter first, then sort the matches, then cut the
			// requested page out of the sorted list.
			List<AdminTrxManagerInfo.Entity> datas = HelperObject.search(entities, search, SEARCH);
			HelperObject.sort(datas, order, SORT);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	static AdminTrxManagerInfo.Entity managerEntity(final Map<String, AdminTrxManagerInfo> trxManagerInfos, final String managerName, final String entityClass) {
		AdminTrxManagerInfo manager = ObjectHelper.callIf(trxManagerInfos != null, () -> trxManagerInfos.get(managerName));
		ErrorHelper.throwNull(manager, Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName);
		// Entities are keyed by fully qualified type name, and an unknown class name returns null
		// instead of throwing.
		return manager.getEntities().get(entityClass);
	}
	
	static StringList entityReplica(final ApplicationContext applicationContext, final String managerName, final String entityClass, final Integer numReplica) {
		// Unlike populate, a missing EntityTrxManager bean is not caught here.
		EntityTrxManager entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
		ErrorHelper.throwNull(trxManagerInfo, Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName);
		Class<?> clazz = ObjectHelper.classOf(entityClass);
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
		return EntityReplica.getSQL(entityInfo, numReplica);
	}
	
	static String entityGrid(final String type, final ApplicationContext applicationContext, final String managerName, final String entityClass) throws Exception {
		EntityTrxManager entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
		ErrorHelper.throwNull(trxManagerInfo, Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName);
		Class<?> clazz = ObjectHelper.classOf(entityClass);
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
		return GridTool.generate(type, entityInfo, 4);
	}
		
	/**
	 * Any failure is logged and the entries gathered up to that point are returned. The connection
	 * is closed in finally either way.
	 */
	private static MapStringObject getDatabaseMetadata(final EntityIntegrator integrator) {
		MapStringObject mso = new MapStringObject();
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			DatabaseMetaData metadata = connection.getMetaData();
			for (Method method : metadata.getClass().getMethods()) {
				// The driver's metadata class may not be public, and invoking even a public method
				// through it can then fail with IllegalAccessException.
				ObjectHelper.setAccessible(method, true);
				putMetadataValue(mso, metadata, method);
			}
		} catch (Exception e) {
			log.warn("DatabaseMetadata: {}", e.getMessage());
		} finally {
			EntityHelper.close(connection);
		}
		return mso;
	}
	
	private static void putMetadataValue(MapStringObject mso, final DatabaseMetaData metadata, final Method method) {
		// Only parameterless getters are called. The key drops the "get" prefix, so
		// getDatabaseProductName is stored as "DatabaseProductName".
		if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
			try {
				Object value = method.invoke(metadata);
				if (value instanceof ResultSet) {
					// A ResultSet value is replaced by its toString and closed by
					// try-with-resources, so no cursor stays open.
					try (ResultSet resultSet = (ResultSet) value) {
						value = resultSet.toString();
					}
				}
				mso.put(method.getName().substring(3), value);
			} catch (Exception e) {
				log.warn("DatabaseMetadata.{}: {}", method.getName(), e.getMessage());
			}
		}
	}
		
	private static void fixMapInfo(MapStringObject map) {
		if (map != null) {
			// The keys are copied first because the loop removes and puts entries, and doing so
			// while iterating the live key set could fail.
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
	
	private static Object fixMapValue(Object value) {
		// Callers pass only non-null values, since fixMapInfo removes nulls first.
		Class<?> type = value.getClass();
		for (Class<?> mapValueClass: mapValueClasses) {
			if (mapValueClass.isAssignableFrom(type)) {
				return value;
			}
		}
		return value.toString();
	}
	
	private static AdminTrxManagerInfo.Field createField(FieldInfo info) {
		AdminTrxManagerInfo.Field field = new AdminTrxManagerInfo.Field();
		// The length, scale and precision from FieldInfo are defaults that the column values below
		// overwrite when a column exists.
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
		boolean isSqlTypeLob	= info.isLob();
		boolean isLongVarchar	= false;
		boolean isNumeric		= false;
		// This matches boxed numbers through Number and primitive fields through their own
		// classes, for example int.class against an int field.
		boolean isNumber 		= isAssignableFrom(info, Number.class, int.class, long.class, float.class, double.class);
		boolean isCharacter		= isAssignableFrom(info, Character.class, char.class);
		Column column 			= info.getColumn();
		if (column != null) {
			String jdbcType 	= getJdbcType(column.getSqlTypeCode());
			isSqlTypeLob		= column.isSqlTypeLob();
			isLongVarchar		= JDBCType.LONGVARCHAR.name().equals(jdbcType);
			isNumeric			= JDBCType.DECIMAL.name().equals(jdbcType)
								|| JDBCType.DOUBLE.name().equals(jdbcType)
								|| JDBCType.FLOAT.name().equals(jdbcType)
								|| JDBCType.NUMERIC.name().equals(jdbcType);
			field.setJdbcType(jdbcType);
			field.setLength(column.getLength());
			field.setScale(column.getScale());
			field.setPrecision(column.getPrecision());
		}
		// Numbers, LOBs and LONGVARCHAR columns have no meaningful length, so it is cleared, while
		// a char field is fixed at length 1. For example, a Long id keeps no length even if its
		// column reports 255.
		if (isNumber || isSqlTypeLob || isLongVarchar) {
			field.setLength(null);
		} else if (isCharacter) {
			field.setLength(1L);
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
	 * This reports whether the field's declared type is the same as, or a subtype of, any of the
	 * given classes.
	 */
	private static boolean isAssignableFrom(FieldInfo info, final Class<?>... classes) {
		if (classes != null) {
			for (Class<?> nclass : classes) {
				if (nclass.isAssignableFrom(info.getType())) {
					return true;
				}
			}
		}
		return false;
	}
	
	private static String getJdbcType(final Integer sqlTypeCode) {
		String type = null;
		try {
			// JDBCType.valueOf throws for an unknown code, and unboxing a null code throws too, so
			// both cases end up in the catch and normally yield null.
			type = JDBCType.valueOf(sqlTypeCode).name();
		} catch (Exception e) {
			// 6000 is the type code used for enum columns, which JDBCType does not know
			if (sqlTypeCode != null && 6000 == sqlTypeCode) {
				type = "ENUM";
			}
		}
		return type;
	}
	
	private static Map<String, AdminTrxManagerInfo.Entity> getEntities(final TrxManagerInfo trxManagerInfo) {
		Map<String, AdminTrxManagerInfo.Entity> entities = new LinkedHashMap<>();
		for (Class<?> eclass : trxManagerInfo.getEntityClasses()) {
			EntityInfo einfo = trxManagerInfo.getEntityInfo(eclass);
			IdInfo idInfo = einfo.getIdInfo();
			AdminTrxManagerInfo.Id id = new AdminTrxManagerInfo.Id();
			id.setType(idInfo.getIdType());
			id.setFields(new ArrayList<>());
			// The nested runOrElse calls pick exactly one branch by id type. For any other type
			// the id keeps an empty field list and no name.
			ObjectHelper.runOrElse(EntityIdType.COMPOSITE == idInfo.getIdType(), () -> {
				for (String fieldName : idInfo.getFields()) {
					FieldInfo fieldInfo = einfo.getFieldInfo(fieldName);
					AdminTrxManagerInfo.Field field = createField(fieldInfo);
					id.getFields().add(field);
				}
			},
			() -> ObjectHelper.runOrElse(EntityIdType.STANDARD == idInfo.getIdType(), () -> {
				// A standard id is a single field, so only the first name is read, and it also
				// becomes the id's name.
				String fieldName = idInfo.getFields().iterator().next();
				id.setName(fieldName);
				FieldInfo fieldInfo = einfo.getFieldInfo(fieldName);
				AdminTrxManagerInfo.Field field = createField(fieldInfo);
				id.getFields().add(field);
			},
			() -> ObjectHelper.runIf(EntityIdType.EMBEDDED == idInfo.getIdType(), () -> {
				String fieldName = idInfo.getFields().iterator().next();
				id.setName(fieldName);
				FieldInfo fieldInfo = einfo.getFieldInfo(fieldName);
				AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
				// An embedded id is described by its attribute overrides. Each override becomes
				// one field whose column is replaced by the override column name.
				for (String column : attributeOverrides.getColums()) {
					FieldInfo attrInfo = attributeOverrides.getFieldInfo(column);
					AdminTrxManagerInfo.Field field = createField(attrInfo);
					field.setColumn(column);
					id.getFields().add(field);
				}
			})));
			List<AdminTrxManagerInfo.Field> fields = new ArrayList<>();
			StringSet fnames = new StringSet(einfo.getFieldInfoNames());
			// Id field names are removed so that id fields appear only under id, not again among
			// the regular fields.
			fnames.removeAll(idInfo.getFields());
			for (String fname : fnames) {
				FieldInfo finfo = einfo.getFieldInfo(fname);
				AdminTrxManagerInfo.Field field = createField(finfo);
				fields.add(field);
			}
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
			// The key is the fully qualified class name, which is what managerEntity later looks
			// up.
			entities.put(entity.getType(), entity);
		}
		return entities;
	}
}
