/*
 * Kafka entry point managed by Spring, built from either a configuration file path or a
 * KafkaProperties object given through the fluent setters. The expected call order is: the
 * setters, then afterPropertiesSet to check that one source is present, then the Callable from
 * onConfigureBean, which runs onReloadBean and marks the bean configured, and finally
 * onShutdownBean to reset. Each reload rebuilds the admin client, topics, producer and consumer in
 * sequence through HelperHandler. The send and management methods then delegate to whichever
 * producer and consumer that last reload left in the fields.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.definition.KafkaDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

@SuppressWarnings({"unused", "unchecked"})
public class KafkaHandlerImpl 
implements 
	KafkaManager,
	KafkaHandler, 
	InitMapper,
	InitializingBean, 
	BeanReload, 
	BeanShutdown, 
	BeanConfigure<KafkaHandler> 
{
	
	private static final Logger log = LoggerFactory.getLogger(KafkaHandlerImpl.class);
	
	// Flips to true only after the configure Callable's reload returns without throwing.
	private boolean configured = false;

	ApplicationContext applicationContext;
	
	// These start as null. The delegating methods below call producer and consumer without a null
	// check, so they need a completed reload before use.
	AdminClient client;
	Map<String, NewTopic> topics;
	InternalProducer producer;
	InternalConsumer consumer;
	KafkaProperties properties;
	
	private String configurationFile;
	private KafkaProperties inProperties;
	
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
		// Null becomes "" so that onReloadBean can call isEmpty safely. With only setProperties
		// used, configurationFile is "" and inProperties is non-null, so the check passes. With
		// neither set, it throws.
		configurationFile = ObjectHelper.useOrDefault(configurationFile, "");
		ErrorHelper.throwIf(
			StringHelper.isEmpty(configurationFile) && inProperties == null,
			"properties or configurationFile required"
		);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Hands one new instance of every properties, info and definition type to
		// InitMapper.loadObject, all with the same default DataMapper.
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
		KafkaHandlerImpl self = this;
		self.applicationContext = applicationContext;
		// The work is deferred until the caller invokes the Callable. If onReloadBean throws,
		// configured is never set and stays false.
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
	
	@Override
	public boolean onReloadBean() throws Exception {
		KafkaProperties propertiesEi = null;
		// A non-empty configuration file takes precedence, and inProperties is ignored even when
		// it is set.
		if (!configurationFile.isEmpty()) {
			propertiesEi = FrameworkHelper.loadConfiguration(
				FrameworkHelper.replacePath(configurationFile), 
				KafkaProperties.class
			);
		} else {
			// A new KafkaProperties is filled by copyProperties, so the reload does not keep the
			// caller's inProperties object as its own.
			propertiesEi = new KafkaProperties();
			FrameworkHelper.copyProperties(inProperties, propertiesEi, true);			
		}
		
		// If loading or checkProperties throws, reset is never reached and the previous client,
		// producer and consumer stay in place.
		HelperHandler.checkProperties(propertiesEi);
		// The old state is reset before the new properties are assigned and the prepare steps run
		// in order: client, topics, producer, consumer.
		HelperHandler.reset(this);
		properties = propertiesEi;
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
	public KafkaProperties getProperties() {
		return properties;
	}
	
	@Override
	public BinarySerializer getBinarySerializer() {
		return binarySerializer;
	}

	@Override
	public <K, V> KafkaSender<K, V> getSender(String topic) {
		return producer.getSender(topic);
	}
	
	// Returns null, instead of throwing, when the topic's sender is not a ReplyKafkaSender.
	@Override
	public <K, V, R> ReplyKafkaSender<K, V, R> getReplySender(String topic) {
		KafkaSender<K, V> sender = getSender(topic);
		if (ObjectHelper.isInstance(ReplyKafkaSender.class, sender)) {
			return (ReplyKafkaSender<K, V, R>)sender;
		}
		return null;
	}

	// Each call builds a new DynamicSender that holds this handler and the topic name, without
	// looking the topic up in producer.
	@Override
	public <K, V> KafkaSender<K, V> createSender(String topic) {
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

	// Throws in three cases: no sender for the topic, a sender that is not a SenderManager, or,
	// when chekReply is true, a sender that is not a ReplyKafkaSender.
	private SenderManager getSenderManager(String topic, boolean chekReply) {
		Object sender = producer.getSender(topic);
		ErrorHelper.throwNull(sender, () -> {
			return ErrorHelper.exception("Sender not found, topic: {}", topic);
		});
		ErrorHelper.throwIf(!ObjectHelper.isInstance(SenderManager.class, sender), () -> {
			return ErrorHelper.exception("Invalid SenderManager, topic: {}, sender: {}", topic, sender);
		});
		if (chekReply) {
			ErrorHelper.throwIf(!ObjectHelper.isInstance(ReplyKafkaSender.class, sender), () -> {
				return ErrorHelper.exception("Invalid ReplyKafkaSender, topic: {}, sender: {}", topic, sender);
			});
		}
		return (SenderManager)sender;	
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
		// The running check, start and stop all pass chekReply as true, so a plain non-reply
		// sender makes them throw.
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
		// Every container and listener method below forwards directly to consumer.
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
