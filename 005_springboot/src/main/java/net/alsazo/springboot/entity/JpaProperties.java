/*
 * Holds a JPA database name plus a string property map; the setters and putProperty return this
 * for chaining.
 */
package net.alsazo.springboot.entity;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.object.StringMap;

@Getter
public class JpaProperties implements Serializable {

	private static final long serialVersionUID = 6600386277594164337L;
	
	private String database;
	
	private StringMap properties = new StringMap();
	
	public JpaProperties setDatabase(String database) {
		this.database = database;
		return this;
	}
	
	public JpaProperties setProperties(StringMap properties) {
		this.properties = properties;
		return this;
	}
	
	public JpaProperties putProperty(String name, String value) {
		// Null names are skipped; a map set to null by setProperties is recreated before the put.
		if (name != null) {
			if (properties == null) {
				properties = new StringMap();
			}
			properties.put(name, value);
		}
		return this;
	}
	

}
