/*
 * Gives JPA entities that extend it four audit columns: who created the row and when, and who last
 * updated it and when. Being a mapped superclass, these fields are stored in each subclass's own
 * table, on top of whatever EntityBase maps. The nested Name constants supply the property names
 * and the matching column names that the annotations below use.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.List;

import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class EntityAudit extends EntityBase {
	
	/**
	 * Jackson leaves the user fields out of JSON output, but JPA still stores them.
	 */
	@JsonIgnore
	@jakarta.persistence.Column(name = Name.Column.CREATED_BY)
	private String createdBy;
	
	/**
	 * Both timestamps are non-null in the generated schema, so each must be set before the first
	 * insert.
	 */
	@jakarta.persistence.Column(name = Name.Column.CREATED_ON, nullable = false)
	private Long createdOn;
	
	@JsonIgnore
	@jakarta.persistence.Column(name = Name.Column.UPDATED_BY)
	private String updatedBy;
	
	@jakarta.persistence.Column(name = Name.Column.UPDATED_ON, nullable = false)
	private Long updatedOn;
	
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	public void setCreatedOn(Long createdOn) {
		this.createdOn = createdOn;
	}
	public void setUpdatedBy(String updatedBy) {
		this.updatedBy = updatedBy;
	}
	public void setUpdatedOn(Long updatedOn) {
		this.updatedOn = updatedOn;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public Long getCreatedOn() {
		return createdOn;
	}
	public String getUpdatedBy() {
		return updatedBy;
	}
	public Long getUpdatedOn() {
		return updatedOn;
	}
	
	public static final class Name {
		private Name() {}
		public static final class Field {
			public static final String CREATED_BY = "createdBy";
			public static final String CREATED_ON = "createdOn";
			public static final String UPDATED_BY = "updatedBy";
			public static final String UPDATED_ON = "updatedOn";
			private Field() {}
			/**
			 * Both list methods return their names in the same order, so index i of Field.list()
			 * matches index i of Column.list(); the lists are fixed-size, so add or remove throws.
			 */
			public static List<String> list() {
				return Arrays.asList(CREATED_BY, CREATED_ON, UPDATED_BY, UPDATED_ON);
			}
		}
		public static final class Column {
			public static final String CREATED_BY = "created_by";
			public static final String CREATED_ON = "created_on";
			public static final String UPDATED_BY = "updated_by";
			public static final String UPDATED_ON = "updated_on";
			private Column() {}
			public static List<String> list() {
				return Arrays.asList(CREATED_BY, CREATED_ON, UPDATED_BY, UPDATED_ON);
			}
		}
	}
	
}
