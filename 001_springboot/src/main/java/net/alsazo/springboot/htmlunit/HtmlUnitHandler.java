/*
 * Contract to build an HtmlUnit WebClient from an HtmlUnitConfig and browse requests with a
 * supplied or configured client.
 */
package net.alsazo.springboot.htmlunit;

import org.htmlunit.WebClient;

public interface HtmlUnitHandler {

	WebClient webClient(HtmlUnitConfig config);
	
	HtmlUnitResponse browse(WebClient webClient, HtmlUnitRequest request) throws Exception;
	
	HtmlUnitResponse browse(HtmlUnitConfig config, HtmlUnitRequest request, boolean closeAfter) throws Exception;
	
}
