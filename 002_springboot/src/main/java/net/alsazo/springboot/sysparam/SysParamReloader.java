package net.alsazo.springboot.sysparam;

/**
 * A SysParamHandler that can reload the parameters of the given system codes from their source.
 */
public interface SysParamReloader {

	public void reloadSysCodes(String... sysCodes);

}
