/*
 * Serializable data holders describing a request mapping. RequestInfo records its name, direct
 * paths, HTTP methods, pattern values, consumable and producible media types, handler, and public
 * and exclude flags. Handler pairs a bean name with a MethodInfo. Search holds path, bean, method,
 * function and annotation strings, plus Boolean flags that may be null, unlike the primitive flags
 * of RequestInfo.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMethod;

@Getter
@Setter
@SuppressWarnings("unchecked")
public class RequestInfo implements Serializable {
	
	private static final long serialVersionUID = 120407252681264520L;
	
	private String name;
	
	private boolean bodyRequired;
	
	private Set<String> directPaths;
	
	private Set<RequestMethod> methods;
	
	private Set<String> patternValues;
	
	private Set<MediaType> consumableMediaTypes;
	
	private Set<MediaType> producibleMediaTypes;
	
	private Handler handler;
	
	/**
	 * Lombok on a primitive boolean named isPublic generates isPublic() and setPublic(), dropping
	 * the prefix; isExclude works the same way.
	 */
	private boolean isPublic;
	
	private boolean isExclude;
	
	@Getter
	@Setter
	public static class Handler implements Serializable {
		
		private static final long serialVersionUID = -617675688713897773L;
		
		private String bean;
		private MethodInfo method;
	}
	
	@Getter
	@Setter
	public static class Search implements Serializable {
		
		/**
		 * Holds the same value as Handler's, which is harmless because each class's
		 * serialVersionUID is checked only against that class.
		 */
		private static final long serialVersionUID = -617675688713897773L;
		
		private String path;
		private String bean;
		private String method;
		private String function;
		private String annotation;
		private Boolean isPublic;
		private Boolean isExclude;
	}
}
