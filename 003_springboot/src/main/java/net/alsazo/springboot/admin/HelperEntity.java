/*
 * Builds admin-facing descriptions of each transaction manager, covering its JDBC metadata, its
 * settings and its mapped entities, and serves filtered, sorted and paged views of them.
 * getTrxManagerInfos walks the managers of the EntityTrxManager bean. For each one it reads driver
 * metadata by reflection, flattens both maps with fixMapInfo, and turns every entity into id,
 * field and transient descriptors through createField. The resulting map, keyed by manager name,
 * is what managerInfo, managerEntities, managerEntity and getMenu take as input, so it has to be
 * built first. entityReplica and entityGrid instead look the manager up on the bean at call time
 * and delegate text generation.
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

import net.alsazo.springboot.admin.AdminProperties.Module;
import net.alsazo.springboot.admin.AdminTrxManagerInfo.Entity;
import net.alsazo.springboot.admin.AdminTrxManagerInfo.Field;
import net.alsazo.springboot.admin.AdminTrxManagerInfo.Id;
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

final class HelperEntity {
	
	private static final Logger log = LoggerFactory.getLogger(HelperEntity.class);
	
	private HelperEntity() {
	}
	
	/**
	 * Reflectively calls each no-argument "get" method declared on the driver's concrete
	 * DatabaseMetaData class and stores the result under the name without "get" (getURL becomes
	 * "URL"). getDeclaredMethods excludes inherited methods. A ResultSet result is closed and
	 * replaced by its toString, so nothing stays open after the connection closes. A failing
	 * method is logged and skipped; a failure to connect yields an empty map.
	 */
	private static MapStringObject getDatabaseMetadata(EntityIntegrator integrator) {
		MapStringObject mso = new MapStringObject();
		Connection connection = null;
		try {
			connection = integrator.getConnection();
			DatabaseMetaData metadata = connection.getMetaData();	
			for (Method method : metadata.getClass().getDeclaredMethods()) {
				try {
					// Lets invoke reach methods on a driver class that may not be public; if
					// access is refused, the exception is caught per method like any other
					// failure.
					method.setAccessible(true);
					if ( method.getName().startsWith("get") && method.getParameterCount() == 0 ) {
						Object value = method.invoke(metadata);
						if (value instanceof ResultSet) {
							try (ResultSet resultSet = (ResultSet) value) {
								value = resultSet.toString();
							}
						}
						mso.put(method.getName().substring(3), value);
					}
				}
				catch (Exception e) {
					log.warn("DatabaseMetadata {}: {}", method.getName(), e.getMessage());
				}
			}
		} 
		catch (Exception e) {
			log.warn("DatabaseMetadata: {}", e.getMessage());
		} 
		finally {
			// Runs even when getConnection or getMetaData throws, so a connection once opened is
			// handed back on every path.
			EntityHelper.close(connection);
		}
		
		return mso;
	}
	
	/**
	 * Drops null entries and normalises the rest through fixMapValue. It iterates a copy of the
	 * key set because removing from the map while walking its own key view would throw
	 * ConcurrentModificationException. A null map is left alone.
	 */
	private static void fixMapInfo(Map<String, Object> map) {
		if (map != null) {
			Set<String> keys = new LinkedHashSet<>(map.keySet());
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
	
	/**
	 * Value types kept unchanged; a boxed Integer, Long or BigDecimal passes through the Number
	 * entry.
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
	 * Strings and numbers are returned as they are, and anything else becomes its toString, so
	 * Boolean.TRUE becomes "true". The value must be non-null, which fixMapInfo ensures before
	 * calling.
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
	 * Copies FieldInfo into an admin Field; when a Hibernate Column is mapped, its JDBC type,
	 * length, scale and precision replace the FieldInfo values. Length is then cleared for numeric
	 * Java types, LOB or LONGVARCHAR columns, and set to 1 for char fields. Scale and precision
	 * survive only on DECIMAL, DOUBLE, FLOAT or NUMERIC columns. For example, a BigDecimal on
	 * NUMERIC(10,2) keeps precision 10 and scale 2 with no length.
	 */
	private static AdminTrxManagerInfo.Field createField(FieldInfo info) {
		Field field = new AdminTrxManagerInfo.Field();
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
		
		// Starts from the field's own LOB flag; when a column exists, the column's SQL type
		// decides instead.
		boolean isSqlTypeLob = info.isLob();
		boolean isLongVarchar = false;
		boolean isNumeric = false;
		boolean isNumber = isAssignableFrom(info, Number.class, int.class, long.class, float.class, double.class);
		boolean isCharacter = isAssignableFrom(info, Character.class, char.class);
		
		Column column = info.getColumn();
		if (column != null) {
			String jdbcType = getJdbcType(column.getSqlTypeCode());
			isSqlTypeLob = column.isSqlTypeLob();
			isLongVarchar = JDBCType.LONGVARCHAR.name().equals(jdbcType);
			isNumeric = JDBCType.DECIMAL.name().equals(jdbcType) ||
					JDBCType.DOUBLE.name().equals(jdbcType) ||
					JDBCType.FLOAT.name().equals(jdbcType) ||
					JDBCType.NUMERIC.name().equals(jdbcType);
			field.setJdbcType(jdbcType);
			field.setLength(column.getLength());
			field.setScale(column.getScale());
			field.setPrecision(column.getPrecision());
		}
		
		if (isNumber || isSqlTypeLob || isLongVarchar) {
			field.setLength(null);
		}
		else if (isCharacter) {
			field.setLength(Long.valueOf(1));
		}
		// Without a column isNumeric stays false, so scale and precision are always cleared in
		// that case.
		if (!isNumeric) {
			field.setScale(null);
			field.setPrecision(null);
		}
		
		return field;
	}
	
	/**
	 * True when any given class accepts the field's Java type. Number matches Integer or
	 * BigDecimal, while int.class matches only a field declared as primitive int.
	 */
	private static boolean isAssignableFrom(FieldInfo info, Class<?>...classes) {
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
	 * Converts a java.sql.Types code to its JDBCType name. Codes outside the enum make valueOf
	 * throw; 6000 is then reported as "ENUM" and any other unknown code gives null.
	 */
	private static String getJdbcType(int sqlTypeCode) {
		String type = null;
		try {
			type = JDBCType.valueOf(sqlTypeCode).name();
		}
		catch (Exception e) {
			if (6000 == sqlTypeCode) {
				type = "ENUM";
			}
		}
		return type;
	}
	
	/**
	 * Produces one Entity per class, keyed by its type name and kept in the order getEntityClasses
	 * returns them.
	 */
	private static Map<String, Entity> getEntities(TrxManagerInfo trxManagerInfo) {
		Map<String, Entity> entities = new LinkedHashMap<>();
		for (Class<?> eclass : trxManagerInfo.getEntityClasses()) {
			EntityInfo einfo = trxManagerInfo.getEntityInfo(eclass);
			IdInfo idInfo = einfo.getIdInfo();
			
			// id
			Id id = new AdminTrxManagerInfo.Id(); 
			id.setType(idInfo.getIdType());
			id.setFields(new ArrayList<>());
			// A composite id lists each id field and leaves the id name null. Standard and
			// embedded ids take the first id field as the name; an embedded id expands into one
			// Field per attribute-override column. Any other id type ends with an empty field
			// list.
			if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				for (String fname : idInfo.getFields()) {
					FieldInfo finfo = einfo.getFieldInfo(fname);
					Field field = createField(finfo);
					id.getFields().add(field);
				}
			}
			else if (EntityIdType.STANDARD == idInfo.getIdType()) {
				String fname = idInfo.getFields().iterator().next();
				id.setName(fname);
				FieldInfo finfo = einfo.getFieldInfo(fname);
				Field field = createField(finfo);
				id.getFields().add(field);
			}
			else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
				String fname = idInfo.getFields().iterator().next();
				id.setName(fname);
				FieldInfo finfo = einfo.getFieldInfo(fname);
				AttributeOverrides attributeOverrides = finfo.getAttributeOverrides();
				for (String column : attributeOverrides.getColums()) {
					FieldInfo ainfo = attributeOverrides.getFieldInfo(column);
					Field field = createField(ainfo);
					field.setColumn(column);
					id.getFields().add(field);
				}
			}
			
			// fields
			List<Field> fields = new ArrayList<>();
			// Works on a copy so removing id names does not alter einfo's set; id fields therefore
			// appear only under the id, never again in fields.
			Set<String> fnames = new LinkedHashSet<>(einfo.getFieldInfoNames());
			fnames.removeAll(idInfo.getFields());
			for (String fname : fnames) {
				FieldInfo finfo = einfo.getFieldInfo(fname);
				Field field = createField(finfo);
				fields.add(field);
			}
			
			// transients
			List<Field> transients = new ArrayList<>();
			for (String fname : einfo.getFieldTransientNames()) {
				FieldInfo finfo = einfo.getFieldTransient(fname);
				Field field = createField(finfo);
				transients.add(field);
			}
			
			// entity
			Entity entity  = new AdminTrxManagerInfo.Entity();
			entity.setFields(fields);
			entity.setHasAuditMark(einfo.getAnnotation(Audit.class) != null);
			entity.setIsApiExclude(einfo.getAnnotation(ApiExclude.class) != null);
			entity.setId(id);
			// isAudit and isSoftDelete come from the class implementing those interfaces, while
			// hasAuditMark reflects the @Audit annotation; they can differ.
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
	 * Each criterion present in search narrows a copy of the list. Type and table are trimmed,
	 * case-insensitive substring matches, and entities without a table drop out once a table
	 * criterion is given. Flags and id type must be equal. A null search keeps everything. The
	 * result is copied into an ArrayList because toList() is unmodifiable and orderEntities sorts
	 * in place.
	 */
	private static List<Entity> filterEntities(List<Entity> entities, Entity search) {
		List<Entity> datas = new ArrayList<>(entities);
		if (search != null) {
			String type = search.getType() != null ? search.getType().trim().toLowerCase(): "";
			if (!type.isEmpty()) {
				datas = datas.stream().filter(o -> o.getType().toLowerCase().contains(type)).toList();
			}
			String table = search.getTable() != null ? search.getTable().trim().toLowerCase(): "";
			if (!table.isEmpty()) {
				datas = datas.stream().filter(o -> o.getTable() != null && o.getTable().toLowerCase().contains(table)).toList();
			}
			if (search.getIsSoftDelete() != null) {
				datas = datas.stream().filter(o -> o.getIsSoftDelete().equals(search.getIsSoftDelete())).toList();
			}
			if (search.getIsAudit() != null) {
				datas = datas.stream().filter(o -> o.getIsAudit().equals(search.getIsAudit())).toList();
			}
			if (search.getHasAuditMark() != null) {
				datas = datas.stream().filter(o -> o.getHasAuditMark().equals(search.getHasAuditMark())).toList();
			}
			if (search.getIsApiExclude() != null) {
				datas = datas.stream().filter(o -> o.getIsApiExclude().equals(search.getIsApiExclude())).toList();
			}
			if (search.getId() != null && search.getId().getType() != null) {
				datas = datas.stream().filter(o -> o.getId().getType().equals(search.getId().getType())).toList();
			}
		}
		return new ArrayList<>(datas);
	}
	
	/**
	 * Sorts in place by the named key, and a leading "-" reverses the order, so "-table" sorts
	 * tables descending. Booleans order false before true, and id sorts by the enum name
	 * alphabetically. An unknown key leaves the order unchanged.
	 */
	private static void orderEntities(List<Entity> entities, String order) {
		String sortby = order != null ? order.trim() : "";
		if (!sortby.isEmpty()) {
			boolean descending = sortby.startsWith("-");
			if (descending) {
				sortby = sortby.substring(1);
			}
			if ("type".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? 
						o2.getType().compareTo(o1.getType()) : 
						o1.getType().compareTo(o2.getType()));
			} else if ("isSoftDelete".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? 
						o2.getIsSoftDelete().compareTo(o1.getIsSoftDelete()) : 
						o1.getIsSoftDelete().compareTo(o2.getIsSoftDelete()));
			} else if ("isAudit".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? 
						o2.getIsAudit().compareTo(o1.getIsAudit()) : 
						o1.getIsAudit().compareTo(o2.getIsAudit()));
			} else if ("hasAuditMark".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? 
						o2.getHasAuditMark().compareTo(o1.getHasAuditMark()) : 
						o1.getHasAuditMark().compareTo(o2.getHasAuditMark()));
			} else if ("isApiExclude".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? 
						o2.getIsApiExclude().compareTo(o1.getIsApiExclude()) : 
						o1.getIsApiExclude().compareTo(o2.getIsApiExclude()));
			} else if ("table".equals(sortby)) {
				// Null tables come first ascending and last descending, since the descending
				// branch swaps the arguments.
				Comparator<String> table = Comparator.nullsFirst(Comparator.naturalOrder());
				Collections.sort(entities, (o1, o2) -> descending ? 
						table.compare(o2.getTable(), o1.getTable()) : 
						table.compare(o1.getTable(), o2.getTable()));
			} else if ("id".equals(sortby)) {
				Collections.sort(entities, (o1, o2) -> descending ? 
						o2.getId().getType().name().compareTo(o1.getId().getType().name()) : 
						o1.getId().getType().name().compareTo(o2.getId().getType().name()));
			}
		}
	}
	
	/**
	 * Returns null when the EntityTrxManager bean cannot be obtained, which is why the other
	 * helpers check the map for null. Metadata gathering opens one connection per manager.
	 * Managers sharing a name keep only the last one.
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
				
				Map<String, Entity> entities = getEntities(trxManagerInfo);
				
				AdminTrxManagerInfo mgrInfo = new AdminTrxManagerInfo();
				mgrInfo.setName(trxManagerInfo.getName());
				mgrInfo.setMetadata(metadata);
				mgrInfo.setSetting(setting);
				mgrInfo.setEntities(entities);
				
				mgrInfos.put(mgrInfo.getName(), mgrInfo);
			}
			return mgrInfos;
		}
		
		return null;
	}
	
	/**
	 * Returns manager-level data only: entities are nulled on the object that dataMapper.copy
	 * returns, and callers page through them with managerEntities instead.
	 */
	static AdminTrxManagerInfo managerInfo(DataMapper dataMapper, Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		// Throws IllegalArgumentException when the map is null or has no manager of that name.
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		
		AdminTrxManagerInfo info = dataMapper.copy(manager, AdminTrxManagerInfo.class);
		info.setEntities(null);
		
		return info;
	}
	
	static Page managerEntities(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName, AdminTrxManagerInfo.Entity search, Integer index, Integer size, String order) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		
		// Index is 1-based; null or non-positive values fall back to page 1 and a size of 10.
		index = (index != null && index.intValue() > 0) ? index : 1;
		size = (size != null && size.intValue() > 0) ? size : 10;
		
		Page page = Page.of(index, size);
		
		List<Entity> entities = new ArrayList<>(manager.getEntities().values());
		
		// When the manager has no entities, the page comes back without records or data set.
		if (!entities.isEmpty()) {
			List<Entity> datas = filterEntities(entities, search);
			orderEntities(datas, order);
			
			int records = datas.size();
			
			// Example: with 23 records, size 10 and index 5, min 40 exceeds 22, so index becomes
			// (23+9)/10 = 3, min 20, and max is clipped from 30 to 23, giving three rows. With
			// zero records index stays 1 and the sublist is empty.
			int min = (index - 1) * size;
			if (min > records - 1) {
				// move to the last available page
				index = Math.max(1, (records + size - 1) / size);
				min = (index - 1) * size;
				page.setIndex(index);
			}
			int max = min + size;
			if (max > records) {
				max = records;
			}
			
			page.setRecords(Long.valueOf(records));
			// subList is a view over datas, which is a fresh list built for this call.
			page.setData(datas.subList(min, max));
		}
		
		return page;
	}
	
	/**
	 * Keyed by the fully qualified type name from getTypeName; returns null when no entity has
	 * that name.
	 */
	static AdminTrxManagerInfo.Entity managerEntity(Map<String, AdminTrxManagerInfo> trxManagerInfos, String managerName, String entityClass) {
		AdminTrxManagerInfo manager = trxManagerInfos != null ? trxManagerInfos.get(managerName) : null;
		Assert.notNull(manager, "TrxManagerInfo is not found: " + managerName);
		return manager.getEntities().get(entityClass);
	}
	
	/**
	 * Unlike the cached map, this reads the live bean, and getBean throws here instead of being
	 * logged. numReplica is passed straight to EntityReplica.getSQL.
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
		// Same live lookup as entityReplica, passing a fixed 4 to GridTool.generate.
		return GridTool.generate(entityInfo, 4);
	}
	
	/**
	 * Builds an "Entity" root menu with one child per manager, or returns null when there are no
	 * managers or HelperMenu.isMenuEnable rejects the root.
	 */
	static AdminMenu getMenu(DataMapper dataMapper, Map<String, AdminTrxManagerInfo> trxManagerInfos, Module module) {
		if (trxManagerInfos != null && !trxManagerInfos.isEmpty()) {
			String prefix = "trxManager";
			AdminMenu mroot = new AdminMenu();
			mroot.setId(prefix);
			mroot.setLink("");
			mroot.setTitle("Entity");
			
			if (!HelperMenu.isMenuEnable(mroot, module)) {
				return null;
			}
			
			// The link is read back after isMenuEnable, and an empty one falls back to "/entity"
			// as the base for child links.
			String path = new String(mroot.getLink());
			if (path.isEmpty()) {
				path = "/entity";
			}
			
			mroot.setLink("");
			
			// The parent copy is taken before the children list is attached, so each child's
			// parent reference does not list the children.
			AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			
			int i = 0;
			for (Map.Entry<String, AdminTrxManagerInfo> entry : trxManagerInfos.entrySet()) {
				AdminMenu mmenu = new AdminMenu();
				// Ids run trxManager_0, trxManager_1 in map order; a manager "default" gets link
				// "/entity?manager=default" and title "Default".
				mmenu.setId(prefix + "_" + i);
				mmenu.setLink(path + "?manager=" + entry.getKey());
				mmenu.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
				mmenu.setParent(proot);
				mroot.getChildren().add(mmenu);
				i++;
			}
			
			return mroot;
		}
		return null;
	}

}
