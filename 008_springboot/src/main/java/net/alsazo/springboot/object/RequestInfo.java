/*
 * Serializable data holder describing one request mapping. It records its name, direct and pattern
 * paths, HTTP methods, consumable and producible media types, and the handler bean and method. It
 * also carries public and exclude flags. The nested Search class holds filter criteria as plain
 * strings and Boolean wrappers, so its flags can be null, unlike the primitive flags of the outer
 * class, which default to false. Every class here is plain state with no logic beyond getters and
 * setters.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMethod;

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
	 * The boolean properties are exposed as isPublic/setPublic and isExclude/setExclude, so bean
	 * tools see them as properties named "public" and "exclude".
	 */
	private boolean isPublic;
	private boolean isExclude;
	
	public void setName(String name) {
		this.name = name;
	}

	public void setBodyRequired(boolean bodyRequired) {
		this.bodyRequired = bodyRequired;
	}
	
	/**
	 * The given set is stored by reference and not copied, so later changes made by the caller
	 * show up here too; the same holds for every set setter in this class.
	 */
	public void setDirectPaths(Set<String> directPaths) {
		this.directPaths = directPaths;
	}

	public void setMethods(Set<RequestMethod> methods) {
		this.methods = methods;
	}

	public void setPatternValues(Set<String> patternValues) {
		this.patternValues = patternValues;
	}

	public void setConsumableMediaTypes(Set<MediaType> consumableMediaTypes) {
		this.consumableMediaTypes = consumableMediaTypes;
	}

	public void setProducibleMediaTypes(Set<MediaType> producibleMediaTypes) {
		this.producibleMediaTypes = producibleMediaTypes;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public void setExclude(boolean isExclude) {
		this.isExclude = isExclude;
	}

	public String getName() {
		return name;
	}

	public boolean isBodyRequired() {
		return bodyRequired;
	}

	public Set<String> getDirectPaths() {
		return directPaths;
	}

	public Set<RequestMethod> getMethods() {
		return methods;
	}

	public Set<String> getPatternValues() {
		return patternValues;
	}

	public Set<MediaType> getConsumableMediaTypes() {
		return consumableMediaTypes;
	}

	public Set<MediaType> getProducibleMediaTypes() {
		return producibleMediaTypes;
	}

	public Handler getHandler() {
		return handler;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public boolean isExclude() {
		return isExclude;
	}

	/**
	 * Links a mapping to its handler through the bean's name as a string and a MethodInfo value.
	 */
	public static class Handler implements Serializable {
			
		private static final long serialVersionUID = -617675688713897773L;
			
		private String bean;
		private MethodInfo method;
		
		public void setBean(String bean) {
			this.bean = bean;
		}
		
		public void setMethod(MethodInfo method) {
			this.method = method;
		}

		public String getBean() {
			return bean;
		}

		public MethodInfo getMethod() {
			return method;
		}
		
	}

	/**
	 * Criteria are kept as strings, including the HTTP method. The two flags are Boolean objects,
	 * so they are null until set.
	 */
	public static class Search implements Serializable {
		
		private static final long serialVersionUID = -617675688713897773L;
		
		private String path;
		private String bean;
		private String method;
		private String function;
		private String annotation;
		private Boolean isPublic;
		private Boolean isExclude;
		
		public void setPath(String path) {
			this.path = path;
		}

		public void setBean(String bean) {
			this.bean = bean;
		}
		
		public void setMethod(String method) {
			this.method = method;
		}
		
		public void setFunction(String function) {
			this.function = function;
		}

		public void setAnnotation(String annotation) {
			this.annotation = annotation;
		}

		/**
		 * The setter and getter keep the "is" prefix in their names, so bean tools see these
		 * properties as isPublic and isExclude, unlike the outer class's public and exclude.
		 */
		public void setIsPublic(Boolean isPublic) {
			this.isPublic = isPublic;
		}

		public void setIsExclude(Boolean isExclude) {
			this.isExclude = isExclude;
		}

		public String getPath() {
			return path;
		}

		public String getBean() {
			return bean;
		}
		
		public String getMethod() {
			return method;
		}
		
		public String getFunction() {
			return function;
		}

		public String getAnnotation() {
			return annotation;
		}

		public Boolean getIsPublic() {
			return isPublic;
		}
		
		public Boolean getIsExclude() {
			return isExclude;
		}
		
	}
}
