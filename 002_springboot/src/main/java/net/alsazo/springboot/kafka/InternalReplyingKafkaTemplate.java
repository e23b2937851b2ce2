/*
 * Extends Spring's ReplyingKafkaTemplate with header names taken from a KafkaHeader and with its
 * own table of pending replies. sendAndReceive tags each record with a random correlation id and
 * with the reply topic and partition, registers a ReplyFuture under that id, and schedules a
 * timeout. onMessage wraps each reply in a listener observation, and handleMessage completes the
 * matching future with either the record or an error read from the reply. A reply and its timeout
 * both remove the entry first, so at most one of them completes a given future. afterPropertiesSet
 * and start must run before sendAndReceive, since the header names and scheduler are set there.
 */
package net.alsazo.springboot.kafka;

import io.micrometer.observation.Observation;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.object.Message;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.kafka.KafkaException;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.KafkaReplyTimeoutException;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.KafkaUtils;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.support.micrometer.KafkaListenerObservation;
import org.springframework.kafka.support.micrometer.KafkaRecordReceiverContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
class InternalReplyingKafkaTemplate<K, V, R> extends ReplyingKafkaTemplate<K, V, R> {

	/**
	 * Pending requests keyed by correlation id; an entry lives from just before the send until a
	 * reply, a timeout, a failed send, start or stop removes it.
	 */
	private final ConcurrentMap<String, ReplyFuture<K, V, R>> futures = new ConcurrentHashMap<>();
	
	private final GenericMessageListenerContainer<K, R> replyContainer;
	/**
	 * Copies of the superclass's private reply topic and partition bytes, read by reflection so
	 * they can be sent under this class's own header names.
	 */
	private final byte[] replyTopic;
	private final byte[] replyPartition;
	
	/**
	 * The scheduler the superclass ends up holding; it is read back in afterPropertiesSet and used
	 * for every timeout task.
	 */
	private TaskScheduler scheduler;
	
	/**
	 * Set only when the scheduler was created here; it is null when the caller passed a ready
	 * TaskScheduler, which then stays the caller's to shut down.
	 */
	private final TaskScheduler ownedScheduler;
	
	private KafkaHeader header;
	
	public InternalReplyingKafkaTemplate(
			ProducerFactory<K, V> producerFactory,
			GenericMessageListenerContainer<K, R> replyContainer, boolean autoFlush,
			Object replyScheduler
	) {
		super(producerFactory, replyContainer, autoFlush);
		// replyScheduler may be a TaskScheduler, used as it is, or a Class or class-name String. A
		// resolved class that is assignable to TaskScheduler is instantiated; otherwise a new
		// ThreadPoolTaskScheduler is created.
		final TaskScheduler taskScheduler = ObjectHelper.callOrElse( 
			ObjectHelper.isInstance(TaskScheduler.class, replyScheduler),
			() -> {
				return (TaskScheduler)replyScheduler;
			},
			() -> {
				final Class<?> tsc  = ObjectHelper.callOrElse(
					ObjectHelper.isInstance(Class.class, replyScheduler), 
					() -> (Class<?>)replyScheduler, 
					() -> ObjectHelper.callIf(
							ObjectHelper.isInstance(String.class, replyScheduler),
							() -> {
								return ObjectHelper.safeClassOf(((String)replyScheduler).trim());
							}
					)
				);
				return ObjectHelper.callOrElse(
					ObjectHelper.isAssignable(TaskScheduler.class, tsc), 
					() -> {
						return (TaskScheduler)ObjectHelper.newInstance(tsc);
					}, 
					() -> {
						final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
						// setVirtualThreads is looked up by reflection rather than called
						// directly, and its argument is true only where ThreadHelper reports
						// virtual thread support.
						ObjectHelper.safeInvokeMethod(
							ObjectHelper.safeMethodOf(ThreadPoolTaskScheduler.class, "setVirtualThreads", boolean.class), 
							scheduler, 
							ThreadHelper.isVirtualThreadSupported()
						);
						return scheduler;
					}
				);
			}
		);
		// Remove-on-cancel makes a timeout task cancelled by an early reply leave the scheduler
		// queue at once instead of staying there until its due time.
		ObjectHelper.runIf(
			ObjectHelper.isInstance(ThreadPoolTaskScheduler.class, taskScheduler),
			() -> ((ThreadPoolTaskScheduler)taskScheduler).setRemoveOnCancelPolicy(true)
		);
		ObjectHelper.runIf(
			ObjectHelper.isInstance(ScheduledThreadPoolExecutor.class, taskScheduler),
			() -> ((ScheduledThreadPoolExecutor)taskScheduler).setRemoveOnCancelPolicy(true)
		);
		// Initializes the scheduler, which a ThreadPoolTaskScheduler needs before it accepts
		// tasks; this also runs on a scheduler passed in by the caller.
		ObjectHelper.callIf(
			ObjectHelper.isInstance(InitializingBean.class, taskScheduler), 
			() -> {
				((InitializingBean)taskScheduler).afterPropertiesSet();
				return null;
			}
		);
		super.setTaskScheduler(taskScheduler);
		this.ownedScheduler		= ObjectHelper.isInstance(TaskScheduler.class, replyScheduler) ? null : taskScheduler;
		this.replyContainer 	= replyContainer;
		// Read after super(...) has run, since the superclass sets these fields; either may stay
		// null, and sendAndReceive then omits that header.
		this.replyTopic			= (byte[])ObjectHelper.safeGetFieldValue(ObjectHelper.declaredFieldOf(ReplyingKafkaTemplate.class, "replyTopic"), this);
		this.replyPartition		= (byte[])ObjectHelper.safeGetFieldValue(ObjectHelper.declaredFieldOf(ReplyingKafkaTemplate.class, "replyPartition"), this);
	}

	public void setHeader(KafkaHeader header) {
		this.header = header;
	}
	
	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		// A header that was never set falls back to a new KafkaHeader, and prepareDefault is
		// applied either way, so setHeader must come before this call to take effect.
		this.header 		= ObjectHelper.useOrDefault(this.header, KafkaHeader::new).prepareDefault();
		// Read from the superclass after its own initialization, so scheduleTimeout uses the same
		// scheduler the superclass holds.
		this.scheduler		= (TaskScheduler)ObjectHelper.safeGetFieldValue(ObjectHelper.declaredFieldOf(ReplyingKafkaTemplate.class, "scheduler"), this);
	}
	
	@Override
	public void onMessage(List<ConsumerRecord<K, R>> data) {
		// Each record gets its own observation, built from the reply container's convention,
		// listener id, client id and group id, and handleMessage runs inside it.
		data.forEach(theRecord -> {
			final ContainerProperties containerProperties = replyContainer.getContainerProperties();
			final Observation observation = KafkaListenerObservation.LISTENER_OBSERVATION.observation(
				containerProperties.getObservationConvention(),
				KafkaListenerObservation.DefaultKafkaListenerObservationConvention.INSTANCE,
				() -> {
					return new KafkaRecordReceiverContext(
						theRecord, 
						replyContainer.getListenerId(),
						containerProperties.getClientId(), 
						replyContainer.getGroupId(),
						() -> {
							return clusterId();
						}
					);
				},
				getObservationRegistry()
			);
			observation.observe(() -> handleMessage(theRecord));
		});
	}
	
	@SuppressWarnings("unchecked")
	private void handleMessage(ConsumerRecord<K, R> theRecord) {
		// If a reply carries the correlation header more than once, lastHeader makes the last
		// value the one that is matched.
		final Header correlationHeader = theRecord.headers().lastHeader(header.getCorrelationId());
		final String correlationId = ObjectHelper.callIf(
			(null != correlationHeader && null != correlationHeader.value()), 
			() -> {
				return new String(correlationHeader.value(), StandardCharsets.UTF_8);
			}
		);
		// A reply without a usable correlation id cannot be matched to any request, so it is
		// logged and dropped.
		ObjectHelper.callOrElse(
			StringHelper.isBlank(correlationId),
			() -> {
				log.warn(
					"{}",
					StringHelper.lazy(
						() -> StringHelper.format(
							"No correlationId found in reply: {}-{}@{} - to use request/reply semantics, the responding server must return the correlation id in the '{}' header.",
							theRecord.topic(),
							theRecord.partition(),
							theRecord.offset(), 
							header.getCorrelationId()
						)
					)
				);
				return null;
			},
			() -> {
				// remove rather than get: whichever of this reply and the timeout task removes the
				// entry first is the only one to complete the future, and a later duplicate reply
				// finds nothing and is only logged.
				final ReplyFuture<K, V, R> future = futures.remove(correlationId);
				return ObjectHelper.callOrElse(
					null == future,
					() -> {
						log.debug(
							"{}",
							StringHelper.lazy(
								() -> StringHelper.format(
									"No pending reply: {}-{}@{}  with correlationId: {}, perhaps timed out.",
									theRecord.topic(),
									theRecord.partition(),
									theRecord.offset(), 
									correlationId
								)
							)
						);
						return null;
					},
					() -> {
						// A reply that HelperCommon reads as an error fails the future with a
						// ResultRuntimeException instead of delivering the record.
						final Message replyError = HelperCommon.getReplyError(theRecord, header);
						return ObjectHelper.callOrElse(
							null != replyError,
							() -> {
								future.completeExceptionally(ResultRuntimeException.of(replyError));
								return null;
							},
							() -> {
								log.debug(
									"{}",
									StringHelper.lazy(
										() -> StringHelper.format(
											"Received reply: {}-{}@{}, with correlationId: {}",
											theRecord.topic(),
											theRecord.partition(),
											theRecord.offset(), 
											correlationId
										)
									)
								);
								future.complete(theRecord);
								return null;
							}
						);
					}
				);
			}
		);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> theRecord, Duration replyTimeout) {
		// Throws before anything is registered or sent when the template is not running.
		ErrorHelper.throwIf(!super.isRunning(), () -> "Template has not been started");
		Duration timeout = replyTimeout;
		if (timeout == null) {
			timeout = super.getDefaultReplyTimeout();
		}
		final String correlationId = UUID.randomUUID().toString();
		final Headers headers = theRecord.headers();
		// Correlation, reply topic or reply partition headers already on the record are removed,
		// so the only values present are the ones added here.
		headers.remove(header.getCorrelationId());
		headers.remove(header.getReplyTopic());
		headers.remove(header.getReplyPartition());
		headers.add(
			new RecordHeader(
				header.getCorrelationId(),
				correlationId.getBytes(StandardCharsets.UTF_8)
			)
		);
		ObjectHelper.runIf(
			(replyTopic != null),
			() -> {
				headers.add(
					new RecordHeader(
						header.getReplyTopic(),
						replyTopic
					)
				);
				// The reply partition is added only together with a reply topic.
				ObjectHelper.runIf(
					(replyPartition != null),
					() -> {
						headers.add(
							new RecordHeader(
								header.getReplyPartition(),
								replyPartition
							)
						);
					}
				);
			}
		);
		log.debug(
			"{}",
			StringHelper.lazy(
				() -> StringHelper.format(
					"Sending: {}, with correlationId: {}",
					KafkaUtils.format(theRecord), 
					correlationId
				)
			)
		);
		// Registered before sending, so a reply that arrives before send returns still finds its
		// entry.
		final ReplyFuture<K, V, R> future = new ReplyFuture<>();
		futures.put(correlationId, future);
		try {
			future.setSendFuture(this.send(theRecord));
		} catch (Exception e) {
			futures.remove(correlationId);
			throw new KafkaException("Send failed", e);
		}
		// Scheduled after the send. If a reply has already completed the future, close found no
		// task to cancel; this task then runs at its due time, finds no entry and does nothing.
		future.schedule = scheduleTimeout(theRecord, correlationId, timeout);
		return future;
	}

	/**
	 * Example: with a 5 second timeout and a reply after 2 seconds, handleMessage removes the
	 * entry and cancels this task; with no reply, the task removes the entry after 5 seconds and
	 * fails the future unless handleTimeout returns true.
	 */
	private ScheduledFuture<?> scheduleTimeout(ProducerRecord<K, V> theRecord, String correlationId, Duration replyTimeout) {
		return scheduler.schedule(
			() -> {
				RequestReplyFuture<K, V, R> removed = futures.remove(correlationId);
				if (removed != null) {
					log.debug(
						"{}",
						StringHelper.lazy(
							() -> StringHelper.format(
								"Reply timed out for: {} with correlationId: {}",
								KafkaUtils.format(theRecord), 
								correlationId
							)
						)
					);
					// handleTimeout is the superclass hook; when it returns true it has dealt with
					// the future, otherwise a KafkaReplyTimeoutException completes it.
					if (!handleTimeout(correlationId, removed)) {
						removed.completeExceptionally(new KafkaReplyTimeoutException("Reply timed out"));
					}
				}
			}, 
			Instant.now().plus(replyTimeout)
		);
	}

	@Override
	public synchronized void start() {
		if (!super.isRunning()) {
			super.start();
			futures.clear();
		}
	}

	@Override
	public synchronized void stop() {
		// Pending entries are dropped after stopping, and their futures are not completed here.
		if (super.isRunning()) {
			super.stop();
			futures.clear();
		}
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// A scheduler created here is not shut down by the superclass, so it is released here.
		if (ownedScheduler instanceof DisposableBean) {
			try {
				((DisposableBean)ownedScheduler).destroy();
			} catch (Exception e) {
				log.warn("Failed to destroy reply scheduler", e);
			}
		}
	}
	
	/**
	 * Completing either way cancels the pending timeout task. A task that is already running is
	 * not interrupted.
	 */
	private static class ReplyFuture<K, V, R> extends RequestReplyFuture<K, V, R> {
		
		/**
		 * Assigned only after the send returns; while it is null, completing the future cancels
		 * nothing.
		 */
		private ScheduledFuture<?> schedule;
		
		private void close() {
			if (schedule != null) {
				schedule.cancel(false);
			}
		}
		
		@Override
		public boolean complete(ConsumerRecord<K, R> value) {
			close();
			return super.complete(value);
		}
		
		@Override
		public boolean completeExceptionally(Throwable ex) {
			close();
			return super.completeExceptionally(ex);
		}
		
		@Override
		public void setSendFuture(CompletableFuture<SendResult<K, V>> sendFuture) {
			super.setSendFuture(sendFuture);
		}
		
	}

}
