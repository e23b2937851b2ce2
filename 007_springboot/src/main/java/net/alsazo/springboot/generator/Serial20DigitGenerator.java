/*
 * Hibernate identifier generator that keeps an entity's existing id. Otherwise it returns a
 * 20-digit string: 17 digits from the local date-time pattern plus a 3-digit rolling counter. The
 * counter is static and shared by every instance.
 */
package net.alsazo.springboot.generator;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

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
 * Generator untuk Number ID 
 * 
 * <br/><br/>
 * Format = ddHHyyyyssmmSSSMM<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;dd: day<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;HH: hour in 24 format<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;yyyy: year<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;ss: second<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;mm: minute<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;SSS: milisecond<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;MM: month<br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;tail number (3 digit)<br/>
 * <br/>
 */
public class Serial20DigitGenerator implements IdentifierGenerator, StandardGenerator {
	
	private static final int THOUSAND = 1000;
	private static final int THREE = 3;
	
	public static final String NAME 	= "Serial20DigitGenerator";
	public static final String STRATEGY = "net.alsazo.springboot.generator." + NAME;
	
	/**
	 * The pattern yields 2+2+4+2+2+3+2 = 17 digits: day, hour, year, second, minute, millisecond
	 * and month.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ddHHyyyyssmmSSSMM");
	private static AtomicLong atomicLong = new AtomicLong();

	private String entityName;
	
	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		// generate uses this entity name to find the persister that reads the current id.
		this.entityName	= params.getProperty(ENTITY_NAME);
	}

	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = (Serializable) session.getEntityPersister(this.entityName , object).getIdentifier(object, session);
		// Only a null id or the string "null" triggers a new serial; any other existing id is
		// returned as it is.
		if (id == null || "null".equals(id)) {
			id = createSerial();
		}
		return id;
	}

	/**
	 * 
	 * Membuat ID
	 * 
	 * @return
	 * ID
	 */
	public static String createSerial() {
		String prefix = LocalDateTime.now().format(formatter);
		// The counter wraps modulo 1000 and is left-padded to three digits; for example, counter
		// 1042 gives 42 and then "042".
		long number = atomicLong.getAndIncrement() % THOUSAND;
		String suffix = StringUtils.leftPad(number + "", THREE, '0');
		// No separator is used, so the 17-digit time part and the 3-digit suffix join into 20
		// digits.
		return prefix + suffix;
	}
	
}
