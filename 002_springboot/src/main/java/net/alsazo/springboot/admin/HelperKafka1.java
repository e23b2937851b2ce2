package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;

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

final class HelperKafka1 {

	private HelperKafka1() {}
	
	/**
	 * Each entry links one field of KafkaInfo.Search to the producer field it is matched against.
	 * HelperObject.search is given the whole list.
	 */
	private static final List<HelperObject.Search<KafkaInfo.Producer, KafkaInfo.Search>> SEARCH_PRODUCER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getTopicName(), item -> item.getPartition().getTopic()),
		(datas, input) -> HelperObject.searchNumber(datas, input.getPartition(), item -> item.getPartition().getIndex()),
		(datas, input) -> HelperObject.searchNumber(datas, input.getProducerId(), item -> item.getProducerId())
	);
	
	/**
	 * The keys are the names accepted in the order argument. A descending sort swaps the operands
	 * instead of negating the result.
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
	
	private static final List<HelperObject.Search<KafkaInfo.Consumer, KafkaInfo.Search>> SEARCH_CONSUMER = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getGroupId(), item -> item.getGroupId()),
		(datas, input) -> HelperObject.searchCollection(datas, input.getTopicName(), item -> item.getTopicNames()),
		(datas, input) -> HelperObject.searchString(datas, input.getConsumerState(), item -> item.getState()),
		(datas, input) -> HelperObject.searchCollection(datas, input.getAclOperation(), item -> item.getAclOperations()),
		(datas, input) -> HelperObject.searchString(datas, input.getPartitionAssignor(), item -> item.getPartitionAssignor()),
		(datas, input) -> HelperObject.searchBoolean(datas, input.getIsSimpleConsumerGroup(), item -> item.getIsSimpleConsumerGroup())
	);
	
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
	
	private static final List<HelperObject.Search<KafkaInfo.Topic, KafkaInfo.Search>> SEARCH_TOPIC = Arrays.asList(
		(datas, input) -> HelperObject.searchString(datas, input.getTopicId(), KafkaInfo.Topic::getId),
		(datas, input) -> HelperObject.searchString(datas, input.getTopicName(), KafkaInfo.Topic::getName)
	);
	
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
	
	static Page producers(
		HelperObject.AdminKafkaInfo kafkaInfo, 
		Page inPage, 
		KafkaInfo.Search search,
		String order
	) {
		// The second supplier builds the result from inPage alone, with no data from the broker.
		return HelperKafka.executeAdmin(kafkaInfo, admin -> {
			Page page = Page.of(inPage);
			// The default listTopics() leaves internal topics out, so their partitions never reach
			// describeProducers below.
			Collection<String> topics = ThreadHelper.get(admin.listTopics().names(), kafkaInfo.getTimeout());
			// A null or empty topic list short-circuits to an empty list, so describeTopics and
			// describeProducers are never called with nothing to describe.
			List<KafkaInfo.Producer> datas = ObjectHelper.callOrElse(null != topics && !topics.isEmpty(), () -> {
				Map<String, TopicDescription> descriptions = ThreadHelper.get(admin.describeTopics(topics).allTopicNames(), kafkaInfo.getTimeout());
				return ObjectHelper.callOrElse(null != descriptions, () -> {
					// LinkedHashSet drops duplicate partitions and keeps them in the order the
					// descriptions were walked.
					Set<TopicPartition> partitions = new LinkedHashSet<>();
					descriptions.forEach((topicName, description) -> {
						List<TopicPartitionInfo> tpartitions = description.partitions();
						for(TopicPartitionInfo tpartition : tpartitions) {
							partitions.add(new TopicPartition(description.name(), tpartition.partition()));
						}
					});
					// One describeProducers call covers every partition of every listed topic, and
					// all() completes only when every partition has answered or one has failed.
					Map<TopicPartition, DescribeProducersResult.PartitionProducerState> map = ThreadHelper.get(admin.describeProducers(partitions).all(), kafkaInfo.getTimeout());
					return ObjectHelper.callOrElse(null != map, () -> {
						List<KafkaInfo.Producer> producers =  new ArrayList<>();
						map.forEach((partition, producerState) -> {
							List<ProducerState> states = producerState.activeProducers();
							for(ProducerState state : states) {
								// coordinatorEpoch and currentTransactionStartOffset are optional;
								// when absent they are stored as 0. For example, a producer with
								// no open transaction gets a start offset of 0.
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
			// Search, sort and paging all run in memory on the full list, so the page size does
			// not reduce the work done against the broker.
			datas = HelperObject.search(datas, search, SEARCH_PRODUCER);
			HelperObject.sort(datas, order, SORT_PRODUCER);
			HelperObject.pageOfList(page, datas);
			return page;
		}, () -> Page.of(inPage));
	}
	
	static Page consumers(
		HelperObject.AdminKafkaInfo kafkaInfo, 
		Page inPage,
		KafkaInfo.Search search,
		String order
	) {
		return HelperKafka.executeAdmin(kafkaInfo, admin -> {
			Page page = Page.of(inPage);
			Collection<ConsumerGroupListing> listing = ThreadHelper.get(admin.listConsumerGroups().all(), kafkaInfo.getTimeout());
			// A null listing becomes an empty list, so the isEmpty() check below never sees null.
			Collection<String> groupIds = ObjectHelper.callOrElse(null != listing, () -> ObjectHelper.collectList(
				listing.stream().map(group -> group.groupId())
			), Collections::emptyList);
			List<KafkaInfo.Consumer> datas = ObjectHelper.callOrElse(!groupIds.isEmpty(), () -> {
				Map<String, ConsumerGroupDescription> map = ThreadHelper.get(admin.describeConsumerGroups(groupIds, new DescribeConsumerGroupsOptions().includeAuthorizedOperations(true)).all(), kafkaInfo.getTimeout());
				List<KafkaInfo.Consumer> consumers = new ArrayList<>();
				for(Map.Entry<String, ConsumerGroupDescription> entry : map.entrySet()) {
					ConsumerGroupDescription description = entry.getValue();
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
					// This call also fills the group's topic names from member assignments. It
					// must run before the search, because SEARCH_CONSUMER filters on those names.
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
	 * Copies every member into the consumer and collects topic names from all assignments. The set
	 * keeps each topic once even when several members share it.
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
	 * Deletes a single group and blocks until the broker answers or the timeout passes. The broker
	 * refuses to delete a group that still has active members.
	 */
	static void deleteConsumerGroup(
		HelperObject.AdminKafkaInfo kafkaInfo,
		String groupId
	) {
		HelperKafka.executeAdmin(kafkaInfo, admin -> {
			return ThreadHelper.get(admin.deleteConsumerGroups(Arrays.asList(groupId)).all(), kafkaInfo.getTimeout());
		});
	}
	
	static Page topics(
		HelperObject.AdminKafkaInfo kafkaInfo, 
		Page inPage,
		KafkaInfo.Search search,
		String order
	) {
		return HelperKafka.executeAdmin(kafkaInfo, admin -> {
			Page page = Page.of(inPage);
			// The default listTopics() omits internal topics, so the internal flag in these
			// results is normally false.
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
	 * Deletes exactly one topic and blocks until the broker answers or the timeout passes.
	 */
	static void deleteTopic(
		HelperObject.AdminKafkaInfo kafkaInfo,
		String topic
	) {
		HelperKafka.executeAdmin(kafkaInfo,  admin -> {
			return ThreadHelper.get(admin.deleteTopics(Arrays.asList(topic)).all(), kafkaInfo.getTimeout());
		});
	}
	
}
