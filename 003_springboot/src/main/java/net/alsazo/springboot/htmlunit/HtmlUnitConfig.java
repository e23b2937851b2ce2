/*
 * Holds the settings for an HtmlUnit browser: a browser version, a cookie switch, and two nested
 * groups, Options for page, script, SSL, history, screen and WebSocket behaviour and Proxy for
 * proxy routing. Every class here is a plain mutable holder with paired setters and getters, so a
 * caller fills it by setters and a reader takes the values back by getters. Nothing is checked,
 * defaulted or derived, and no setting depends on another. The nested classes are static, so an
 * Options or Proxy can be built alone and attached later through setOptions or setProxy.
 */
package net.alsazo.springboot.htmlunit;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.util.Set;

public class HtmlUnitConfig {

	/**
	 * HtmlUnit's BrowserVersion; it stays null until setVersion is called, because no constructor
	 * or initializer gives it a value.
	 */
	private BrowserVersion version;
	/**
	 * A wrapper Boolean rather than boolean, so there are three states: true, false, and null for
	 * never set. The fields of Options and Proxy use wrapper types the same way.
	 */
	private Boolean cookieEnabled;
	/**
	 * Null until setOptions is called; the getter returns the same Options object, so changes made
	 * through it show up in this config.
	 */
	private Options options;
	/**
	 * Null until setProxy is called; like options, it is held by reference and not copied.
	 */
	private Proxy proxy;
	
	/**
	 * Stores the value as given with no null check, so passing null clears an earlier setting.
	 */
	public void setVersion(BrowserVersion version) {
		this.version = version;
	}
	
	public void setCookieEnabled(Boolean cookieEnabled) {
		this.cookieEnabled = cookieEnabled;
	}
	
	public void setOptions(Options options) {
		this.options = options;
	}
	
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

	/**
	 * The nested option group. It keeps no reference to an enclosing HtmlUnitConfig, so one
	 * instance can be shared by several configs, and a change to it then reaches all of them.
	 */
	public static class Options {
		
		private Boolean javaScriptEnabled;
		private Boolean cssEnabled;
		private Boolean printContentOnFailingStatusCode;
		private Boolean throwExceptionOnFailingStatusCode;
		private Boolean throwExceptionOnScriptError;
		private Boolean appletEnabled;
		private Boolean popupBlockerEnabled;
		/**
		 * The accessors for this field are named setIsRedirectEnabled and getIsRedirectEnabled, so
		 * under JavaBeans naming the property is isRedirectEnabled and not redirectEnabled; any
		 * code that binds properties by name must use that spelling.
		 */
		private Boolean isRedirectEnabled;
		private Boolean geolocationEnabled;
		private Boolean doNotTrackEnabled;
		private Boolean activeXNative;
		private String homePage;
		/**
		 * An Integer with no unit or range enforced here; zero and negative values are stored just
		 * as they are given.
		 */
		private Integer timeout;
		/**
		 * Kept apart from sslInsecureProtocol below; nothing in this class requires one to be set
		 * when the other is.
		 */
		private Boolean useInsecureSSL;
		private String sslInsecureProtocol;
		/**
		 * This limit and the two history limits that follow accept any Integer, including null,
		 * zero or negative values, with no bounds check.
		 */
		private Integer maxInMemory;
		private Integer historySizeLimit;
		private Integer historyPageCacheLimit;
		private Boolean downloadImages;
		/**
		 * Width and height are stored as separate fields, so either one can be set while the other
		 * stays null.
		 */
		private Integer screenWidth;
		private Integer screenHeight;
		/**
		 * The four WebSocket limits are independent. Nothing here checks that a buffer size is at
		 * least its matching message size.
		 */
		private Integer webSocketMaxTextMessageSize;
		private Integer webSocketMaxTextMessageBufferSize;
		private Integer webSocketMaxBinaryMessageSize;
		private Integer webSocketMaxBinaryMessageBufferSize;
		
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
	 * The proxy group. It holds a host and port pair together with auto-config fields, and nothing
	 * here picks which of them applies.
	 */
	public static class Proxy {
		
		private String host;
		private Integer port;
		/**
		 * As with isRedirectEnabled, the accessors make the bean property name isSocks, not socks.
		 */
		private Boolean isSocks;
		/**
		 * The setter stores the caller's Set itself, so adding to or removing from that set
		 * afterwards changes this proxy's bypass list.
		 */
		private Set<String> bypassHosts;
		/**
		 * The auto-config URL and auto-config content are both kept side by side; setting one does
		 * not clear the other.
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
		
		/**
		 * Returns the stored Set itself, or null if none was set, so callers should not change it
		 * unless they mean to change this configuration.
		 */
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

}
