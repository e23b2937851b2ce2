/*
 * Base of the per-type converters: of asks Helper for a fresh instance bound to a target class and
 * extra arguments. convert then sends each value through null handling, an exact-class shortcut
 * and the subclass's valueOf. Instances from the no-argument constructor have no target class and
 * serve as lookup prototypes.
 */
package net.alsazo.springboot.converter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.type.Type;

public abstract class Converter {
	
	static final DataMapper mapper = new DataMapperImpl();
	
	private final Class<?> type; 
	private final Object[] args;
	
	protected Converter() {
		this.type = null;
		this.args = new Object[0];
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
		// This tests exact class equality, not assignability. An Integer reaching an Integer
		// converter is returned as is, but any other class, even a subclass, goes to valueOf.
		if (value.getClass().equals(type)) {
			return value;
		}
		return valueOf(value);
	}
	
	public static Converter of(Class<?> type, Object... args) {
		return Helper.getConverter(type, args);
	}
	
	static void isEqual(Class<?> base, Class<?> type) {
		// Null on either side, or a type outside base's hierarchy, throws the FrameworkUtil
		// exception naming the rejected type.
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
