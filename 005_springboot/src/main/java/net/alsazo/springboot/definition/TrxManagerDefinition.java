/*
 * Serializable holder pairing two Properties sets, one for the datasource and one for Hibernate,
 * exposed through Lombok getters and setters.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class TrxManagerDefinition implements Serializable {

	private static final long serialVersionUID = -7069789716026459171L;
	
	@Setter private Properties datasource;
	@Setter private Properties hibernate;
	
}
