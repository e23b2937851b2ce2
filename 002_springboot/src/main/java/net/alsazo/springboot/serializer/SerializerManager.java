package net.alsazo.springboot.serializer;

/**
 * Gives access to the serializer behind a BinarySerializer.
 */
public interface SerializerManager {

	<H> H handler();

}
