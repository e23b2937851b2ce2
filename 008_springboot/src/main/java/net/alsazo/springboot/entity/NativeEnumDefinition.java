/*
 * Holds four lookup tables linking an enum type's constants, their names and their ordinals, built
 * once by reflection from a field's declared type. of returns null unless the field's converter is
 * an enum converter, so callers must check for null before using the getters.
 */
package net.alsazo.springboot.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;

final class NativeEnumDefinition {
	
	private Map<String, Integer> nameOrdinalMap;
	private Map<Integer, String> ordinalNameMap;
	private Map<Enum<?>, Integer> objectOrdinalMap;
	private Map<Enum<?>, String> objectNameMap;
	
	private NativeEnumDefinition() {
	}
	
	/**
	 * Calls the static values() reflectively, then name() and ordinal() on each constant;
	 * LinkedHashMap keeps declaration order, so for constants LOW and HIGH the name map is LOW=0,
	 * HIGH=1 and the ordinal map 0=LOW, 1=HIGH. Any reflective failure is rethrown through
	 * ErrorHelper.
	 */
	static NativeEnumDefinition of(FieldInfo info) {
		if (Converter.isEnum(info.getConverter())) {
			NativeEnumDefinition definition = new NativeEnumDefinition();
			
			definition.nameOrdinalMap = new LinkedHashMap<>();
			definition.ordinalNameMap = new LinkedHashMap<>();
			definition.objectOrdinalMap = new LinkedHashMap<>();
			definition.objectNameMap = new LinkedHashMap<>();
			try {
				Enum<?>[] values = (Enum[]) info.getType().getMethod("values").invoke(null);
				for (Enum<?> value : values) {
					String name = (String) value.getClass().getMethod("name").invoke(value);
					Integer ordinal = (Integer) value.getClass().getMethod("ordinal").invoke(value);
					definition.nameOrdinalMap.put(name, ordinal);
					definition.ordinalNameMap.put(ordinal, name);
					definition.objectOrdinalMap.put(value, ordinal);
					definition.objectNameMap.put(value, name);
				}
				return definition;
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return null;
	}

	/**
	 * The getters hand out the internal maps themselves, so a change made by one caller is seen by
	 * every other user.
	 */
	public Map<String, Integer> getNameOrdinalMap() {
		return nameOrdinalMap;
	}

	public Map<Integer, String> getOrdinalNameMap() {
		return ordinalNameMap;
	}

	public Map<Enum<?>, Integer> getObjectOrdinalMap() {
		return objectOrdinalMap;
	}

	public Map<Enum<?>, String> getObjectNameMap() {
		return objectNameMap;
	}

}
