/*
 * Configuration for the TCP server: it adds a listen backlog and a performance preference to the
 * shared ServerConfig fields and re-declares inherited setters with a TCPServerConfig return type,
 * so chained calls keep that type.
 */
package net.alsazo.springboot.network.server;

import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.network.object.PerformancePref;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.TimeValue;

/**
 * Lombok generates getters only for the two fields declared here.
 */
@Getter
public class TCPServerConfig extends ServerConfig {

	private static final long serialVersionUID = 5532885181065774799L;
	
	/**
	 * Boxed so it can be left null; TCPServer.setServerConfig turns null into 0 on its own copy.
	 */
	private Integer backlog;
	/**
	 * Held as given and exposed through the generated getter.
	 */
	private PerformancePref performancePref;
	
	/**
	 * Returns this so calls can be chained, e.g. new
	 * TCPServerConfig().setPort(8080).setBacklog(50).
	 */
	public TCPServerConfig setBacklog(Integer backlog) {
		this.backlog = backlog;
		return this;
	}
	
	public TCPServerConfig setPerformancePref(PerformancePref performancePref) {
		this.performancePref = performancePref;
		return this;
	}
	
	/**
	 * Each override only delegates to ServerConfig and narrows the return type; none adds
	 * behavior.
	 */
	@Override
	public TCPServerConfig setPort(Integer port) {
		super.setPort(port);
		return this;
	}
	
	@Override
	public TCPServerConfig setReceiveBufferSize(Integer receiveBufferSize) {
		super.setReceiveBufferSize(receiveBufferSize);
		return this;
	}
	
	@Override
	public TCPServerConfig setSendBufferSize(Integer sendBufferSize) {
		super.setSendBufferSize(sendBufferSize);
		return this;
	}
	
	@Override
	public TCPServerConfig setReuseAddress(Boolean reuseAddress) {
		super.setReuseAddress(reuseAddress);
		return this;
	}
	
	@Override
	public TCPServerConfig setSoTimeout(TimeValue soTimeout) {
		super.setSoTimeout(soTimeout);
		return this;
	}
	
	@Override
	public TCPServerConfig setEnableExecutor(Boolean enableExecutor) {
		super.setEnableExecutor(enableExecutor);
		return this;
	}
	
	@Override
	public TCPServerConfig setCorePoolSize(Integer corePoolSize) {
		super.setCorePoolSize(corePoolSize);
		return this;
	}
	
	@Override
	public TCPServerConfig setMaximumPoolSize(Integer maximumPoolSize) {
		super.setMaximumPoolSize(maximumPoolSize);
		return this;
	}
	
	@Override
	public TCPServerConfig setQueueCapacity(Integer queueCapacity) {
		super.setQueueCapacity(queueCapacity);
		return this;
	}
	
	@Override
	public TCPServerConfig setKeepAliveTime(TimeValue keepAliveTime) {
		super.setKeepAliveTime(keepAliveTime);
		return this;
	}
	
	@Override
	public TCPServerConfig setSocketOptions(Map<String, SocketOpt> socketOptions) {
		super.setSocketOptions(socketOptions);
		return this;
	}
	
	@Override
	public TCPServerConfig setSocketOption(SocketOpt socketOpt) {
		super.setSocketOption(socketOpt);
		return this;
	}
	
	/**
	 * The value's type is tied to the given Class, so setSocketOption("SO_KEEPALIVE",
	 * Boolean.class, true) compiles while a String value would not.
	 */
	@Override
	public <T> TCPServerConfig setSocketOption(String name, Class<T> type, T value) {
		super.setSocketOption(name, type, value);
		return this;
	}
	
	@Override
	public TCPServerConfig setEnableSSL(Boolean enableSSL) {
		super.setEnableSSL(enableSSL);
		return this;
	}
	
	/**
	 * TCPServer.execute reads these parameters; for an SSL socket a handshake runs unless their
	 * enableHandshake is FALSE.
	 */
	@Override
	public TCPServerConfig setSSLParam(SSLParam sslParam) {
		super.setSSLParam(sslParam);
		return this;
	}
	
	@Override
	public TCPServerConfig setUseFixedThreadPool(Boolean useFixedThreadPool) {
		super.setUseFixedThreadPool(useFixedThreadPool);
		return this;
	}
}
