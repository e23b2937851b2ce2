/*
 * Kafka Serializer that writes T as JSON bytes, using the JSON ObjectMapper taken from a
 * DataMapper.
 */
package net.alsazo.springboot.kafka;

import com.fasterxml.jackson.databind.ObjectMapper;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

class ObjectSerializer<T> implements Serializer<T> {

	private final ObjectMapper mapper;
	
	ObjectSerializer(DataMapper dataMapper) {
		this.mapper = (ObjectMapper) dataMapper.mapper(DataMapper.JSON);
	}
	
	@Override
	public byte[] serialize(String topic, T data) {
		// A null value is written as ObjectHelper.emptyBinary and is not passed to Jackson.
		return ObjectHelper.callOrElse(
			data == null,
			ObjectHelper::emptyBinary, 
			() -> {
				try {
					return mapper.writeValueAsBytes(data);
				} catch (Exception ex) {
					// Write failures surface as Kafka's SerializationException with the original
					// cause attached.
					throw new SerializationException(
						StringHelper.format(
							"Can't serialize data: {}, for topic: {}", 
							data, topic
						),
						ex
					);
				}
			}
		);
	}

}
