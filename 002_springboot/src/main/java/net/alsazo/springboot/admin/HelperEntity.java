/*
 * Builds and serves admin views of the entity transaction managers. populate reads the
 * EntityTrxManager bean and fills handler.trxManagerInfos, keyed by manager name. Each entry holds
 * the reflected JDBC database metadata, the integrator settings and a description of every
 * entity's id, fields and transients. managerInfo, managerEntities and managerEntity only read
 * that map, so they see data only after populate has run. menu turns the same map into a menu
 * tree, while entityReplica and entityGrid go back to the live bean to generate output for one
 * entity class.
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

import lombok.extern.slf4j.Slf4j;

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
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.mapping.Column;
import org.hibernate.type.SqlTypes;
import org.springframework.context.ApplicationContext;

@Slf4j
final class HelperEntity {

	private HelperEntity() {
	}

	private static class Strings {
		/**
		 * Fallback link for the menu when the root link is still empty after the enable check; the
		 * concatenation yields "/entity".
		 */
		private static final String DEFAULT_PATH 	= "/" + "entity";
		private static final String TRX_MANAGER_INFO_NOT_FOUND 	= "TrxManagerInfo not found: {}";
	}
	
	/**
	 * Looked up reflectively and may be null; isSqlTypeLob below checks for null and then falls
	 * back to comparing JDBC type names.
	 */
	private static final Method isSqlTypeLob 	= ObjectHelper.safeMethodOf(Column.class, "isSqlTypeLob");
	
	/**
	 * Filters applied by HelperObject.search with the search entity as input; each one narrows the
	 * list by one property taken from that entity.
	 */
	private static final List<HelperObject.Search<AdminTrxManagerInfo.Entity, AdminTrxManagerInfo.Entity>> SEARCH = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getType(), AdminTrxManagerInfo.Entity::getType),
		(datas, input) -> HelperObject.searchString(datas, input.getTable(), AdminTrxManagerInfo.Entity::getTable),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsSoftDelete(), AdminTrxManagerInfo.Entity::getIsSoftDelete),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsAuditEntity(), AdminTrxManagerInfo.Entity::getIsAuditEntity),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsAuditEnabled(), AdminTrxManagerInfo.Entity::getIsAuditEnabled),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsApiExclude(), AdminTrxManagerInfo.Entity::getIsApiExclude),
		(datas, input) -> {
			// The id filter applies only when the search carries an id with a type; otherwise the
			// list passes through unchanged.
			final EntityIdType idType = ObjectHelper.callIf(input.getId() != null, () -> input.getId().getType());
			return idType != null ? ObjectHelper.filterList(datas, entity -> idType.equals(entity.getId().getType())) : datas;	
		}
	);
	
	/**
	 * Comparators keyed by the order property name; desc is handled by swapping the two arguments
	 * rather than negating the result.
	 */
	private static final Map<String, HelperObject.Sort<AdminTrxManagerInfo.Entity>> SORT = new HashMap<>();
	static {
		SORT.put("type",  						(first, second, desc) -> desc ? second.getType().compareTo(first.getType()) : first.getType().compareTo(second.getType()));
		SORT.put("isSoftDelete",				(first, second, desc) -> desc ? second.getIsSoftDelete().compareTo(first.getIsSoftDelete()) : first.getIsSoftDelete().compareTo(second.getIsSoftDelete()));
		SORT.put("isAuditEntity",				(first, second, desc) -> desc ? second.getIsAuditEntity().compareTo(first.getIsAuditEntity()) : first.getIsAuditEntity().compareTo(second.getIsAuditEntity()));
		SORT.put("isAuditEnabled",				(first, second, desc) -> desc ? second.getIsAuditEnabled().compareTo(first.getIsAuditEnabled()) : first.getIsAuditEnabled().compareTo(second.getIsAuditEnabled()));
		SORT.put("isApiExclude",				(first, second, desc) -> desc ? second.getIsApiExclude().compareTo(first.getIsApiExclude()) : first.getIsApiExclude().compareTo(second.getIsApiExclude()));
		// Table names can be null because getEntities stores null for entities without a table, so
		// nulls sort first ascending and last descending.
		final Comparator<String> table = Comparator.nullsFirst(Comparator.naturalOrder());
		SORT.put("table", 						(first, second, desc) -> desc ? table.compare(second.getTable(), first.getTable()) : table.compare(first.getTable(), second.getTable()));
		// Ids compare by enum constant name, so the order is alphabetical by name, not the enum
		// declaration order.
		SORT.put("id",		  					(first, second, desc) -> desc ? second.getId().getType().name().compareTo(first.getId().getType().name()) : first.getId().getType().name().compareTo(second.getId().getType().name()));
	}
	
	@SuppressWarnings("unchecked")
	static void populate(AdminHandlerImpl handler) {
		// The map is replaced before the bean lookup, so with no EntityTrxManager bean it is left
		// empty rather than stale, and menu then returns null.
		handler.trxManagerInfos = new LinkedHashMap<>();
		final EntityTrxManager entityTrxManager = FrameworkHelper.getBean(handler.applicationContext, EntityTrxManager.class);
		if (entityTrxManager == null) {
			return;
		}
		final TrxManagerInfo defaultTrxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			final EntityIntegrator integrator = trxManagerInfo.getIntegrator();
			MapStringObject metadata = null;
			// Metadata is collected unless the property is explicitly FALSE; a null property still
			// collects.
			if (!Boolean.FALSE.equals(handler.getProperties().getCollectDatabaseMetadata())) {
				metadata = getDatabaseMetadata(integrator);
			}
			// fixMapInfo accepts the null metadata left when collection is switched off.
			fixMapInfo(metadata);
			final MapStringObject setting = new MapStringObject(integrator.getSettings());
			fixMapInfo(setting);
			final Map<String, AdminTrxManagerInfo.Entity> entities = getEntities(trxManagerInfo);
			final AdminTrxManagerInfo info = new AdminTrxManagerInfo();
			info.setName(trxManagerInfo.getName());
			info.setMetadata(metadata);
			info.setSetting(setting);
			info.setEntities(entities);
			info.setIsDefault(trxManagerInfo.equals(defaultTrxManagerInfo));
			// The LinkedHashMap keeps the bean's manager order; a repeated name replaces the
			// earlier entry.
			handler.trxManagerInfos.put(info.getName(), info);
		}
	}
	
	/**
	 * Returns null when there are no managers or when the entity module is not enabled for the
	 * menu.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.trxManagerInfos.isEmpty()) {
			String prefix = "trxManager";
			final AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Entity");
			// The enable check receives the root; its link is read only after this call, and if it
			// is still empty the default path is used.
			if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getEntity())) {
				return null;
			}
			String path = mroot.getLink();
			if (path.isEmpty()) {
				path = Strings.DEFAULT_PATH;
			}
			// The root itself gets no link, and the copy below is taken after this reset, so each
			// child's parent has an empty link too.
			mroot.setLink("");
			// Copied before children are attached, so the parent given to each child carries no
			// children list of its own.
			final AdminMenu proot = FrameworkHelper.defaultDataMapper().copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			int i = 0;
			for (Map.Entry<String, AdminTrxManagerInfo> entry : handler.trxManagerInfos.entrySet()) {
				// For key "default" at index 0 this gives id "trxManager_0", link
				// "/entity?manager=default" and title "Default"; the badge marks the default
				// manager.
				final AdminMenu mmenu = new AdminMenu()
					.setId(prefix + "_" + i)
					.setLink(path + "?manager=" + entry.getKey())
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setBadge(entry.getValue().getIsDefault())
					.setParent(proot);
				mroot.getChildren().add(mmenu);
				i++;
			}
			// Ids are assigned in map order before this sort, so after sorting by title the id
			// suffixes need not be in sequence.
			Collections.sort(mroot.getChildren(), HelperMenu.Sort.TITLE);
			return mroot;
		}
		return null;
	}
	
	/**
	 * Returns a copy with entities cleared, so the stored entry keeps its entities; callers page
	 * through them with managerEntities.
	 */
	static AdminTrxManagerInfo managerInfo(final Map<String, AdminTrxManagerInfo> trxManagerInfos, final String managerName) {
		final AdminTrxManagerInfo manager = ObjectHelper.callIf(trxManagerInfos != null, () -> trxManagerInfos.get(managerName));
		ErrorHelper.throwNull(manager, () -> StringHelper.format(Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName));
		final AdminTrxManagerInfo info = FrameworkHelper.defaultDataMapper().copy(manager, AdminTrxManagerInfo.class);
		info.setEntities(null);
		return info;
	}
	
	static Page managerEntities(
		final Map<String, AdminTrxManagerInfo> trxManagerInfos, 
		final String managerName,
		final Page inPage,
		final AdminTrxManagerInfo.Entity search,
		final String order
	) {
		final AdminTrxManagerInfo manager = ObjectHelper.callIf(trxManagerInfos != null, () -> trxManagerInfos.get(managerName));
		ErrorHelper.throwNull(manager, () -> StringHelper.format(Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName));
		// The returned page is built from the input page; when the manager has no entities it is
		// returned without running search, sort or paging.
		final Page page = Page.of(inPage);
		final List<AdminTrxManagerInfo.Entity> entities = new ArrayList<>(manager.getEntities().values());
		if (!entities.isEmpty()) {
			// Order matters: filter first, then sort the filtered list, then cut the requested
			// page from it.
			final List<AdminTrxManagerInfo.Entity> datas = HelperObject.search(entities, search, SEARCH);
			HelperObject.sort(datas, order, SORT);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	static AdminTrxManagerInfo.Entity managerEntity(
		final Map<String, AdminTrxManagerInfo> trxManagerInfos, 
		final String managerName,
		final String entityClass
	) {
		final AdminTrxManagerInfo manager = ObjectHelper.callIf(trxManagerInfos != null, () -> trxManagerInfos.get(managerName));
		ErrorHelper.throwNull(manager, () -> StringHelper.format(Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName));
		// The key is the entity class type name as stored by getEntities; an unknown class gives
		// whatever the map returns for a missing key.
		return manager.getEntities().get(entityClass);
	}

	static StringList entityReplica(
		final ApplicationContext applicationContext,
		final String managerName,
		final String entityClass,
		final Integer numReplica
	) {
		// With no EntityTrxManager bean the result is an empty StringList; an unknown manager name
		// raises the not-found error.
		final EntityTrxManager entityTrxManager = FrameworkHelper.getBean(applicationContext, EntityTrxManager.class);
		return ObjectHelper.callOrElse(null != entityTrxManager, () -> {
			final TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
			ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format(Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName));
			// The class name is resolved to a Class and its EntityInfo is taken from the live
			// manager, not from the cached map.
			final Class<?> clazz = ObjectHelper.classOf(entityClass);
			final EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
			return EntityReplica.getSQL(entityInfo, numReplica);
		}, StringList::empty);
	}
	
	static String entityGrid(
		final String type, 
		final ApplicationContext applicationContext,
		final String managerName,
		final String entityClass
	) {
		final EntityTrxManager entityTrxManager = FrameworkHelper.getBean(applicationContext, EntityTrxManager.class);
		// Unlike entityReplica, this returns whatever callIf yields when no bean is present
		// instead of a default value.
		return ObjectHelper.callIf(null != entityTrxManager, () -> {
			final TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
			ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format(Strings.TRX_MANAGER_INFO_NOT_FOUND, managerName));
			final Class<?> clazz = ObjectHelper.classOf(entityClass);
			final EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
			return GridTool.generate(type, entityInfo, 4); 
		});
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	private static MapStringObject getDatabaseMetadata(final EntityIntegrator integrator) {
		// Opens a connection from the integrator, records every readable getter of its
		// DatabaseMetaData and closes the connection in finally, even on failure.
		final MapStringObject mso = new MapStringObject();
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			final DatabaseMetaData metadata = connection.getMetaData();
			// getMethods lists the public methods of the driver's runtime class, including
			// driver-specific getters beyond the interface.
			final Method[] methods = metadata.getClass().getMethods();
			for (Method method : methods) {
				// The driver class itself may be non-public, and invoking its public methods
				// through reflection would then fail without this.
				ObjectHelper.setAccessible(method, true);
				putMetadataValue(mso, metadata, method);
			}
		} catch (Exception e) {
			// A failure here stops collection, but the entries gathered so far are still returned.
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("DatabaseMetadata: {}", "" + e)));
		} finally {
			EntityHelper.close(connection);
		}
		return mso;
	}
	
	private static void putMetadataValue(MapStringObject mso, DatabaseMetaData metadata, Method method) {
		// Only zero-argument getters are read; the key drops "get", so getDatabaseProductName is
		// stored as "DatabaseProductName".
		if (!method.getName().startsWith("get") || method.getParameterCount() != 0) {
			return;
		}
		try {
			Object value = method.invoke(metadata);
			// Getters that return a ResultSet are closed at once and stored as their toString
			// text, so no open cursor ends up in the map.
			if (value instanceof ResultSet) {
				try (ResultSet resultSet = (ResultSet) value) {
					value = resultSet.toString();
				}
			}
			mso.put(method.getName().substring(3), value);
		} catch (Exception e) {
			// A single failing getter is logged and skipped, so the remaining getters are still
			// read.
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("DatabaseMetadata.{}: {}", method.getName(), "" + e)));
		}
	}
	
	/**
	 * Removes null values and turns each remaining value into a String or Number; it iterates a
	 * copy of the keys so that removing entries does not disturb the iteration.
	 */
	private static void fixMapInfo(final MapStringObject map) {
		if (map != null) {
			final StringSet keys = new StringSet(map.keySet());
			for (String key : keys) {
				Object value = map.getOrDefault(key, null);
				if (value == null) {
					map.remove(key);
				} else {
					value = fixMapValue(value);
					map.put(key, value);
				}
			}
		}
	}
	
	private static Object fixMapValue(Object value) {
		// Values of String or Number type are kept as they are; anything else is stored as its
		// toString, so Boolean true becomes "true".
		Class<?> type = value.getClass();
		for (Class<?> mapValueClass : mapValueClasses) {
			if (mapValueClass.isAssignableFrom(type)) {
				return value;
			}
		}
		return value.toString();
	}
	
	private static final List<Class<?>> mapValueClasses = Arrays.asList(String.class, Number.class, int.class, long.class, float.class, double.class);
	
	private static boolean isSqlTypeLob(Column column, String jdbcType) {
		// When Hibernate's Column method is missing, only the JDBC type names BLOB, CLOB and NCLOB
		// count as LOB; for example, "CLOB" gives true.
		return ObjectHelper.callOrElse(
			null != isSqlTypeLob,
			() -> (Boolean) ObjectHelper.safeInvokeMethod(isSqlTypeLob, column),
			() -> JDBCType.BLOB.name().equals(jdbcType) 		||
				  JDBCType.CLOB.name().equals(jdbcType) 		||
				  JDBCType.NCLOB.name().equals(jdbcType)
		);
	}
	
	private static AdminTrxManagerInfo.Field createField(final FieldInfo info) {
		// Fields are filled from FieldInfo first, then overridden by the mapped column when there
		// is one, and finally length, scale and precision are cleared where they do not apply.
		final AdminTrxManagerInfo.Field field = new AdminTrxManagerInfo.Field();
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
		// ----------------------------------------------------------------------------------------------
		boolean isSqlTypeLob 	= info.isLob();
		boolean isLongVarchar 	= false;
		boolean isNumeric 		= false;
		boolean isNumber 		= isAssignableFrom(info, Number.class, int.class, long.class, float.class, double.class);
		boolean isCharacter 	= isAssignableFrom(info, Character.class, char.class);
		final Column column = info.getColumn();
		if (column != null) {
			// A type code that JDBCType does not know, other than Hibernate's ENUM code, gives a
			// null jdbcType, so none of the comparisons below match.
			final String jdbcType 	= getJdbcType(column.getSqlTypeCode());
			isSqlTypeLob 	= isSqlTypeLob(column, jdbcType);
			isLongVarchar 	= JDBCType.LONGVARCHAR.name().equals(jdbcType);
			isNumeric 		= JDBCType.DECIMAL.name().equals(jdbcType)			||
							  JDBCType.DOUBLE.name().equals(jdbcType)			||
							  JDBCType.FLOAT.name().equals(jdbcType)			||
							  JDBCType.NUMERIC.name().equals(jdbcType);
			field.setJdbcType(jdbcType);
			field.setLength(column.getLength());
			field.setScale(column.getScale());
			field.setPrecision(column.getPrecision());
		} 
		// Number, LOB and LONGVARCHAR fields have no length; for example, a Long field gets null
		// while a char field gets 1. The number, LOB and LONGVARCHAR check runs first, so it wins
		// over the char case.
		if (isNumber || isSqlTypeLob || isLongVarchar) {
			field.setLength(null);
		} else if (isCharacter) {
			field.setLength(1L);
		}
		// Scale and precision are kept only for DECIMAL, DOUBLE, FLOAT or NUMERIC columns; a field
		// without a column always loses them.
		if (!isNumeric) {
			field.setScale(null);
			field.setPrecision(null);
		}
		return field;
	}
	
	/**
	 * True as soon as any given class is a supertype of, or the same as, the field type; a null
	 * array gives false.
	 */
	private static boolean isAssignableFrom(final FieldInfo info, final Class<?>... classes) {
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
			// JDBCType.valueOf throws for unknown codes, and a null code fails on unboxing; both
			// land in the catch.
			type = JDBCType.valueOf(sqlTypeCode).name();
		} catch (Exception e) {
			// Hibernate's ENUM code is not a JDBCType, so it is mapped by hand to "ENUM"; other
			// unknown codes stay null.
			if (sqlTypeCode != null && SqlTypes.ENUM == sqlTypeCode) {
				type = "ENUM";
			}
		}
		return type;
	}
	
	private static Map<String, AdminTrxManagerInfo.Entity> getEntities(final TrxManagerInfo trxManagerInfo) {
		// One entry per entity class, keyed by the class type name, in the order the manager
		// returns the classes.
		final Map<String, AdminTrxManagerInfo.Entity> entities = new LinkedHashMap<>();
		for (Class<?> eclass : trxManagerInfo.getEntityClasses()) {
			final EntityInfo einfo = trxManagerInfo.getEntityInfo(eclass);
			final IdInfo idInfo = einfo.getIdInfo();
			final AdminTrxManagerInfo.Id id = new AdminTrxManagerInfo.Id();
			id.setType(idInfo.getIdType());
			id.setFields(new ArrayList<AdminTrxManagerInfo.Field>());
			// Only the COMPOSITE, STANDARD and EMBEDDED id kinds add fields; any other kind leaves
			// the id with no name and an empty field list.
			ObjectHelper.runOrElse(
				EntityIdType.COMPOSITE == idInfo.getIdType(),
				() -> {
					// A composite id has no single name; each id field becomes its own entry.
					for (String idFieldName : idInfo.getFields()) {
						final FieldInfo idFieldInfo = einfo.getFieldInfo(idFieldName);
						final AdminTrxManagerInfo.Field idField = createField(idFieldInfo);
						id.getFields().add(idField);
					}
				},
				() -> ObjectHelper.runOrElse( EntityIdType.STANDARD == idInfo.getIdType(),
					() -> {
						// A standard id has one field, so the first name is taken as the id name.
						final String idFieldName = idInfo.getFields().iterator().next();
						id.setName(idFieldName);
						final FieldInfo idFieldInfo = einfo.getFieldInfo(idFieldName);
						final AdminTrxManagerInfo.Field idField = createField(idFieldInfo);
						id.getFields().add(idField);
					}, 
					() -> ObjectHelper.runIf(
						EntityIdType.EMBEDDED == idInfo.getIdType(), 
						() -> {
							final String idFieldName = idInfo.getFields().iterator().next();
							id.setName(idFieldName);
							final FieldInfo idFieldInfo = einfo.getFieldInfo(idFieldName);
							final AttributeOverrides attributeOverrides = idFieldInfo.getAttributeOverrides();
							// An embedded id is described by its attribute overrides: one entry
							// per overridden column, with the column set to the override key.
							for (String column : attributeOverrides.getColums()) {
								final FieldInfo ainfo = attributeOverrides.getFieldInfo(column);
								final AdminTrxManagerInfo.Field idField = createField(ainfo);
								idField.setColumn(column);
								id.getFields().add(idField);
							}
						}
					)
				)
			);
			final List<AdminTrxManagerInfo.Field> fields = new ArrayList<>();
			final StringSet fnames = new StringSet(einfo.getFieldInfoNames());
			// Id field names are removed so that id fields appear only under the id and not again
			// among the plain fields.
			fnames.removeAll(idInfo.getFields());
			for (String fname : fnames) {
				final FieldInfo finfo = einfo.getFieldInfo(fname);
				final AdminTrxManagerInfo.Field field = createField(finfo);
				fields.add(field);
			}
			final List<AdminTrxManagerInfo.Field> transients = new ArrayList<>();
			for (String fname : einfo.getFieldTransientNames()) {
				final FieldInfo finfo = einfo.getFieldTransient(fname);
				final AdminTrxManagerInfo.Field field = createField(finfo);
				transients.add(field);
			}
			final AdminTrxManagerInfo.Entity entity = new AdminTrxManagerInfo.Entity();
			entity.setFields(fields);
			// The audit and soft-delete flags come from whether the entity class implements
			// EntityAudit or EntitySoftDelete, not from EntityInfo settings.
			entity.setIsAuditEntity(EntityAudit.class.isAssignableFrom(einfo.getEntityClass()));
			entity.setIsAuditEnabled(einfo.isAuditEnabled());
			entity.setIsApiExclude(einfo.isApiExclude());
			entity.setId(id);
			entity.setIsSoftDelete(EntitySoftDelete.class.isAssignableFrom(einfo.getEntityClass()));
			entity.setTable(einfo.getTable() != null ? einfo.getTable().getName() : null);
			entity.setTransients(transients);
			entity.setType(einfo.getEntityClass().getTypeName());
			// The fully qualified type name used as the key is the same string managerEntity
			// expects as entityClass.
			entities.put(entity.getType(), entity);
		}	
		return entities;
	}
	
}
