/*
 * Static helpers for Spring MVC servlet code. They write a serialized response chosen by the
 * Accept header, list the registered request mappings as RequestInfo records, and read parameters,
 * headers, client address, user agent and raw body from an HttpServletRequest. The header readers
 * build on one another, so the typed and defaulted variants share the exact, lower-case and
 * upper-case name lookup. getRequest finds the current request through RequestContext first and
 * Spring's thread-bound RequestContextHolder second.
 */
package net.alsazo.springboot.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.StringSet;

import org.apache.commons.io.IOUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.condition.ConsumesRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public final class WebMvcUtil {
	
	private WebMvcUtil() {
	}
	
	/**
	 * A byte array is written unchanged and gets no Content-Type. Any other object is serialized:
	 * an Accept value containing "xml" anywhere (for example "text/xml;q=0.9") selects XML, and a
	 * missing or other header falls back to JSON. The header is set before the body is written,
	 * because headers cannot change once the output is committed.
	 */
	public static void sendToClient(DataMapper dataMapper, HttpServletRequest request, HttpServletResponse response, Object object) throws Exception {
		byte[] data = null;
		if (object instanceof byte[]) {
			data = (byte[])object;
		} else {
			String accept = getHeader(request, "Accept", "");
			int mapperType = DataMapper.JSON;
			String contentType = "application/json";
			if (accept.indexOf("xml") != -1) {
				mapperType = DataMapper.XML;
				contentType = "application/xml";
			}
			data = dataMapper.writeAsBytes(object, mapperType);
			response.setHeader("Content-Type", contentType);
		}
		response.getOutputStream().write(data);
	}
	
	/**
	 * Builds one RequestInfo per mapping entry, in the map's iteration order. When
	 * includeEmptyMethod is false, mappings that declare no HTTP method condition, and so match
	 * any method, are skipped.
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
			RequestInfo.Handler handler = new RequestInfo.Handler();
			handler.setBean(hm.getBeanType().getName());
			handler.setMethod(MethodInfo.of(hm.getMethod()));
			ConsumesRequestCondition crc = rmi.getConsumesCondition();
			RequestInfo info = new RequestInfo();
			info.setBodyRequired(crc.isBodyRequired());
			info.setConsumableMediaTypes(new StringSet(crc.getConsumableMediaTypes().stream().map(Object::toString).toList()));
			info.setDirectPaths(new StringSet(rmi.getDirectPaths()));
			info.setHandler(handler);
			info.setMethods(new StringSet(rmi.getMethodsCondition().getMethods().stream().map(Enum::name).toList()));
			info.setName(rmi.getName());
			info.setPatternValues(new StringSet(rmi.getPatternValues()));
			info.setProducibleMediaTypes(new StringSet(rmi.getProducesCondition().getProducibleMediaTypes().stream().map(Object::toString).toList()));
			Public anPublic = FrameworkHelper.getAnnotation(Public.class, hm);
			// The flag is true only when the annotation is present and its value() is true. The
			// ApiExclude flag below follows the same rule.
			info.setIsPublic(anPublic != null && anPublic.value());
			ApiExclude anExclude = FrameworkHelper.getAnnotation(ApiExclude.class, hm);
			info.setIsExclude(anExclude != null && anExclude.value());
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * getBean throws if the context has no unique RequestMappingHandlerMapping bean.
	 */
	public static List<RequestInfo> getRequestInfos(ApplicationContext applicationContext, boolean includeEmptyMethod) {
		RequestMappingHandlerMapping mapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
    	return getRequestInfos(mapping, includeEmptyMethod);
	}
	
	public static Map<String, List<String>> getRequestParameters(HttpServletRequest request) {
		// A LinkedHashMap keeps the order from getParameterNames. Each value array is copied into
		// an ArrayList, so callers can resize the lists, which Arrays.asList alone would not
		// allow.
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
	 * Tries the name as given, then lower-case, then upper-case. The default is returned only when
	 * all three lookups give null.
	 */
	public static String getHeader(HttpServletRequest request, String name, String defaultValue) {
		String value = request.getHeader(name);
		if (value == null) {
			value = request.getHeader(name.toLowerCase());
			if (value == null) {
				value = request.getHeader(name.toUpperCase());
			}
		}
		return value != null ? value : defaultValue;
	}
	
	public static String getHeader(HttpServletRequest request, String name) {
		return getHeader(request, name, null);
	}
	
	/**
	 * An absent header reaches StringHelper.valueOf as null together with the caller's default.
	 */
	public static <T> T getHeader(Class<T> type, HttpServletRequest request, String name, T defaultValue) {
		String value = getHeader(request, name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public static <T> T getHeader(Class<T> type, HttpServletRequest request, String name) {
		return getHeader(type, request, name, null);
	}
	
	/**
	 * A non-null empty enumeration stops the fallback and yields an empty array. null is returned
	 * only when every lookup returns null.
	 */
	public static String[] getHeaders(HttpServletRequest request, String name) {
		Enumeration<String> values = request.getHeaders(name);
		if (values == null) {
			values = request.getHeaders(name.toLowerCase());
			if (values == null) {
				values = request.getHeaders(name.toUpperCase());
			}
		}
		return values != null ? Collections.list(values).toArray(new String[0]) : null;
	}
	
	public static String getRemoteHost(HttpServletRequest request) {
		// X-Forwarded-For wins over the socket address. A blank value counts as missing.
		String host = getHeader(request, "X-Forwarded-For", "").trim();
		if (host.isEmpty()) {
			host = request.getRemoteAddr();
		}
		// Keeps only the first comma-separated entry, so "client, proxy1" becomes "client".
		host = host.split("\\,")[0].trim();
		return host;
	}
	
	public static String getUserAgent(HttpServletRequest request) {
		return getHeader(request, "User-Agent", "");
	}
	
	/**
	 * Reads the whole body into memory and consumes the stream, so a later read sees only what
	 * remains.
	 */
	public static byte[] getBodyAsBytes(HttpServletRequest request) throws IOException {
		InputStream stream = request.getInputStream();
		return IOUtils.toByteArray(stream);
	}
	
	/**
	 * The cast assumes the Spring attributes are servlet-based. Outside any request thread both
	 * sources are empty and null is returned.
	 */
	public static HttpServletRequest getRequest() {
		HttpServletRequest request = RequestContext.currentContext().getRequest();
		if (request == null) {
			RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
			request = attributes != null ? ((ServletRequestAttributes)attributes).getRequest() : null;
		}
		return request;
	}
	
}
