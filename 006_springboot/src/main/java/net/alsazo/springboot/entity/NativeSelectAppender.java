/*
 * Appends a field's column or columns to a native select list and returns the next select index.
 * The factory picks by mapping, in this order: attribute overrides or join columns add all their
 * columns, and a plain column adds one. A field with none of these adds nothing and is not
 * recorded in the select. A recorded field is added to select.getFields() once while the index
 * advances by its column count, e.g. from 3 to 5 for two join columns.
 */
package net.alsazo.springboot.entity;

import java.util.Set;

import net.alsazo.springboot.entity.EntityNative.Select;

@FunctionalInterface
interface NativeSelectAppender {
	
	Integer appendSelect(Select select, StringBuilder query, String alias, Integer idxSelect, boolean commaAtFirst);
	
	static NativeSelectAppender of(FieldInfo info) {
		NativeSelectAppender appender = null;
		if (info.hasAttributeOverrides()) {
			appender = (select, query, alias, idxSelect, commaAtFirst) -> {
				Set<String> columns = info.getAttributeOverrides().getColums();
				for (String column: columns) {
					// The same commaAtFirst flag is passed unchanged for every column.
					EntityNative0.appendSelect(column, query, alias, commaAtFirst);
				}
				select.getFields().add(info);
				return idxSelect + columns.size();
			};
		} else if (info.hasJoinColumns()) {
			appender = (select, query, alias, idxSelect, commaAtFirst) -> {
				Set<String> columns = info.getJoinColumns().getColums();
				for (String column: columns) {
					EntityNative0.appendSelect(column, query, alias, commaAtFirst);
				}
				select.getFields().add(info);
				return idxSelect + columns.size();
			};		
		} else if (info.getColumn() != null) {
			appender = (select, query, alias, idxSelect, commaAtFirst) -> {
				EntityNative0.appendSelect(info.getColumn().getName(), query, alias, commaAtFirst);
				select.getFields().add(info);
				return idxSelect + 1;
			};	
		} else {
			// A field with no mapped column leaves the query, the field list and the index
			// untouched.
			appender = (select, query, alias, idxSelect, commaAtFirst) -> idxSelect;
		}
		return appender;
	}
	
}
