/*
 * Converts text to constants of one enum class: the constructor reads every constant's name by
 * reflection into an ordered map, and valueOf looks input up by exact name. The EnumType in the
 * second argument decides whether getHibernateType reports a varchar or an integer mapping. Helper
 * keeps the no-argument instance to test isSupported.
 */
package net.alsazo.springboot.converter;

import jakarta.persistence.EnumType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.IntegerJavaType;
import org.hibernate.type.descriptor.java.StringJavaType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;
import org.springframework.util.Assert;

final class EnumConverter extends Converter {

	private static final BasicType<String> STRING_TYPE; 
	private static final BasicType<Integer> ORDINAL_TYPE; 
	static {
		STRING_TYPE = new BasicTypeImpl<String>(StringJavaType.INSTANCE, VarcharJdbcType.INSTANCE);
		ORDINAL_TYPE = new BasicTypeImpl<Integer>(IntegerJavaType.INSTANCE, IntegerJdbcType.INSTANCE);
	}
	
	private Map<String, Enum<?>> names = new LinkedHashMap<>();
	private Type hibernateType;
	
	protected EnumConverter() {
		// prototype used by Helper for lookup
	}
	
	private EnumConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Enum.class, type);
		EnumType enumType = null;
		// The EnumType sits at index 1, whereas the date converters read their pattern from index
		// 0. STRING gives the varchar type, while ORDINAL, a missing argument or anything else
		// gives the integer type.
		if (args != null && args.length > 1 && args[1] instanceof EnumType) {
			enumType = (EnumType)args[1];
		}
		hibernateType = EnumType.STRING.equals(enumType) ? STRING_TYPE : ORDINAL_TYPE;
		names.clear();
		try {
			Enum<?>[] values = (Enum<?>[])type.getMethod("values").invoke(null);
			for (Enum<?> value : values) {
				String name = (String)value.getClass().getMethod("name").invoke(value);
				names.put(name, value);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
	}

	@Override
	protected Object valueOf(Object value) {
		String input = value + "";
		if (input.isEmpty()) {
			return nullValue();
		}
		// Matching is exact and untrimmed. For an enum with constants RED and GREEN, "RED" gives
		// RED, while "red" or " RED" fail the Spring Assert with an IllegalArgumentException
		// naming the enum class.
		Enum<?> constant = names.get(input);
		Assert.notNull(constant, "Invalid enum " + super.getType().getName() + ": " + input);
		return constant;
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Enum.class.isAssignableFrom(type);
	}
	
	@Override
	public Type getHibernateType() {
		return hibernateType;
	}

	@Override
	protected Object nullValue() {
		return null;
	}

	@Override
	protected Converter newInstance(Class<?> type, Object... args) {
		return new EnumConverter(type, args);
	}

}
