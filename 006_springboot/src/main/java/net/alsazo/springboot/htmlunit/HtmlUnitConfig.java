/*
 * Holds the settings for an HtmlUnit browser client: the emulated BrowserVersion, a cookie flag, a
 * nested Options group of client switches and limits, and a nested Proxy group. Every field, here
 * and in both nested classes, is a reference type with no initializer, so each getter returns null
 * until its setter runs. Null therefore means "not set" as distinct from an explicit false or
 * zero. The class only stores what it is given: it checks no values, computes nothing, and does
 * not require any order among its setters.
 */
package net.alsazo.springboot.htmlunit;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.util.Set;

/**
 * Top-level holder. The two groups of settings are reached through getOptions and getProxy, and
 * both stay null unless an instance was assigned with setOptions or setProxy.
 */
public class HtmlUnitConfig {
	
	/**
	 * Flat group of client switches, sizes and limits. Nothing here reads one field to decide
	 * another, so fields that go together, such as the insecure SSL pair or the screen size pair,
	 * are each set and read on their own.
	 */
	public static class Options {
		/**
		 * Boolean wrappers rather than boolean primitives, so an unset flag reads as null and not
		 * false.
		 */
		private Boolean javaScriptEnabled;
		private Boolean cssEnabled;
		private Boolean printContentOnFailingStatusCode;
		private Boolean throwExceptionOnFailingStatusCode;
		private Boolean throwExceptionOnScriptError;
		private Boolean appletEnabled;
		private Boolean popupBlockerEnabled;
		/**
		 * The field and its accessors keep the "is" inside the name, so the property is named
		 * isRedirectEnabled, unlike the other flags.
		 */
		private Boolean isRedirectEnabled;
		private Boolean geolocationEnabled;
		private Boolean doNotTrackEnabled;
		private Boolean activeXNative;
		private String homePage;
		/**
		 * No unit is fixed here. The Integer is stored and returned exactly as given, including
		 * null, zero or a negative value.
		 */
		private Integer timeout;
		/**
		 * useInsecureSSL and sslInsecureProtocol are stored separately, and nothing here makes a
		 * protocol value depend on the flag being true.
		 */
		private Boolean useInsecureSSL;
		private String sslInsecureProtocol;
		/**
		 * Size and count limits are plain Integers. No range check is applied, so zero or negative
		 * values pass through unchanged.
		 */
		private Integer maxInMemory;
		private Integer historySizeLimit;
		private Integer historyPageCacheLimit;
		private Boolean downloadImages;
		/**
		 * Width and height are independent fields. Setting only one leaves the other null.
		 */
		private Integer screenWidth;
		private Integer screenHeight;
		/**
		 * Four WebSocket limits, split into text and binary and into message and buffer sizes,
		 * with no check that a buffer size is at least its message size.
		 */
		private Integer webSocketMaxTextMessageSize;
		private Integer webSocketMaxTextMessageBufferSize;
		private Integer webSocketMaxBinaryMessageSize;
		private Integer webSocketMaxBinaryMessageBufferSize;
		
		/**
		 * Each setter overwrites its field, with no validation and no null check.
		 */
		public void setJavaScriptEnabled(Boolean javaScriptEnabled) {
			this.javaScriptEnabled = javaScriptEnabled;
		}
		public void setCssEnabled(Boolean cssEnabled) {
			this.cssEnabled = cssEnabled;
		}
		public void setPrintContentOnFailingStatusCode(Boolean printContentOnFailingStatusCode) {
			this.printContentOnFailingStatusCode = printContentOnFailingStatusCode;
		}
		public void setThrowExceptionOnFailingStatusCode(Boolean throwExceptionOnFailingStatusCode) {
			this.throwExceptionOnFailingStatusCode = throwExceptionOnFailingStatusCode;
		}
		public void setThrowExceptionOnScriptError(Boolean throwExceptionOnScriptError) {
			this.throwExceptionOnScriptError = throwExceptionOnScriptError;
		}
		public void setAppletEnabled(Boolean appletEnabled) {
			this.appletEnabled = appletEnabled;
		}
		public void setPopupBlockerEnabled(Boolean popupBlockerEnabled) {
			this.popupBlockerEnabled = popupBlockerEnabled;
		}
		public void setIsRedirectEnabled(Boolean isRedirectEnabled) {
			this.isRedirectEnabled = isRedirectEnabled;
		}
		public void setGeolocationEnabled(Boolean geolocationEnabled) {
			this.geolocationEnabled = geolocationEnabled;
		}
		public void setDoNotTrackEnabled(Boolean doNotTrackEnabled) {
			this.doNotTrackEnabled = doNotTrackEnabled;
		}
		public void setActiveXNative(Boolean activeXNative) {
			this.activeXNative = activeXNative;
		}
		public void setHomePage(String homePage) {
			this.homePage = homePage;
		}
		public void setTimeout(Integer timeout) {
			this.timeout = timeout;
		}
		public void setUseInsecureSSL(Boolean useInsecureSSL) {
			this.useInsecureSSL = useInsecureSSL;
		}
		public void setSslInsecureProtocol(String sslInsecureProtocol) {
			this.sslInsecureProtocol = sslInsecureProtocol;
		}
		public void setMaxInMemory(Integer maxInMemory) {
			this.maxInMemory = maxInMemory;
		}
		public void setHistorySizeLimit(Integer historySizeLimit) {
			this.historySizeLimit = historySizeLimit;
		}
		public void setHistoryPageCacheLimit(Integer historyPageCacheLimit) {
			this.historyPageCacheLimit = historyPageCacheLimit;
		}
		public void setDownloadImages(Boolean downloadImages) {
			this.downloadImages = downloadImages;
		}
		public void setScreenWidth(Integer screenWidth) {
			this.screenWidth = screenWidth;
		}
		public void setScreenHeight(Integer screenHeight) {
			this.screenHeight = screenHeight;
		}
		public void setWebSocketMaxTextMessageSize(Integer webSocketMaxTextMessageSize) {
			this.webSocketMaxTextMessageSize = webSocketMaxTextMessageSize;
		}
		public void setWebSocketMaxTextMessageBufferSize(Integer webSocketMaxTextMessageBufferSize) {
			this.webSocketMaxTextMessageBufferSize = webSocketMaxTextMessageBufferSize;
		}
		public void setWebSocketMaxBinaryMessageSize(Integer webSocketMaxBinaryMessageSize) {
			this.webSocketMaxBinaryMessageSize = webSocketMaxBinaryMessageSize;
		}
		public void setWebSocketMaxBinaryMessageBufferSize(Integer webSocketMaxBinaryMessageBufferSize) {
			this.webSocketMaxBinaryMessageBufferSize = webSocketMaxBinaryMessageBufferSize;
		}

		/**
		 * Each getter returns the stored reference as is, null when its setter was never called.
		 */
		public Boolean getJavaScriptEnabled() {
			return javaScriptEnabled;
		}
		public Boolean getCssEnabled() {
			return cssEnabled;
		}
		public Boolean getPrintContentOnFailingStatusCode() {
			return printContentOnFailingStatusCode;
		}
		public Boolean getThrowExceptionOnFailingStatusCode() {
			return throwExceptionOnFailingStatusCode;
		}
		public Boolean getThrowExceptionOnScriptError() {
			return throwExceptionOnScriptError;
		}
		public Boolean getAppletEnabled() {
			return appletEnabled;
		}
		public Boolean getPopupBlockerEnabled() {
			return popupBlockerEnabled;
		}
		public Boolean getIsRedirectEnabled() {
			return isRedirectEnabled;
		}
		public Boolean getGeolocationEnabled() {
			return geolocationEnabled;
		}
		public Boolean getDoNotTrackEnabled() {
			return doNotTrackEnabled;
		}
		public Boolean getActiveXNative() {
			return activeXNative;
		}
		public String getHomePage() {
			return homePage;
		}
		public Integer getTimeout() {
			return timeout;
		}
		public Boolean getUseInsecureSSL() {
			return useInsecureSSL;
		}
		public String getSslInsecureProtocol() {
			return sslInsecureProtocol;
		}
		public Integer getMaxInMemory() {
			return maxInMemory;
		}
		public Integer getHistorySizeLimit() {
			return historySizeLimit;
		}
		public Integer getHistoryPageCacheLimit() {
			return historyPageCacheLimit;
		}
		public Boolean getDownloadImages() {
			return downloadImages;
		}
		public Integer getScreenWidth() {
			return screenWidth;
		}
		public Integer getScreenHeight() {
			return screenHeight;
		}
		public Integer getWebSocketMaxTextMessageSize() {
			return webSocketMaxTextMessageSize;
		}
		public Integer getWebSocketMaxTextMessageBufferSize() {
			return webSocketMaxTextMessageBufferSize;
		}
		public Integer getWebSocketMaxBinaryMessageSize() {
			return webSocketMaxBinaryMessageSize;
		}
		public Integer getWebSocketMaxBinaryMessageBufferSize() {
			return webSocketMaxBinaryMessageBufferSize;
		}
		
	}
	
	/**
	 * Groups a manual proxy (host, port, SOCKS flag, bypass hosts) with auto-configuration by URL
	 * or inline content. No field here takes precedence over another, so one instance can hold
	 * both styles at once.
	 */
	public static class Proxy {
		private String host;
		private Integer port;
		private Boolean isSocks;
		/**
		 * The Set is kept by reference, not copied, so later changes to the caller's set show
		 * through getBypassHosts.
		 */
		private Set<String> bypassHosts;
		/**
		 * Both the auto-config URL and inline content can be set together, and this class leaves
		 * choosing between them to its reader.
		 */
		private String autoConfigUrl;
		private String autoConfigContent;
		
		public void setHost(String host) {
			this.host = host;
		}
		public void setPort(Integer port) {
			this.port = port;
		}
		public void setIsSocks(Boolean isSocks) {
			this.isSocks = isSocks;
		}
		public void setBypassHosts(Set<String> bypassHosts) {
			this.bypassHosts = bypassHosts;
		}
		public void setAutoConfigUrl(String autoConfigUrl) {
			this.autoConfigUrl = autoConfigUrl;
		}
		public void setAutoConfigContent(String autoConfigContent) {
			this.autoConfigContent = autoConfigContent;
		}
		
		public String getHost() {
			return host;
		}
		public Integer getPort() {
			return port;
		}
		public Boolean getIsSocks() {
			return isSocks;
		}
		public Set<String> getBypassHosts() {
			return bypassHosts;
		}
		public String getAutoConfigUrl() {
			return autoConfigUrl;
		}
		public String getAutoConfigContent() {
			return autoConfigContent;
		}
		
	}
	
	/**
	 * HtmlUnit type describing which browser the client emulates. Null when never set.
	 */
	private BrowserVersion version;
	
	/**
	 * Top-level cookie flag, kept outside Options.
	 */
	private Boolean cookieEnabled;
	
	private Options options;
	
	private Proxy proxy;
	
	public void setVersion(BrowserVersion version) {
		this.version = version;
	}

	public void setCookieEnabled(Boolean cookieEnabled) {
		this.cookieEnabled = cookieEnabled;
	}

	/**
	 * Stores the given Options instance itself, so later changes made through either reference are
	 * visible to both.
	 */
	public void setOptions(Options options) {
		this.options = options;
	}

	/**
	 * Stores the given Proxy instance itself. Passing null clears it.
	 */
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public BrowserVersion getVersion() {
		return version;
	}
	public Boolean getCookieEnabled() {
		return cookieEnabled;
	}
	public Options getOptions() {
		return options;
	}

	public Proxy getProxy() {
		return proxy;
	}
	
}
