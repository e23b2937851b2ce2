/*
 * Static helpers for servlet-based Spring MVC handling: per-request markers, response writing,
 * handler-mapping listing, parameter and header reading, and API header parsing. setStartTime and
 * setBodyWritable store each marker under a random key, both on the request and in the thread's
 * RequestContext. The getters read the request copy first and fall back to the context copy.
 * sendResponse first turns a Throwable or ResponseEntity into a plain body, then writes it raw or
 * through sendEntity. sendEntity stamps any Result with the elapsed time from getResultTime and
 * serializes it as JSON or XML. Header lookups try the name as given, then in lower case, then in
 * upper case.
 */
package net.alsazo.springboot.helper;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.api.ApiHeaderName;
import net.alsazo.springboot.api.ApiHeaderValue;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.commons.io.IOUtils;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public final class WebMvcHelper {

	private WebMvcHelper() {}
		
	// Random attribute keys, unique per JVM, so they cannot collide with other request attributes
	private final static String START = UUID.randomUUID().toString();
	private final static String WRITABLE = UUID.randomUUID().toString();
	
	/**
	 * The stored value is always raw System.nanoTime(); the unit, which defaults to NANOSECONDS
	 * when null, only tells getResultTime what unit to report in. The first call wins: an existing
	 * attribute is never overwritten, and both stores get the same TimeValue instance.
	 */
	public static void setStartTime(HttpServletRequest request, TimeUnit timeUnit) {
		timeUnit = ObjectHelper.useOrDefault(timeUnit, TimeUnit.NANOSECONDS);
		TimeValue startTime = TimeValue.of(timeUnit, System.nanoTime());
		// A null request is allowed; the RequestContext copy is still set, so timing also works
		// without a servlet request.
		if (request != null && null == request.getAttribute(START)) {
			request.setAttribute(START, startTime);
		}
		RequestContext context = RequestContext.currentContext();
		if (null == context.getAttribute(START)) {
			context.setAttribute(START, startTime);
		}
	}
	
	/**
	 * Returns null when setStartTime was never called for this request or thread.
	 */
	public static TimeValue getStartTime(HttpServletRequest request) {
		TimeValue startTime = null;
		if (request != null) {
			startTime = (TimeValue) request.getAttribute(START);
		}
		if (startTime == null) {
			startTime = (TimeValue) RequestContext.currentContext().getAttribute(START);
		}
		return startTime;
	}
	
	/**
	 * Elapsed nanoseconds are converted into the unit chosen at start, capped at 16 decimal
	 * places, then trailing zeros are stripped. toPlainString avoids exponent notation, so a value
	 * stripped to 1E+3 prints as "1000" and 1.5000000000000000 prints as "1.5". Returns null when
	 * no start time exists.
	 */
	public static String getResultTime(HttpServletRequest request) {
		TimeValue start = getStartTime(request);
		if (start != null) {
			long diff = System.nanoTime() - start.getValue();
			BigDecimal time = TimeValue.convert(BigDecimal.valueOf(diff), TimeUnit.NANOSECONDS, start.getUnit());
			return time.setScale(16, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
		}
		return null;
	}
	
	/**
	 * The flag is stored as the string "true" rather than a Boolean, because isBodyWritable reads
	 * it back as a String.
	 */
	public static void setBodyWritable(HttpServletRequest request) {
		if (request != null && null == request.getAttribute(WRITABLE)) {
			request.setAttribute(WRITABLE, "true");
		}
		RequestContext context = RequestContext.currentContext();
		if (null == context.getAttribute(WRITABLE)) {
			context.setAttribute(WRITABLE, "true");
		}
	}
	
	/**
	 * A blank or missing request attribute falls back to the context copy. A missing or
	 * unparseable value yields false.
	 */
	public static boolean isBodyWritable(HttpServletRequest request) {
		String bodyWritable = ObjectHelper.callIf(request != null, () -> (String) request.getAttribute(WRITABLE));
		if (StringHelper.isBlank(bodyWritable)) {
			bodyWritable = (String) RequestContext.currentContext().getAttribute(WRITABLE);		
		}
		return StringHelper.valueOf(boolean.class, bodyWritable, false);
	}
		
	/**
	 * The first stage normalizes the payload. A Throwable becomes an error Result, a
	 * ResponseEntity has its headers and status copied onto the response and is replaced by its
	 * body, and anything else passes unchanged. The second stage either wraps the content in a
	 * Result, or writes byte arrays raw and everything else through sendEntity.
	 */
	public static void sendResponse(HttpServletRequest request, HttpServletResponse response, DataMapper dataMapper, boolean isToResult, Object object) {
		Object content = ObjectHelper.callOrElse(
			ObjectHelper.isInstance(Throwable.class, object),
			() 						-> FrameworkHelper.getErrorAsResult((Throwable) object),
			() -> ObjectHelper.callOrElse(
				ObjectHelper.isInstance(ResponseEntity.class, object),
				() -> {
					ResponseEntity<?> entityresp = (ResponseEntity<?>) object;
					// The first value replaces any header already on the response, and the rest
					// are appended, so multi-valued headers keep every value. A null value list is
					// treated as empty, and that header is skipped.
					for (Map.Entry<String, List<String>> entry : entityresp.getHeaders().entrySet()) {
						final String name = entry.getKey();
						final List<String> values = ObjectHelper.useOrDefault(entry.getValue(), Collections.emptyList());
						ObjectHelper.callIf(!values.isEmpty(), () -> {
							response.setHeader(name, values.get(0));
							for (int i = 1; i < values.size(); i++) {
								response.addHeader(name, values.get(i));
							}
							return null;
						});
					}
					// The status is set before the second stage writes any body bytes, while the
					// response can still take it.
					response.setStatus(entityresp.getStatusCode().value());
					return entityresp.getBody();
				},
				() -> object
			)
		);
		ObjectHelper.callOrElse(
			isToResult,
			() -> {
				// An existing Result is sent as is instead of being nested inside Result.success.
				Result result = ObjectHelper.callOrElse(
					ObjectHelper.isInstance(Result.class, content),
					() 				-> (Result) content,
					() -> Result.success(content)
				);		
				return sendEntity(request, response, dataMapper, result);
			},
			() -> ObjectHelper.callOrElse(
				ObjectHelper.isInstance(byte[].class, content),
				() -> {
					byte[] bytes = (byte[]) content;
					// Content-Length is the array length, so 3 bytes give "3". No Content-Type is
					// set on this path.
					response.setHeader("Content-Length", bytes.length + "");
					IOUtils.write(bytes, response.getOutputStream());
					return null;
				},
				() -> sendEntity(request, response, dataMapper, content)
			)
		);		
	}
	
	/**
	 * Defaults to wrapping in a Result. A null DataMapper makes sendEntity use the framework
	 * default.
	 */
	public static void sendResponse(HttpServletRequest request, HttpServletResponse response, DataMapper dataMapper, Object object) {
		sendResponse(request, response, dataMapper, true, object);
	}
	
	/**
	 * Passes a null DataMapper, so sendEntity falls back to the default mapper.
	 */
	public static void sendResponse(HttpServletRequest request, HttpServletResponse response, boolean isToResult, Object object) {
		sendResponse(request, response, null, isToResult, object);
	}
	
	public static void sendResponse(HttpServletRequest request, HttpServletResponse response, Object object) {
		sendResponse(request, response, null, true, object);
	}
	
	/**
	 * Both branches return null; the type parameter only lets the call serve as a branch value
	 * inside callOrElse. A String is written as UTF-8 bytes with no Content-Type set here. Any
	 * other object is serialized.
	 */
	private static <T> T sendEntity(HttpServletRequest request, HttpServletResponse response, DataMapper dataMapper, Object object) {
		return ObjectHelper.callOrElse(
			ObjectHelper.isInstance(String.class, object),
			() -> {
				IOUtils.write((String) object, response.getOutputStream(), StandardCharsets.UTF_8);
				return null;
			},
			() -> {
				String contentType = "application/json";			
				// 0 = JSON, 1 = XML
				int mapperType = 0;
				// The empty default keeps toLowerCase off null. The match is a plain substring
				// test, so "application/XML;q=0.9" selects XML while "text/html" or a missing
				// header keeps JSON.
				String accept = getHeader(request, "Accept", "").toLowerCase();
				if (accept.indexOf("xml") != -1) {
					contentType = "application/xml";
					mapperType = 1;
				}				
				// The time is stamped on the caller's Result object just before serialization, so
				// it covers work done up to the write.
				if (ObjectHelper.isInstance(Result.class, object)) {
					String time = getResultTime(request);
					((Result) object).setTime(time);
				}
				response.setHeader("Content-Type", contentType);
				// mapperType 0 asks the mapper for JSON and 1 for XML.
				DataMapper theMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
				theMapper.writeTo(response.getOutputStream(), object, mapperType);
				return null;
			}
		);			
	}
	
	/**
	 * Builds one RequestInfo for each registered handler mapping, in the map's iteration order.
	 * Mappings without an HTTP method condition are skipped unless includeEmptyMethod is set. The
	 * public and exclude flags are true only when the annotation is present and its value is true.
	 * Each entry and the returned list are unmodifiable.
	 */
	public static List<RequestInfo> getRequestInfos(RequestMappingHandlerMapping mapping, boolean includeEmptyMethod) {
		List<RequestInfo> infos = new ArrayList<>();
		Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : map.entrySet()) {
			RequestMappingInfo rmi = entry.getKey();
			if (!includeEmptyMethod && rmi.getMethodsCondition().getMethods().isEmpty()) {
				continue;
			}
			HandlerMethod hm = entry.getValue(); 
			Public anPublic = FrameworkHelper.getAnnotation(Public.class, hm);
			ApiExclude anExclude = FrameworkHelper.getAnnotation(ApiExclude.class, hm);
			
			RequestInfo.Handler handler = new RequestInfo.Handler()
				.setBean(hm.getBeanType().getName())
				.setMethod(MethodInfo.of(hm.getMethod()))
			;
			
			ConsumesRequestCondition crc = rmi.getConsumesCondition();
			// The media type and method sets start empty and are filled from the mapping
			// conditions below, before the entry is sealed.
			RequestInfo info = new RequestInfo()
				.setBodyRequired(crc.isBodyRequired())
				.setConsumableMediaTypes(new StringSet())
				.setDirectPaths(new StringSet(rmi.getDirectPaths()))
				.setHandler(handler)
				.setIsPublic(anPublic != null && anPublic.value())
				.setIsExclude(anExclude != null && anExclude.value())
				.setMethods(new StringSet())
				.setName(rmi.getName())
				.setPatternValues(new StringSet(rmi.getPatternValues()))
				.setProducibleMediaTypes(new StringSet())
			;
			
			for (MediaType mediaType: crc.getConsumableMediaTypes()) {
				info.getConsumableMediaTypes().add(mediaType.toString());
			}
			for (RequestMethod method: rmi.getMethodsCondition().getMethods()) {
				info.getMethods().add(method.name());
			}
			for (MediaType mediaType: rmi.getProducesCondition().getProducibleMediaTypes()) {
				info.getProducibleMediaTypes().add(mediaType.toString());
			}
			
			infos.add(RequestInfo.unmodifiable(info));					
		}
		return Collections.unmodifiableList(infos);
	}
	
	/**
	 * Lookup by type is tried first. Any exception there, for example from no matching bean or
	 * several, switches to lookup by name, with a null or blank beanName becoming
	 * "requestMappingHandlerMapping". A failure of the name lookup propagates to the caller.
	 */
	public static List<RequestInfo> getRequestInfos(ApplicationContext applicationContext, String beanName, boolean includeEmptyMethod) {
		RequestMappingHandlerMapping mapping;
		try {
			mapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		} catch (Exception e) {
			String nameBean = beanName != null ? beanName.trim() : "";
			if (nameBean.isEmpty()) {
				nameBean = "requestMappingHandlerMapping";
			}
			mapping = (RequestMappingHandlerMapping) applicationContext.getBean(nameBean);
		}
		return getRequestInfos(mapping, includeEmptyMethod);
	}
	
	/**
	 * The LinkedHashMap keeps the order in which the request lists parameter names. Each value
	 * list is a mutable copy, and a request without parameters gives an empty map.
	 */
	public static Map<String, List<String>> getRequestParameters(HttpServletRequest request) {
    	Map<String, List<String>> map = new LinkedHashMap<>();
    	Enumeration<String> en = request.getParameterNames();
    	while (en.hasMoreElements()) {
    		String name = en.nextElement();
    		String[] values = request.getParameterValues(name);
    		map.put(name, new ArrayList<>(Arrays.asList(values)));
    	}
    	return map;
    }
	
	/**
	 * A missing parameter gives an empty mutable list. Each raw value is converted with
	 * StringHelper.valueOf.
	 */
	public static <T> List<T> getParameterValues(Class<T> type, HttpServletRequest request, String name) {
		final String[] values = request.getParameterValues(name);
		List<T> list = new ArrayList<>();
		if (values != null) {
			for (String value : values) {
				list.add(StringHelper.valueOf(type, value));
			}
		}
		return list;
	}
	
	/**
	 * A missing parameter passes null to StringHelper.valueOf, together with the default value.
	 */
	public static <T> T getParameter(Class<T> type, HttpServletRequest request, String name, T defaultValue) {
		final String value = request.getParameter(name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public static String getParameter(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return value != null ? value : defaultValue;
	}
	
	/**
	 * A null name returns the default at once. For "X-Api-Key", the lookups are "X-Api-Key", then
	 * "x-api-key", then "X-API-KEY". The first non-null value wins, even an empty one.
	 */
	public static String getHeader(HttpServletRequest request, String name, String defaultValue) {
		if (name == null) {
			return defaultValue;
		}
		String value;
		value = request.getHeader(name);
		if (value != null) {
			return value;
		}
		value = request.getHeader(name.toLowerCase());
		if (value != null) {
			return value;
		}
		value = request.getHeader(name.toUpperCase());
		if (value != null) {
			return value;
		}		
		return defaultValue;
	}
	
	public static String getHeader(HttpServletRequest request, String name) {
		return getHeader(request, name, null);
	}
	
	public static <T> T getHeader(Class<T> type, HttpServletRequest request, String name, T defaultValue) {
		final String value = getHeader(request, name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public static <T> T getHeader(Class<T> type, HttpServletRequest request, String name) {
		return getHeader(type, request, name, null);
	}
	
	/**
	 * Uses the same three-name fallback as getHeader. A null enumeration from the request counts
	 * as empty. The result is never null: an empty array is returned when nothing matches.
	 */
	public static String[] getHeaders(HttpServletRequest request, String name) {
		if (name == null) {
			return new String[0];
		}
		String key = name;  
		List<String> values = request.getHeaders(key) != null ? Collections.list(request.getHeaders(key)) : null;
		if (values == null || values.isEmpty()) {
			key = name.toLowerCase();
			values = request.getHeaders(key) != null ? Collections.list(request.getHeaders(key)) : null;
			if (values == null || values.isEmpty()) {				
				key = name.toUpperCase();
				values = request.getHeaders(key) != null ? Collections.list(request.getHeaders(key)) : null;
				if (values == null || values.isEmpty()) {
					return new String[0];
				}				
			}
		}
		return values.toArray(new String[0]);
	}
	
	public static String getRemoteHost(HttpServletRequest request) {
		String host = getHeader(request, "X-Forwarded-For", "").trim();
		if (host.isEmpty()) {
			host = request.getRemoteAddr();
		}
		host = host.split("\\,")[0].trim();
		return host;
	}
	
	public static String getUserAgent(HttpServletRequest request) {
		return getHeader(request, "User-Agent", "");
	}
	
	/**
	 * Reads everything left in the request stream into memory and leaves the stream open. Once
	 * consumed, the body cannot be read again through getInputStream.
	 */
	public static byte[] getBodyAsBytes(HttpServletRequest request) throws IOException {
    	InputStream stream = request.getInputStream();
    	return IOUtils.toByteArray(stream);
    } 
	
	/**
	 * The request stored in RequestContext takes precedence over Spring's thread-bound attributes.
	 * The result is null when neither holds one, as on threads outside request handling.
	 */
	public static HttpServletRequest getRequest() {
		HttpServletRequest request =
			RequestContext
			.currentContext()
			.getAttribute(HttpServletRequest.class)
		;
		if (request == null) {
			RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
			request = attributes != null ? ((ServletRequestAttributes) attributes).getRequest() : null;	
		}
		return request;
	}
	
	/**
	 * The Environment is handed to the filter before registration. The order value is passed to
	 * Spring, which runs lower orders earlier among registered filters.
	 */
	public static <T extends GenericFilterBean> FilterRegistrationBean<T> createFilterBean(Environment environment, T filter, int order, String... urlPatterns) {
    	filter.setEnvironment(environment);
    	FilterRegistrationBean<T> bean = new FilterRegistrationBean<>();
    	bean.setFilter(filter);
    	bean.addUrlPatterns(urlPatterns);
    	bean.setOrder(order);
    	return bean;
    }
	
	/**
	 * A null name set falls back to a fresh ApiHeaderName. The timestamp must be a non-negative
	 * long and the zone offset must parse through TimeHelper; otherwise an exception naming the
	 * header and its raw value is thrown. Absent or blank values skip parsing.
	 */
	public static ApiHeaderValue getApiHeaderValue(HttpServletRequest request, ApiHeaderName apiHeaderName) {
		final ApiHeaderName headerName = ObjectHelper.useOrDefault(apiHeaderName, ApiHeaderName::new);
		
		String strTimestamp = getHeader(request, headerName.getTimestamp(), "").trim();
		Long reqTimestamp = ObjectHelper.callIf(!strTimestamp.isEmpty(), () -> {
			try {
				Long value = Long.parseLong(strTimestamp);
				if (value < 0) {
					// Throwing here routes negative numbers into the same catch as unparseable
					// text, so "-5" and "abc" produce the same message.
					throw new Exception();
				}
				return value;
			} catch (Exception e) {
				throw ErrorHelper.exception(() -> StringHelper.format("Invalid header '{}' value: {}", headerName.getTimestamp(), strTimestamp));
			}
		});
		String hdrZoneOffset = getHeader(request, headerName.getZoneOffset(), "").trim();
		ZoneOffset zoneOffset = ObjectHelper.callIf(!hdrZoneOffset.isEmpty(), () -> {
			try {
				return TimeHelper.zoneOffsetOf(hdrZoneOffset);
			} catch (Exception e1) {
				throw ErrorHelper.exception(() -> StringHelper.format("Invalid header '{}' value: {}", headerName.getZoneOffset(), hdrZoneOffset));
			}
		});
		// The standard Authorization header takes precedence over the configured auth header. When
		// both are missing, auth is an empty string rather than null.
		String auth = getHeader(request, "Authorization", "");
		if (auth.trim().isEmpty()) {
			auth = getHeader(request, headerName.getAuth(), "");
		}
		return new ApiHeaderValue()
			.setAppId(getHeader(request, headerName.getAppId()))
			.setAuth(auth)
			.setData(getHeader(request, headerName.getData()))
			.setFrom(getHeader(request, headerName.getFrom()))
			.setSignature(getHeader(request, headerName.getSignature()))
			.setTimestamp(reqTimestamp)
			.setToken(getHeader(request, headerName.getToken()))
			.setType(getHeader(request, headerName.getType()))
			.setZoneOffset(zoneOffset)
			.setApiHeaderName(headerName)
		;
	}
	
}
