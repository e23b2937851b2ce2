/*
 * Mutable, chainable settings for a client socket: endpoint, buffer sizes, timeout, traffic class,
 * SSL switch and parameters, and named socket options. Every setter returns this, and ClientHelper
 * reads the getters when it builds and configures a socket. Socket options live in a map keyed by
 * name, and each one is prepared as it is added so that ClientHelper can later apply it by
 * reflection.
 */
package net.alsazo.springboot.network.client;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.TimeValue;

/**
* 
* Client configuration for TCP or UDP
*
* TCP has additional parameters: 
*   - keepAlive
*   - urgentData
*   - performancePref
*   - soLingerEnable
*   - soLingerValue
*   - tcpNoDelay
*
* UDP has additional parameters:
*   - broadcast
*/
@Getter
public class ClientConfig implements Serializable {
	
	private static final long serialVersionUID = -6717809870170006762L;
	
	private Integer port;
	private String host;
	private InetSocketAddress address;	
	private Map<String, SocketOpt> socketOptions;
	private Integer receiveBufferSize;
	private Boolean reuseAddress;
	private Integer sendBufferSize;
	private TimeValue soTimeout;	
	private Integer trafficClass;
	private Boolean enableSsl;
	private SSLParam sslParam;
	
	public ClientConfig setPort(Integer port) {
		this.port = port;
		return this;
	}
	
	public ClientConfig setHost(String host) {
		this.host = host;
		return this;
	}
	
	/**
	 * Returns the explicit address when one was set. Otherwise it builds a new one from host and
	 * port on each call without storing it, so later host or port changes still take effect.
	 */
	public InetSocketAddress getAddress() {
		return ObjectHelper.useOrDefault(
			address, 
			() -> new InetSocketAddress(host, port)
		);
	}
	
	public ClientConfig setAddress(InetSocketAddress address) {
		this.address = address;
		return this;
	}
	
	/**
	 * Keeps the caller's map itself, not a copy, and changes its entries in place. An option with
	 * no name takes its map key as its name, and then each option is prepared. Passing null clears
	 * the options.
	 */
	public ClientConfig setSocketOptions(Map<String, SocketOpt> socketOptions) {
		this.socketOptions = socketOptions;
		ObjectHelper.runIf(
			socketOptions != null,
			() -> {
				for (Map.Entry<String, SocketOpt> entry : socketOptions.entrySet()) {
					entry
					.getValue()
					.setName(
						ObjectHelper.useOrDefault(
							entry.getValue().getName(), 
							entry.getKey()
						)
					)
					.prepareOption();
				}
			}
		);
		return this;
	}
	
	/**
	 * Ignored unless the option and its name, type and value are all present. The map is created
	 * on first use as a LinkedHashMap, so options keep insertion order. A repeated name replaces
	 * the earlier entry, and the stored value is what prepareOption returns.
	 */
	public ClientConfig setSocketOption(SocketOpt socketOpt) {
		ObjectHelper.runIf(
			socketOpt != null && 
			socketOpt.getName() != null &&
			socketOpt.getType() != null &&
			socketOpt.getValue() != null,
			() -> {
				socketOptions = ObjectHelper.useOrDefault(
					socketOptions, 
					() -> new LinkedHashMap<>()
				);
				socketOptions.put(socketOpt.getName(), socketOpt.prepareOption());
			}
		);
		return this;
	}
	
	/**
	 * The type falls back to the value's runtime class, and the value is stored as text, so an
	 * Integer 1024 becomes "1024". Nothing happens when the name or value is null.
	 */
	public <T> ClientConfig setSocketOption(String name, Class<T> type, T value) {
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
	
	public ClientConfig setReceiveBufferSize(Integer receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
		return this;
	}
	
	public ClientConfig setReuseAddress(Boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
		return this;
	}
	
	public ClientConfig setSendBufferSize(Integer sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
		return this;
	}
	
	public ClientConfig setSoTimeout(TimeValue soTimeout) {
		this.soTimeout = soTimeout;
		return this;
	}
	
	public ClientConfig setTrafficClass(Integer trafficClass) {
		this.trafficClass = trafficClass;
		return this;
	}
	
	public ClientConfig setEnableSSL(Boolean enableSsl) {
		this.enableSsl = enableSsl;
		return this;
	}
	
	public ClientConfig setSSLParam(SSLParam sslParam) {
		this.sslParam = sslParam;
		return this;
	}

	public Boolean getEnableSSL() {
		return enableSsl;
	}
	
	public SSLParam getSSLParam() {
		return sslParam;
	}
	
}
