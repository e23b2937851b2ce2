package net.alsazo.springboot.util;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMessage;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.reactive.result.condition.ConsumesRequestCondition;
import org.springframework.web.reactive.result.condition.PatternsRequestCondition;
import org.springframework.web.reactive.result.method.RequestMappingInfo;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.pattern.PathPattern;

import reactor.core.publisher.Mono;

/**
 * <b>WebFluxUtil</b> adalah kelas utility untuk webflux.
 * 
 */
public final class WebFluxUtil {

	/*
	 * Shares per-request values through message headers whose names
	 * are random digests generated at class load.
	 */
	public static final class Share {

		private Share() {}

		/**
		 * SHARE_ALGORITHM is a compile-time constant, so its use here does not depend on the outer
		 * class's initialization order. Each header name is a digest of the nanoTime at class
		 * load, so the names change with every JVM start.
		 */
		private static final String START     = FrameworkHelper.digest(SHARE_ALGORITHM, System.nanoTime() + "");
		private static final String REACTIVE  = FrameworkHelper.digest(SHARE_ALGORITHM, System.nanoTime() + "");
		private static final String LANGUAGE  = FrameworkHelper.digest(SHARE_ALGORITHM, System.nanoTime() + "");
		
		/**
		 * The first value written wins. Later calls leave an existing header unchanged, and the
		 * same holds for the other setters.
		 */
		public static void setStart(HttpMessage message, Long startTime) {
			HttpHeaders headers = message.getHeaders();
			if (!headers.containsKey(START)) {
				headers.set(START, startTime + "");
			}
		}

		public static void setReactive(HttpMessage message, boolean isReactive) {
			HttpHeaders headers = message.getHeaders();
			if (!headers.containsKey(REACTIVE)) {
				headers.set(REACTIVE, isReactive + "");
			}
		}
		
		public static void setLanguage(HttpMessage message, String language) {
			HttpHeaders headers = message.getHeaders();
			if (!headers.containsKey(LANGUAGE)) {
				headers.set(LANGUAGE, language);
			}
		}
		
		/**
		 * Copies the request's Accept-Language onto the response, using an empty string when the
		 * request has none.
		 */
		public static void setLanguage(ServerWebExchange exchange) {
			String language = getHeader(exchange.getRequest(), "Accept-Language", "");
			setLanguage(exchange.getResponse(), language);
		}

		/**
		 * Removes the internal share headers. sendToClient calls this before writing, so these
		 * headers never reach the client from that path.
		 */
		public static void clear(HttpMessage message) {
			HttpHeaders headers = message.getHeaders();
			headers.remove(START);
			headers.remove(REACTIVE);
			headers.remove(LANGUAGE);
		}

		public static Long getStart(HttpMessage message) {
			return getHeader(Long.class, message, START);
		}

		/**
		 * Returns false when the header is absent.
		 */
		public static boolean isReactive(HttpMessage message) {
			return getHeader(boolean.class, message, REACTIVE, false);
		}
		
		public static String getLanguage(HttpMessage message) {
			return getHeader(message, LANGUAGE);
		}
	}
	
	private static final String SHARE_ALGORITHM = "sha256";
	
	private WebFluxUtil() {}
	
	/**
	 * Mengirim data ke client.
	 * 
	 * @param dataMapper DataMapper
	 * @param exchange ServerWebExchange
	 * @param object Object
	 * @return Void
	 */
	public static Mono<Void> sendToClient(DataMapper dataMapper, ServerWebExchange exchange, Object object) {
		ServerHttpRequest request  = exchange.getRequest();
		ServerHttpResponse response = exchange.getResponse();
		byte[] data = null;
		// Raw byte arrays are written unchanged, with no Content-Type set and no Result timing.
		if (object instanceof byte[]) {
			data = (byte[])object;
		} else {
			if (object instanceof Result) {
				// The start value must come from System.nanoTime, not epoch millis. For example, a
				// start of 1000000 and a current time of 6000000 give 5000000 ns, which is 5 ms.
				Long start = Share.getStart(exchange.getResponse());
				if (start != null) {
					((Result)object).setTime(String.valueOf(System.nanoTime() - start));
				}
			}
			String accept = getHeader(request, "Accept", "");
			int type = DataMapper.JSON;
			String contentType = "application/json";
			// This is a case-sensitive substring match, so any Accept value containing "xml"
			// selects XML; everything else gets JSON.
			if (accept.indexOf("xml") != -1) {
				type = DataMapper.XML;
				contentType = "application/xml";
			}
			data = dataMapper.writeAsBytes(object, type);
			response.getHeaders().set(HttpHeaders.CONTENT_TYPE, contentType);
		}
		DataBuffer buffer = response.bufferFactory().wrap(data);
		Share.clear(exchange.getResponse());
		// The single buffer is wrapped in a single-element publisher, so it is flushed right after
		// it is written.
		return response.writeAndFlushWith(Mono.just(Mono.just(buffer)));
	}
	
	/**
	 * Mendapatkan informasi request.
	 * 
	 * @param mapping RequestMappingHandlerMapping
	 * @param includeEmptyMethod Flag untuk include request dengan method kosong
	 * @return Informasi request
	 */
	public static List<RequestInfo> getRequestInfos(RequestMappingHandlerMapping mapping, boolean includeEmptyMethod) {
		List<RequestInfo> infos = new ArrayList<RequestInfo>();
		Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : map.entrySet()) {
			RequestMappingInfo rmi = entry.getKey();
			// A mapping without a method condition matches every HTTP method. It is skipped unless
			// includeEmptyMethod is set.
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
			 info.setHandler(handler);
			 info.setMethods(new StringSet(rmi.getMethodsCondition().getMethods().stream().map(Enum::name).toList()));
			 info.setName(rmi.getName());
			 
			 info.setPatternValues(new StringSet());
			 PatternsRequestCondition prc = rmi.getPatternsCondition(); 		
			 for (PathPattern pp : prc.getPatterns()) {
				 info.getPatternValues().add(pp.getPatternString());
			 }
			 
			 info.setProducibleMediaTypes(new StringSet(rmi.getProducesCondition().getProducibleMediaTypes().stream().map(Object::toString).toList()));
			 
			 Public anPublic = FrameworkHelper.getAnnotation(Public.class, hm);
			 // This is true only when the annotation is present and its value is true. The same
			 // rule applies to the exclude flag.
			 info.setIsPublic(anPublic != null && anPublic.value());
			 
			 ApiExclude anExclude = FrameworkHelper.getAnnotation(ApiExclude.class, hm);
			 info.setIsExclude(anExclude != null && anExclude.value());
			 
			 infos.add(info);
		}
		return infos;
	}
	
	/**
	 * Mendapatkan informasi request.
	 * 
	 * @param applicationContext ApplicationContext
	 * @param includeEmptyMethod Flag untuk include request dengan method kosong
	 * @return Informasi request
	 */
	public static List<RequestInfo> getRequestInfos(ApplicationContext applicationContext, boolean includeEmptyMethod) {
		// Spring's getBean by type throws when there is no matching bean or more than one.
		RequestMappingHandlerMapping mapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		return getRequestInfos(mapping, includeEmptyMethod);
	}
	
	/**
	 * Mendapatkan parameter request.
	 * 
	 * @param request ServerHttpRequest
	 * @return Informasi parameter
	 */
	public static Map<String, List<String>> getRequestParameters(ServerHttpRequest request) {
		MultiValueMap<String, String> mvm = request.getQueryParams();
		return new LinkedHashMap<String, List<String>>(mvm);
	}
	
	/**
	 * Mendapatkan header bernilai <i>String</i>.
	 * 
	 * @param message 	HttpMessage (ServerHttpRequest atau ServerHttpResponse)
	 * @param name 		Nama header
	 * @param defaultValue Nilai <i>default</i> jika tidak ditemukan
	 * 
	 * @return Header bernilai <i>String</i>
	 */
	public static String getHeader(HttpMessage message, String name, String defaultValue) {
		// Tries the exact, lower-case and upper-case names in that order. Only the first value is
		// returned, and the default applies only when all three lookups miss.
		HttpHeaders headers = message.getHeaders();
		String value = headers.getFirst(name);
		if (value == null) {
			value = headers.getFirst(name.toLowerCase());
			if (value == null) {
				value = headers.getFirst(name.toUpperCase());
			}
		}
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Mendapatkan header bernilai <i>String</i>.
	 * 
	 * @param message HttpMessage (ServerHttpRequest atau ServerHttpResponse)
	 * @param name Nama header
	 * 
	 * @return Header berupa <i>String</i>
	 */
	public static String getHeader(HttpMessage message, String name) {
		return getHeader(message, name, null);
	}
	
	/**
	 * Mendapatkan header.
	 * 
	 * @param <T> 		Tipe data dari nilai yang akan didapatkan
	 * @param type 		Kelas dari tipe data yang akan didapatkan
	 * @param message 	HttpMessage (ServerHttpRequest atau ServerHttpResponse)
	 * @param name 		Nama header
	 * 
	 * @param defaultValue Nilai <i>default</i> jika tidak ditemukan
	 * 
	 * @return Header
	 */
	public static <T> T getHeader(Class<T> type, HttpMessage message, String name, T defaultValue) {
		String value = getHeader(message, name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	/**
	 * Mendapatkan header.
	 * 
	 * @param <T> 		Tipe data dari nilai yang akan didapatkan
	 * @param type 		Kelas dari tipe data yang akan didapatkan
	 * @param message 	HttpMessage (ServerHttpRequest atau ServerHttpResponse)
	 * @param name 		Nama header
	 * 
	 * @return Header
	 */
	public static <T> T getHeader(Class<T> type, HttpMessage message, String name) {
		return getHeader(type, message, name, null);
	}
	
	/**
	 * Mendapatkan header.
	 * 
	 * @param message HttpMessage (ServerHttpRequest atau ServerHttpResponse)
	 * @param name Nama header
	 * 
	 * @return Header berupa array <i>String</i>
	 */
	public static String[] getHeaders(HttpMessage message, String name) {
		HttpHeaders headers = message.getHeaders();
		List<String> values = headers.get(name);
		if (values == null) {
			values = headers.get(name.toLowerCase());
			if (values == null) {
				values = headers.get(name.toUpperCase());
			}
		}
		// Returns null, not an empty array, when the header is absent under all three spellings.
		return values != null ? values.toArray(new String[0]) : null;
	}
	
	/**
	 * Mendapatkan host.
	 * 
	 * @param request ServerHttpRequest
	 * @return Host
	 */
	public static String getRemoteHost(ServerHttpRequest request) {
		String host = getHeader(request, "X-Forwarded-For", "").trim();
		if (host.isEmpty()) {
			InetSocketAddress address = request.getRemoteAddress();
			host = address != null ? address.getAddress().getHostAddress() : "";
		}
		host = host.split("\\,")[0].trim();
		return host;
	}
	
	/**
	 * Mendapatkan <i>user-agent</i> client.
	 * 
	 * @param request ServerHttpRequest
	 * @return <i>User-Agent</i>
	 */
	public static String getUserAgent(ServerHttpRequest request) {
		return getHeader(request, "User-Agent", "");
	}
	
	/**
	 * Blocks the calling thread until the Mono completes. An empty Mono yields null, and failures
	 * are rethrown through ErrorHelper.exception.
	 */
	public static <T> T getContent(Mono<T> mono) {
		try {
			return mono.toFuture().get();
		} catch (Exception ex) {
			throw ErrorHelper.exception(ex);
		}
	}
	
	/**
	 * Consumes every readable byte and then releases the buffer, so the caller must not touch or
	 * release it again.
	 */
	public static byte[] getDataBufferAsBytes(DataBuffer dataBuffer) {
        byte[] bytes = new byte[dataBuffer.readableByteCount()];
        dataBuffer.read(bytes);
        DataBufferUtils.release(dataBuffer);
        return bytes;
    }
	
}
