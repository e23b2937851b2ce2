/*
 * Configures Spring MVC content negotiation, message converters and interceptors from protected
 * hook methods that subclasses override. The defaults use a "_fmt" query parameter, Accept-header
 * negotiation with JSON as the fallback, and JSON, XML, text and byte-array converters. A null or
 * empty hook result falls back to those defaults.
 */
package net.alsazo.springboot.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;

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

public abstract class WebMvcConfig implements WebMvcConfigurer {

	/**
	 * A shared one-element list that serves as the fixed default content type and as the fallback
	 * result of the Accept-header strategy.
	 */
	private static final List<MediaType> DEFAULT_MEDIA_TYPE = Collections.singletonList(MediaType.APPLICATION_JSON);
	
	@Override
	public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
		String parameterName = parameterName();
		// A null or blank name becomes empty, which turns parameter negotiation off; with "_fmt",
		// a request with "?_fmt=xml" selects XML.
		parameterName = parameterName != null ? parameterName.trim() : "";
		configurer
		.parameterName(parameterName)
		.favorParameter(!parameterName.isEmpty());
		
		DepreHelper.configurePathExtension(configurer, enableExtension());
		
		boolean enableAcceptHeader = enableAcceptHeader();
    	configurer.ignoreAcceptHeader(!enableAcceptHeader);
    	configurer.defaultContentType(DEFAULT_MEDIA_TYPE.get(0));
        
		Map<String, MediaType> mediaTypes = mediaTypes();
		// A custom map keeps all its entries, and xml, json and txt are added only when absent, so
		// a subclass can remap "json" without losing "txt".
		if (mediaTypes != null && !mediaTypes.isEmpty()) {
			configurer.mediaTypes(mediaTypes);
			if (!mediaTypes.containsKey("xml")) {
				configurer.mediaType("xml", MediaType.APPLICATION_XML);
			}
			if (!mediaTypes.containsKey("json")) {
				configurer.mediaType("json", MediaType.APPLICATION_JSON);
			}
			if (!mediaTypes.containsKey("txt")) {
				configurer.mediaType("txt", MediaType.TEXT_PLAIN);
			}
		} else {
			configurer
	    	.mediaType("xml", MediaType.APPLICATION_XML)
	    	.mediaType("json", MediaType.APPLICATION_JSON)
	    	.mediaType("txt", MediaType.TEXT_PLAIN);
		}
        
    	// This strategy is used when no other configured strategy resolves a media type. It
    	// reads the Accept header, so it replaces the fixed JSON default only when that header is
    	// enabled.
    	if (enableAcceptHeader) {
    		configurer.defaultContentTypeStrategy(new InternalContentNegotiationStrategy());
    	}
    	
		WebMvcConfigurer.super.configureContentNegotiation(configurer);
	}
	
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Custom converters replace the built-in set entirely rather than being added to it.
		Collection<HttpMessageConverter> messageConverters = messageConverters();
		if (messageConverters != null && !messageConverters.isEmpty()) {
			for (HttpMessageConverter messageConverter : messageConverters) {
				converters.add(messageConverter);
			}
		} else {
			// The mapper objects are cast to ObjectMapper, so a custom DataMapper must return
			// ObjectMapper instances for both JSON and XML.
			DataMapper dataMapper = ObjectHelper.useOrDefault(dataMapper(), FrameworkHelper::defaultDataMapper);
			converters.add(new MappingJackson2HttpMessageConverter((ObjectMapper)dataMapper.mapper(DataMapper.JSON)));
			converters.add(new MappingJackson2XmlHttpMessageConverter((ObjectMapper)dataMapper.mapper(DataMapper.XML)));
			converters.add(new StringHttpMessageConverter());
			converters.add(new ByteArrayHttpMessageConverter());
		}
		WebMvcConfigurer.super.configureMessageConverters(converters);
	}
	
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		Collection<HandlerInterceptor> handlerInterceptors = handlerInterceptors();
		// No interceptors are registered by default.
		if (handlerInterceptors != null && !handlerInterceptors.isEmpty()) {
			for (HandlerInterceptor handlerInterceptor : handlerInterceptors) {
				registry.addInterceptor(handlerInterceptor);
			}
		}
		WebMvcConfigurer.super.addInterceptors(registry);
	}

	protected String parameterName() {
		return "_fmt";
	}
	
	protected boolean enableAcceptHeader() {
		return true;
	}
	
	protected DataMapper dataMapper() {
		return null;
	}
	
	protected Collection<HandlerInterceptor> handlerInterceptors() {
		return Collections.emptySet();
	}
	
	/**
	 * Path extensions are off by default; when on, only registered extensions are accepted.
	 */
	protected boolean enableExtension() {
		return false;
	}
	
	protected Map<String, MediaType> mediaTypes() {
		return Collections.emptyMap();
	}
	
	protected Collection<HttpMessageConverter> messageConverters() {
		return Collections.emptySet();
	}
	
	/**
	 * Resolves media types from the Accept header, sorted by specificity and quality, and falls
	 * back to JSON.
	 */
	private static class InternalContentNegotiationStrategy implements ContentNegotiationStrategy {
		
		@Override
		public List<MediaType> resolveMediaTypes(NativeWebRequest webRequest) throws HttpMediaTypeNotAcceptableException {
			String[] headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT);
            if (headerValueArray == null) {
            	headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT.toLowerCase());
            	if (headerValueArray == null) {
            		return DEFAULT_MEDIA_TYPE;
            	}
            	if (headerValueArray.length == 1 && "*/*".equals(headerValueArray[0])) {
        	        return DEFAULT_MEDIA_TYPE;
        	    }
            }

	        List<String> headerValues = Arrays.asList(headerValueArray);
	        try {
	            List<MediaType> mediaTypes = MediaType.parseMediaTypes(headerValues);
	            // Most specific and highest quality first, so "text/plain;q=0.5, application/json"
	            // yields application/json then text/plain.
	            DepreHelper.sortMediaTypes(mediaTypes);
	            return !CollectionUtils.isEmpty(mediaTypes) ? mediaTypes : DEFAULT_MEDIA_TYPE;
	        } catch (InvalidMediaTypeException ex) {
	            // An unparsable header becomes a not-acceptable exception that quotes the raw
	            // header values.
	            throw new HttpMediaTypeNotAcceptableException("Could not parse 'Accept' header " + headerValues + ": " + ex.getMessage());
	        }
		}
	}
	
}
