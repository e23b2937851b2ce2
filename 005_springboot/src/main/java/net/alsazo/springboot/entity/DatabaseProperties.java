/*
 * Groups a datasource definition with JPA settings; both fields start as new empty objects, so
 * getters return non-null until a setter replaces them.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.definition.DatasourceDefinition;

/** 
 * Konfigurasi database (datasource dan JPA). 
 */
@Getter
public class DatabaseProperties implements Serializable {
	
	private static final long serialVersionUID = 2660725536057048312L;

	private DatasourceDefinition datasource = new DatasourceDefinition();
	
	private JpaProperties jpa = new JpaProperties();
	
	/**
	 * Returns this so setDatasource and setJpa calls can be chained.
	 */
	public DatabaseProperties setDatasource(DatasourceDefinition datasource) {
		this.datasource = datasource;
		return this;
	}
	
	public DatabaseProperties setJpa(JpaProperties jpa) {
		this.jpa = jpa;
		return this;
	}

}
