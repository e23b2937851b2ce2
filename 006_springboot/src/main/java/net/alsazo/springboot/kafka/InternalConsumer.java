/*
 * Builds and owns the Kafka listener containers that the consumer properties describe. The
 * constructor creates one InternalContainer per configured container, merging the client settings
 * and the default container settings into each one's params, and stores each under its generated
 * id. It then starts every container not marked autoStartup false. Lookups by id back the start,
 * stop, running and info operations. onShutdownBean stops every container and empties the map, so
 * any later lookup fails.
 */
package net.alsazo.springboot.kafka;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class InternalConsumer implements BeanShutdown {

	private static final Logger log = LoggerFactory.getLogger(InternalConsumer.class);

	/**
	 * Keyed by each InternalContainer's generated id; filled only in the constructor and emptied
	 * by onShutdownBean.
	 */
	private final Map<String, InternalContainer> containers = new ConcurrentHashMap<>();

	static InternalConsumer of(final KafkaHandlerImpl parent) throws Exception {
		return new InternalConsumer(parent);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	private <K, V, R> InternalConsumer(final KafkaHandlerImpl parent) throws Exception {
		final ConsumerProperties consumerProperties = parent.properties.getConsumer();
		// Without consumer properties no container is built, so the map stays empty and every id
		// lookup fails.
		if (consumerProperties != null) {
			// Consumer Properties
			final ClientProperties client = ObjectHelper.useOrDefault(parent.properties.getClient(), ClientProperties::new);
			// Default Container Properties
			final ConsumerProperties.Container defaultContainer = ObjectHelper.useOrDefault(consumerProperties.getDefaultContainer(), ConsumerProperties.Container::new);
			// Containers Properties
			final List<ConsumerProperties.Container> pcontainers = ObjectHelper.useOrDefault(consumerProperties.getContainers(), ArrayList::new);
			// Building Containers
			for (ConsumerProperties.Container pcontainer : pcontainers) {
				// Container Params
				ContainerParams<K, V> containerParams = ContainerParams.of(
					client,
					defaultContainer,
					pcontainer,
					parent.binarySerializer
				);
				// Container
				InternalContainer<K, V, R> internalContainer =  InternalContainer.of(
					parent,
					containerParams
				);
				containers.put(internalContainer.getId(), internalContainer);
			}
			// Starting Container; a failed start destroys every container, including those already started.
			try {
				for (InternalContainer<K, V, R> container : containers.values()) {
					// Only an explicit false skips the start; a null autoStartup counts as true.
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
	
	@Override
	public void onShutdownBean() {
		// A failed stop is logged as a warning and the loop carries on, so one container that
		// fails to stop does not leave the rest running.
		for (Map.Entry<String, InternalContainer> entry : containers.entrySet()) {
			try {
				entry.getValue().getMessageListenerContainer().stop();
			} catch (Exception e) {
				log.warn("InternalConsumer-destroy: {}, cause: {}", entry.getKey(), e.getMessage());
			}
		}
		containers.clear();
	}
	
	<K, V, R> Collection<KafkaInfo.Container> getContainerInfos() {
		// The set's order follows the ConcurrentHashMap iteration, not the order in which the
		// containers were configured.
		Set<KafkaInfo.Container> infos = new LinkedHashSet<>();
		for (InternalContainer<K, V, R> container : containers.values()) {
			infos.add(container.getInfo());
		}
		return infos;
	}
	
	StringMap getContainerProperties(final String containerId) {
		return getContainer(containerId).getProperties();
	}
	
	boolean isContainerRunning(final String containerId) {
		return getContainer(containerId).isRunning();
	}
	
	void startContainer(final String containerId) {
		getContainer(containerId).start();
	}
	
	void stopContainer(final String containerId) {
		getContainer(containerId).stop();
	}
	
	Collection<KafkaInfo.Listener> getListenerInfos(final String containerId) {
		return getContainer(containerId).getListenerInfos();
	}
	
	StringMap getListenerProperties(final String containerId, final String listenerId) {
		return getContainer(containerId).getListenerProperties(listenerId);
	}
	
	/**
	 * An unknown id, including any id after shutdown, fails through ErrorHelper with a "Container
	 * not found" message, so each accessor above fails the same way.
	 */
	private <K, V, R> InternalContainer<K, V, R> getContainer(final String id) {
		InternalContainer<K, V, R> container = (InternalContainer<K, V, R>) containers.get(id);
		ErrorHelper.throwNull(container, () -> ErrorHelper.exception("Container not found, id: {}", id));
		return container;
	}
	
}
