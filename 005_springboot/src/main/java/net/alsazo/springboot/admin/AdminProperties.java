/*
 * Holds the admin feature's configuration as a tree of plain value objects: the root keeps one
 * node each for the central connection, API, web UI, grid, CRUD, roles and modules, plus four
 * top-level flags. Every setter stores its argument and returns the same instance, so a whole tree
 * can be built in one chained expression, while Lombok's @Getter supplies the read side. No setter
 * checks its argument, so any field may be null until set, and readers of the Boolean and Integer
 * fields must treat null as a state of its own, apart from false or zero. Each class is
 * Serializable with a fixed serialVersionUID, so the tree can be serialized as long as every value
 * it holds can be.
 */
package net.alsazo.springboot.admin;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

@Getter
@Accessors(chain = true)
public class AdminProperties implements Serializable {

	/**
	 * Set explicitly so the class's serialization identity does not depend on the
	 * compiler-computed default, which changes with most edits to the class.
	 */
	private static final long serialVersionUID = -6339436091224783702L;
	
	private Central central;
	private Api api;
	private Web web;
	private Grid grid;
	private Crud crud;
	private Role role;
	private Modules modules;
	/**
	 * These flags are nullable wrappers: an unset flag reads as null, so a caller that unboxes it
	 * straight into a boolean gets a NullPointerException.
	 */
	private Boolean waitForJobsToCompleteWhenStopScheduler;
	private Boolean collectDatabaseMetadata;
	private Boolean showOnlyExecutableRedis;
	private Boolean maskingPasswordProperties;
	
	/**
	 * Stores the given node by reference, with no copy, so later edits to that Central object show
	 * through this tree; passing null clears the node.
	 */
	public AdminProperties setCentral(Central central) {
		this.central = central;
		return this;
	}
	
	public AdminProperties setApi(Api api) {
		this.api = api;
		return this;
	}
	
	public AdminProperties setWeb(Web web) {
		this.web = web;
		return this;
	}
	
	public AdminProperties setGrid(Grid grid) {
		this.grid = grid;
		return this;
	}
	
	
	public AdminProperties setCrud(Crud crud) {
		this.crud = crud;
		return this;
	}

	public AdminProperties setRole(Role role) {
		this.role = role;
		return this;
	}

	public AdminProperties setModules(Modules modules) {
		this.modules = modules;
		return this;
	}

	public AdminProperties setWaitForJobsToCompleteWhenStopScheduler(Boolean waitForJobsToCompleteWhenStopScheduler) {
		this.waitForJobsToCompleteWhenStopScheduler = waitForJobsToCompleteWhenStopScheduler;
		return this;
	}

	public AdminProperties setCollectDatabaseMetadata(Boolean collectDatabaseMetadata) {
		this.collectDatabaseMetadata = collectDatabaseMetadata;
		return this;
	}

	public AdminProperties setShowOnlyExecutableRedis(Boolean showOnlyExecutableRedis) {
		this.showOnlyExecutableRedis = showOnlyExecutableRedis;
		return this;
	}
	
	public AdminProperties setMaskingPasswordProperties(Boolean maskingPasswordProperties) {
		this.maskingPasswordProperties = maskingPasswordProperties;
		return this;
	}
	
	/**
	 * Stores four strings and checks none of them, so nulls and empty strings are both kept
	 * exactly as set.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Central implements Serializable {
		
		private static final long serialVersionUID = 7056645570942920278L;
		
		private String webEndpoint;
		private String tokenEndpoint;
		private String tokenParam;
		private String versionHeader;
		
		public Central setWebEndpoint(String webEndpoint) {
			this.webEndpoint = webEndpoint;
			return this;
		}
		public Central setTokenEndpoint(String tokenEndpoint) {
			this.tokenEndpoint = tokenEndpoint;
			return this;
		}
		public Central setTokenParam(String tokenParam) {
			this.tokenParam = tokenParam;
			return this;
		}
		
		public Central setVersionHeader(String versionHeader) {
			this.versionHeader = versionHeader;
			return this;
		}
		
	}
	
	/**
	 * The timeout is a nullable Integer with no range check, so zero, negative values and null all
	 * pass through unchanged to whoever reads it.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Api implements Serializable {
		
		private static final long serialVersionUID = 532010367212053219L;
		
		private String loginPath;
		private String logoutPath;
		private String infoHeader;
		private String language;
		private Integer timeout;
		private Boolean debug;
		
		public Api setLoginPath(String loginPath) {
			this.loginPath = loginPath;
			return this;
		}
		
		public Api setLogoutPath(String logoutPath) {
			this.logoutPath = logoutPath;
			return this;
		}
		
		public Api setInfoHeader(String infoHeader) {
			this.infoHeader = infoHeader;
			return this;
		}
		
		public Api setLanguage(String language) {
			this.language = language;
			return this;
		}
		
		public Api setTimeout(Integer timeout) {
			this.timeout = timeout;
			return this;
		}
		
		public Api setDebug(Boolean debug) {
			this.debug = debug;
			return this;
		}
		
	}
	
	@Getter
	@Accessors(chain = true)
	public static class Web implements Serializable {
		
		private static final long serialVersionUID = -3759489188384851252L;
		
		/**
		 * Ten colour slots held as raw strings; no format is enforced, so each getter returns
		 * whatever string was set.
		 */
		@Getter
		@Accessors(chain = true)
		public static class Color implements Serializable {
			
			private static final long serialVersionUID = -7299439411567810029L;
			
			private String header;
			private String title;
			private String primary;
			private String secondary;
			private String accent;
			private String dark;
			private String positive;
			private String negative;
			private String info;
			private String warning;
			
			public Color setHeader(String header) {
				this.header = header;
				return this;
			}
			public Color setTitle(String title) {
				this.title = title;
				return this;
			}
			public Color setPrimary(String primary) {
				this.primary = primary;
				return this;
			}
			public Color setSecondary(String secondary) {
				this.secondary = secondary;
				return this;
			}
			public Color setAccent(String accent) {
				this.accent = accent;
				return this;
			}
			public Color setDark(String dark) {
				this.dark = dark;
				return this;
			}
			public Color setPositive(String positive) {
				this.positive = positive;
				return this;
			}
			public Color setNegative(String negative) {
				this.negative = negative;
				return this;
			}
			public Color setInfo(String info) {
				this.info = info;
				return this;
			}
			public Color setWarning(String warning) {
				this.warning = warning;
				return this;
			}
			
		}
		
		/**
		 * Reached through Web.getMenuTitle; both fields stay null until their setters run.
		 */
		@Getter
		@Accessors(chain = true)
		public static class MenuTitle implements Serializable {
			
			private static final long serialVersionUID = -3468909011931119171L;
			
			private Boolean parentMenu;
			private String separator;
			
			public MenuTitle setParentMenu(Boolean parentMenu) {
				this.parentMenu = parentMenu;
				return this;
			}
			
			public MenuTitle setSeparator(String separator) {
				this.separator = separator;
				return this;
			}
			
		}
		
		private String title;
		private String redirectParameter;
		private String authParameter;
		/**
		 * Stays null until setAllowedPaths or addAllowedPath assigns it.
		 */
		private StringSet allowedPaths;
		private String indexFile;
		private Boolean alwaysToIndex;
		private Color color;
		private MenuTitle menuTitle;
		
		public Web setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Web setRedirectParameter(String redirectParameter) {
			this.redirectParameter = redirectParameter;
			return this;
		}
		
		public Web setAuthParameter(String authParameter) {
			this.authParameter = authParameter;
			return this;
		}
		
		/**
		 * Replaces the whole set, dropping any paths added earlier with addAllowedPath; a later
		 * addAllowedPath then adds into the object passed here.
		 */
		public Web setAllowedPaths(StringSet allowedPaths) {
			this.allowedPaths = allowedPaths;
			return this;
		}
		
		/**
		 * A null argument is ignored and leaves the field as it was, even when the field is still
		 * null, and the method still returns this so a chain is not broken.
		 */
		public Web addAllowedPath(String allowedPath) {
			if (allowedPath != null) {
				// Reassigns the field to the result of useOrDefault, given the current set and a
				// StringSet constructor reference, so the add below runs on the object the field
				// now holds.
				this.allowedPaths = ObjectHelper.useOrDefault(this.allowedPaths, StringSet::new);
				this.allowedPaths.add(allowedPath);
			}
			return this;
		}
		
		public Web setIndexFile(String indexFile) {
			this.indexFile = indexFile;
			return this;
		}
		
		public Web setAlwaysToIndex(Boolean alwaysToIndex) {
			this.alwaysToIndex = alwaysToIndex;
			return this;
		}
		
		public Web setColor(Color color) {
			this.color = color;
			return this;
		}
		
		public Web setMenuTitle(MenuTitle menuTitle) {
			this.menuTitle = menuTitle;
			return this;
		}
	}
	
	/**
	 * Separate from the Module-typed grid entry in Modules; this node keeps its own enable flag
	 * and its location and definition strings.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Grid implements Serializable {
		
		private static final long serialVersionUID = 9142523317695017009L;
		
		private Boolean enable;
		private String location;
		private String definition;
		
		public Grid setEnable(Boolean enable) {
			this.enable = enable;
			return this;
		}
		
		public Grid setLocation(String location) {
			this.location = location;
			return this;
		}
		
		public Grid setDefinition(String definition) {
			this.definition = definition;
			return this;
		}
		
	}
	
	/**
	 * maxLimit has no bounds check, so a reader gets zero, a negative number or null exactly as
	 * configured.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Crud implements Serializable {
		
		private static final long serialVersionUID = -2334483743752650647L;
		
		private Integer maxLimit;
		private Boolean useNative;
		
		public Crud setMaxLimit(Integer maxLimit) {
			this.maxLimit = maxLimit;
			return this;
		}
		
		public Crud setUseNative(Boolean useNative) {
			this.useNative = useNative;
			return this;
		}
		
	}
	
	@Getter
	@Accessors(chain = true)
	public static class Role implements Serializable {
		
		private static final long serialVersionUID = -8172332958515938008L;
		
		/**
		 * Maps a string key to an AdminRole permission tree; the map is stored as given, so key
		 * ordering and lookup behaviour come from whichever Map implementation the caller
		 * supplies.
		 */
		private Map<String, AdminRole> members;
		private String definitionFile;
		
		public Role setMembers(Map<String, AdminRole> member) {
			this.members = member;
			return this;
		}
		
		public Role setDefinitionFile(String definitionFile) {
			this.definitionFile = definitionFile;
			return this;
		}
		
	}
	
	/**
	 * Ten fixed Module slots, each its own field rather than a map entry, so adding a module kind
	 * means adding a field and a setter and changes the serialized shape.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Modules implements Serializable {
		
		private static final long serialVersionUID = 4858215252868971081L;
		
		private Module reload;
		private Module cache;
		private Module redis; 
		private Module grid;
		private Module audit;
		private Module entity;
		private Module scheduler;
		private Module task;
		private Module request;
		private Module kafka;
		
		public Modules setReload(Module reload) {
			this.reload = reload;
			return this;
		}
		
		public Modules setCache(Module cache) {
			this.cache = cache;
			return this;
		}
		
		public Modules setRedis(Module redis) {
			this.redis = redis;
			return this;
		}
		
		public Modules setGrid(Module grid) {
			this.grid = grid;
			return this;
		}
		
		public Modules setAudit(Module audit) {
			this.audit = audit;
			return this;
		}
		
		public Modules setEntity(Module entity) {
			this.entity = entity;
			return this;
		}
		
		public Modules setScheduler(Module scheduler) {
			this.scheduler = scheduler;
			return this;
		}

		public Modules setTask(Module task) {
			this.task = task;
			return this;
		}

		public Modules setRequest(Module request) {
			this.request = request;
			return this;
		}

		public Modules setKafka(Module kafka) {
			this.kafka = kafka;
			return this;
		}
		
	}
	
	/**
	 * Shared shape for every Modules entry; order is a nullable Integer, and nothing here sorts by
	 * it or rejects the same order on two modules.
	 */
	@Getter
	@Accessors(chain = true)
	public static class Module implements Serializable {
		
		private static final long serialVersionUID = 5267466825151634301L;
		
		private Integer order;
		private String title;
		private Boolean enable;
		private String path;
		
		public Module setOrder(Integer order) {
			this.order = order;
			return this;
		}
		
		public Module setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Module setEnable(Boolean enable) {
			this.enable = enable;
			return this;
		}
		
		public Module setPath(String path) {
			this.path = path;
			return this;
		}
		
	}
	
}
