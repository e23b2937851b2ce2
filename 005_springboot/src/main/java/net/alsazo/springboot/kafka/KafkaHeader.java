/*
 * Holds the names of the record headers used for request/reply messaging. Each setter stores one
 * name and returns the same instance, so the calls chain. Call prepareDefault after the setters,
 * because a later setter can put a blank name back and nothing fills it in again.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;

import org.springframework.kafka.support.KafkaHeaders;

import lombok.Getter;

import net.alsazo.springboot.helper.StringHelper;

/**
 * Names of the record headers used for request/reply. Setters chain; prepareDefault fills blank
 * names with the defaults.
 */
@Getter
public class KafkaHeader implements Serializable {

	private static final long serialVersionUID = -2890614453357112207L;

	private String correlationId;
	
	private String replyTopic;
	
	private String replyPartition;
	
	private String replyErrorCode;
	
	private String replyErrorText;
	
	public KafkaHeader setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
		return this;
	}
	
	public KafkaHeader setReplyTopic(String replyTopic) {
		this.replyTopic = replyTopic;
		return this;
	}
	
	public KafkaHeader setReplyPartition(String replyPartition) {
		this.replyPartition = replyPartition;
		return this;
	}
	
	public KafkaHeader setReplyErrorCode(String replyErrorCode) {
		this.replyErrorCode = replyErrorCode;
		return this;
	}
	
	public KafkaHeader setReplyErrorText(String replyErrorText) {
		this.replyErrorText = replyErrorText;
		return this;
	}
	
	/**
	 * A name that StringHelper.isBlank rejects falls back to its default, and any other name is
	 * kept as set. For example, with only replyTopic set to "myReply", replyTopic stays "myReply"
	 * and the other four names take their defaults.
	 */
	public KafkaHeader prepareDefault() {
		correlationId = StringHelper.isBlank(correlationId) ? KafkaHeaders.CORRELATION_ID : correlationId;
		replyTopic = StringHelper.isBlank(replyTopic) ? KafkaHeaders.REPLY_TOPIC : replyTopic;
		replyPartition = StringHelper.isBlank(replyPartition) ? KafkaHeaders.REPLY_PARTITION : replyPartition;
		// The two error-header defaults are built from KafkaHeaders.PREFIX plus a fixed suffix,
		// not taken from a single KafkaHeaders constant.
		replyErrorCode = StringHelper.isBlank(replyErrorCode) ? KafkaHeaders.PREFIX + "replyErrorCode" : replyErrorCode;
		replyErrorText = StringHelper.isBlank(replyErrorText) ? KafkaHeaders.PREFIX + "replyErrorText" : replyErrorText;
		return this;
	}
	
}
