/*
 * Describes, as serializable values, which entity classes an auditable unit covers, under a
 * transaction-manager name and an identifier. Each class maps to an AuditMember that carries
 * soft-delete and audit flags and an ordered list of AuditField column descriptions. Every setter
 * returns this, so instances are built by chaining calls. The putMember and addField helpers
 * create their collections on first use.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

public class AuditAccessible implements Serializable {
	
	private static final long serialVersionUID = -5582858866372919657L;
	
	@Getter private String trxManagerName;
	@Getter private String identifier;
	@Getter private Map<Class<?>, AuditMember> members;
	
	public AuditAccessible setTrxManagerName(String trxManagerName) {
		this.trxManagerName = trxManagerName;
		return this;
	}
	
	public AuditAccessible setIdentifier(String identifier) {
		this.identifier = identifier;
		return this;
	}
	
	public AuditAccessible setMembers(Map<Class<?>, AuditMember> members) {
		this.members = members;
		return this;
	}
	
	/**
	 * A null key is ignored and creates no map, while a null member is stored as given. The
	 * LinkedHashMap keeps members in insertion order, and putting the same class again replaces
	 * its member but keeps its first position. If setMembers supplied a map, entries are added to
	 * that same map object.
	 */
	public AuditAccessible putMember(Class<?> key, AuditMember member) {
		if (key != null) {
			if (this.members == null) {
				this.members = new LinkedHashMap<Class<?>, AuditAccessible.AuditMember>();
			}
			this.members.put(key, member);
		}
		return this;
	}
	
	public static class AuditMember implements Serializable {
		
		private static final long serialVersionUID = -5765520071863983728L;
		
		@Getter private Class<?> type;
		@Getter private Boolean isSoftDelete;
		@Getter private Boolean isAudit;
		@Getter private List<AuditField> fields;
		
		public AuditMember setType(Class<?> type) {
			this.type = type;
			return this;
		}
		
		public AuditMember setIsSoftDelete(Boolean isSoftDelete) {
			this.isSoftDelete = isSoftDelete;
			return this;
		}
		
		public AuditMember setIsAudit(Boolean isAudit) {
			this.isAudit = isAudit;
			return this;
		}
		
		public AuditMember setFields(List<AuditField> fields) {
			this.fields = fields;
			return this;
		}
		
		/**
		 * A null field is skipped, and the list is only created once a non-null field arrives; the
		 * same field added twice appears twice.
		 */
		public AuditMember addField(AuditField field) {
			if (field != null) {
				if (this.fields == null) {
					this.fields = new ArrayList<AuditField>();
				}
				this.fields.add(field);
			}
			return this;
		}
		
	}
	
	/**
	 * Describes one column; the setters store each value as given, so any combination of the
	 * optional attributes may be set or left null.
	 */
	public static class AuditField implements Serializable {
		
		private static final long serialVersionUID = 546364320896587763L;
		
		@Getter private String name;
		@Getter private String label;
		@Getter private Class<?> type;
		@Getter private String format; // date
		@Getter private Long length; // string
		@Getter private Integer scale; // number
		@Getter private Integer precision; // number
		@Getter private Boolean nullable; // primitive
		@Getter private Boolean lob; // string
		
		public AuditField setName(String name) {
			this.name = name;
			return this;
		}
		
		public AuditField setLabel(String label) {
			this.label = label;
			return this;
		}
		
		public AuditField setType(Class<?> type) {
			this.type = type;
			return this;
		}
		
		public AuditField setFormat(String format) {
			this.format = format;
			return this;
		}
		
		public AuditField setLength(Long length) {
			this.length = length;
			return this;
		}
		
		public AuditField setScale(Integer scale) {
			this.scale = scale;
			return this;
		}
		
		public AuditField setPrecision(Integer precision) {
			this.precision = precision;
			return this;
		}
		
		public AuditField setNullable(Boolean nullable) {
			this.nullable = nullable;
			return this;
		}
		
		public AuditField setLob(Boolean lob) {
			this.lob = lob;
			return this;
		}
		
	}

}
