/*
 * Builds one Kafka sender per configured topic and keeps them in three lookup maps: by sender id,
 * by topic name for plain senders, and by topic name for reply senders. configure works in two
 * phases. First it merges each sender with the default sender and checks every topic into a
 * parameter object. Then it creates and configures the senders into fresh maps. Only once the
 * whole set is built are the previous senders stopped and the live maps replaced; if building
 * fails, the partly built set is stopped and the live maps stay as they were.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;

class InternalProducer implements KafkaProducerBase {

	/**
	 * Keyed by each sender's own id; holds every sender, both plain and reply.
	 */
	private final Map<String, KafkaSenderBase> mapBase = new ConcurrentHashMap<>();
	/**
	 * Keyed by topic name; holds only senders built for topics without a reply container.
	 */
	private final Map<String, KafkaSender<?,?>> mapSender = new ConcurrentHashMap<>();
	/**
	 * Keyed by topic name; holds only senders built for topics whose reply has a container.
	 */
	private final Map<String, KafkaSenderReceiver<?, ?, ?>> mapSenderReceiver = new ConcurrentHashMap<>();

	@Override
	public void configure(KafkaProducerParam input) {
		final KafkaProducerParam param = HelperProducer.validateAndClone(input);
		// A missing sender set falls back to an empty one, so configure then installs empty maps
		// and stops the previous reply senders.
		final Set<KafkaProducerProperties.Sender> senders = ObjectHelper.useOrDefault(param.getProducer().getSenders(), HashSet::new);
		final Map<String, KafkaSenderParam> newParams = new HashMap<>();
		for (KafkaProducerProperties.Sender sender : senders) {
			final KafkaProducerProperties.Sender newSender = new KafkaProducerProperties.Sender();
			// Default values are copied first and then overlaid by the sender's own values. The
			// four collection properties are left out of the overlay and merged below, so the
			// sender's entries add to the defaults rather than replacing the whole collection.
			FrameworkHelper.copyProperties(param.getProducer().getDefaultSender(), newSender);
			FrameworkHelper.copyProperties(sender, newSender, true, "customProperties", "configs", "micrometerTags", "topics");
			// Copied into a new map so merging never writes into the default sender's map; on a
			// shared key the sender's value wins because it is put last.
			newSender.setCustomProperties(new StringMap(ObjectHelper.useOrDefault(newSender.getCustomProperties(), StringMap::new)));
			ObjectHelper.runIf(
				null != sender.getCustomProperties(),
				() -> newSender.getCustomProperties().putAll(sender.getCustomProperties())
			);
			newSender.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(newSender.getConfigs(), HashMap::new)));
			ObjectHelper.runIf(
				null != sender.getConfigs(), 
				() -> newSender.getConfigs().putAll(sender.getConfigs())
			);
			newSender.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(newSender.getMicrometerTags(), HashMap::new)));
			ObjectHelper.runIf(
				null != sender.getMicrometerTags(),
				() -> newSender.getMicrometerTags().putAll(sender.getMicrometerTags())
			);
			// Topics are not inherited from the default sender: the set starts empty and gets only
			// this sender's topics, so a sender without its own topics fails the check below.
			newSender.setTopics(new LinkedHashSet<>());
			ObjectHelper.runIf(
				null != sender.getTopics(),
				() -> newSender.getTopics().addAll(sender.getTopics())
			);
			ErrorHelper.throwEmpty(newSender.getTopics(), () -> "Sender topics required");
			for (KafkaProducerProperties.Topic topic : newSender.getTopics()) {
				ErrorHelper.throwBlank(topic.getName(), () -> "Sender topic name required");
				// A topic counts as a reply topic only when its reply has a container; a reply
				// section without a container gives a plain sender.
				final boolean isReply = topic.getReply() != null && topic.getReply().getContainer() != null;
				// key is the topic name combined with the reply flag
				ErrorHelper.throwIf(
					newParams.containsKey(topic.getName() + isReply), 
					() -> StringHelper.format("Duplicate topic, name: {}, reply: {}", topic.getName(), isReply)
				);
				// Each topic gets its own parameter object, but all topics of one sender share the
				// same merged newSender instance.
				final KafkaSenderParam ksp	= new KafkaSenderParam()
												.setApplicationContext(param.getApplicationContext())
												.setAdmin(param.getAdmin())
												.setBinarySerializer(param.getBinarySerializer())
												.setClient(param.getClient())
												.setDataMapper(param.getDataMapper())
												.setEncryptInstanceId(param.getProducer().getInstanceIdEncrypted())
												.setSender(newSender)
												.setTopic(topic);
				// For example, topic "orders" gives key "ordersfalse" or "orderstrue", so one name
				// may have one plain and one reply sender but never two of either.
				newParams.put(
					topic.getName() + isReply, 
					ksp
				);
			}
		}
		final Map<String, KafkaSenderBase>				newMapBase 			= new ConcurrentHashMap<>();
		final Map<String, KafkaSender<?,?>>				newMapSender 		= new ConcurrentHashMap<>();
		final Map<String, KafkaSenderReceiver<?,?,?>>	newMapSenderReceiver	= new ConcurrentHashMap<>();
		// Built into fresh maps so the live maps keep serving the previous senders while the new
		// set is configured.
		try {
			for (Map.Entry<String, KafkaSenderParam> entry : newParams.entrySet()) {
				final boolean isReply = entry.getValue().getTopic().getReply() != null && entry.getValue().getTopic().getReply().getContainer() != null;
				KafkaSenderBase kafkaSenderBase;
				if (isReply) {
					// For a reply topic a custom sender class must implement
					// KafkaSenderReceiverBase, and without one an InternalSenderReceiver is
					// created; the topic map stores the object its getKafkaSenderReceiver returns.
					final KafkaSenderReceiverBase kafkaSenderReceiverBase = ObjectHelper.callOrElse(
						null != entry.getValue().getSender().getCustomSenderClass(),
						() -> {
							ErrorHelper.throwIf(
								!ObjectHelper.isAssignable(KafkaSenderReceiverBase.class, entry.getValue().getSender().getCustomSenderClass()),
								() -> StringHelper.format(
										"CustomSenderClass must implements class '{}', sender: {}, topic: {}",
										KafkaSenderReceiverBase.class.getName(),
										entry.getValue().getSender(),
										entry.getValue().getTopic()
								)
							);
							return (KafkaSenderReceiverBase)ObjectHelper.newInstance(entry.getValue().getSender().getCustomSenderClass());
						},
						() -> new InternalSenderReceiver()
					);
					kafkaSenderBase = kafkaSenderReceiverBase;
					newMapSenderReceiver.put(entry.getValue().getTopic().getName(), kafkaSenderReceiverBase.getKafkaSenderReceiver());
				} else {
					// Same choice for plain topics, checked against KafkaSenderBase, with
					// InternalSender as the default.
					kafkaSenderBase = ObjectHelper.callOrElse(
						null != entry.getValue().getSender().getCustomSenderClass(),
						() -> {
							ErrorHelper.throwIf(
								!ObjectHelper.isAssignable(KafkaSenderBase.class, entry.getValue().getSender().getCustomSenderClass()),
								() -> StringHelper.format(
										"CustomSenderClass must implements class '{}', sender: {}, topic: {}",
										KafkaSenderBase.class.getName(),
										entry.getValue().getSender(),
										entry.getValue().getTopic()
								)
							);
							return (KafkaSenderBase)ObjectHelper.newInstance(entry.getValue().getSender().getCustomSenderClass());
						},
						() -> new InternalSender()
					);
					newMapSender.put(entry.getValue().getTopic().getName(), kafkaSenderBase.getKafkaSender());
				}
				kafkaSenderBase.configure(entry.getValue());
				// Registered under the id the sender reports after configure has run on it.
				newMapBase.put(kafkaSenderBase.getSenderId(), kafkaSenderBase);
			}
		} catch (Exception e) {
			// Only senders already placed in newMapBase are stopped; one whose configure threw has
			// not been added yet.
			stop(newMapBase);
			throw ErrorHelper.exception(e);
		}
		// The old senders are stopped only after the whole new set has been built; stop acts on
		// reply senders only.
		stop(mapBase);
		mapBase.clear();
		mapBase.putAll(newMapBase);
		newMapBase.clear();
		
		mapSender.clear();
		mapSender.putAll(newMapSender);
		newMapSender.clear();
		
		mapSenderReceiver.clear();
		mapSenderReceiver.putAll(newMapSenderReceiver);
		newMapSenderReceiver.clear();
	}

	@Override
	public Collection<String> getSenderIds() {
		// Returns the map's live key view, so it follows later configure calls rather than being a
		// snapshot.
		return mapBase.keySet();
	}

	@Override
	public KafkaSenderBase getSender(String senderId) {
		return mapBase.get(senderId);
	}
	
	@Override
	public boolean isReplySender(KafkaSenderBase sender) {
		return ObjectHelper.isInstance(KafkaSenderReceiverBase.class, sender);
	}
	
	@Override
	public <K, V> KafkaSender<K, V> getKafkaSender(String topic) {
		// Unchecked cast: K and V are whatever the caller asks for, so a mismatch shows up only
		// when the sender is used.
		return (KafkaSender<K, V>)mapSender.get(topic);
	}

	@Override
	public <K, V, R> KafkaSenderReceiver<K, V, R> getKafkaSenderReceiver(String topic) {
		return (KafkaSenderReceiver<K, V, R>)mapSenderReceiver.get(topic);
	}
	
	/**
	 * Only reply senders get a stop call; each failure is swallowed so the remaining senders are
	 * still stopped.
	 */
	private void stop(Map<String, KafkaSenderBase> map) {
		for (Map.Entry<String, KafkaSenderBase> entry : map.entrySet()) {
			ObjectHelper.runIf(
				ObjectHelper.isInstance(KafkaSenderReceiverBase.class, entry.getValue()),
				() -> {
					try {
						((KafkaSenderReceiverBase)entry.getValue()).stop();
					} catch (Exception ignore) {}
				}
			);
		}
	}

}
