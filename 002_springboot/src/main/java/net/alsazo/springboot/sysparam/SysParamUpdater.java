package net.alsazo.springboot.sysparam;

import net.alsazo.springboot.sysparam.dto.SysParamDto;

/**
 * A SysParamHandler that can write a parameter back to its source.
 */
public interface SysParamUpdater {

	public void updateSysParam(SysParamDto sysParamDto);

}
