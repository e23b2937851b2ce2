/*
 * Collects optional settings in a serializable holder whose setters each assign one field and
 * return this so calls chain, while Lombok's @Getter supplies the readers. Every field is a
 * wrapper or reference type, so null marks anything never set.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;

@Getter
@Accessors(chain = true)
public class HibernateDefinition implements Serializable {
	
	private static final long serialVersionUID = 6193909153086576579L;
	
	private StringMap settings;
	/**
	 * loaderType is a bare Integer with no constant set limiting it here, so any number is stored.
	 */
	private Integer loaderType;
	private StringSet entityPackages;
	private Boolean nestedPackage;
	private Set<Class<?>> entityClasses;
	private Boolean useReflection;
	/**
	 * enableJTA and enableNonJTA are separate flags with no check tying them, so both may be true,
	 * both false or both null at once.
	 */
	private Boolean enableJTA;
	private Boolean enableNonJTA;
	
	
	public HibernateDefinition setSettings(StringMap settings) {
		this.settings = settings;
		return this;
	}
	
	public HibernateDefinition setLoaderType(Integer loaderType) {
		this.loaderType = loaderType;
		return this;
	}
	
	public HibernateDefinition setEntityPackages(StringSet entityPackages) {
		this.entityPackages = entityPackages;
		return this;
	}
	
	public HibernateDefinition setNestedPackage(Boolean nestedPackage) {
		this.nestedPackage = nestedPackage;
		return this;
	}
	
	/**
	 * The Set is stored by reference, not copied, so adding classes to it after this call changes
	 * what the definition holds; whether the definition serializes also depends on the Set
	 * implementation passed.
	 */
	public HibernateDefinition setEntityClasses(Set<Class<?>> entityClasses) {
		this.entityClasses = entityClasses;
		return this;
	}
	
	public HibernateDefinition setUseReflection(Boolean useReflection) {
		this.useReflection = useReflection;
		return this;
	}
	
	public HibernateDefinition setEnableJTA(Boolean enableJTA) {
		this.enableJTA = enableJTA;
		return this;
	}
	
	public HibernateDefinition setEnableNonJTA(Boolean enableNonJTA) {
		this.enableNonJTA = enableNonJTA;
		return this;
	}
			
}
