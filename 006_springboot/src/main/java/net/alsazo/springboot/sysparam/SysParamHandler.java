/*
 * Declares lookups of system parameters by a system code and a parameter code, returning whole
 * entities, maps of them, values converted to a requested type, or raw bytes.
 */
package net.alsazo.springboot.sysparam;

import java.util.Map;

import net.alsazo.springboot.sysparam.entity.EntSysParam;

public interface SysParamHandler {
		
	public EntSysParam getSysParam(String sysCode, String paramCode);	
	public Map<String, EntSysParam> getSysParamMap(String sysCode);
	
	/**
	 * Varargs form that looks up several system codes in one call.
	 */
	public Map<String, Map<String, EntSysParam>> getSysParamMaps(String... sysCodes);
	
	public <T> T getValue(Class<T> type, String sysCode, String paramCode, T defaultValue);
	public <T> T getValue(Class<T> type, String sysCode, String paramCode);
	
	/**
	 * Reads from an already fetched map of parameters instead of a system code.
	 */
	public <T> T getValue(Class<T> type, Map<String, EntSysParam> param, String paramCode, T defaultValue);
	public <T> T getValue(Class<T> type, Map<String, EntSysParam> param, String paramCode);
	
	/**
	 * Binary counterpart of getValue, with an overload that takes a default.
	 */
	public byte[] getBytes(String sysCode, String paramCode, byte[] defaultValue);
	public byte[] getBytes(String sysCode, String paramCode);
	
}
