/*
 * Builds filtered, sorted and paged listings of Kafka producers and consumer groups for an admin
 * view, and deletes a consumer group. Each listing first checks that the bean is a KafkaManager
 * and runs HelperKafka0.updateKafkaInfo. It then asks the AdminClient for data, blocking for the
 * configured timeout, and maps the replies into KafkaInfo objects. The result is filtered by the
 * search, sorted through one of the static sort tables, and cut into the returned page. The sort
 * tables are filled once in the static initializer and are only read after that.
 */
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

import net.alsazo.springboot.admin.HelperObject.AdminKafkaInfo;
import net.alsazo.springboot.admin.HelperObject.Sort;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.kafka.KafkaInfo.Consumer;
import net.alsazo.springboot.kafka.KafkaInfo.Partition;
import net.alsazo.springboot.kafka.KafkaInfo.Producer;
import net.alsazo.springboot.kafka.KafkaManager;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsOptions;
import org.apache.kafka.clients.admin.DescribeProducersResult.PartitionProducerState;
import org.apache.kafka.clients.admin.MemberAssignment;
import org.apache.kafka.clients.admin.MemberDescription;
import org.apache.kafka.clients.admin.ProducerState;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.acl.AclOperation;

final class HelperKafka1 {

	/**
	 * Maps an accepted producer order key to a sorter that reorders the list in place; the name
	 * argument is ignored by every sorter here, and desc swaps the compared operands instead of
	 * negating the result.
	 */
	private static final Map<String, HelperObject.Sort<KafkaInfo.Producer>> sortProducer;
	private static final Map<String, HelperObject.Sort<KafkaInfo.Consumer>> sortConsumer;
	
	static {
		sortProducer = new HashMap<>();
		sortProducer.put(
			"partition.topic", 
			(Sort<KafkaInfo.Producer>)(datas, name, desc) -> {
				// Topics compare as plain strings, so ascending order is case-sensitive: "Orders"
				// sorts before "audit" because uppercase letters come first.
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							return o2.getPartition().getTopic().compareTo(o1.getPartition().getTopic());
						} else {
							return o1.getPartition().getTopic().compareTo(o2.getPartition().getTopic());
						}
					}
				);
			}
		);
		sortProducer.put(
			"partition.index", 
			(Sort<KafkaInfo.Producer>)(datas, name, desc) -> {
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							return o2.getPartition().getIndex().compareTo(o1.getPartition().getIndex());
						} else {
							return o1.getPartition().getIndex().compareTo(o2.getPartition().getIndex());
						}
					}
				);
			}
		);
		sortProducer.put(
			"producerId", 
			(Sort<KafkaInfo.Producer>)(datas, name, desc) -> {
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							return o2.getProducerId().compareTo(o1.getProducerId());
						} else {
							return o1.getProducerId().compareTo(o2.getProducerId());
						}
					}
				);
			}
		);
		sortProducer.put(
			"lastTimestamp", 
			(Sort<KafkaInfo.Producer>)(datas, name, desc) -> {
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							// Ascending puts the producer with the oldest last write first.
							return o2.getLastTimestamp().compareTo(o1.getLastTimestamp());
						} else {
							return o1.getLastTimestamp().compareTo(o2.getLastTimestamp());
						}
					}
				);
			}
		);
		// Same contract as sortProducer, keyed by consumer-group fields.
		sortConsumer = new HashMap<>();
		sortConsumer.put(
			"groupId", 
			(Sort<KafkaInfo.Consumer>)(datas, name, desc) -> {
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							return o2.getGroupId().compareTo(o1.getGroupId());
						} else {
							return o1.getGroupId().compareTo(o2.getGroupId());
						}
					}
				);
			}
		);
		sortConsumer.put(
			"isSimpleConsumerGroup", 
			(Sort<KafkaInfo.Consumer>)(datas, name, desc) -> {
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							// Boolean comparison puts false before true when ascending, so regular
							// groups come before simple ones.
							return o2.getIsSimpleConsumerGroup().compareTo(o1.getIsSimpleConsumerGroup());
						} else {
							return o1.getIsSimpleConsumerGroup().compareTo(o2.getIsSimpleConsumerGroup());
						}
					}
				);
			}
		);
		sortConsumer.put(
			"state", 
			(Sort<KafkaInfo.Consumer>)(datas, name, desc) -> {
				Collections.sort(
					datas, 
					(o1, o2) -> {
						if (desc) {
							// Groups with no reported state hold "" (set in consumers), so they
							// sort ahead of every named state when ascending.
							return o2.getState().compareTo(o1.getState());
						} else {
							return o1.getState().compareTo(o2.getState());
						}
					}
				);
			}
		);
	}
	
	/**
	 * Only the static members are used; the class is never instantiated.
	 */
	private HelperKafka1() {
		
	}
	
	/**
	 * Returns a new page built from page; when the bean is not a KafkaManager, nothing is added to
	 * it. Exceptions from the admin call, including a timeout, propagate to the caller.
	 */
	static Page producers(AdminKafkaInfo kafkaInfo, Page page, KafkaInfo.Search search, String order) throws Exception {
		Page outPage = Page.of(page);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {		
			// The update runs before getTopicPartitions so that the partitions are gathered after
			// the refresh.
			HelperKafka0.updateKafkaInfo(kafkaInfo);
			Collection<TopicPartition> partitions = HelperKafka0.getTopicPartitions(kafkaInfo, true);
			TimeValue timeout = kafkaInfo.getTimeout();
			KafkaManager manager = (KafkaManager) kafkaInfo.getBean();
			AdminClient adminClient = manager.getAdminClient();
			// Without an admin client, the page is returned with no producer data added.
			if (adminClient == null) {
				return outPage;
			}
			// Blocks until every partition's producer state arrives or the timeout from kafkaInfo
			// runs out.
			Map<TopicPartition, PartitionProducerState> datap = adminClient.describeProducers(
				partitions
			).all().get(timeout.getValue().longValue(), timeout.getUnit());
			List<Producer> datas = new ArrayList<>();
			for (Map.Entry<TopicPartition, PartitionProducerState> entry : datap.entrySet()) {
				TopicPartition partition = entry.getKey();
				PartitionProducerState state = entry.getValue();
				List<ProducerState> items = state.activeProducers();
				for (ProducerState item : items) {
					// Values the broker may omit get defaults: coordinatorEpoch and
					// currentTransactionStartOffset become 0 when absent, so a producer with no
					// open transaction shows offset 0. lastSequence and producerEpoch are widened
					// to Long.
					Producer producer = new Producer()
						.setCoordinatorEpoch((long)item.coordinatorEpoch().orElse(0))
						.setCurrentTransactionStartOffset(item.currentTransactionStartOffset().orElse(0l))
						.setLastSequence(Long.valueOf(item.lastSequence()))
						.setLastTimestamp(item.lastTimestamp())
						.setPartition(
							new Partition()
								.setTopic(partition.topic())
								.setIndex(partition.partition())
						)
						.setProducerEpoch(Long.valueOf(item.producerEpoch()))
						.setProducerId(item.producerId())
					;
					datas.add(producer);
				}
			}
			// Filtering runs before sorting and paging, so page counts and positions cover only
			// the matching producers.
			datas = filterProducers(datas, search);
			HelperObject.sort(sortProducer, datas, order);
			HelperObject.pageOfList(outPage, datas);
		}
		return outPage;
	}
	
	/**
	 * Works on a copy, so inputs is not changed. The topic match is a case-insensitive substring:
	 * " Orders " becomes "orders" and matches "eu-orders-v2". A partition of -1 or lower means any
	 * partition; producerId must match exactly. All given criteria must hold together.
	 */
	private static List<Producer> filterProducers(List<Producer> inputs, KafkaInfo.Search search) {
		List<Producer> datas = new ArrayList<>(inputs);
		if (search != null) {
			
			String topicName = ObjectHelper.useOrDefault(search.getTopicName(), "").trim().toLowerCase();
			if (!topicName.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getPartition().getTopic().toLowerCase().contains(topicName));
			}
			Integer partition = search.getPartition();
			if (partition != null && partition > -1) {
				datas = ObjectHelper.filterList(datas, o -> o.getPartition().getIndex().equals(partition));
			}
			Long producerId = search.getProducerId();
			if (producerId != null) {
				datas = ObjectHelper.filterList(datas, o -> o.getProducerId().equals(producerId));
			}
		}
		return datas;
	}
	
	/**
	 * Mirrors producers but lists consumer groups, with members, coordinator and authorized
	 * operations attached to each.
	 */
	static Page consumers(AdminKafkaInfo kafkaInfo, Page page, KafkaInfo.Search search, String order) throws Exception {
		Page outPage = Page.of(page);
		if (ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean())) {
			HelperKafka0.updateKafkaInfo(kafkaInfo);
			Collection<String> groupIds = HelperKafka0.getGroupIds(kafkaInfo, true);
			TimeValue timeout = kafkaInfo.getTimeout();
			KafkaManager manager = (KafkaManager) kafkaInfo.getBean();
			AdminClient adminClient = manager.getAdminClient();
			if (adminClient == null) {
				return outPage;
			}
			// Authorized operations are requested explicitly; the null check below still covers a
			// description that carries none.
			Map<String, ConsumerGroupDescription> datadesc = adminClient.describeConsumerGroups(
				groupIds, new DescribeConsumerGroupsOptions().includeAuthorizedOperations(true)
			).all().get(timeout.getValue().longValue(), timeout.getUnit());
			List<Consumer> datas = new ArrayList<>();
			for (Map.Entry<String, ConsumerGroupDescription> entry : datadesc.entrySet()) {
				ConsumerGroupDescription data = entry.getValue();
				// Starting with empty ACL and topic sets means the filters can iterate them even
				// when the group reports no operations or no members.
				Consumer consumer = new net.alsazo.springboot.kafka.KafkaInfo.Consumer()
					.setGroupId(data.groupId())
					.setIsSimpleConsumerGroup(data.isSimpleConsumerGroup())
					.setPartitionAssignor(data.partitionAssignor())
					.setState(ObjectHelper.callOrElse(data.state() != null, () -> data.state().name(), () -> ""))
					.setAclOperations(new StringSet())
					.setTopicNames(new LinkedHashSet<>())
				;
				Set<AclOperation> aclOperations = data.authorizedOperations();
				ObjectHelper.runIf(aclOperations != null, () -> {
					for (AclOperation aclOperation : aclOperations) {
						consumer.addAclOperation(aclOperation.name());
					}
				});
				Node coordinator = data.coordinator();
				// The coordinator is copied into the app's own Node type only when the broker
				// names one; otherwise coordinator is left unset.
				ObjectHelper.runIf(coordinator != null, () -> {
					net.alsazo.springboot.kafka.KafkaInfo.Node node = new net.alsazo.springboot.kafka.KafkaInfo.Node()
						.setHost(coordinator.host())
						.setIdInteger(coordinator.id())
						.setIdString(coordinator.idString())
						.setPort(coordinator.port())
						.setRack(coordinator.rack())
					;
					consumer.setCoordinator(node);
				});
				// Must run before filterConsumers, because the topic-name filter reads the names
				// this call adds.
				memberDescription(consumer, data);
				datas.add(consumer);
			}
			datas = filterConsumers(datas, search);
			HelperObject.sort(sortConsumer, datas, order);
			HelperObject.pageOfList(outPage, datas);
		}
		return outPage;
	}
	
	/**
	 * Copies each member's identity into a KafkaInfo.Member; groupInstanceId becomes null for
	 * members without a static instance id. Each assigned partition is added to the member, and
	 * its topic is added to the group's topic names. A member with no assignment is still added,
	 * just without partitions.
	 */
	private static void memberDescription(Consumer consumer, ConsumerGroupDescription data) {
		Collection<MemberDescription> members = data.members();
		ObjectHelper.runIf(members != null, () -> {
			for (MemberDescription member : members) {
				net.alsazo.springboot.kafka.KafkaInfo.Member kmember = new net.alsazo.springboot.kafka.KafkaInfo.Member()
					.setClientId(member.clientId())
					.setGroupInstanceId(member.groupInstanceId().orElse(null))
					.setHost(member.host())
					.setMemberId(member.consumerId())
				;
				MemberAssignment assignment = member.assignment();
				ObjectHelper.runIf(assignment != null && assignment.topicPartitions() != null, () -> {
					for (TopicPartition partition : assignment.topicPartitions()) {
						kmember.addPartition(
							new Partition()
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
	 * Group id and topic use case-insensitive substring matching; a group passes the topic filter
	 * when any one of its topic names contains the text. A group whose members hold no assignments
	 * has no topic names, so it fails any topic filter. The remaining criteria are applied by
	 * filterConsumers0.
	 */
	private static List<Consumer> filterConsumers(List<Consumer> inputs, KafkaInfo.Search search) {
		List<Consumer> datas = new ArrayList<>(inputs);
		if (search != null) {
			String groupId = ObjectHelper.useOrDefault(search.getGroupId(), "").trim().toLowerCase();
			if (!groupId.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> o.getGroupId().toLowerCase().contains(groupId));
			}
			String topicName = ObjectHelper.useOrDefault(search.getTopicName(), "").trim().toLowerCase();
			if (!topicName.isEmpty()) {
				datas = ObjectHelper.filterList(datas, o -> {
					for (String tname : o.getTopicNames()) {
						if (tname.toLowerCase().contains(topicName)) {
							return true;
						}
					}
					return false;
				});
			}
			datas = filterConsumers0(datas, search);
		}
		return datas;
	}
	
	/**
	 * Called only with a non-null search. The state and ACL texts are uppercased and must equal
	 * the stored names exactly: "stable" matches "STABLE", but "stab" matches nothing. The
	 * assignor uses a lowercase substring match. The simple-group flag, when set, must be equal.
	 */
	private static List<Consumer> filterConsumers0(List<Consumer> datas, KafkaInfo.Search search) {
		List<Consumer> outs = datas;
		String state = ObjectHelper.useOrDefault(search.getConsumerState(), "").trim().toUpperCase();
		if (!state.isEmpty()) {
			outs = ObjectHelper.filterList(outs, o -> o.getState() != null && o.getState().equals(state));
		}
		String aclOperation = ObjectHelper.useOrDefault(search.getAclOperation(), "").trim().toUpperCase();
		if (!aclOperation.isEmpty()) {
			outs = ObjectHelper.filterList(outs, o -> {
				for (String tname : o.getAclOperations()) {
					if (tname.equals(aclOperation)) {
						return true;
					}
				}
				return false;
			});
		}
		String partitionAssignor = ObjectHelper.useOrDefault(search.getPartitionAssignor(), "").trim().toLowerCase();
		if (!partitionAssignor.isEmpty()) {
			outs = ObjectHelper.filterList(outs, o -> o.getPartitionAssignor() != null && o.getPartitionAssignor().toLowerCase().contains(partitionAssignor));
		}
		if (search.getIsSimpleConsumerGroup() != null) {
			outs = ObjectHelper.filterList(outs, o -> o.getIsSimpleConsumerGroup() != null && o.getIsSimpleConsumerGroup().equals(search.getIsSimpleConsumerGroup()));
		}
		return outs;
	}
	
	/**
	 * Does nothing unless the bean is a KafkaManager; otherwise it deletes the single group and
	 * blocks until the broker answers or the timeout runs out.
	 */
	static void deleteConsumerGroup(AdminKafkaInfo kafkaInfo, String groupId) {
		ObjectHelper.callIf(ObjectHelper.isInstance(KafkaManager.class, kafkaInfo.getBean()), () -> {
			TimeValue timeout = kafkaInfo.getTimeout();
			KafkaManager manager = (KafkaManager) kafkaInfo.getBean();
			AdminClient adminClient = manager.getAdminClient();
			adminClient.deleteConsumerGroups(
				Arrays.asList(groupId)
			).all().get(timeout.getValue().longValue(), timeout.getUnit());
			return null;
		});
	}
	
}
