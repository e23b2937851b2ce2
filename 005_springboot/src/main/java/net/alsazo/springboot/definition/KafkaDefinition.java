/*
 * Holds Kafka settings as a serializable bean: a configuration file name, a KafkaProperties
 * object, flags for Kafka, reload, broadcasting and unused group and topic deletion, and a
 * broadcast topic. Setters assign and return this for chaining.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.kafka.KafkaProperties;

@Getter
public class KafkaDefinition implements Serializable {
    
	private static final long serialVersionUID = 4057183268634968178L;
	
	private String configurationFile;
	/**
	 * Java serialization of this definition fails with NotSerializableException if the
	 * KafkaProperties stored here is not itself serializable.
	 */
	private KafkaProperties properties;
	private Boolean kafkaEnabled;
	private Boolean reloadEnabled;
	private Boolean broadcastEnabled;
	/**
	 * Nothing here requires a topic when broadcastEnabled is true; the two are set independently.
	 */
	private String broadcastTopic;
	private Boolean deleteUnusedGroupAndTopic;

	public KafkaDefinition setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
		return this;
	}

	public KafkaDefinition setProperties(KafkaProperties properties) {
		this.properties = properties;
		return this;
	}

	public KafkaDefinition setKafkaEnabled(Boolean kafkaEnabled) {
		this.kafkaEnabled = kafkaEnabled;
		return this;
	}

	public KafkaDefinition setReloadEnabled(Boolean reloadEnabled) {
		this.reloadEnabled = reloadEnabled;
		return this;
	}

	public KafkaDefinition setBroadcastEnabled(Boolean broadcastEnabled) {
		this.broadcastEnabled = broadcastEnabled;
		return this;
	}

	public KafkaDefinition setBroadcastTopic(String broadcastTopic) {
		this.broadcastTopic = broadcastTopic;
		return this;
	}

	public KafkaDefinition setDeleteUnusedGroupAndTopic(Boolean deleteUnusedGroupAndTopic) {
		this.deleteUnusedGroupAndTopic = deleteUnusedGroupAndTopic;
		return this;
	}	
	
}
