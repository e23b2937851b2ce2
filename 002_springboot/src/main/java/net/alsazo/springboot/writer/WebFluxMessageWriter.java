/*
 * Acts as a WebFlux HttpMessageWriter that accepts every element type and renders each response
 * body through WebFluxHelper.createResponse with the configured DataMapper. afterPropertiesSet
 * fills in defaults and must run before write, because the skip checks read skipPaths, skipClasses
 * and pathMatcher directly. write writes nothing to an already committed response. Outputs that
 * WebFluxHelper marks as writable, and paths matching a skip pattern, are written without result
 * wrapping. Everything else goes through createResponse, where alwaysToResult and skipClasses
 * decide whether wrapping applies.
 */
package net.alsazo.springboot.writer;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.reactivestreams.Publisher;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.ResolvableType;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.util.PathMatcher;

import reactor.core.publisher.Mono;

public class WebFluxMessageWriter implements HttpMessageWriter, InitializingBean {
	
	/**
	 * Advertised when no media types are configured; MediaType.ALL makes the list cover any type.
	 */
	private static final List<MediaType> defaultMimeTypes = Arrays.asList(
		MediaType.APPLICATION_JSON,
		MediaType.APPLICATION_XML,
		MediaType.TEXT_XML,
		MediaType.TEXT_HTML,
		MediaType.ALL
	);
	
	private DataMapper			dataMapper;
	private List<MediaType>		mimeTypes;
	private PathMatcher			pathMatcher;
	private Boolean				alwaysToResult;
	private Collection<String>	skipPaths;
	private Collection<Class<?>> skipClasses;
	
	public WebFluxMessageWriter setDataMapper(final DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public WebFluxMessageWriter setMimeTypes(final List<MediaType> mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}
	
	public WebFluxMessageWriter setPathMatcher(final PathMatcher pathMatcher) {
		this.pathMatcher = pathMatcher;
		return this;
	}

	public WebFluxMessageWriter setAlwaysToResult(final Boolean alwaysToResult) {
		this.alwaysToResult = alwaysToResult;
		return this;
	}

	public WebFluxMessageWriter setSkipPaths(final Collection<String> skipPaths) {
		this.skipPaths = skipPaths;
		return this;
	}

	public WebFluxMessageWriter setSkipClasses(final Collection<Class<?>> skipClasses) {
		this.skipClasses = skipClasses;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		this.dataMapper = ObjectHelper.useOrDefault(this.dataMapper, FrameworkHelper::defaultDataMapper);
		// An empty list is replaced by the defaults as well as a null one.
		this.mimeTypes =  ObjectHelper.useOrElse(
			(mimeTypes != null && !mimeTypes.isEmpty()), 
			this.mimeTypes, 
			() -> defaultMimeTypes
		);
		this.pathMatcher = ObjectHelper.useOrDefault(this.pathMatcher, FrameworkHelper::defaultPathMatcher);
		// Result wrapping is on unless it is explicitly set to FALSE.
		this.alwaysToResult = ObjectHelper.useOrDefault(this.alwaysToResult, Boolean.TRUE);
		this.skipPaths = ObjectHelper.useOrDefault(this.skipPaths, Collections::emptySet);
		this.skipClasses = ObjectHelper.useOrDefault(this.skipClasses, Collections::emptySet);
	}
	
	@Override
	public List<MediaType> getWritableMediaTypes() {
		return this.mimeTypes;
	}
	
	@Override
	public boolean canWrite(final ResolvableType elementType, final MediaType mediaType) { 
		return true;
	}
	
	@Override
	public Mono<Void> write(
		final Publisher inputStream, 
		final ResolvableType elementType, 
		final MediaType mediaType, 
		final ReactiveHttpOutputMessage output, 
		final Map hints
	) {
		if (output.isCommitted()) {
			return Mono.empty();
		}
		final boolean isWritable = WebFluxHelper.Share.isWritable(output);
		if (isWritable) {
			return immediateResponse(inputStream, mediaType, output);
		}
		final String path = WebFluxHelper.Share.getPath(output);
		// A null path is never treated as skipped.
		if (path != null && isSkipPath(path)) {
			return immediateResponse(inputStream, mediaType, output);
		}
		return createResponse(inputStream, mediaType, output);
	}
	
	/**
	 * Tests each skip pattern with the path matcher and stops at the first match; an empty skip
	 * set gives false.
	 */
	private boolean isSkipPath(final String path) {
		for (final String skipPath : skipPaths) {
			if (pathMatcher.match(skipPath, path)) {
				return true;
			}
		}
		return false;
	}
	
	private Mono<Void> immediateResponse(
		final Publisher inputStream,
		final MediaType mediaType, 
		final ReactiveHttpOutputMessage output
	) {
		final String typeMedia = (mediaType != null) ? mediaType.toString() : "";
		// Mono.from keeps only the first element of the publisher and cancels the rest, so a
		// multi-element body is reduced to one object.
		final Publisher body = Mono.from(inputStream).flatMap(object -> {
			return WebFluxHelper.createResponse(
				object, 
				output, 
				dataMapper, 
				false, 
				typeMedia
			);
		});
		return output.writeWith(body);
	}

	private Mono<Void> createResponse(
		final Publisher inputStream,
		final MediaType mediaType, 
		final ReactiveHttpOutputMessage output
	) {
		final String typeMedia = (mediaType != null) ? mediaType.toString() : "";
		return Mono.from(inputStream).flatMap(object -> {
			// Matches the exact runtime class, so subclasses of a listed class are still wrapped;
			// a null body never counts as a skip class.
			final boolean isSkipClass = (object != null && skipClasses.contains(object.getClass()));
			// Wrapping needs both a non-skipped class and alwaysToResult set to TRUE, e.g. a
			// listed class with alwaysToResult TRUE is still written unwrapped.
			final boolean isToResult = (!isSkipClass && Boolean.TRUE.equals(alwaysToResult));
			final Publisher body = WebFluxHelper.createResponse(
				object, 
				output, 
				dataMapper, 
				isToResult, 
				typeMedia
			);
			return output.writeWith(body);
		});
	}
	
}
