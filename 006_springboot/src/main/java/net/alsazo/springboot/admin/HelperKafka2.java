/*
 * Exposes a Kafka manager bean, held in an AdminKafkaInfo, to the admin pages as paged, filtered
 * and sorted listings of senders, containers and listeners, plus property lookups and start or
 * stop of reply senders and containers. Every method first checks that the bean is a KafkaManager;
 * when it is not, actions do nothing, property lookups return an empty StringMap and listings
 * return the page from Page.of with no data set. A listing passes the manager's collection through
 * HelperObject.search with the matching SEARCH table. It then sorts the result with the SORT map
 * keyed by the order string and slices it with HelperObject.pageOfList. The tables are filled once
 * at class load and only read afterwards.
 */
package net.alsazo.springboot.admin;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.kafka.KafkaManager;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;

@SuppressWarnings("unchecked")
final class HelperKafka2 {

	private HelperKafka2() {}
		
	/**
	 * Sender filters run in this sequence, each narrowing the previous result, so a sender must
	 * match every filter that is set. String filters are case-insensitive substring matches (topic
	 * "ord" keeps "Orders"), isReply must equal the given Boolean, and a null field in the search
	 * skips its filter.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Sender, KafkaInfo.Search>> SEARCH_SENDER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getTopicName(), item -> item.getTopic()),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsReply(), item -> item.getIsReply()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyType(), item -> item.getKeyType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeySerializer(), item -> item.getKeySerializer().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueType(), item -> item.getValueType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueSerializer(), item -> item.getValueSerializer().getName())
	);
	
	/**
	 * Maps the order names accepted for senders to comparators; HelperObject.sort strips a leading
	 * '-' (as in "-topic") and passes it as desc, which swaps the operands to reverse the order.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Sender>> SORT_SENDER = new HashMap<>();
	static {
		SORT_SENDER.put("topic", 				(first, second, desc) -> desc ? second.getTopic().compareTo(first.getTopic()) : first.getTopic().compareTo(second.getTopic()));
		SORT_SENDER.put("keyType", 				(first, second, desc) -> desc ? second.getKeyType().getName().compareTo(first.getKeyType().getName()) : first.getKeyType().getName().compareTo(second.getKeyType().getName()));
		SORT_SENDER.put("keySerializer", 		(first, second, desc) -> desc ? second.getKeySerializer().getName().compareTo(first.getKeySerializer().getName()) : first.getKeySerializer().getName().compareTo(second.getKeySerializer().getName()));
		SORT_SENDER.put("valueType", 			(first, second, desc) -> desc ? second.getValueType().getName().compareTo(first.getValueType().getName()) : first.getValueType().getName().compareTo(second.getValueType().getName()));
		SORT_SENDER.put("valueSerializer", 		(first, second, desc) -> desc ? second.getValueSerializer().getName().compareTo(first.getValueSerializer().getName()) : first.getValueSerializer().getName().compareTo(second.getValueSerializer().getName()));
		// Boolean comparison puts false before true ascending and true first with desc.
		SORT_SENDER.put("isReply", 				(first, second, desc) -> desc ? second.getIsReply().compareTo(first.getIsReply()) : first.getIsReply().compareTo(second.getIsReply()));
	}
	
	/**
	 * Container filters chain the same way as the sender ones, but the last step checks every
	 * topic a container listens to instead of a single field.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Container, KafkaInfo.Search>> SEARCH_CONTAINER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getGroupId(), item -> item.getGroupId()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyType(), item -> item.getKeyType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyDeserializer(), item -> item.getKeyDeserializer().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueType(), item -> item.getValueType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueDeserializer(), item -> item.getValueDeserializer().getName()),
		(datas, input) -> {
			// A null topic name becomes an empty string, which skips this filter; trimming and
			// lowercasing make " ORD " keep a container listening to "orders".
			String topicName = ObjectHelper.useOrDefault(input.getTopicName(), "").trim().toLowerCase();
			if (!topicName.isEmpty()) {
				// keep containers that listen to at least one matching topic
				datas = ObjectHelper.filterList(datas, item -> {
					// With a topic filter set, a container whose topic map is null has nothing to
					// match and is dropped.
					if (item.getTopics() != null) {
						// Only the keys of the topic map are compared, and the first match keeps
						// the container.
						for (String topic : item.getTopics().keySet()) {
							if (topic.toLowerCase().contains(topicName)) {
								return true;
							}
						}
					}
					return false;
				});
			}
			return datas;
		}
	);
	
	/**
	 * Order names accepted for containers; isRunning sorts stopped containers before running ones
	 * ascending, and phase compares the phase values by their natural order.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Container>> SORT_CONTAINER = new HashMap<>();
	static {
		SORT_CONTAINER.put("groupId", 			(first, second, desc) -> desc ? second.getGroupId().compareTo(first.getGroupId()) : first.getGroupId().compareTo(second.getGroupId()));
		SORT_CONTAINER.put("keyType", 			(first, second, desc) -> desc ? second.getKeyType().getName().compareTo(first.getKeyType().getName()) : first.getKeyType().getName().compareTo(second.getKeyType().getName()));
		SORT_CONTAINER.put("keyDeserializer", 	(first, second, desc) -> desc ? second.getKeyDeserializer().getName().compareTo(first.getKeyDeserializer().getName()) : first.getKeyDeserializer().getName().compareTo(second.getKeyDeserializer().getName()));
		SORT_CONTAINER.put("valueType", 		(first, second, desc) -> desc ? second.getValueType().getName().compareTo(first.getValueType().getName()) : first.getValueType().getName().compareTo(second.getValueType().getName()));
		SORT_CONTAINER.put("valueDeserializer", (first, second, desc) -> desc ? second.getValueDeserializer().getName().compareTo(first.getValueDeserializer().getName()) : first.getValueDeserializer().getName().compareTo(second.getValueDeserializer().getName()));
		SORT_CONTAINER.put("isRunning", 		(first, second, desc) -> desc ? second.getIsRunning().compareTo(first.getIsRunning()) : first.getIsRunning().compareTo(second.getIsRunning()));
		SORT_CONTAINER.put("phase", 			(first, second, desc) -> desc ? second.getPhase().compareTo(first.getPhase()) : first.getPhase().compareTo(second.getPhase()));
	}
	
	/**
	 * Empty, so a listener search returns a copy of the manager's listeners unfiltered.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Listener, KafkaInfo.Search>> SEARCH_LISTENER = Arrays.asList();
	
	/**
	 * Empty, so any order string leaves listeners in the sequence the manager returned them.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Listener>> SORT_LISTENER = new HashMap<>();
		
	/**
	 * Properties of the sender for the given topic, as the manager reports them.
	 */
	static StringMap senderProperties(HelperObject.AdminKafkaInfo kafkaInfo, String topic) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			return ((KafkaManager) kafkaInfo.getBean()).getSenderProperties(topic);
		}
		return new StringMap();
	}
	
	/**
	 * Starts the reply sender of the topic through the manager; a bean of another type makes this
	 * a no-op.
	 */
	static void senderStart(HelperObject.AdminKafkaInfo kafkaInfo, String topic) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager) kafkaInfo.getBean()).startReplySender(topic);
		}
	}
	
	static void senderStop(HelperObject.AdminKafkaInfo kafkaInfo, String topic) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager) kafkaInfo.getBean()).stopReplySender(topic);
		}
	}
	
	/**
	 * The returned page carries the total count of matching senders and only the slice for its
	 * index, which pageOfList may move back to the last page.
	 */
	static Page senders(HelperObject.AdminKafkaInfo kafkaInfo, Page inPage, KafkaInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			Collection<KafkaInfo.Sender> infos = ((KafkaManager) kafkaInfo.getBean()).getSenderInfos();
			List<KafkaInfo.Sender> datas = HelperObject.search(infos, search, SEARCH_SENDER);
			HelperObject.sort(datas, order, SORT_SENDER);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	static Page containers(HelperObject.AdminKafkaInfo kafkaInfo, Page inPage, KafkaInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			Collection<KafkaInfo.Container> infos = ((KafkaManager) kafkaInfo.getBean()).getContainerInfos();
			List<KafkaInfo.Container> datas = HelperObject.search(infos, search, SEARCH_CONTAINER);
			HelperObject.sort(datas, order, SORT_CONTAINER);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	static StringMap containerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			return ((KafkaManager) kafkaInfo.getBean()).getContainerProperties(containerId);
		}
		return StringMap.empty();
	}
	
	/**
	 * Stops the container with this id through the manager; nothing happens when the bean is not a
	 * KafkaManager.
	 */
	static void containerStop(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager) kafkaInfo.getBean()).stopContainer(containerId);
		}
	}
	
	static void containerStart(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager) kafkaInfo.getBean()).startContainer(containerId);
		}
	}
	
	/**
	 * Lists the listeners of one container; since SEARCH_LISTENER and SORT_LISTENER are empty,
	 * search and order have no effect and only paging applies.
	 */
	static Page listeners(HelperObject.AdminKafkaInfo kafkaInfo, String containerId, Page inPage, KafkaInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			Collection<KafkaInfo.Listener> infos = ((KafkaManager) kafkaInfo.getBean()).getListenerInfos(containerId);
			List<KafkaInfo.Listener> datas = HelperObject.search(infos, search, SEARCH_LISTENER);
			HelperObject.sort(datas, order, SORT_LISTENER);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	/**
	 * Looks up one listener inside the named container; both ids go to the manager.
	 */
	static StringMap listenerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId, String listenerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			return ((KafkaManager) kafkaInfo.getBean()).getListenerProperties(containerId, listenerId);
		}
		return new StringMap();
	}
	
}
