/*
 * Groups calls to deprecated Spring APIs under a single deprecation suppression, for the config
 * classes to use in media-type sorting and path-extension setup.
 */
package net.alsazo.springboot.config;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;

@SuppressWarnings("deprecation")
final class DepreHelper {
	
	private DepreHelper() {}
	
	static void sortMediaTypes(List<MediaType> mediaTypes) {
		MediaType.sortBySpecificityAndQuality(mediaTypes);
	}
	
	/**
	 * Only registered extensions resolve to media types, and unknown extensions are not ignored.
	 */
	static void configurePathExtension(ContentNegotiationConfigurer configurer, boolean enableExtension) {
		configurer
		.useRegisteredExtensionsOnly(true)
		.favorPathExtension(enableExtension)
    	.ignoreUnknownPathExtensions(false);
	}
}
