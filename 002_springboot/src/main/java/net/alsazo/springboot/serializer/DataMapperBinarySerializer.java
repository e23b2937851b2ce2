package net.alsazo.springboot.serializer;

import java.io.InputStream;
import java.io.OutputStream;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * Implementation of {@link BinarySerializer} and {@link SerializerManager} for {@link DataMapper}
 * 
 *
 */
public class DataMapperBinarySerializer implements BinarySerializer, SerializerManager, InitializingBean {

	private DataMapper mapper;
	private Integer format;
	
	/**
	 * Set DataMapper. Default value as in {@link FrameworkHelper#defaultDataMapper()} 
	 * 
	 * @param mapper instance of DataMapper
	 * @return itself
	 */
	public DataMapperBinarySerializer setMapper(DataMapper mapper) {
		this.mapper = mapper;
		return this;
	}
	
	/**
	 * Set format when serializing/deserializing. Default value is 0 (JSON)
	 * <br>Possible values:
	 * <br>0 - JSON
	 * <br>1 - XML
	 * 
	 * @param format format integer value
	 * @return itself
	 */
	public DataMapperBinarySerializer setFormat(Integer format) {
		this.format = format;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		mapper = ObjectHelper.useOrDefault(mapper, FrameworkHelper::defaultDataMapper);
		format = ObjectHelper.useOrDefault(format, DataMapper.JSON);
		ErrorHelper.throwIf(
			format != DataMapper.JSON && format != DataMapper.XML, 
			() -> StringHelper.format(
				"Invalid format: {} ({} = JSON, {} = XML)", 
				format, DataMapper.JSON, DataMapper.XML
			)
		);
	}
	
	/*
	 * 
	 * Implementation of BinarySerializer
	 * 
	 * 
	 */
	
	@Override
	public <T> byte[] serialize(Class<? extends T> type, T object) {
		initialized();
		return mapper.writeAsBytes(object, format.intValue());
	}

	@Override
	public <T> void serialize(Class<? extends T> type, T object, OutputStream outputStream) {
		initialized();
		try {
			mapper.writeTo(outputStream, object, format);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}

	@Override
	public <T> T deserialize(Class<T> type, byte[] bytes) {
		initialized();
		return mapper.read(bytes, type, format.intValue());
	}

	@Override
	public <T> T deserialize(Class<T> type, InputStream inputStream) {
		initialized();
		return mapper.read(inputStream, type, format.intValue());
	}
	
	/*
	 * 
	 * Implementation of SerializerManager
	 * 
	 */
	
	@Override @SuppressWarnings("unchecked")
	public <H> H handler() {
		return (H)mapper;
	}
	
	
	private void initialized() {
		ErrorHelper.throwNull(
			mapper,
			() -> StringHelper.format(
				"{} not initialized yet; call afterPropertiesSet() before using it",
				DataMapperBinarySerializer.class
			)
		);
	}

}
