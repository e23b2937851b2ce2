/*
 * Exposes the application's Kafka handler beans to the admin module: it discovers them into
 * handler.kafkaInfos, builds the Kafka menu tree, and serves paged, filtered and sorted listings
 * of senders, containers, listeners, topics, producers and consumer groups, plus start, stop and
 * delete actions. Each name-based entry point resolves an AdminKafkaInfo and runs its work through
 * executeAdmin. Before handing the executor the manager's AdminClient, executeAdmin refreshes the
 * cached topic names, group ids and timeout whenever the manager's timestamp has changed. Broker
 * calls wait on Kafka futures bounded by that cached timeout, and every listing ends in
 * HelperObject.search, sort and pageOfList, driven by the static search lists and the sort maps
 * keyed by field name. populate must run before menu or any lookup, since both read
 * handler.kafkaInfos.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.kafka.ClientProperties;
import net.alsazo.springboot.kafka.KafkaConsumerProperties;
import net.alsazo.springboot.kafka.KafkaContainerBase;
import net.alsazo.springboot.kafka.KafkaHandler;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.kafka.KafkaManager;
import net.alsazo.springboot.kafka.KafkaProducerProperties;
import net.alsazo.springboot.kafka.KafkaProperties;
import net.alsazo.springboot.kafka.KafkaSenderBase;
import net.alsazo.springboot.kafka.KafkaSenderReceiverBase;
import net.alsazo.springboot.kafka.KafkaTopicProperties;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsOptions;
import org.apache.kafka.clients.admin.DescribeProducersResult;
import org.apache.kafka.clients.admin.MemberAssignment;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.ProducerState;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.admin.TopicListing;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.acl.AclOperation;

@Slf4j
final class HelperKafka {

	private HelperKafka() {
	}

	private static class Strings {
		/**
		 * Base path for the generated submenu links, used when the root menu link is still empty
		 * after the enable check; it evaluates to "/kafka".
		 */
		private static final String DEFAULT_PATH = new StringBuilder("/").append("kafka").toString();
	}
	
	/**
	 * Resolved once by name when the class loads. populate treats a null value as the admin client
	 * being unavailable and skips bean discovery, which leaves kafkaInfos empty so that menu
	 * returns null.
	 */
	private static final Class<?> adminClientClass = ObjectHelper.safeClassOf("org.apache.kafka.clients.admin.AdminClient");
	
	/**
	 * Always replaces kafkaInfos with an empty ordered map first, so later readers never see a
	 * null map. Discovery runs only when the admin client class resolved and the Kafka module is
	 * either absent or has an enable flag other than Boolean.FALSE, so a null enable counts as
	 * enabled.
	 */
	static void populate(AdminHandlerImpl handler) {
		handler.kafkaInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getKafka();
		if (adminClientClass != null && (module == null || !Boolean.FALSE.equals(module.getEnable()))) {
			populateKafkaInfos(handler);
		}
	}
	
	/**
	 * The order of this array is the order of each handler's child menus. Each entry becomes the
	 * id suffix and the link path segment, and its capitalized form becomes the title.
	 */
	private static String[] subMenus = { "sender", "container", "topic", "producer", "consumer" };
	
	/**
	 * Builds a three-level tree: a root "Kafka" node, one node per handler bean (badged by whether
	 * it is the default bean), and one leaf per subMenus entry. Returns null when no handlers were
	 * discovered or when HelperMenu reports the Kafka menu as disabled.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (handler.kafkaInfos.isEmpty()) {
			return null;
		}
		
		String prefix = "kafka";
		AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Kafka");
		
		if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getKafka())) {
			return null;
		}
		
		// The link is read only after HelperMenu.isMenuEnable has seen the root; if it is still
		// empty, the default path applies. Example: path "/kafka", handler "orders" and submenu
		// "topic" give the link "/kafka/topic?handler=orders", the id "kafka_orders_topic" and the
		// title "Topic".
		String path = mroot.getLink();
		if (path.isEmpty()) {
			path = Strings.DEFAULT_PATH;
		}
		
		// The root is reset to an empty link, so only the leaves carry navigable links.
		mroot.setLink("");
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// Handler nodes point to this copy as their parent rather than to mroot. The copy is taken
		// before mroot receives its child list, so the parent is a separate object built from the
		// root's id, link and title.
		AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<AdminMenu>());
		for (Map.Entry<String, HelperObject.AdminKafkaInfo> entry : handler.kafkaInfos.entrySet()) {
			// The handler title capitalizes only the first character of the bean name, so "orders"
			// becomes "Orders"; an empty bean name would make substring throw.
			AdminMenu mmenu = new AdminMenu()
					.setId(prefix + "_" + entry.getKey())
					.setLink("")
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setBadge(entry.getValue().getIsDefault())
					.setParent(proot)
					.setChildren(new ArrayList<AdminMenu>());
			
			// Same pattern one level down: the leaves' parent is a copy of the handler node, made
			// while its child list is still empty.
			AdminMenu croot = mapper.copy(mmenu, AdminMenu.class);
			for (String subMenu : subMenus) {
				AdminMenu cmenu = new AdminMenu()
						.setId(prefix + "_" + entry.getKey() + "_" + subMenu)
						.setLink(path + "/" + subMenu + "?handler=" + entry.getKey())
						.setTitle(subMenu.substring(0, 1).toUpperCase() + subMenu.substring(1))
						.setParent(croot);
				mmenu.getChildren().add(cmenu);
			}
			mroot.getChildren().add(mmenu);
		}
		return mroot;
	}
	
	/**
	 * Each of the name-based methods that follow resolves the handler by bean name through
	 * kafkaInfo, which throws for an unknown name, and then delegates to the overload that takes
	 * an AdminKafkaInfo.
	 */
	static Page senders(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return senders(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static StringMap senderProperties(AdminHandlerImpl handler, String name, String senderId) {
		return senderProperties(kafkaInfo(handler, name), senderId);
	}
	
	static void senderStart(AdminHandlerImpl handler, String name, String senderId) {
		senderStart(kafkaInfo(handler, name), senderId);
	}
	
	static void senderStop(AdminHandlerImpl handler, String name, String senderId) {
		senderStop(kafkaInfo(handler, name), senderId);
	}
	
	static Page containers(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return containers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static StringMap containerProperties(AdminHandlerImpl handler, String name, String containerId) {
		return containerProperties(kafkaInfo(handler, name), containerId);
	}
	
	static void containerStart(AdminHandlerImpl handler, String name, String containerId) {
		containerStart(kafkaInfo(handler, name), containerId);
	}
	
	static void containerStop(AdminHandlerImpl handler, String name, String containerId) {
		containerStop(kafkaInfo(handler, name), containerId);
	}
	
	static Page listeners(AdminHandlerImpl handler, String name, String containerId, Page inPage, KafkaInfo.Search search, String order) {
		return listeners(kafkaInfo(handler, name), containerId, inPage, search, order);
	}
	
	static StringMap listenerProperties(AdminHandlerImpl handler, String name, String containerId, String listenerId) {
		return listenerProperties(kafkaInfo(handler, name), containerId, listenerId);
	}
	
	static Page producers(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return producers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static Page consumers(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return consumers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static void deleteConsumerGroup(AdminHandlerImpl handler, String name, String groupId) {
		deleteConsumerGroup(kafkaInfo(handler, name), groupId);
	}
	
	static Page topics(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return topics(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static void deleteTopic(AdminHandlerImpl handler, String name, String topic) {
		deleteTopic(kafkaInfo(handler, name), topic);
	}
	
	/**
	 * The name is the bean name under which populateKafkaInfos registered the handler;
	 * ErrorHelper.throwNull raises an error with the formatted message when no entry exists.
	 */
	private static HelperObject.AdminKafkaInfo kafkaInfo(AdminHandlerImpl handler, String name) {
		HelperObject.AdminKafkaInfo kafkaInfo = handler.kafkaInfos.get(name);
		ErrorHelper.throwNull(kafkaInfo, () -> StringHelper.format("KafkaHandler not found, name: {}", name));
		return kafkaInfo;
	}
	
	/**
	 * Unit of work run against the AdminClient. It may throw checked exceptions because
	 * executeAdmin catches and translates them.
	 */
	interface AdminExecutor<T> {
		T execute(AdminClient admin) throws Exception;
	}
	
	/**
	 * Only a KafkaManager bean yields an admin client, and obtaining it always refreshes the
	 * cached topic names, group ids and timeout through updateKafkaInfo first. Because
	 * executeAdmin calls this before every executor, sender and container operations trigger that
	 * refresh as well.
	 */
	private static AdminClient getAdmin(HelperObject.AdminKafkaInfo kafkaInfo) {
		return ObjectHelper.callIf(ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean()), () -> {
			updateKafkaInfo(kafkaInfo);
			return ((KafkaManager)kafkaInfo.getBean()).admin();
		});
	}
	
	/**
	 * A null supplier means the caller has no fallback, so null is returned.
	 */
	private static <T> T getDefault(Supplier<T> defaultValue) {
		return defaultValue != null ? defaultValue.get() : null;
	}
	
	/**
	 * A null result from the executor is replaced by the supplied default. On failure, an
	 * exception whose type ErrorHelper.hasTypes matches against ignores also yields the default.
	 * Any other exception is passed to ErrorHelper.exception and thrown, so with no ignores every
	 * failure propagates to the caller.
	 */
	static <T> T executeAdmin(HelperObject.AdminKafkaInfo kafkaInfo, AdminExecutor<T> executor, Supplier<T> defaultValue, Collection<Class<? extends Throwable>> ignores) {
		try {
			T result = executor.execute(getAdmin(kafkaInfo));
			return result != null ? result : getDefault(defaultValue);
		} catch (Exception e) {
			if (ignores != null && ErrorHelper.hasTypes(ignores, e)) {
				return getDefault(defaultValue);
			}
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Convenience overloads: one takes a default only, one takes a single ignored type with no
	 * default (so an ignored failure yields null), and one takes neither.
	 */
	static <T> T executeAdmin(HelperObject.AdminKafkaInfo kafkaInfo, AdminExecutor<T> executor, Supplier<T> defaultValue) {
		return executeAdmin(kafkaInfo, executor, defaultValue, null);
	}
	
	static <T> T executeAdmin(HelperObject.AdminKafkaInfo kafkaInfo, AdminExecutor<T> executor, Class<? extends Throwable> ignore) {
		return executeAdmin(kafkaInfo, executor, null, Arrays.asList(ignore));
	}
	
	static <T> T executeAdmin(HelperObject.AdminKafkaInfo kafkaInfo, AdminExecutor<T> executor) {
		return executeAdmin(kafkaInfo, executor, null, null);
	}
	
	/**
	 * Registers every KafkaHandler bean under its bean name, in the order FrameworkHelper returns
	 * them, and flags the bean equal to the single default lookup as the default. A failure in
	 * either lookup or during iteration is only logged as a warning. The map is then left empty or
	 * holds the entries added before the failure.
	 */
	static void populateKafkaInfos(AdminHandlerImpl handler) {
		handler.kafkaInfos = new LinkedHashMap<>();
		try {
			KafkaHandler defaultBean = FrameworkHelper.getBean(handler.applicationContext, KafkaHandler.class);
			Map<String, KafkaHandler> beans = FrameworkHelper.getMapBean(handler.applicationContext, KafkaHandler.class);
			
			for (Map.Entry<String, KafkaHandler> entry : beans.entrySet()) {
				HelperObject.AdminKafkaInfo kafkaInfo = new HelperObject.AdminKafkaInfo();
				kafkaInfo.setIsDefault(entry.getValue().equals(defaultBean));
				kafkaInfo.setBean(entry.getValue());
				
				handler.kafkaInfos.put(entry.getKey(), kafkaInfo);
			}
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("KafkaInfos: {}", "" + e)));
		}
	}
	
	/**
	 * Fast path without the lock: when the manager's timestamp equals the cached one, the cache is
	 * current. A cached timestamp that was never set does not match, so the first call for a
	 * handler refreshes.
	 */
	private static void updateKafkaInfo(HelperObject.AdminKafkaInfo kafkaInfo) {
		KafkaManager kafkaManager = (KafkaManager)kafkaInfo.getBean();
		if (kafkaManager.timestamp().equals(kafkaInfo.getTimestamp())) {
			return;
		}
		updateKafkaInfoSync(kafkaInfo);
	}
	
	/**
	 * This method is static and synchronized, so refreshes of all handlers share one lock. The
	 * timestamp is re-checked inside because another thread may have completed the same refresh
	 * while this one waited.
	 */
	private static synchronized void updateKafkaInfoSync(HelperObject.AdminKafkaInfo kafkaInfo) {
		KafkaManager kafkaManager = (KafkaManager)kafkaInfo.getBean();
		Long timestamp = kafkaManager.timestamp();
		if (timestamp.equals(kafkaInfo.getTimestamp())) {
			return;
		}
		// Topic names are gathered from three sources: configured topic items, sender topics and
		// consumer listener topics. Group ids are gathered from consumer containers and from
		// sender reply containers.
		KafkaProperties properties = kafkaManager.properties();
		StringSet topicNames = new StringSet();
		StringSet groupIds = new StringSet();
		
		KafkaTopicProperties topic = properties.getTopic();
		ObjectHelper.runIf(topic != null && topic.getItems() != null, () -> {
			for (Map.Entry<String, KafkaTopicProperties.Item> entry : topic.getItems().entrySet()) {
				topicNames.add(entry.getValue().getName());
			}
		});
		
		updateKafkaInfoProducer(properties.getProducer(), topicNames, groupIds);
		updateKafkaInfoConsumer(properties.getConsumer(), topicNames, groupIds);
		
		kafkaInfo.setGroupIds(groupIds);
		kafkaInfo.setTopicNames(topicNames);
		
		// A missing client section is treated as default ClientProperties. The request timeout is
		// used only when it is greater than zero and is otherwise replaced by 15 seconds, so a
		// configured 0 gives 15 seconds.
		ClientProperties client = ObjectHelper.useOrDefault(properties.getClient(), ClientProperties::new);
		TimeValue timeout = ObjectHelper.useOrElse(
			TimeValue.isGreaterThanZero(client.getRequestTimeout()),
			client.getRequestTimeout(),
			() -> TimeValue.of(TimeUnit.SECONDS, 15L)
		);		
		kafkaInfo.setTimeout(timeout);		
		// The timestamp is written last, so if any step above throws, the old timestamp remains
		// and the next call repeats the whole refresh.
		kafkaInfo.setTimestamp(timestamp);		
	}
	
	/**
	 * Adds each container's group id and the topic name of each of its listeners, skipping null
	 * and empty values; null container or listener lists are ignored.
	 */
	private static void updateKafkaInfoConsumer(KafkaConsumerProperties consumer, StringSet topicNames, StringSet groupIds) {
		ObjectHelper.runIf(consumer != null && consumer.getContainers() != null, () -> {
			for (KafkaConsumerProperties.Container container : consumer.getContainers()) {						
				String groupId = ObjectHelper.useOrDefault(container.getGroupId(), "");
				ObjectHelper.runIf(!groupId.isEmpty(), () -> groupIds.add(groupId));
				ObjectHelper.runIf(container.getListeners() != null, () -> {
					for (KafkaConsumerProperties.Listener listener : container.getListeners()) {
						KafkaConsumerProperties.Topic ctopic = listener.getTopic();
						String cname = ctopic != null && ctopic.getName() != null ? ctopic.getName() : "";
						ObjectHelper.runIf(!cname.isEmpty(), () -> topicNames.add(cname));
					}
				});
			}
		});
	}
	
	/**
	 * Adds every sender topic name and the group id of any reply container attached to a topic,
	 * skipping null and empty values.
	 */
	private static void updateKafkaInfoProducer(KafkaProducerProperties producer, StringSet topicNames, StringSet groupIds) {
		ObjectHelper.runIf(producer != null && producer.getSenders() != null, () -> {
			for (KafkaProducerProperties.Sender sender : producer.getSenders()) {
				Set<KafkaProducerProperties.Topic> stopics = sender.getTopics();
				ObjectHelper.runIf(stopics != null, () -> {
					for (KafkaProducerProperties.Topic stopic : stopics) {
						String tname = ObjectHelper.useOrDefault(stopic.getName(), "");
						ObjectHelper.runIf(!tname.isEmpty(), () -> topicNames.add(tname));
						KafkaProducerProperties.Reply sreply = stopic.getReply();
						ObjectHelper.runIf(sreply != null && sreply.getContainer() != null, () -> {
							KafkaConsumerProperties.Container container = sreply.getContainer();
							String groupId = ObjectHelper.useOrDefault(container.getGroupId(), "");
							ObjectHelper.runIf(!groupId.isEmpty(), () -> groupIds.add(groupId));
						});
					}
				});
			}
		});
	}

	/**
	 * Filters applied to producer rows: the topic name by string match, and the partition index
	 * and producer id by number match, each value taken from the search input.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Producer, KafkaInfo.Search>> SEARCH_PRODUCER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getTopicName(), item -> item.getPartition().getTopic()),
		(datas, input) -> HelperObject.searchNumber(datas, input.getPartition(), item -> item.getPartition().getIndex()),
		(datas, input) -> HelperObject.searchNumber(datas, input.getProducerId(), item -> item.getProducerId())
	);
	
	/**
	 * Sort keys accepted in the order string for producers. Each comparator swaps its operands
	 * when desc is true, so one lambda serves both directions; the other sort maps follow the same
	 * scheme.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Producer>> SORT_PRODUCER = new HashMap<>();
	static {
		SORT_PRODUCER.put("partition.topic", (first, second, desc) -> desc ? 
			second.getPartition().getTopic().compareTo(first.getPartition().getTopic()) 
		: 
			first.getPartition().getTopic().compareTo(second.getPartition().getTopic())
		);
		SORT_PRODUCER.put("partition.index", (first, second, desc) -> desc ? 
			second.getPartition().getIndex().compareTo(first.getPartition().getIndex()) 
		: 
			first.getPartition().getIndex().compareTo(second.getPartition().getIndex())
		);
		SORT_PRODUCER.put("producerId", (first, second, desc) -> desc ? 
			second.getProducerId().compareTo(first.getProducerId()) 
		: 
			first.getProducerId().compareTo(second.getProducerId())
		);
		SORT_PRODUCER.put("lastTimestamp", (first, second, desc) -> desc ? 
			second.getLastTimestamp().compareTo(first.getLastTimestamp()) 
		: 
			first.getLastTimestamp().compareTo(second.getLastTimestamp())
		);
	}
	
	/**
	 * Consumer rows can be filtered by group id, state, partition assignor and simple-group flag,
	 * and by membership in their topic-name and ACL-operation collections.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Consumer, KafkaInfo.Search>> SEARCH_CONSUMER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getGroupId(), item -> item.getGroupId()),
		(datas, input) -> HelperObject.searchCollection(datas, input.getTopicName(), item -> item.getTopicNames()),
		(datas, input) -> HelperObject.searchString(datas, input.getConsumerState(), item -> item.getState()),
		(datas, input) -> HelperObject.searchCollection(datas, input.getAclOperation(), item -> item.getAclOperations()),
		(datas, input) -> HelperObject.searchString(datas, input.getPartitionAssignor(), item -> item.getPartitionAssignor()),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsSimpleConsumerGroup(), item -> item.getIsSimpleConsumerGroup())
	);
	
	/**
	 * Consumer sort keys; partition assignor, topic names and ACL operations can be searched but
	 * have no sort entry.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Consumer>> SORT_CONSUMER = new HashMap<>();
	static {
		SORT_CONSUMER.put("groupId", (first, second, desc) -> desc ?
			second.getGroupId().compareTo(first.getGroupId()) 
		: 
			first.getGroupId().compareTo(second.getGroupId())
		);
		SORT_CONSUMER.put("isSimpleConsumerGroup", (first, second, desc) -> desc ?
			second.getIsSimpleConsumerGroup().compareTo(first.getIsSimpleConsumerGroup())
		:
			first.getIsSimpleConsumerGroup().compareTo(second.getIsSimpleConsumerGroup())
		);
		SORT_CONSUMER.put("state", (first, second, desc) -> desc ?
			second.getState().compareTo(first.getState())
		:
			first.getState().compareTo(second.getState())
		);
	}
	
	/**
	 * Topics can be searched by id and by name; the id is the topic UUID rendered as a string in
	 * topics.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Topic, KafkaInfo.Search>> SEARCH_TOPIC = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getTopicId(), KafkaInfo.Topic::getId),
		(datas, input) -> HelperObject.searchString(datas, input.getTopicName(), KafkaInfo.Topic::getName)
	);
	
	/**
	 * The internal flag sorts in Boolean order, so false comes before true when ascending.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Topic>> SORT_TOPIC = new HashMap<>();
	static {
		SORT_TOPIC.put("id", (first, second, desc) -> desc ?
			second.getId().compareTo(first.getId())
		:
			first.getId().compareTo(second.getId())
		);
		SORT_TOPIC.put("name", (first, second, desc) -> desc ?
			second.getName().compareTo(first.getName())
		:
			first.getName().compareTo(second.getName())
		);
		SORT_TOPIC.put("internal", (first, second, desc) -> desc ?
			second.getInternal().compareTo(first.getInternal())
		:
			first.getInternal().compareTo(second.getInternal())
		);
	}
	
	/**
	 * Lists the active producers on every partition of every topic the admin client lists. Three
	 * broker calls run in turn, each bounded by the cached timeout: topic names, then topic
	 * descriptions to expand each topic into its partitions, then producer state per partition. A
	 * null or empty result at any stage yields an empty list instead of the next call.
	 */
	static Page producers(
		HelperObject.AdminKafkaInfo kafkaInfo, 
		Page inPage, 
		KafkaInfo.Search search,
		String order
	) {
		return executeAdmin(kafkaInfo, admin -> {
			Page page = Page.of(inPage);
			// listTopics() with default options omits internal topics, so their partitions are
			// never described here.
			Collection<String> topics = ThreadHelper.get(admin.listTopics().names(), kafkaInfo.getTimeout());
			List<KafkaInfo.Producer> datas = ObjectHelper.callOrElse(null != topics && !topics.isEmpty(), () -> {
				Map<String, TopicDescription> descriptions = ThreadHelper.get(admin.describeTopics(topics).allTopicNames(), kafkaInfo.getTimeout());
				return ObjectHelper.callOrElse(null != descriptions, () -> {
					// An insertion-ordered set keeps the partitions in description order and drops
					// duplicates before describeProducers.
					Set<TopicPartition> partitions = new LinkedHashSet<>();
					descriptions.forEach((topicName, description) -> {
						List<TopicPartitionInfo> tpartitions = description.partitions();
						for(TopicPartitionInfo tpartition : tpartitions) {
							partitions.add(new TopicPartition(description.name(), tpartition.partition()));
						}
					});
					Map<TopicPartition, DescribeProducersResult.PartitionProducerState> map = ThreadHelper.get(admin.describeProducers(partitions).all(), kafkaInfo.getTimeout());
					return ObjectHelper.callOrElse(null != map, () -> {
						List<KafkaInfo.Producer> producers =  new ArrayList<>();
						map.forEach((partition, producerState) -> {
							List<ProducerState> states = producerState.activeProducers();
							for(ProducerState state : states) {
								// Optional fields default to 0 when the broker reports none. A
								// producer with no ongoing transaction has no transaction start
								// offset, and the coordinator epoch may be absent.
								KafkaInfo.Producer producer = new KafkaInfo.Producer()
									.setCoordinatorEpoch((long)(state.coordinatorEpoch().orElse(0)))
									.setCurrentTransactionStartOffset(state.currentTransactionStartOffset().orElse(0L))
									.setLastSequence((long)state.lastSequence())
									.setLastTimestamp(state.lastTimestamp())
									.setPartition(
										new KafkaInfo.Partition()
										.setTopic(partition.topic())
										.setIndex(partition.partition())
									)
									.setProducerEpoch((long)state.producerEpoch())
									.setProducerId(state.producerId());
								producers.add(producer);
							}
						});
						return producers;
					}, ArrayList::new);
				}, ArrayList::new);
			}, ArrayList::new);
			// Filtering, sorting and paging happen in memory after the full list is built, so
			// every page request fetches producer state for the whole cluster.
			datas = HelperObject.search(datas, search, SEARCH_PRODUCER);
			HelperObject.sort(datas, order, SORT_PRODUCER);
			HelperObject.pageOfList(page, datas);
			return page;
		}, () -> Page.of(inPage));
	}
	
	/**
	 * Describes every consumer group the cluster lists, asking the broker to include the
	 * operations the caller is authorized for. Each description is mapped to a Consumer row with
	 * its coordinator node and members.
	 */
	static Page consumers(
		HelperObject.AdminKafkaInfo kafkaInfo, 
		Page inPage,
		KafkaInfo.Search search,
		String order
	) {
		return executeAdmin(kafkaInfo, admin -> {
			Page page = Page.of(inPage);
			Collection<ConsumerGroupListing> listing = ThreadHelper.get(admin.listConsumerGroups().all(), kafkaInfo.getTimeout());
			// Only the group ids are needed from the listing. A null listing becomes an empty
			// list, which skips the describe call entirely.
			Collection<String> groupIds = ObjectHelper.callOrElse(null != listing, () -> ObjectHelper.collectList(
				listing.stream().map(group -> group.groupId())
			), Collections::emptyList);
			List<KafkaInfo.Consumer> datas = ObjectHelper.callOrElse(!groupIds.isEmpty(), () -> {
				Map<String, ConsumerGroupDescription> map = ThreadHelper.get(admin.describeConsumerGroups(groupIds, new DescribeConsumerGroupsOptions().includeAuthorizedOperations(true)).all(), kafkaInfo.getTimeout());
				List<KafkaInfo.Consumer> consumers = new ArrayList<>();
				for(Map.Entry<String, ConsumerGroupDescription> entry : map.entrySet()) {
					ConsumerGroupDescription description = entry.getValue();
					// A null group state becomes an empty string, so state search and sort compare
					// strings. ACL operations and topic names start as empty collections that the
					// steps below fill.
					KafkaInfo.Consumer consumer = new KafkaInfo.Consumer()
						.setGroupId(description.groupId())
						.setIsSimpleConsumerGroup(description.isSimpleConsumerGroup())
						.setPartitionAssignor(description.partitionAssignor())
						.setState(ObjectHelper.callOrElse(description.state() != null, 
								() -> description.state().name(), 
								() -> ""))
						.setAclOperations(new StringSet())
						.setTopicNames(new LinkedHashSet<>());
					// Authorized operations are requested above, but this can still be null
					// when the broker does not return them.
					Set<AclOperation> aclOperations = description.authorizedOperations();
					ObjectHelper.runIf(aclOperations != null, () -> {
						for(AclOperation aclOperation : aclOperations) {
							consumer.addAclOperation(aclOperation.name());
						}
					});
					// The coordinator node is copied only when present and is otherwise left
					// unset.
					Node coordinator = description.coordinator();
					ObjectHelper.runIf(coordinator != null, () -> {
						KafkaInfo.Node node = new KafkaInfo.Node()
							.setHost(coordinator.host())
							.setIdInteger(coordinator.id())
							.setIdString(coordinator.idString())
							.setPort(coordinator.port())
							.setRack(coordinator.rack());
						consumer.setCoordinator(node);
					});
					memberDescription(consumer, description);
					consumers.add(consumer);
				}
				return consumers;
			}, ArrayList::new);
			datas = HelperObject.search(datas, search, SEARCH_CONSUMER);
			HelperObject.sort(datas, order, SORT_CONSUMER);
			HelperObject.pageOfList(page, datas);
			return page;
		}, () -> Page.of(inPage));
	}
	
	/**
	 * Copies each member's client id, group instance id, host and member id, along with its
	 * assigned partitions. Every assigned partition's topic is also added to the consumer, so a
	 * group's topic names are the union of its members' assignments, and a group with no
	 * assignments keeps an empty set.
	 */
	private static void memberDescription(KafkaInfo.Consumer consumer, ConsumerGroupDescription description) {
		Collection<MemberDescription> members = description.members();
		ObjectHelper.runIf(members != null, () -> {
			for(MemberDescription member : members) {
				KafkaInfo.Member kmember = new KafkaInfo.Member()
					.setClientId(member.clientId())
					.setGroupInstanceId(member.groupInstanceId().orElse(null))
					.setHost(member.host())
					.setMemberId(member.consumerId());
				MemberAssignment assignment = member.assignment();
				ObjectHelper.runIf(assignment != null && assignment.topicPartitions() != null, () -> {
					for(TopicPartition partition : assignment.topicPartitions()) {
						kmember.addPartition(new KafkaInfo.Partition()
							.setIndex(partition.partition())
							.setTopic(partition.topic())
						);
						consumer.addTopicName(partition.topic());
					}
				});
				consumer.addMember(kmember);
			}
		});
	}
	
	/**
	 * Deletes one group and waits up to the cached timeout. The Kafka future yields no value, so
	 * the result is null, and executeAdmin rethrows any failure because no exception types are
	 * ignored.
	 */
	static void deleteConsumerGroup(
		HelperObject.AdminKafkaInfo kafkaInfo,
		String groupId
	) {
		executeAdmin(kafkaInfo, admin -> {
			return ThreadHelper.get(admin.deleteConsumerGroups(Arrays.asList(groupId)).all(), kafkaInfo.getTimeout());
		});
	}
	
	/**
	 * Lists topics with one listTopics call and does not describe partitions; the default list
	 * options exclude internal topics.
	 */
	static Page topics(
		HelperObject.AdminKafkaInfo kafkaInfo, 
		Page inPage,
		KafkaInfo.Search search,
		String order
	) {
		return executeAdmin(kafkaInfo, admin -> {
			Page page = Page.of(inPage);
			Collection<TopicListing> listings = ThreadHelper.get(admin.listTopics().listings(), kafkaInfo.getTimeout());
			List<KafkaInfo.Topic> datas = ObjectHelper.callOrElse(null != listings, () -> {
				List<KafkaInfo.Topic> topics = new ArrayList<>();
				listings.forEach(listing -> {
					KafkaInfo.Topic topic = new KafkaInfo.Topic()
						.setId(listing.topicId().toString())
						.setInternal(listing.isInternal())
						.setName(listing.name());
					topics.add(topic);
				});
				return topics;
			}, ArrayList::new);
			datas = HelperObject.search(datas, search, SEARCH_TOPIC);
			HelperObject.sort(datas, order, SORT_TOPIC);
			HelperObject.pageOfList(page, datas);
			return page;
		}, () -> Page.of(inPage));
	}
	
	/**
	 * Same pattern as deleteConsumerGroup for a single topic name: the deletion is requested and
	 * the call waits for completion up to the timeout, and any failure propagates.
	 */
	static void deleteTopic(
		HelperObject.AdminKafkaInfo kafkaInfo,
		String topic
	) {
		executeAdmin(kafkaInfo,  admin -> {
			return ThreadHelper.get(admin.deleteTopics(Arrays.asList(topic)).all(), kafkaInfo.getTimeout());
		});
	}

	/**
	 * The key and value type and serializer filters match on the getName value of each
	 * class-valued field.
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
	 * Sender sort keys mirror the search fields, and class-valued fields compare by their getName
	 * value.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Sender>> SORT_SENDER = new HashMap<>();
	static {
		SORT_SENDER.put("topic", (o1, o2, desc) -> desc ? o2.getTopic().compareTo(o1.getTopic()) : o1.getTopic().compareTo(o2.getTopic()));
		SORT_SENDER.put("keyType", (o1, o2, desc) -> desc ? o2.getKeyType().getName().compareTo(o1.getKeyType().getName()) : o1.getKeyType().getName().compareTo(o2.getKeyType().getName()));
		SORT_SENDER.put("keySerializer", (o1, o2, desc) -> desc ? o2.getKeySerializer().getName().compareTo(o1.getKeySerializer().getName()) : o1.getKeySerializer().getName().compareTo(o2.getKeySerializer().getName()));
		SORT_SENDER.put("valueType", (o1, o2, desc) -> desc ? o2.getValueType().getName().compareTo(o1.getValueType().getName()) : o1.getValueType().getName().compareTo(o2.getValueType().getName()));
		SORT_SENDER.put("valueSerializer", (o1, o2, desc) -> desc ? o2.getValueSerializer().getName().compareTo(o1.getValueSerializer().getName()) : o1.getValueSerializer().getName().compareTo(o2.getValueSerializer().getName()));
		SORT_SENDER.put("isReply", (o1, o2, desc) -> desc ? o2.getIsReply().compareTo(o1.getIsReply()) : o1.getIsReply().compareTo(o2.getIsReply()));
	}
	
	/**
	 * Container filters mirror the sender filters, using deserializers and group id. The last
	 * entry matches topics in its own code because a container holds a map of topics rather than a
	 * single name.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Container, KafkaInfo.Search>> SEARCH_CONTAINER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getGroupId(), item -> item.getGroupId()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyType(), item -> item.getKeyType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getKeyDeserializer(), item -> item.getKeyDeserializer().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueType(), item -> item.getValueType().getName()),
		(datas, input) -> HelperObject.searchString(datas, input.getValueDeserializer(), item -> item.getValueDeserializer().getName()),
		(datas, input) -> {
			// The term is trimmed and lowercased, and a container matches when any key of its
			// topics map contains it, ignoring case. Example: the input " Orders " becomes
			// "orders" and matches the key "app.ORDERS.v1". A null or blank term returns the list
			// unchanged, and a container without a topics map never matches a non-empty term.
			String topicName = ObjectHelper.useOrDefault(input.getTopicName(), "").trim().toLowerCase();
			if (!topicName.isEmpty()) {
				return ObjectHelper.filterList(datas, item -> {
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
	 * No search criteria and no sort keys are registered for listeners.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Listener, KafkaInfo.Search>> SEARCH_LISTENER = Arrays.asList(
			
	);
	
	private static final Map<String, HelperObject.Sort<KafkaInfo.Listener>> SORT_LISTENER = new HashMap<>();
	
	/**
	 * Builds the sender list from the manager's own sender registry rather than through the admin
	 * client, yet executeAdmin still refreshes the cached info first. The bean is cast to
	 * KafkaManager directly.
	 */
	static Page senders(
			HelperObject.AdminKafkaInfo kafkaInfo,
			Page	inPage,
			KafkaInfo.Search input,
			String order) {
		return executeAdmin(
			kafkaInfo,
			admin -> {
				Page page = Page.of(inPage);
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				List<KafkaInfo.Sender> datas = new ArrayList<>();
				for (String senderId : manager.producer().getSenderIds()) {
					KafkaSenderBase sender = manager.producer().getSender(senderId);
					datas.add(sender.getSenderInfo());
				}
				datas = HelperObject.search(datas, input, SEARCH_SENDER);
				HelperObject.sort(datas, order, SORT_SENDER);
				HelperObject.pageOfList(page, datas);
				return page;
			},
			() -> Page.of(inPage)
		);		
	}
	
	/**
	 * Returns the live sender object for direct use by callers. No default is given, so a null
	 * from the lookup is returned as null.
	 */
	static KafkaSenderBase getSender(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		return executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				return manager.producer().getSender(senderId);
			}
		);
	}
	
	/**
	 * An unknown sender yields null, which executeAdmin replaces with an empty StringMap.
	 */
	static StringMap senderProperties(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		return executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaSenderBase sender = ((KafkaManager)kafkaInfo.getBean()).producer().getSender(senderId);
				return sender != null ? sender.getSenderProperties() : null;		
			},
			() -> StringMap.empty()
		);
	}
	
	/**
	 * Only senders that are also KafkaSenderReceiverBase can be started, and any other or missing
	 * sender yields false. The boolean result is discarded, so the caller cannot tell whether
	 * anything started.
	 */
	static void senderStart(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaSenderBase sender = ((KafkaManager)kafkaInfo.getBean()).producer().getSender(senderId);
				return ObjectHelper.isInstance(KafkaSenderReceiverBase.class, sender) ? ((KafkaSenderReceiverBase)sender).start() : false;		
			}
		);
	}
	/**
	 * Stop counterpart of senderStart, with the same type check and the same discarded result.
	 */
	static void senderStop(HelperObject.AdminKafkaInfo kafkaInfo, String senderId) {
		executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaSenderBase sender = ((KafkaManager)kafkaInfo.getBean()).producer().getSender(senderId);
				return ObjectHelper.isInstance(KafkaSenderReceiverBase.class, sender) ? ((KafkaSenderReceiverBase)sender).stop() : false;		
			}
		);
	}
	
	
	
	/**
	 * Same flow as senders, reading container info from the manager's consumer registry and then
	 * filtering, sorting and paging it.
	 */
	static Page containers(
			HelperObject.AdminKafkaInfo kafkaInfo,
			Page	inPage,
			KafkaInfo.Search input,
			String order) {
		return executeAdmin(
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
	
	/**
	 * Returns the live container object with no default, so a null from the lookup is returned as
	 * null.
	 */
	static KafkaContainerBase getContainer(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		return executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaManager manager = (KafkaManager)kafkaInfo.getBean();
				return manager.consumer().getContainer(containerId);
			}
		);
	}
	
	/**
	 * An unknown container yields null, which executeAdmin replaces with an empty StringMap.
	 */
	static StringMap containerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		return executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				return container != null ? container.getContainerProperties() : null;		
			},
			() -> StringMap.empty()
		);
	}
	
	/**
	 * A missing container yields false rather than an error, and the result is discarded as in
	 * senderStart.
	 */
	static void containerStop(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				return container != null ? container.stop() : false;
			}
		);
	}
	
	static void containerStart(HelperObject.AdminKafkaInfo kafkaInfo, String containerId) {
		executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
				return container != null ? container.start() : false;
			}
		);
	}
	
	
	/**
	 * Lists the listeners of one container, which is looked up by id. When the container is
	 * missing, the page is not built, and a null result from the executor is replaced by
	 * Page.of(inPage).
	 */
	static Page listeners(
			HelperObject.AdminKafkaInfo kafkaInfo,
			String containerId,
			Page	inPage,
			KafkaInfo.Search input, 
			String order) {
		return executeAdmin(
			kafkaInfo,
			admin -> {
				KafkaContainerBase container = ((KafkaManager)kafkaInfo.getBean()).consumer().getContainer(containerId);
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
	
	/**
	 * Reads the properties of one listener from its container, and a null result from the executor
	 * is replaced by an empty StringMap.
	 */
	static StringMap listenerProperties(HelperObject.AdminKafkaInfo kafkaInfo, String containerId, String listenerId) {
		return executeAdmin(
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
