/*
 * WebFlux message writer that serializes response bodies through a DataMapper as XML or JSON.
 * write reads the start time and the writable flag stored on the message by WebFluxHelper.Share
 * and then clears them. It either streams the input unchanged or takes its first element.
 * createBody unwraps Mono, Flux or ResponseEntity, and createBody0 turns each value into bytes,
 * wrapping values that are not a Result in Result.success and stamping the elapsed time.
 */
package net.alsazo.springboot.writer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.TimeValue;

import org.reactivestreams.Publisher;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.ResponseEntity;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.lang.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public class WebFluxDataMapperHttpMessageWriter implements HttpMessageWriter {

	private final List<MediaType> mimeTypes;
	private final DataMapper	dataMapper;

	public WebFluxDataMapperHttpMessageWriter(DataMapper dataMapper) {
		// Media types reported to WebFlux; canWrite does not consult this list.
		this.mimeTypes 	= Arrays.asList(MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML);
		this.dataMapper = dataMapper;
	}

	public DataMapper getDataMapper() {
		return dataMapper;
	}

	@Override
	public List<MediaType> getWritableMediaTypes() {
		return mimeTypes;
	}

	@Override
	public boolean canWrite(ResolvableType elementType, MediaType mediaType) {
		// Accepts every element type and media type.
		return true;
	}

	@SuppressWarnings("all")
	@Override
	public Mono<Void> write(
		Publisher input,
		ResolvableType elementType,
		@Nullable MediaType mediaType,
		ReactiveHttpOutputMessage message,
		Map hints
	) {
		// Start time and the writable flag must be read before clear removes them from the
		// message.
		final TimeValue startTime = WebFluxHelper.Share.getStartTime(message);
		// createBody0 subtracts this value from System.nanoTime(), so a start taken on that clock
		// yields elapsed nanoseconds.
		final Long start	  = startTime != null ? startTime.getValue() : null;
		final boolean reactive = WebFluxHelper.Share.isWritable(message);
		WebFluxHelper.Share.clear(message);
		if (reactive) {
			// Writable responses skip the mapper and are written unchanged.
			return message.writeWith(input);
		}
		// Any requested type whose text contains "xml", such as application/xml, becomes text/xml;
		// null or anything else becomes application/json.
		mediaType = ObjectHelper.useOrElse(
			mediaType != null && mediaType.toString().indexOf("xml") != -1,
			MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON
		);
		message.getHeaders().set("Content-Type", mediaType.toString());
		// A reference comparison is enough here because mediaType was just set to one of the two
		// constants.
		final boolean isXml = MediaType.TEXT_XML == mediaType; 
		// Mono.from keeps only the first element the input publishes, and the whole response body
		// is built from that one object.
		return Mono.from(input).flatMap(object -> {
			Publisher body = createBody(object, message, isXml, start);
			return message.writeWith(body != null ? body : Mono.empty());
		});
	}
	
	@SuppressWarnings("all")
	private Publisher createBody(Object object, ReactiveHttpOutputMessage message, boolean isXml, Long start) {
		Publisher body = null;
		// Each element a Mono or Flux emits is serialized separately, and the resulting buffers
		// are written in the order they arrive.
		if (ObjectHelper.isInstance(Mono.class, object)) {
			body = Mono.from((Mono<Object>)object)
			.flatMap(t -> createBody0(t, message, isXml, start));
		} else if (ObjectHelper.isInstance(Flux.class, object)) {
			body = Flux.from((Flux<Object>)object)
			.flatMap(t -> createBody0(t, message, isXml, start));
		} else if (ObjectHelper.isInstance(ResponseEntity.class, object)) {
			ResponseEntity<Object> responseEntity = (ResponseEntity<Object>)object;
			// Status and headers are copied only when the message is a server response; put
			// replaces any existing values for the same header name.
			if (ObjectHelper.isInstance(ServerHttpResponse.class, message)) {
				ServerHttpResponse httpResponse = (ServerHttpResponse)message;
				httpResponse.setStatusCode(responseEntity.getStatusCode());
				HttpHeaders httpHeaders = responseEntity.getHeaders();
				for (Entry<String, List<String>> entry : httpHeaders.entrySet()) {
					httpResponse.getHeaders().put(entry.getKey(), entry.getValue());
				}
			}
			body = createBody0(responseEntity.getBody(), message, isXml, start);
		} else {
			body = createBody0(object, message, isXml, start);
		}
		
		return body;
	}
	
	private Mono createBody0(Object object, ReactiveHttpOutputMessage message, boolean isXml, Long start) {

		byte[] bytes;
		// A null body becomes an empty byte array, so the response still carries the JSON or XML
		// content type but has no content.
		if (object != null) {
			// Raw byte arrays are written as they are, with no Result wrapping and no timing.
			if (ObjectHelper.isInstance(byte[].class, object)) {
				bytes = (byte[])object;
			} else {
				// An existing Result keeps its own fields; any other object is wrapped as a
				// success result.
				Result result = ObjectHelper.callOrElse(
					ObjectHelper.isInstance(Result.class, object),
					() -> (Result)object,
					() -> Result.success(object)
				);
				// Time is the elapsed nanoseconds as a decimal string, for example a start of 1000
				// with a current nanoTime of 5000 gives "4000". Without a start time, any time
				// already set on a Result is cleared to null.
				ObjectHelper.runOrElse(
					start != null,
					() -> result.setTime(String.valueOf(System.nanoTime() - start)),
					() -> result.setTime(null)
				);
				bytes = dataMapper.writeAsBytes(result, ObjectHelper.useOrElse(isXml, DataMapper.XML, DataMapper.JSON));
			}
		} else {
			bytes = ObjectHelper.emptyBinary();
		}
		
		return Mono.just(message.bufferFactory().wrap(bytes));
	}

	
}
