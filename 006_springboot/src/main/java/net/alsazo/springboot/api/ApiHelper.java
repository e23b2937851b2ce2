/*
 * Small helpers for the API package: a key separator and a primary marker, conversion between
 * objects and stored bytes, and digest name normalizing.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

final class ApiHelper {

	private ApiHelper() {}
	
	static final String SEPARATOR = "::";
	static final String API_PRIMARY = "API_PRIMARY";

	static <T> T valueOf(final BinarySerializer binarySerializer, final byte[] data, final Class<T> clazz) {
		// The minimal binary marks a stored null, so a null written by bytesOf reads back as null.
		if (ObjectHelper.isMinBinary(data)) {
			return null;
		} 
		return binarySerializer.deserialize(clazz, data);
	}

	@SuppressWarnings({"unchecked"})
	static <T> byte[] bytesOf(final BinarySerializer binarySerializer, final T object) {
		if (object != null) {
			// The serializer is given the object's runtime class, not T.
			return binarySerializer.serialize((Class<T>) object.getClass(), object);
		}	
		return ObjectHelper.minBinary();
	}
	
	static String fixDigest(final String digest, final String defaultDigest) {
		// A null or blank digest falls back to the default. A digest of " " with default " sha-256
		// " gives "SHA-256", and two nulls give an empty string.
		String sDigest = ObjectHelper.useOrDefault(digest, "").trim();
		if (sDigest.isEmpty()) {
			sDigest = ObjectHelper.useOrDefault(defaultDigest, "").trim();
		}
		return sDigest.toUpperCase();
	}
	
}
