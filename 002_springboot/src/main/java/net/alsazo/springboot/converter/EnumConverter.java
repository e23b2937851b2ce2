/*
 * Resolves enum constants by name for a given enum class, and reports which Hibernate type should
 * store them. The private constructor reads every constant through reflection into a
 * name-to-constant map and picks the column type from an optional EnumType. The no-argument
 * instance has no type and an empty map; newInstance builds the typed converters.
 */
package net.alsazo.springboot.converter;

import jakarta.persistence.EnumType;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.entity.DataType;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.hibernate.type.Type;

final class EnumConverter extends Converter {

	private static final Type STRING_TYPE 	= DataType.String;
	private static final Type ORDINAL_TYPE	= DataType.Integer;
		
	private Map<String, Enum<?>> names;
	private Type hibernateType;
	
	protected EnumConverter() {
		this.names = new LinkedHashMap<>();
	}
	
	@SuppressWarnings("unchecked")
	private EnumConverter(Class<?> type, Object... args) {
		super(type, args);
		
		isEqual(Enum.class, type);
		EnumType enumType = null;
		// Only args[1] is read here. An absent, null or non-EnumType second argument, or
		// EnumType.ORDINAL, selects the Integer type; only EnumType.STRING selects String.
		if (args != null && args.length > 1 && ObjectHelper.isInstance(EnumType.class, args[1])) {
			enumType = (EnumType) args[1];
		}
		
		this.hibernateType = EnumType.STRING.equals(enumType) ? STRING_TYPE : ORDINAL_TYPE;
		
		this.names = new LinkedHashMap<>();
		try {			
			@SuppressWarnings("rawtypes")
			Enum[] values = (Enum[]) type.getMethod("values").invoke(null);
			for (Enum<?> value : values) {
				String name = (String) value.getClass().getMethod("name").invoke(value);
				this.names.put(name, value);
			}
		} 
		catch (Exception e) {
			throw ErrorHelper.exception(e); 
		}		
	}
	
	@Override
	public Type getHibernateType() {
		return hibernateType;
	}
	
	@Override
	protected Object valueOf(Object value) {
		// Lookup is by the string form of the input. For example, "ACTIVE" maps to the constant
		// named ACTIVE, and "" yields null. Any other unknown text throws with the enum class name
		// and the input.
		String input = "" + value;
		if (input.isEmpty()) {
			return nullValue();
		}
		Enum<?> result = names.get(input);
		ErrorHelper.throwNull(result, () -> StringHelper.format("Invalid enum {}: {}", getType().getName(), input));
		return result;
	}

	@Override
	protected boolean isSupported(Class<?> type) {
		return Enum.class.isAssignableFrom(type);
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
