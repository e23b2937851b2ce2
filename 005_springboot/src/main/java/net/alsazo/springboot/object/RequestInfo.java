/*
 * Describes one request mapping as a serializable record. It holds a name, a body-required flag,
 * sets of direct paths, patterns, methods and consumable and producible media types, a handler,
 * and public and exclude flags. Every setter returns this so calls chain. Handler pairs a bean
 * name with a MethodInfo. Search holds string criteria named like these fields.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

public class RequestInfo implements Serializable {

	private static final long serialVersionUID = 120407252681264520L;

	@Getter private String		name;
	/**
	 * Boolean wrappers are used, so null is a third state next to true and false, and getters
	 * return it unchanged.
	 */
	@Getter private Boolean 	bodyRequired;
	/**
	 * Each setter stores the StringSet reference it is given without copying it, so later changes
	 * made by the caller show through here.
	 */
	@Getter private StringSet	directPaths;
	@Getter private StringSet	patternValues;
	@Getter private StringSet	methods;
	@Getter private StringSet	consumableMediaTypes;
	@Getter private StringSet	producibleMediaTypes;
	@Getter private Handler		handler;
	@Getter private Boolean		isPublic;
	@Getter private Boolean		isExclude;
	
	public RequestInfo setName(String name) {
		this.name = name;
		return this;
	}
	
	public RequestInfo setBodyRequired(Boolean bodyRequired) {
		this.bodyRequired = bodyRequired;
		return this;
	}
	
	public RequestInfo setDirectPaths(StringSet directPaths) {
		this.directPaths = directPaths;
		return this;
	}
	
	public RequestInfo setPatternValues(StringSet patternValues) {
		this.patternValues = patternValues;
		return this;
	}
	
	public RequestInfo setMethods(StringSet methods) {
		this.methods = methods;
		return this;
	}
	
	public RequestInfo setConsumableMediaTypes(StringSet consumableMediaTypes) {
		this.consumableMediaTypes = consumableMediaTypes;
		return this;
	}
	
	public RequestInfo setProducibleMediaTypes(StringSet producibleMediaTypes) {
		this.producibleMediaTypes = producibleMediaTypes;
		return this;
	}
	
	public RequestInfo setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}
	
	public RequestInfo setIsPublic(Boolean isPublic) {
		this.isPublic = isPublic;
		return this;
	}
	
	public RequestInfo setIsExclude(Boolean isExclude) {
		this.isExclude = isExclude;
		return this;
	}
	
    // UNMODIFIABLE
	
    public static RequestInfo unmodifiable(RequestInfo o) {
        // Builds a new Helper.UnmodifiableRequestInfo around o on every call. It is typed as
        // RequestInfo, so it fits wherever a RequestInfo is expected.
        return new Helper.UnmodifiableRequestInfo(o);
    }
    
    @Getter
    public static class Handler implements Serializable {
    	
    	private static final long serialVersionUID = -617675688713897773L;
    	
    	private String 		bean;
    	private MethodInfo	method;
    	
    	public Handler setBean(String bean) {
    		this.bean = bean;
    		return this;
    	}
    	
    	public Handler setMethod(MethodInfo method) {
    		this.method = method;
    		return this;
    	}
    	
        public static Handler unmodifiable(Handler o) {
            // Handler follows the same wrapping pattern, with its own Helper wrapper class.
            return new Helper.UnmodifiableRequestInfoHandler(o);
        }
    	
    }
    
    /**
     * Unlike Handler, method here is a plain string, not a MethodInfo. Search also has no
     * unmodifiable factory.
     */
    public static class Search implements Serializable {
    	
    	private static final long serialVersionUID = -617675688713897773L;

    	@Getter private String 		path;
    	@Getter private String 		bean;
    	@Getter private String 		method;
    	@Getter private String 		function;
    	@Getter private String 		annotation;
    	@Getter private Boolean 	isPublic;
    	@Getter private Boolean 	isExclude;
    	
    	public Search setPath(String path) {
    		this.path = path;
    		return this;
    	}
    	
    	public Search setBean(String bean) {
    		this.bean = bean;
    		return this;
    	}
    	
    	public Search setMethod(String method) {
    		this.method = method;
    		return this;
    	}
    	
    	public Search setFunction(String function) {
    		this.function = function;
    		return this;
    	}
    	
    	public Search setAnnotation(String annotation) {
    		this.annotation = annotation;
    		return this;
    	}
    	
    	public Search setIsPublic(Boolean isPublic) {
    		this.isPublic = isPublic;
    		return this;
    	}
    	
    	public Search setIsExclude(Boolean isExclude) {
    		this.isExclude = isExclude;
    		return this;
    	}
    	
    }
	
}
