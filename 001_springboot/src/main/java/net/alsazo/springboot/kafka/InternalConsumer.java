/*
 * Owns every consumer container defined under the consumer properties. Each one is built through
 * ContainerParams and InternalContainer and kept in a concurrent map keyed by the container's
 * generated id. Construction builds all containers, then starts those not disabled; shutdown
 * destroys them all. The remaining methods look a container up by id and delegate to it, so
 * callers need ids obtained from getContainerInfos.
 */
package net.alsazo.springboot.kafka;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

import org.springframework.util.Assert;

@Slf4j
final class InternalConsumer implements BeanShutdown {
	
	/**
	 * Keyed by InternalContainer's random id. onShutdownBean empties it, after which every id
	 * lookup fails.
	 */
	private final Map<String, InternalContainer> containers;
	
	static InternalConsumer of(final KafkaHandlerImpl parent) throws Exception {
		return new InternalConsumer(parent);
	}
	
	private <K, V, R> InternalConsumer(final KafkaHandlerImpl parent) throws Exception {
		ConsumerProperties consumerProperties = parent.properties.getConsumer();
		this.containers = new ConcurrentHashMap<>();
		// With no consumer section, the map stays empty and nothing is started.
		if (consumerProperties != null) {
			// Missing client or default-container settings fall back to empty instances, so
			// ContainerParams always receives non-null defaults.
			ClientProperties client = ObjectHelper.useOrDefault(parent.properties.getClient(), ClientProperties::new);
			
			ConsumerProperties.Container defaultContainer = ObjectHelper.useOrDefault(consumerProperties.getDefaultContainer(), ConsumerProperties.Container::new);
			
			List<ConsumerProperties.Container> pcontainers = ObjectHelper.useOrDefault(consumerProperties.getContainers(), ArrayList::new);
			for (ConsumerProperties.Container pcontainer : pcontainers) {
				ContainerParams<K, V> containerParams = ContainerParams.of(client, defaultContainer, pcontainer, parent.binarySerializer);
				InternalContainer<K, V, R> internalContainer = InternalContainer.of(parent, containerParams);
				containers.put(internalContainer.getId(), internalContainer);
			}
			
			// Containers start only after all of them are built, so a failure building any
			// container aborts construction before any consumer runs. Only an explicit false for
			// autoStartup skips the start; null starts it.
			// A failed start destroys every container, including those already started.
			try {
				for (InternalContainer<K, V, R> container : containers.values()) {
					if (!Boolean.FALSE.equals(container.getContainerParams().getInput().getAutoStartup())) {
						container.getMessageListenerContainer().start();
					}
				}
			} catch (Exception e) {
				onShutdownBean();
				throw e;
			}
		}
	}
	
	/**
	 * Destroys each container on its own: a failure is logged with the container id and the loop
	 * continues, so one broken container does not leave the rest running. The map is cleared
	 * afterwards whatever happened.
	 */
	@Override
	public void onShutdownBean() {
		for (Map.Entry<String, InternalContainer> entry : containers.entrySet()) {
			try {
				entry.getValue().getMessageListenerContainer().destroy();
			} catch (Exception e) {
				log.warn("InternalConsumer-destroy: {}, cause: {}", entry.getKey(), e.getMessage());
			}
		}
		containers.clear();
	}
	
	<K, V, R> Collection<KafkaInfo.Container> getContainerInfos() {
		// The order follows ConcurrentHashMap iteration, not the configuration order.
		Set<KafkaInfo.Container> infos = new LinkedHashSet<>();
		for (InternalContainer<K, V, R> container : containers.values()) {
			infos.add(container.getInfo());
		}
		return infos;
	}
	
	StringMap getContainerProperties(String containerId) {
		return getContainer(containerId).getProperties();
	}
	
	boolean isContainerRunning(String containerId) {
		return getContainer(containerId).isRunning();
	}
	
	void startContainer(String containerId) {
		getContainer(containerId).start();
	}
	
	void stopContainer(String containerId) {
		getContainer(containerId).stop();
	}
	
	Collection<KafkaInfo.Listener> getListenerInfos(String containerId) {
		return getContainer(containerId).getListenerInfos();
	}
	
	StringMap getListenerProperties(String containerId, String listenerId) {
		return getContainer(containerId).getListenerProperties(listenerId);
	}
	
	/**
	 * An unknown id fails in Assert.notNull with an IllegalArgumentException naming the id. Every
	 * lookup method above inherits this behaviour.
	 */
	@SuppressWarnings("unchecked")
	private <K, V, R> InternalContainer<K, V, R> getContainer(String id) {
		InternalContainer<K, V, R> container = containers.get(id);
		Assert.notNull(container, "Container not found, id: " + id);
		return container;
	}
	
}
