/*
 * Holds the settings that tell the job code which transaction manager to use and which concrete
 * entity class backs each job table: group, instance, trigger, trigger config, type and type
 * parameter. Each setter returns the same object, so a configuration can be built in one chained
 * expression and then read back through the getters.
 */
package net.alsazo.springboot.job;

import net.alsazo.springboot.job.entity.EntGroup;
import net.alsazo.springboot.job.entity.EntInstance;
import net.alsazo.springboot.job.entity.EntTrigger;
import net.alsazo.springboot.job.entity.EntTriggerConfig;
import net.alsazo.springboot.job.entity.EntType;
import net.alsazo.springboot.job.entity.EntTypeParam;

public class JobEntityClass {

	/**
	 * Name of the transaction manager to use; it is stored as given, and null stays null.
	 */
	private String trxManagerName;
	
	/**
	 * Each class field must be a subclass of the matching mapped superclass, so the table columns
	 * it inherits are the same for every subclass.
	 */
	private Class<? extends EntGroup> group;
	private Class<? extends EntInstance> instance;
	private Class<? extends EntTrigger> trigger;
	private Class<? extends EntTriggerConfig> triggerConfig;
	private Class<? extends EntType> type;
	private Class<? extends EntTypeParam> typeParam;
	
	/**
	 * Returns this rather than void so calls can be chained, for example new
	 * JobEntityClass().setTrxManagerName(name).setGroup(g).
	 */
	public JobEntityClass setTrxManagerName(String trxManagerName) {
		this.trxManagerName = trxManagerName;
		return this;
	}
	public JobEntityClass setGroup(Class<? extends EntGroup> group) {
		this.group = group;
		return this;
	}
	public JobEntityClass setInstance(Class<? extends EntInstance> instance) {
		this.instance = instance;
		return this;
	}
	public JobEntityClass setTrigger(Class<? extends EntTrigger> trigger) {
		this.trigger = trigger;
		return this;
	}
	public JobEntityClass setTriggerConfig(Class<? extends EntTriggerConfig> triggerConfig) {
		this.triggerConfig = triggerConfig;
		return this;
	}
	public JobEntityClass setType(Class<? extends EntType> type) {
		this.type = type;
		return this;
	}
	public JobEntityClass setTypeParam(Class<? extends EntTypeParam> typeParam) {
		this.typeParam = typeParam;
		return this;
	}

	public String getTrxManagerName() {
		return trxManagerName;
	}
	public Class<? extends EntGroup> getGroup() {
		return group;
	}
	public Class<? extends EntInstance> getInstance() {
		return instance;
	}
	public Class<? extends EntTrigger> getTrigger() {
		return trigger;
	}
	public Class<? extends EntTriggerConfig> getTriggerConfig() {
		return triggerConfig;
	}
	public Class<? extends EntType> getType() {
		return type;
	}
	public Class<? extends EntTypeParam> getTypeParam() {
		return typeParam;
	}
	
}
