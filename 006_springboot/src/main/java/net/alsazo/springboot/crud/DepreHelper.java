/*
 * Routes every read of a JsonNode's field iterator through one static call.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.Map;

final class DepreHelper {

	private DepreHelper() {
	}
	
	static Iterator<Map.Entry<String, JsonNode>> fields(JsonNode node) {
		return node.fields();
	}
	
}
