/*
 * Builds and rebuilds a Kafka setup (admin client, topics, producer, consumer and broadcast) from
 * properties taken either from a configuration file or from a properties object given through the
 * setters. Spring calls afterPropertiesSet to check and default the settings. onConfigureBean then
 * records application parameters and runs the first reload. Every local reload ends in the
 * synchronized internalReload, which swaps the properties, rebuilds through HelperHandler and puts
 * the old properties back on failure. Once configured, a reload can instead be broadcast as a
 * RELOAD message. Senders are either looked up on the current producer or wrapped as holder
 * objects around this handler.
 */
package net.alsazo.springboot.kafka;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

@Slf4j
public class KafkaHandlerImpl implements
	HolderHandler, 
	KafkaManager,
	KafkaHandler,
	InitMapper,
	InitializingBean,
	BeanReload,
	BeanShutdown,
	BeanConfigure
{

	/**
	 * Becomes true only after the first reload in onConfigureBean returns, and it picks the branch
	 * that onReloadBean takes.
	 */
	private boolean configured = false;
	
	/**
	 * Epoch millis of the last internalReload attempt, set even when that attempt fails; null
	 * until the first one.
	 */
	private Long timestamp;
	/**
	 * State rebuilt on each reload; these fields are package-private, and internalReload passes
	 * this handler to each HelperHandler step.
	 */
	AdminClient admin;
	KafkaConsumerBase consumer;
	KafkaProducerBase producer;
	KafkaProperties properties;
	/**
	 * Application id, name and server port as text, built once in onConfigureBean.
	 */
	StringMap textParams;
	KafkaSender<String, Long> broadcastSender;
	KafkaContainerBase broadcastContainer;
	Long reloadTimestamp = 0L;
	
	private String configurationFile;
	private KafkaProperties inProperties;
	private Boolean deleteUnusedGroupAndTopic;
	private Boolean reloadEnabled;
	
	Boolean broadcastEnabled;
	String broadcastTopic;
	ApplicationContext applicationContext;
	BinarySerializer binarySerializer;
	DataMapper dataMapper;
	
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
	
	public KafkaHandlerImpl setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public KafkaHandlerImpl setReloadEnabled(Boolean reloadEnabled) {
		this.reloadEnabled = reloadEnabled;
		return this;
	}
	
	public KafkaHandlerImpl setBroadcastEnabled(Boolean broadcastEnabled) {
		this.broadcastEnabled = broadcastEnabled;
		return this;
	}
	
	public KafkaHandlerImpl setBroadcastTopic(String broadcastTopic) {
		this.broadcastTopic = broadcastTopic;
		return this;
	}
	
	public KafkaHandlerImpl setDeleteUnusedGroupAndTopic(Boolean deleteUnusedGroupAndTopic) {
		this.deleteUnusedGroupAndTopic = deleteUnusedGroupAndTopic;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Trimming makes a blank path count as absent, so inProperties must then be set;
		// internalProperties relies on configurationFile being non-null after this.
		configurationFile = ObjectHelper.useOrDefault(configurationFile, "").trim();
		ErrorHelper.throwIf(
			StringHelper.isEmpty(configurationFile) && inProperties == null, 
			() -> "properties or configurationFile required"
		);
		reloadEnabled = ObjectHelper.useOrDefault(reloadEnabled, Boolean.TRUE);
		broadcastEnabled = ObjectHelper.useOrDefault(broadcastEnabled, Boolean.FALSE);
		// The topic is needed only when both flags end up TRUE: with reloadEnabled unset (so
		// TRUE), broadcastEnabled TRUE and a blank broadcastTopic, startup fails here.
		ErrorHelper.throwIf(
			(Boolean.TRUE.equals(reloadEnabled) && Boolean.TRUE.equals(broadcastEnabled) && StringHelper.isBlank(broadcastTopic)), 
			() -> "broadcastTopic required"
		);
		deleteUnusedGroupAndTopic = ObjectHelper.useOrDefault(deleteUnusedGroupAndTopic, Boolean.TRUE);
	}

	@Override
	public void onInitMapper() throws Exception {
		// Registers every properties and info type with the default mapper; where both are listed,
		// nested types come before their enclosing type.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new ClientProperties());
		InitMapper.loadObject(mapper, new KafkaConsumerProperties.Container());
		InitMapper.loadObject(mapper, new KafkaConsumerProperties.Listener());
		InitMapper.loadObject(mapper, new KafkaConsumerProperties.Topic());
		InitMapper.loadObject(mapper, new KafkaConsumerProperties());
		InitMapper.loadObject(mapper, new KafkaProducerProperties.Reply());
		InitMapper.loadObject(mapper, new KafkaProducerProperties.Sender());
		InitMapper.loadObject(mapper, new KafkaProducerProperties.Topic());
		InitMapper.loadObject(mapper, new KafkaProducerProperties());
		InitMapper.loadObject(mapper, new KafkaTopicProperties.Item());
		InitMapper.loadObject(mapper, new KafkaTopicProperties());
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
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		this.applicationContext = applicationContext;		
		// compose parameter
		ApplicationInfo info = FrameworkHelper.getApplicationInfo(applicationContext);
		this.textParams = new StringMap();
		this.textParams.put("id", info.getId());
		this.textParams.put("name", info.getApplicationName());
		this.textParams.put("port", "" + info.getServerPort());
		// Runs before configured is set, so this first reload takes the local branch and applies
		// the properties directly; if it throws, configured stays false.
		onReloadBean();
		configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// Before configuration, properties are loaded and applied directly. After it, an explicit
		// FALSE reloadEnabled throws. Otherwise a RELOAD message with the current epoch millis is
		// sent, or the reload runs locally when broadcastEnabled is FALSE.
		ObjectHelper.callOrElse(
			configured,
			() -> {
				ErrorHelper.throwIf(
					Boolean.FALSE.equals(this.reloadEnabled), 
					() -> new Exception("Reload not enabled")
				);
				return ObjectHelper.callOrElse(
					!Boolean.FALSE.equals(this.broadcastEnabled),
					() -> this.broadcastSender.send(
						"RELOAD", 
						TimeHelper.currentEpochMillis()
					),
					() -> {
						internalReload(this.internalProperties());
						return null;
					}
				);
			},
			() -> {
				internalReload(this.internalProperties());
				return null;
			}
		);
		// Returns true whenever no exception escapes, including when only a RELOAD message was
		// sent and nothing was rebuilt in this instance.
		return true;
	}
	
	KafkaProperties internalProperties() {
		// A non-empty path goes through replacePath and is loaded again on every call, so file
		// changes are picked up on the next reload; otherwise a fresh KafkaProperties is filled
		// from inProperties, so the reload gets a copy rather than inProperties itself.
		return ObjectHelper.callOrElse(
			!this.configurationFile.isEmpty(), 
			() -> FrameworkHelper.loadConfiguration(
				FrameworkHelper.replacePath(this.configurationFile), 
				KafkaProperties.class
			),
			() -> {
				KafkaProperties copy = new KafkaProperties();
				FrameworkHelper.copyProperties(this.inProperties, copy, true);
				return copy;
			}
		);
	}
	
	/**
	 * Synchronized so that concurrent reloads cannot interleave their reset and prepare steps.
	 */
	synchronized void internalReload(KafkaProperties newProperties) {
		// Runs before any state changes, so if this check throws, the running setup has not been
		// touched.
		HelperHandler.checkProperties(this, newProperties);
		// current properties
		final KafkaProperties oldProperties = new KafkaProperties();
		// Snapshot into a new object, so the rollback in the catch block still has the previous
		// values after this.properties is replaced.
		FrameworkHelper.copyProperties(this.properties, oldProperties);
		this.properties = newProperties;
		try {
			// Steps run in this fixed order: reset first, then admin, topics, producer, consumer
			// and broadcast; unused groups and topics are deleted last, and only when
			// deleteUnusedGroupAndTopic is TRUE.
			HelperHandler.reset(this);
			HelperHandler.prepareAdmin(this);
			HelperHandler.prepareTopic(this);
			HelperHandler.prepareProducer(this);
			HelperHandler.prepareConsumer(this);
			HelperHandler.prepareBroadcast(this);
			ObjectHelper.runIf(
				Boolean.TRUE.equals(this.deleteUnusedGroupAndTopic), 
				() -> HelperHandler.deleteUnusedGroupAndTopic(this)
			);
		} catch (Exception e) {
			log.error("KafkaHandlerImpl-onReloadBean", e);
			// Restores the previous properties so that properties() reports the last accepted set;
			// the error is logged first and rethrown through ErrorHelper.exception.
			this.properties = oldProperties;
			throw ErrorHelper.exception(e);
		} finally {
			// Set in finally, so timestamp() also advances after a failed reload.
			timestamp = TimeHelper.currentEpochMillis();
		}
	}
	
	@Override
	public void onShutdownBean() {
		// Tears down with the same reset that starts every reload.
		HelperHandler.reset(this);
	}
	
	@Override
	public Long timestamp() {
		return timestamp;
	}
	
	@Override
	public <K, V> KafkaSender<K, V> getStaticSender(String topic) {
		// Looks the topic up on whichever producer is current at call time; sender does the same.
		return producer.getKafkaSender(topic);
	}

	@Override
	public <K, V, R> KafkaSenderReceiver<K, V, R> getStaticSenderReceiver(String topic) {
		return producer.getKafkaSenderReceiver(topic);
	}

	@Override
	public <K, V> KafkaSender<K, V> createDynamicSender(String topic) {
		// Unlike getStaticSender, this passes the handler itself and the topic to HolderSender
		// instead of a sender taken from the current producer.
		return new HolderSender<K, V>(this, topic);
	}

	@Override
	public <K, V, R> KafkaSenderReceiver<K, V, R> createDynamicSenderReceiver(String topic) {
		return new HolderSenderReceiver<K, V, R>(this, topic);
	}
	
	/* KafkaManager */
	
	@Override
	public KafkaProperties properties() {
		return properties;
	}

	@Override
	public AdminClient admin() {
		return admin;
	}

	@Override
	public KafkaProducerBase producer() {
		return producer;
	}

	@Override
	public KafkaConsumerBase consumer() {
		return consumer;
	}
	
	/* KafkaHandler */
	
	@Override
	public <K, V> KafkaSender<K, V> sender(String topic) {
		return producer.getKafkaSender(topic);
	}

	@Override
	public <K, V, R> KafkaSenderReceiver<K, V, R> senderReceiver(String topic) {
		return producer.getKafkaSenderReceiver(topic);
	}
	
}
