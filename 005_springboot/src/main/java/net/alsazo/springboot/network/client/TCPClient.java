/*
 * Wraps a TCP client configuration and opens sockets from it. The client owns a private
 * TCPClientConfig. Constructors and setConfig copy a given configuration's values into it, and
 * every setter writes through to it, so createSocket always reads the current values. Each
 * createSocket call builds a new socket through ClientHelper.
 */
package net.alsazo.springboot.network.client;

import java.net.Socket;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.network.object.PerformancePref;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.TimeValue;

public class TCPClient {	
	
	private final TCPClientConfig config;
	
	public TCPClient() {
		this(null);
	}
	
	/**
	 * Copies values rather than keeping the caller's object. The SSL parameters and the socket
	 * option map are the same objects, though, so changing them later through the caller still
	 * affects this client.
	 */
	public TCPClient(TCPClientConfig config) {
		this.config = new TCPClientConfig();
		setConfig(config);
	}
	
	/**
	 * Host and port are set after the copy, so they override the configuration's values, including
	 * with null.
	 */
	public TCPClient(String host, Integer port, TCPClientConfig config) {
		this(config);
		setHost(host);
		setPort(port);
	}
	
	/**
	 * Same as the three-argument form, except that the secure flag also overrides the
	 * configuration's SSL switch.
	 */
	public TCPClient(boolean secure, String host, Integer port, TCPClientConfig config) {
		this(config);
		setEnableSSL(secure);
		setHost(host);
		setPort(port);
	}
	
	public TCPClientConfig getConfig() {
		return config;
	}
	
	/**
	 * A null configuration changes nothing. Otherwise every listed field is overwritten, so a
	 * value missing from the new configuration clears the one set before. Passing the socket
	 * options again names and prepares each entry once more.
	 */
	public TCPClient setConfig(TCPClientConfig config) {
		ObjectHelper.runIf(
			config != null,			
			() -> {
				this.config.setSSLParam(config.getSSLParam())
				.setEnableSSL(config.getEnableSSL())
				.setHost(config.getHost())
				.setKeepAlive(config.getKeepAlive())
				.setPerformancePref(config.getPerformancePref())
				.setPort(config.getPort())
				.setReceiveBufferSize(config.getReceiveBufferSize())
				.setReuseAddress(config.getReuseAddress())
				.setSendBufferSize(config.getSendBufferSize())
				.setSocketOptions(config.getSocketOptions())	
				.setSoLinger(config.getSoLingerEnable(), config.getSoLingerValue())
				.setSoTimeout(config.getSoTimeout())
				.setTcpNoDelay(config.getTcpNoDelay())
				.setTrafficClass(config.getTrafficClass())
				.setUrgentData(config.getUrgentData());
			}
		);
		return this;
	}
	
	public TCPClient setKeepAlive(Boolean keepAlive) {
		this.config.setKeepAlive(keepAlive);
		return this;
	}
	
	public TCPClient setUrgentData(Boolean urgentData) {
		this.config.setUrgentData(urgentData);
		return this;
	}
	
	public TCPClient setPerformancePref(PerformancePref performancePref) {
		this.config.setPerformancePref(performancePref);
		return this;
	}
	
	public TCPClient setSoLingerEnable(Boolean soLingerEnable) {
		this.config.setSoLingerEnable(soLingerEnable);
		return this;
	}
	
	public TCPClient setSoLingerValue(TimeValue soLingerValue) {
		this.config.setSoLingerValue(soLingerValue);
		return this;
	}
	
	public TCPClient setSoLinger(Boolean enable, TimeValue value) {
		this.config.setSoLinger(enable, value);
		return this;
	}
	
	public TCPClient setTcpNoDelay(Boolean tcpNoDelay) {
		this.config.setTcpNoDelay(tcpNoDelay);
		return this;
	}
	
	public TCPClient setPort(Integer port) {
		this.config.setPort(port);
		return this;
	}
	
	public TCPClient setHost(String host) {
		this.config.setHost(host);
		return this;
	}
	
	public TCPClient setSocketOptions(Map<String, SocketOpt> socketOptions) {
		this.config.setSocketOptions(socketOptions);
		return this;
	}
	
	public TCPClient setSocketOption(SocketOpt socketOpt) {
		this.config.setSocketOption(socketOpt);
		return this;
	}
	
	public <T> TCPClient setSocketOption(String name, Class<T> type, T value) {
		this.config.setSocketOption(name, type, value);
		return this;
	}
	
	public TCPClient setReceiveBufferSize(Integer receiveBufferSize) {
		this.config.setReceiveBufferSize(receiveBufferSize);
		return this;
	}
	
	public TCPClient setReuseAddress(Boolean reuseAddress) {
		this.config.setReuseAddress(reuseAddress);
		return this;
	}
	
	public TCPClient setSendBufferSize(Integer sendBufferSize) {
		this.config.setSendBufferSize(sendBufferSize);
		return this;
	}
	
	public TCPClient setSoTimeout(TimeValue soTimeout) {
		this.config.setSoTimeout(soTimeout);
		return this;
	}
	
	public TCPClient setTrafficClass(Integer trafficClass) {
		this.config.setTrafficClass(trafficClass);
		return this;
	}
	
	public TCPClient setEnableSSL(Boolean enableSSL) {
		this.config.setEnableSSL(enableSSL);
		return this;
	}
	
	public TCPClient setSSLParam(SSLParam sslParam) {
		this.config.setSSLParam(sslParam);
		return this;
	}
	
	/**
	 * Each call opens a new connected socket from the current configuration. The caller owns it
	 * and must close it.
	 */
	public Socket createSocket() {
		return ClientHelper.createTCPSocket(config);
	}
		
}
