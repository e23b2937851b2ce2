/*
 * Builds the Kafka part of the admin console. populate fills the handler's shared kafkaInfos map,
 * and menu turns that map into a three-level navigation tree. The remaining static methods look up
 * a handler name in the same map, then pass sender, container and listener work to HelperKafka2
 * and producer and consumer work to HelperKafka1. menu and every lookup read kafkaInfos, the field
 * that populate sets.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;

import org.springframework.util.Assert;

final class HelperKafka {
	
	private HelperKafka() {}

	private static class Strings {
		
		private static final String DEFAULT_PATH = new StringBuilder().append("/").append("kafka").toString();
		
	}
	
	/**
	 * Resolved once when the class loads. populate calls HelperKafka0, which imports the Kafka
	 * admin API, only when this lookup returns a class.
	 */
	private static final Class<?> adminClientClass = ObjectHelper.safeClassOf("org.apache.kafka.clients.admin.AdminClient");
	
	static void populate(AdminHandlerImpl handler) {
		// Reset to an empty map first, so menu and the lookups see an empty map rather than a
		// stale one when the module is skipped.
		handler.kafkaInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getKafka();
		// The module counts as on unless its enable flag is explicitly FALSE; a missing module
		// section or a null flag both count as enabled.
		if (adminClientClass != null && (module == null || !Boolean.FALSE.equals(module.getEnable()))) {
			handler.kafkaInfos = HelperKafka0.getKafkaInfos(handler);
		}
	}
	
	/**
	 * Leaf pages under each handler, in display order. Each value is used both as the path segment
	 * and, capitalised, as the title.
	 */
	private static String[] subMenus = new String[] {
		"sender",
		"container",
		"producer",
		"consumer"
	};
	
	/**
	 * Returns null when no handler was found or the menu is disabled. For a handler bean named
	 * "main" it builds a node kafka_main titled "Main", with a badge when that bean is the
	 * default. The node gets four leaves such as kafka_main_sender, linking to
	 * /kafka/sender?handler=main.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.kafkaInfos.isEmpty()) {
			String prefix = "kafka";
			AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Kafka");
			if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getKafka())) {
				return null;
			}
			String path = mroot.getLink();
			// The default path is used only when the link is still empty after the enable check.
			if (path.isEmpty()) {
				path = Strings.DEFAULT_PATH;
			}
			// The top node is left without a link; the path worked out above is used only for the
			// leaf links.
			mroot.setLink(""); // ini untuk yg paling atas 
			// root untuk parent
			DataMapper mapper = FrameworkHelper.defaultDataMapper();
			// Parent references point to mapper copies taken before any child is added, not to the
			// live nodes. A child's parent is therefore a separate object from the node that lists
			// it.
			AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
			mroot.setChildren(new ArrayList<>());
			for (Map.Entry<String, HelperObject.AdminKafkaInfo> entry : handler.kafkaInfos.entrySet()) {
				// level 2
				AdminMenu mmenu = new AdminMenu()
					.setId(prefix + "_" + entry.getKey())
					.setLink("")
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setBadge(entry.getValue().getIsDefault())
					.setParent(proot)
					.setChildren(new ArrayList<>());
				// child untuk parent
				AdminMenu croot = mapper.copy(mmenu, AdminMenu.class);
				for (String subMenu : subMenus) {
					// level 3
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
		return null;
	}
	
	static Page senders(
			AdminHandlerImpl handler,
			String name, 
			Page inPage, 
			KafkaInfo.Search search,
			String order) {
		return HelperKafka2.senders(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static StringMap senderProperties(AdminHandlerImpl handler, String name, String topic) {
		return HelperKafka2.senderProperties(kafkaInfo(handler, name), topic);
	}
	
	static void senderStart(AdminHandlerImpl handler, String name, String topic) {
		HelperKafka2.senderStart(kafkaInfo(handler, name), topic);
	}
	
	static void senderStop(AdminHandlerImpl handler, String name, String topic) {
		HelperKafka2.senderStop(kafkaInfo(handler, name), topic);
	}
	
	static Page containers(
			AdminHandlerImpl handler,
			String name, 
			Page inPage, 
			KafkaInfo.Search search,
			String order) {
		return HelperKafka2.containers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static StringMap containerProperties(AdminHandlerImpl handler, String name, String containerId) {
		return HelperKafka2.containerProperties(kafkaInfo(handler, name), containerId);
	}
	
	static void containerStart(AdminHandlerImpl handler, String name, String containerId) {
		HelperKafka2.containerStart(kafkaInfo(handler, name), containerId);
	}
	
	static void containerStop(AdminHandlerImpl handler, String name, String containerId) {
		HelperKafka2.containerStop(kafkaInfo(handler, name), containerId);
	}
	
	static Page listeners(
			AdminHandlerImpl handler,
			String name, 
			String containerId, 
			Page inPage, 
			KafkaInfo.Search search,
			String order) {
		return HelperKafka2.listeners(kafkaInfo(handler, name), containerId, inPage, search, order);
	}
	
	static StringMap listenerProperties(AdminHandlerImpl handler, String name, String containerId, String listenerId) {
		return HelperKafka2.listenerProperties(kafkaInfo(handler, name), containerId, listenerId);
	}
	
	/**
	 * 
	 * PRODUCER
	 * 
	 */
	
	static Page producers(
			AdminHandlerImpl handler,
			String name, 
			Page inPage, 
			KafkaInfo.Search search,
			String order) throws Exception {
		// Declared to throw Exception, so whatever HelperKafka1 raises while reading producers
		// passes straight to the caller.
		return HelperKafka1.producers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	/**
	 * 
	 * CONSUMER
	 * 
	 */
	
	static Page consumers(
			AdminHandlerImpl handler,
			String name, 
			Page inPage, 
			KafkaInfo.Search search,
			String order) throws Exception {
		return HelperKafka1.consumers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static void deleteConsumerGroup(AdminHandlerImpl handler, String name, String groupId) {
		HelperKafka1.deleteConsumerGroup(kafkaInfo(handler, name), groupId);
	}
	
	/**
	 * 
	 * INTERNAL METHODS
	 * 
	 */
	
	private static HelperObject.AdminKafkaInfo kafkaInfo(AdminHandlerImpl handler, String name) {
		// An unknown name fails through Spring's Assert with an IllegalArgumentException that
		// carries the name. Every delegating method in this class goes through here first, so none
		// forwards a handler missing from kafkaInfos.
		HelperObject.AdminKafkaInfo kafkaInfo = handler.kafkaInfos.get(name);
		Assert.notNull(kafkaInfo, "KafkaHandler not found, name: " + name);
		return kafkaInfo;
	}
	
}
