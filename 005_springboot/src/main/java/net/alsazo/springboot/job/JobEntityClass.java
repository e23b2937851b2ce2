/*
 * Holds a transaction manager name and one Class reference each for group, instance, trigger,
 * trigger config, type and type parameter; every setter returns this so a full set can be built in
 * one chained expression, and Lombok generates the getters.
 */
package net.alsazo.springboot.job;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class JobEntityClass implements Serializable {

	private static final long serialVersionUID = -9189396485843365168L;
	
	/**
	 * Stays null until setTrxManagerName is called; no setter checks its argument, so any field
	 * may be null.
	 */
	private String trxManagerName;
	private Class<?> group;
	private Class<?> instance;
	private Class<?> trigger;
	private Class<?> triggerConfig;
	private Class<?> type;
	private Class<?> typeParam;
	
	public JobEntityClass setTrxManagerName(String trxManagerName) {
		this.trxManagerName = trxManagerName;
		return this;
	}
	
	public JobEntityClass setGroup(Class<?> group) {
		this.group = group;
		return this;
	}
	
	public JobEntityClass setInstance(Class<?> instance) {
		this.instance = instance;
		return this;
	}
	
	public JobEntityClass setTrigger(Class<?> trigger) {
		this.trigger = trigger;
		return this;
	}
	
	public JobEntityClass setTriggerConfig(Class<?> triggerConfig) {
		this.triggerConfig = triggerConfig;
		return this;
	}
	
	public JobEntityClass setType(Class<?> type) {
		this.type = type;
		return this;
	}
	
	public JobEntityClass setTypeParam(Class<?> typeParam) {
		this.typeParam = typeParam;
		return this;
	}

}
