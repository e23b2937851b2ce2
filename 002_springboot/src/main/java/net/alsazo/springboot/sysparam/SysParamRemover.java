package net.alsazo.springboot.sysparam;

/**
 * A SysParamHandler that can drop one parameter from its store.
 */
public interface SysParamRemover {

	public void removeSysParam(String sysCode, String paramCode);

}
