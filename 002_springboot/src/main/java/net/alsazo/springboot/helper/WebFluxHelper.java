package net.alsazo.springboot.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.api.ApiHeaderName;
import net.alsazo.springboot.api.ApiHeaderValue;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.reactivestreams.Publisher;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMessage;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.reactive.result.condition.ConsumesRequestCondition;
import org.springframework.web.reactive.result.method.RequestMappingInfo;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.util.pattern.PathPattern;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Helper terkait Spring WebFlux
 * 
 */
public final class WebFluxHelper {

	private WebFluxHelper() {}
	
	/**
	 * Pembagian data yang dapat digunakan di service, semua satu request (sesi)
	 *
	 */
	public static final class Share {
		
		private Share() {}
		
		/**
		 * Keys are random UUIDs made once per class load, so they never clash with real header
		 * names. They change on every restart, so stored values only make sense inside one running
		 * process.
		 */
		private static final String
			START_TIME	= UUID.randomUUID().toString(),
			START_UNIT	= UUID.randomUUID().toString(),
			WRITABLE	= UUID.randomUUID().toString(),
			LANGUAGE	= UUID.randomUUID().toString(),
			PATH		= UUID.randomUUID().toString();
		
		/**
		 * Menyimpan waktu mulai sesi di header response, jika belum ada.
		 * @param exchange ServerWebExchange
		 * @param timeUnit Satuan waktu, jika null akan NANOSECONDS
		 */
		public static void setStartTime(final ServerWebExchange exchange, final TimeUnit timeUnit) {
			// Only the reporting unit comes from the caller. The stored value is always
			// System.nanoTime(), which can only be compared with nanoTime from the same JVM.
			TimeUnit u = ObjectHelper.useOrDefault(timeUnit, TimeUnit.NANOSECONDS);
			HttpHeaders headers = exchange.getResponse().getHeaders();
			// First call wins: later calls never move the start time or change its unit.
			if (!headers.containsKey(START_TIME)) {
				headers.set(START_TIME, System.nanoTime() + "");
				headers.set(START_UNIT, u.name());
			}
		}
		
		/**
		 * Menandai bahwa response exchange boleh ditulis, jika belum ditandai.
		 * @param exchange ServerWebExchange
		 */
		public static void setWritable(final ServerWebExchange exchange) {
			HttpHeaders headers = exchange.getResponse().getHeaders();
			if (!headers.containsKey(WRITABLE)) {
				headers.set(WRITABLE, "true");
			}
		}
		
		/**
		 * Menyimpan bahasa dari header Accept-Language request, jika belum ada.
		 * @param exchange ServerWebExchange
		 */
		public static void setLanguage(final ServerWebExchange exchange) {
			// The language is stored as "" when the request has no Accept-Language. Once set,
			// getLanguage returns "" rather than null.
			String language = getHeader(exchange.getRequest(), "Accept-Language", "");
			HttpHeaders headers = exchange.getResponse().getHeaders();
			if (!headers.containsKey(LANGUAGE)) {
				headers.set(LANGUAGE, language);
			}
		}
		
		/**
		 * Menyimpan path request, jika belum ada.
		 * @param exchange ServerWebExchange
		 */
		public static void setPath(final ServerWebExchange exchange) {
			// The path within the application, without any context path.
			String path = exchange.getRequest().getPath().pathWithinApplication().value();
			HttpHeaders headers = exchange.getResponse().getHeaders();
			if (!headers.containsKey(PATH)) {
				headers.set(PATH, path);
			}
		}
		
		/**
		 * Removes every shared key. Afterwards the getters return null, and isWritable returns
		 * false.
		 */
		public static void clear(final HttpMessage message) {
			HttpHeaders headers = message.getHeaders();
			headers.remove(START_TIME);
			headers.remove(START_UNIT);
			headers.remove(WRITABLE);
			headers.remove(LANGUAGE);
			headers.remove(PATH);
		}
		
		public static TimeValue getStartTime(final HttpMessage message) {
			Long startTime = getHeader(Long.class, message, START_TIME);
			TimeUnit startUnit;
			boolean cek;
			try {				
				// A missing unit header gives TimeUnit.valueOf(null), which throws. That and any
				// unknown unit name end up as null here.
				startUnit = TimeUnit.valueOf(getHeader(message, START_UNIT));
				cek = startTime != null && startUnit != null;
			} catch (Exception e) {
				return null;
			}
			return ObjectHelper.callIf(cek, () -> TimeValue.of(startUnit, startTime));
		}
		
		public static boolean isWritable(final HttpMessage message) {
			// Absent or unparsable header counts as not writable.
			return getHeader(boolean.class, message, WRITABLE, false);
		}
		
		public static String getLanguage(final HttpMessage message) {
			return getHeader(message, LANGUAGE);
		}
		
		public static String getPath(final HttpMessage message) {
			return getHeader(message, PATH);
		}
		
		/**
		 * Lama waktu sejak waktu mulai sesi, dalam satuan waktu mulai.
		 * @param message HttpMessage
		 * @return Lama waktu, atau null jika waktu mulai tidak ada
		 */
		public static String getResultTime(final HttpMessage message) {
			TimeValue startTime = getStartTime(message);
			if (startTime != null) {
				// The difference is always in nanoseconds because the start was taken from
				// nanoTime. It is then converted to the stored unit, e.g. 1,500,000 ns in
				// MILLISECONDS gives 1.5.
				long diff = System.nanoTime() - startTime.getValue();
				BigDecimal time = TimeValue.convert(BigDecimal.valueOf(diff), TimeUnit.NANOSECONDS, startTime.getUnit());
				// toPlainString avoids exponent form after stripTrailingZeros. For example, 1000
				// ms prints "1000", not "1E+3", and 1.5 prints "1.5", not "1.5000000000000000".
				return time.setScale(16, RoundingMode.HALF_DOWN).stripTrailingZeros().toPlainString();
			}
			return null;
		}

	}
		
	/**
	 * Mengirim response
	 * @param exchange ServerWebExchange
	 * @param dataMapper DataMapper, bisa null
	 * @param isToResult Apakah value akan dibungkus kelas Result
	 * @param value Value
	 */
	public static void sendResponse(
		final ServerWebExchange exchange, 
		final DataMapper dataMapper,
		final boolean isToResult,
		final Object value
	) {
		// Unlike Share.setWritable, this overwrites any existing mark. subscribe() starts the
		// write here, and the caller gets no completion or error signal.
		exchange.getResponse().getHeaders().set(Share.WRITABLE, "true");
		createResponse(value, exchange, dataMapper, isToResult).subscribe();
	}
	
	/**
	 * Mengirim response dari sebuah Object
	 * @param exchange ServerWebExchange
	 * @param dataMapper DataMapper, bisa null
	 * @param value Object
	 */
	public static void sendResponse(final ServerWebExchange exchange, final DataMapper dataMapper, final Object value) {
		sendResponse(exchange, dataMapper, true, value);
	}
	
	/**
	 * Mengirim response dari sebuah Object
	 * @param exchange ServerWebExchange
	 * @param value Object
	 */
	public static void sendResponse(final ServerWebExchange exchange, final Object value) {
		sendResponse(exchange, null, true, value);
	}
	
	/**
	 * Create response body
	 * @param value Value
	 * @param exchange ServerWebExchange
	 * @param dataMapper DataMapper, bisa null
	 * @param isToResult Apakah value akan dibungkus kelas Result
	 * @return Hasil penulisan response body
	 */
	@SuppressWarnings("unchecked")
	public static Mono<Void> createResponse(
		final Object value, 
		final ServerWebExchange exchange, 
		final DataMapper dataMapper,
		final boolean isToResult
	) {
		final ServerHttpRequest request = exchange.getRequest();
		final ServerHttpResponse response = exchange.getResponse();
		// The Accept header only decides XML versus JSON in createBody. An absent header means
		// JSON.
		String mediaType = getHeader(request, HttpHeaders.ACCEPT, "");
		Publisher<?> body = createResponse(value, response, dataMapper, isToResult, mediaType);
		// Every body built below emits DataBuffers, which makes this unchecked cast hold.
		return response.writeWith((Publisher<? extends DataBuffer>) body);
	}
	
	public static Publisher<?> createResponse(
			final Object value, 
			final ReactiveHttpOutputMessage output,
			final DataMapper dataMapper,
			final boolean isToResult,
			final String mediaType
	) {
		Publisher<?> body = null;
		if (ObjectHelper.isInstance(Publisher.class, value)) {
			body = createResponseForPublisher((Publisher<?>) value, output, dataMapper, isToResult, mediaType);
		}
		else if (ObjectHelper.isInstance(ResponseEntity.class, value)) {
			body = createResponseForResponseEntity((ResponseEntity<?>) value, output, dataMapper, isToResult, mediaType);
		}
		else {
			body = createResponseForObject(value, output, dataMapper, isToResult, mediaType);
		}
		// A null body, from a Publisher that is neither Mono nor Flux, becomes an error Mono
		// instead of a null return.
		return ObjectHelper.useOrDefault(body, () -> Mono.error(
			ErrorHelper.exception(() -> "Failed to create response body")
		));
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Publisher<?> createResponseForPublisher(
		final Publisher<?> value, 
		final ReactiveHttpOutputMessage output,
		final DataMapper dataMapper,
		final boolean isToResult,
		final String mediaType
	) {
		Publisher<?> body = null;
		// Each emitted element is serialized on its own. A Flux of n items therefore writes n
		// separate bodies (n Results when wrapping) back to back.
		if (ObjectHelper.isInstance(Mono.class, value)) {
			body = Mono.from((Mono) value)
			.flatMap(t -> createResponseForObject(t, output, dataMapper, isToResult, mediaType));
		}
		else if (ObjectHelper.isInstance(Flux.class, value)) {
			body = Flux.from((Flux<?>) value)
			.flatMap(t -> createResponseForObject(t, output, dataMapper, isToResult, mediaType));
		}
		return body;
	}
	
	@SuppressWarnings("unchecked")
	private static Publisher<?> createResponseForResponseEntity(
		final ResponseEntity<?> responseEntity, 
		final ReactiveHttpOutputMessage output,
		final DataMapper dataMapper,
		final boolean isToResult,
		final String mediaType
	) {
		// Status and headers are copied only for a server response. Other outputs get just the
		// body. put replaces any existing values under the same header name.
		if (ObjectHelper.isInstance(ServerHttpResponse.class, output)) {
			ServerHttpResponse response = (ServerHttpResponse) output;
			response.setStatusCode(responseEntity.getStatusCode());			
			HttpHeaders httpHeaders = responseEntity.getHeaders();
	        for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {
	        	response.getHeaders().put(entry.getKey(), entry.getValue());
	        }
		}
		Object object = responseEntity.getBody();
		return ObjectHelper.callOrElse(
			ObjectHelper.isInstance(Publisher.class, object), 
			() -> createResponseForPublisher(
				(Publisher<Object>) object, output, dataMapper, isToResult, mediaType), 
			() -> createResponseForObject(object, output, dataMapper, isToResult, mediaType)
		);
	}
	
	private static Publisher<?> createResponseForObject(
		final Object value, 
		final ReactiveHttpOutputMessage output,
		final DataMapper dataMapper,
		final boolean isToResult,
		final String mediaType
	) {
		// Errors are turned into an error result first. With isToResult, that object is wrapped
		// again only if it is not already a Result.
		Object object = ObjectHelper.callOrElse(
			ObjectHelper.isInstance(Throwable.class, value), 
			() -> FrameworkHelper.getErrorAsResult((Throwable) value), 
			() -> value
		);
		
		// Without isToResult, byte arrays go out untouched and everything else is serialized as
		// is.
		byte[] body = ObjectHelper.callOrElse(
			isToResult,
			() -> {
				Result result = ObjectHelper.callOrElse(
					ObjectHelper.isInstance(Result.class, object), 
					() -> (Result) object, 
					() -> Result.success(object)
				);
				return createBody(output, dataMapper, mediaType, result);
			},
			() -> ObjectHelper.callOrElse(
				ObjectHelper.isInstance(byte[].class, object),
				() -> (byte[]) object,
				() -> createBody(output, dataMapper, mediaType, object)
			)
		);
		return Mono.just(output.bufferFactory().wrap(body));
	}
	
	private static byte[] createBody(
		final ReactiveHttpOutputMessage output,
		final DataMapper dataMapper, 
		final String mediaType,
		final Object object
	) {
		return ObjectHelper.callOrElse(
				
			ObjectHelper.isInstance(String.class, object), 
			() -> {
				ObjectHelper.skip();
				// Strings are written with the platform default charset, and no Content-Type is
				// set. With isToResult this branch is never reached, because the object is then a
				// Result.
				return ((String) object).getBytes();
			},
			
			() -> {
				// Any Accept value containing "xml" in any case, e.g. "application/xml" or
				// "text/xml", selects XML; everything else gets JSON. mapperType 0 goes with JSON
				// and 1 with XML.
				boolean isXml = mediaType != null && mediaType.toLowerCase().indexOf("xml") != -1;
				String contentType = MediaType.APPLICATION_JSON_VALUE;
				int mapperType = 0;
				if (isXml) {
					contentType = MediaType.APPLICATION_XML_VALUE;
					mapperType = 1;
				}
				if (ObjectHelper.isInstance(Result.class, object)) {
					// Elapsed time is stamped at serialization. It is null when no start time was
					// shared.
					String time = Share.getResultTime(output);
					((Result) object).setTime(time);
				}
				// Until the response is committed, overwrites any Content-Type already on the
				// output, including one copied from a ResponseEntity.
				if (!output.isCommitted()) {
					output.getHeaders().set(HttpHeaders.CONTENT_TYPE, contentType);
				}
				DataMapper mapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
				return mapper.writeAsBytes(object, mapperType);
			}
		);
	}
	
	/**
	 * Ambil request informations
	 * @param mapping RequestMappingHandlerMapping
	 * @param includeEmptyMethod Apakah dengan value kosong
	 * @return RequestInfo
	 */
	public static List<RequestInfo> getRequestInfos(
		final RequestMappingHandlerMapping mapping,
		final boolean includeEmptyMethod
	) {
		List<RequestInfo> infos = new ArrayList<>();
		Map<RequestMappingInfo, HandlerMethod> map = mapping.getHandlerMethods();
		for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : map.entrySet()) {
			RequestMappingInfo rmi = entry.getKey();
			// A mapping with no method condition matches every HTTP method. It is listed only when
			// includeEmptyMethod is true.
			if (!includeEmptyMethod && rmi.getMethodsCondition().getMethods().isEmpty()) {
				continue;
			}			
			HandlerMethod hm = entry.getValue();
			
			Public anPublic = FrameworkHelper.getAnnotation(Public.class, hm);
			ApiExclude anExclude = FrameworkHelper.getAnnotation(ApiExclude.class, hm);
			
			RequestInfo.Handler handler = new RequestInfo.Handler()
					.setBean(hm.getBeanType().getName())
					.setMethod(MethodInfo.of(hm.getMethod()));
			
			ConsumesRequestCondition crc = rmi.getConsumesCondition();
	        
	        // Public and exclude flags are true only when the annotation is present and its value
	        // is true.
	        RequestInfo info = new RequestInfo()
	        		.setBodyRequired(crc.isBodyRequired())
	        		.setConsumableMediaTypes(new StringSet())
	        		.setDirectPaths(new StringSet(rmi.getDirectPaths()))
	        		.setHandler(handler)
	        		.setIsExclude(anExclude != null && anExclude.value())
	        		.setIsPublic(anPublic != null && anPublic.value())
	        		.setMethods(new StringSet())
	        		.setName(rmi.getName())
	        		.setPatternValues(new StringSet())
	        		.setProducibleMediaTypes(new StringSet());
	        
	        for (MediaType mediaType : crc.getConsumableMediaTypes()) {
	        	info.getConsumableMediaTypes().add(mediaType.toString());
	        }
	        
	        for (RequestMethod method : rmi.getMethodsCondition().getMethods()) {
	        	info.getMethods().add(method.name());
	        }
	        
	        for (PathPattern pp : rmi.getPatternsCondition().getPatterns()) {
	        	info.getPatternValues().add(pp.getPatternString());
	        }
	        
	        for (MediaType mediaType : rmi.getProducesCondition().getProducibleMediaTypes()) {
	        	info.getProducibleMediaTypes().add(mediaType.toString());
	        }
	        
	        // Each info and the returned list are unmodifiable.
	        infos.add(RequestInfo.unmodifiable(info));
		}
		return Collections.unmodifiableList(infos);
	}
	
	/**
	 * Ambil request informations
	 * @param applicationContext ApplicationContext
	 * @param beanName Nama bean, dipakai jika bean tidak ditemukan berdasarkan tipe; jika kosong akan "requestMappingHandlerMapping"
	 * @param includeEmptyMethod Apakah dengan value kosong
	 * @return RequestInfo
	 */
	public static List<RequestInfo> getRequestInfos(
		final ApplicationContext applicationContext,
		final String beanName,
		final boolean includeEmptyMethod
	) {
		RequestMappingHandlerMapping mapping;
		try {
			// Lookup by type is tried first. If it throws, e.g. with no bean or several, the
			// lookup falls back to the name. An exception from the name lookup propagates.
			mapping = applicationContext.getBean(RequestMappingHandlerMapping.class);
		} catch (Exception e) {
			String nameBean = beanName != null? beanName.trim() : "";
			if (nameBean.isEmpty()) {
				nameBean = "requestMappingHandlerMapping";
			}
			mapping = (RequestMappingHandlerMapping) applicationContext.getBean(nameBean);
		}
		return getRequestInfos(mapping, includeEmptyMethod);
	}
	
	/**
	 * Ambil map parameters dari query string
	 * @param request ServerHttpRequest
	 * @return Map (parameter / nilai)
	 */
	public static Map<String, List<String>> getRequestParameters(final ServerHttpRequest request) {
		MultiValueMap<String, String> mvm = request.getQueryParams();
		// The map is a fresh copy, but its value lists are the same objects held by the request.
		return new LinkedHashMap<String, List<String>>(mvm);
	}

	/**
	 * Ambil nilai sebuah header
	 * @param message HttpMessage
	 * @param name Nama header
	 * @param defaultValue Nilai default jika header tidak ada. Bisa null
	 * @return Nilai header
	 */
	public static String getHeader(final HttpMessage message, final String name, final String defaultValue) {
		// Besides the exact name, only the all-lower and all-upper forms are tried, in that order.
		// The first non-null value wins.
		if (name == null) {
			return defaultValue;
		}
		HttpHeaders headers = message.getHeaders();
		String value = headers.getFirst(name);
		if (value != null) {
			return value;
		}
		value = headers.getFirst(name.toLowerCase());
		if (value != null) {
			return value;
		}
		value = headers.getFirst(name.toUpperCase());
		if (value != null) {
			return value;
		}
		return defaultValue;
	}
	
	/**
	 * Ambil nilai sebuah header
	 * @param message HttpMessage
	 * @param name Nama header
	 * @return Nilai header, bisa null
	 */
	public static String getHeader(
		final HttpMessage message,
		final String name
	) {
		return getHeader(message, name, null);
	}
	
	/**
	 * Ambil nilai sebuah header dan konversi ke kelas yang ditentukan
	 * @param type Class target
	 * @param message HttpMessage
	 * @param name Nama header
	 * @param defaultValue Nilai default jika header tidak ada. Bisa null
	 * @return Nilai header, bisa null
	 */
	public static <T> T getHeader(
		final Class<T> type, 
		final HttpMessage message, 
		final String name, 
		final T defaultValue
	) {
		String value = getHeader(message, name);
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	/**
	 * Ambil nilai sebuah header dan konversi ke kelas yang ditentukan
	 * @param type Class target
	 * @param message HttpMessage
	 * @param name Nama header
	 * @return Nilai header, bisa null
	 */
	public static <T> T getHeader(
		final Class<T> type,
		final HttpMessage message,
		final String name
	) {
		return getHeader(type, message, name, null);
	}
	
	/**
	 * Ambil nilai sekelompok header
	 * @param message HttpMessage
	 * @param name Nama header
	 * @return Nilai header
	 */
	public static String[] getHeaders( final HttpMessage message, final String name ) {
		if (name == null) {
			return new String[0];
		}
		HttpHeaders headers = message.getHeaders();
		// An empty value list is treated like a missing header.
		List<String> values = headers.get(name);
		if (values != null && !values.isEmpty()) {
			return values.toArray(new String[0]);
		}
		values = headers.get(name.toLowerCase());
		if (values != null && !values.isEmpty()) {
			return values.toArray(new String[0]);
		}
		values = headers.get(name.toUpperCase());
		if (values != null && !values.isEmpty()) {
			return values.toArray(new String[0]);
		}
		return new String[0];
	}
	
	/**
	 * Ambil alamat host client
	 * @param request ServerHttpRequest
	 * @return IP Address
	 */
	public static String getRemoteHost( final ServerHttpRequest request ) {
		// X-Forwarded-For takes precedence. Only its first entry is kept, so "a, b" gives "a".
		// Returns "" when neither the header nor a remote address exists.
		String host = getHeader(request, "X-Forwarded-For", "").trim();
		if (host.isEmpty()) {
			InetSocketAddress address = request.getRemoteAddress();
			host = address != null? address.getAddress().getHostAddress() : "";
		}
		host = host.split("\\,")[0].trim();
		return host;
	}
	
	/**
	 * Ambil user agent
	 * @param request ServerHttpRequest
	 * @return User agent, tidak bisa null
	 */
	public static String getUserAgent( final ServerHttpRequest request ) {
		return getHeader(request, HttpHeaders.USER_AGENT, "");
	}
	
	public static <T> T getContent(final Mono<T> mono) {
		try {
			// Blocks the calling thread until the Mono completes. Any failure is rethrown through
			// ErrorHelper.
			return ThreadHelper.get(mono.toFuture());
		} catch(Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Salin isi DataBuffer ke byte array, lalu lepaskan buffer
	 * @param dataBuffer DataBuffer
	 * @return Isi buffer
	 */
	public static byte[] getDataBufferAsBytes(DataBuffer dataBuffer) {
		// Reading advances the buffer's read position, and the buffer is released afterwards. The
		// caller must not use it after this call.
		byte[] bytes = new byte[dataBuffer.readableByteCount()];
	    dataBuffer.read(bytes);
	    DataBufferUtils.release(dataBuffer);
	    return bytes;
	}
	
	public static Mono<byte[]> onRequestBody(final ServerHttpRequest httpRequest) {
		// All body chunks are joined into one buffer. An empty body yields an empty array, not an
		// empty Mono.
		return DataBufferUtils.join(httpRequest.getBody())
				.map(WebFluxHelper::getDataBufferAsBytes)
				.defaultIfEmpty(ObjectHelper.emptyBinary());
	}
	
	/**
	 * Ambil header API
	 * @param request ServerHttpRequest
	 * @param apiHeaderName ApiHeaderName, jika null akan default
	 * @return ApiHeaderValue
	 */
	public static ApiHeaderValue getApiHeaderValue(
			final ServerHttpRequest request, 
			final ApiHeaderName apiHeaderName
	) {
		ApiHeaderName headerName = ObjectHelper.useOrDefault(apiHeaderName, ApiHeaderName::new);
		
		String strTimestamp = getHeader(request, headerName.getTimestamp(), "").trim();
		// A missing timestamp gives null. Non-numeric or negative values throw, e.g. "-5" is
		// rejected while "0" is accepted.
		Long reqTimestamp = ObjectHelper.callIf(
			!strTimestamp.isEmpty(), 
			() -> {
				try {
					Long value = Long.parseLong(strTimestamp);
					if (value < 0) {
						throw new Exception();
					}
					return value;
				} catch (Exception e) {
					throw ErrorHelper.exception(() -> StringHelper.format("Invalid header '{}' value: {}", headerName.getTimestamp(), strTimestamp)); 
				}
			}
		);
		
		String hdrZoneOffset = getHeader(request, headerName.getZoneOffset(), "").trim();
		// A missing zone offset gives null. An unparsable one throws with the header name and
		// value.
		ZoneOffset zoneOffset = ObjectHelper.callIf(
			!hdrZoneOffset.isEmpty(),
			() -> {
				try {
					return TimeHelper.zoneOffsetOf(hdrZoneOffset);
				} catch (Exception e) {
					throw ErrorHelper.exception(() -> StringHelper.format("Invalid header '{}' value: {}", headerName.getZoneOffset(), hdrZoneOffset)); 
				}
			}
		);
		
		// The standard Authorization header is preferred. The custom auth header is read only when
		// Authorization is blank, and auth is "" when both are missing.
		String auth = getHeader(request, HttpHeaders.AUTHORIZATION, "");		
		if (auth.trim().isEmpty()) {
			auth = getHeader(request, headerName.getAuth(), "");
		}
		
		// Every other field is null when its header is absent.
		return new ApiHeaderValue()
				.setApiHeaderName(headerName)
				.setAppId(getHeader(request, headerName.getAppId()))
				.setAuth(auth)
				.setData(getHeader(request, headerName.getData()))
				.setFrom(getHeader(request, headerName.getFrom()))
				.setSignature(getHeader(request, headerName.getSignature()))
				.setTimestamp(reqTimestamp)
				.setToken(getHeader(request, headerName.getToken()))
				.setType(getHeader(request, headerName.getType()))
				.setZoneOffset(zoneOffset);
	}

	
}
