/*
 * Abstract Spring MVC configuration whose subclasses supply the query parameter name, the path
 * extension and Accept header switches, extra media types, a DataMapper and interceptors, which
 * Spring's three overridden hooks read at startup. Content negotiation falls back to JSON. When
 * the Accept header is enabled, that fallback comes from a strategy that also treats a missing
 * header as JSON. The message converters are JSON and XML Jackson converters built from the
 * DataMapper, followed by string and byte array converters. Interceptors are registered in array
 * order.
 */
package net.alsazo.springboot.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;

import org.springframework.http.HttpHeaders;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.util.CollectionUtils;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.accept.ContentNegotiationStrategy;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public abstract class BasicWebMvcConfig implements WebMvcConfigurer {
	
	/**
	 * Single-element list returned whenever negotiation finds nothing usable; its only element is
	 * also the fixed default content type.
	 */
	private static final List<MediaType> DEFAULT_MEDIA_TYPE = Collections.singletonList(MediaType.APPLICATION_JSON);
	
	/**
	 * Parses the Accept header values, sorts them so the most specific, highest-quality type comes
	 * first, and falls back to JSON when nothing is found.
	 */
	private static class InternalContentNegotiationStrategy implements ContentNegotiationStrategy {
		
		@Override
		public List<MediaType> resolveMediaTypes(NativeWebRequest webRequest) throws HttpMediaTypeNotAcceptableException {
			String[] headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT);
            if (headerValueArray == null) {
            	headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT.toLowerCase());
            	if (headerValueArray == null) {
            		return DEFAULT_MEDIA_TYPE;
            	} else if (headerValueArray.length == 1 && MediaType.ALL_VALUE.equals(headerValueArray[0])) {
            		return DEFAULT_MEDIA_TYPE;
            	}
            }
            List<String> headerValues = Arrays.asList(headerValueArray);
            try {
            	List<MediaType> mediaTypes = MediaType.parseMediaTypes(headerValues);
            	MediaType.sortBySpecificityAndQuality(mediaTypes);               
            	return !CollectionUtils.isEmpty(mediaTypes) ? mediaTypes : DEFAULT_MEDIA_TYPE;

            }
            catch (InvalidMediaTypeException ex) {
                // A malformed header is reported as not acceptable rather than as an invalid media
                // type error.
                throw new HttpMediaTypeNotAcceptableException(
                		"Could not parse 'Accept' header " + headerValues + ": " + ex.getMessage());
            }
		}
		
	}
	
	@Override
	public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
		
		String parameterName = parameterName();
		// A null or blank name becomes empty, which turns parameter negotiation off; " fmt "
		// becomes "fmt" and enables requests such as ?fmt=xml.
		parameterName = parameterName != null ? parameterName.trim() : "";
		configurer	
			// query param
			.parameterName(parameterName)
			.favorParameter(!parameterName.isEmpty())
			// path extension
			.useRegisteredExtensionsOnly(true)
			.favorPathExtension(enableExtension())
            .ignoreUnknownPathExtensions(false);
				
		boolean enableAcceptHeader = enableAcceptHeader();
		configurer.ignoreAcceptHeader(!enableAcceptHeader);
		configurer.defaultContentType(DEFAULT_MEDIA_TYPE.get(0));
			
		// Subclass entries are applied first, and each of the xml, json and txt keys is added only
		// when the subclass map lacks it, so a subclass may remap "json" to another type.
		Map<String, MediaType> mediaTypes = mediaTypes();
		if (mediaTypes != null) {
			configurer.mediaTypes(mediaTypes);
			if (!mediaTypes.containsKey("xml")) 	configurer.mediaType("xml", MediaType.APPLICATION_XML);
			if (!mediaTypes.containsKey("json")) 	configurer.mediaType("json", MediaType.APPLICATION_JSON);
			if (!mediaTypes.containsKey("txt")) 	configurer.mediaType("txt", MediaType.TEXT_PLAIN);
			
		} else {
			configurer
				.mediaType("xml", MediaType.APPLICATION_XML)
				.mediaType("json", MediaType.APPLICATION_JSON)
				.mediaType("txt", MediaType.TEXT_PLAIN);
		}
		
		// When the Accept header is enabled, this is called after defaultContentType, so in Spring
		// this strategy replaces the fixed JSON default set above.
		if (enableAcceptHeader) {
			configurer.defaultContentTypeStrategy(new InternalContentNegotiationStrategy());
		}
		WebMvcConfigurer.super.configureContentNegotiation(configurer);
	}
	
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		// A null mapper falls back to a DataMapperImpl, so converters are always built.
		DataMapper dataMapper = dataMapper();
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		
		// Adding any converter here stops Spring MVC from registering its default set, so this
		// list is the full set, in this order. Both mapper(JSON) and mapper(XML) must return an
		// ObjectMapper or the cast fails at startup.
		converters.add(new MappingJackson2HttpMessageConverter((ObjectMapper) dataMapper.mapper(DataMapper.JSON)));
		converters.add(new MappingJackson2XmlHttpMessageConverter((ObjectMapper) dataMapper.mapper(DataMapper.XML)));
	
		converters.add(new StringHttpMessageConverter());
		converters.add(new ByteArrayHttpMessageConverter());
		WebMvcConfigurer.super.configureMessageConverters(converters);
	}

	/**
	 * Each interceptor is added without path patterns; a null array registers none.
	 */
	@Override
    public void addInterceptors(InterceptorRegistry registry) {
    	// interceptor
    	HandlerInterceptor[] handlerInterceptors = handlerInterceptors();
    	if (handlerInterceptors != null) {
    		for (HandlerInterceptor handlerInterceptor : handlerInterceptors) {
    			registry.addInterceptor(handlerInterceptor);
    		}
    	}
    	WebMvcConfigurer.super.addInterceptors(registry);
    }
	// protected //
	protected abstract String 					parameterName();
	
	protected abstract boolean 					enableExtension();
	
	protected abstract boolean 					enableAcceptHeader();
	
	protected abstract DataMapper 				dataMapper();
	
	protected abstract HandlerInterceptor[] 	handlerInterceptors();
	
	
	/**
	 * May return null; keys are the extension or parameter values and map to the media types they
	 * select.
	 */
	protected abstract Map<String, MediaType> 	mediaTypes();
	
}
