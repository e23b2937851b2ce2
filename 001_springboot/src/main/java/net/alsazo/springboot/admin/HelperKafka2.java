/*
 * Serves the admin screens for Kafka by reading sender, container and listener details from a
 * KafkaManager bean and forwarding start and stop requests to it. Each entry point first checks
 * that the AdminKafkaInfo bean is a KafkaManager; if it is not, listing calls return the unfilled
 * page, property calls return an empty StringMap and start or stop calls do nothing. The listing
 * calls copy the manager's entries into a list, narrow it by the search, order it through
 * HelperObject.sort with the sort tables built here, and cut one page with
 * HelperObject.pageOfList. The sort tables are built once when the class loads and cannot be
 * changed afterwards.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.kafka.KafkaManager;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;

final class HelperKafka2 {

	private HelperKafka2() { }

	/**
	 * Sort table for senders, keyed by the name a caller passes in the order string. A descending
	 * request swaps the operands of the ascending comparison.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Sender>> sortSender;
	
	private static final Map<String, HelperObject.Sort<KafkaInfo.Container>> sortContainer;

	/**
	 * Stays empty, so HelperObject.sort finds no entry for any order name and listener pages keep
	 * the order the manager returned.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Listener>> sortListener;
	
	static {
		// Each comparator compares strings with compareTo, which is case-sensitive, so "Zeta"
		// sorts before "alpha". Type and serializer columns compare the getName() value, not the
		// objects themselves.
		Map<String, HelperObject.Sort<KafkaInfo.Sender>> sortSenderEi = new HashMap<>();
		sortSenderEi.put("topic", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getTopic().compareTo(o1.getTopic()) : o1.getTopic().compareTo(o2.getTopic());
		}));
		sortSenderEi.put("keyType", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getKeyType().getName().compareTo(o1.getKeyType().getName()) : o1.getKeyType().getName().compareTo(o2.getKeyType().getName());
		}));
		sortSenderEi.put("keySerializer", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getKeySerializer().getName().compareTo(o1.getKeySerializer().getName()) : o1.getKeySerializer().getName().compareTo(o2.getKeySerializer().getName());
		}));
		sortSenderEi.put("valueType", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getValueType().getName().compareTo(o1.getValueType().getName()) : o1.getValueType().getName().compareTo(o2.getValueType().getName());
		}));
		sortSenderEi.put("valueSerializer", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getValueSerializer().getName().compareTo(o1.getValueSerializer().getName()) : o1.getValueSerializer().getName().compareTo(o2.getValueSerializer().getName());
		}));
		sortSenderEi.put("isReply", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getIsReply().compareTo(o1.getIsReply()) : o1.getIsReply().compareTo(o2.getIsReply());
		}));
		// Wrapped as unmodifiable after filling, so the shared static table cannot be changed by a
		// caller.
		sortSender = Collections.unmodifiableMap(sortSenderEi);
		
		Map<String, HelperObject.Sort<KafkaInfo.Container>> sortContainerEi = new HashMap<>();
		sortContainerEi.put("groupId", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getGroupId().compareTo(o1.getGroupId()) : o1.getGroupId().compareTo(o2.getGroupId());
		}));
		sortContainerEi.put("keyType", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getKeyType().getName().compareTo(o1.getKeyType().getName()) : o1.getKeyType().getName().compareTo(o2.getKeyType().getName());
		}));
		sortContainerEi.put("keyDeserializer", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getKeyDeserializer().getName().compareTo(o1.getKeyDeserializer().getName()) : o1.getKeyDeserializer().getName().compareTo(o2.getKeyDeserializer().getName());
		}));
		sortContainerEi.put("valueType", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getValueType().getName().compareTo(o1.getValueType().getName()) : o1.getValueType().getName().compareTo(o2.getValueType().getName());
		}));
		sortContainerEi.put("valueDeserializer", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getValueDeserializer().getName().compareTo(o1.getValueDeserializer().getName()) : o1.getValueDeserializer().getName().compareTo(o2.getValueDeserializer().getName());
		}));
		sortContainerEi.put("isRunning", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getIsRunning().compareTo(o1.getIsRunning()) : o1.getIsRunning().compareTo(o2.getIsRunning());
		}));
		sortContainerEi.put("phase", (datas, name, descending) -> Collections.sort(datas, (o1, o2) -> {
			return descending ? o2.getPhase().compareTo(o1.getPhase()) : o1.getPhase().compareTo(o2.getPhase());
		}));
		sortContainer = Collections.unmodifiableMap(sortContainerEi);
		
		Map<String, HelperObject.Sort<KafkaInfo.Listener>> sortListenerEi = new HashMap<>();
		
		sortListener = Collections.unmodifiableMap(sortListenerEi);
	}

	
	/**
	 * Builds a new empty StringMap when the bean is not a KafkaManager.
	 */
	static StringMap senderProperties(HelperObject.AdminKafkaInfo kafkaInfo, String topic) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			return ((KafkaManager)kafkaInfo.getBean()).getSenderProperties(topic);
		}
		return new StringMap();
	}

	/**
	 * Starting and stopping go through the manager's reply-sender methods for the given topic.
	 */
	static void senderStart(HelperObject.AdminKafkaInfo kafkaInfo, String topic) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager)kafkaInfo.getBean()).startReplySender(topic);
		}
	}

	static void senderStop(HelperObject.AdminKafkaInfo kafkaInfo, String topic) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager)kafkaInfo.getBean()).stopReplySender(topic);
		}		
		
	}

	/**
	 * Page.of(inPage) gives the result page, so the caller's page is not the one filled in. The
	 * flow is filter, then sort, then slice, so a page holds the sorted rows that matched and its
	 * record count is the number of matches.
	 */
	static Page senders(HelperObject.AdminKafkaInfo kafkaInfo, Page inPage, KafkaInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			// The entries are copied into a list inside filterSenders, so sorting and slicing do
			// not touch the manager's collection.
			Collection<KafkaInfo.Sender> infos = ((KafkaManager)kafkaInfo.getBean()).getSenderInfos();
			List<KafkaInfo.Sender> datas = filterSenders(infos, search);
			HelperObject.sort(sortSender, datas, order);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}
	
	/**
	 * Every non-empty criterion narrows the list again, so all of them must match. Each text
	 * criterion is trimmed and lowercased, is skipped when it is null or blank, and matches as a
	 * substring of the lowercased field. For example, a key type of " String " becomes "string"
	 * and matches a name such as "java.lang.String".
	 */
	private static List<KafkaInfo.Sender> filterSenders(Collection<KafkaInfo.Sender> infos, KafkaInfo.Search search) {
		List<KafkaInfo.Sender> datas = new ArrayList<>(infos);
		if (search != null) {
			String topic = ((String)ObjectHelper.useOrDefault(search.getTopicName(), "")).trim().toLowerCase();
			if (!topic.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getTopic().toLowerCase().contains(topic));
			}
			// Unlike the text fields, isReply must match exactly, and it is skipped only when it
			// is null.
			Boolean isReply = search.getIsReply();
			if (isReply != null) {
				datas = ObjectHelper.filterList(datas, o -> o.getIsReply().equals(isReply));
			}
			String keyType = ((String)ObjectHelper.useOrDefault(search.getKeyType(), "")).trim().toLowerCase();
			if (!keyType.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getKeyType().getName().toLowerCase().contains(keyType));
			}
			String keySerializer = ((String)ObjectHelper.useOrDefault(search.getKeySerializer(), "")).trim().toLowerCase();
			if (!keySerializer.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getKeySerializer().getName().toLowerCase().contains(keySerializer));
			}
			String valueType = ((String)ObjectHelper.useOrDefault(search.getValueType(), "")).trim().toLowerCase();
			if (!valueType.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getValueType().getName().toLowerCase().contains(valueType));
			}
			String valueSerializer = ((String)ObjectHelper.useOrDefault(search.getValueSerializer(), "")).trim().toLowerCase();
			if (!valueSerializer.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getValueSerializer().getName().toLowerCase().contains(valueSerializer));
			}
		}
		return datas;
	}

	/**
	 * Same filter, sort and slice path as senders, using the container table. The order names are
	 * groupId, keyType, keyDeserializer, valueType, valueDeserializer, isRunning and phase.
	 */
	static Page containers(HelperObject.AdminKafkaInfo kafkaInfo, Page inPage, KafkaInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			Collection<KafkaInfo.Container> infos = ((KafkaManager)kafkaInfo.getBean()).getContainerInfos();
			List<KafkaInfo.Container> datas = filterContainers(infos, search);
			HelperObject.sort(sortContainer, datas, order);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}

	/**
	 * Returns StringMap.empty() here, whereas senderProperties and listenerProperties build a new
	 * StringMap.
	 */
	static StringMap containerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			return ((KafkaManager)kafkaInfo.getBean()).getContainerProperties(containerId);
		}
		return StringMap.empty();
	}

	static void containerStop(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager)kafkaInfo.getBean()).stopContainer(containerId);
		}
	}

	static void containerStart(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			((KafkaManager)kafkaInfo.getBean()).startContainer(containerId);
		}
	}
	
	/**
	 * Uses the same rules as filterSenders: trimmed, lowercased, substring criteria that all have
	 * to match. The topic name is checked last, against the container's topic keys, in
	 * filterContainersByTopic.
	 */
	private static List<KafkaInfo.Container> filterContainers(Collection<KafkaInfo.Container> infos, KafkaInfo.Search search) {
		List<KafkaInfo.Container> datas = new ArrayList<>(infos);
		if (search != null) {
			String groupId = ((String)ObjectHelper.useOrDefault(search.getGroupId(), "")).trim().toLowerCase();
			if (!groupId.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getGroupId().toLowerCase().contains(groupId));
			}
			String keyType = ((String)ObjectHelper.useOrDefault(search.getKeyType(), "")).trim().toLowerCase();
			if (!keyType.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getKeyType().getName().toLowerCase().contains(keyType));
			}
			String keyDeserializer = ((String)ObjectHelper.useOrDefault(search.getKeyDeserializer(), "")).trim().toLowerCase();
			if (!keyDeserializer.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getKeyDeserializer().getName().toLowerCase().contains(keyDeserializer));
			}
			String valueType = ((String)ObjectHelper.useOrDefault(search.getValueType(), "")).trim().toLowerCase();
			if (!valueType.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getValueType().getName().toLowerCase().contains(valueType));
			}
			String valueDeserializer = ((String)ObjectHelper.useOrDefault(search.getValueDeserializer(), "")).trim().toLowerCase();
			if (!valueDeserializer.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getValueDeserializer().getName().toLowerCase().contains(valueDeserializer));
			}
			//topicName
			datas = filterContainersByTopic(datas, search);
		}
		return datas;
	}
	
	/**
	 * A container is kept when any key of its topics map contains the search term, ignoring case.
	 * When a term is given, a container with null topics never matches and is dropped. With no
	 * term, the list comes back as it was passed in.
	 */
	private static List<KafkaInfo.Container> filterContainersByTopic(List<KafkaInfo.Container> datas, KafkaInfo.Search search) {
		String topicName = ((String)ObjectHelper.useOrDefault(search.getTopicName(), "")).trim().toLowerCase();
		if (!topicName.isEmpty()) {
			return ObjectHelper.filterList(datas, o -> {
				if (o.getTopics() != null) {
					for (String topic : o.getTopics().keySet()) {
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

	/**
	 * Lists the listeners of one container, chosen by containerId. Ordering never happens here
	 * because sortListener has no entries.
	 */
	static Page listeners(HelperObject.AdminKafkaInfo kafkaInfo, String containerId, Page inPage, KafkaInfo.Search search, String order) {
		Page page = Page.of(inPage);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			Collection<KafkaInfo.Listener> infos = ((KafkaManager)kafkaInfo.getBean()).getListenerInfos(containerId);
			List<KafkaInfo.Listener> datas = filterListeners(infos, search);
			HelperObject.sort(sortListener, datas, order);
			HelperObject.pageOfList(page, datas);
		}
		return page;
	}

	static StringMap listenerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId, String listenerId) {
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			return ((KafkaManager)kafkaInfo.getBean()).getListenerProperties(containerId, listenerId);
		}
		return new StringMap();
	}
	
	/**
	 * Copies the entries into an ArrayList so that the later sort and subList work on a list this
	 * class owns; the search is not applied.
	 */
	private static List<KafkaInfo.Listener> filterListeners(Collection<KafkaInfo.Listener> infos, KafkaInfo.Search search) {
		List<KafkaInfo.Listener> datas = new ArrayList<>(infos);
		return datas;
	}
}
