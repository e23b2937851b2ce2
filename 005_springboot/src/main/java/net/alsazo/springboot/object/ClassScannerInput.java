/*
 * Serializable parameter object for a class scan, holding package names, a nested flag, explicit
 * classes, a reflection flag and a class loader, each set through a setter that returns this for
 * chaining.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.Collection;

import lombok.Getter;

public class ClassScannerInput implements Serializable {

	private static final long serialVersionUID = -5596037700492860541L;
	
	@Getter private Collection<String> packages;
	@Getter private Boolean nested;
	@Getter private Collection<Class<?>> classes;
	@Getter private Boolean reflection;
	/**
	 * Transient, so a deserialized instance has a null class loader until a caller sets it again.
	 */
	@Getter private transient ClassLoader classLoader;

	public ClassScannerInput setPackages(Collection<String> packages) {
		this.packages = packages;
		return this;
	}
	
	public ClassScannerInput setNested(Boolean nested) {
		this.nested = nested;
		return this;
	}
	
	public ClassScannerInput setClasses(Collection<Class<?>> classes) {
		this.classes = classes;
		return this;
	}
	
	public ClassScannerInput setReflection(Boolean reflection) {
		this.reflection = reflection;
		return this;
	}
	
	public ClassScannerInput setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
		return this;
	}

}
