/*
 * Serves as the base for Hibernate identifier generators, keeping the entity name that Hibernate
 * passes during configuration for subclasses to read.
 */
package net.alsazo.springboot.generator;

import java.util.Properties;

import org.hibernate.MappingException;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

abstract class IdGeneratorBase implements IdentifierGenerator {
	
	protected String entityName;

	@Override
	public void configure(final Type type, final Properties params, final ServiceRegistry serviceRegistry) throws MappingException {
		// Null when the params lack this key, and null until configure has run.
		entityName = params.getProperty("entity_name");
	}

}
