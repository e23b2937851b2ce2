/*
 * Holds one system parameter, identified by a system code and a parameter code, with a
 * description, a string value and a raw byte array. The two getValue overloads convert the stored
 * string through StringHelper.valueOf into the requested type, the first one passing a default
 * along as well.
 */
package net.alsazo.springboot.sysparam;

import java.io.Serializable;

import net.alsazo.springboot.helper.StringHelper;

public class SysParamDto implements Serializable {

	private static final long serialVersionUID = -4769562167509102767L;

	private String sysCode;
	private String paramCode;
	private String description;
	private String value;
	/**
	 * The setter stores and the getter returns this array reference as is, so holders of it share
	 * the same bytes.
	 */
	private byte[] bytes;
	
	public SysParamDto() {
		
	}
	
	/**
	 * Description, value and bytes stay null until their setters are called.
	 */
	public SysParamDto(String sysCode, String paramCode) {
		this.sysCode = sysCode;
		this.paramCode = paramCode;
	}
	
	/**
	 * The string is read at call time, so a later setValue changes what this returns.
	 */
	public <T> T getValue(Class<T> type, T defaultValue) {
		return StringHelper.valueOf(type, value, defaultValue);
	}

	public <T> T getValue(Class<T> type) {
		return StringHelper.valueOf(type, value);
	}
	
	// S E T T E R S
	// ---------------------------------------------------------------------------------
	public void setSysCode(String sysCode) {
		this.sysCode = sysCode;
	}

	public void setParamCode(String paramCode) {
		this.paramCode = paramCode;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	// G E T T E R S
	// ---------------------------------------------------------------------------------
	public String getSysCode() {
		return sysCode;
	}

	public String getParamCode() {
		return paramCode;
	}
	
	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public byte[] getBytes() {
		return bytes;
	}
	
}
