package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaContainerBase;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.kafka.KafkaManager;
import net.alsazo.springboot.kafka.KafkaSenderBase;
import net.alsazo.springboot.kafka.KafkaSenderReceiverBase;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;

final class HelperKafka2 {
	
	private HelperKafka2() {}
	
	/**
	 * Filters run in list order, each narrowing the previous result. A null or blank field in the
	 * search input leaves that filter out. Text filters match a case-insensitive substring of a
	 * class's fully qualified name or of the topic.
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
	 * Keys are the values accepted in the order parameter, and a leading "-" selects descending.
	 * The map is filled once in the static block and only read afterwards.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Sender>> SORT_SENDER = new HashMap<>();
	static {
		SORT_SENDER.put("topic", (o1, o2, desc) -> desc ? o2.getTopic().compareTo(o1.getTopic()) : o1.getTopic().compareTo(o2.getTopic()));
		SORT_SENDER.put("keyType", (o1, o2, desc) -> desc ? o2.getKeyType().getName().compareTo(o1.getKeyType().getName()) : o1.getKeyType().getName().compareTo(o2.getKeyType().getName()));
		SORT_SENDER.put("keySerializer", (o1, o2, desc) -> desc ? o2.getKeySerializer().getName().compareTo(o1.getKeySerializer().getName()) : o1.getKeySerializer().getName().compareTo(o2.getKeySerializer().getName()));
		SORT_SENDER.put("valueType", (o1, o2, desc) -> desc ? o2.getValueType().getName().compareTo(o1.getValueType().getName()) : o1.getValueType().getName().compareTo(o2.getValueType().getName()));
		SORT_SENDER.put("valueSerializer", (o1, o2, desc) -> desc ? o2.getValueSerializer().getName().compareTo(o1.getValueSerializer().getName()) : o1.getValueSerializer().getName().compareTo(o2.getValueSerializer().getName()));
		// Boolean ordering puts false before true when ascending.
		SORT_SENDER.put("isReply", (o1, o2, desc) -> desc ? o2.getIsReply().compareTo(o1.getIsReply()) : o1.getIsReply().compareTo(o2.getIsReply()));
	}
	
	private static final List<HelperObject.Search<KafkaInfo.Container, KafkaInfo.Search>> SEARCH_CONTAINER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getGroupId(), item -> item.getGroupId()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyType(), item -> item.getKeyType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyDeserializer(), item -> item.getKeyDeserializer().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueType(), item -> item.getValueType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueDeserializer(), item -> item.getValueDeserializer().getName()),
		(datas, input) -> {
			// Unlike searchString, this text is not URL-decoded. A container matches if any of its
			// topic names contains the text.
			String topicName = ObjectHelper.useOrDefault(input.getTopicName(), "").trim().toLowerCase();
			if (!topicName.isEmpty()) {
				return ObjectHelper.filterList(datas, item -> {
					// When a topic name is given, a container with no topics map never matches.
					if (item.getTopics() != null) {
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
	
	private static final Map<String, HelperObject.Sort<KafkaInfo.Container>> SORT_CONTAINER = new HashMap<>();
	static {
		SORT_CONTAINER.put("groupId", (o1, o2, desc) -> desc ? o2.getGroupId().compareTo(o1.getGroupId()) : o1.getGroupId().compareTo(o2.getGroupId()));
		SORT_CONTAINER.put("keyType", (o1, o2, desc) -> desc ? o2.getKeyType().getName().compareTo(o1.getKeyType().getName()) : o1.getKeyType().getName().compareTo(o2.getKeyType().getName()));
		SORT_CONTAINER.put("keyDeserializer", (o1, o2, desc) -> desc ? o2.getKeyDeserializer().getName().compareTo(o1.getKeyDeserializer().getName()) : o1.getKeyDeserializer().getName().compareTo(o2.getKeyDeserializer().getName()));
		SORT_CONTAINER.put("valueType", (o1, o2, desc) -> desc ? o2.getValueType().getName().compareTo(o1.getValueType().getName()) : o1.getValueType().getName().compareTo(o2.getValueType().getName()));
		SORT_CONTAINER.put("valueDeserializer", (o1, o2, desc) -> desc ? o2.getValueDeserializer().getName().compareTo(o1.getValueDeserializer().getName()) : o1.getValueDeserializer().getName().compareTo(o2.getValueDeserializer().getName()));
		SORT_CONTAINER.put("isRunning", (o1, o2, desc) -> desc ? o2.getIsRunning().compareTo(o1.getIsRunning()) : o1.getIsRunning().compareTo(o2.getIsRunning()));
	}
	
	/**
	 * There are no listener filters, so the search input has no effect on listeners.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Listener, KafkaInfo.Search>> SEARCH_LISTENER = Arrays.asList(
			
	);
	
	/**
	 * This map is empty, so any order value leaves listeners in their listing order.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Listener>> SORT_LISTENER = new HashMap<>();
	
	/**
	 * Collects info for every registered sender, then filters, sorts and pages it. The trailing
	 * supplier gives executeAdmin a page built from inPage as its default result.
	 */
	static Page senders(
			HelperObject.AdminKafkaInfo kafkaInfo,
			Page	inPage,
			KafkaInfo.Search input,
			String order) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				Page page = Page.of(inPage);
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				List<KafkaInfo.Sender> datas = new ArrayList<>();
				for (String senderId : manager.producer().getSenderIds()) {
					KafkaSenderBase sender = manager.producer().getSender(senderId);
					// Each listed id is looked up again, so it is expected to resolve to a sender.
					datas.add(sender.getSenderInfo());
				}
				// search returns a new list and is reassigned here, while sort reorders that list
				// in place.
				datas = HelperObject.search(datas, input, SEARCH_SENDER);
				HelperObject.sort(datas, order, SORT_SENDER);
				// pageOfList writes the index, record count and data slice into page.
				HelperObject.pageOfList(page, datas);
				return page;
			},
			() -> Page.of(inPage)
		);		
	}
	
	/**
	 * May return null for an unknown id, the same case that senderProperties checks for.
	 */
	static KafkaSenderBase getSender(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				return manager.producer().getSender(senderId);
			}
		);
	}
	
	static StringMap senderProperties(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaSenderBase sender = ((KafkaManager)kafkaInfo.getBean()).producer().getSender(senderId);
				// An unknown sender yields null here rather than an empty map.
				return sender != null ? sender.getSenderProperties() : null;		
			},
			() -> StringMap.empty()
		);
	}
	
	static void senderStart(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaSenderBase sender = ((KafkaManager)kafkaInfo.getBean()).producer().getSender(senderId);
				// Only KafkaSenderReceiverBase senders can be started, and any other sender gives
				// false. senderStart discards this boolean.
				return ObjectHelper.isInstance(KafkaSenderReceiverBase.class, sender) ? ((KafkaSenderReceiverBase)sender).start() : false;		
			}
		);
	}
	static void senderStop(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaSenderBase sender = ((KafkaManager)kafkaInfo.getBean()).producer().getSender(senderId);
				// As with start, only KafkaSenderReceiverBase senders can be stopped, and the
				// result is discarded.
				return ObjectHelper.isInstance(KafkaSenderReceiverBase.class, sender) ? ((KafkaSenderReceiverBase)sender).stop() : false;		
			}
		);
	}
	
	
	
	/**
	 * Same filter, sort and page pipeline as senders, applied to consumer containers.
	 */
	static Page containers(
			HelperObject.AdminKafkaInfo kafkaInfo,
			Page	inPage,
			KafkaInfo.Search input,
			String order) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				Page page = Page.of(inPage);
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				List<KafkaInfo.Container> datas = new ArrayList<>();
				for (String containerId : manager.consumer().getContainerIds()) {
					KafkaContainerBase container = manager.consumer().getContainer(containerId);
					datas.add(container.getContainerInfo());
				}
				datas = HelperObject.search(datas, input, SEARCH_CONTAINER);
				HelperObject.sort(datas, order, SORT_CONTAINER);
				HelperObject.pageOfList(page, datas);
				return page;
			},
			() -> Page.of(inPage)
		);		
	}
	
	static KafkaContainerBase getContainer(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				return manager.consumer().getContainer(containerId);
			}
		);
	}
	
	static StringMap containerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				// An unknown container yields null, not an empty map.
				return container != null ? container.getContainerProperties() : null;		
			},
			() -> StringMap.empty()
		);
	}
	
	/**
	 * The stop result is discarded, and an unknown container id does nothing.
	 */
	static void containerStop(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				return container != null ? container.stop() : false;
			}
		);
	}
	
	/**
	 * The start result is discarded, and an unknown container id does nothing.
	 */
	static void containerStart(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				return container != null ? container.start() : false;
			}
		);
	}
	
	
	/**
	 * Listeners are only paged here, since both the listener filter list and the listener sort map
	 * are empty.
	 */
	static Page listeners(
			HelperObject.AdminKafkaInfo kafkaInfo,
			String containerId,
			Page	inPage,
			KafkaInfo.Search input, 
			String order) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				// callIf runs the block only when the container exists.
				return ObjectHelper.callIf(
					null != container,
					() -> {
						Page page = Page.of(inPage);
						List<KafkaInfo.Listener> datas = new ArrayList<>();
						for (String listenerId : container.getListenerIds()) {
							datas.add(container.getListenerInfo(listenerId));
						}
						datas = HelperObject.search(datas, input, SEARCH_LISTENER);
						HelperObject.sort(datas, order, SORT_LISTENER);
						HelperObject.pageOfList(page, datas);
						return page;
					}
				);
			},
			() -> Page.of(inPage)
		);
	}
	
	static StringMap listenerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId, String listenerId) {
		return HelperKafka.executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				return ObjectHelper.callIf(
					null != container,
					() -> container.getListenerProperties(listenerId)
				);
			},
			() -> StringMap.empty()
		);
	}
	
}
