/*
 * Registers custom WebFlux codecs: the codecs from the overridable registerCodecs hook when it
 * returns any, otherwise a single WebFluxMessageWriter that is initialized before it is
 * registered.
 */
package net.alsazo.springboot.config;

import java.util.Collection;
import java.util.Collections;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.writer.WebFluxMessageWriter;

import org.springframework.http.codec.CodecConfigurer;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;

public abstract class WebFluxConfig implements WebFluxConfigurer {

	@Override
	public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
		CodecConfigurer.CustomCodecs customCodecs = configurer.customCodecs();
		Collection<Object> registerCodecs = registerCodecs();
		if (registerCodecs != null && !registerCodecs.isEmpty()) {
			for (Object registerCodec : registerCodecs) {
				customCodecs.register(registerCodec);
			}
		} else {
			try {
	    		WebFluxMessageWriter writer = new WebFluxMessageWriter();
	    		// The writer is initialized before registration; any failure is rethrown through
	    		// ErrorHelper.exception and stops codec setup.
	    		writer.afterPropertiesSet();
	    		customCodecs.register(writer);
	    	} catch (Exception e) {
	    		throw ErrorHelper.exception(e);
	    	}
		}
		WebFluxConfigurer.super.configureHttpMessageCodecs(configurer);
	}

	/**
	 * The empty default, like a null return, makes the built-in writer get registered instead.
	 */
	protected Collection<Object> registerCodecs() {
		return Collections.emptySet();
	}
	
}
