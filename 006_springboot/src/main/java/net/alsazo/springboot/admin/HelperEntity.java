/*
 * Builds read-only admin views of the entity persistence layer from the EntityTrxManager bean.
 * getTrxManagerInfos walks each transaction manager once and caches, per manager name, the
 * database metadata, the integrator settings and a description of every entity with its id, fields
 * and transients. managerInfo, managerEntities and managerEntity then read that cached map.
 * managerEntities filters, sorts and pages the entity list. entityReplica and entityGrid go back
 * to the live bean to generate output for one entity class, and getMenu turns the manager names
 * into admin menu entries.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Audit;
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
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.mapping.Column;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

@SuppressWarnings("all")
final class HelperEntity {
	
	private final static Logger log = LoggerFactory.getLogger(HelperEntity.class);
	
	private HelperEntity() {}
		
	/**
	 * Builds a map from the driver's DatabaseMetaData by calling every parameterless get method of
	 * its concrete class. A failing getter is logged and skipped; any other failure ends collection
	 * early, and entries gathered before it are kept.
	 */
	private static MapStringObject getDatabaseMetadata(EntityIntegrator integrator) {
		MapStringObject mso	= new MapStringObject();
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			DatabaseMetaData metadata = connection.getMetaData();
			for (Method method : metadata.getClass().getDeclaredMethods()) {
				try {
					// Needed because the driver's concrete class may not be public, and invoking
					// its methods reflectively would then fail with IllegalAccessException.
					method.setAccessible(true);
					if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
						Object value = method.invoke(metadata); 
						if (value instanceof ResultSet) {
							// A returned ResultSet is reduced to its toString and closed here, so
							// the map never holds an open cursor.
							try (ResultSet resultSet = (ResultSet) value) {
								value = resultSet.toString();
							}
						}
						// Strips the get prefix from the key, so getURL is stored under URL.
						mso.put(method.getName().substring(3), value);
					}
				} catch (Exception e) {
					log.warn("DatabaseMetadata {}: {}", method.getName(), e.getMessage());
				}
			}						
		} catch (Exception e) {
			log.warn("DatabaseMetadata: {}", e.getMessage());
		} finally {
			// The connection is released in every case, including when getMetaData fails.
			EntityHelper.close(connection);
		}
		return mso;
	}
	
	/**
	 * Prepares a map for display in place: entries with null values are dropped, and every other
	 * value goes through fixMapValue.
	 */
	private static void fixMapInfo(Map<String, Object> map) {		
		if (map != null) {
			// Iterates over a copy of the keys because the loop removes and replaces entries,
			// which would break iteration over the live key view.
			Set<String> keys = new LinkedHashSet<>(map.keySet());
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
	 * Types whose values fixMapValue passes through unchanged; a value of any other type is turned
	 * into text.
	 */
	private static final List<Class<?>> mapValueClasses = Arrays.asList(
		String.class, 
		Number.class,
		int.class,
		long.class,
		float.class,
		double.class
	);
	
	/**
	 * Returns the value itself when its class is a String or Number subtype, otherwise its
	 * toString, so a Boolean true becomes the string true.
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
	 * Copies a FieldInfo into the admin Field shape. When a mapped Hibernate column exists, its
	 * JDBC type name, length, scale and precision replace the values taken from the FieldInfo.
	 * Length and scale/precision are then cleared where they don't apply. For example, an Integer
	 * field on an INTEGER column ends with no length, no scale and no precision. A BigDecimal on a
	 * NUMERIC column keeps its scale and precision but loses its length. A char field gets length
	 * 1.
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
		boolean isSqlTypeLob 		= info.isLob();
		boolean isLongVarchar 		= false;
		boolean isNumeric 			= false;
		// Decided from the Java type alone. Any Number subclass counts, so BigDecimal and Long
		// both take this branch.
		boolean isNumber			= isAssignableFrom(info, Number.class, int.class, long.class, float.class, double.class);
		boolean isCharacter			= isAssignableFrom(info, Character.class, char.class);
		Column column = info.getColumn();
		if (column != null) {
			EntityIntegrator integrator = info.getEntityInfo().getTrxManagerInfo().getIntegrator();
			// The SQL type code is resolved through the integrator's session factory, so the
			// result follows the configured dialect.
			String jdbcType = getJdbcType(column.getSqlTypeCode(integrator.getSessionFactory()));
			isLongVarchar = JDBCType.LONGVARCHAR.name().equals(jdbcType);
			isNumeric = JDBCType.DECIMAL.name().equals(jdbcType) ||
						JDBCType.DOUBLE.name().equals(jdbcType) ||
						JDBCType.FLOAT.name().equals(jdbcType) ||
						JDBCType.NUMERIC.name().equals(jdbcType);
			field.setJdbcType(jdbcType);
			field.setLength((long)column.getLength());
			field.setScale(column.getScale());
			field.setPrecision(column.getPrecision());
		}
		if (isNumber || isSqlTypeLob || isLongVarchar) {
			field.setLength(null);
		} else if (isCharacter) {
			field.setLength(1L);
		}
		// isNumeric can only become true when a column exists, so a field without a column always
		// ends with null scale and precision.
		if (!isNumeric) {
			field.setScale(null);
			field.setPrecision(null);
		}
		return field;
	}
	
	/**
	 * True when any of the given classes is the field's type or a supertype of it.
	 */
	private static boolean isAssignableFrom(FieldInfo info, Class<?> ...classes) {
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
	 * Converts a java.sql type code to its JDBCType name. A code JDBCType rejects gives ENUM only
	 * when it equals 6000; any other unknown code gives null.
	 */
	private static String getJdbcType(int sqlTypeCode) { 
		String type = null;
		try {
			type = JDBCType.valueOf(sqlTypeCode).name();
		} catch (Exception e) {
			if (6000 == sqlTypeCode) {
				type = "ENUM";
			}
		}
		return type;
	}
	
	/**
	 * Produces one Entity per entity class in the manager's order, keyed by the class's fully
	 * qualified name, which is also the key managerEntity looks up.
	 */
	private static Map<String, AdminTrxManagerInfo.Entity> getEntities(TrxManagerInfo trxManagerInfo) {
		Map<String, AdminTrxManagerInfo.Entity> entities = new LinkedHashMap<>();
		for (Class<?> eclass : trxManagerInfo.getEntityClasses()) {
			EntityInfo einfo 	= trxManagerInfo.getEntityInfo(eclass);
			IdInfo idInfo 		= einfo.getIdInfo();
			AdminTrxManagerInfo.Id id = new AdminTrxManagerInfo.Id(); {
				id.setType(idInfo.getIdType());
				id.setFields(new ArrayList<>());
				// A composite id lists each of its fields. A standard or embedded id has exactly
				// one field, whose name becomes the id name.
				if (EntityIdType.COMPOSITE == idInfo.getIdType()) { 
					for (String fname : idInfo.getFields()) {
						FieldInfo finfo = einfo.getFieldInfo(fname);
						AdminTrxManagerInfo.Field field = createField(finfo);
						id.getFields().add(field);
					}
				} else if (EntityIdType.STANDARD == idInfo.getIdType()) {
					String fname	= idInfo.getFields().iterator().next();
					id.setName(fname);
					FieldInfo finfo = einfo.getFieldInfo(fname);
					AdminTrxManagerInfo.Field field = createField(finfo);
					id.getFields().add(field);
				} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
					String fname	= idInfo.getFields().iterator().next();
					id.setName(fname);
					FieldInfo finfo = einfo.getFieldInfo(fname);
					AttributeOverrides attributeOverrides = finfo.getAttributeOverrides(); 
					// An embedded id is expanded to one Field per overridden column, each carrying
					// the override's column name instead of the embedded field's own.
					for (String column : attributeOverrides.getColums()) {
						FieldInfo ainfo = attributeOverrides.getFieldInfo(column);
						AdminTrxManagerInfo.Field field = createField(ainfo);
						field.setColumn(column);
						id.getFields().add(field);
					}
				}				
			}
			List<AdminTrxManagerInfo.Field> fields = new ArrayList<>();
			{
				Set<String> fnames = new LinkedHashSet<>(einfo.getFieldInfoNames());
				// Id fields are removed so they appear only under id, and the remaining fields
				// keep their declared order.
				fnames.removeAll(idInfo.getFields());
				for (String fname : fnames) {
					FieldInfo finfo = einfo.getFieldInfo(fname);
					AdminTrxManagerInfo.Field field = createField(finfo);
					fields.add(field);
				}
			}
			List<AdminTrxManagerInfo.Field> transients = new ArrayList<>();
			{
				for (String fname : einfo.getFieldTransientNames()) {
					FieldInfo finfo = einfo.getFieldTransient(fname);
					AdminTrxManagerInfo.Field field = createField(finfo);
					transients.add(field);
				}
			}
			AdminTrxManagerInfo.Entity entity = new AdminTrxManagerInfo.Entity();
			entity.setFields(fields);
			entity.setHasAuditMark(einfo.getAnnotation(Audit.class) != null);
			entity.setIsApiExclude(einfo.getAnnotation(ApiExclude.class) != null);
			entity.setId(id);
			entity.setIsAudit(EntityAudit.class.isAssignableFrom(einfo.getEntityClass()));
			entity.setIsSoftDelete(EntitySoftDelete.class.isAssignableFrom(einfo.getEntityClass()));
			entity.setTable(einfo.getTable() != null ? einfo.getTable().getName() : null);
			entity.setTransients(transients);
			entity.setType(einfo.getEntityClass().getTypeName());
			entities.put(entity.getType(), entity);
		}
		return entities;
	}
	
	/**
	 * Applies every non-empty criterion of search together as an AND. Type and table match as
	 * trimmed, case-insensitive substrings, while the flags and the id type must be equal. A null
	 * search keeps everything.
	 */
	private static List<AdminTrxManagerInfo.Entity> filterEntities(List<AdminTrxManagerInfo.Entity> entities, AdminTrxManagerInfo.Entity search) { 
		List<AdminTrxManagerInfo.Entity> datas = new ArrayList<>(entities);
		if (search != null) {
			String type = search.getType() != null ? search.getType().trim().toLowerCase() : "";
			if (!type.isEmpty()) { 
				datas = datas.stream().filter(o -> o.getType().toLowerCase().contains(type)).collect(Collectors.toList());
			}
			String table = search.getTable() != null ? search.getTable().trim().toLowerCase() : "";
			if (!table.isEmpty()) {
				// Entities without a table are dropped whenever a table criterion is given.
				datas = datas.stream().filter(o -> o.getTable() != null && o.getTable().toLowerCase().contains(table)).collect(Collectors.toList());
			}
			if (search.getIsSoftDelete() != null) {
				datas = datas.stream().filter(o -> o.getIsSoftDelete().equals(search.getIsSoftDelete())).collect(Collectors.toList());
			}
			if (search.getIsAudit() != null) {
				datas = datas.stream().filter(o -> o.getIsAudit().equals(search.getIsAudit())).collect(Collectors.toList());
			}
			if (search.getHasAuditMark() != null) {
				datas = datas.stream().filter(o -> o.getHasAuditMark().equals(search.getHasAuditMark())).collect(Collectors.toList());
			}
			if (search.getIsApiExclude() != null) {
				datas = datas.stream().filter(o -> o.getIsApiExclude().equals(search.getIsApiExclude())).collect(Collectors.toList());
			}
			if (search.getId() != null && search.getId().getType() != null) {
				datas = datas.stream().filter(o -> o.getId().getType().equals(search.getId().getType())).collect(Collectors.toList());
			}
		}
		// Always returns a fresh list, so orderEntities can sort it without touching the caller's
		// list.
		return new ArrayList<>(datas);
	}
	
	/**
	 * Sorts in place by the property named in order, for example -type for type names Z to A. An
	 * empty or unknown key leaves the current order.
	 */
	private static void orderEntities(List<AdminTrxManagerInfo.Entity> entities, String order) { 
		String sortby = order != null ? order.trim() : "";
		if (!sortby.isEmpty()) {
			boolean descending = sortby.startsWith("-");
			if (descending) {
				sortby = sortby.substring(1);
			}
			if ("type".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? o2.getType().compareTo(o1.getType()) : o1.getType().compareTo(o2.getType()));
			} else if ("isSoftDelete".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? o2.getIsSoftDelete().compareTo(o1.getIsSoftDelete()) : o1.getIsSoftDelete().compareTo(o2.getIsSoftDelete()));
			} else if ("isAudit".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? o2.getIsAudit().compareTo(o1.getIsAudit()) : o1.getIsAudit().compareTo(o2.getIsAudit()));
			} else if ("hasAuditMark".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? o2.getHasAuditMark().compareTo(o1.getHasAuditMark()) : o1.getHasAuditMark().compareTo(o2.getHasAuditMark()));
			} else if ("isApiExclude".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? o2.getIsApiExclude().compareTo(o1.getIsApiExclude()) : o1.getIsApiExclude().compareTo(o2.getIsApiExclude()));
			} else if ("table".equals(sortby)) {
				// Entities without a table come first in ascending order; descending swaps the
				// arguments, so they come last.
				Comparator<String> tcmp = Comparator.nullsFirst(Comparator.naturalOrder());
				Collections.sort(entities, (o1, o2) -> descending ? tcmp.compare(o2.getTable(), o1.getTable()) : tcmp.compare(o1.getTable(), o2.getTable()));
			} else if ("id".equals(sortby)) {
				// Compares id types by enum name, so the order is alphabetical rather than by
				// declaration.
				Collections.sort(entities, (o1, o2) -> descending ? o2.getId().getType().name().compareTo(o1.getId().getType().name()) : o1.getId().getType().name().compareTo(o2.getId().getType().name()));
			}
		}
	}
	
	/**
	 * Returns null when no EntityTrxManager bean can be obtained. Otherwise it returns a map keyed
	 * by manager name in the manager's iteration order. Metadata is read over a live connection
	 * here, once per manager.
	 */
	static Map<String, AdminTrxManagerInfo> getTrxManagerInfos(ApplicationContext applicationContext) {
		EntityTrxManager entityTrxManager = null;
		try {
			entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		} catch (Exception e) {
			log.warn("TrxManagerInfos: {}", e.getMessage());
		}
		if (entityTrxManager != null) {
			Map<String, AdminTrxManagerInfo> mgrInfos = new LinkedHashMap<>();		
			for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
				EntityIntegrator integrator = trxManagerInfo.getIntegrator();
				MapStringObject metadata = getDatabaseMetadata(integrator);
				MapStringObject setting = new MapStringObject(integrator.getSettings());
				fixMapInfo(metadata);
				fixMapInfo(setting);
				Map<String, AdminTrxManagerInfo.Entity> entities = getEntities(trxManagerInfo);
				AdminTrxManagerInfo mgrInfo = new AdminTrxManagerInfo(); {
					mgrInfo.setName(trxManagerInfo.getName());
					mgrInfo.setMetadata(metadata);
					mgrInfo.setSetting(setting);
					mgrInfo.setEntities(entities);
				}
				mgrInfos.put(mgrInfo.getName(), mgrInfo);
			}
			return mgrInfos;
		}
		return null;
	}
	
	/**
	 * Throws IllegalArgumentException for an unknown manager. The entities are nulled on the value
	 * returned by dataMapper.copy, so the result carries only name, metadata and setting.
	 */
	static AdminTrxManagerInfo managerInfo(DataMapper dataMapper, Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		AdminTrxManagerInfo info = dataMapper.copy(manager, AdminTrxManagerInfo.class);
		info.setEntities(null);
		return info;
	}
	
	/**
	 * Page numbers start at 1. Missing or non-positive index and size default to 1 and 10.
	 */
	static Page managerEntities(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName, AdminTrxManagerInfo.Entity search, Integer index, Integer size, String order) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		index = (index != null && index > 0) ? index : 1;
		size = (size != null && size > 0) ? size : 10;
		Page page = Page.of(index, size);
		List<AdminTrxManagerInfo.Entity> entities = new ArrayList<>(manager.getEntities().values());
		if (!entities.isEmpty()) {
			List<AdminTrxManagerInfo.Entity> datas = filterEntities(entities, search);
			orderEntities(datas, order);
			int records = datas.size();
			int min = (index - 1) * size;
			// A page past the end is pulled back to the last page. For example, with 25 records,
			// size 10 and index 5, min is 40, which is above 24, so index becomes (24 / 10) + 1 =
			// 3 and the page shows records 20 to 24. With zero matches, min stays 0 and the data
			// is empty.
			if (min > (records - 1)) {
				if (index > 1) {
					// fall back to the last page that still has records
					index = records > 0 ? ((records - 1) / size) + 1 : 1;
				}
				min = (index - 1) * size;
				page.setIndex(index);
			}
			int max = min + size;
			if (max > records) {
				max = records;
			}
			page.setRecords((long)records);
			page.setData(datas.subList(min, max));
		}
		return page;
	}
	
	/**
	 * Returns null when the class name, which must be fully qualified, is not among the manager's
	 * entities.
	 */
	static AdminTrxManagerInfo.Entity managerEntity(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName, String entityClass) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		return manager.getEntities().get(entityClass);
	}
	
	/**
	 * Unlike getTrxManagerInfos, this reads the live bean and lets a missing bean's exception
	 * propagate.
	 */
	static List<String> entityReplica(ApplicationContext applicationContext, String managerName, String entityClass, Integer numReplica) {
		EntityTrxManager entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
		Assert.notNull(trxManagerInfo, "TrxManagerInfo is not found: " + managerName);
		Class<?> clazz = FrameworkUtil.classOf(entityClass);
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
		return EntityReplica.getSQL(entityInfo, numReplica);
	}
	
	static String entityGrid(ApplicationContext applicationContext, String managerName, String entityClass) throws Exception {
		EntityTrxManager entityTrxManager = applicationContext.getBean(EntityTrxManager.class);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(managerName);
		Assert.notNull(trxManagerInfo, "TrxManagerInfo is not found: " + managerName);
		Class<?> clazz = FrameworkUtil.classOf(entityClass);
		EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
		return GridTool.generate(entityInfo, 4);
	}

	/**
	 * Returns null when there are no managers or the Entity menu is disabled. Otherwise it builds
	 * one child per manager, for example manager default gives title Default, link
	 * /entity?manager=default and id trxManager_0.
	 */
	static AdminMenu getMenu(DataMapper dataMapper, Map<String, AdminTrxManagerInfo> trxManagerInfos, AdminProperties.Module module) {
		if (trxManagerInfos == null || trxManagerInfos.isEmpty()) {
			return null;
		}
		String prefix = "trxManager";
		AdminMenu mroot = new AdminMenu();
		mroot.setId(prefix);
		mroot.setLink("");
		mroot.setTitle("Entity");
		if (!HelperMenu.isMenuEnable(mroot, module)) {
			return null;
		}
		// The root link is read back after isMenuEnable. A non-empty value becomes the base path
		// for the children; otherwise /entity is used. The root link is then reset to empty.
		String path = new String(mroot.getLink());
		if (path.isEmpty()) path = "/entity";
		mroot.setLink("");
		
		// This parent copy is taken before mroot gets its children list, and each child points to
		// it rather than to mroot.
		AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<>());
		
		int i = 0;
		for (Map.Entry<String, AdminTrxManagerInfo> entry : trxManagerInfos.entrySet()) {
			AdminMenu mmenu = new AdminMenu();
			mmenu.setId(prefix + "_" + i);
			mmenu.setLink(path + "?manager=" + entry.getKey());
			mmenu.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
			mmenu.setParent(proot);
			mroot.getChildren().add(mmenu);
			i++;
		}
		return mroot;
	}
	
}
