/*
 * Hibernate id generator that keeps an entity's existing id and otherwise assigns a random UUID
 * string, preceded by the entity class's @IdPrefix value when one is present. configure records
 * the entity name that generate needs to look up the persister.
 */
package net.alsazo.springboot.generator;

import java.io.Serializable;
import java.util.Properties;
import java.util.UUID;

import net.alsazo.springboot.annotation.IdPrefix;

import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.factory.spi.StandardGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class UUIDGenerator implements IdentifierGenerator, StandardGenerator {

	public static final String NAME								= "UUIDGenerator";
	public static final String STRATEGY							= "net.alsazo.springboot.generator.UUIDGenerator";
	
	private String entityName;

	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		this.entityName = params.getProperty(ENTITY_NAME);
	}
	
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = (Serializable)session.getEntityPersister(entityName, object).getIdentifier(object, session);
		if (id == null || "null".equals(id)) {
			IdPrefix idPrefix = object.getClass().getAnnotation(IdPrefix.class);
			// Unlike StringIdGenerator, this prefix is neither trimmed nor followed by a dot. A
			// prefix of U- gives U- directly followed by the 36-character UUID.
			String prefix = idPrefix != null ? idPrefix.value() : "";
			id = prefix + UUID.randomUUID().toString();
		}
		return id;	
	}
	
}
