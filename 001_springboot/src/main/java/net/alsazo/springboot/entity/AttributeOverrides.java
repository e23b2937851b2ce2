/*
 * Maps the columns of one embedded field to the fields of its embedded type, so values can be
 * moved between rows and an embedded object by column name. The constructor fills the map from
 * @AttributeOverrides or @AttributeOverride entries. For an @EmbeddedId with no matching
 * overrides, it uses each field's own column instead. A non-empty result is registered in the
 * embedded EntityInfo under the owning field's name. setValue fills an object made by
 * createObject, while getParameter reads a column back out of the owning entity.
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
	/**
	 * Maps column name to embedded FieldInfo, sorted by the TreeMap and read-only once the
	 * constructor wraps it.
	 */
	private final Map<String, FieldInfo> colums;
	
	AttributeOverrides(FieldInfo embeddedField, EntityInfo embeddedEntityInfo) {
		Map<String, FieldInfo> columnFields = new TreeMap<>();
		
		jakarta.persistence.AttributeOverrides anAttributeOverrides = embeddedField.getAnnotation(jakarta.persistence.AttributeOverrides.class);
		if (anAttributeOverrides != null) {
			populate(embeddedEntityInfo, columnFields, anAttributeOverrides.value());
		} 
		else {
			// Without the container annotation, repeated single @AttributeOverride entries are
			// gathered here; an empty array adds nothing.
			AttributeOverride[] anAttrs = embeddedField.getAnnotationsByType(AttributeOverride.class);
			populate(embeddedEntityInfo, columnFields, anAttrs);
		}
		
		// The @EmbeddedId fallback runs only when no override matched a field known to the
		// embedded entity.
		if (columnFields.isEmpty()) {
			EmbeddedId anEmbeddedId = embeddedField.getAnnotation(EmbeddedId.class);
			if (anEmbeddedId != null) {
				for (String name : embeddedEntityInfo.getFieldInfoNames()) {
					FieldInfo finfo = embeddedEntityInfo.getFieldInfo(name);
					columnFields.put(finfo.getColumn().getName(), finfo);
				}
			}
		}
		
		this.fieldInfo = embeddedField;
		this.entityInfo = embeddedEntityInfo;
		this.colums = Collections.unmodifiableMap(columnFields);
		// Empty instances are not registered, so lookups through attributeOverrides only ever find
		// fields with at least one column.
		if (!colums.isEmpty()) {
			this.entityInfo.attributeOverrides.put(fieldInfo.getName(), this);
		}
	}
	
	private void populate(
		EntityInfo embeddedEntityInfo, 
		Map<String, FieldInfo> columnFields, 
		AttributeOverride[] attributeOverrides
	) {
		if (attributeOverrides == null || attributeOverrides.length == 0) {
			return;
		}
		for (AttributeOverride attributeOverride : attributeOverrides) {
			String name = attributeOverride.name();
			FieldInfo finfo = embeddedEntityInfo.getFieldInfo(name);
			// Overrides naming an unknown field are skipped silently; two overrides with the same
			// column name leave the later one in the map.
			if (finfo != null) {
				Column column = attributeOverride.column();
				columnFields.put(column.name(), finfo);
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
		// A null object, null value or unknown column yields false instead of an exception;
		// otherwise the value passes through finfo.convert before it is stored.
		if (object == null || value == null) {
			return false;
		}
		FieldInfo finfo = colums.get(column);
		if (finfo == null) {
			return false;
		}
		finfo.setValue(object, finfo.convert(value));
		return true;
	}
	
	public EntityNative.Parameter getParameter(Object object, String column) throws Exception {
		if (object == null) {
			return null;
		}
		// Two reads are needed: the owning field gives the embedded object, then finfo takes the
		// column's field from it, e.g. entity.id first and then id.orderId.
		Object value = fieldInfo.getValue(object);
		FieldInfo finfo = colums.get(column);
		if (value == null || finfo == null) {
			return null;
		}
		Object pval = finfo.getValue(value);
		return EntityNative.Parameter.of(finfo.getHibernateType(), pval);
	}
	
}
