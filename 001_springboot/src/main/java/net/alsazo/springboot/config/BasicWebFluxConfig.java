/*
 * Adds a WebFluxDataMapperHttpMessageWriter, built from the DataMapper a subclass supplies, as a
 * custom server codec writer, then runs the default WebFluxConfigurer codec hook.
 */
package net.alsazo.springboot.config;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.writer.WebFluxDataMapperHttpMessageWriter;

import org.springframework.http.codec.CodecConfigurer;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.web.reactive.config.WebFluxConfigurer;

public abstract class BasicWebFluxConfig implements WebFluxConfigurer {
	
	@Override
	public void configureHttpMessageCodecs(ServerCodecConfigurer configurer) {
		CodecConfigurer.CustomCodecs codecs = configurer.customCodecs();
		// The dataMapper() result is passed as it comes, with no null fallback like the one the
		// MVC configuration has.
		codecs.writer(new WebFluxDataMapperHttpMessageWriter(dataMapper()));
		WebFluxConfigurer.super.configureHttpMessageCodecs(configurer);
	}
	// protected //
	protected abstract DataMapper dataMapper();

}
