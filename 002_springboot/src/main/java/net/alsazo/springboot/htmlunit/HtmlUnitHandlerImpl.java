/*
 * Builds headless HtmlUnit browser sessions and runs requests through them. webClient turns an
 * HtmlUnitConfig into a freshly configured WebClient. The two-argument browse sends one
 * HtmlUnitRequest through a given client, runs any requested scripts on the loaded page and fills
 * an HtmlUnitResponse through update. The three-argument browse chains the two and decides whether
 * the client is closed afterwards. onInitMapper registers the request, response and config types
 * with the default data mapper; the static defaults are shared by every call and are only read
 * here.
 */
package net.alsazo.springboot.htmlunit;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.htmlunit.BrowserVersion;
import org.htmlunit.HttpMethod;
import org.htmlunit.NicelyResynchronizingAjaxController;
import org.htmlunit.ProxyConfig;
import org.htmlunit.ScriptResult;
import org.htmlunit.WebClient;
import org.htmlunit.WebClientOptions;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;

public class HtmlUnitHandlerImpl implements HtmlUnitHandler, InitMapper {
	
	/**
	 * Fallbacks used when the caller passes no config or no options, so the getters below can be
	 * called without null checks. Every call shares them, so changing them would change every
	 * client built without explicit settings.
	 */
	private final static HtmlUnitConfig emptyConfig = new HtmlUnitConfig();
	private final static HtmlUnitConfig.Options emptyOptions = new HtmlUnitConfig.Options();
	
	/**
	 * Registers each config type with the default mapper, the nested config types ahead of
	 * HtmlUnitConfig that holds them, then the request and response types.
	 */
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		
		InitMapper.loadObject(mapper, new HtmlUnitConfig.GeoLocation());
		InitMapper.loadObject(mapper, new HtmlUnitConfig.Options());
		InitMapper.loadObject(mapper, new HtmlUnitConfig.Proxy());
		InitMapper.loadObject(mapper, new HtmlUnitConfig.SSLClient());
		InitMapper.loadObject(mapper, new HtmlUnitConfig.SSLTrust());
		InitMapper.loadObject(mapper, new HtmlUnitConfig.WebSocket());
		
		InitMapper.loadObject(mapper, new HtmlUnitConfig());
		InitMapper.loadObject(mapper, new HtmlUnitRequest());
		InitMapper.loadObject(mapper, new HtmlUnitResponse());
	}
	
	/**
	 * Each call creates a new WebClient, which the caller then owns and must close. The boolean
	 * flags set through useOrDefault are always written, with the fallback shown at each call: CSS
	 * off, Do-Not-Track on, images off, JavaScript on, popup blocker on, redirects on, and the
	 * failure and insecure-SSL flags off. Every other setting is written only when present,
	 * leaving HtmlUnit's own value otherwise.
	 */
	@Override
	public WebClient webClient(HtmlUnitConfig input) {
		HtmlUnitConfig config = ObjectHelper.useOrDefault(input, emptyConfig);
		
		// A null version falls back to HtmlUnit's BEST_SUPPORTED browser profile.
		BrowserVersion browserVersion = ObjectHelper.useOrDefault(config.getVersion(), BrowserVersion.BEST_SUPPORTED);
		WebClient webClient = new WebClient(browserVersion);
		WebClientOptions wcOptions = webClient.getOptions();
		
		/* Option */
		HtmlUnitConfig.Options options = ObjectHelper.useOrDefault(config.getOptions(), emptyOptions);
		
		// ConnectionTimeToLive
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(options.getConnectionTimeToLive()), () -> {
			// Only a duration greater than zero is applied; zero, negative or null keeps the
			// library value.
			wcOptions.setConnectionTimeToLive(options.getConnectionTimeToLive().toMillis());
		});
		
		// CssEnabled
		wcOptions.setCssEnabled(
			ObjectHelper.useOrDefault(options.getCssEnabled(), Boolean.FALSE)
		);
		
		// DoNotTrackEnabled
		wcOptions.setDoNotTrackEnabled(
			ObjectHelper.useOrDefault(options.getDoNotTrackEnabled(), Boolean.TRUE)
		);
		
		// DownloadImages
		wcOptions.setDownloadImages(
			ObjectHelper.useOrDefault(options.getDownloadImages(), Boolean.FALSE)
		);
		
		// FetchPolyfillEnabled
		ObjectHelper.runIf(options.getFetchPolyfillEnabled() != null, () -> {
			wcOptions.setFetchPolyfillEnabled(options.getFetchPolyfillEnabled());
		});
		
		// FileProtocolForXMLHttpRequestsAllowed
		ObjectHelper.runIf(options.getFileProtocolForXMLHttpRequestsAllowed() != null, () -> {
			wcOptions.setFileProtocolForXMLHttpRequestsAllowed(options.getFileProtocolForXMLHttpRequestsAllowed());
		});
		
		// GeoLocationEnabled
		ObjectHelper.runIf(options.getGeoLocationEnabled() != null, () -> {
			wcOptions.setGeolocationEnabled(options.getGeoLocationEnabled());
		});
		
		// GeoLocation
		ObjectHelper.runIf(options.getGeoLocation() != null, () -> {
			HtmlUnitConfig.GeoLocation geoloc = options.getGeoLocation();
			// The seven values are passed by position, so their order must match the Geolocation
			// constructor: latitude, longitude, accuracy, altitude, altitude accuracy, heading,
			// speed.
			wcOptions.setGeolocation(
				new WebClientOptions.Geolocation(
					geoloc.getLatitude(), 
					geoloc.getLongitude(), 
					geoloc.getAccuracy(), 
					geoloc.getAltitude(), 
					geoloc.getAltitudeAccuracy(), 
					geoloc.getHeading(), 
					geoloc.getSpeed()
				)
			);
		});
		
		// HistoryPageCacheLimit
		ObjectHelper.runIf(options.getHistoryPageCacheLimit() != null, () -> {
			wcOptions.setHistoryPageCacheLimit(options.getHistoryPageCacheLimit());
		});
		
		// HistorySizeLimit
		ObjectHelper.runIf(options.getHistorySizeLimit() != null, () -> {
			wcOptions.setHistorySizeLimit(options.getHistorySizeLimit());
		});
		
		// HomePage
		ObjectHelper.runIf(config.getHomePage() != null, () -> {
			// Home page and local address are read from the top-level config, not from the options
			// block.
			wcOptions.setHomePage(config.getHomePage());
		});
		
		// JavaScriptEnabled
		wcOptions.setJavaScriptEnabled(
			ObjectHelper.useOrDefault(options.getJavaScriptEnabled(), Boolean.TRUE)
		);
		
		// LocalAddress
		ObjectHelper.runIf(config.getLocalAddress() != null, () -> {
			wcOptions.setLocalAddress(config.getLocalAddress());
		});
		
		// MaxInMemory
		ObjectHelper.runIf(options.getMaxInMemory() != null, () -> {
			wcOptions.setMaxInMemory(options.getMaxInMemory());
		});
		
		// PopupBlockerEnabled
		wcOptions.setPopupBlockerEnabled(
			ObjectHelper.useOrDefault(options.getPopupBlockerEnabled(), Boolean.TRUE)
		);
		
		// PrintContentOnFailingStatusCode
		wcOptions.setPrintContentOnFailingStatusCode(
			ObjectHelper.useOrDefault(options.getPrintContentOnFailingStatusCode(), Boolean.FALSE)
		);
		
		// Proxy
		ObjectHelper.runIf(config.getProxy() != null && Boolean.TRUE.equals(config.getProxyEnabled()), () -> {
			// Reached only when a proxy is given and proxyEnabled is exactly TRUE; a null flag
			// counts as disabled. A null isSocks is treated as false. A null bypass set becomes an
			// empty set, so the loop adds nothing.
			HtmlUnitConfig.Proxy proxy = config.getProxy();
			ProxyConfig proxyConfig = new ProxyConfig(
				proxy.getHost(),
				proxy.getPort(),
				proxy.getScheme(),
				Boolean.TRUE.equals(proxy.getIsSocks())
			);
			proxyConfig.setProxyAutoConfigUrl(proxy.getAutoConfigUrl());
			StringSet byPassHosts = ObjectHelper.useOrDefault(proxy.getByPassHosts(), StringSet::empty);
			for (String byPassHost : byPassHosts) {
				proxyConfig.addHostsToProxyBypass(byPassHost);
			}
			wcOptions.setProxyConfig(proxyConfig);
		});
		
		// RedirectEnabled
		wcOptions.setRedirectEnabled(
			ObjectHelper.useOrDefault(options.getRedirectEnabled(), Boolean.TRUE)
		);
		
		// Screen
		ObjectHelper.runIf(options.getScreenHeight() != null && options.getScreenHeight() > 0, () -> {
			// Screen height and width are each applied only when greater than zero.
			wcOptions.setScreenHeight(options.getScreenHeight());
		});
		ObjectHelper.runIf(options.getScreenWidth() != null && options.getScreenWidth() > 0, () -> {
			wcOptions.setScreenWidth(options.getScreenWidth());
		});
		
		// SSLClient
		ObjectHelper.runIf(options.getSslClient() != null, () -> {
			HtmlUnitConfig.SSLClient sslClient = options.getSslClient();
			// The client certificate source is picked in priority order: key store, then input
			// stream, then URL, and only the first non-null one is used. On the key store path the
			// password is converted with toCharArray, so a null password throws a
			// NullPointerException there.
			ObjectHelper.runOrElse(sslClient.getCertificateKeyStore() != null, 
				() -> {
					wcOptions.setSSLClientCertificateKeyStore(
						sslClient.getCertificateKeyStore(), 
						sslClient.getCertificatePassword().toCharArray()
					);
				}, 
				() -> {
					ObjectHelper.skip();
					ObjectHelper.runOrElse(sslClient.getCertificateInputStream() != null, 
						() -> {
							wcOptions.setSSLClientCertificateKeyStore(
								sslClient.getCertificateInputStream(), 
								sslClient.getCertificatePassword(), 
								sslClient.getCertificateType()
							);
						}, 
						() -> {
							ObjectHelper.skip();
							ObjectHelper.runIf(sslClient.getCertificateURL() != null, () -> {
								wcOptions.setSSLClientCertificateKeyStore(
									sslClient.getCertificateURL(), 
									sslClient.getCertificatePassword(), 
									sslClient.getCertificateType()
								);
							});
						}
					);
				}
			);
			// Cipher suites and protocols are applied independently of which certificate source
			// was chosen, or whether any was.
			ObjectHelper.runIf(sslClient.getCipherSuites() != null, () -> {
				wcOptions.setSSLClientCipherSuites(sslClient.getCipherSuites());
			});
			ObjectHelper.runIf(sslClient.getProtocols() != null, () -> {
				wcOptions.setSSLClientProtocols(sslClient.getProtocols());
			});
		});
		
		// SSLTrustStore
		ObjectHelper.runIf(options.getSslTrust() != null, () -> {
			HtmlUnitConfig.SSLTrust sslTrust = options.getSslTrust();
			// Whenever an SSLTrust block exists, its URL, password and type are passed through as
			// given, without null checks.
			wcOptions.setSSLTrustStore(
				sslTrust.getStoreUrl(), 
				sslTrust.getStorePassword(), 
				sslTrust.getStoreType()
			);
		});
		
		// SSLContext
		ObjectHelper.runIf(options.getSslContext() != null, () -> {
			wcOptions.setSSLContext(options.getSslContext());
		});
		
		// SSLInsecureProtocol
		ObjectHelper.runIf(options.getSslInsecureProtocol() != null, () -> {
			wcOptions.setSSLInsecureProtocol(options.getSslInsecureProtocol());
		});
		
		// TempFileDirectory
		ObjectHelper.callIf(config.getTempFileDirectory() != null && config.getTempFileDirectory().isDirectory(), () -> {
			// Applied only when the path exists and is a directory; the null returned to callIf is
			// discarded.
			wcOptions.setTempFileDirectory(config.getTempFileDirectory());
			return null;
		});
		
		// ThrowExceptionOnFailingStatusCode
		wcOptions.setThrowExceptionOnFailingStatusCode(
			ObjectHelper.useOrDefault(options.getThrowExceptionOnFailingStatusCode(), Boolean.FALSE)
		);
		
		// ThrowExceptionOnScriptError
		wcOptions.setThrowExceptionOnScriptError(
			ObjectHelper.useOrDefault(options.getThrowExceptionOnScriptError(), Boolean.FALSE)
		);
		
		// Timeout
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(options.getTimeout()), () -> {
			// intValue narrows the millisecond count to int, so a timeout above Integer.MAX_VALUE
			// milliseconds (about 24.8 days) would wrap.
			wcOptions.setTimeout(options.getTimeout().toMillis().intValue());
		});
		
		// UseInsecureSSL
		wcOptions.setUseInsecureSSL(
			ObjectHelper.useOrDefault(options.getUseInsecureSSL(), Boolean.FALSE)
		);
		
		// WebSocket
		ObjectHelper.runIf(options.getWebSocket() != null && Boolean.TRUE.equals(options.getWebSocket().getEnabled()), () -> {
			// WebSocket limits are set only when the block's enabled flag is exactly TRUE, and
			// each limit only when it is greater than zero.
			HtmlUnitConfig.WebSocket ws = options.getWebSocket();
			ObjectHelper.runIf(ws.getMaxBinaryMessageBufferSize() != null && ws.getMaxBinaryMessageBufferSize() > 0, () -> {
				wcOptions.setWebSocketMaxBinaryMessageBufferSize(ws.getMaxBinaryMessageBufferSize());
			});
			ObjectHelper.runIf(ws.getMaxBinaryMessageSize() != null && ws.getMaxBinaryMessageSize() > 0, () -> {
				wcOptions.setWebSocketMaxBinaryMessageSize(ws.getMaxBinaryMessageSize());
			});
			ObjectHelper.runIf(ws.getMaxTextMessageBufferSize() != null && ws.getMaxTextMessageBufferSize() > 0, () -> {
				wcOptions.setWebSocketMaxTextMessageBufferSize(ws.getMaxTextMessageBufferSize());
			});
			ObjectHelper.runIf(ws.getMaxTextMessageSize() != null && ws.getMaxTextMessageSize() > 0, () -> {
				wcOptions.setWebSocketMaxTextMessageSize(ws.getMaxTextMessageSize());
			});
		});
		
		// This controller turns AJAX calls started from the main thread into synchronous ones, so
		// the page is more complete when getPage returns.
		webClient.setAjaxController(new NicelyResynchronizingAjaxController());
		
		return webClient;
	}
	
	/**
	 * Builds the WebRequest with GET when no method is given, loads the page, runs the scripts,
	 * then lets update copy body and headers. Parameters replace the request's parameter list
	 * rather than adding to it. Because the result of getPage is assigned to HtmlPage, a response
	 * that HtmlUnit does not parse as HTML fails with a ClassCastException.
	 */
	@Override
	public HtmlUnitResponse browse(WebClient webClient, HtmlUnitRequest request) throws Exception {
		// HttpMethod
		HttpMethod httpMethod = ObjectHelper.useOrDefault(request.getMethod(), () -> HttpMethod.GET);
		
		// URL
		URL url = FrameworkHelper.getURL(request.getUrl());
		
		// WebRequest
		WebRequest webRequest = new WebRequest(url, httpMethod);
		
		// Body
		ObjectHelper.runIf(request.getBody() != null, () -> {
			webRequest.setRequestBody(request.getBody());
		});
		
		// Headers
		StringMap headers = request.getHeaders();
		ObjectHelper.runIf(headers != null && !headers.isEmpty(), () -> {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				webRequest.setAdditionalHeader(entry.getKey(), entry.getValue());
			}
		});
		
		// Parameters
		StringMap parameters = request.getParameters();
		ObjectHelper.runIf(parameters != null && !parameters.isEmpty(), () -> {
			List<NameValuePair> requestParameters = new ArrayList<>();
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				requestParameters.add(new NameValuePair(entry.getKey(), entry.getValue()));
			}
			webRequest.setRequestParameters(requestParameters);
		});
		
		// Page
		HtmlPage page = webClient.getPage(webRequest);
		HtmlUnitResponse response = new HtmlUnitResponse();
		response.setRequest(request);
		response.setPage(page);
		
		// Scripts
		StringMap scripts = request.getScripts();
		ObjectHelper.runIf(scripts != null && !scripts.isEmpty(), () -> {
			StringMap scriptResults = new StringMap();
			for (Map.Entry<String, String> entry : scripts.entrySet()) {
				// Scripts run one after another on the same page in the map's iteration order, so
				// a later script sees DOM changes made by earlier ones.
				ScriptResult scriptResult = page.executeJavaScript(entry.getValue());
				// A null ScriptResult and a null JavaScript value both become an empty string, so
				// each script key always appears in the results.
				Object javaScriptResult = scriptResult != null ? scriptResult.getJavaScriptResult() : null;
				scriptResults.put(entry.getKey(), javaScriptResult != null ? javaScriptResult.toString() : "");
			} 
			response.setScripts(scriptResults);
		});
		
		// Update Response
		update(response, page);
		return response;
	}
	
	/**
	 * With autoClose true, the finally block closes the client whether browse succeeds or fails.
	 * With autoClose false, the client stays open on success for the caller to use and close. On
	 * failure the catch closes it, because the caller never receives it. webClient is still null
	 * when webClient(config) itself throws, which is why both closes check for null.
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
	
	/**
	 * The body comes from the page's WebResponse, so it holds the bytes originally received, not
	 * the DOM as changed by scripts.
	 */
	private void update(HtmlUnitResponse response, HtmlPage page) {
		// Body
		WebResponse webResponse = page.getWebResponse();
		try {
			byte[] body = FrameworkHelper.toByteArray(webResponse.getContentAsStream());
			response.setBody(body);
		} catch(Exception e) {
			// Any failure while reading the stream is rethrown through ErrorHelper.exception,
			// since update declares no checked exceptions.
			throw ErrorHelper.exception(e);
		}
		// ResponseHeaders
		List<NameValuePair> responseHeaders = webResponse.getResponseHeaders();
		ObjectHelper.runIf(responseHeaders != null && !responseHeaders.isEmpty(), () -> {
			// The header map is created only when the response has headers; otherwise the response
			// keeps whatever headers value it already had. Headers with null values are skipped.
			// Because StringMap is used as a Map, a repeated name such as Set-Cookie keeps only
			// its last value.
			response.setHeaders(new StringMap());
			for (NameValuePair nvp : responseHeaders) {
				if (nvp.getValue() != null) {
					response.getHeaders().put(nvp.getName(), nvp.getValue());
				}
			}
		});
	}

}
