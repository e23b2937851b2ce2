/*
 * Serializable snapshot of a java.lang.reflect.Method in which types are kept as strings rather
 * than Class or Type objects. The factory of reads each piece from the Method once and assigns the
 * fields directly. The chained setters and the Helper wrapper from unmodifiable serve other
 * callers, and each parameter is converted through ParameterInfo.of.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class MethodInfo implements Serializable {

	private static final long serialVersionUID = -4607271279483325357L;
	
	@Getter private List<KeyValue<String, String>> annotations;
    @Getter private String declaringClass;
    @Getter private String defaultValue;
    @Getter private StringList exceptionTypes;
    @Getter private StringList genericExceptionTypes;
    @Getter private StringList genericParameterTypes;
    @Getter private String genericReturnType;
    /**
     * Raw bit set from Method.getModifiers, decoded with java.lang.reflect.Modifier; like
     * parameterCount it is 0 until set.
     */
    @Getter private int modifiers;
    @Getter private String name;
    @Getter private int parameterCount;
    @Getter private List<ParameterInfo> parameters;
    @Getter private String returnType;
    
    public MethodInfo setAnnotations(List<KeyValue<String, String>> annotations) {
		this.annotations = annotations;
		return this;
	}

	public MethodInfo setDeclaringClass(String declaringClass) {
		this.declaringClass = declaringClass;
		return this;
	}

	public MethodInfo setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public MethodInfo setExceptionTypes(StringList exceptionTypes) {
		this.exceptionTypes = exceptionTypes;
		return this;
	}

	public MethodInfo setGenericExceptionTypes(StringList genericExceptionTypes) {
		this.genericExceptionTypes = genericExceptionTypes;
		return this;
	}

	public MethodInfo setGenericParameterTypes(StringList genericParameterTypes) {
		this.genericParameterTypes = genericParameterTypes;
		return this;
	}

	public MethodInfo setGenericReturnType(String genericReturnType) {
		this.genericReturnType = genericReturnType;
		return this;
	}

	public MethodInfo setModifiers(int modifiers) {
		this.modifiers = modifiers;
		return this;
	}

	public MethodInfo setName(String name) {
		this.name = name;
		return this;
	}

	public MethodInfo setParameterCount(int parameterCount) {
		this.parameterCount = parameterCount;
		return this;
	}

	public MethodInfo setParameters(List<ParameterInfo> parameters) {
		this.parameters = parameters;
		return this;
	}

	public MethodInfo setReturnType(String returnType) {
		this.returnType = returnType;
		return this;
	}
	
	public static MethodInfo unmodifiable(MethodInfo o) {
		return new Helper.UnmodifiableMethodInfo(o);
	}
	
	/**
	 * Every list is created here even when the method has no annotations, exceptions or
	 * parameters, so those lists come out empty rather than null.
	 */
	public static MethodInfo of(Method method) {
		MethodInfo info = new MethodInfo();
		info.annotations = new ArrayList<KeyValue<String, String>>();
		for (Annotation annotation : method.getAnnotations()) {
			// The key is the annotation type's name and the value its toString form, which
			// includes the element values.
			KeyValue<String, String> nv = new KeyValue<String, String>(annotation.annotationType().getName(), annotation.toString());
			info.annotations.add(nv);
		}
		info.declaringClass = method.getDeclaringClass().getName();
		// Method.getDefaultValue returns non-null only for annotation elements that declare a
		// default, so ordinary methods get null.
		info.defaultValue = method.getDefaultValue() != null ? method.getDefaultValue().toString() : null;
		info.exceptionTypes = new StringList();
		// Raw names use Class.getName, while the generic lists below use Type.getTypeName; for
		// String[] these give [Ljava.lang.String; and java.lang.String[] respectively.
		for (Class<?> clazz : method.getExceptionTypes()) {
			info.exceptionTypes.add(clazz.getName());
		}
		info.genericExceptionTypes = new StringList();
		for (Type type : method.getGenericExceptionTypes()) {
			info.genericExceptionTypes.add(type.getTypeName());
		}
		info.genericParameterTypes = new StringList();
		for (Type type : method.getGenericParameterTypes()) {
			info.genericParameterTypes.add(type.getTypeName());
		}
		// For a method returning List<String> this records java.util.List<java.lang.String>, while
		// returnType below records java.util.List.
		info.genericReturnType = method.getGenericReturnType().getTypeName();
		info.modifiers = method.getModifiers();
		info.name = method.getName();
		info.parameterCount = method.getParameterCount();
		info.parameters = new ArrayList<ParameterInfo>();
		for (Parameter parameter : method.getParameters()) {
			info.parameters.add(ParameterInfo.of(parameter));
		}
		info.returnType = method.getReturnType().getName();
		return info;
	}
	
}
