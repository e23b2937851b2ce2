package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.kafka.KafkaInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringMap;

/**
 * Entry point for the Kafka admin module. It builds the menu and routes each operation to the
 * handler registered under the given name.
 */
final class HelperKafka {

	private HelperKafka() {
	}

	private static class Strings {
		private static final String DEFAULT_PATH = new StringBuilder("/").append("kafka").toString();
	}
	
	/**
	 * Resolved by name. When it is null, populate leaves kafkaInfos empty and no Kafka menu is
	 * built.
	 */
	private static final Class<?> adminClientClass = ObjectHelper.safeClassOf("org.apache.kafka.clients.admin.AdminClient");
	
	/**
	 * kafkaInfos is reset first, so a null class or a module with enable set to false leaves an
	 * empty map. A null module or a null enable counts as enabled.
	 */
	static void populate(AdminHandlerImpl handler) {
		handler.kafkaInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getKafka();
		if (adminClientClass != null && (module == null || !Boolean.FALSE.equals(module.getEnable()))) {
			HelperKafka0.populateKafkaInfos(handler);
		}
	}
	
	/**
	 * The order here is the order of the child entries under each handler.
	 */
	private static String[] subMenus = { "sender", "container", "topic", "producer", "consumer" };
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (handler.kafkaInfos.isEmpty()) {
			return null;
		}
		
		String prefix = "kafka";
		AdminMenu mroot = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Kafka");
		
		// The link is read back after this check. If it is still empty, sub-menu links use the
		// default "/kafka" base.
		if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getKafka())) {
			return null;
		}
		
		String path = mroot.getLink();
		if (path.isEmpty()) {
			path = Strings.DEFAULT_PATH;
		}
		
		// The root itself carries no link; the base path only appears in leaf links.
		mroot.setLink("");
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// Copied before children are attached, so each child's parent reference carries no
		// children list.
		AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<AdminMenu>());
		for (Map.Entry<String, HelperObject.AdminKafkaInfo> entry : handler.kafkaInfos.entrySet()) {
			// The title upper-cases the first character of the bean name, so an empty name would
			// throw; "main" gives "Main". The badge marks the default handler.
			AdminMenu mmenu = new AdminMenu()
					.setId(prefix + "_" + entry.getKey())
					.setLink("")
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setBadge(entry.getValue().getIsDefault())
					.setParent(proot)
					.setChildren(new ArrayList<AdminMenu>());
			
			AdminMenu croot = mapper.copy(mmenu, AdminMenu.class);
			for (String subMenu : subMenus) {
				// For handler "main" and sub-menu "topic" this gives id "kafka_main_topic" and
				// link "/kafka/topic?handler=main".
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
	
	static Page senders(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return HelperKafka2.senders(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static StringMap senderProperties(AdminHandlerImpl handler, String name, String senderId) {
		return HelperKafka2.senderProperties(kafkaInfo(handler, name), senderId);
	}
	
	static void senderStart(AdminHandlerImpl handler, String name, String senderId) {
		HelperKafka2.senderStart(kafkaInfo(handler, name), senderId);
	}
	
	static void senderStop(AdminHandlerImpl handler, String name, String senderId) {
		HelperKafka2.senderStop(kafkaInfo(handler, name), senderId);
	}
	
	static Page containers(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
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
	
	static Page listeners(AdminHandlerImpl handler, String name, String containerId, Page inPage, KafkaInfo.Search search, String order) {
		return HelperKafka2.listeners(kafkaInfo(handler, name), containerId, inPage, search, order);
	}
	
	static StringMap listenerProperties(AdminHandlerImpl handler, String name, String containerId, String listenerId) {
		return HelperKafka2.listenerProperties(kafkaInfo(handler, name), containerId, listenerId);
	}
	
	static Page producers(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return HelperKafka1.producers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static Page consumers(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return HelperKafka1.consumers(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static void deleteConsumerGroup(AdminHandlerImpl handler, String name, String groupId) {
		HelperKafka1.deleteConsumerGroup(kafkaInfo(handler, name), groupId);
	}
	
	static Page topics(AdminHandlerImpl handler, String name, Page inPage, KafkaInfo.Search search, String order) {
		return HelperKafka1.topics(kafkaInfo(handler, name), inPage, search, order);
	}
	
	static void deleteTopic(AdminHandlerImpl handler, String name, String topic) {
		HelperKafka1.deleteTopic(kafkaInfo(handler, name), topic);
	}
	
	/**
	 * Every delegate resolves the handler here, so an unknown name throws instead of passing null
	 * on.
	 */
	private static HelperObject.AdminKafkaInfo kafkaInfo(AdminHandlerImpl handler, String name) {
		HelperObject.AdminKafkaInfo kafkaInfo = handler.kafkaInfos.get(name);
		ErrorHelper.throwNull(kafkaInfo, () -> StringHelper.format("KafkaHandler not found, name: {}", name));
		return kafkaInfo;
	}
	
}
