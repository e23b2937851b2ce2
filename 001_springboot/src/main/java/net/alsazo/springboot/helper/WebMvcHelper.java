/*
 * Static helpers for Spring MVC servlet code. They write a result to the response as JSON or XML,
 * read typed parameters and headers, find the client address, list registered handler mappings and
 * build filter registrations. Every header read goes through getHeader(request, name, default),
 * which tries the name as given, then lower-case, then upper-case. The typed header readers and
 * getApiHeaderValue build on that lookup. The class holds no fields, so calls share no state and
 * need no order.
 */
package net.alsazo.springboot.helper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.api.ApiHeaderName;
import net.alsazo.springboot.api.ApiHeaderValue;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.RequestInfo.Handler;

import org.apache.commons.io.IOUtils;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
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
	
	/**
	 * A byte array is written unchanged and no Content-Type is set. Any other object is serialized
	 * by the mapper, where type 0 gives JSON and type 1 gives XML. The Accept check is a
	 * case-sensitive substring test, so "application/xml, text/plain" selects XML and "text/html"
	 * falls back to JSON.
	 */
	public static void sendToClient(
			DataMapper dataMapper, 
			HttpServletRequest request, 
			HttpServletResponse response, 
			Object object) throws Exception {
		final byte[] data;
		if (ObjectHelper.isInstance(byte[].class, object)) {
			data = (byte[]) object;
		} else {
			String accept = getHeader(request, "Accept", ""); 
			int mapperType = 0;
			String contentType = "application/json";
			if (accept.indexOf("xml") != -1) {
				mapperType = 1;
				contentType = "application/xml";
			}
			data = dataMapper.writeAsBytes(object, mapperType);
			// The header is set before the body is written, because once the servlet response is
			// committed its headers can no longer change.
			response.setHeader("Content-Type", contentType);
		}
		response.getOutputStream().write(data);
	}
	
	/**
	 * Each handler method becomes one RequestInfo, holding its HTTP methods, path patterns, media
	 * types, declaring bean class and method.
	 */
	public static List<RequestInfo> getRequestInfos(RequestMappingHandlerMapping mapping, boolean includeEmptyMethod) {
		List<RequestInfo> infos = new ArrayList<>();
		Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
		for (Entry<RequestMappingInfo, HandlerMethod> entry : map.entrySet()) {
			RequestMappingInfo rmi = entry.getKey();
			// A mapping with no declared HTTP method matches every method; such entries are
			// dropped unless includeEmptyMethod is true.
			if (!includeEmptyMethod && rmi.getMethodsCondition().getMethods().isEmpty()) {
				continue;
			}
			HandlerMethod hm = entry.getValue();
			Handler handler = new Handler();
			handler.setBean(hm.getBeanType().getName());
			handler.setMethod(MethodInfo.of(hm.getMethod()));		
			ConsumesRequestCondition crc = rmi.getConsumesCondition();
			RequestInfo info = new RequestInfo();
			info.setBodyRequired(crc.isBodyRequired());
			info.setConsumableMediaTypes(crc.getConsumableMediaTypes());
			info.setDirectPaths(rmi.getDirectPaths());
			info.setHandler(handler);
			info.setMethods(rmi.getMethodsCondition().getMethods());
			info.setName(rmi.getName());
			info.setPatternValues(rmi.getPatternValues());
			info.setProducibleMediaTypes(rmi.getProducesCondition().getProducibleMediaTypes());
			Public anPublic = FrameworkHelper.getAnnotation(Public.class, hm);
			// The flag is true only when the annotation is present and its value() is true; a
			// missing annotation counts as false.
			info.setPublic(anPublic != null && anPublic.value());
			ApiExclude anExclude = FrameworkHelper.getAnnotation(ApiExclude.class, hm);
			info.setExclude(anExclude != null && anExclude.value());
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * Lookup by type throws when the context holds zero or several RequestMappingHandlerMapping
	 * beans. The method then falls back to lookup by name, using "requestMappingHandlerMapping"
	 * when beanName is null or blank. If the named lookup also fails, its exception propagates.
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
	 * A LinkedHashMap keeps the order in which the container lists parameter names, and each value
	 * list is a mutable copy.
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
	 * An absent parameter yields an empty list rather than null; otherwise each raw value is
	 * converted in order.
	 */
	public static <T> List<T> getParameterValues(Class<T> type, HttpServletRequest request, String name) {
		String[] values = request.getParameterValues(name);
		List<T> list = new ArrayList<>();
		if (values != null) {
			for (String value : values) {
				list.add(StringHelper.valueOf(type, value));
			}
		}
		return list;
	}
	
	public static <T> T getParameter(Class<T> type, HttpServletRequest request, String name, T defaultValue) {
		String value = request.getParameter(name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public static String getParameter(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getParameter(name);
		return value != null ? value : defaultValue;
	}
	
	/**
	 * For "Accept", the lookups are "Accept", then "accept", then "ACCEPT", and the first non-null
	 * value wins. A null name returns the default without touching the request.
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
		String value = getHeader(request, name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public static <T> T getHeader(Class<T> type, HttpServletRequest request, String name) {
		return getHeader(type, request, name, null);
	}
	
	/**
	 * The servlet API lets getHeaders return null when header access is not allowed. Each key is
	 * therefore null-checked before its values are collected. A null or empty result moves on to
	 * the next case variant, ending with an empty array.
	 */
	public static String[] getHeaders(HttpServletRequest request, String name) {
		if (name == null) {
			return new String[0];
		}
		String key = name;
		List<String> values = request.getHeaders(key) != null ? Collections.list(request.getHeaders(key)) : null;
		if (values != null && !values.isEmpty()) {
			return values.toArray(new String[0]);
		}
		key = name.toLowerCase();
		values = request.getHeaders(key) != null ? Collections.list(request.getHeaders(key)) : null;
		if (values != null && !values.isEmpty()) {
			return values.toArray(new String[0]);
		}
		key = name.toUpperCase();
		values = request.getHeaders(key) != null ? Collections.list(request.getHeaders(key)) : null;
		if (values != null && !values.isEmpty()) {
			return values.toArray(new String[0]);
		}
		return new String[0];
	}
	
	/**
	 * X-Forwarded-For may carry a chain such as "client, proxy1, proxy2", and only the first entry
	 * is kept, giving "client". If the header is blank, the container's remote address is used
	 * instead. It passes through the same split, which leaves a lone address unchanged.
	 */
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
	 * The whole body is read into memory, and the request input stream is left consumed.
	 */
	public static byte[] getBodyAsBytes(HttpServletRequest request) throws IOException {
		InputStream stream = request.getInputStream();
		return IOUtils.toByteArray(stream);
	}

	/**
	 * A request stored in RequestContext takes priority. Otherwise the request comes from Spring's
	 * thread-bound attributes, and the result is null when neither holds one. Those attributes are
	 * cast to ServletRequestAttributes.
	 */
	public static HttpServletRequest getRequest() {
		HttpServletRequest request = RequestContext
			.currentContext()
			.getAttribute(HttpServletRequest.class);
		if (request == null) {
			RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
			request = attributes != null ? ((ServletRequestAttributes) attributes).getRequest() : null;
		}
		return request;
	}

	/**
	 * The environment is set on the filter before it is wrapped. The filter runs only for the
	 * given URL patterns, and filters with a lower order value run earlier in the chain.
	 */
	public static <T extends GenericFilterBean> FilterRegistrationBean<T> createFilterBean(
			Environment environment, 
			T filter, 
			int order, 
			String... urlPatterns) {
		filter.setEnvironment(environment);
        FilterRegistrationBean<T> bean = new FilterRegistrationBean<>();
        bean.setFilter(filter);
        bean.addUrlPatterns(urlPatterns);
        bean.setOrder(order);
        return bean;
    }
	
	/**
	 * A null apiHeaderName is replaced with a default instance, which supplies the header names
	 * read below.
	 */
	public static ApiHeaderValue getApiHeaderValue(HttpServletRequest request, ApiHeaderName apiHeaderName) {
		final ApiHeaderName headerName = ObjectHelper.useOrDefault(apiHeaderName, ApiHeaderName::new);
		final String strTimestamp = WebMvcHelper.getHeader(request, headerName.getTimestamp(), "").trim();
		// The timestamp is parsed only when the header is non-blank. A value such as "abc" or "-5"
		// raises an error naming the header and the bad value.
		final Long reqTimestamp = ObjectHelper.callIf(!strTimestamp.isEmpty(), () -> {
			try {
				Long value = Long.parseLong(strTimestamp);
				if (value < 0) {
					// Throwing here sends a negative number through the same catch as an
					// unparsable one, so both give the same message.
					throw new Exception();
				}
				return value;
			} catch (Exception e) {
				throw ErrorHelper.exception("Invalid header '{}' value: {}", headerName.getTimestamp(), strTimestamp);
			}
		});
		final String hdrZoneOffset = WebMvcHelper.getHeader(request, headerName.getZoneOffset(), "").trim();
		// The zone offset is converted only when present. Any conversion failure becomes an error
		// naming the header and its raw text.
		final ZoneOffset zoneOffset = ObjectHelper.callIf(!hdrZoneOffset.isEmpty(), () -> {
			try {
				return TimeHelper.zoneOffsetOf(hdrZoneOffset);
			} catch (Exception e) {
				throw ErrorHelper.exception("Invalid header '{}' value: {}", headerName.getZoneOffset(), hdrZoneOffset);
			}
		});
		// The standard Authorization header wins, and the configured auth header is read only when
		// it is blank. The value is stored untrimmed.
		String auth = WebMvcHelper.getHeader(request, "Authorization", "");
		if (auth.trim().isEmpty()) {
			auth = WebMvcHelper.getHeader(request, headerName.getAuth(), "");
		}
		// The remaining headers are read with a null default, so absent ones stay null. The
		// header-name set used is attached so callers know which names were read.
		return new ApiHeaderValue()
			.setAppId(WebMvcHelper.getHeader(request, headerName.getAppId()))
			.setAuth(auth)
			.setData(WebMvcHelper.getHeader(request, headerName.getData()))
			.setFrom(WebMvcHelper.getHeader(request, headerName.getFrom()))
			.setSignature(WebMvcHelper.getHeader(request, headerName.getSignature()))
			.setTimestamp(reqTimestamp)
			.setToken(WebMvcHelper.getHeader(request, headerName.getToken()))
			.setType(WebMvcHelper.getHeader(request, headerName.getType()))
			.setZoneOffset(zoneOffset)
			.setApiHeaderName(headerName);
	}
	
}
