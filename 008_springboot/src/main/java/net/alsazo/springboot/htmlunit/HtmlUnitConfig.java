/*
 * Holds the settings for an HtmlUnit browser session as a serializable tree of plain holder
 * objects. The top level carries the browser version, home page, proxy flag and proxy details,
 * local address and temp-file directory, plus an Options object. Options in turn holds
 * GeoLocation, WebSocket, SSLClient and SSLTrust groups. Every setter stores its argument and
 * returns its own instance, so calls chain in any order. Nothing is validated or defaulted, so any
 * field left unset reads back as null, or as 0.0 for GeoLocation's primitive fields.
 */
package net.alsazo.springboot.htmlunit;

import com.gargoylesoftware.htmlunit.BrowserVersion;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

/**
 * Mutable holder with only the implicit no-arg constructor, so a fresh instance has every field
 * null until its setter runs.
 */
public class HtmlUnitConfig implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances loadable as long as the field
	 * changes stay compatible with Java serialization.
	 */
	private static final long serialVersionUID = 7927877019695278199L;

	/**
	 * No default browser version is chosen here; callers reading this must handle null themselves.
	 */
	private BrowserVersion version;
	private String homePage;
	private Options options;
	
	/**
	 * The flag and the Proxy object below are set independently; nothing here ties
	 * proxyEnabled=true to a non-null proxy or the reverse.
	 */
	private Boolean proxyEnabled;
	private Proxy proxy;
	
	/**
	 * Both of these stay null unless set; null here simply means the caller gave no preference.
	 */
	private InetAddress localAddress;
	private File tempFileDirectory;
	
	/**
	 * Each setter stores the reference as given without copying, so new
	 * HtmlUnitConfig().setHomePage(url).setProxyEnabled(true) yields one instance with both fields
	 * set.
	 */
	public HtmlUnitConfig setVersion(BrowserVersion version) {
		this.version = version;
		return this;
	}
	
	public HtmlUnitConfig setHomePage(String homePage) {
		this.homePage = homePage;
		return this;
	}
	
	public HtmlUnitConfig setOptions(Options options) {
		this.options = options;
		return this;
	}
	
	public HtmlUnitConfig setProxyEnabled(Boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
		return this;
	}
	
	public HtmlUnitConfig setProxy(Proxy proxy) {
		this.proxy = proxy;
		return this;
	}
	
	public HtmlUnitConfig setLocalAddress(InetAddress localAddress) {
		this.localAddress = localAddress;
		return this;
	}
	
	public HtmlUnitConfig setTempFileDirectory(File tempFileDirectory) {
		this.tempFileDirectory = tempFileDirectory;
		return this;
	}
	
	public BrowserVersion getVersion() {
		return version;
	}

	public String getHomePage() {
		return homePage;
	}

	public Options getOptions() {
		return options;
	}

	/**
	 * Returns a Boolean that may be null; unboxing it straight into a boolean throws
	 * NullPointerException when the flag was never set.
	 */
	public Boolean getProxyEnabled() {
		return proxyEnabled;
	}

	public Proxy getProxy() {
		return proxy;
	}

	public InetAddress getLocalAddress() {
		return localAddress;
	}

	public File getTempFileDirectory() {
		return tempFileDirectory;
	}
	
	/**
	 * Browser behaviour options using wrapper types throughout, so each option can be left unset
	 * (null) rather than forced to false or 0.
	 */
	public static class Options implements Serializable {
		
		private static final long serialVersionUID = 4222095107851570287L;
		
		/**
		 * The timing fields use TimeValue rather than raw numbers, so the unit travels with the
		 * value.
		 */
		private TimeValue connectionTimeToLive;
		private Boolean cssEnabled;
		private Boolean doNotTrackEnabled;
		private Boolean downloadImages;
		private Boolean fetchPolyfillEnabled;
		private Boolean fileProtocolForXMLHttpRequestsAllowed;
		private Boolean geoLocationEnabled;
		/**
		 * geoLocation is stored apart from geoLocationEnabled; setting one does not change the
		 * other.
		 */
		private GeoLocation geoLocation;
		/**
		 * Integer limits and sizes are unchecked here, so negative or zero values are stored
		 * exactly as passed.
		 */
		private Integer historyPageCacheLimit;
		private Integer historySizeLimit;
		private Boolean javaScriptEnabled;
		private Integer maxInMemory;
		private Boolean popupBlockerEnabled;
		private Boolean printContentOnFailingStatusCode;
		private Boolean redirectEnabled;
		private Integer screenHeight;
		private Integer screenWidth;
		/**
		 * Marked transient, so after a serialization round trip this reads null while every
		 * non-transient option survives.
		 */
		private transient SSLContext sslContext;
		/**
		 * Client-certificate settings and trust-store settings are kept in two separate groups,
		 * and either may be null.
		 */
		private SSLClient sslClient;
		private SSLTrust sslTrust;
		/**
		 * A free-form string, stored without checking it against any list of protocol names.
		 */
		private String sslInsecureProtocol;
		private Boolean throwExceptionOnFailingStatusCode;
		private Boolean throwExceptionOnScriptError;
		private TimeValue timeout;
		private Boolean useInsecureSSL;
		
		/**
		 * Nested WebSocket limits; null means no WebSocket settings were supplied at all.
		 */
		private WebSocket webSocket;
		
		private Boolean appletEnabled;
		private Boolean activeXNative;
		
		/**
		 * Explicit no-arg constructor; every option starts null and is filled only through the
		 * chained setters.
		 */
		public Options() {}
		
		public Options setConnectionTimeToLive(TimeValue connectionTimeToLive) {
			this.connectionTimeToLive = connectionTimeToLive;
			return this;
		}
		
		public Options setCssEnabled(Boolean cssEnabled) {
			this.cssEnabled = cssEnabled;
			return this;
		}

		public Options setDoNotTrackEnabled(Boolean doNotTrackEnabled) {
			this.doNotTrackEnabled = doNotTrackEnabled;
			return this;
		}

		public Options setDownloadImages(Boolean downloadImages) {
			this.downloadImages = downloadImages;
			return this;
		}

		public Options setFetchPolyfillEnabled(Boolean fetchPolyfillEnabled) {
			this.fetchPolyfillEnabled = fetchPolyfillEnabled;
			return this;
		}

		public Options setFileProtocolForXMLHttpRequestsAllowed(Boolean fileProtocolForXMLHttpRequestsAllowed) {
			this.fileProtocolForXMLHttpRequestsAllowed = fileProtocolForXMLHttpRequestsAllowed;
			return this;
		}
		
		public Options setGeoLocationEnabled(Boolean geoLocationEnabled) {
			this.geoLocationEnabled = geoLocationEnabled;
			return this;
		}
		
		public Options setGeoLocation(GeoLocation geoLocation) {
			this.geoLocation = geoLocation;
			return this;
		}

		public Options setHistoryPageCacheLimit(Integer historyPageCacheLimit) {
			this.historyPageCacheLimit = historyPageCacheLimit;
			return this;
		}

		public Options setHistorySizeLimit(Integer historySizeLimit) {
			this.historySizeLimit = historySizeLimit;
			return this;
		}

		public Options setJavaScriptEnabled(Boolean javaScriptEnabled) {
			this.javaScriptEnabled = javaScriptEnabled;
			return this;
		}
		
		public Options setMaxInMemory(Integer maxInMemory) {
			this.maxInMemory = maxInMemory;
			return this;
		}

		public Options setPopupBlockerEnabled(Boolean popupBlockerEnabled) {
			this.popupBlockerEnabled = popupBlockerEnabled;
			return this;
		}

		public Options setPrintContentOnFailingStatusCode(Boolean printContentOnFailingStatusCode) {
			this.printContentOnFailingStatusCode = printContentOnFailingStatusCode;
			return this;
		}

		public Options setRedirectEnabled(Boolean redirectEnabled) {
			this.redirectEnabled = redirectEnabled;
			return this;
		}

		public Options setScreenHeight(Integer screenHeight) {
			this.screenHeight = screenHeight;
			return this;
		}

		public Options setScreenWidth(Integer screenWidth) {
			this.screenWidth = screenWidth;
			return this;
		}

		/**
		 * The context lives only in memory; a deserialized Options needs setSslContext called
		 * again before use.
		 */
		public Options setSslContext(SSLContext sslContext) {
			this.sslContext = sslContext;
			return this;
		}
		
		public Options setSslClient(SSLClient sslClient) {
			this.sslClient = sslClient;
			return this;
		}

		public Options setSslTrust(SSLTrust sslTrust) {
			this.sslTrust = sslTrust;
			return this;
		}

		public Options setSslInsecureProtocol(String sslInsecureProtocol) {
			this.sslInsecureProtocol = sslInsecureProtocol;
			return this;
		}

		public Options setThrowExceptionOnFailingStatusCode(Boolean throwExceptionOnFailingStatusCode) {
			this.throwExceptionOnFailingStatusCode = throwExceptionOnFailingStatusCode;
			return this;
		}

		public Options setThrowExceptionOnScriptError(Boolean throwExceptionOnScriptError) {
			this.throwExceptionOnScriptError = throwExceptionOnScriptError;
			return this;
		}

		public Options setTimeout(TimeValue timeout) {
			this.timeout = timeout;
			return this;
		}

		public Options setUseInsecureSSL(Boolean useInsecureSSL) {
			this.useInsecureSSL = useInsecureSSL;
			return this;
		}

		public Options setWebSocket(WebSocket webSocket) {
			this.webSocket = webSocket;
			return this;
		}

		public Options setAppletEnabled(Boolean appletEnabled) {
			this.appletEnabled = appletEnabled;
			return this;
		}
		
		public Options setActiveXNative(Boolean activeXNative) {
			this.activeXNative = activeXNative;
			return this;
		}
		
		public TimeValue getConnectionTimeToLive() {
			return connectionTimeToLive;
		}

		public Boolean getCssEnabled() {
			return cssEnabled;
		}

		public Boolean getDoNotTrackEnabled() {
			return doNotTrackEnabled;
		}

		public Boolean getDownloadImages() {
			return downloadImages;
		}

		public Boolean getFetchPolyfillEnabled() {
			return fetchPolyfillEnabled;
		}

		public Boolean getFileProtocolForXMLHttpRequestsAllowed() {
			return fileProtocolForXMLHttpRequestsAllowed;
		}

		public Boolean getGeoLocationEnabled() {
			return geoLocationEnabled;
		}

		public GeoLocation getGeoLocation() {
			return geoLocation;
		}

		public Integer getHistoryPageCacheLimit() {
			return historyPageCacheLimit;
		}

		public Integer getHistorySizeLimit() {
			return historySizeLimit;
		}

		public Boolean getJavaScriptEnabled() {
			return javaScriptEnabled;
		}

		public Integer getMaxInMemory() {
			return maxInMemory;
		}

		public Boolean getPopupBlockerEnabled() {
			return popupBlockerEnabled;
		}

		public Boolean getPrintContentOnFailingStatusCode() {
			return printContentOnFailingStatusCode;
		}

		public Boolean getRedirectEnabled() {
			return redirectEnabled;
		}

		public Integer getScreenHeight() {
			return screenHeight;
		}

		public Integer getScreenWidth() {
			return screenWidth;
		}

		/**
		 * Returns null both when never set and after deserialization, because the field is
		 * transient.
		 */
		public SSLContext getSslContext() {
			return sslContext;
		}

		public SSLClient getSslClient() {
			return sslClient;
		}

		public SSLTrust getSslTrust() {
			return sslTrust;
		}

		public String getSslInsecureProtocol() {
			return sslInsecureProtocol;
		}

		public Boolean getThrowExceptionOnFailingStatusCode() {
			return throwExceptionOnFailingStatusCode;
		}
		
		public Boolean getThrowExceptionOnScriptError() {
			return throwExceptionOnScriptError;
		}

		public TimeValue getTimeout() {
			return timeout;
		}

		public Boolean getUseInsecureSSL() {
			return useInsecureSSL;
		}

		public WebSocket getWebSocket() {
			return webSocket;
		}

		public Boolean getAppletEnabled() {
			return appletEnabled;
		}

		public Boolean getActiveXNative() {
			return activeXNative;
		}
		
	}
	
	/**
	 * Proxy endpoint details; all fields are nullable and none is required by this class.
	 */
	public static class Proxy implements Serializable {

		private static final long serialVersionUID = -2624825489626217669L;
		
		private String host;
		/**
		 * Integer rather than int, so an unset port reads null instead of 0.
		 */
		private Integer port;
		private String scheme;
		/**
		 * Wrapper Boolean, so getIsSocks can return null when the proxy type was never stated.
		 */
		private Boolean isSocks;
		/**
		 * The StringSet is kept by reference, so later changes to that same object show through
		 * this getter.
		 */
		private StringSet byPassHosts;
		private String autoConfigUrl;
		
		public Proxy() {}

		public Proxy setHost(String host) {
			this.host = host;
			return this;
		}

		public Proxy setPort(Integer port) {
			this.port = port;
			return this;
		}

		public Proxy setScheme(String scheme) {
			this.scheme = scheme;
			return this;
		}

		public Proxy setIsSocks(Boolean isSocks) {
			this.isSocks = isSocks;
			return this;
		}

		public Proxy setByPassHosts(StringSet byPassHosts) {
			this.byPassHosts = byPassHosts;
			return this;
		}

		public Proxy setAutoConfigUrl(String autoConfigUrl) {
			this.autoConfigUrl = autoConfigUrl;
			return this;
		}

		public String getHost() {
			return host;
		}

		public Integer getPort() {
			return port;
		}

		public String getScheme() {
			return scheme;
		}

		public Boolean getIsSocks() {
			return isSocks;
		}

		public StringSet getByPassHosts() {
			return byPassHosts;
		}

		public String getAutoConfigUrl() {
			return autoConfigUrl;
		}
		
	}

	/**
	 * Position values split between primitive doubles and nullable Doubles: accuracy, latitude and
	 * longitude are always present.
	 */
	public static class GeoLocation implements Serializable {
		
		private static final long serialVersionUID = 3712025098586878271L;
		
		/**
		 * Primitive fields default to 0.0, so an unset latitude of 0.0 cannot be told apart from a
		 * real 0.0 setting.
		 */
		private double accuracy;
		private double latitude;
		private double longitude;
		/**
		 * Altitude, altitudeAccuracy, heading and speed are Double, so null marks them as absent.
		 */
		private Double altitude;
		private Double altitudeAccuracy;
		private Double heading;
		private Double speed;
		
		public GeoLocation() {}
		
		/**
		 * Takes a primitive double, so passing a null Double unboxes and throws
		 * NullPointerException before the setter body runs.
		 */
		public GeoLocation setAccuracy(double accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public GeoLocation setLatitude(double latitude) {
			this.latitude = latitude;
			return this;
		}

		public GeoLocation setLongitude(double longitude) {
			this.longitude = longitude;
			return this;
		}

		/**
		 * Accepts null, which clears an optional value back to absent.
		 */
		public GeoLocation setAltitude(Double altitude) {
			this.altitude = altitude;
			return this;
		}

		public GeoLocation setAltitudeAccuracy(Double altitudeAccuracy) {
			this.altitudeAccuracy = altitudeAccuracy;
			return this;
		}

		public GeoLocation setHeading(Double heading) {
			this.heading = heading;
			return this;
		}

		public GeoLocation setSpeed(Double speed) {
			this.speed = speed;
			return this;
		}

		public double getAccuracy() {
			return accuracy;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public Double getAltitude() {
			return altitude;
		}

		public Double getAltitudeAccuracy() {
			return altitudeAccuracy;
		}

		public Double getHeading() {
			return heading;
		}

		public Double getSpeed() {
			return speed;
		}

	}
	
	/**
	 * WebSocket switch and message limits, each nullable so any of them can be left unset.
	 */
	public static class WebSocket implements Serializable {

		private static final long serialVersionUID = -5326809754643247166L;
		
		/**
		 * Null here is distinct from false; the holder does not decide what an unset switch means.
		 */
		private Boolean enabled;
		
		/**
		 * Buffer and message size limits are separate fields, and no check keeps a buffer size at
		 * or below its message size.
		 */
		private Integer maxTextMessageBufferSize;
		private Integer maxTextMessageSize;
		
		private Integer maxBinaryMessageBufferSize;
		private Integer maxBinaryMessageSize;
		
		public WebSocket() {}
		
		public WebSocket setEnabled(Boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public WebSocket setMaxTextMessageBufferSize(Integer maxTextMessageBufferSize) {
			this.maxTextMessageBufferSize = maxTextMessageBufferSize;
			return this;
		}

		public WebSocket setMaxTextMessageSize(Integer maxTextMessageSize) {
			this.maxTextMessageSize = maxTextMessageSize;
			return this;
		}

		public WebSocket setMaxBinaryMessageBufferSize(Integer maxBinaryMessageBufferSize) {
			this.maxBinaryMessageBufferSize = maxBinaryMessageBufferSize;
			return this;
		}

		public WebSocket setMaxBinaryMessageSize(Integer maxBinaryMessageSize) {
			this.maxBinaryMessageSize = maxBinaryMessageSize;
			return this;
		}

		public Boolean getEnabled() {
			return enabled;
		}

		public Integer getMaxTextMessageBufferSize() {
			return maxTextMessageBufferSize;
		}

		public Integer getMaxTextMessageSize() {
			return maxTextMessageSize;
		}

		public Integer getMaxBinaryMessageBufferSize() {
			return maxBinaryMessageBufferSize;
		}

		public Integer getMaxBinaryMessageSize() {
			return maxBinaryMessageSize;
		}
		
	}
	
	/**
	 * Holds a KeyStore, an InputStream and a URL side by side; this class prefers none of them and
	 * does not check that exactly one is set.
	 */
	public static class SSLClient implements Serializable {
		
		private static final long serialVersionUID = 7869162136935677537L;

		/**
		 * Both transient: a serialized SSLClient keeps only the URL, password, type and arrays,
		 * and the keystore and stream come back null.
		 */
		private transient KeyStore certificateKeyStore;
		/**
		 * The stream is stored, not read, so whoever consumes it also governs its position and
		 * closing.
		 */
		private transient InputStream certificateInputStream;
		
		private URL certificateURL;
		/**
		 * Stored as a plain String exactly as given; it is part of the serialized form because it
		 * is not transient.
		 */
		private String certificatePassword;
		private String certificateType;
		/**
		 * Arrays are held by reference; a null array and an empty array are both stored unchanged.
		 */
		private String[] cipherSuites;
		private String[] protocols;
		
		public SSLClient() {}

		public SSLClient setCertificateKeyStore(KeyStore certificateKeyStore) {
			this.certificateKeyStore = certificateKeyStore;
			return this;
		}

		public SSLClient setCertificateInputStream(InputStream certificateInputStream) {
			this.certificateInputStream = certificateInputStream;
			return this;
		}

		public SSLClient setCertificateURL(URL certificateURL) {
			this.certificateURL = certificateURL;
			return this;
		}

		public SSLClient setCertificatePassword(String certificatePassword) {
			this.certificatePassword = certificatePassword;
			return this;
		}

		public SSLClient setCertificateType(String certificateType) {
			this.certificateType = certificateType;
			return this;
		}

		/**
		 * Stores the caller's array itself, so editing that array afterwards also changes this
		 * configuration.
		 */
		public SSLClient setCipherSuites(String[] cipherSuites) {
			this.cipherSuites = cipherSuites;
			return this;
		}

		public SSLClient setProtocols(String[] protocols) {
			this.protocols = protocols;
			return this;
		}

		public KeyStore getCertificateKeyStore() {
			return certificateKeyStore;
		}

		public InputStream getCertificateInputStream() {
			return certificateInputStream;
		}

		public URL getCertificateURL() {
			return certificateURL;
		}

		public String getCertificatePassword() {
			return certificatePassword;
		}

		public String getCertificateType() {
			return certificateType;
		}

		/**
		 * Returns the internal array, not a copy; writes into it alter the stored cipher suites.
		 */
		public String[] getCipherSuites() {
			return cipherSuites;
		}

		public String[] getProtocols() {
			return protocols;
		}
		
	}
	
	/**
	 * Trust-store location and credentials; no field is transient, so all three survive
	 * serialization.
	 */
	public static class SSLTrust implements Serializable {
		
		private static final long serialVersionUID = -1037413915433629452L;
		
		/**
		 * The URL object is kept as given, and no store is opened or checked when it is set.
		 */
		private URL storeUrl;
		private String storePassword;
		private String storeType;
		
		public SSLTrust() {}

		public SSLTrust setStoreUrl(URL storeUrl) {
			this.storeUrl = storeUrl;
			return this;
		}

		public SSLTrust setStorePassword(String storePassword) {
			this.storePassword = storePassword;
			return this;
		}

		public SSLTrust setStoreType(String storeType) {
			this.storeType = storeType;
			return this;
		}

		public URL getStoreUrl() {
			return storeUrl;
		}

		public String getStorePassword() {
			return storePassword;
		}

		public String getStoreType() {
			return storeType;
		}
		
	}
	
}
