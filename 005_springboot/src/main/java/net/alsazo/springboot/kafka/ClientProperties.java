/*
 * Holds Kafka client connection settings in a serializable object built by chained setters that
 * each return the same instance, with getters from Lombok. Free-form options go into an ordered
 * configs map.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.object.TimeValue;

@Getter
public class ClientProperties implements Serializable {

	private static final long serialVersionUID = -5022612300510851273L;
	
	private transient Map<String, Object> configs;
	
	private String bootstrapServers;
	
	private TimeValue requestTimeout;
	
	private TimeValue connectionMaxIdle;
	
	public ClientProperties setConfigs(Map<String, Object> configs) {
		this.configs = configs;
		return this;
	}
	
	/**
	 * A null name is ignored. The map is created on first use, including after deserialization,
	 * because the transient field comes back null. A repeated name overwrites its earlier value.
	 */
	public ClientProperties putConfig(String name, Object value) {
		if (name != null) {
			if (configs == null) {
				configs = new LinkedHashMap<>();
			}
			configs.put(name, value);
		}
		return this;
	}
	
	public ClientProperties setBootstrapServers(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
		return this;
	}
	
	public ClientProperties setRequestTimeout(TimeValue requestTimeout) {
		this.requestTimeout = requestTimeout;
		return this;
	}
	
	public ClientProperties setConnectionMaxIdle(TimeValue connectionMaxIdle) {
		this.connectionMaxIdle = connectionMaxIdle;
		return this;
	}
	
}
