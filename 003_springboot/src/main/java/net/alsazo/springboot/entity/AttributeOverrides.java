/*
 * Maps column names to the fields of an embedded type so that native SQL code can read and write
 * those fields by column. The constructor collects column-to-field pairs from the owning field's
 * override annotations, or, for an @EmbeddedId without overrides, from each field's own column. It
 * registers itself in the given entity info under the owning field's name only when the map is
 * non-empty. setValue writes converted values into an object made by createObject, and
 * getParameter reads a column's value out of a parent object's embedded value.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AttributeOverrides {

	private final FieldInfo fieldInfo;
	private final EntityInfo entityInfo;
	private final Map<String, FieldInfo> colums;
	
	protected AttributeOverrides(FieldInfo fieldInfo, EntityInfo entityInfo) {
		// A TreeMap keeps the columns sorted by name, so getColums returns them in alphabetical
		// order.
		Map<String, FieldInfo> columnMap = new TreeMap<>();
		jakarta.persistence.AttributeOverrides attributeOverrides = fieldInfo.getAnnotation(jakarta.persistence.AttributeOverrides.class);
		// The container annotation takes precedence, and individual @AttributeOverride annotations
		// are read only when it is absent.
		if (attributeOverrides != null) {
			this.populate(entityInfo, columnMap, attributeOverrides.value());
		} else {
			AttributeOverride[] attributes = fieldInfo.getAnnotationsByType(AttributeOverride.class);
			this.populate(entityInfo, columnMap, attributes);
		}
		if (columnMap.isEmpty()) {
			EmbeddedId embeddedId = fieldInfo.getAnnotation(EmbeddedId.class);
			if (embeddedId != null) {
				for (String name : entityInfo.getFieldInfoNames()) {
					FieldInfo field = entityInfo.getFieldInfo(name);
					columnMap.put(field.getColumn().getName(), field);
				}
			}
		}
		this.fieldInfo = fieldInfo;
		this.entityInfo = entityInfo;
		this.colums = Collections.unmodifiableMap(columnMap);
		if (!this.colums.isEmpty()) {
			this.entityInfo.attributeOverrides.put(this.fieldInfo.getName(), this);
		}
	}
	
	private void populate(EntityInfo entityInfo, Map<String, FieldInfo> columnMap, AttributeOverride[] attributeOverrides) {
		if ((attributeOverrides == null) || (attributeOverrides.length == 0)) {
			return;
		}
		for (AttributeOverride attributeOverride : attributeOverrides) {
			final String name = attributeOverride.name();
			FieldInfo field = entityInfo.getFieldInfo(name);
			// Overrides that name an unknown field are skipped; when two overrides use the same
			// column, the later one replaces the earlier one.
			if (field != null) {
				Column column = attributeOverride.column();
				columnMap.put(column.name(), field);
			}
		}
	}
	
	public Set<String> getColums() {
		return colums.keySet();
	}
	
	public boolean isEmpty() {
		return colums.isEmpty();
	}
	
	public FieldInfo getFieldInfo(String column) {
		return colums.get(column);
	}
	
	public Object createObject() throws Exception {
		return entityInfo.createEntity();
	}
	
	public boolean setValue(Object object, String column, Object value) throws Exception {
		// A null object or value writes nothing and reports false, just as an unknown column does.
		if ((object == null) || (value == null)) {
			return false;
		}
		FieldInfo field = colums.get(column);
		if (field != null) {
			field.setValue(object, field.convert(value));
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when the parent object is null, its embedded value is null, or the column is
	 * not mapped.
	 */
	public EntityNative.Parameter getParameter(Object object, String column) throws Exception {
		if (object != null) {
			Object value = fieldInfo.getValue(object);
			FieldInfo field = colums.get(column);
			if ((value != null) && (field != null)) {
				Object pval = field.getValue(value);
				return EntityNative.Parameter.of(field.getHibernateType(), pval);
			}
		}
		return null;
	}
	
}
