/*
 * Implements a request-reply Kafka sender: it sends records to one configured topic and receives
 * replies on a per-instance reply topic through a ReplyingKafkaTemplate. configure must run first,
 * because it builds the producer factory, a reply listener container and the template, and fills
 * the fields every other method reads. start and stop switch the template on or off. They also
 * create or delete the reply topic and prune leftover reply topics that share the same instance
 * prefix. The send methods only send, while sendAndReceive returns a future completed by the
 * matching reply.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

/**
 * Type parameters are the record key K, the request value V and the reply value R, and the same
 * object is returned as both sender and sender-receiver.
 */
@Slf4j
class InternalSenderReceiver<K, V, R> implements KafkaSenderReceiverBase, KafkaSenderReceiver<K, V, R>, BeanShutdown {

	/**
	 * Separator placed between the request topic name and the instance id when the reply group
	 * name is built.
	 */
	private static final String REPLY = "_REPLY_";
	
	/**
	 * Sender id is "r" followed by the 32 hex digits of a random UUID with its dashes removed, so
	 * it is fixed for this object and differs between objects.
	 */
	private final String id = "r" + UUID.randomUUID().toString().replace("-", "");
	
	/**
	 * Validated clone of the configure input; it stays null until configure runs, and the other
	 * methods dereference it without checks.
	 */
	private KafkaSenderParam param;
	
	/**
	 * The template, consumer factory and properties are all assigned in configure, so isRunning,
	 * start and the send methods throw NullPointerException if called before it.
	 */
	private ReplyingKafkaTemplate<K, V, R>	template;
	private ConsumerFactory<K, R>			consumerFactory;
	private StringMap						properties;
	
	/**
	 * Reply consumer group, made of the request topic name, REPLY and the instance id.
	 */
	private String replyGroup;
	/**
	 * Reply topic, made of replyGroup, a dash and a random suffix. Each configure yields a fresh
	 * topic, and all topics of one instance share the replyGroup prefix that removeUnusedTopics
	 * matches on.
	 */
	private String replyTopic;
		
	@Override
	public void onShutdownBean() {
		ObjectHelper.runIf(template != null, () -> {
			template.getProducerFactory().closeThreadBoundProducer();
			template.getProducerFactory().reset();
			template.destroy();
		});
	}
	
	@Override
	public void configure(final KafkaSenderParam input) {
		// Validation and clone
		this.param = HelperProducer.validateAndClone(input);
		
		final KafkaProducerProperties.Topic topic = param.getTopic();
		// A missing topic, reply section or reply container makes throwNull fail here, before any
		// factory or container is built.
		ErrorHelper.throwNull(topic, () -> "param.topic required");
		ErrorHelper.throwNull(topic.getReply(), () -> "param.topic.reply required");
		ErrorHelper.throwNull(topic.getReply().getContainer(), () -> "param.topic.reply.container required");
		
		this.properties = new StringMap();
		
		final ProducerFactory<K, V> producerFactory = HelperProducer.createProducerFactory(param, this.properties);
		
		final KafkaConsumerProperties.Container container = new KafkaConsumerProperties.Container();
		// The reply container settings are copied into a new Container, which is then filled with
		// the generated group, key type and listener.
		FrameworkHelper.copyProperties(topic.getReply().getContainer(), container);
		
		// Header
		final KafkaHeader header = ObjectHelper.useOrDefault(container.getHeader(), KafkaHeader::new).prepareDefault();
		container.setHeader(header);
		
		// Instance id is the application context id plus the port, e.g. "app-8080". It is SHA-1
		// digested unless encryptInstanceId is explicitly FALSE, so a null setting also digests.
		String instanceId = param.getApplicationContext().getId() + "-" + FrameworkHelper.getPort(param.getApplicationContext());
		if(!Boolean.FALSE.equals(param.getEncryptInstanceId())) {
			instanceId = FrameworkHelper.digest("sha1", instanceId);
		}
		final String replyPrefix = topic.getName() + REPLY;
		final String replySuffix = HelperCommon.getRandom();
		
		// Example: for topic "orders", instance id h and suffix s, the group is "orders_REPLY_h"
		// and the topic is "orders_REPLY_h-s".
		this.replyGroup = replyPrefix + instanceId;
		this.replyTopic = replyGroup + "-" + replySuffix;
		
		// The container gets the reply group, the sender's key type and a single listener on the
		// reply topic, so this instance consumes replies only from its own topic.
		container.setGroupId(replyGroup);
		container.setKeyType(param.getSender().getKeyType());
		container.setListeners(Arrays.asList(
			new KafkaConsumerProperties.Listener().setTopic(
				new KafkaConsumerProperties.Topic().setName(replyTopic)
			)
		));
		// Writes the filled container back into the cloned param, so the reply settings passed to
		// createReplyingKafkaTemplate carry the generated group and listener.
		topic.getReply().setContainer(container);
		
		// Container parameters reuse the sender's context, admin, client, serializer and mapper,
		// so the reply consumer is built from the same configuration as the producer.
		final KafkaContainerParam cparam = new KafkaContainerParam()
			.setApplicationContext(param.getApplicationContext())
			.setAdmin(param.getAdmin())
			.setBinarySerializer(param.getBinarySerializer())
			.setClient(param.getClient())
			.setContainer(container)
			.setDataMapper(param.getDataMapper());
		final ContainerProperties containerProperties = HelperConsumer.createContainerProperties(cparam, this.properties);
		this.consumerFactory = HelperConsumer.createConsumerFactory(cparam, this.properties);
		// The listener container must exist before the template, which is built on it, and each
		// helper records what it chose in the shared properties map.
		final AbstractMessageListenerContainer<K, R> messageListenerContainer = HelperConsumer.createMessageListenerContainer(consumerFactory, containerProperties, cparam, this.properties);
		
		this.template = HelperProducer.createReplyingKafkaTemplate(producerFactory, param.getSender(), topic.getReply(), messageListenerContainer, this.properties);
		
		this.properties.put("sender.isReply",		"true");
		this.properties.put("sender.keyType",		param.getSender().getKeyType().getName());
		this.properties.put("sender.valueType",		param.getSender().getValueType().getName());
		this.properties.put("sender.producer",		producerFactory.getClass().getName());
		this.properties.put("sender.consumer",		consumerFactory.getClass().getName());
		
		// Entries are sorted and the map is then wrapped as unmodifiable, so every put must come
		// before this point.
		StringMap.sortKey(this.properties);
		this.properties = StringMap.unmodifiable(this.properties);
		// Starts automatically unless autoStartup is explicitly FALSE, so null also starts.
		final boolean autoStartup = !Boolean.FALSE.equals(container.getAutoStartup());
		if(autoStartup) {
			start();
		}
	}

	@Override
	public String getSenderId() {
		return id;
	}
	
	@Override
	public KafkaInfo.Sender getSenderInfo() {
		return new KafkaInfo.Sender()
			.setIsReply(true)
			.setIsRunning(isRunning())
			.setKeySerializer(
				ObjectHelper.<Class<?>>callIf(
					null != template.getProducerFactory().getKeySerializer(), 
					() -> template.getProducerFactory().getKeySerializer().getClass()
				)
			)
			.setKeyType(param.getSender().getKeyType())
			.setSenderId(id)
			.setTopic(param.getTopic().getName())
			.setValueSerializer(
				ObjectHelper.<Class<?>>callIf(
					null != template.getProducerFactory().getValueSerializer(), 
					() -> template.getProducerFactory().getValueSerializer().getClass()
				)
			)
			.setValueType(param.getSender().getValueType())
			.setReplyType(param.getTopic().getReply().getContainer().getValueType())
			.setReplyDeserializer(
				ObjectHelper.<Class<?>>callIf(
					null != consumerFactory, 
					() -> consumerFactory.getValueDeserializer().getClass()
				)
			)
		;
	}

	@Override
	public StringMap getSenderProperties() {
		return properties;
	}

	@Override
	public KafkaSender<K, V> getKafkaSender() {
		return this;
	}

	@Override
	public KafkaSenderReceiver<K, V, R> getKafkaSenderReceiver() {
		return this;
	}
	
	@Override
	public boolean isRunning() {
		return template.isRunning();
	}

	@Override
	public synchronized boolean start() {
		if(!isRunning()) {
			template.start();
			ThreadHelper.runAsync(() -> {
				try {
					final TopicDescription description = HelperTopic.describe(param.getAdmin(), replyTopic);
					if(description == null) {
						// A reply topic that cannot be described is created with one partition and
						// replication factor one.
						HelperTopic.create(param.getAdmin(), new NewTopic(replyTopic, 1, (short) 1));
					}
					removeUnusedTopics();
				} catch(Exception e) {
					log.warn("{}", StringHelper.lazy(() -> StringHelper.format(
						"InternalSenderReceiver-Start-Failure, id: '{}', topic: {}, sender: {}, cause: {}", 
						id, param.getTopic(), param.getSender(), "" + e
					)));
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean stop() {
		if(isRunning()) {
			template.stop();
			final TaskListExecutor executor = TaskListExecutor.of(1);
			executor.add(() -> {
				try {
					HelperTopic.delete(param.getAdmin(), replyTopic);
					removeUnusedTopics();
				} catch(Exception e) {
					log.warn("{}", StringHelper.lazy(() -> StringHelper.format(
						"InternalSenderReceiver-Stop-Failure, id: '{}', topic: {}, sender: {}, cause: {}", 
						id, param.getTopic(), param.getSender(), "" + e
					)));
				}
				return null;
			});
			executor.collectObject(TaskListObjectCollector.EMPTY);
			return true;
		}
		return false;
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final ProducerRecord<K, V> message) {
		// A caller-built record may name any topic, so it is checked against the configured name
		// here. The other overloads build their record on that topic themselves.
		HelperProducer.checkTopic(param.getTopic().getName(), message);
		return template.send(message);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final V value, final Header... headers) {
		// Missing partition, timestamp and key are passed as null, and every overload funnels into
		// the five-argument form.
		return send(null, null, null, value, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final K key, final V value, final Header... headers) {
		return send(null, null, key, value, headers);
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(final Integer partition, final K key, final V value, final Header... headers) {
		return send(partition, null, key, value, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final Integer partition, final Long timestamp, final K key, final V value, final Header... headers) {
		// The record always targets the configured topic, and the headers are attached after it is
		// built.
		final ProducerRecord<K, V> data = new ProducerRecord<>(param.getTopic().getName(), partition, timestamp, key, value);
		HelperProducer.setRecordHeaders(data, headers);
		return template.send(data);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final ProducerRecord<K, V> message) {
		// A null timeout makes ReplyingKafkaTemplate use its default reply timeout.
		return sendAndReceive(message, (Duration) null);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final ProducerRecord<K, V> message, final Duration replyTimeout) {
		HelperProducer.checkTopic(param.getTopic().getName(), message);
		return template.sendAndReceive(message, replyTimeout);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final V value, final Header... headers) {
		return sendAndReceive(value, null, headers);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final V value, final Duration replyTimeout, final Header... headers) {
		// The record has no key and no partition; only value and headers are set.
		final ProducerRecord<K, V> message = new ProducerRecord<>(param.getTopic().getName(), value);
		HelperProducer.setRecordHeaders(message, headers);
		return template.sendAndReceive(message, replyTimeout);
	}
	
	/**
	 * Runs unless removeUnusedTopics is explicitly FALSE. Topics named replyGroup + "-" are reply
	 * topics of this instance id from any run. This object's own reply topic and those assigned to
	 * a live member of the reply group are kept, and the rest are deleted one by one.
	 */
	private void removeUnusedTopics() {
		ObjectHelper.runIf(!Boolean.FALSE.equals(param.getTopic().getReply().getRemoveUnusedTopics()), () -> {
			try {
				final Set<String> topics = new HashSet<>();
				final AdminClient admin = param.getAdmin();
				final Map<String, TopicListing> topicsList = ThreadHelper.get(admin.listTopics().namesToListings());
				topicsList.values().stream()
					.filter(t -> t.name().startsWith(replyGroup + "-") && !t.name().equals(replyTopic))
					.forEach(t -> topics.add(t.name()));
				final Map<String, ConsumerGroupDescription> groups = ThreadHelper.get(
					admin.describeConsumerGroups(Arrays.asList(replyGroup)).all()
				);
				// Keep only reply topics that no group member is assigned to
				groups.values().forEach(g -> g.members().forEach(m -> m.assignment().topicPartitions().forEach(t -> topics.remove(t.topic()))));
				ObjectHelper.runIf(!topics.isEmpty(), () -> topics.forEach(t -> {
					try {
						// Each deletion has its own try, so one failing topic does not stop the
						// rest, and such failures produce no log.
						ThreadHelper.get(admin.deleteTopics(Arrays.asList(t)).all());
					} catch(Exception e) {}
				}));
			} catch(Exception e) {
				// Failing to list topics or describe the group skips the whole pruning pass, which
				// is logged as an error.
				log.error("InternalSenderReceiver-removeUnusedTopics", e);
			}
		});
	}
	
}
