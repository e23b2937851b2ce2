/*
 * Serializable data holder, with Lombok-generated getters and setters, describing a named
 * configuration: its setting and metadata maps plus a map of entity descriptions keyed by string.
 * The nested types form one tree: each Entity holds an Id and two lists of Field, and the Id holds
 * its own Field list, with no behaviour beyond storing values.
 */
package net.alsazo.springboot.admin;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.object.MapStringObject;

@Getter
@Setter
public class AdminTrxManagerInfo implements Serializable {

	private static final long serialVersionUID = -668866696240789598L;
	
	private String name;
	/**
	 * Boxed Boolean, so it may be null, and Lombok names its getter getIsDefault rather than
	 * isIsDefault.
	 */
	private Boolean isDefault;
	private MapStringObject setting;
	private MapStringObject metadata;
	private Map<String, Entity> entities;
	
	@Getter
	@Setter
	public static final class Entity implements Serializable {
		
		private static final long serialVersionUID = -6424835592713142213L;
		
		private String type;
		private Boolean isSoftDelete;
		private Boolean isAuditEntity;
		private Boolean isAuditEnabled;
		private Boolean isApiExclude;
		private String table;
		private Id id;
		private List<Field> fields;
		private List<Field> transients;
		
	}
	
	@Getter
	@Setter
	public static final class Id implements Serializable {

		private static final long serialVersionUID = 7369845156431431594L;
		
		private EntityIdType type;
		private String name;
		/**
		 * A list rather than a single Field, so an id made of several fields can be described.
		 */
		private List<Field> fields;	
		
	}
	
	@Getter
	@Setter
	public static final class Field implements Serializable {

		private static final long serialVersionUID = 3505916266130732692L;

		private String name;
		private String column;
		/**
		 * Class is Serializable, so holding a type here keeps the whole tree serializable.
		 */
		private Class<?> type;
		private String jdbcType;
		private Boolean isLazy;
		private Boolean isEager;
		private Boolean isLob;
		private Boolean isEntity;
		private Boolean isEnum;
		private String format;
		private Long length;
		private Integer scale;
		private Integer precision;

	}
	
}
