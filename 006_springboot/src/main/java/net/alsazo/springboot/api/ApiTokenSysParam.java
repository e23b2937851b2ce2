/*
 * Read and write access to API tokens kept as system parameters, keyed by API name.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.object.StringSet;

public interface ApiTokenSysParam {

	StringSet getSysParamApiNames();
	String getSysParamApiToken(String apiName);
	void updateSysParamApiToken(String apiName, String apiToken);
	
}
