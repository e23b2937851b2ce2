package net.alsazo.springboot.redis;

import java.io.Serializable;
import java.util.Properties;

import lombok.Getter;
import lombok.Setter;

/**
 * What the admin console shows of a Redis template and of the clients connected to its server.
 */
public final class RedisInfo {

	private RedisInfo() {
	}

	/**
	 * One RedisOperations bean: its name and the serializers it uses.
	 */
	@Getter
	@Setter
	public static class Operation implements Serializable {

		private static final long serialVersionUID = 6051227496155381626L;

		private String name;
		private String label;
		private Boolean isDefault;
		private Boolean canExecute;
		private String keySerializer;
		private String keyType;
		private String valueSerializer;
		private String valueType;
		private String hashKeySerializer;
		private String hashKeyType;
		private String hashValueSerializer;
		private String hashValueType;

	}

	/**
	 * One line of CLIENT LIST.
	 */
	@Getter
	@Setter
	public static class Client implements Serializable {

		private static final long serialVersionUID = -1450862962837417466L;

		private String id;
		private String addr;
		private String name;
		private String age;
		private String idle;
		private String flags;
		private String db;
		private String cmd;

		public Client() {
		}

		public Client(Properties properties) {
			this.id = properties.getProperty("id");
			this.addr = properties.getProperty("addr");
			this.name = properties.getProperty("name");
			this.age = properties.getProperty("age");
			this.idle = properties.getProperty("idle");
			this.flags = properties.getProperty("flags");
			this.db = properties.getProperty("db");
			this.cmd = properties.getProperty("cmd");
		}

	}

}
