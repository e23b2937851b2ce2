/*
 * Builds Spring Kafka templates from sender and reply settings, applying each setting only when it
 * is present and noting what was applied in a string map. createKafkaTemplate and
 * createReplyingKafkaTemplate construct a template around the producer factory and then configure
 * it. The plain path calls updateKafkaTemplate directly, while the replying path reaches it
 * through updateReplyingKafkaTemplate before adding its reply settings. The properties map is
 * written in call order, so later keys replace earlier ones. Two small helpers check a record's
 * topic and append headers to a record.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.CorrelationKey;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.converter.RecordMessageConverter;
import org.springframework.kafka.support.micrometer.KafkaTemplateObservationConvention;
import org.springframework.messaging.converter.SmartMessageConverter;
import org.springframework.scheduling.TaskScheduler;

/**
 * Holds static helpers only; the private constructor stops instances.
 */
final class HelperProducer {

	private HelperProducer() {}
	
	/**
	 * The producer factory is cast unchecked to the caller's key and value types. Auto flush is on
	 * only when the input says true, so a null setting means false. Entries recorded during
	 * configuration reach the caller only through a non-null properties map.
	 */
	@SuppressWarnings("unchecked")
	static <K, V> KafkaTemplate<K, V> createKafkaTemplate(SenderParams<K, V> senderParams, StringMap properties) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		KafkaTemplate<K, V> template = new KafkaTemplate<>((ProducerFactory<K, V>)senderParams.getProducerFactory(), Boolean.TRUE.equals(senderParams.getInput().getAutoFlush()));
		updateKafkaTemplate(template, senderParams, kprops);
		return template;
	}
	
	/**
	 * Applies the optional sender settings to the template. Each value is set only when present
	 * (non-null, or a timeout above zero), so the template's defaults stay for anything left
	 * unset. The applied value, or the class name of an applied object, goes into the map under a
	 * sender.* key.
	 */
	private static <K, V> void updateKafkaTemplate(KafkaTemplate<K, V> template, SenderParams<K, V> senderParams, StringMap properties) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		// Marks a plain template; updateReplyingKafkaTemplate writes true over this key after this
		// method returns.
		kprops.put("sender.isReply", Boolean.FALSE.toString());
		// Recorded as "true" only for an explicit true; null or false give "false", matching the
		// flag passed to the constructor.
		kprops.put("sender.autoFlush", "" + Boolean.TRUE.equals(senderParams.getInput().getAutoFlush()));
		ProducerProperties.Sender sender = ObjectHelper.useOrDefault(senderParams.getInput(), ProducerProperties.Sender::new);
		ObjectHelper.runIf(sender.getAllowNonTransactional() != null, () -> {
			template.setAllowNonTransactional(sender.getAllowNonTransactional());
			kprops.put("sender.allowNonTransactional", sender.getAllowNonTransactional().toString());
		});
		// Unless the timeout is above zero, the template keeps its own close timeout. The value
		// passes through nanoseconds into a Duration, so a five second timeout is recorded as
		// PT5S.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(sender.getCloseTimeout()), () -> {
			Duration duration = Duration.ofNanos(sender.getCloseTimeout().toNanos());
			template.setCloseTimeout(duration);
			kprops.put("sender.closeTimeout", duration.toString());
		});
		// Configured objects are resolved by type through HelperCommon; a null result skips both
		// the setter and the map entry. The same pattern repeats for each converter, convention,
		// interceptor and listener below.
		@SuppressWarnings("unchecked")
		ConsumerFactory<K, V> consumerFactory = HelperCommon.getObjectByType(sender.getConsumerFactory(), ConsumerFactory.class);
		ObjectHelper.runIf(consumerFactory != null, () -> {
			template.setConsumerFactory(consumerFactory);
			kprops.put("sender.consumerFactory", consumerFactory.getClass().getName());
		});
		
		// The record converter and the smart converter go to different setters and are recorded
		// under separate keys.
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
		// Tags and the tags provider are applied but, unlike the other settings, left out of the
		// map.
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () -> template.setMicrometerTags(sender.getMicrometerTags()));
		@SuppressWarnings("unchecked")
		Function<ProducerRecord<?, ?>, Map<String, String>> micrometerTagsProvider = HelperCommon.getObjectByType(sender.getMicrometerTagsProvider(), Function.class);
		ObjectHelper.runIf(micrometerTagsProvider != null, () -> template.setMicrometerTagsProvider(micrometerTagsProvider));
		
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
	 * Built like createKafkaTemplate, but the template also takes the container that receives
	 * replies of type R.
	 */
	static <K, V, R> ReplyingKafkaTemplate<K, V, R> createReplyingKafkaTemplate(
		SenderParams<K, V> senderParams, 
		StringMap properties, 
		ProducerProperties.Reply reply,
		GenericMessageListenerContainer<K, R> container
	) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		@SuppressWarnings("unchecked")
		ReplyingKafkaTemplate<K, V, R> template = new ReplyingKafkaTemplate<K, V, R>(
			(ProducerFactory<K, V>)senderParams.getProducerFactory(),
			container,
			Boolean.TRUE.equals(senderParams.getInput().getAutoFlush())
		);
		updateReplyingKafkaTemplate(template, senderParams, kprops, reply);
		return template;
	}
	
	/**
	 * Runs the shared sender setup first, then applies reply settings under reply.* keys. The
	 * order matters: updateKafkaTemplate writes sender.isReply as false, and this method must
	 * overwrite it with true afterwards.
	 */
	@SuppressWarnings("unchecked")
	private static <K, V, R> void updateReplyingKafkaTemplate(
		ReplyingKafkaTemplate<K, V, R> template, 
		SenderParams<K, V> senderParams, 
		StringMap properties,
		ProducerProperties.Reply reply
	) {
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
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
		
		// The correlation strategy and the reply error checker are resolved as plain Function
		// objects and cast unchecked, so their argument and result types are not checked here.
		Function<ProducerRecord<K, V>, CorrelationKey> correlationIdStrategy = 
			(Function<ProducerRecord<K, V>, CorrelationKey>)HelperCommon.getObjectByType(creply.getCorrelationIdStrategy(), Function.class);
		ObjectHelper.runIf(correlationIdStrategy != null, () -> {
			template.setCorrelationIdStrategy(correlationIdStrategy);
			kprops.put("reply.correlationIdStrategy", correlationIdStrategy.getClass().getName());
		});
		// As with the close timeout, only a reply timeout above zero replaces the template
		// default.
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
		// The scheduler is taken through ObjectHelper.instanceOf rather than through
		// HelperCommon's resolution by type.
		TaskScheduler scheduler = ObjectHelper.instanceOf(creply.getScheduler(), TaskScheduler.class);
		ObjectHelper.runIf(scheduler != null, () -> {
			template.setTaskScheduler(scheduler);
			kprops.put("reply.scheduler", scheduler.getClass().getName());
		});
		// Always set and recorded, unlike the settings above: null or true give a shared reply
		// topic, and only an explicit false turns it off.
		template.setSharedReplyTopic(!Boolean.FALSE.equals(creply.getSharedReplyTopic()));
		kprops.put("reply.sharedReplyTopic", "" + !Boolean.FALSE.equals(creply.getSharedReplyTopic()));
	}
	
	/**
	 * Throws when the record targets a topic other than the expected one, with both names in the
	 * message. A null expected topic throws NullPointerException from equals instead.
	 */
	static <K, V> void checkTopic(String topic, ProducerRecord<K, V> data) {
		ErrorHelper.throwIf(!topic.equals(data.topic()), () -> {
			return ErrorHelper.exception("Invalid topic: {} != {}", topic, data.topic());
		});
	}
	
	/**
	 * Appends each header in order to the record's existing headers, so a repeated key is added
	 * again rather than replaced. A null array does nothing.
	 */
	static <K, V> void setRecordHeaders(ProducerRecord<K, V> precord, Header... headers) {
		if (headers != null) {
			for (Header header : headers) {
				precord.headers().add(header);
			}
		}
	}
}
