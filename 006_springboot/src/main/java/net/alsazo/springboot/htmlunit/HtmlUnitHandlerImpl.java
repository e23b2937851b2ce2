/*
 * Builds configured HtmlUnit WebClient instances from an HtmlUnitConfig and turns one
 * HtmlUnitRequest into an HtmlUnitResponse. webClient copies each option that is set onto the
 * client's WebClientOptions, and forces explicit defaults for several boolean flags. browse builds
 * a WebRequest, loads the page, runs the request's scripts on it, then update copies the raw body
 * and headers. The three-argument browse combines both steps and decides when the client is
 * closed. onInitMapper registers the config, request and response types with the default
 * DataMapper.
 */
package net.alsazo.springboot.htmlunit;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.HttpMethod;
import com.gargoylesoftware.htmlunit.NicelyResynchronizingAjaxController;
import com.gargoylesoftware.htmlunit.ProxyConfig;
import com.gargoylesoftware.htmlunit.ScriptResult;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebClientOptions;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.util.NameValuePair;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.htmlunit.HtmlUnitConfig.GeoLocation;
import net.alsazo.springboot.htmlunit.HtmlUnitConfig.Options;
import net.alsazo.springboot.htmlunit.HtmlUnitConfig.Proxy;
import net.alsazo.springboot.htmlunit.HtmlUnitConfig.SSLClient;
import net.alsazo.springboot.htmlunit.HtmlUnitConfig.SSLTrust;
import net.alsazo.springboot.htmlunit.HtmlUnitConfig.WebSocket;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.commons.io.IOUtils;

public class HtmlUnitHandlerImpl implements HtmlUnitHandler, InitMapper {

	// Config kosong sebagai default
	private final static HtmlUnitConfig emptyConfig = new HtmlUnitConfig();
	
	// Options kosong sebagai default
	private final static Options emptyOptions = new Options();
	
	/**
	 * Loads one fresh instance of each nested config type, then HtmlUnitConfig, HtmlUnitRequest
	 * and HtmlUnitResponse, into the framework's default DataMapper.
	 */
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new GeoLocation());
		InitMapper.loadObject(mapper, new Options());
		InitMapper.loadObject(mapper, new Proxy());
		InitMapper.loadObject(mapper, new SSLClient());
		InitMapper.loadObject(mapper, new SSLTrust());
		InitMapper.loadObject(mapper, new WebSocket());
		InitMapper.loadObject(mapper, new HtmlUnitConfig());
		InitMapper.loadObject(mapper, new HtmlUnitRequest());
		InitMapper.loadObject(mapper, new HtmlUnitResponse());
	}
	
	@Override
	public WebClient webClient(HtmlUnitConfig input) {
		// A null config is swapped for the shared empty one, so every getter below can still be
		// called, and a missing version becomes BEST_SUPPORTED.
		final HtmlUnitConfig config = ObjectHelper.useOrDefault(input, emptyConfig);
		final BrowserVersion  browserVersion = ObjectHelper.useOrDefault(config.getVersion(), BrowserVersion.BEST_SUPPORTED);
		// The browser version is fixed here at construction; every later step only changes options
		// on this client.
		final WebClient webClient = new WebClient(browserVersion);
		
		final WebClientOptions wcOptions = webClient.getOptions();
		final Options options = ObjectHelper.useOrDefault(config.getOptions(), emptyOptions);
		// Options that are null are skipped by runIf, so the client keeps its own value, unlike
		// the boolean flags below, which always receive an explicit default.
		ObjectHelper.runIf(
			options.getActiveXNative() != null, 
			() -> wcOptions.setActiveXNative(options.getActiveXNative())
		);
		ObjectHelper.runIf(
			options.getAppletEnabled() != null, 
			() -> wcOptions.setAppletEnabled(options.getAppletEnabled())
		);
		// Only a time value greater than zero is applied; a zero or missing time-to-live leaves
		// the client setting untouched.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(options.getConnectionTimeToLive()), 
			() -> wcOptions.setConnectionTimeToLive(options.getConnectionTimeToLive().toMillis())
		);
		// When null, CSS and image downloading default to off, while Do-Not-Track, JavaScript, the
		// popup blocker and redirects default to on.
		wcOptions.setCssEnabled(
			ObjectHelper.useOrDefault(
				options.getCssEnabled(), 
				Boolean.FALSE
			)
		);
		wcOptions.setDoNotTrackEnabled(
			ObjectHelper.useOrDefault(
				options.getDoNotTrackEnabled(), 
				Boolean.TRUE
			)
		);
		wcOptions.setDownloadImages(
			ObjectHelper.useOrDefault(
				options.getDownloadImages(), 
				Boolean.FALSE
			)
		);
	
		ObjectHelper.runIf(
			options.getGeoLocationEnabled() != null, 
			() -> wcOptions.setGeolocationEnabled(options.getGeoLocationEnabled())
		);
		
		ObjectHelper.runIf(
			options.getHistoryPageCacheLimit() != null, 
			() -> wcOptions.setHistoryPageCacheLimit(options.getHistoryPageCacheLimit())
		);
		
		ObjectHelper.runIf(
			options.getHistorySizeLimit() != null, 
			() -> wcOptions.setHistorySizeLimit(options.getHistorySizeLimit())
		);
		
		ObjectHelper.runIf(
			config.getHomePage() != null, 
			() -> wcOptions.setHomePage(config.getHomePage())
		);
		wcOptions.setJavaScriptEnabled(
				ObjectHelper.useOrDefault(
					options.getJavaScriptEnabled(), 
					Boolean.TRUE
				)
		);
		ObjectHelper.runIf(
			config.getLocalAddress() != null, 
			() -> wcOptions.setLocalAddress(config.getLocalAddress())
		);
		ObjectHelper.runIf(
			options.getMaxInMemory() != null, 
			() -> wcOptions.setMaxInMemory(options.getMaxInMemory())
		);
		wcOptions.setPopupBlockerEnabled(
			ObjectHelper.useOrDefault(
				options.getPopupBlockerEnabled(), 
				Boolean.TRUE
			)
		);
		wcOptions.setPrintContentOnFailingStatusCode(
			ObjectHelper.useOrDefault(
				options.getPrintContentOnFailingStatusCode(), 
				Boolean.FALSE
			)
		);
		// The proxy is applied only when proxyEnabled is exactly TRUE and a host is set; a null
		// flag counts as off. A null bypass set adds no bypass hosts.
		ObjectHelper.runIf(
			config.getProxy() != null && 
			config.getProxy().getHost() != null && 
			Boolean.TRUE.equals(config.getProxyEnabled()), 
			() -> {
				Proxy inprox = config.getProxy();
				ProxyConfig proxfg = new ProxyConfig();
				proxfg.setProxyAutoConfigUrl(inprox.getAutoConfigUrl());
				proxfg.setProxyHost(inprox.getHost());
				proxfg.setProxyPort(inprox.getPort());
				proxfg.setSocksProxy(inprox.getIsSocks());
				StringSet bypassHosts = inprox.getByPassHosts();
				if (bypassHosts != null) {
					for (String host : bypassHosts) {
						proxfg.addHostsToProxyBypass(host);
					}
				}
				wcOptions.setProxyConfig(proxfg);
			}
		);
		wcOptions.setRedirectEnabled(
			ObjectHelper.useOrDefault(
				options.getRedirectEnabled(), 
				Boolean.TRUE
			)
		);
		// Screen sizes must be positive: a height of 0 or -1 fails the check and the client keeps
		// its default height.
		ObjectHelper.runIf(
			options.getScreenHeight() != null && options.getScreenHeight() > 0,  
			() -> wcOptions.setScreenHeight(options.getScreenHeight())
		);
		ObjectHelper.runIf(
			options.getScreenWidth() != null && options.getScreenWidth() > 0,  
			() -> wcOptions.setScreenWidth(options.getScreenWidth())
		);
		
		ObjectHelper.runIf(
			options.getSslClient() != null,
			() -> {
				SSLClient sslClient = options.getSslClient();
				// A certificate stream takes precedence over a certificate URL, which is used only
				// when the stream is null. With neither set, no client certificate is configured,
				// but cipher suites and protocols are still applied.
				ObjectHelper.runOrElse(
					sslClient.getCertificateInputStream() != null,
					() -> {
						wcOptions.setSSLClientCertificate(
							sslClient.getCertificateInputStream(), 
							sslClient.getCertificatePassword(), 
							sslClient.getCertificateType()
						);
					},
					() -> ObjectHelper.runIf(
						sslClient.getCertificateURL() != null,
						() -> {
							wcOptions.setSSLClientCertificate(
								sslClient.getCertificateURL(), 
								sslClient.getCertificatePassword(), 
								sslClient.getCertificateType()
							);
						}
					)
				);
				ObjectHelper.runIf(
					sslClient.getCipherSuites() != null,
					() -> wcOptions.setSSLClientCipherSuites(sslClient.getCipherSuites())
				);
				ObjectHelper.runIf(
					sslClient.getProtocols() != null,
					() -> wcOptions.setSSLClientProtocols(sslClient.getProtocols())
				);
			}
		);
		ObjectHelper.runIf(
			options.getSslTrust() != null,
			() -> {
				SSLTrust sslTrust = options.getSslTrust();
				// The trust store is set whenever an SSLTrust object exists, and its URL, password
				// and type are passed as they are, even when null.
				wcOptions.setSSLTrustStore(
					sslTrust.getStoreUrl(),
					sslTrust.getStorePassword(),
					sslTrust.getStoreType()
				);
			}
		);
		ObjectHelper.runIf(
			options.getSslInsecureProtocol() != null,
			() -> wcOptions.setSSLInsecureProtocol(options.getSslInsecureProtocol())
		);
		wcOptions.setThrowExceptionOnFailingStatusCode(
			ObjectHelper.useOrDefault(
				options.getThrowExceptionOnFailingStatusCode(), 
				Boolean.FALSE
			)
		);
		wcOptions.setThrowExceptionOnScriptError(
			ObjectHelper.useOrDefault(
				options.getThrowExceptionOnScriptError(), 
				Boolean.FALSE
			)
		);
		// The timeout is converted to milliseconds and narrowed to the int that setTimeout takes.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(options.getTimeout()),
			() -> wcOptions.setTimeout(options.getTimeout().toMillis().intValue())
		);
		// Sertifikat tidak valid hanya diterima bila diaktifkan secara eksplisit
		wcOptions.setUseInsecureSSL(
			ObjectHelper.useOrDefault(
				options.getUseInsecureSSL(), 
				Boolean.FALSE
			)
		);
		// WebSocket limits are applied only when the WebSocket block is explicitly enabled, and
		// then each limit only when it is positive.
		ObjectHelper.runIf(
			options.getWebSocket() != null &&
			Boolean.TRUE.equals(options.getWebSocket().getEnabled()),
			() -> {
				WebSocket ws = options.getWebSocket();
				ObjectHelper.runIf(
					ws.getMaxBinaryMessageBufferSize() != null && ws.getMaxBinaryMessageBufferSize() > 0,
					() -> wcOptions.setWebSocketMaxBinaryMessageBufferSize(ws.getMaxBinaryMessageBufferSize())
				);
				ObjectHelper.runIf(
					ws.getMaxBinaryMessageSize() != null && ws.getMaxBinaryMessageSize() > 0,
					() -> wcOptions.setWebSocketMaxBinaryMessageSize(ws.getMaxBinaryMessageSize())
				);
				ObjectHelper.runIf(
					ws.getMaxTextMessageBufferSize() != null && ws.getMaxTextMessageBufferSize() > 0,
					() -> wcOptions.setWebSocketMaxTextMessageBufferSize(ws.getMaxTextMessageBufferSize())
				);
				ObjectHelper.runIf(
					ws.getMaxTextMessageSize() != null && ws.getMaxTextMessageSize() > 0,
					() -> wcOptions.setWebSocketMaxTextMessageSize(ws.getMaxTextMessageSize())
				);
			}
		);
		// NicelyResynchronizingAjaxController runs asynchronous XMLHttpRequest calls from the main
		// thread synchronously, so getPage returns with their results already applied.
		webClient.setAjaxController(new NicelyResynchronizingAjaxController());
		return webClient;
	}
	
	@Override
	public HtmlUnitResponse browse(WebClient webClient, HtmlUnitRequest request) throws Exception {

		HttpMethod httpMethod = ObjectHelper.useOrDefault(request.getMethod(), () -> HttpMethod.GET);
		URL url = FrameworkHelper.getURL(request.getUrl());
		WebRequest webRequest = new WebRequest(url, httpMethod);
		
		ObjectHelper.runIf(
			request.getBody() != null, 
			() -> webRequest.setRequestBody(request.getBody())
		);
		// A null or empty header map adds nothing; otherwise each entry is added as an additional
		// request header.
		StringMap headers = request.getHeaders();
		ObjectHelper.runIf(
			headers != null && !headers.isEmpty(),
			() -> {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					webRequest.setAdditionalHeader(entry.getKey(), entry.getValue());
				}						
			}
		);
				
		StringMap parameters = request.getParameters();
		ObjectHelper.runIf(
			parameters != null && !parameters.isEmpty(),
			() -> {
				// Parameters are turned into one NameValuePair list in the map's iteration order,
				// and that list is set on the request as a whole.
				List<NameValuePair> lparams = new ArrayList<NameValuePair>();
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					lparams.add(new NameValuePair(entry.getKey(), entry.getValue()));
				}
				webRequest.setRequestParameters(lparams);
			}
		);
		// getPage is generic, so a response that HtmlUnit does not load as an HtmlPage fails here
		// with a ClassCastException.
		HtmlPage page = webClient.getPage(webRequest);
		
		HtmlUnitResponse response = new HtmlUnitResponse();
		response.setRequest(request);
		response.setPage(page);
		
		// Scripts run on the same loaded page in the map's iteration order, so a later script sees
		// DOM changes made by an earlier one. A null ScriptResult or a null result is stored as an
		// empty string under the script's key.
		StringMap scripts = request.getScripts();
		ObjectHelper.runIf(
			scripts != null && !scripts.isEmpty(),
			() -> {
				StringMap mscripts = new StringMap();
				for (Map.Entry<String, String> entry : scripts.entrySet()) {
					ScriptResult sresult = page.executeJavaScript(entry.getValue());
					Object oresult = sresult != null ? sresult.getJavaScriptResult() : null;
					mscripts.put(entry.getKey(), (oresult == null ? "" : oresult.toString()));
				}
				response.setScripts(mscripts);
			}
		);
		// update reads the page's WebResponse, so the body holds the bytes as received, not the
		// DOM after the scripts ran.
		update(response, page);		
		return response;
	}

	/**
	 * On any failure an open client is closed before the exception is rethrown: by catch when
	 * autoClose is false, by finally when it is true. On success it is closed only with autoClose;
	 * otherwise it stays open behind the returned page.
	 */
	@Override
	public HtmlUnitResponse browse(HtmlUnitConfig config, HtmlUnitRequest request, boolean autoClose) throws Exception {
		WebClient webClient = null;
		try {
			webClient = webClient(config);
			return browse(webClient, request);
		} catch (Exception e) {
			if (!autoClose && webClient != null) {
				webClient.close();
			}
			throw e;
		} finally {
			if (autoClose && webClient != null) {
				webClient.close();
			}
		}
	}
	
	// Private Method
	private void update(HtmlUnitResponse response, HtmlPage page) {
		// The whole content stream is read into memory and closed by try-with-resources. A read
		// failure is thrown as the exception that ErrorHelper.exception returns, so the headers
		// are then not copied.
		WebResponse webResponse = page.getWebResponse();
		try (InputStream content = webResponse.getContentAsStream()) {
			byte[] body = IOUtils.toByteArray(content);
			response.setBody(body);	
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
		// Headers with null values are skipped, and a repeated header name keeps only its last
		// value. With no headers at all, the response's header map stays null rather than empty.
		List<NameValuePair> rheaders = webResponse.getResponseHeaders();
		ObjectHelper.runIf(
			rheaders != null && !rheaders.isEmpty(), 
			() -> {
				response.setHeaders(new StringMap());
				for (NameValuePair nvp : rheaders) {
					if (nvp.getValue() != null) {
						response.getHeaders().put(nvp.getName(), nvp.getValue());
					}
				}
			}
		);
	}
	
}
