/*
 * An insertion-ordered map of parameter records keyed by string, adding a typed lookup of a
 * record's value by key on top of the LinkedHashMap constructors it passes through.
 */
package net.alsazo.springboot.sysparam.dto;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;

public class SysParamMapDto extends LinkedHashMap<String, SysParamDto> {
	
	private static final long serialVersionUID = -857511209768740611L;

	public SysParamMapDto() {
		super();
	}

	public SysParamMapDto(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	public SysParamMapDto(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public SysParamMapDto(int initialCapacity) {
		super(initialCapacity);
	}

	public SysParamMapDto(Map<String, SysParamDto> m) {
		super(m);
	}
	
	public <T> T getValue(Class<T> type, String paramCode, T defaultValue) {
		SysParamDto dto = get(paramCode);
		// The dto != null condition guards the first supplier, which dereferences dto, so a
		// missing key goes to the second supplier and yields defaultValue; a present record
		// converts its own value with the same default.
		return ObjectHelper.callOrElse(dto != null, () -> dto.getValue(type, defaultValue), () -> defaultValue);
	}
	
	public <T> T getValue(Class<T> type, String paramCode) {
		return getValue(type, paramCode, null);
	}
	
}
