/*
 * Turns a client configuration into a ready socket. For TCP it resolves the host and opens either
 * a plain socket or a TLS socket from an SSLContext built out of the SSL parameters. On the TLS
 * path it filters protocols and ciphers and runs the handshake, and then it applies the general
 * socket settings. For UDP it opens a datagram socket and applies its settings. Settings left
 * null, and sizes or timeouts not above zero, are skipped so the platform values stay. Named
 * socket options are applied by reflection through setOption methods looked up once, when the
 * class is loaded.
 */
package net.alsazo.springboot.network.client;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.object.PerformancePref;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

final class ClientHelper {

	private ClientHelper() {}
	
	/**
	 * These lookups may yield null, and every use checks for that. When the method is absent,
	 * configured socket options are not applied.
	 */
	private final static Class<?> clsSocketOption = ObjectHelper.safeClassOf("java.net.SocketOption");
	private final static Method mtdSocketSetOption = ObjectHelper.safeMethodOf(
		Socket.class, "setOption", clsSocketOption, Object.class
	);
	private final static Method mtdDatagramSocketSetOption = ObjectHelper.safeMethodOf(
		DatagramSocket.class, "setOption", clsSocketOption, Object.class
	);	

	/**
	 * Returns one X509TrustManager whose checks are empty and whose accepted-issuer list is empty,
	 * so any certificate chain passes.
	 */
	private static TrustManager[] createTrustAllManagers() {
		return new TrustManager[] {
			new X509TrustManager() {				
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}				
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}				
				@Override
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}
		};
	}
	
	/**
	 * True when the ssl.trust.all system property is "true", when the parameters ask the client to
	 * trust all certificates, or when the host text equals the loopback name or address. The
	 * caller passes the textual IP from getHostAddress.
	 */
	private static boolean isTrustAll(SSLParam sslParam, String hostname) {
		return Boolean.getBoolean("ssl.trust.all") || 
			Boolean.TRUE.equals(sslParam.getClientTrustAllCertificates()) ||
			hostname.equals("localhost") || hostname.equals("127.0.0.1");
	}
	
	/**
	 * In the trust-all case no key managers are given and the empty-check managers are used.
	 * Otherwise key material comes from the configured key store, read with its type, file and
	 * password, which default to JKS and SunX509. The trust managers then come from the platform
	 * default trust store, because the trust factory is initialised with a null key store.
	 */
	private static SSLContext createSSLContext(SSLParam sslParam, String hostname) throws Exception {
		SSLContext sslContext = SSLContext.getInstance("TLS");
		boolean trustAll = isTrustAll(sslParam, hostname);
		if (trustAll) {
			sslContext.init(null, createTrustAllManagers(), new SecureRandom());
		} else {
			String ksType = ObjectHelper.useOrDefault(sslParam.getKeyStoreType(), "JKS");
			KeyStore keyStore = KeyStore.getInstance(ksType);
			String ksFile = ObjectHelper.useOrDefault(sslParam.getKeyStoreFile(), "");
			File file = new File(ksFile);
			String ksPass = ObjectHelper.useOrDefault(sslParam.getKeyStorePass(), "");
			// When the file setting is empty, the store is loaded from a null stream, which yields
			// an empty key store. A real file stream is closed right after loading.
			try(FileInputStream fis = ksFile.isEmpty() ? null : new FileInputStream(file)) {
				keyStore.load(fis, ksPass.toCharArray());	
			}
			String kmAlgorithm = ObjectHelper.useOrDefault(sslParam.getKeyManagerAlgorithm(), "SunX509");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmAlgorithm);
			kmf.init(keyStore, ksPass.toCharArray());
			
			String tmAlgorithm = ObjectHelper.useOrDefault(sslParam.getTrustManagerAlgorithm(), "SunX509");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmAlgorithm);
			tmf.init((KeyStore) null);
			
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
		}
		return sslContext;
	}
	
	/**
	 * Both socket constructors connect at once, so every setting after the socket is created is
	 * applied to a connected socket. The host is resolved once, and that address serves both the
	 * trust decision and the connection.
	 */
	static Socket createTCPSocket(TCPClientConfig config) {
		boolean isSecure = Boolean.TRUE.equals(config.getEnableSSL());
		InetAddress address = ObjectHelper.callIf(
			config.getHost() != null,
			() -> InetAddress.getByName(config.getHost())
		);		
		Socket socket = ObjectHelper.callOrElse(
			isSecure,
			() -> {
				SSLParam sslParam = ObjectHelper.useOrDefault(config.getSSLParam(), SSLParam::new);
				SSLContext sslContext = createSSLContext(sslParam, address.getHostAddress());
				SSLSocketFactory factory = sslContext.getSocketFactory();
				SSLSocket sslSocket = (SSLSocket) factory.createSocket(address, config.getPort());
				// From here on, any failure closes the new TLS socket before rethrowing, with a
				// failure to close attached as suppressed, so a half-configured connection is not
				// left open.
				try {
				// Hostname checking is turned on only when not trusting all. The HTTPS algorithm
				// makes the handshake match the server certificate against the host.
				if (!isTrustAll(sslParam, address.getHostAddress())) {
					SSLParameters sslParameters = sslSocket.getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParameters);
				}
				StringSet inEnableProtocols = ObjectHelper.useOrDefault(sslParam.getEnabledProtocols(), StringSet::new);
				StringSet supportedProtocols = new StringSet(Arrays.asList(sslSocket.getSupportedProtocols()));
				// A request that is empty or contains "*" means every supported protocol.
				// Otherwise the request is copied, and each protocol the socket does not support
				// is removed. Asking for TLSv1.3 and SSLv2 on a socket that supports TLSv1.2 and
				// TLSv1.3 enables only TLSv1.3.
				StringSet enabledProtocols = ObjectHelper.callOrElse(
					!inEnableProtocols.isEmpty() && !inEnableProtocols.contains("*"), 
					() -> new StringSet(inEnableProtocols),
					() -> supportedProtocols
				);
				for (String protocol : inEnableProtocols) {
					ObjectHelper.runIf(
						!supportedProtocols.contains(protocol),
						() -> enabledProtocols.remove(protocol)
					);
				}
				sslSocket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
				// Cipher suites change only when some are requested, and they follow the same rule
				// as protocols. "*" takes all supported suites; otherwise unsupported names are
				// dropped from a copy of the request.
				ObjectHelper.runIf(
					sslParam.getEnabledCipherSuites() != null && !sslParam.getEnabledCipherSuites().isEmpty(), 
					() -> {
						StringSet supportedCiphers = new StringSet(Arrays.asList(sslSocket.getSupportedCipherSuites()));
						StringSet enabledCipherSuites = ObjectHelper.callOrElse(
							sslParam.getEnabledCipherSuites().contains("*"),
							() -> supportedCiphers, 
							() -> new StringSet(sslParam.getEnabledCipherSuites())
						);						
						for (String chiper : sslParam.getEnabledCipherSuites()) {
							ObjectHelper.runIf(
								!supportedCiphers.contains(chiper),
								() -> enabledCipherSuites.remove(chiper)
							);
						}
						sslSocket.setEnabledCipherSuites(enabledCipherSuites.toArray(new String[0]));
					}
				);
				ObjectHelper.runIf(
					sslParam.getEnableSessionCreation() != null,
					() -> sslSocket.setEnableSessionCreation(sslParam.getEnableSessionCreation())
				);
				ObjectHelper.runIf(
					sslParam.getNeedClientAuth() != null,
					() -> sslSocket.setNeedClientAuth(sslParam.getNeedClientAuth())
				);
				ObjectHelper.runIf(
					sslParam.getUseClientMode() != null,
					() -> sslSocket.setUseClientMode(sslParam.getUseClientMode())
				);
				ObjectHelper.runIf(
					sslParam.getWantClientAuth() != null,
					() -> sslSocket.setWantClientAuth(sslParam.getWantClientAuth())
				);
				// The handshake runs unless enableHandshake is explicitly false, so a null setting
				// still completes the handshake before the socket is returned.
				ObjectHelper.callIf(
					!Boolean.FALSE.equals(sslParam.getEnableHandshake()),
					() -> {
						sslSocket.startHandshake();
						return null;
					}
				);
				} catch (Exception e) {
					try { sslSocket.close(); } catch (Exception ce) { e.addSuppressed(ce); }
					throw e;
				}
				return sslSocket;
			},
			() -> new Socket(address, config.getPort())
		);
		// configuration
		ObjectHelper.callIf(
			config.getKeepAlive() != null,
			() -> {
				socket.setKeepAlive(config.getKeepAlive());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getUrgentData() != null,
			() -> {
				socket.setOOBInline(config.getUrgentData());
				return null;
			}
		);
		// Each prepared option is passed to Socket.setOption by reflection, in the map's iteration
		// order.
		ObjectHelper.callIf(
			mtdSocketSetOption != null && config.getSocketOptions() != null,
			() -> {
				for (Map.Entry<String, SocketOpt> entry : config.getSocketOptions().entrySet()) {
					mtdSocketSetOption.invoke(
						socket, 
						entry.getValue().getOptionName(), 
						entry.getValue().getOptionValue()
					);
				}
				return null;
			}
		);
		// performance
		ObjectHelper.runIf(
			config.getPerformancePref() != null,
			() -> {
				PerformancePref performancePref = config.getPerformancePref();
				socket.setPerformancePreferences(
					performancePref.getConnectionTime(),
					performancePref.getLatency(),
					performancePref.getBandwidth()
				);
			}
		);
		// Buffer sizes are applied only when positive; zero or a negative value keeps the socket's
		// own size.
		ObjectHelper.callIf(
			config.getReceiveBufferSize() != null && config.getReceiveBufferSize() > 0,
			() -> {
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getReuseAddress() != null,
			() -> {
				socket.setReuseAddress(config.getReuseAddress());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getSendBufferSize() != null && config.getSendBufferSize() > 0,
			() -> {
				socket.setSendBufferSize(config.getSendBufferSize());
				return null;
			}
		);
		// SO_LINGER is set only when the enable flag is present and the linger time is above zero,
		// so a zero linger time leaves the option untouched.
		ObjectHelper.callIf(
			config.getSoLingerEnable() != null && TimeValue.isGreaterThanZero(config.getSoLingerValue()),
			() -> {
				socket.setSoLinger(config.getSoLingerEnable(), config.getSoLingerValue().toMillis().intValue());
				return null;
			}
		);
		// A positive timeout is applied in milliseconds, so a TimeValue of 5 seconds gives
		// setSoTimeout(5000).
		ObjectHelper.callIf(
			TimeValue.isGreaterThanZero(config.getSoTimeout()),
			() -> {
				socket.setSoTimeout(config.getSoTimeout().toMillis().intValue());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getTcpNoDelay() != null,
			() -> {
				socket.setTcpNoDelay(config.getTcpNoDelay());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getTrafficClass() != null,
			() -> {
				socket.setTrafficClass(config.getTrafficClass());
				return null;
			}
		);
		return socket;
	}	
	
	/**
	 * The datagram socket binds to any free local port. Broadcast, options, buffers, timeout and
	 * traffic class follow the same skip rules as on the TCP path.
	 */
	static DatagramSocket createUDPSocket(UDPClientConfig config) throws SocketException {
		DatagramSocket socket = new DatagramSocket();
		ObjectHelper.callIf(
			config.getBroadcast() != null,
			() -> {
				socket.setBroadcast(config.getBroadcast());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getSocketOptions() != null,
			() -> {
				setDatagramSocketOptions(socket, config.getSocketOptions());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getReceiveBufferSize() != null && config.getReceiveBufferSize() > 0,
			() -> {
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getReuseAddress() != null,
			() -> {
				socket.setReuseAddress(config.getReuseAddress());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getSendBufferSize() != null && config.getSendBufferSize() > 0,
			() -> {
				socket.setSendBufferSize(config.getSendBufferSize());
				return null;
			}
		);
		ObjectHelper.callIf(
			TimeValue.isGreaterThanZero(config.getSoTimeout()),
			() -> {
				socket.setSoTimeout(config.getSoTimeout().toMillis().intValue());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getTrafficClass() != null,
			() -> {
				socket.setTrafficClass(config.getTrafficClass());
				return null;
			}
		);
		return socket;
	}
	
	/**
	 * Applies each prepared option through DatagramSocket.setOption by reflection, or does nothing
	 * when that method was not found.
	 */
	@SuppressWarnings("resource")
	private static void setDatagramSocketOptions(DatagramSocket socket, Map<String, SocketOpt> socketOptions) {
		ObjectHelper.callIf(
			mtdDatagramSocketSetOption != null,
			() -> {
				for (Map.Entry<String, SocketOpt> entry : socketOptions.entrySet()) {
					mtdDatagramSocketSetOption.invoke(
						socket, 
						entry.getValue().getOptionName(), 
						entry.getValue().getOptionValue()
					);
				}
				return null;
			}
		);
	}

}
