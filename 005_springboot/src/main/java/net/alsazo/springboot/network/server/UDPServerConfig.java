/*
 * Configuration for the UDP server: it adds broadcast and traffic-class settings to the shared
 * ServerConfig fields and re-declares inherited setters with a UDPServerConfig return type, so
 * chained calls keep that type.
 */
package net.alsazo.springboot.network.server;

import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.TimeValue;

/**
 * Lombok generates getBroadcast() and getTrafficClass() for the two fields declared here.
 */
@Getter
public class UDPServerConfig extends ServerConfig {

	private static final long serialVersionUID = 1505042891326411825L;
	
	/**
	 * Boxed so it can stay null when unset; UDPServer does not read it directly.
	 */
	private Boolean broadcast;
	/**
	 * Held as given, with no range check here.
	 */
	private Integer trafficClass;
	
	/**
	 * Returns this so calls chain, e.g. new UDPServerConfig().setPort(9000).setBroadcast(true).
	 */
	public UDPServerConfig setBroadcast(Boolean broadcast) {
		this.broadcast = broadcast;
		return this;
	}
	
	public UDPServerConfig setTrafficClass(Integer trafficClass) {
		this.trafficClass = trafficClass;
		return this;
	}
	
	/**
	 * Each override only delegates to ServerConfig and narrows the return type.
	 */
	@Override
	public UDPServerConfig setPort(Integer port) {
		super.setPort(port);
		return this;
	}
	
	@Override
	public UDPServerConfig setReceiveBufferSize(Integer receiveBufferSize) {
		super.setReceiveBufferSize(receiveBufferSize);
		return this;
	}
	
	@Override
	public UDPServerConfig setSendBufferSize(Integer sendBufferSize) {
		super.setSendBufferSize(sendBufferSize);
		return this;
	}
	
	@Override
	public UDPServerConfig setReuseAddress(Boolean reuseAddress) {
		super.setReuseAddress(reuseAddress);
		return this;
	}
	
	@Override
	public UDPServerConfig setSoTimeout(TimeValue soTimeout) {
		super.setSoTimeout(soTimeout);
		return this;
	}
	
	@Override
	public UDPServerConfig setEnableExecutor(Boolean enableExecutor) {
		super.setEnableExecutor(enableExecutor);
		return this;
	}
	
	@Override
	public UDPServerConfig setCorePoolSize(Integer corePoolSize) {
		super.setCorePoolSize(corePoolSize);
		return this;
	}
	
	@Override
	public UDPServerConfig setMaximumPoolSize(Integer maximumPoolSize) {
		super.setMaximumPoolSize(maximumPoolSize);
		return this;
	}
	
	@Override
	public UDPServerConfig setQueueCapacity(Integer queueCapacity) {
		super.setQueueCapacity(queueCapacity);
		return this;
	}
	
	@Override
	public UDPServerConfig setKeepAliveTime(TimeValue keepAliveTime) {
		super.setKeepAliveTime(keepAliveTime);
		return this;
	}
	
	@Override
	public UDPServerConfig setSocketOptions(Map<String, SocketOpt> socketOptions) {
		super.setSocketOptions(socketOptions);
		return this;
	}
	
	@Override
	public UDPServerConfig setSocketOption(SocketOpt socketOpt) {
		super.setSocketOption(socketOpt);
		return this;
	}
	
	@Override
	public <T> UDPServerConfig setSocketOption(String name, Class<T> type, T value) {
		super.setSocketOption(name, type, value);
		return this;
	}
	
	/**
	 * Stored like the other settings; UDPServer has no SSL handshake step, unlike TCPServer.
	 */
	@Override
	public UDPServerConfig setEnableSSL(final Boolean enableSsl) {
		super.setEnableSSL(enableSsl);
		return this;
	}
	
	@Override
	public UDPServerConfig setSSLParam(SSLParam sslParam) {
		super.setSSLParam(sslParam);
		return this;
	}
	
	@Override
	public UDPServerConfig setUseFixedThreadPool(Boolean useFixedThreadPool) {
		super.setUseFixedThreadPool(useFixedThreadPool);
		return this;
	}
}
