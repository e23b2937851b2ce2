/*
 * Builds Spring KafkaTemplate and ReplyingKafkaTemplate instances from a SenderParams, which
 * supplies the producer factory and the sender settings. Each option is applied only when it is
 * configured, and most applied values are recorded as strings in a StringMap under "sender.*" or
 * "reply.*" keys. createReplyingKafkaTemplate first runs the plain-template setup and then adds
 * the reply options, so a replying template carries both key groups. Configured strategy objects
 * are turned into typed instances through HelperCommon.getObjectByType, and a null result skips
 * the setter. checkTopic and setRecordHeaders are small helpers for outgoing records.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.CorrelationKey;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.converter.RecordMessageConverter;
import org.springframework.kafka.support.micrometer.KafkaTemplateObservationConvention;
import org.springframework.messaging.converter.SmartMessageConverter;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.util.Assert;

final class HelperProducer {
	
	private HelperProducer() {}
	
	/**
	 * autoFlush is true only when set to Boolean.TRUE, so null means false. The recorded settings
	 * reach the caller only through a non-null properties map; otherwise they go into a new map
	 * that is discarded.
	 */
	@SuppressWarnings("unchecked")
	static <K, V> KafkaTemplate<K, V> createKafkaTemplate(SenderParams<K, V> senderParams, StringMap properties) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		KafkaTemplate<K, V> template = new KafkaTemplate<>(
			senderParams.getProducerFactory(),
			Boolean.TRUE.equals(senderParams.getInput().getAutoFlush())
		);
		updateKafkaTemplate(template, senderParams, kprops);
		return template;
	}
	
	/**
	 * Every setter sits behind a presence test, so unset options keep the template's own defaults.
	 * Micrometer tags and the tags provider are applied but not recorded in kprops.
	 */
	@SuppressWarnings("unchecked")
	private static <K, V> void updateKafkaTemplate(KafkaTemplate<K, V> template, SenderParams<K, V> senderParams, StringMap properties) {
		StringMap kprops =  ObjectHelper.useOrDefault(properties, StringMap::new);
		// isReply is written as false here. The replying path overwrites it with true after this
		// method returns, so that order must be kept.
		kprops.put("sender.isReply", Boolean.FALSE.toString());
		kprops.put("sender.autoFlush", "" + Boolean.TRUE.equals(senderParams.getInput().getAutoFlush()));
		ProducerProperties.Sender sender = ObjectHelper.useOrDefault(senderParams.getInput(), ProducerProperties.Sender::new);
		ObjectHelper.runIf(sender.getAllowNonTransactional() != null, () -> {
			template.setAllowNonTransactional(sender.getAllowNonTransactional());
			kprops.put("sender.allowNonTransactional", sender.getAllowNonTransactional().toString());
		});
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(sender.getCloseTimeout()), () -> {
			// The close timeout is applied only when greater than zero and converted through
			// nanoseconds. For example, a TimeValue of 5 seconds becomes Duration PT5S and is
			// recorded as "PT5S".
			Duration duration = Duration.ofNanos(sender.getCloseTimeout().toNanos());
			template.setCloseTimeout(duration);
			kprops.put("sender.closeTimeout", duration.toString());
		});
		// The unchecked assignment from the raw ConsumerFactory class to ConsumerFactory<K, V> is
		// why the method carries @SuppressWarnings.
		ConsumerFactory<K, V> consumerFactory = HelperCommon.getObjectByType(sender.getConsumerFactory(), ConsumerFactory.class);
		ObjectHelper.runIf(consumerFactory != null, () -> {
			template.setConsumerFactory(consumerFactory);
			kprops.put("sender.consumerFactory", consumerFactory.getClass().getName());
		});
		RecordMessageConverter recordMessageConverter = HelperCommon.getObjectByType(sender.getRecordMessageConverter(), RecordMessageConverter.class);
		ObjectHelper.runIf(recordMessageConverter != null, () -> {
			template.setMessageConverter(recordMessageConverter);
			kprops.put("sender.recordMessageConverter", recordMessageConverter.getClass().getName());
		});
		SmartMessageConverter smartMessageConverter = HelperCommon.getObjectByType(sender.getSmartMessageConverter(), SmartMessageConverter.class);
		ObjectHelper.runIf(smartMessageConverter != null, () -> {
			template.setMessagingConverter(smartMessageConverter);
			kprops.put("sender.smartMessageConverter", smartMessageConverter.getClass().getName());
		});
		ObjectHelper.runIf(sender.getMicrometerEnabled() != null, () -> {
			template.setMicrometerEnabled(sender.getMicrometerEnabled());
			kprops.put("sender.micrometerEnabled", sender.getMicrometerEnabled().toString());
		});
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () ->  {
			template.setMicrometerTags(sender.getMicrometerTags());
		});
		// The result is cast from the raw Function type without checking its generic parameters,
		// so a function with other argument types fails only when the template calls it.
		Function<ProducerRecord<?, ?>, Map<String, String>> micrometerTagsProvider = HelperCommon.getObjectByType(sender.getMicrometerTagsProvider(), Function.class);
		ObjectHelper.runIf(micrometerTagsProvider != null, () -> {
			template.setMicrometerTagsProvider(micrometerTagsProvider);
		});
		KafkaTemplateObservationConvention observationConvention = HelperCommon.getObjectByType(sender.getObservationConvention(), KafkaTemplateObservationConvention.class);
		ObjectHelper.runIf(observationConvention != null, () -> {
			template.setObservationConvention(observationConvention);
			kprops.put("sender.observationConvention", observationConvention.getClass().getName());
		});
		ObjectHelper.runIf(sender.getObservationEnabled() != null, () -> {
			template.setObservationEnabled(sender.getObservationEnabled());
			kprops.put("sender.observationEnabled", sender.getObservationEnabled().toString());
		});
		ProducerInterceptor<K, V> producerInterceptor = HelperCommon.getObjectByType(sender.getProducerInterceptor(), ProducerInterceptor.class);
		ObjectHelper.runIf(producerInterceptor != null, () -> {
			template.setProducerInterceptor(producerInterceptor);
			kprops.put("sender.producerInterceptor", producerInterceptor.getClass().getName());
		});
		ProducerListener<K, V> producerListener = HelperCommon.getObjectByType(sender.getProducerListener(), ProducerListener.class);
		ObjectHelper.runIf(producerListener != null, () -> {
			template.setProducerListener(producerListener);
			kprops.put("sender.producerListener", producerListener.getClass().getName());
		});
		ObjectHelper.runIf(sender.getTransactionIdPrefix() != null, () -> {
			template.setTransactionIdPrefix(sender.getTransactionIdPrefix());
			kprops.put("sender.transactionIdPrefix", sender.getTransactionIdPrefix());
		});
	}
	
	/**
	 * The container supplies the replies for the template. autoFlush uses the same rule as the
	 * plain template.
	 */
	static <K, V, R> ReplyingKafkaTemplate<K, V, R> createReplyingKafkaTemplate(
		SenderParams<K, V> senderParams, 
		StringMap properties,
		ProducerProperties.Reply reply,
		GenericMessageListenerContainer<K, R> container
	) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		ReplyingKafkaTemplate<K, V, R> template = new ReplyingKafkaTemplate<>(
			senderParams.getProducerFactory(),
			container,
			Boolean.TRUE.equals(senderParams.getInput().getAutoFlush())
		);	
		updateReplyingKafkaTemplate(template, senderParams, kprops, reply);
		return template;
	}
	
	@SuppressWarnings("unchecked")
	private static <K, V, R> void updateReplyingKafkaTemplate(
		ReplyingKafkaTemplate<K, V, R> template, 
		SenderParams<K, V> senderParams,
		StringMap properties,
		ProducerProperties.Reply reply
	) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		// The base setup runs first and writes the sender keys, including isReply=false. The next
		// line then marks the map as a reply template.
		updateKafkaTemplate(template, senderParams, properties);
		
		kprops.put("sender.isReply", Boolean.TRUE.toString());
		
		ProducerProperties.Reply creply = ObjectHelper.useOrDefault(reply, ProducerProperties.Reply::new);
		ObjectHelper.runIf(creply.getAutoStartup() != null, () -> {
			template.setAutoStartup(creply.getAutoStartup());
			kprops.put("reply.autoStartup", creply.getAutoStartup().toString());
		});
		ObjectHelper.runIf(creply.getBinaryCorrelation() != null, () -> {
			template.setBinaryCorrelation(creply.getBinaryCorrelation());
			kprops.put("reply.binaryCorrelation", creply.getBinaryCorrelation().toString());
		});
		ObjectHelper.runIf(creply.getCorrelationHeaderName() != null, () -> {
			template.setCorrelationHeaderName(creply.getCorrelationHeaderName());
			kprops.put("reply.correlationHeaderName", creply.getCorrelationHeaderName());
		});
		Function<ProducerRecord<K, V>, CorrelationKey> correlationIdStrategy = HelperCommon.getObjectByType(creply.getCorrelationIdStrategy(), Function.class);
		ObjectHelper.runIf(correlationIdStrategy != null, () -> {
			template.setCorrelationIdStrategy(correlationIdStrategy);
			kprops.put("reply.correlationIdStrategy", correlationIdStrategy.getClass().getName());
		});
		// As with the close timeout, the value must be greater than zero. For example, 30 seconds
		// is recorded as "PT30S".
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(creply.getDefaultReplyTimeout()), () -> {
			Duration duration = Duration.ofNanos(creply.getDefaultReplyTimeout().toNanos());
			template.setDefaultReplyTimeout(duration);
			kprops.put("reply.defaultReplyTimeout", duration.toString());
		});
		ObjectHelper.runIf(creply.getPhase() != null, () -> {
			template.setPhase(creply.getPhase());
			kprops.put("reply.phase", creply.getPhase().toString());
		});
		Function<ConsumerRecord<?, ?>, Exception> replyErrorChecker = HelperCommon.getObjectByType(creply.getReplyErrorChecker(), Function.class);
		ObjectHelper.runIf(replyErrorChecker != null, () -> {
			template.setReplyErrorChecker(replyErrorChecker);
			kprops.put("reply.replyErrorChecker", replyErrorChecker.getClass().getName());
		});
		ObjectHelper.runIf(creply.getReplyPartitionHeaderName() != null, () -> {
			template.setReplyPartitionHeaderName(creply.getReplyPartitionHeaderName());
			kprops.put("reply.replyPartitionHeaderName", creply.getReplyPartitionHeaderName());
		});
		ObjectHelper.runIf(creply.getReplyTopicHeaderName() != null, () -> {
			template.setReplyTopicHeaderName(creply.getReplyTopicHeaderName());
			kprops.put("reply.replyTopicHeaderName", creply.getReplyTopicHeaderName());
		});
		TaskScheduler scheduler = ObjectHelper.instanceOf(creply.getScheduler(), TaskScheduler.class);
		ObjectHelper.runIf(scheduler != null, () -> {
			template.setTaskScheduler(scheduler);
			kprops.put("reply.scheduler", scheduler.getClass().getName());
		});
		
		// Shared reply topic defaults to on: only an explicit Boolean.FALSE turns it off, and null
		// gives true.
		template.setSharedReplyTopic(!Boolean.FALSE.equals(creply.getSharedReplyTopic()));
		kprops.put("reply.sharedReplyTopic", "" + !Boolean.FALSE.equals(creply.getSharedReplyTopic()));
	}
		
	/**
	 * Ensures a record is sent to the topic this sender was set up for. topic must be non-null
	 * because equals is called on it. On a mismatch Assert throws IllegalArgumentException naming
	 * both topics, for example "Invalid topic: orders != payments".
	 */
	static <K, V> void checkTopic(String topic, ProducerRecord<K, V> data) {
		Assert.isTrue(
			topic.equals(data.topic()),
			StringHelper.format("Invalid topic: {} != {}", topic, data.topic())
		);
	}

	/**
	 * Headers are appended in the given order and existing headers are kept, so a repeated key
	 * adds another header rather than replacing the old one. A null array does nothing.
	 */
	static <K, V> void setRecordHeaders(ProducerRecord<K, V> precord, Header... headers) {
		if (headers != null) {
			for (Header header: headers) {
				precord.headers().add(header);
			}
		}
	}
	
}
