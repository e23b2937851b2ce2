/*
 * Jackson annotation introspector that hides two framework-added properties from JSON:
 * getHibernateLazyInitializer on EntityBase subclasses and isPersistent on Panache entity
 * subclasses. Every other member falls back to Jackson's normal annotation rules.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import net.alsazo.springboot.helper.ObjectHelper;

public class EntityAnnotationIntrospector extends JacksonAnnotationIntrospector {
	
	/**
	 * Looked up by name so this class loads without Quarkus present. When the lookup yields null,
	 * the Panache check below is skipped.
	 */
	private static final Class<?> panacheEntityBase = ObjectHelper.safeClassOf("io.quarkus.hibernate.orm.panache.PanacheEntityBase");
	
	@Override
	public boolean hasIgnoreMarker(final AnnotatedMember m) {
		if (EntityBase.class.isAssignableFrom(m.getDeclaringClass())) {
		    if ("getHibernateLazyInitializer".equals(m.getName())) {
		        return true;		        
		    }
		}
		if (panacheEntityBase != null && panacheEntityBase.isAssignableFrom(m.getDeclaringClass())) {
		    if ("isPersistent".equals(m.getName())) {
		        return true;		            
		    }
		}
		return super.hasIgnoreMarker(m);
	}
	
}
