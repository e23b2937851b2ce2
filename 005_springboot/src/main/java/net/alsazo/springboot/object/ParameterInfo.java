/*
 * Captures a reflected method parameter as a serializable value: the parameter's type as a class
 * name, its name, its modifier bits and its annotations. Each annotation is stored as a pair of
 * its annotation class name and its toString text. Instances are filled either by chained setters
 * that return this, or in one step by of(Parameter).
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class ParameterInfo implements Serializable {

	private static final long serialVersionUID = 6593895128907010875L;

	@Getter private String type;
	@Getter private String name;
	@Getter private int modifiers;
	@Getter private List<KeyValue<String, String>> annotations;
	
	public ParameterInfo setType(String type) {
		this.type = type;
		return this;
	}
	
	public ParameterInfo setName(String name) {
		this.name = name;
		return this;
	}
	
	public ParameterInfo setModifiers(int modifiers) {
		this.modifiers = modifiers;
		return this;
	}
	
	public ParameterInfo setAnnotations(List<KeyValue<String, String>> annotations) {
		this.annotations = annotations;
		return this;
	}

    // UNMODIFIABLE
	
    public static ParameterInfo unmodifiable(ParameterInfo o) {
        return new Helper.UnmodifiableParameterInfo(o);
    }
    
    // OF PARAMETER
    
    public static ParameterInfo of(Parameter parameter) {
    	// The name comes from Parameter.getName, which yields synthetic names such as arg0 unless
    	// the class file keeps real parameter names.
    	ParameterInfo info = new ParameterInfo();
    	info.type = parameter.getType().getName();
    	info.name = parameter.getName();
    	info.modifiers = parameter.getModifiers();
    	// A new list is always created here, so a parameter without annotations gives an empty
    	// list, not null. The list follows the order of getAnnotations.
    	info.annotations = new ArrayList<KeyValue<String, String>>();
    	for (Annotation annotation : parameter.getAnnotations()) {
    		KeyValue<String, String> nv = new KeyValue<String, String>(annotation.annotationType().getName(), annotation.toString()); 
    		info.annotations.add(nv);
    	}
    	return info;
    }
    
}
