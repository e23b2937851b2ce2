package net.alsazo.springboot.definition;

final class LauncherDefinition0 {
	
	private LauncherDefinition0() {}
	
	/**
	 * Static fields initialize in textual order. The three part defaults must stay above
	 * defaultLauncherDefinition, which reads them; if they were moved below it, it would receive
	 * nulls.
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
	
	private static final LauncherDefinition.Configure defaultLauncherConfigure = new LauncherDefinition.Configure()
		.setBeans(null)
		.setConcurrency(null);
	
	private static final LauncherDefinition defaultLauncherDefinition = new LauncherDefinition()
		.setConfigure(defaultLauncherConfigure)
		.setInit(defaultLauncherInit)
		.setLog(defaultLauncherLog)
		.setWaitAllProcess(Boolean.FALSE);

	/**
	 * Each of these methods returns the one shared instance on every call.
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
