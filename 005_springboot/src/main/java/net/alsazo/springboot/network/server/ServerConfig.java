/*
 * Holds a server's mutable settings: socket parameters, socket options keyed by name, thread-pool
 * sizing and SSL parameters. Setters return this so calls chain, and Lombok's @Getter supplies the
 * reads. A null field means the setting was not given. ServerHelper.prepareServerConfig fills
 * defaults in place, createExecutorService reads the pool fields, and copyServerConfig clones a
 * config through these setters.
 */
package net.alsazo.springboot.network.server;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.TimeValue;

@Getter
public class ServerConfig implements Serializable {

	private static final long serialVersionUID = -3506085473176558471L;
	
	private Integer port;
	
	private Integer receiveBufferSize;
	
	private Integer sendBufferSize;
	
	private Boolean reuseAddress;
	
	private TimeValue soTimeout;
	
	private Map<String, SocketOpt> socketOptions;
	
	/**
	 * Only an explicit FALSE disables the worker pool; null and TRUE both build one.
	 */
	private Boolean enableExecutor;
	
	private Integer corePoolSize;
	
	private Integer maximumPoolSize;
	
	/**
	 * Zero or null gives a hand-off queue that buffers no tasks.
	 */
	private Integer queueCapacity;
	
	private TimeValue keepAliveTime;
	
	private Boolean useFixedThreadPool;
	
	private Boolean enableSsl;
	
	private SSLParam sslParam;
	
	public ServerConfig setPort(Integer port) {
		this.port = port;
		return this;
	}
	
	public ServerConfig setReceiveBufferSize(Integer receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
		return this;
	}

	public ServerConfig setSendBufferSize(Integer sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
		return this;
	}
	
	public ServerConfig setReuseAddress(Boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
		return this;
	}
	
	public ServerConfig setSoTimeout(TimeValue soTimeout) {
		this.soTimeout = soTimeout;
		return this;
	}
	
	/**
	 * Stores the given map itself rather than a copy, then completes each entry: an option with no
	 * name takes its map key, and prepareOption runs on it.
	 */
	public ServerConfig setSocketOptions(Map<String, SocketOpt> socketOptions) {
		this.socketOptions = socketOptions;
		ObjectHelper.runIf(this.socketOptions != null, () -> {
			for (Entry<String, SocketOpt> entry : socketOptions.entrySet()) {
				String name = ObjectHelper.useOrDefault(entry.getValue().getName(), entry.getKey());
				entry
				.getValue()
				.setName(name)
				.prepareOption();
			}
		});
		return this;
	}
	
	/**
	 * An option missing its name, type or value is silently ignored. The map is created on first
	 * use as a LinkedHashMap, which keeps insertion order, and a later option with the same name
	 * replaces the earlier one.
	 */
	public ServerConfig setSocketOption(SocketOpt socketOpt) {
		ObjectHelper.runIf(
			socketOpt != null 
				&& socketOpt.getName() != null 
				&& socketOpt.getType() != null 
				&& socketOpt.getValue() != null,
			() -> {
				this.socketOptions = ObjectHelper.useOrDefault(socketOptions, LinkedHashMap::new);
				this.socketOptions.put(socketOpt.getName(), socketOpt.prepareOption());
			}
		);
		return this;
	}
	
	/**
	 * When type is null, the value's runtime class is used, and the value is kept as a string:
	 * setSocketOption("x", null, 5) records Integer and "5". A null name or value leaves the
	 * config unchanged.
	 */
	public <T> ServerConfig setSocketOption(String name, Class<T> type, T value) {
		ObjectHelper.runIf(
			name != null && value != null,
			() -> setSocketOption(
				new SocketOpt()
					.setName(name)
					.setType(type != null ? type : value.getClass())
					.setValue(value + "")
			)
		);
		return this;
	}
	
	public ServerConfig setEnableExecutor(Boolean enableExecutor) {
		this.enableExecutor = enableExecutor;
		return this;
	}
	
	public ServerConfig setCorePoolSize(Integer corePoolSize) {
		this.corePoolSize = corePoolSize;
		return this;
	}

	public ServerConfig setMaximumPoolSize(Integer maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		return this;
	}
	
	public ServerConfig setQueueCapacity(Integer queueCapacity) {
		this.queueCapacity = queueCapacity;
		return this;
	}

	public ServerConfig setKeepAliveTime(TimeValue keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
		return this;
	}
	
	public ServerConfig setEnableSSL(Boolean enableSsl) {
		this.enableSsl = enableSsl;
		return this;
	}
	
	/**
	 * Written by hand because Lombok derives getEnableSsl and getSslParam from the field names,
	 * while callers use the SSL-capitalised names.
	 */
	public Boolean getEnableSSL() {
		return this.enableSsl;
	}
	
	public ServerConfig setSSLParam(SSLParam sslParam) {
		this.sslParam = sslParam;
		return this;
	}
	
	public SSLParam getSSLParam() {
		return this.sslParam;
	}
	
	public ServerConfig setUseFixedThreadPool(Boolean useFixedThreadPool) {
		this.useFixedThreadPool = useFixedThreadPool;
		return this;
	}
	
}
