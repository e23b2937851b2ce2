/*
 * Describes one role's permissions for the admin modules as nested value objects, with a node each
 * for reload, Redis, cache, grid, Kafka and scheduler. The Redis, cache, Kafka and scheduler
 * permissions each come as a Rule class of Boolean switches plus a subclass that adds an items map
 * from a string key to that Rule type, so one object carries both general switches and per-key
 * ones; nothing here decides how the two combine. The subclasses override each inherited setter
 * only to return their own type, which keeps setItems reachable in a chain. All fields start null,
 * and no setter validates or copies its argument.
 */
package net.alsazo.springboot.admin;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.StringSet;

@Getter
@Accessors(chain = true)
public class AdminRole implements Serializable {

	private static final long serialVersionUID = 2435694730154311622L;

	/* Reload */
	@Getter
	@Accessors(chain = true)
	public static class Reload implements Serializable {
		
		private static final long serialVersionUID = 4993776911541699329L;

		private Boolean enable;
		/**
		 * Maps a string key to a Boolean switch; through Map.get an absent key and a key mapped to
		 * null both read as null, so callers cannot tell them apart that way.
		 */
		private Map<String, Boolean> items;
		
		public Reload setEnable(Boolean enable) {
			this.enable = enable;
			return this;
		}
		
		public Reload setItems(Map<String, Boolean> items) {
			this.items = items;
			return this;
		}
	}
 	
	/* Redis */
	@Getter
	@Accessors(chain = true)
	public static class RuleRedis implements Serializable {
		
		private static final long serialVersionUID = -3837652945712601970L;

		private Boolean flushDb;
		private Boolean flushAll;
		
		public RuleRedis setFlushDb(Boolean flushDb) {
			this.flushDb = flushDb;
			return this;
		}
		
		public RuleRedis setFlushAll(Boolean flushAll) {
			this.flushAll = flushAll;
			return this;
		}
		
	}
	
	/**
	 * Extends RuleRedis, so an instance has its own flushDb and flushAll plus an items map whose
	 * values are typed as RuleRedis.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Redis extends RuleRedis {
		
		private static final long serialVersionUID = 5153678413844479958L;

		private Map<String, RuleRedis> items;
		
		public Redis setItems(Map<String, RuleRedis> items) {
			this.items = items;
			return this;
		}
		
		/**
		 * Calls the base setter to store the value, then returns this typed as Redis, so a chain
		 * such as new Redis().setFlushDb(true).setItems(map) compiles; without the override the
		 * chain would stop at RuleRedis and lose setItems.
		 */
		@Override
		public Redis setFlushDb(Boolean flushDb) {
			super.setFlushDb(flushDb);
			return this;
		}
		
		@Override
		public Redis setFlushAll(Boolean flushAll) {
			super.setFlushAll(flushAll);
			return this;
		}
		
	}

	/* Cache */
	@Getter
	@Accessors(chain = true)
	public static class RuleCache implements Serializable {
		
		private static final long serialVersionUID = -7130461173494695710L;

		private Boolean delete;
		private Boolean clear;
		
		public RuleCache setDelete(Boolean delete) {
			this.delete = delete;
			return this;
		}
		
		public RuleCache setClear(Boolean clear) {
			this.clear = clear;
			return this;
		}
		
	}
	
	@Getter
	@Accessors(chain = true)
	public static class TypeCache extends RuleCache {
		
		private static final long serialVersionUID = 1351328525131618668L;
		
		/**
		 * Per-key delete and clear switches, held next to the inherited general pair on the same
		 * object.
		 */
		private Map<String, RuleCache> items;
		
		public TypeCache setItems(Map<String, RuleCache> items) {
			this.items = items;
			return this;
		}
		
		/**
		 * Returns TypeCache instead of RuleCache so chaining can continue to setItems, in the same
		 * way as the Redis overrides.
		 */
		@Override
		public TypeCache setDelete(Boolean delete) {
			super.setDelete(delete);
			return this;
		}
		
		@Override
		public TypeCache setClear(Boolean clear) {
			super.setClear(clear);
			return this;
		}
		
	}
	
	@Getter
	@Accessors(chain = true)
	public static class Cache implements Serializable {
		
		private static final long serialVersionUID = 2059764955813687464L;
		
		/**
		 * Two independent TypeCache nodes, each with its own switches and items map; either may be
		 * null when a role sets only one.
		 */
		private TypeCache single;
		private TypeCache group;
		
		public Cache setSingle(TypeCache single) {
			this.single = single;
			return this;
		}
		
		public Cache setGroup(TypeCache group) {
			this.group = group;
			return this;
		}
	};
	
	/* Grid */
	@Getter
	@Accessors(chain = true)
	public static class Grid implements Serializable {
		
		private static final long serialVersionUID = 4132240226351040499L;

		/**
		 * A flat set of action names kept apart from the per-key rules in items.
		 */
		private StringSet actions;
		/**
		 * Two string-keyed map levels lead to a string set, so a lookup needs two keys, as in
		 * items.get(a).get(b); the outer get returns null when the first key is missing, and the
		 * inner call would then throw.
		 */
		private Map<String, Map<String, StringSet>> items;
		
		public Grid setActions(StringSet actions) {
			this.actions = actions;
			return this;
		}
		
		public Grid setItems(Map<String, Map<String, StringSet>> items) {
			this.items = items;
			return this;
		}
		
	}
	
	/* Kafka */
	@Getter
	@Accessors(chain = true)
	public static class RuleKafka implements Serializable {
		
		private static final long serialVersionUID = 7199403097209537156L;

		private Boolean senderControl;
		private Boolean containerControl;
		private Boolean groupDelete;
		private Boolean topicDelete;

		public RuleKafka setSenderControl(Boolean senderControl) {
			this.senderControl = senderControl;
			return this;
		}

		public RuleKafka setContainerControl(Boolean containerControl) {
			this.containerControl = containerControl;
			return this;
		}

		public RuleKafka setGroupDelete(Boolean groupDelete) {
			this.groupDelete = groupDelete;
			return this;
		}

		public RuleKafka setTopicDelete(Boolean topicDelete) {
			this.topicDelete = topicDelete;
			return this;
		}

	}
	
	/**
	 * Same pattern as Redis with four switches; all four setters are overridden, so chained calls
	 * in any order keep the Kafka type.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Kafka extends RuleKafka {
		
		private static final long serialVersionUID = -1782767854410908215L;

		private Map<String, RuleKafka> items;
		
		public Kafka setItems(Map<String, RuleKafka> items) {
			this.items = items;
			return this;
		}
		
		@Override
		public Kafka setSenderControl(Boolean senderControl) {
			super.setSenderControl(senderControl);
			return this;
		}

		@Override
		public Kafka setContainerControl(Boolean containerControl) {
			super.setContainerControl(containerControl);
			return this;
		}

		@Override
		public Kafka setGroupDelete(Boolean groupDelete) {
			super.setGroupDelete(groupDelete);
			return this;
		}
		
		@Override
		public Kafka setTopicDelete(Boolean topicDelete) {
			super.setTopicDelete(topicDelete);
			return this;
		}
		
	}
	
	/* Scheduler */
	@Getter
	@Accessors(chain = true)
	public static class RuleScheduler implements Serializable {
		
		private static final long serialVersionUID = 1920007224871858846L;

		private Boolean control;
		private Boolean pause;
		private Boolean schedule;
		private Boolean trigger;
		private Boolean resetRunning;
		private Boolean resetLocking;
		
		public RuleScheduler setControl(Boolean control) {
			this.control = control;
			return this;
		}
		
		public RuleScheduler setPause(Boolean pause) {
			this.pause = pause;
			return this;
		}
		
		public RuleScheduler setSchedule(Boolean schedule) {
			this.schedule = schedule;
			return this;
		}
		
		public RuleScheduler setTrigger(Boolean trigger) {
			this.trigger = trigger;
			return this;
		}
		
		public RuleScheduler setResetRunning(Boolean resetRunning) {
			this.resetRunning = resetRunning;
			return this;
		}
		
		public RuleScheduler setResetLocking(Boolean resetLocking) {
			this.resetLocking = resetLocking;
			return this;
		}
		
	}
	
	/**
	 * Same pattern with six switches; each inherited setter is overridden, so a chain such as new
	 * Scheduler().setPause(true).setTrigger(false).setItems(map) stays typed as Scheduler.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Scheduler extends RuleScheduler {

		private static final long serialVersionUID = 944475489178539179L;
		
		private Map<String, RuleScheduler> items;
		
		public Scheduler setItems(Map<String, RuleScheduler> items) {
			this.items = items;
			return this;
		}
		
		@Override
		public Scheduler setControl(Boolean control) {
			super.setControl(control);
			return this;
		}
		
		@Override
		public Scheduler setPause(Boolean pause) {
			super.setPause(pause);
			return this;
		}
		
		@Override
		public Scheduler setSchedule(Boolean schedule) {
			super.setSchedule(schedule);
			return this;
		}
		
		@Override
		public Scheduler setTrigger(Boolean trigger) {
			super.setTrigger(trigger);
			return this;
		}

		@Override
		public Scheduler setResetRunning(Boolean resetRunning) {
			super.setResetRunning(resetRunning);
			return this;
		}
		
		@Override
		public Scheduler setResetLocking(Boolean resetLocking) {
			super.setResetLocking(resetLocking);
			return this;
		}
		
	}
	
	/**
	 * Each module node is optional: a role built without setKafka returns null from getKafka, so
	 * readers must null-check before reaching its switches.
	 */
	private Reload reload;
	private Redis redis;
	private Cache cache;
	private Grid grid;
	private Kafka kafka;
	private Scheduler scheduler;

	public AdminRole setReload(Reload reload) {
		this.reload = reload;
		return this;
	}

	public AdminRole setRedis(Redis redis) {
		this.redis = redis;
		return this;
	}

	public AdminRole setCache(Cache cache) {
		this.cache = cache;
		return this;
	}

	public AdminRole setGrid(Grid grid) {
		this.grid = grid;
		return this;
	}
	
	public AdminRole setKafka(Kafka kafka) {
		this.kafka = kafka;
		return this;
	}
	
	public AdminRole setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
		return this;
	}

}
