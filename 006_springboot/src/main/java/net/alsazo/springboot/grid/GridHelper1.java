package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;

import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;

/**
 * Collects the translatable codes in a grid JSON and writes translated words back. Each get* and
 * its set* must walk the same paths, or collected codes will not be replaced.
 */
final class GridHelper1 {
	
	private GridHelper1() {}
	
	private static class Field {
		private static final String TITLE		= "title";
		private static final String LABEL		= "label";
		private static final String HINT		= "hint";
		private static final String TABLE		= "table";
		private static final String FILTERS		= "filters";
		private static final String COLUMNS		= "columns";
		private static final String FIELDS		= "fields";
		private static final String PICKS		= "picks";
		private static final String CHILDREN	= "children";
		private static final String LABELS		= "labels";
		private static final String FORMS		= "forms";
	}
	
	/**
	 * Codes are read from: title; table filter and column labels; field labels and hints; each
	 * pick's title and table; children, recursively, with title, table, fields and label titles;
	 * form titles and fields.
	 */
	static StringSet getWords(JsonNode grid) {
		StringSet codes = new StringSet();
		getCode(codes, grid, Field.TITLE);
		getTable(codes, grid);
		getFields(codes, grid);
		getPicks(codes, grid);
		getChildren(codes, grid);
		getForms(codes, grid);
		return codes;
	}
	
	static void setWords(StringMap words, JsonNode grid) {
		setCode(words, grid, Field.TITLE);
		setTable(words, grid);
		setFields(words, grid);
		setPicks(words, grid);
		setChildren(words, grid);
		setForms(words, grid);
	}
	
	private static void getCode(StringSet codes, JsonNode node, String key) {
		if (node.has(key)) {
			codes.add(node.get(key).asText());
		}
	}
	
	private static void getTable(StringSet codes, JsonNode node) {
		if (node.has(Field.TABLE)) {
			JsonNode table = node.get(Field.TABLE);
			if (table.has(Field.FILTERS)) {
				// These arrays are cast directly, so a non-array value here throws
				// ClassCastException.
				ArrayNode filters = (ArrayNode) table.get(Field.FILTERS);
				for (JsonNode filter : filters) {
					getCode(codes, filter, Field.LABEL);
				}
			}
			if (table.has(Field.COLUMNS)) {
				ArrayNode columns = (ArrayNode) table.get(Field.COLUMNS);
				for (JsonNode column : columns) {
					getCode(codes, column, Field.LABEL);
				}
			}
		}
	}
	
	private static void getFields(StringSet codes, JsonNode node) {
		if (node.has(Field.FIELDS)) {
			ArrayNode fields = (ArrayNode) node.get(Field.FIELDS);
			for (JsonNode field : fields) {
				getCode(codes, field, Field.LABEL);
				getCode(codes, field, Field.HINT);
			}
		}
	}
	
	private static void getPicks(StringSet codes, JsonNode node) {
		if (node.has(Field.PICKS)) {
			JsonNode picks 				= node.get(Field.PICKS);
			// "picks" is an object keyed by pick name, not an array.
			Iterator<String> iterator 	= picks.fieldNames();
			while (iterator.hasNext()) {
				String name 	= iterator.next();
				JsonNode pick 	= picks.get(name);
				getCode(codes, pick, Field.TITLE);
				getTable(codes, pick);
			}
		}
	}
	
	private static void getChildren(StringSet codes, JsonNode node) {
		if (node.has(Field.CHILDREN)) {
			ArrayNode children = (ArrayNode) node.get(Field.CHILDREN);
			for (JsonNode child : children) {
				getCode(codes, child, Field.TITLE);
				getTable(codes, child);
				getFields(codes, child);
				if (child.has(Field.LABELS)) {
					ArrayNode labels = (ArrayNode) child.get(Field.LABELS);
					for (JsonNode label : labels) {
						getCode(codes, label, Field.TITLE);
					}
				}
				// Recurses once for each level of nested children.
				getChildren(codes, child);
			}
		}
	}
	
	private static void getForms(StringSet codes, JsonNode node) {
		if (node.has(Field.FORMS)) {
			ArrayNode forms = (ArrayNode) node.get(Field.FORMS);
			for (JsonNode form : forms) {
				getCode(codes, form, Field.TITLE);
				getFields(codes, form);
			}
		}
	}
	
	/**
	 * Rewrites the grid in place and keeps the original text when there is no translation. The
	 * node must be an object for the cast to hold.
	 */
	private static void setCode(StringMap words, JsonNode node, String key) {
		if (node.has(key)) {
			String word = words.get(node.get(key).asText());
			if (word != null) {
				((ObjectNode) node).put(key, word);
			}
		}
	}
	
	private static void setTable(StringMap words, JsonNode node) {
		if (node.has(Field.TABLE)) {
			JsonNode table = node.get(Field.TABLE);
			if (table.has(Field.FILTERS)) {
				ArrayNode filters = (ArrayNode) table.get(Field.FILTERS);
				for (JsonNode filter : filters) {
					setCode(words, filter, Field.LABEL);
				}
			}
			if (table.has(Field.COLUMNS)) {
				ArrayNode columns = (ArrayNode) table.get(Field.COLUMNS);
				for (JsonNode column : columns) {
					setCode(words, column, Field.LABEL);
				}
			}
		}
	}
	
	private static void setFields(StringMap words, JsonNode node) {
		if (node.has(Field.FIELDS)) {
			ArrayNode fields = (ArrayNode) node.get(Field.FIELDS);
			for (JsonNode field : fields) {
				setCode(words, field, Field.LABEL);
				setCode(words, field, Field.HINT);
			}
		}
	}
	
	private static void setPicks(StringMap words, JsonNode node) {
		if (node.has(Field.PICKS)) {
			JsonNode picks 				= node.get(Field.PICKS);
			Iterator<String> iterator 	= picks.fieldNames();
			while (iterator.hasNext()) {
				String name 	= iterator.next();
				JsonNode pick 	= picks.get(name);
				setCode(words, pick, Field.TITLE);
				setTable(words, pick);
			}
		}
	}
	
	private static void setChildren(StringMap words, JsonNode node) {
		if (node.has(Field.CHILDREN)) {
			ArrayNode children = (ArrayNode) node.get(Field.CHILDREN);
			for (JsonNode child : children) {
				setCode(words, child, Field.TITLE);
				setTable(words, child);
				setFields(words, child);
				if (child.has(Field.LABELS)) {
					ArrayNode labels = (ArrayNode) child.get(Field.LABELS);
					for (JsonNode label : labels) {
						setCode(words, label, Field.TITLE);
					}
				}
				setChildren(words, child);
			}
		}
	}
	
	private static void setForms(StringMap words, JsonNode node) {
		if (node.has(Field.FORMS)) {
			ArrayNode forms = (ArrayNode) node.get(Field.FORMS);
			for (JsonNode form : forms) {
				setCode(words, form, Field.TITLE);
				setFields(words, form);
			}
		}
	}
	
}
