/*
 * Static helpers that server implementations use to turn a ServerConfig into live resources.
 * prepareServerConfig fills defaults in place, and the bound socket built by createServerSocket
 * (TCP, optionally TLS) or createDatagramSocket (UDP) then reads those values.
 * createExecutorService sizes a worker pool from the same config. The stop helpers close a
 * resource and return null, so a caller can clear its field in one assignment, and
 * startExecutorService shuts down any previous pool before building a new one. cloneServerConfig
 * copies a TCP or UDP config so the copy can be changed without touching the caller's collections.
 */
package net.alsazo.springboot.network.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.network.exception.ServerActionException;
import net.alsazo.springboot.network.object.PerformancePref;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

final class ServerHelper {

	private ServerHelper() {}
	
	/**
	 * The option class and both setOption methods are resolved by name, so this class still loads
	 * where they are absent; a null method handle makes both socket builders skip custom socket
	 * options.
	 */
	private static final Class<?> clsSocketOption = ObjectHelper.safeClassOf("java.net.SocketOption");
	
	private static final Method mtdServerSocketSetOption = ObjectHelper.safeMethodOf(ServerSocket.class, "setOption", clsSocketOption, Object.class);
	private static final Method mtdDatagramSocketSetOption = ObjectHelper.safeMethodOf(DatagramSocket.class, "setOption", clsSocketOption, Object.class);
	
	/**
	 * A no-op listener shared by every server; the unchecked cast in the accessor is harmless
	 * because it never touches the connection.
	 */
	private static final TCPServerListener defaultTCPServerListener = new TCPServerListener() {
		@Override
		public void onHandleConnection(ServerConnection connection) throws Exception {}
	};
	@SuppressWarnings("unchecked") 
	static <T extends TCPServerConnection> TCPServerListener<T> defaultTCPServerListener() { 
		return defaultTCPServerListener;
	}
	
	private static final UDPServerListener defaultUDPServerListener = new UDPServerListener() {
		@Override
		public void onHandleConnection(ServerConnection connection) throws Exception {}
	};
	@SuppressWarnings("unchecked") 
	static <T extends UDPServerConnection> UDPServerListener<T> defaultUDPServerListener() { 
		return defaultUDPServerListener; 
	}
	
	/**
	 * Builds nothing when enableExecutor is explicitly FALSE. Otherwise it builds either a fixed
	 * pool or a ThreadPoolExecutor whose unset values are derived from the processor count.
	 */
	private static ExecutorService createExecutorService(ServerInfo serverInfo) {
		ServerConfig config = ObjectHelper.useOrDefault(serverInfo.getServerConfig(), ServerConfig::new);
		return ObjectHelper.callIf(
			!Boolean.FALSE.equals(config.getEnableExecutor()),
			() -> ObjectHelper.callOrElse(
				Boolean.TRUE.equals(config.getUseFixedThreadPool()),
				() -> {
					// The fixed pool keeps corePoolSize threads, by default one per processor as
					// below; maximum size, queue and keep-alive settings are not used on this path.
					return ThreadHelper.newFixedThreadPool(ObjectHelper.useOrDefault(config.getCorePoolSize(), () -> Runtime.getRuntime().availableProcessors()));
				},
				() -> {
					// Example with 4 processors and nothing configured: core 4, max 32, queue 0,
					// keep-alive 0 ms.
					Integer availableProcessors = Runtime.getRuntime().availableProcessors();
					Integer corePoolSize = 		ObjectHelper.useOrDefault(config.getCorePoolSize(), () -> 		availableProcessors);
					Integer maxPoolSize =	 	ObjectHelper.useOrDefault(config.getMaximumPoolSize(), () -> 	availableProcessors * 8);
					Integer queueCapacity = 	ObjectHelper.useOrDefault(config.getQueueCapacity(), () -> 		0);
					// A keep-alive that is unset, zero or negative becomes 0 ms, so idle threads
					// above the core size end at once.
					Integer keepAliveTime = 	ObjectHelper.callOrElse(
													TimeValue.isGreaterThanZero(config.getKeepAliveTime()), 
													() -> config.getKeepAliveTime().toMillis().intValue(), 
													() -> 0
												);
					// With a SynchronousQueue, a task runs only if a thread is free or one more
					// can be started up to maxPoolSize. With a bounded LinkedBlockingQueue,
					// threads beyond the core size start only once the queue is full.
					BlockingQueue<Runnable> blockingQueue = ObjectHelper.callOrElse(
						queueCapacity > 0, 
						() -> new LinkedBlockingQueue<>(queueCapacity),
						() -> new SynchronousQueue<>()
					);
					ThreadPoolExecutor executor = new ThreadPoolExecutor(
						corePoolSize, 
						maxPoolSize,
						keepAliveTime,
						TimeUnit.MILLISECONDS,
						blockingQueue
					);
					// Tasks beyond the thread limit and queue are rejected with
					// RejectedExecutionException, which the servers report per connection.
					executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
					// Where the runtime supports virtual threads, the pool's threads are virtual
					// threads from this factory.
					boolean isVT = ThreadHelper.isVirtualThreadSupported();
					if (isVT) {
						ThreadFactory threadFactory = ThreadHelper.newVirtualThreadFactory();
						executor.setThreadFactory(threadFactory);
					}
					return executor;
				}
			)
		);
	}
	
	/**
	 * Any previous pool is shut down first, so only the returned executor stays live; the caller
	 * must keep the return value.
	 */
	static ExecutorService startExecutorService(
		ExecutorService executorService, 
		ServerInfo serverInfo
	) {
		stopExecutorService(executorService);
		return createExecutorService(serverInfo);
	}
	
	/**
	 * shutdownNow interrupts running tasks and drops queued ones. The null return lets callers
	 * write executor = stopExecutorService(executor).
	 */
	static ExecutorService stopExecutorService(ExecutorService executorService) {
		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdownNow();
		}
		return null;
	}
	
	/**
	 * Closing an already closed or null socket is a no-op; a close failure is wrapped in
	 * ServerActionException. Returns null so the caller's field can be cleared.
	 */
	static ServerSocket stopServerSocket(ServerSocket serverSocket) throws ServerActionException {
		if (serverSocket != null && !serverSocket.isClosed()) {
			try {
				serverSocket.close();
			} catch(Exception e) {
				throw new ServerActionException(e);
			}
		}
		return null;
	}
	
	/**
	 * Same contract as stopServerSocket, for the UDP socket.
	 */
	static DatagramSocket stopDatagramSocket(DatagramSocket datagramSocket) throws ServerActionException {
		if (datagramSocket != null && !datagramSocket.isClosed()) {
			try {
				datagramSocket.close();
			} catch(Exception e) {
				throw new ServerActionException(e);
			}
		}
		return null;
	}
	
	/**
	 * Changes the config in place and does nothing for null. Port 0 lets the system pick a free
	 * port when binding, and both buffer sizes default to 1024.
	 */
	static void prepareServerConfig(ServerConfig config) {
		ObjectHelper.runIf(
			config != null,
			() -> {
				config
				.setPort(ObjectHelper.useOrDefault(config.getPort(), 0))
				.setReceiveBufferSize(ObjectHelper.useOrDefault(config.getReceiveBufferSize(), 1024))
				.setSendBufferSize(ObjectHelper.useOrDefault(config.getSendBufferSize(), 1024))
				;
				ObjectHelper.runIf(
					Boolean.TRUE.equals(config.getEnableSSL()),
					() -> {
						// A new SSLParam is built when none is set, and it is stored back on the
						// config below, so createSSLContext reads non-null key store type, file,
						// password and algorithm names. An empty protocol set becomes {"*"}, which
						// createServerSocket expands to every protocol the socket supports.
						SSLParam sslParam = ObjectHelper.useOrDefault(config.getSSLParam(), SSLParam::new);
						StringSet enableProtocols = ObjectHelper.useOrDefault(sslParam.getEnabledProtocols(), StringSet::new);
						ObjectHelper.runIf(enableProtocols.isEmpty(), () -> {
							enableProtocols.add("*");
						});
						sslParam
						.setKeyStoreType(				ObjectHelper.useOrDefault(sslParam.getKeyStoreType(), 				"JKS"))
						.setKeyStoreFile(				ObjectHelper.useOrDefault(sslParam.getKeyStoreFile(), 				""))
						.setKeyManagerAlgorithm(		ObjectHelper.useOrDefault(sslParam.getKeyManagerAlgorithm(), 		"SunX509"))
						.setKeyStorePass(				ObjectHelper.useOrDefault(sslParam.getKeyStorePass(), 				""))
						.setTrustManagerAlgorithm(		ObjectHelper.useOrDefault(sslParam.getTrustManagerAlgorithm(), 		"SunX509"))
						.setEnabledProtocols(			enableProtocols)
						;
						config.setSSLParam(sslParam);
					}
				);
			}
		);
	}
	
	/**
	 * The key store file is opened and closed here, and the same password unlocks both the store
	 * and its keys. Initialising the trust manager with a null KeyStore uses the platform's
	 * default trust store. UDP asks for a DTLS context, TCP for a TLS one.
	 */
	private static SSLContext createSSLContext(SSLParam sslParam, boolean isUDP) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(sslParam.getKeyStoreType());
		File file = new File(sslParam.getKeyStoreFile());
		try (FileInputStream fis = new FileInputStream(file)) {
			keyStore.load(fis, sslParam.getKeyStorePass().toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(sslParam.getKeyManagerAlgorithm());
		kmf.init(keyStore, sslParam.getKeyStorePass().toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(sslParam.getTrustManagerAlgorithm());
		tmf.init((KeyStore) null);
		SSLContext sslContext = SSLContext.getInstance(isUDP ? "DTLS" : "TLS");
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
		return sslContext;
	}
	
	/**
	 * Sets reuseAddress before binding, since it has no effect once the socket is bound.
	 */
	private static <S extends ServerSocket> S bindServerSocket(S serverSocket, TCPServerConfig config) throws IOException {
		try {
			if (config.getReuseAddress() != null) {
				serverSocket.setReuseAddress(config.getReuseAddress());
			}
			// A null backlog is passed unboxed, so it must be set by this point. If binding fails,
			// the socket is closed before the exception is rethrown, so no unbound socket is left
			// open.
			serverSocket.bind(new InetSocketAddress(config.getPort()), config.getBacklog());
			return serverSocket;
		} catch (IOException | RuntimeException e) {
			serverSocket.close();
			throw e;
		}
	}
	
	/**
	 * Binds first, then applies the rest of the config; the TLS branch also sets protocols, cipher
	 * suites and client-auth flags on the bound socket.
	 */
	static ServerSocket createServerSocket(TCPServerConfig config) {
		boolean isSecure = Boolean.TRUE.equals(config.getEnableSSL());
		ServerSocket serverSocket = ObjectHelper.callOrElse(
			isSecure, 
			() -> {
				SSLParam sslParam = config.getSSLParam();
				SSLContext sslContext = createSSLContext(sslParam, false);
				SSLServerSocketFactory factory = sslContext.getServerSocketFactory();
				SSLServerSocket sslServerSocket = bindServerSocket((SSLServerSocket) factory.createServerSocket(), config);
				StringSet supportedProtocols = new StringSet(Arrays.asList(sslServerSocket.getSupportedProtocols()));
				// "*" selects every supported protocol. Otherwise the requested set is copied, and
				// the loop drops names the socket does not support: a request of {TLSv1.3, SSLv2}
				// on a socket without SSLv2 leaves {TLSv1.3}.
				StringSet enabledProtocols = ObjectHelper.callOrElse(
					sslParam.getEnabledProtocols().contains("*"),
					() -> supportedProtocols,
					() -> new StringSet(sslParam.getEnabledProtocols())
				);
				for (String protocol : sslParam.getEnabledProtocols()) {
					ObjectHelper.runIf(!supportedProtocols.contains(protocol), () -> {
						enabledProtocols.remove(protocol);
					});
				}
				sslServerSocket.setEnabledProtocols(enabledProtocols.toArray(new String[0]));
				// Cipher suites change only when a non-empty set is given; otherwise the socket
				// keeps its default suites. "*" and unsupported names are handled as for
				// protocols.
				ObjectHelper.runIf(
					sslParam.getEnabledCipherSuites() != null && !sslParam.getEnabledCipherSuites().isEmpty(), 
					() -> {
						StringSet supportedCiphers = new StringSet(Arrays.asList(sslServerSocket.getSupportedCipherSuites()));
						StringSet enabledCipherSuites = ObjectHelper.callOrElse(
							sslParam.getEnabledCipherSuites().contains("*"),
							() -> supportedCiphers,
							() -> new StringSet(sslParam.getEnabledCipherSuites())
						);
						for (String chiper : sslParam.getEnabledCipherSuites()) {
							ObjectHelper.runIf(!supportedCiphers.contains(chiper), () -> {
								enabledCipherSuites.remove(chiper);	
							});
						}
						sslServerSocket.setEnabledCipherSuites(enabledCipherSuites.toArray(new String[0]));
					}
				);
				// Each flag is applied only when set, so null leaves the socket's own default.
				ObjectHelper.runIf(sslParam.getEnableSessionCreation() != null, () -> { 
					sslServerSocket.setEnableSessionCreation(sslParam.getEnableSessionCreation());
				});
				ObjectHelper.runIf(sslParam.getNeedClientAuth() != null, () -> { 
					sslServerSocket.setNeedClientAuth(sslParam.getNeedClientAuth());
				});
				ObjectHelper.runIf(sslParam.getUseClientMode() != null, () -> {
					sslServerSocket.setUseClientMode(sslParam.getUseClientMode());
				});
				ObjectHelper.runIf(sslParam.getWantClientAuth() != null, () -> { 
					sslServerSocket.setWantClientAuth(sslParam.getWantClientAuth());
				});
				return sslServerSocket;
			},
			() -> {
				return bindServerSocket(new ServerSocket(), config);
			}
		);
		// Any failure that reaches here as a RuntimeException closes the socket, with a close
		// error attached as suppressed, so a half-configured socket is not leaked.
		try {
		ObjectHelper.runIf(config.getPerformancePref() != null, () -> {
			PerformancePref performancePref = config.getPerformancePref();
			serverSocket.setPerformancePreferences(
				performancePref.getConnectionTime(),
				performancePref.getLatency(),
				performancePref.getBandwidth()
			);
		});
		ObjectHelper.callIf(
			mtdServerSocketSetOption != null && config.getSocketOptions() != null,
			() -> {
				for (Entry<String, SocketOpt> entry : config.getSocketOptions().entrySet()) {
					// Each entry is applied through the reflective setOption with its prepared
					// option name and value.
					mtdServerSocketSetOption.invoke(serverSocket, entry.getValue().getOptionName(), entry.getValue().getOptionValue());
				}
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getReceiveBufferSize() != null,
			() -> {
				serverSocket.setReceiveBufferSize(config.getReceiveBufferSize());
				return null;
			}
		);
		// Only a positive timeout is applied, converted to whole milliseconds, so a blocking
		// accept then gives up after that time.
		ObjectHelper.callIf(
			TimeValue.isGreaterThanZero(config.getSoTimeout()),
			() -> {
				serverSocket.setSoTimeout(config.getSoTimeout().toMillis().intValue());
				return null;
			}
		);
		} catch (RuntimeException e) {
			try {
				serverSocket.close();
			} catch (IOException closeError) {
				e.addSuppressed(closeError);
			}
			throw e;
		}
		return serverSocket;
	}
	
	/**
	 * Mirrors createServerSocket for UDP; asking for SSL here throws
	 * UnsupportedOperationException.
	 */
	static DatagramSocket createDatagramSocket(UDPServerConfig config) {
		boolean isSecure = Boolean.TRUE.equals(config.getEnableSSL());
		DatagramSocket datagramSocket = ObjectHelper.callOrElse(
			isSecure, 
			() -> {
				throw new UnsupportedOperationException("SSL unsupported yet");
			},
			() -> {
				// A null address creates the socket unbound, so reuseAddress can be set before the
				// bind below; a bind failure closes it.
				DatagramSocket socket = new DatagramSocket((SocketAddress) null);
				try {
					if (config.getReuseAddress() != null) {
						socket.setReuseAddress(config.getReuseAddress());
					}
					socket.bind(new InetSocketAddress(config.getPort()));
				} catch (IOException | RuntimeException e) {
					socket.close();
					throw e;
				}
				return socket;
			}
		);
		// A RuntimeException while applying options, broadcast, buffers, timeout or traffic class
		// closes the socket before it is rethrown.
		try {
		ObjectHelper.callIf(
			config.getSocketOptions() != null,
			() -> {
				setDatagramSocketOptions(datagramSocket, config.getSocketOptions());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getBroadcast() != null,
			() -> {
				datagramSocket.setBroadcast(config.getBroadcast());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getReceiveBufferSize() != null,
			() -> {
				datagramSocket.setReceiveBufferSize(config.getReceiveBufferSize());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getSendBufferSize() != null,
			() -> {
				datagramSocket.setSendBufferSize(config.getSendBufferSize());
				return null;
			}
		);
		ObjectHelper.callIf(
			TimeValue.isGreaterThanZero(config.getSoTimeout()),
			() -> {
				datagramSocket.setSoTimeout(config.getSoTimeout().toMillis().intValue());
				return null;
			}
		);
		ObjectHelper.callIf(
			config.getTrafficClass() != null,
			() -> {
				datagramSocket.setTrafficClass(config.getTrafficClass());
				return null;
			}
		);
		} catch (RuntimeException e) {
			datagramSocket.close();
			throw e;
		}
		return datagramSocket;
	}
	
	/**
	 * Skips every option when DatagramSocket.setOption could not be resolved.
	 */
	private static void setDatagramSocketOptions(
		DatagramSocket socket, 
		Map<String, SocketOpt> socketOptions
	) 
	{
		ObjectHelper.callIf(
			mtdDatagramSocketSetOption != null,
			() -> {
				for (Entry<String, SocketOpt> entry : socketOptions.entrySet()) {
					mtdDatagramSocketSetOption.invoke(socket, entry.getValue().getOptionName(), entry.getValue().getOptionValue());
				}
				return null;
			}
		);
	}
	
	/**
	 * Both string sets are copied into new StringSet instances, so the copy's sets are
	 * independent; the other fields are copied by reference.
	 */
	private static void copySSLParam(SSLParam src, SSLParam dst) {
		if (src != null && dst != null) {
			dst
			.setClientTrustAllCertificates(	src.getClientTrustAllCertificates())
			.setEnabledCipherSuites(		ObjectHelper.callIf(src.getEnabledCipherSuites() != null, () -> new StringSet(src.getEnabledCipherSuites())))
			.setEnabledProtocols(			ObjectHelper.callIf(src.getEnabledProtocols() != null, () 		-> new StringSet(src.getEnabledProtocols())))
			.setEnableHandshake( 			src.getEnableHandshake())
			.setEnableSessionCreation( 		src.getEnableSessionCreation())
			.setKeyManagerAlgorithm( 		src.getKeyManagerAlgorithm())
			.setKeyStoreFile( 				src.getKeyStoreFile())
			.setKeyStoreType( 				src.getKeyStoreType())
			.setKeyStorePass( 				src.getKeyStorePass())
			.setNeedClientAuth( 			src.getNeedClientAuth())
			.setTrustManagerAlgorithm( 		src.getTrustManagerAlgorithm())
			.setUseClientMode( 				src.getUseClientMode())
			.setWantClientAuth( 			src.getWantClientAuth());
		}
	}
	
	/**
	 * The socket-option map is copied into a new HashMap, which does not keep the source's
	 * insertion order; setSocketOptions then runs again on the SocketOpt values, which the two
	 * configs still share.
	 */
	private static void copyServerConfig(ServerConfig src, ServerConfig dst) {
		if (src != null && dst != null) {
			dst
			.setCorePoolSize(			src.getCorePoolSize()						)
			.setEnableExecutor(			src.getEnableExecutor()						)
			.setEnableSSL(				src.getEnableSSL()							)
			.setKeepAliveTime(			src.getKeepAliveTime()						)
			.setMaximumPoolSize(		src.getMaximumPoolSize()					)
			.setPort(					src.getPort()								)
			.setQueueCapacity(			src.getQueueCapacity()						)
			.setReceiveBufferSize(		src.getReceiveBufferSize()					)
			.setReuseAddress(			src.getReuseAddress()						)
			.setSendBufferSize(			src.getSendBufferSize()						)
			.setSocketOptions(			ObjectHelper.callIf(src.getSocketOptions() != null, () -> new HashMap<>(src.getSocketOptions())))
			.setSoTimeout(				src.getSoTimeout()							)
			.setUseFixedThreadPool(		src.getUseFixedThreadPool()					)
			;
			// SSL parameters are copied into the destination's own SSLParam, or a new one, so the
			// source's SSLParam instance is never shared.
			if (src.getSSLParam() != null) {
				SSLParam dstSSLParam = ObjectHelper.useOrDefault(dst.getSSLParam(), SSLParam::new);
				copySSLParam(src.getSSLParam(), dstSSLParam);
				dst.setSSLParam(dstSSLParam);
			}
		}
	}
	
	/**
	 * Adds the UDP-only broadcast and traffic-class values before the common fields are copied.
	 */
	static UDPServerConfig cloneServerConfig(UDPServerConfig config) {
		UDPServerConfig newConfig = new UDPServerConfig()
			.setBroadcast(		config.getBroadcast())
			.setTrafficClass(	config.getTrafficClass());
		copyServerConfig(config, newConfig);
		return newConfig;
	}
	
	/**
	 * Copies the TCP-only backlog, and copies the performance preferences into a new
	 * PerformancePref so the clone has its own.
	 */
	static TCPServerConfig cloneServerConfig(TCPServerConfig config) {
		TCPServerConfig newConfig = new TCPServerConfig();
		newConfig
			.setBacklog(config.getBacklog())
			.setPerformancePref(
				ObjectHelper.callIf(
					config.getPerformancePref() != null,
					() -> new PerformancePref()
						.setBandwidth(config.getPerformancePref().getBandwidth())
						.setConnectionTime(config.getPerformancePref().getConnectionTime())
						.setLatency(config.getPerformancePref().getLatency()))
			);
		copyServerConfig(config, newConfig);
		return newConfig;
	}
	
}
