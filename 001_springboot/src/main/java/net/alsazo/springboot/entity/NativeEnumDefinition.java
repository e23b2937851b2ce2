/*
 * Builds lookup tables between an enum field's constants, their names and their ordinals, read
 * reflectively by calling values(), name() and ordinal() on the field's type. All four maps are
 * filled in one pass over values(), so each keeps the declaration order of the constants; a field
 * whose converter is not an enum converter gets null instead of a definition.
 */
package net.alsazo.springboot.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;

@Getter
final class NativeEnumDefinition {
	
	private Map<String, Integer> nameOrdinalMap;
	private Map<Integer, String> ordinalNameMap;
	private Map<Enum<?>, Integer> objectOrdinalMap;
	private Map<Enum<?>, String> objectNameMap;
	
	private NativeEnumDefinition() { }
	
	static NativeEnumDefinition of(FieldInfo info) {
		if (Converter.isEnum(info.getConverter())) {
			NativeEnumDefinition definition = new NativeEnumDefinition();
			definition.nameOrdinalMap = new LinkedHashMap<>();
			definition.ordinalNameMap = new LinkedHashMap<>();
			definition.objectOrdinalMap = new LinkedHashMap<>();
			definition.objectNameMap = new LinkedHashMap<>();
			try {
				// The static values() method is invoked with a null receiver; for constants A and
				// B this yields nameOrdinalMap {A=0, B=1} and ordinalNameMap {0=A, 1=B}.
				Enum<?>[] values = (Enum<?>[])info.getType().getMethod("values").invoke(null);
				for(Enum<?> value : values) {
					String name = (String)value.getClass().getMethod("name").invoke(value);
					Integer ordinal = (Integer)value.getClass().getMethod("ordinal").invoke(value);
					definition.nameOrdinalMap.put(name, ordinal);
					definition.ordinalNameMap.put(ordinal, name);
					definition.objectOrdinalMap.put(value, ordinal);
					definition.objectNameMap.put(value, name);
				}
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
			return definition;
		}
		return null;
	}
	
}
