package net.alsazo.springboot.init;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BigIntegerNode;
import com.fasterxml.jackson.databind.node.BinaryNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.POJONode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.ApplicationInfo;
import net.alsazo.springboot.object.BeanInfo;
import net.alsazo.springboot.object.KeyValue;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.ParameterInfo;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.object.VersionInfo;

/**
 * Inteface untuk melakukan inisialisasi terhadap objek-objek mapper seperti
 * {@link ObjectMapper}, {@link DataMapper}, dan lain-lain
 * <p>
 * Untuk mempercepat proses karena lambat sewaktu pertama kali dijalankan,
 * khusunya untuk {@link ObjectMapper} dan turunannya dimana objek mapper 
 * biasanya di-cache oleh Jackson untuk inisialisasi, dan proses ini biasanya lambat
 *
 */
public interface InitMapper {
	
	/**
	 * Proses inisialisasi
	 */
	void onInitMapper() throws Exception;
	
	/**
	 * Proses inisialisasi objek menggunakan {@link ObjectMapper}	 
	 * 
	 * @param mapper ObjectMapper
	 * @param obj Objek untuk di-cache
	 * @throws Exception
	 */
	static void loadObject(ObjectMapper mapper, Object obj) throws Exception {
		// A null mapper or object is a no-op. Writing, reading and converting the object each fill
		// Jackson's serializer or deserializer caches for its class.
		if (mapper != null && obj != null) {
			String json = mapper.writeValueAsString(obj);
			// Read
			try {
				// Read errors are ignored so that a type which cannot be read back does not stop
				// the warm-up. Write and convert errors still propagate.
				mapper.readValue(json, obj.getClass());
			} catch (Exception e) {
			}
			// Convert
			mapper.convertValue(obj, JsonNode.class);
		}
	}
		
	/**
	 * Proses inisialisasi objek menggunakan {@link DataMapper}
	 * 
	 * @param mapper DataMapper
	 * @param obj Objek untuk di-cache
	 * @throws Exception
	 */
	static void loadObject(DataMapper mapper, Object obj) throws Exception {
		if (mapper != null && obj != null) {
			// Both mappers 0 and 1 are primed. Each must be an ObjectMapper, otherwise the cast
			// throws ClassCastException.
			loadObject((ObjectMapper) mapper.mapper(0), obj);
			loadObject((ObjectMapper) mapper.mapper(1), obj);
		}
	}
	
	/**
	 * Proses inisialisasi terhadap objek {@link ObjectMapper}
	 * 
	 * Untuk membuat cache awal pada aliran yang mendapatkan deserializer dan serializer yang dibuat dinamis
	 * 
	 * @param mapper ObjectMapper
	 * @throws Exception
	 */
	static void loadDefault(ObjectMapper mapper) throws Exception {
		// Every JsonNode subtype is serialized once, together with the framework value objects.
		if (mapper != null) {
			TextNode textNode = TextNode.valueOf("text");
			ArrayNode arrayNode = mapper.createArrayNode().add(textNode);
			ObjectNode objectNode = mapper.createObjectNode();
			// The array is nested inside an object so that containers with children are covered,
			// not just empty ones.
			objectNode.putArray("array").addAll(arrayNode);
			objectNode.put("objectNode", "objectNode");
			// Abstract
			loadObject(mapper, arrayNode);
			loadObject(mapper, objectNode);
			// Object			
			loadObject(mapper, BigIntegerNode.valueOf(BigInteger.ZERO));
			loadObject(mapper, BinaryNode.valueOf(ObjectHelper.minBinary()));
			loadObject(mapper, BooleanNode.TRUE);
			loadObject(mapper, DecimalNode.valueOf(BigDecimal.TEN));
			loadObject(mapper, DoubleNode.valueOf(0.5d));
			loadObject(mapper, FloatNode.valueOf(0.7f));
			loadObject(mapper, IntNode.valueOf(4));			
			loadObject(mapper, LongNode.valueOf(8));
			loadObject(mapper, MissingNode.getInstance());
			loadObject(mapper, NullNode.getInstance());
			loadObject(mapper, new POJONode(new Option()));
			loadObject(mapper, ShortNode.valueOf((short) 2));
			loadObject(mapper, textNode);
			// Framework Object
			loadObject(mapper, new ApplicationInfo());
			loadObject(mapper, new BeanInfo());
			loadObject(mapper, new KeyValue());
			loadObject(mapper, new MapStringObject());
			loadObject(mapper, new Message());
			loadObject(mapper, new MethodInfo());
			loadObject(mapper, new Option());
			loadObject(mapper, new Page());
			loadObject(mapper, new ParameterInfo());
			loadObject(mapper, Result.success());
			loadObject(mapper, new StorageKeyParam());
			// The collections get one element each so that their element serializers run too.
			StringMap stringMap = new StringMap();
			stringMap.put("stringMap", "stringMap");
			loadObject(mapper, stringMap);
			StringList stringList = new StringList();
			stringList.add("stringList");
			loadObject(mapper, stringList);
			StringSet stringSet = new StringSet();
			stringSet.add("stringSet");
			loadObject(mapper, stringSet);
			loadObject(mapper, TimeValue.of(TimeUnit.NANOSECONDS, 1l));
			loadObject(mapper, new VersionInfo());
		}
	}
	
	/**
	 * Proses inisialisasi terhadap objek {@link DataMapper}
	 * 
	 * Untuk membuat cache awal pada aliran yang mendapatkan deserializer dan serializer yang dibuat dinamis
	 * 
	 * @param mapper DataMapper
	 * @throws Exception
	 */
	static void loadDefault(DataMapper mapper) throws Exception {
		// The same rule as loadObject: both inner mappers must be ObjectMapper instances.
		if (mapper != null) {
			loadDefault((ObjectMapper) mapper.mapper(0));
			loadDefault((ObjectMapper) mapper.mapper(1));
		}
	}
	
}
