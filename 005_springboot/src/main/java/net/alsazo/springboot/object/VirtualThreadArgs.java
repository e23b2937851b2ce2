/*
 * Holds optional settings for building a thread, set through chained setters that each return this
 * same object, so a caller can write new VirtualThreadArgs().setName(n).setStart(0L) in one
 * expression.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

public class VirtualThreadArgs implements Serializable {

	private static final long serialVersionUID = -5132309530281649146L;
	
	@Getter private String name;
	@Getter private String prefix;
	@Getter private Long start;
	@Getter private Boolean inheritInheritableThreadLocals;
	/**
	 * Marked transient because a handler need not be serializable; after deserialization this
	 * field is null while the other fields keep their values.
	 */
	@Getter private transient Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
	

	public VirtualThreadArgs setName(String name) {
		this.name = name;
		return this;
	}

	public VirtualThreadArgs setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public VirtualThreadArgs setStart(Long start) {
		this.start = start;
		return this;
	}

	public VirtualThreadArgs setInheritInheritableThreadLocals(Boolean inheritInheritableThreadLocals) {
		this.inheritInheritableThreadLocals = inheritInheritableThreadLocals;
		return this;
	}

	public VirtualThreadArgs setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
		this.uncaughtExceptionHandler = uncaughtExceptionHandler;
		return this;
	}
	
}
