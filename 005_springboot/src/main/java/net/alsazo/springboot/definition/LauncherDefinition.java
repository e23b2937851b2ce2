/*
 * Describes how an application launcher behaves: whether to wait for all processes, which init
 * steps run, which kinds of startup and shutdown logging are on, and which beans to configure with
 * what concurrency. Each part is a nested chained-setter bean with Lombok getters. Static defaults
 * build one shared instance per part and wire them into a default definition, which the Default
 * holder exposes.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;

@Getter
public class LauncherDefinition implements Serializable {
	
	private static final long serialVersionUID = 5110224843293287462L;
	
	private Boolean waitAllProcess;
	private Init init;
	private Log log;
	private Configure configure;
	
	public LauncherDefinition setWaitAllProcess(Boolean waitAllProcess) {
		this.waitAllProcess = waitAllProcess;
		return this;
	}

	public LauncherDefinition setInit(Init init) {
		this.init = init;
		return this;
	}

	public LauncherDefinition setLog(Log log) {
		this.log = log;
		return this;
	}

	public LauncherDefinition setConfigure(Configure configure) {
		this.configure = configure;
		return this;
	}



	@Getter
	public static class Init implements Serializable {
		
		private static final long serialVersionUID = 5040212146179249889L;
		
		private Boolean mapper;
		private Boolean validation;
		private Boolean endpoint;
		
		public Init setMapper(Boolean mapper) {
			this.mapper = mapper;
			return this;
		}

		public Init setValidation(Boolean validation) {
			this.validation = validation;
			return this;
		}

		public Init setEndpoint(Boolean endpoint) {
			this.endpoint = endpoint;
			return this;
		}
		
	}
	
	@Getter
	public static class Log implements Serializable {
		
		private static final long serialVersionUID = 4499839862118060631L;
		
		public enum Type {
			INIT_HANDLER,
			BEAN_CONFIGURE,
			BEAN_SHUTDOWN,
			VERSION,
			APPLICATION
		}
		
		public enum Level {
			DEBUG,
			TRACE,
			INFO,
			WARN,
			ERROR
		}
		
		private Boolean initHandler;
		private Boolean beanConfigure;
		private Boolean beanShutdown;
		private Boolean version;
		private Boolean application;
		
		public Log setInitHandler(Boolean initHandler) {
			this.initHandler = initHandler;
			return this;
		}

		public Log setBeanConfigure(Boolean beanConfigure) {
			this.beanConfigure = beanConfigure;
			return this;
		}

		public Log setBeanShutdown(Boolean beanShutdown) {
			this.beanShutdown = beanShutdown;
			return this;
		}

		public Log setVersion(Boolean version) {
			this.version = version;
			return this;
		}

		public Log setApplication(Boolean application) {
			this.application = application;
			return this;
		}
		
	} 
	
	@Getter
	public static class Configure implements Serializable {

		private static final long serialVersionUID = 6647533503268026150L;
		
		private List<String> beans; 
		private Integer concurrency;
		public Configure setBeans(List<String> beans) {
			this.beans = beans;
			return this;
		}
		public Configure setConcurrency(Integer concurrency) {
			this.concurrency = concurrency;
			return this;
		}
		
	}
	
	public static class Default {
		
		/**
		 * The private constructor keeps Default as a namespace for its static accessors only.
		 */
		private Default() {}
			
		/**
		 * Returns the shared default instance, not a copy. Its init, log and configure parts are
		 * the same objects that init(), log() and configure() return, so a setter called on any of
		 * them changes the defaults seen by every later caller.
		 */
		public static LauncherDefinition definition() {
			return defaultLauncherDefinition();
		}
		
		public static Init init() {
			return defaultLauncherInit();
		}
		
		public static Log log() {
			return defaultLauncherLog();
		}
		
		public static Configure configure() {
			return defaultLauncherConfigure();
		}
	}
	
	/**
	 * The defaults turn every init step and every log kind on.
	 */
	private static final LauncherDefinition.Init defaultLauncherInit = new LauncherDefinition.Init()
		.setEndpoint(Boolean.TRUE)
		.setMapper(Boolean.TRUE)
		.setValidation(Boolean.TRUE);
	
	private static final LauncherDefinition.Log defaultLauncherLog = new LauncherDefinition.Log()
		.setApplication(Boolean.TRUE)
		.setBeanConfigure(Boolean.TRUE)
		.setBeanShutdown(Boolean.TRUE)
		.setInitHandler(Boolean.TRUE)
		.setVersion(Boolean.TRUE);
	
	/**
	 * Beans and concurrency are set to null explicitly, which leaves them the same as in an unset
	 * Configure.
	 */
	private static final LauncherDefinition.Configure defaultLauncherConfigure = new LauncherDefinition.Configure()
		.setBeans(null)
		.setConcurrency(null);
	
	/**
	 * Must stay after the three part defaults, because static fields initialize in text order and
	 * placing this above them would wire null parts into the default definition. waitAllProcess
	 * defaults to false.
	 */
	private static final LauncherDefinition defaultLauncherDefinition = new LauncherDefinition()
		.setConfigure(defaultLauncherConfigure)
		.setInit(defaultLauncherInit)
		.setLog(defaultLauncherLog)
		.setWaitAllProcess(Boolean.FALSE);

	/**
	 * These package-private accessors back Default, and code in the same package can reach the
	 * shared defaults directly through them.
	 */
	static LauncherDefinition.Init defaultLauncherInit() {
		return defaultLauncherInit;
	}

	static LauncherDefinition.Log defaultLauncherLog() {
		return defaultLauncherLog;
	}

	static LauncherDefinition.Configure defaultLauncherConfigure() {
		return defaultLauncherConfigure;
	}

	static LauncherDefinition defaultLauncherDefinition() {
		return defaultLauncherDefinition;
	}
	
}
