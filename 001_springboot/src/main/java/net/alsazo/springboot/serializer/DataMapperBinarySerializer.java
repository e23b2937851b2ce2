/*
 * Serializes objects to and from bytes or streams through a DataMapper, using one format code for
 * every call. afterPropertiesSet supplies the framework default mapper and format 0 (JSON), and it
 * rejects any format other than 0 or 1 (XML). Each read or write first checks that the mapper is
 * set. handler exposes the mapper itself.
 */
package net.alsazo.springboot.serializer;

import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.beans.factory.InitializingBean;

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
		mapper = ObjectHelper.useOrDefault(mapper, FrameworkHelper::defaultDataMapper);
		format = ObjectHelper.useOrDefault(format, 0);
		ErrorHelper.throwIf(
			(format != 0 && format != 1), 
			"Invalid format: {} ({} = JSON, {} = XML)", 
			format, 0, 1
		);
	}
	
	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		initialized();
		// The type argument is unused; the format alone drives encoding.
		return mapper.writeAsBytes(object, format);
	}
	
	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
		initialized();
		try {
			mapper.writeTo(outputStream, object, format);
		} catch (Exception e) {
			// Any failure from the stream write is rethrown through ErrorHelper.exception.
			throw ErrorHelper.exception(e);
		}	
	}
	
	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		initialized();
		return mapper.read(bytes, type, format);
	}

	@Override
	public <T> T deserialize(Class<T> type, InputStream inputStream) {
		initialized();
		return mapper.read(inputStream, type, format);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <H> H handler() {
		// Unchecked cast: the caller picks H, and a wrong choice fails only where the result is
		// used.
		return (H)mapper;
	}
	
	private void initialized() {
		// A null mapper means afterPropertiesSet has not run, because that method substitutes the
		// default mapper.
		ErrorHelper.throwIf(
			(null == mapper),
			"{} not initialized yet; call afterPropertiesSet() before using it",
			this.getClass().getName()
		);
	}
	
}
