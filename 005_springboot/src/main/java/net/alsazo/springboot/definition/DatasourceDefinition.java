/*
 * Groups connection settings (a JNDI name, a driver, a URL and credentials), each stored as given
 * by chained setters that return this and read back through Lombok getters; DbcpDefinition extends
 * it.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class DatasourceDefinition implements Serializable {

	/** serialVersionUID **/
	private static final long serialVersionUID = 7745380983570601160L;

	private String jndiName;
	private String driverClassName;
	private String jdbcUrl;
	private String username;
	private String password;
	
	/**
	 * Nothing here chooses between the JNDI name and the direct connection fields, so both may be
	 * set at once.
	 */
	public DatasourceDefinition setJndiName(String jndiName) {
		this.jndiName = jndiName;
		return this;
	}
	
	public DatasourceDefinition setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
		return this;
	}
	
	public DatasourceDefinition setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
		return this;
	}
	
	public DatasourceDefinition setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public DatasourceDefinition setPassword(String password) {
		this.password = password;
		return this;
	}
}
