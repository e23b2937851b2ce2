/*
 * Holds a snapshot of admin-facing facts in three nested parts: one Application record, one
 * Version record and a list of Bean records, each a mutable holder with paired setters and
 * getters. Nothing here fills or checks the values, so whoever builds the object sets each part,
 * and any part never set stays null. Getters return the stored references themselves, so a caller
 * that changes the returned list changes this object's list too.
 */
package net.alsazo.springboot.admin;

import java.util.List;

public class AdminInfo {
	
	/**
	 * Starts null, and getApplication returns null until setApplication has been called.
	 */
	private Application application;
	private Version version;
	/**
	 * Stored as passed with no copy, so a later change to the caller's list shows through
	 * getBeans; it may be null or empty.
	 */
	private List<Bean> beans;
	
	public void setApplication(Application application) {
		this.application = application;
	}
	public void setVersion(Version version) {
		this.version = version;
	}
	public void setBeans(List<Bean> beans) {
		this.beans = beans;
	}
	public Application getApplication() {
		return application;
	}
	public Version getVersion() {
		return version;
	}
	public List<Bean> getBeans() {
		return beans;
	}



	/**
	 * Application-level details. Every field is a wrapper type, so each can be null, and unboxing
	 * an unset value such as getServerPort() into an int throws NullPointerException.
	 */
	public static class Application {
		
		private String id;
		private String applicationName;
		private String displayName;
		private Long startupDate;
		private Integer beanCount;
		private String serverClassname;
		private Integer serverPort;
		public void setId(String id) {
			this.id = id;
		}
		public void setApplicationName(String applicationName) {
			this.applicationName = applicationName;
		}
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
		public void setStartupDate(Long startupDate) {
			this.startupDate = startupDate;
		}
		public void setBeanCount(Integer beanCount) {
			this.beanCount = beanCount;
		}
		public void setServerClassname(String serverClassname) {
			this.serverClassname = serverClassname;
		}
		public void setServerPort(Integer serverPort) {
			this.serverPort = serverPort;
		}
		public String getId() {
			return id;
		}
		public String getApplicationName() {
			return applicationName;
		}
		public String getDisplayName() {
			return displayName;
		}
		public Long getStartupDate() {
			return startupDate;
		}
		public Integer getBeanCount() {
			return beanCount;
		}
		public String getServerClassname() {
			return serverClassname;
		}
		public Integer getServerPort() {
			return serverPort;
		}
		
	}
	
	/**
	 * Version strings plus one reactive flag. All stay null until set, and no format is checked.
	 */
	public static class Version {
		
		private Boolean reactive;
		private String java;
		private String springFramework;
		private String springBoot;
		private String hibernate;
		private String alsazo;
		public void setReactive(Boolean reactive) {
			this.reactive = reactive;
		}
		public void setJava(String java) {
			this.java = java;
		}
		public void setSpringFramework(String springFramework) {
			this.springFramework = springFramework;
		}
		public void setSpringBoot(String springBoot) {
			this.springBoot = springBoot;
		}
		public void setHibernate(String hibernate) {
			this.hibernate = hibernate;
		}
		public void setAlsazo(String alsazo) {
			this.alsazo = alsazo;
		}
		public Boolean getReactive() {
			return reactive;
		}
		public String getJava() {
			return java;
		}
		public String getSpringFramework() {
			return springFramework;
		}
		public String getSpringBoot() {
			return springBoot;
		}
		public String getHibernate() {
			return hibernate;
		}
		public String getAlsazo() {
			return alsazo;
		}	
	}
	
	/**
	 * One entry per bean. The three flags are Boolean wrappers, so null means never set and is
	 * distinct from false.
	 */
	public static class Bean {

		private String beanName;
		private String className;
		private Boolean isProxy;
		private Boolean isReloadable;
		private Boolean isReconfigure;
		public void setBeanName(String beanName) {
			this.beanName = beanName;
		}
		public void setClassName(String className) {
			this.className = className;
		}
		public void setIsProxy(Boolean isProxy) {
			this.isProxy = isProxy;
		}
		public void setIsReloadable(Boolean isReloadable) {
			this.isReloadable = isReloadable;
		}
		public void setIsReconfigure(Boolean isReconfigure) {
			this.isReconfigure = isReconfigure;
		}
		public String getBeanName() {
			return beanName;
		}
		public String getClassName() {
			return className;
		}
		public Boolean getIsProxy() {
			return isProxy;
		}
		public Boolean getIsReloadable() {
			return isReloadable;
		}
		public Boolean getIsReconfigure() {
			return isReconfigure;
		}

	}

}
