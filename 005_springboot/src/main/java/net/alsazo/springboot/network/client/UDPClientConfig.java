package net.alsazo.springboot.network.client;

import lombok.Getter;

/**
 * Adds the UDP-only broadcast setting to ClientConfig.
 */
@Getter
public class UDPClientConfig extends ClientConfig {

	private static final long serialVersionUID = 1L;

	private Boolean broadcast;

	public UDPClientConfig setBroadcast(Boolean broadcast) {
		this.broadcast = broadcast;
		return this;
	}

}
