/*
 * Base of the converters: each subclass turns input values into one Java type and names the
 * Hibernate Type that goes with it. Callers get an instance from of, which hands the type and
 * extra arguments to Helper, and then call convert. Convert sends null to nullValue, returns a
 * value of exactly the target class unchanged, and passes anything else to the subclass's valueOf.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.type.Type;

public abstract class Converter {

	/**
	 * One DataMapper instance is shared by every subclass; ByteArrayConverter uses it to build
	 * arrays.
	 */
	protected static final DataMapper mapper = new DataMapperImpl();
	
	private final Class<?> type;
	private final Object[] args;
	
	/**
	 * This leaves type null, so convert never takes the pass-through branch for such an instance.
	 */
	protected Converter() {
		this.type = null;
		this.args = new Object[] {};
	}
	
	protected Converter(Class<?> type, Object... args) {
		this.type = type;
		this.args = args;
	}
	
	public Class<?> getType() {
		return type;
	}
	
	protected Object[] getArgs() {
		return args;
	}
	
	public abstract Type getHibernateType();
	
	protected abstract Object valueOf(Object value);
	
	protected abstract boolean isSupported(Class<?> type);
	
	protected abstract Object nullValue();
	
	protected abstract Converter newInstance(Class<?> type, Object... args);
	
	public Object convert(Object value) {
		if (value == null) {
			return nullValue();
		}
		// The match is on the exact class, so a subclass instance, such as a Timestamp given to a
		// Date converter, still goes through valueOf.
		if (value.getClass().equals(type)) {
			return value;
		}
		return valueOf(value);
	}
	
	public static Converter of(Class<?> type, Object ...args) {
		return Helper.getConverter(type, args);
	}
	
	/**
	 * This throws unless both classes are non-null and type is base or a subtype of it. For
	 * example, base Enum with an enum class passes, but base Double with Integer fails.
	 */
	protected static void isEqual(Class<?> base, Class<?> type) {
		boolean equal = base != null && type != null && base.isAssignableFrom(type);
		if (!equal) {
			throw FrameworkUtil.exception("Unsupported converter for type: " + type);
		}
	}
	
	public static boolean isEntity(Converter converter) {
		return converter instanceof EntityConverter;
	}
	
	public static boolean isCollection(Converter converter) {
		return converter instanceof CollectionConverter;
	}
	
	public static boolean isByteArray(Converter converter) {
		return converter instanceof PrimitiveByteArrayConverter || converter instanceof ByteArrayConverter;
	}
	
	public static boolean isEnum(Converter converter) {
		return converter instanceof EnumConverter;
	}
	
}
