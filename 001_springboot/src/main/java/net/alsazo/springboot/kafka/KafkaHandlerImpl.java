/*
 * Manages a Kafka setup for a Spring application from one of two sources: a configuration file
 * path or a KafkaProperties object. afterPropertiesSet first checks that one source is present.
 * onConfigureBean stores the application context and returns a task; running that task performs
 * the first reload and marks the bean configured. Each reload checks new properties, resets the
 * current state, then prepares the client, topics, producer and consumer through HelperHandler,
 * and shutdown runs the same reset. Sender and container queries are passed through to the
 * producer and consumer fields that those preparation steps work on.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.definition.KafkaDefinition;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

@Slf4j
public class KafkaHandlerImpl implements KafkaManager, KafkaHandler, 
InitMapper, InitializingBean, BeanReload , BeanShutdown, BeanConfigure<KafkaHandler> { 
	
	/**
	 * Set to true only inside the task from onConfigureBean, after onReloadBean returns; if the
	 * reload throws, it stays false.
	 */
	private boolean configured = false;
		
	ApplicationContext applicationContext;
	
	AdminClient client;
	
	Map<String, NewTopic> topics;
	
	InternalProducer producer;
	
	InternalConsumer consumer;
	
	/**
	 * Active settings; onReloadBean replaces them only after the new ones pass checkProperties.
	 */
	@Getter
	KafkaProperties properties;
	
	/**
	 * When non-blank after afterPropertiesSet, the file wins over inProperties in onReloadBean,
	 * even if both are set.
	 */
	private String configurationFile;
	
	private KafkaProperties inProperties;
	
	@Getter
	BinarySerializer binarySerializer;
	
	public KafkaHandlerImpl setConfigurationFile(String configurationFile) {
		this.configurationFile = configurationFile;
		return this;
	}
	
	public KafkaHandlerImpl setProperties(KafkaProperties inProperties) {
		this.inProperties = inProperties;
		return this;
	}
	
	public KafkaHandlerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Null becomes "" and whitespace is trimmed, so onReloadBean can call isEmpty without a
		// null check, and a value of "  " counts as no file.
		configurationFile = ObjectHelper.useOrDefault(configurationFile, "").trim();
		// Throws IllegalArgumentException when neither source is present, failing bean setup
		// before any reload.
		Assert.isTrue(!configurationFile.isEmpty() || inProperties != null, "properties or configurationFile required");
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Each call hands a fresh, empty instance of one properties or info type to the default
		// data mapper.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		
		InitMapper.loadObject(mapper, new ClientProperties());
		
		InitMapper.loadObject(mapper, new ConsumerProperties.Container());
		InitMapper.loadObject(mapper, new ConsumerProperties.Listener());
		InitMapper.loadObject(mapper, new ConsumerProperties.Topic());
		InitMapper.loadObject(mapper, new ConsumerProperties());
		
		InitMapper.loadObject(mapper, new ProducerProperties.Reply());
		InitMapper.loadObject(mapper, new ProducerProperties.Sender());
		InitMapper.loadObject(mapper, new ProducerProperties.Topic());
		InitMapper.loadObject(mapper, new ProducerProperties());
		
		InitMapper.loadObject(mapper, new TopicProperties.Item());
		InitMapper.loadObject(mapper, new TopicProperties());
		
		InitMapper.loadObject(mapper, new KafkaProperties());
		
		InitMapper.loadObject(mapper, new KafkaInfo.Consumer());
		InitMapper.loadObject(mapper, new KafkaInfo.Container());
		InitMapper.loadObject(mapper, new KafkaInfo.Listener());
		InitMapper.loadObject(mapper, new KafkaInfo.Member());
		InitMapper.loadObject(mapper, new KafkaInfo.Node());
		InitMapper.loadObject(mapper, new KafkaInfo.Partition());
		InitMapper.loadObject(mapper, new KafkaInfo.Producer());
		InitMapper.loadObject(mapper, new KafkaInfo.Search());
		InitMapper.loadObject(mapper, new KafkaInfo.Sender());
		InitMapper.loadObject(mapper, new KafkaInfo.Topic());
		
		InitMapper.loadObject(mapper, new KafkaDefinition());
	}
	
	@Override
	public Callable<KafkaHandler> onConfigureBean(ApplicationContext applicationContext) {
		final KafkaHandlerImpl self = this;
		// The context is stored at once, but nothing is built until the returned task runs.
		this.applicationContext = applicationContext;
		return () -> {
			onReloadBean();
			configured = true;
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	/**
	 * Builds and checks the new properties before reset, so an unreadable or invalid configuration
	 * throws while the current client, producer and consumer are still in place. Each call rebuilds
	 * everything from scratch.
	 */
	@Override
	public boolean onReloadBean() throws Exception {	
		KafkaProperties loaded = null;		
		// The path goes through replacePath before loading.
		if (!configurationFile.isEmpty()) {
			loaded = FrameworkHelper.loadConfiguration(
				FrameworkHelper.replacePath(configurationFile),
				KafkaProperties.class
			);
		} else {
			// The handler works on a new KafkaProperties, not on the object passed to
			// setProperties, with only its non-null properties copied over.
			loaded = new KafkaProperties();
			FrameworkHelper.copyNonNullProperties(inProperties, loaded);
		}
		HelperHandler.checkProperties(loaded);		
		// Reset comes before the assignment, and the prepare steps come after it, because they run
		// on this handler once properties holds the new settings.
		HelperHandler.reset(this);
		properties = loaded;		
		HelperHandler.prepareClient(this);
		HelperHandler.prepareTopic(this);
		HelperHandler.prepareProducer(this);
		HelperHandler.prepareConsumer(this);		
		return true;
	}
	
	@Override
	public void onShutdownBean() {
		HelperHandler.reset(this);
	}

	@Override
	public <K, V> KafkaSender<K, V> getSender(String topic) {
		// Relies on producer having been prepared by a reload.
		return producer.getSender(topic);
	}

	@Override
	public <K, V, R> ReplyKafkaSender<K, V, R> getReplySender(String topic) {
		KafkaSender<K, V> sender = getSender(topic);
		// A sender that is not a ReplyKafkaSender yields null here, not an exception.
		if (ObjectHelper.isInstance(ReplyKafkaSender.class, sender)) {
			return (ReplyKafkaSender<K, V, R>) sender;
		}
		return null;
	}
	
	@Override
	public <K, V> KafkaSender<K, V> createSender(String topic) {
		// Unlike getSender, this does not look anything up; each call builds a new DynamicSender
		// bound to this handler and the topic.
		return new DynamicSender<>(this, topic);
	}
	
	@Override
	public <K, V, R> ReplyKafkaSender<K, V, R> createReplySender(String topic) {
		return new DynamicReplySender<>(this, topic);
	}
	
	@Override
	public AdminClient getAdminClient() {
		return client;
	}

	/**
	 * Spring Assert throws IllegalArgumentException when no sender exists for the topic, when it
	 * is not a SenderManager, or, with chekReply, when it is not a ReplyKafkaSender.
	 */
	private SenderManager getSenderManager(String topic, boolean chekReply) {
		Object sender =  producer.getSender(topic);
		Assert.notNull(sender, "Sender not found, topic: " + topic);
		Assert.isTrue(ObjectHelper.isInstance(SenderManager.class, sender), "Invalid SenderManager, topic: " + topic);
		if (chekReply) {
			Assert.isTrue(ObjectHelper.isInstance(ReplyKafkaSender.class, sender), "Invalid ReplyKafkaSender, topic: " + topic);
		}
		return (SenderManager) sender;
	}
	
	@Override
	public Collection<KafkaInfo.Sender> getSenderInfos() {
		return producer.getSenderInfos();
	}
	
	@Override
	public StringMap getSenderProperties(String topic) {
		return producer.getSenderProperties(topic);
	}
	
	@Override
	public boolean isReplySenderRunning(String topic) {
		// All three reply-sender controls pass true, so a plain sender for the topic is rejected.
		return getSenderManager(topic, true).isRunning();
	}
	
	@Override
	public void startReplySender(String topic) {
		getSenderManager(topic, true).start();
	}
	
	@Override
	public void stopReplySender(String topic) {
		getSenderManager(topic, true).stop();
	}

	@Override
	public Collection<KafkaInfo.Container> getContainerInfos() {		
		// Container and listener queries are passed by id to consumer unchanged.
		return consumer.getContainerInfos();
	}

	@Override
	public StringMap getContainerProperties(String containerId) {
		return consumer.getContainerProperties(containerId);
	}
	
	@Override
	public boolean isContainerRunning(String containerId) {
		return consumer.isContainerRunning(containerId);
	}
	
	@Override
	public void startContainer(String containerId) {
		consumer.startContainer(containerId);
	}
	
	@Override
	public void stopContainer(String containerId) {
		consumer.stopContainer(containerId);
	}
	
	@Override
	public Collection<KafkaInfo.Listener> getListenerInfos(String containerId) {
		return consumer.getListenerInfos(containerId);
	}
	
	@Override
	public StringMap getListenerProperties(String containerId, String listenerId) {
		return consumer.getListenerProperties(containerId, listenerId);
	}
	
}
