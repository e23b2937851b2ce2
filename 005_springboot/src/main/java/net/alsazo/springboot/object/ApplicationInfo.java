/*
 * Serializable value object for descriptive data about a running application, such as an id,
 * names, startup time, bean count and a server class name and port. Lombok generates the getters,
 * while each hand-written setter stores its argument and returns this, so one instance can be
 * filled in a single chained expression. unmodifiable passes an instance to a Helper wrapper whose
 * type extends this class.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

public class ApplicationInfo implements Serializable {
	
	private static final long serialVersionUID = 5818277989274731819L;

	/**
	 * Every field is a wrapper or reference type, so null means the value was never set.
	 */
	@Getter private String id;
	@Getter private Boolean reactive;
	@Getter private Boolean inNativeImage;
	@Getter private Boolean virtualThread;
	@Getter private String applicationName;
	@Getter private String displayName;
	@Getter private Long startupTime;
	@Getter private Integer beanCount;
	@Getter private String serverClassname;
	@Getter private Integer serverPort;
			
	public ApplicationInfo setId(String id) {
		this.id = id;
		return this;
	}

	public ApplicationInfo setReactive(Boolean reactive) {
		this.reactive = reactive;
		return this;
	}
	
	public ApplicationInfo setInNativeImage(Boolean inNativeImage) {
		this.inNativeImage = inNativeImage;
		return this;
	}
	
	public ApplicationInfo setVirtualThread(Boolean virtualThread) {
		this.virtualThread = virtualThread;
		return this;
	}
	
	public ApplicationInfo setApplicationName(String applicationName) {
		this.applicationName = applicationName;
		return this;
	}
	
	public ApplicationInfo setDisplayName(String displayName) {
		this.displayName = displayName;
		return this;
	}
	
	public ApplicationInfo setStartupTime(Long startupTime) {
		this.startupTime = startupTime;
		return this;
	}
	
	public ApplicationInfo setBeanCount(Integer beanCount) {
		this.beanCount = beanCount;
		return this;
	}
	
	public ApplicationInfo setServerClassname(String serverClassname) {
		this.serverClassname = serverClassname;
		return this;
	}
	
	public ApplicationInfo setServerPort(Integer serverPort) {
		this.serverPort = serverPort;
		return this;
	}
	
	/**
	 * Returns a new Helper wrapper built around o rather than o itself; this method makes no copy
	 * of its own.
	 */
	public static ApplicationInfo unmodifiable(ApplicationInfo o) {
		return new Helper.UnmodifiableApplicationInfo(o);
	}
	
}
