/*
 * Builds and owns the listener containers described by consumer settings, keyed by container id.
 * Configure validates and clones its input and merges each container over the default container.
 * It then creates a custom or built-in container, configures it and collects it in a new map. If
 * any step throws, the new containers are stopped and the old ones stay. Otherwise the old ones
 * are stopped and replaced.
 */
package net.alsazo.springboot.kafka;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.kafka.KafkaConsumerProperties.Container;
import net.alsazo.springboot.object.StringMap;

class InternalConsumer implements KafkaConsumerBase {

	/**
	 * Read by the lookup methods and refilled by configure; a ConcurrentHashMap lets these run on
	 * different threads.
	 */
	private final Map<String, KafkaContainerBase> kafkaContainerBases = new ConcurrentHashMap<>();
	
	@Override
	public void configure(KafkaConsumerParam input) {		
		KafkaConsumerParam param = HelperConsumer.validateAndClone(input);
		Map<String, KafkaContainerBase> newKafkaContainerBases = new ConcurrentHashMap<>();
		try {
			List<Container> containers = ObjectHelper.useOrDefault(param.getConsumer().getContainers(), ArrayList::new);
			for (Container container : containers) {
				Container newContainer = new Container();
				// Defaults come first, then the container's own values overwrite them. The listed
				// maps, objects and lists are excluded here and merged below, so the new container
				// shares none of the default's instances.
				FrameworkHelper.copyProperties(param.getConsumer().getDefaultContainer(), newContainer);
				FrameworkHelper.copyProperties(container, newContainer, true, new String[] {
					"replySender",
					"header",
					"customProperties",
					"configs",
					"micrometerTags",
					"listeners"
				});
				// The reply sender comes from the container alone and replaces the default's reply
				// sender copied above. Its maps start empty when unset and then take the
				// container's entries.
				KafkaProducerProperties.Sender replySender = ObjectHelper.useOrDefault(container.getReplySender(), KafkaProducerProperties.Sender::new);
				KafkaProducerProperties.Sender newReplySender = new KafkaProducerProperties.Sender();
				FrameworkHelper.copyProperties(replySender, newReplySender, true, new String[] {
					"customProperties",
					"configs",
					"micrometerTags"
				});
				
				newReplySender.setCustomProperties(ObjectHelper.useOrDefault(newReplySender.getCustomProperties(), StringMap::new));
				ObjectHelper.runIf(null != replySender.getCustomProperties(), () -> newReplySender.getCustomProperties().putAll(replySender.getCustomProperties()));
				newReplySender.setConfigs(ObjectHelper.useOrDefault(newReplySender.getConfigs(), HashMap::new));
				ObjectHelper.runIf(null != replySender.getConfigs(), () -> newReplySender.getConfigs().putAll(replySender.getConfigs()));
				newReplySender.setMicrometerTags(ObjectHelper.useOrDefault(newReplySender.getMicrometerTags(), HashMap::new));
				ObjectHelper.runIf(null != replySender.getMicrometerTags(), () -> newReplySender.getMicrometerTags().putAll(replySender.getMicrometerTags()));
				newContainer.setReplySender(newReplySender);
				
				// The header starts from the default container's header, and only the container's
				// non-blank fields override it. For example, a blank correlationId in the
				// container keeps the default's correlationId.
				KafkaHeader header 		= ObjectHelper.useOrDefault(container.getHeader(), KafkaHeader::new);
				KafkaHeader newHeader	= new KafkaHeader();
				if (null != newContainer.getHeader()) {
					FrameworkHelper.copyProperties(newContainer.getHeader(), newHeader);
				}
				ObjectHelper.runIf(!StringHelper.isBlank(header.getCorrelationId()), () -> newHeader.setCorrelationId(header.getCorrelationId()));
				ObjectHelper.runIf(!StringHelper.isBlank(header.getReplyErrorCode()), () -> newHeader.setReplyErrorCode(header.getReplyErrorCode()));
				ObjectHelper.runIf(!StringHelper.isBlank(header.getReplyErrorText()), () -> newHeader.setReplyErrorText(header.getReplyErrorText()));
				ObjectHelper.runIf(!StringHelper.isBlank(header.getReplyPartition()), () -> newHeader.setReplyPartition(header.getReplyPartition()));
				ObjectHelper.runIf(!StringHelper.isBlank(header.getReplyTopic()), () -> newHeader.setReplyTopic(header.getReplyTopic()));
				newContainer.setHeader(newHeader.prepareDefault());
				
				// Copying into a fresh map leaves the default's map untouched when the container's
				// entries are added; configs and micrometer tags follow the same pattern.
				StringMap customProperties = new StringMap();
				ObjectHelper.runIf(null != newContainer.getCustomProperties(), () -> customProperties.putAll(newContainer.getCustomProperties()));
				newContainer.setCustomProperties(customProperties);
				ObjectHelper.runIf(null != container.getCustomProperties(), () -> newContainer.getCustomProperties().putAll(container.getCustomProperties()));
				newContainer.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(newContainer.getConfigs(), HashMap::new)));
				ObjectHelper.runIf(null != container.getConfigs(), () -> newContainer.getConfigs().putAll(container.getConfigs()));
				newContainer.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(newContainer.getMicrometerTags(), HashMap::new)));
				ObjectHelper.runIf(null != container.getMicrometerTags(), () -> newContainer.getMicrometerTags().putAll(container.getMicrometerTags()));
				
				// Listeners are not inherited: the list holds only the container's own listeners,
				// and is empty when it has none.
				newContainer.setListeners(new ArrayList<>());
				ObjectHelper.runIf(null != container.getListeners(), () -> newContainer.getListeners().addAll(container.getListeners()));
				
				// a custom container only has to implement KafkaContainerBase
				KafkaContainerBase kafkaContainerBase = ObjectHelper.<KafkaContainerBase>callOrElse(null != newContainer.getCustomContainerClass(), () -> {
					// Rejects a custom class that is not a KafkaContainerBase before instantiating
					// it; without a custom class, InternalContainer is used.
					ErrorHelper.throwIf(
						!ObjectHelper.isAssignable(KafkaContainerBase.class, newContainer.getCustomContainerClass()),
						() -> StringHelper.format("CustomContainerClass must implements class '{}', container: {}", KafkaContainerBase.class.getName(), newContainer)
					);
					return ObjectHelper.newInstance(newContainer.getCustomContainerClass());
				}, InternalContainer::new);
				
				KafkaContainerParam kcParam = new KafkaContainerParam()
					.setApplicationContext(param.getApplicationContext())
					.setAdmin(param.getAdmin())
					.setBinarySerializer(param.getBinarySerializer())
					.setClient(param.getClient())
					.setContainer(newContainer)
					.setDataMapper(param.getDataMapper())
				;
				
				kafkaContainerBase.configure(kcParam);
				// If two containers resolve to the same id, the later one is kept and the earlier
				// one is stopped at once.
				KafkaContainerBase replaced = newKafkaContainerBases.put(kafkaContainerBase.getContainerId(), kafkaContainerBase);
				if (null != replaced) {
					stop(Collections.singletonMap(kafkaContainerBase.getContainerId(), replaced));
				}
			}
		} catch (Exception e) {
			// The previous containers keep running and stay in the map; only the ones built in
			// this call are stopped before rethrowing.
			stop(newKafkaContainerBases);
			throw ErrorHelper.exception(e);
		}
		// Old containers are stopped only after every new one configured. The same map instance is
		// then refilled, so key views already handed out stay current.
		stop(kafkaContainerBases);
		kafkaContainerBases.clear();
		kafkaContainerBases.putAll(newKafkaContainerBases);
		newKafkaContainerBases.clear();
	}

	@Override
	public Collection<String> getContainerIds() {
		// A live key view, not a snapshot, so it follows later configure calls.
		return kafkaContainerBases.keySet();
	}

	@Override
	public KafkaContainerBase getContainer(String containerId) {
		// Null when no container has that id.
		return kafkaContainerBases.get(containerId);
	}
	
	/**
	 * Stop failures are swallowed so one failing container cannot keep the rest from stopping.
	 */
	private void stop(Map<String, KafkaContainerBase> map) {
		for (Map.Entry<String, KafkaContainerBase> entry : map.entrySet()) {
			try {
				entry.getValue().stop();
			} catch (Exception e) {}
		}
	}

}
