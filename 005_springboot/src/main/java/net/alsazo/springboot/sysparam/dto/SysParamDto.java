/*
 * Holds one parameter record identified by a system code and a parameter code, with a raw string
 * value that callers can read back as a requested type; each setter returns the instance so calls
 * can be chained.
 */
package net.alsazo.springboot.sysparam.dto;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.alsazo.springboot.annotation.CompareIgnore;
import net.alsazo.springboot.helper.StringHelper;

@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public class SysParamDto implements Serializable {

	private static final long serialVersionUID = -6448376722424712852L;
	
	String sysCode;
	String paramCode;
	@CompareIgnore
	String description;
	String value;
	@CompareIgnore
	byte[] bytes;
	
	public SysParamDto setSysCode(String sysCode) {
		this.sysCode = sysCode;
		return this;
	}
	
	public SysParamDto setParamCode(String paramCode) {
		this.paramCode = paramCode;
		return this;
	}
	
	public SysParamDto setDescription(String description) {
		this.description = description;
		return this;
	}
	
	public SysParamDto setValue(String value) {
		this.value = value;
		return this;
	}
	
	public SysParamDto setBytes(byte[] bytes) {
		this.bytes = bytes;
		return this;
	}
	
	/**
	 * Both the conversion of the stored string and the fallback to defaultValue are left to
	 * StringHelper.valueOf; the one-argument form below passes null as the default.
	 */
	public <T> T getValue(Class<T> type, T defaultValue) {
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public <T> T getValue(Class<T> type) {
		return getValue(type, null);
	}
	
}
