/*
 * Hibernate id generator that keeps an entity's existing id and otherwise builds a string from an
 * optional @IdPrefix value, the current time to the millisecond, and a counter shared by all
 * instances. configure records the entity name that generate uses to read the current id.
 */
package net.alsazo.springboot.generator;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import net.alsazo.springboot.annotation.IdPrefix;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.MappingException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.id.factory.spi.StandardGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.Type;

public class StringIdGenerator implements IdentifierGenerator, StandardGenerator {

	private static final int LENGTH 							= 4;
	private static final int TEN 								= 10;
	public static final String NAME								= "StringIdGenerator";
	public static final String STRATEGY							= "net.alsazo.springboot.generator.StringIdGenerator";
	
	private static final DateTimeFormatter formatter 			= DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	private static AtomicLong atomicLong = new AtomicLong();
	
	private static int suffixLength = LENGTH;
	/**
	 * Counter modulus, equal to 10 to the power of the suffix length. With the default length of 4
	 * it is 10000, giving suffixes 0000 to 9999.
	 */
	private static int suffixNumber = (int)Math.pow(TEN, suffixLength);
	
	private String entityName;

	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		this.entityName = params.getProperty(ENTITY_NAME);
	}
	
	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = (Serializable)session.getEntityPersister(entityName, object).getIdentifier(object, session);
		// The literal string null counts as no id.
		if (id == null || "null".equals(id)) {
			IdPrefix idPrefix = object.getClass().getAnnotation(IdPrefix.class);
			String prefix = idPrefix != null ? idPrefix.value().trim() : "";
			id = createId(prefix);
		}
		return id;	
	}
	
	public static void setSuffixLength(int length) {
		// A zero or negative length is ignored, so the previous length and modulus stay in place.
		if (!(length > 0)) {
			return;
		}
		suffixLength = length;
		suffixNumber = (int)Math.pow(TEN, suffixLength);
	}
	
	public static String createId(String prefix) {
		String content = LocalDateTime.now().format(formatter);
		// For example, with prefix ORD, length 4 and counter 12345, the suffix is 12345 % 10000 =
		// 2345, giving ORD.<17-digit timestamp>.2345. Within one millisecond the suffix repeats
		// after 10000 calls. The prefix must be non-null.
		long number = atomicLong.getAndIncrement() % suffixNumber;
		String suffix = StringUtils.leftPad("" + number, suffixLength, '0');
		return (!prefix.isEmpty() ? prefix + "." : "") + content + "." + suffix; 
	}
	
}
