/*
 * Collects the TCP client socket settings on top of the shared ClientConfig ones: keep-alive,
 * urgent data, performance preferences, linger and no-delay. Every setter stores its value and
 * returns this. The overrides of the ClientConfig setters call the superclass first and then
 * return this typed as TCPClientConfig, so one chain can mix shared and TCP-only settings without
 * a cast.
 */
package net.alsazo.springboot.network.client;

import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.network.object.PerformancePref;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.SocketOpt;
import net.alsazo.springboot.object.TimeValue;

/**
 * Adds TCP-only settings to ClientConfig. The overrides only narrow the return type for chaining.
 */
@Getter
public class TCPClientConfig extends ClientConfig {

	private static final long serialVersionUID = 1L;

	private Boolean keepAlive;
	private Boolean urgentData;
	private PerformancePref performancePref;
	/**
	 * The linger switch and the linger time are kept in two fields. They can be set one at a time
	 * or together through setSoLinger.
	 */
	private Boolean soLingerEnable;
	private TimeValue soLingerValue;
	private Boolean tcpNoDelay;

	public TCPClientConfig setKeepAlive(Boolean keepAlive) {
		this.keepAlive = keepAlive;
		return this;
	}

	public TCPClientConfig setUrgentData(Boolean urgentData) {
		this.urgentData = urgentData;
		return this;
	}

	public TCPClientConfig setPerformancePref(PerformancePref performancePref) {
		this.performancePref = performancePref;
		return this;
	}

	public TCPClientConfig setSoLingerEnable(Boolean soLingerEnable) {
		this.soLingerEnable = soLingerEnable;
		return this;
	}

	public TCPClientConfig setSoLingerValue(TimeValue soLingerValue) {
		this.soLingerValue = soLingerValue;
		return this;
	}

	/**
	 * Does the same as calling setSoLingerEnable(enable) and then setSoLingerValue(value). Either
	 * argument may be null, because the fields are boxed types.
	 */
	public TCPClientConfig setSoLinger(Boolean enable, TimeValue value) {
		this.soLingerEnable = enable;
		this.soLingerValue = value;
		return this;
	}

	public TCPClientConfig setTcpNoDelay(Boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
		return this;
	}

	/**
	 * Each override below only delegates to ClientConfig. Because it returns this as
	 * TCPClientConfig, a chain such as setHost(h).setPort(p).setKeepAlive(true) still reaches the
	 * TCP-only setters after a shared one.
	 */
	@Override
	public TCPClientConfig setPort(Integer port) {
		super.setPort(port);
		return this;
	}

	@Override
	public TCPClientConfig setHost(String host) {
		super.setHost(host);
		return this;
	}

	@Override
	public TCPClientConfig setSocketOptions(Map<String, SocketOpt> socketOptions) {
		super.setSocketOptions(socketOptions);
		return this;
	}

	@Override
	public TCPClientConfig setReceiveBufferSize(Integer receiveBufferSize) {
		super.setReceiveBufferSize(receiveBufferSize);
		return this;
	}

	@Override
	public TCPClientConfig setReuseAddress(Boolean reuseAddress) {
		super.setReuseAddress(reuseAddress);
		return this;
	}

	@Override
	public TCPClientConfig setSendBufferSize(Integer sendBufferSize) {
		super.setSendBufferSize(sendBufferSize);
		return this;
	}

	@Override
	public TCPClientConfig setSoTimeout(TimeValue soTimeout) {
		super.setSoTimeout(soTimeout);
		return this;
	}

	@Override
	public TCPClientConfig setTrafficClass(Integer trafficClass) {
		super.setTrafficClass(trafficClass);
		return this;
	}

	@Override
	public TCPClientConfig setEnableSSL(Boolean enableSsl) {
		super.setEnableSSL(enableSsl);
		return this;
	}

	@Override
	public TCPClientConfig setSSLParam(SSLParam sslParam) {
		super.setSSLParam(sslParam);
		return this;
	}

}
