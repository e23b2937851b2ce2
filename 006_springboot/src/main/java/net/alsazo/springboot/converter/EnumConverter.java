/*
 * Maps text to the constants of one enum class by exact name. The constructor reads every constant
 * by reflection into a name-to-constant map kept in declaration order. It also picks StringType or
 * IntegerType from an EnumType argument, and valueOf then looks names up in that map.
 */
package net.alsazo.springboot.converter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EnumType;

import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.type.IntegerType;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.util.Assert;

final class EnumConverter extends Converter {

	private Map<String, Enum<?>> names = new LinkedHashMap<>();
	private Type hibernateType;
	
	protected EnumConverter() {
		
	}
	
	public EnumConverter(Class<?> type, Object ...args) {
		// Only the type is passed up, so getArgs returns an empty array; the second argument is
		// read below instead.
		super(type);
		isEqual(Enum.class, type);
		EnumType enumType = null;
		if (args != null && args.length > 1 && args[1] instanceof EnumType) {
			enumType = (EnumType)args[1];
		}
		// Only EnumType.STRING gives StringType. ORDINAL, a missing argument, or anything else in
		// position 1 gives IntegerType.
		this.hibernateType = EnumType.STRING.equals(enumType) ? StringType.INSTANCE : IntegerType.INSTANCE;
		names.clear();
		try {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Enum<?>[] values = (Enum[])type.getMethod("values").invoke(null);
			for (Enum<?> value: values) {
				String name = (String)value.getClass().getMethod("name").invoke(value);
				names.put(name, value);
			}
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
	}
	
	@Override
	protected Object valueOf(Object value) {
		// The lookup is case-sensitive, untrimmed and by name only, never by ordinal. With
		// constants RED and GREEN, "GREEN" matches, but "green", " GREEN" and "1" each fail the
		// assertion with IllegalArgumentException.
		String input = (value + "");
		if (input.isEmpty()) {
			return nullValue();
		}
		Enum<?> result = names.get(input);
		Assert.notNull(result, "Invalid enum " + super.getType().getName() + ": " + input);
		return result;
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
	protected Converter newInstance(Class<?> type, Object ...args) {
		return new EnumConverter(type, args);
	}
	
}
