/*
 * Adapts a DataMapper to BinarySerializer, writing and reading objects as JSON or XML according to
 * a numeric format code. The setters chain and may be left unset; afterPropertiesSet then fills in
 * the defaults and validates the format. Every serialize and deserialize call first checks that a
 * mapper is present, so using the object before initialization fails immediately.
 */
package net.alsazo.springboot.serializer;

import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.beans.factory.InitializingBean;

/**
 * DataMapperBinarySerializer adalah implementasi BinarySerializer berbasis DataMapper
 */
public class DataMapperBinarySerializer implements BinarySerializer, SerializerManager, InitializingBean {

	private DataMapper mapper;
	private Integer format;
	
	public DataMapperBinarySerializer setMapper(DataMapper mapper) {
		this.mapper = mapper;
		return this;
	}
	
	public DataMapperBinarySerializer setFormat(Integer format) {
		this.format = format;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The framework's default mapper is used only when setMapper supplied none.
		this.mapper = ObjectHelper.useOrDefault(this.mapper, FrameworkHelper::defaultDataMapper);
		// format: 0 = JSON, 1 = XML
		this.format = ObjectHelper.useOrDefault(this.format, 0);
		// For example, format 2 throws here; a null format has already become 0 above.
		ErrorHelper.throwIf(
			(this.format != 0) && (this.format != 1),
			"Invalid format: {} ({} = JSON, {} = XML)", 
			this.format, 0, 1
		);
	}

	@Override
	public <T> byte[] serialize(Class<? extends T> clazz, T obj) {
		initialized();
		return mapper.writeAsBytes(obj, format);
	}

	@Override
	public <T> void serialize(Class<? extends T> clazz, T obj, OutputStream out) {
		initialized();
		try {
			// The stream write may throw checked exceptions, so they are rethrown through
			// ErrorHelper.
			mapper.writeTo(out, obj, format);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public <T> T deserialize(Class<T> clazz, byte[] bytes) {
		initialized();
		return mapper.read(bytes, clazz, format);
	}

	@Override
	public <T> T deserialize(Class<T> clazz, InputStream is) {
		initialized();
		return mapper.read(is, clazz, format);
	}

	@Override
	public <H> H handler() {
		// This is an unchecked cast, so the caller's H must fit the mapper's actual type.
		return (H) this.mapper;
	}
	
	private void initialized() {
		// Throws, naming the concrete class, when no mapper has been set.
		ErrorHelper.throwNull(
			this.mapper, 
			"{} not initialized yet; call afterPropertiesSet() before using it", 
			getClass().getName()
		);
	}
	
}
