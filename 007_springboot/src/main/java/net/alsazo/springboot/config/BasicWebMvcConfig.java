/*
 * Base Spring MVC setup whose subclasses supply the format request parameter, the Accept header
 * switch, the DataMapper, interceptors and static resource mappings. Content negotiation accepts
 * the xml, json and txt parameter values and falls back to JSON. When the Accept header is
 * enabled, it is resolved through the nested strategy, which also defaults to JSON. The converter
 * list holds the DataMapper's two mappers, followed by plain string and byte array converters.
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
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@EnableWebMvc
public abstract class BasicWebMvcConfig implements WebMvcConfigurer {

	/**
	 * JSON serves both as the configured default content type and as the fallback the Accept
	 * strategy returns.
	 */
	private static final List<MediaType> DEFAULT_MEDIA_TYPE = Collections.singletonList(MediaType.APPLICATION_JSON);
	
	private static class InternalContentNegotiationStrategy implements ContentNegotiationStrategy {
		
		@Override
		public List<MediaType> resolveMediaTypes(NativeWebRequest webRequest) throws HttpMediaTypeNotAcceptableException {
			String[] headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT);
			if (headerValueArray == null) {
				headerValueArray = webRequest.getHeaderValues(HttpHeaders.ACCEPT.toLowerCase());
				if (headerValueArray == null) {
					return DEFAULT_MEDIA_TYPE;
				}
				else if (headerValueArray.length == 1 && "*/*".equals(headerValueArray[0])) {
					return DEFAULT_MEDIA_TYPE;
				}
			}

			List<String> headerValues = Arrays.asList(headerValueArray);
			try {
				List<MediaType> mediaTypes = MediaType.parseMediaTypes(headerValues);
				return !CollectionUtils.isEmpty(mediaTypes) ? mediaTypes : DEFAULT_MEDIA_TYPE;
			}
			catch (InvalidMediaTypeException ex) {
				throw new HttpMediaTypeNotAcceptableException(
						"Could not parse 'Accept' header " + headerValues + ": " + ex.getMessage());
			}
		}
		
	}
	
	@Override
	public void configureContentNegotiation(final ContentNegotiationConfigurer configurer) {
		String parameterName = parameterName();
		// A null or blank name turns the request parameter off, since favorParameter is only true
		// for a non-empty name.
		parameterName = parameterName != null ? parameterName.trim() : "";
		// Registered-only lookup limits parameter values to the xml, json and txt keys below.
		configurer.parameterName(parameterName)
			.favorParameter(!parameterName.isEmpty())
			.useRegisteredExtensionsOnly(true);
		boolean enableAcceptHeader = enableAcceptHeader();
		configurer.ignoreAcceptHeader(!enableAcceptHeader);
		configurer.defaultContentType(DEFAULT_MEDIA_TYPE.get(0));
		configurer.mediaType("xml", MediaType.APPLICATION_XML)
			.mediaType("json", MediaType.APPLICATION_JSON)
			.mediaType("txt", MediaType.TEXT_PLAIN);
		// Set after defaultContentType, so this strategy takes the place of the fixed JSON
		// fallback.
		if (enableAcceptHeader) {
			configurer.defaultContentTypeStrategy(new InternalContentNegotiationStrategy());
		}
		WebMvcConfigurer.super.configureContentNegotiation(configurer);
	}
	
	@Override
	public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
		DataMapper dataMapper = dataMapper();
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		// Adding converters here replaces Spring's defaults, and the list order sets priority:
		// JSON with mapper 1, XML with mapper 2, then string and byte array.
		converters.add(new MappingJackson2HttpMessageConverter((ObjectMapper)dataMapper.mapper(1)));
		converters.add(new MappingJackson2XmlHttpMessageConverter((ObjectMapper)dataMapper.mapper(2)));
		converters.add(new StringHttpMessageConverter());
		converters.add(new ByteArrayHttpMessageConverter());
		WebMvcConfigurer.super.configureMessageConverters(converters);
	}
	
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		// Each key is a URL pattern and its value is the resource location; a null map adds
		// nothing.
		Map<String, String> resourceHandlers = resourceHandlers();
		if (resourceHandlers != null) {
			for (Map.Entry<String, String> entry : resourceHandlers.entrySet()) {
				registry.addResourceHandler(entry.getKey())
					.addResourceLocations(entry.getValue());
			}
		}
		WebMvcConfigurer.super.addResourceHandlers(registry);
	}
	
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		HandlerInterceptor[] handlerInterceptors = handlerInterceptors();
		if (handlerInterceptors != null) {
			// Interceptors are registered in array order with no path pattern, so each applies to
			// every handled request.
			for (HandlerInterceptor handlerInterceptor : handlerInterceptors) {
				registry.addInterceptor(handlerInterceptor);
			}
		}
		WebMvcConfigurer.super.addInterceptors(registry);
	}
	
	/**
	 * Return null or blank to turn off the format parameter.
	 */
	protected abstract String parameterName();
	
	/**
	 * Returning false makes negotiation ignore the Accept header and skips the custom strategy.
	 */
	protected abstract boolean enableAcceptHeader();
	
	/**
	 * Returning null falls back to a new DataMapperImpl.
	 */
	protected abstract DataMapper dataMapper();
	
	/**
	 * May return null to register no interceptors.
	 */
	protected abstract HandlerInterceptor[] handlerInterceptors();
	
	/**
	 * May return null to register no resource handlers.
	 */
	protected abstract Map<String, String> resourceHandlers();

}
