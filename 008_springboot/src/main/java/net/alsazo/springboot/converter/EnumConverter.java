/*
 * Converts text to constants of one enum type by exact name, and reports a Hibernate type of
 * String or Integer depending on an EnumType passed as the second constructor argument.
 * newInstance builds a converter for a given type, filling a name-to-constant map by reflection
 * from the enum's values().
 */
package net.alsazo.springboot.converter;

import static net.alsazo.springboot.helper.ErrorHelper.exception;
import static net.alsazo.springboot.helper.ErrorHelper.throwNull;
import static net.alsazo.springboot.helper.ObjectHelper.isInstance;

import jakarta.persistence.EnumType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.entity.DataType;

import org.hibernate.type.Type;

final class EnumConverter extends Converter {
	
	private static final Type STRING_TYPE 	= DataType.String;
	private static final Type ORDINAL_TYPE 	= DataType.Integer;
		
	private Map<String, Enum<?>> names 			= new LinkedHashMap<>();
	private Type 				hibernateType;
		
	@SuppressWarnings({ "unused", "unchecked" })
	protected EnumConverter() {
		super();
	}
		
	private EnumConverter(Class<?> type, Object... args) {
		super(type, args);
		isEqual(Enum.class, type);
		EnumType enumType = null;
		// Only an EnumType in the second argument counts; any other argument, ORDINAL or no
		// argument at all selects the Integer type.
		if (args != null && args.length > 1 && isInstance(EnumType.class, args[1])) {
			enumType = (EnumType)args[1];
		}
		hibernateType = EnumType.STRING.equals(enumType) ? STRING_TYPE : ORDINAL_TYPE;
		names.clear();
		try {
			// values() is static, so invoke gets null as its target; names keeps declaration
			// order, for example RED before GREEN.
			Enum<?>[] values = (Enum<?>[])type.getMethod("values").invoke(null);
			for (Enum<?> value : values) {
				String name = (String)value.getClass().getMethod("name").invoke(value);
				names.put(name, value);
			}
		} catch (Exception e) {
			throw exception(e);
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object valueOf(Object value) {
		// A null value becomes the text "null" and is looked up as a name; the lookup is
		// case-sensitive, so "red" does not match RED and throws.
		String input = ("" + value);
		if (input.isEmpty()) return nullValue();
		Enum<?> eulav = names.get(input);
		throwNull(eulav, () -> exception("Invalid enum {}: {}", super.getType().getName(), input));
		return eulav;		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSupported(Class<?> type) {
		return Enum.class.isAssignableFrom(type);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Type getHibernateType() {
		return hibernateType;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object nullValue() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Converter newInstance(Class<?> type, Object... args) {
		return new EnumConverter(type, args);
	}
	
}
