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
 * Generator untuk String ID 
 * 
 */
public class StringIdGenerator implements IdentifierGenerator, StandardGenerator {

	private static final int LENGTH = 4;
	private static final int TEN = 10;
	
	public static final String NAME 	= "StringIdGenerator";
	public static final String STRATEGY = "net.alsazo.springboot.generator." + NAME;
	
	/**
	 * This gives 17 digits, from year down to millisecond.
	 */
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
	private static AtomicLong atomicLong = new AtomicLong();
	
	/**
	 * These are static, so one prefix and one suffix length are shared by every entity using this
	 * generator.
	 */
	private static String prefix = "";
	private static int suffixLength = LENGTH;
	private static int suffixNumber = (int) Math.pow(TEN, suffixLength);

	private String entityName;
	
	@Override
	public void configure(Type type, Properties params, ServiceRegistry serviceRegistry) throws MappingException {
		this.entityName	= params.getProperty(ENTITY_NAME);
	}

	@Override
	public Serializable generate(SharedSessionContractImplementor session, Object object) throws HibernateException {
		Serializable id = (Serializable) session.getEntityPersister(this.entityName , object).getIdentifier(object, session);
		// An identifier already set on the entity is kept. Null or the string "null" counts as
		// unset.
		if (id == null || "null".equals(id)) {
			id = createId();
		}
		return id;
	}
	
	/**
	 * 
	 * Set string default yang akan ditambahkan di depan ID.<br/>
	 * Setelah di-set, prefix ini akan mempengaruhi semua class yang menggunakan StringIdGenerator generator.
	 * 
	 * @param prefix 
	 * Prefix
	 */
	public static void setPrefix(String prefix) {
		// Null becomes empty, and surrounding whitespace is trimmed.
		StringIdGenerator.prefix = prefix != null ? prefix.trim() : "";
	}
	
	/**
	 * 
	 * Mendapatkan prefix default
	 * 
	 * @return
	 * Prefix
	 */
	public static String getPrefix() {
		return StringIdGenerator.prefix;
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
	public static void setSuffixLength(int length) {
		// Values that are not positive are ignored. For example, 6 sets the modulus to 1000000.
		if (length > 0) {
			StringIdGenerator.suffixLength = length;
			StringIdGenerator.suffixNumber = (int) Math.pow(TEN, suffixLength);
		}
	}
	
	/**
	 * 
	 * Membuat ID
	 * 
	 * @param prefix
	 * Prefix
	 * 
	 * @return
	 * ID
	 */
	public static String createId(String prefix) {
		// The prefix must not be null. Prefix "ORD" with counter 42 gives "ORD." plus 17 digits
		// plus ".0042". An empty prefix drops the leading dot.
		String content = LocalDateTime.now().format(formatter);
		// The counter is shared by all entities and wraps at suffixNumber, so suffixes repeat
		// after that many ids.
		long number = atomicLong.getAndIncrement() % suffixNumber;
		String suffix = StringUtils.leftPad(number + "", suffixLength, '0');
		return (prefix.isEmpty() ? "" : prefix + ".") + content + "." + suffix;
	}
	
	/**
	 * 
	 * Membuat ID
	 * 
	 * @return
	 * ID
	 */
	public static String createId() {
		return StringIdGenerator.createId(StringIdGenerator.prefix);
	}
	
}
