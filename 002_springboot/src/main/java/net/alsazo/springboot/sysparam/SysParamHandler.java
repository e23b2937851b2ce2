/*
 * Reads system parameters by system code and parameter code: one entry, a system's whole map, or
 * one value converted to a type.
 */
package net.alsazo.springboot.sysparam;

import net.alsazo.springboot.sysparam.dto.SysParamDto;
import net.alsazo.springboot.sysparam.dto.SysParamMapDto;

public interface SysParamHandler {

	public SysParamDto getSysParam(String sysCode, String paramCode);

	public SysParamMapDto getSysParamMap(String sysCode);

	public <T> T getValue(Class<T> type, String sysCode, String paramCode);

}
