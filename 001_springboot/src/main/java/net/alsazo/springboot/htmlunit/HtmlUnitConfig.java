/*
 * Holds the settings for a headless HtmlUnit browser as a tree of mutable, serializable beans. The
 * top-level object carries the browser version, home page, proxy, local address and temp
 * directory. Its Options node nests the SSL client and trust settings, the geolocation and the
 * WebSocket limits. Every setter assigns its argument unchanged and returns the same instance, so
 * a whole tree can be built in one chained expression, and Lombok adds a no-argument constructor
 * and a getter per field. No setter validates or copies its input, and nothing here requires any
 * order of calls.
 */
package net.alsazo.springboot.htmlunit;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import lombok.Getter;
import lombok.NoArgsConstructor;

import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.htmlunit.BrowserVersion;

/**
 * Lombok supplies the empty constructor, so every field here starts null until its setter runs.
 */
@NoArgsConstructor
@Getter
@SuppressWarnings("squid:S1948")
public class HtmlUnitConfig implements Serializable {

	/**
	 * A fixed identifier keeps previously serialized configs readable after compatible edits;
	 * without it Java derives one from the class shape and rejects old streams after any change.
	 */
	private static final long serialVersionUID = 7927877019695278199L;

	private BrowserVersion version;
	
	private String homePage;
	
	private Options options;
	
	/**
	 * Boxed Boolean, so it has three states: true, false, and null when never set, and unboxing it
	 * directly would throw NullPointerException. It is independent of the proxy field below:
	 * setting one does not set the other.
	 */
	private Boolean proxyEnabled;
	private Proxy proxy;
	
	private InetAddress localAddress;
	
	private File tempFileDirectory;

	/**
	 * Each setter returns this, so new HtmlUnitConfig().setVersion(v).setHomePage(p) yields one
	 * object with both fields set.
	 */
	public HtmlUnitConfig setVersion(BrowserVersion version) {
		this.version = version;
		return this;
	}

	public HtmlUnitConfig setHomePage(String homePage) {
		this.homePage = homePage;
		return this;
	}

	/**
	 * Stores the reference itself, so later setter calls on that Options object also change this
	 * config, and two configs given the same Options share it.
	 */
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

	//-----------------------------------------
	// Proxy
	//-----------------------------------------
	@NoArgsConstructor
	@Getter
	public static class Proxy implements Serializable {
		/**
		 * Proxy settings. Port is boxed, so an unset port stays null rather than 0, and no setter
		 * checks its range or whether host is present.
		 */
		private static final long serialVersionUID = -2624825489626217669L;
		private String host;
		private Integer port;		
		private String scheme;		
		private Boolean isSocks;		
		/**
		 * Held by reference like every other nested value, so changes made to this StringSet after
		 * it is passed in are visible through the getter.
		 */
		private StringSet byPassHosts;		
		private String autoConfigUrl;
		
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
	}
	
	//-----------------------------------------
	// SSL Client
	//-----------------------------------------
	@NoArgsConstructor
	@Getter
	@SuppressWarnings("squid:S1948")
	public static class SSLClient implements Serializable {
		
		/**
		 * Client certificate settings: a certificate source given as a KeyStore, an input stream
		 * or a URL, plus password, type, cipher suites and protocols.
		 */
		private static final long serialVersionUID = 7869162136935677537L;
		/**
		 * The KeyStore and the InputStream are transient, so serializing this object drops them
		 * and they come back null; of the three certificate sources, only the URL survives a round
		 * trip.
		 */
		private transient KeyStore certificateKeyStore;   
		private transient InputStream certificateInputStream;
		private URL certificateURL;
		private String certificatePassword;
		private String certificateType;
		private String[] cipherSuites;
		private String[] protocols;
		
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
		 * Keeps the caller's array, not a copy, so writing into that array afterwards changes what
		 * the getter returns; the same holds for setProtocols.
		 */
		public SSLClient setCipherSuites(String[] cipherSuites) {
			this.cipherSuites = cipherSuites;
			return this;
		}
		
		public SSLClient setProtocols(String[] protocols) {
			this.protocols = protocols;
			return this;
		}
	}
		
	//-----------------------------------------
	// SSL Trust
	//-----------------------------------------
	@NoArgsConstructor
	@Getter
	public static class SSLTrust implements Serializable {
		
		/**
		 * Trust store location, password and type; all three are serializable fields, so this
		 * object survives serialization intact.
		 */
		private static final long serialVersionUID = -1037413915433629452L;
		private URL storeUrl;
		private String storePassword;
		private String storeType;
		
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
		
	}
		
	//-----------------------------------------
	// GeoLocation
	//-----------------------------------------
	@NoArgsConstructor
	@Getter
	public static class GeoLocation implements Serializable {
		
		/**
		 * Accuracy, latitude and longitude are primitive doubles that default to 0.0, which reads
		 * the same as an explicit 0.0; the four optional readings below are boxed and stay null
		 * until set.
		 */
		private static final long serialVersionUID = 3712025098586878271L;
		private double accuracy;	// Accuracy of latitude/longitude in meters
		private double latitude;    // Decimal degrees latitude
		private double longitude;   // Decimal degrees longitude
		private Double altitude;	// Meters above the WGS 84 ellipsoid
		private Double altitudeAccuracy;	// Vertical accuracy of the altitude in meters
		private Double heading;		// Degrees relative to true north 0-360		
		private Double speed;   	// Meters per second
		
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

		public GeoLocation setAltitude(Double altitude) {
			this.altitude = altitude;
			return this;
		}

		public GeoLocation setAltitudeAccuracy(Double altitudeAccuracy) {
			this.altitudeAccuracy = altitudeAccuracy;
			return this;
		}

		/**
		 * Accepts any value, including null; the 0-360 range in the field comment is not enforced
		 * here.
		 */
		public GeoLocation setHeading(Double heading) {
			this.heading = heading;
			return this;
		}

		public GeoLocation setSpeed(Double speed) {
			this.speed = speed;
			return this;
		}
		
	}
		
	//-----------------------------------------
	// WebSocket
	//-----------------------------------------
	@NoArgsConstructor
	@Getter
	public static class WebSocket implements Serializable {
		
		/**
		 * An enabled flag and four message size limits, all boxed, so each is null until its
		 * setter is called and no default is applied here.
		 */
		private static final long serialVersionUID = -5326809754643247166L;
		private Boolean enabled;		
		private Integer maxTextMessageBufferSize;		
		private Integer maxTextMessageSize;		
		private Integer maxBinaryMessageBufferSize;		
		private Integer maxBinaryMessageSize;
		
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
		
	}
			
	//-----------------------------------------
	// Options
	//-----------------------------------------
	@NoArgsConstructor
	@Getter
	public static class Options implements Serializable {
		
		/**
		 * The largest node: scalar switches and limits plus four nested beans (GeoLocation,
		 * SSLClient, SSLTrust, WebSocket) and an SSLContext, each set independently of the others.
		 */
		private static final long serialVersionUID = 4222095107851570287L;
		private TimeValue connectionTimeToLive;		
		private Boolean cssEnabled;		
		private Boolean doNotTrackEnabled;		
		private Boolean downloadImages;		
		private Boolean fetchPolyfillEnabled;		
		private Boolean fileProtocolForXMLHttpRequestsAllowed;		
		/**
		 * Independent of the geoLocation field: enabling this does not create a location, and
		 * setting a location does not enable this.
		 */
		private Boolean geoLocationEnabled;		
		private GeoLocation geoLocation;		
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
		 * Transient, so after a serialization round trip this is null while sslClient and sslTrust
		 * remain, the former without its transient KeyStore and stream.
		 */
		private transient SSLContext sslContext;				
		private SSLClient sslClient;		
		private SSLTrust sslTrust;		
		private String sslInsecureProtocol;		
		private Boolean throwExceptionOnFailingStatusCode;		
		private Boolean throwExceptionOnScriptError;		
		private TimeValue timeout;		
		/**
		 * Set independently of sslContext, sslClient and sslTrust; nothing here checks how these
		 * settings combine.
		 */
		private Boolean useInsecureSSL;		
		private WebSocket webSocket;		
		private Boolean appletEnabled;		
		private Boolean activeXNative;
		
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
		
		/**
		 * Stores the GeoLocation reference; like the other nested setters, it shares rather than
		 * copies the object.
		 */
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
		
	}
}
