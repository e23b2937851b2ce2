/*
 * Hibernate identifier generator that keeps an entity's existing id. Otherwise it builds a string
 * from the current offset date-time, the zone offset in seconds and a rolling counter, led by the
 * entity class's IdPrefix value when present. configure records the entity name that generate
 * later uses to read the current id.
 */
package net.alsazo.springboot.generator;

import java.io.Serializable;
import java.time.OffsetDateTime;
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

/**
 * 
 * Generator untuk String ID dari offset date time.<br/>
 *<br/>
 * Format ID:<br/>
 * <pre>
 * [PREFIX][DATE]-[OFFSET]-[NUMBER]
 * </pre>
 * <br/>
 * [PREFIX]: Lead String<br/>
 */
public class OdtIdGenerator implements IdentifierGenerator, StandardGenerator {

	private static final int LENGTH = 4;
	private static final int TEN = 10;
	
	public static final String NAME = "OdtIdGenerator";
	public static final String STRATEGY = "net.alsazo.springboot.generator." + NAME;
	
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-QMMdde-HHmm-ssSSS");
	/**
	 * The counter and tail settings are static, so every instance and every entity type shares one
	 * sequence and one tail length.
	 */
	private static AtomicLong atomicLong = new AtomicLong();
	
	private static int tailLength = LENGTH;
	private static int tailNumber = (int) Math.pow(TEN, tailLength);

	private String entityName;
	
	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		this.entityName	= params.getProperty(ENTITY_NAME);
	}

	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = (Serializable) session.getEntityPersister(this.entityName , object).getIdentifier(object, session);
		// An id equal to the string "null" is also treated as unset.
		if (id == null || "null".equals(id)) {
			IdPrefix idPrefix = object.getClass().getAnnotation(IdPrefix.class);
			// A missing annotation leaves the prefix empty.
			String prefix = idPrefix != null ? idPrefix.value().trim() : "";
			id = createId(prefix);
		}
		return id;
	}
	
	/**
	 * 
	 * Set panjang digit ekor dari ID.<br/>
	 * Default 4 digit, antara lain =<br/>
	 * 0000<br/>
	 * 0001<br/>
	 * 0002<br/>
	 * dst.<br/>
	 * 
	 * @param length
	 * panjang digit
	 */
	public static void setTailLength(int length) {
		// Zero or negative lengths are ignored, and the previous setting stays.
		if (length > 0) {
			tailLength = length;
			tailNumber = (int) Math.pow(TEN, tailLength);
		}
	}
	
	/**
	 * 
	 * Membuat ID
	 * 
	 * @param prefix
	 * Lead String
	 * @return
	 * ID
	 */
	public static String createId(String prefix) {
		OffsetDateTime odt = OffsetDateTime.now();
		// The offset is appended as total seconds; for example, +07:00 gives 25200.
		String content = odt.format(formatter) + "-" + odt.getOffset().getTotalSeconds();
		// With the default tail of 4, counter 12345 gives 2345, and counter 7 gives "0007" after
		// padding, so suffixes cycle from 0000 to 9999.
		long number = atomicLong.getAndIncrement() % tailNumber;
		String suffix = StringUtils.leftPad(number + "", tailLength, '0');
		return prefix + content + "-" + suffix;
	}

	/**
	 * 
	 * Membuat ID
	 * 
	 * @return
	 * ID
	 */
	public static String createId() {
		return createId("");
	}
	
}
