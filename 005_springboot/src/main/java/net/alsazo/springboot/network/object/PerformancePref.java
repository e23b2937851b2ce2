/*
 * Holds three relative weights: connection time, latency and bandwidth. Each setter stores one int
 * and returns this so the calls chain. A weight that is never set stays 0.
 */
package net.alsazo.springboot.network.object;

import java.io.Serializable;

import lombok.Getter;

/**
 * Relative weights passed to Socket/ServerSocket.setPerformancePreferences.
 */
@Getter
public class PerformancePref implements Serializable {

	private static final long serialVersionUID = 1L;

	private int connectionTime;
	private int latency;
	private int bandwidth;

	public PerformancePref setConnectionTime(int connectionTime) {
		this.connectionTime = connectionTime;
		return this;
	}

	public PerformancePref setLatency(int latency) {
		this.latency = latency;
		return this;
	}

	public PerformancePref setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
		return this;
	}

}
