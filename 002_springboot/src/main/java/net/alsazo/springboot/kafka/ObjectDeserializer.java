/*
 * Kafka Deserializer that reads JSON bytes into T with the JSON ObjectMapper from a DataMapper,
 * using a TypeReference so that generic types keep their type parameters.
 */
package net.alsazo.springboot.kafka;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

class ObjectDeserializer<T> implements Deserializer<T> {

	private final ObjectMapper mapper;
	private final TypeReference<T> typeReference;
	
	ObjectDeserializer(DataMapper dataMapper, TypeReference<T> typeReference) {
		// mapper(DataMapper.JSON) must be a Jackson ObjectMapper. Any other type fails here with
		// ClassCastException.
		this.mapper = (ObjectMapper) dataMapper.mapper(DataMapper.JSON);
	    this.typeReference = typeReference;		
	}
	
	@Override
	public T deserialize(String topic, byte[] data) {
		// Only non-null, non-empty payloads are parsed; any other input gets whatever callIf
		// yields, without reading.
		return ObjectHelper.callIf(
			(data != null && !ObjectHelper.isEmptyBinary(data)),
			() -> {
				try {
					return this.mapper.readValue(data, this.typeReference);
				} catch (Exception ex) {
					// Parse failures are rethrown as Kafka's SerializationException, with the
					// topic in the message and the original cause kept.
					throw new SerializationException(
						StringHelper.format(
							"Can't deserialize data: {}, for topic: {}", 
							data, topic
						),
						ex
					);
				}
			}
		);
	}

}
