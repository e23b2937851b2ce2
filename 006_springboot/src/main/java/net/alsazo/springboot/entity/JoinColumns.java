/*
 * Maps one relationship field to the foreign-key columns that link its owning (source) entity to
 * the related (target) entity described by entityInfo. The constructor resolves columns in a fixed
 * order: @JoinColumns or @JoinColumn first, then @PrimaryKeyJoinColumns or @PrimaryKeyJoinColumn,
 * and, when no join-column annotation is present at all, @ManyToOne names derived from the target
 * id. This yields an unmodifiable column-to-field map, a column-to-referenced-column map and, for
 * annotated joins, a JoinObject of source and target field paths. A ColumnValue chosen by the
 * target's id type reads and writes single columns, and writeToObject copies source-side key
 * values into the related object.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.PrimaryKeyJoinColumns;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.object.StringMap;

public class JoinColumns {
	
	private final FieldInfo fieldInfo; // target field
	private final @JsonIgnore EntityInfo entityInfo;
	private final Map<String, FieldInfo> colums; // target columns
	private final StringMap relations;
	private final ColumnValue columnValue;
	
	/**
	 * Not final because handleJoinColumns assigns it while the constructor runs, before the final
	 * fields are set.
	 */
	private InternalClass.JoinObject joinObject;
	
	JoinColumns(FieldInfo fieldInfo, EntityInfo entityInfo) {
		Map<String, FieldInfo> columnFields = new LinkedHashMap<>();
		StringMap referencedColumns = new StringMap();
		
		boolean hasJoinColumns = handleJoinColumns(fieldInfo, entityInfo, columnFields, referencedColumns);
		// The @ManyToOne fallback runs only when no join-column annotation exists, so @JoinColumn
		// annotations that all have empty names still block it.
		if (columnFields.isEmpty() && joinObject == null && !hasJoinColumns) {
			handleManyToOne(fieldInfo, entityInfo, columnFields, referencedColumns);
		}
		
		this.fieldInfo = fieldInfo;
		this.entityInfo = entityInfo;
		this.colums = Collections.unmodifiableMap(columnFields);
		this.relations = StringMap.unmodifiable(referencedColumns);
		
		// The accessor depends on the target's id type: an embedded id keeps the mapped fields
		// inside the id object, not on the entity itself.
		IdInfo idInfo = entityInfo.getIdInfo();
		ColumnValue columnAccessor;
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			columnAccessor = getEmbeddedIdColumnValue(idInfo);
		} else {
			columnAccessor =  new ColumnValue() {
				@Override
				public boolean setValue(Object object, String column, Object value) throws Exception {
					// Here object is a target instance and colInfo is the target field the column
					// resolves to; the raw value is converted to that field's type before it is
					// stored.
					FieldInfo colInfo = colums.get(column);
					if (colInfo != null) {
						colInfo.setValue(object, colInfo.convert(value));
						return true;
					}
					return false;
				}
				
				@Override
				public EntityNative.Parameter getParameter(Object object, String column) throws Exception {
					// Here object is a source instance: the relationship field is read first, and
					// a null relation still yields a parameter with the column's type and a null
					// value.
					FieldInfo finfo = colums.get(column);
					Object value = JoinColumns.this.fieldInfo.getValue(object);
					return EntityNative.Parameter.of(
						finfo.getHibernateType(),
						value != null ? finfo.getValue(value) : null
					);
				}
			};
		}
		this.columnValue = columnAccessor;		
	}
	
	private boolean handleJoinColumns(
			FieldInfo fieldInfo, EntityInfo entityInfo,
			Map<String, FieldInfo> columnFields, StringMap referencedColumns) {
		boolean hasJoinColumns = false;
		// The container annotation wins; the repeatable @JoinColumn lookup is used only without
		// it.
		jakarta.persistence.JoinColumns anJoinColumns = fieldInfo.getAnnotation(jakarta.persistence.JoinColumns.class);
		if (anJoinColumns != null) {
			hasJoinColumns = true;
			joinObject = populate(fieldInfo, entityInfo, columnFields, referencedColumns, anJoinColumns.value());
		} else {
			JoinColumn[] anJcolumns = fieldInfo.getAnnotationsByType(JoinColumn.class);
			// True whenever at least one annotation exists, even if every one is skipped later for
			// having an empty name.
			hasJoinColumns = anJcolumns != null && anJcolumns.length != 0;
			joinObject = populate(fieldInfo, entityInfo, columnFields, referencedColumns, anJcolumns);
		}
		// Primary-key join columns are consulted only when the join-column pass produced neither
		// columns nor a join object.
		if (columnFields.isEmpty() && joinObject == null) {
			PrimaryKeyJoinColumns anPkJoinColumns = fieldInfo.getAnnotation(PrimaryKeyJoinColumns.class);
			if (anPkJoinColumns != null) {
				joinObject = populate(fieldInfo, entityInfo, anPkJoinColumns.value());
			} else {
				PrimaryKeyJoinColumn[] anPkColumns = fieldInfo.getAnnotationsByType(PrimaryKeyJoinColumn.class);
				if (anPkColumns != null) {
					joinObject = populate(fieldInfo, entityInfo, anPkColumns);
				}
			}
		}
		return hasJoinColumns;
	}
	
	/**
	 * Builds implicit column names as fieldName_column; for a field customer whose target id
	 * column is id, the key customer_id maps to the target id field and references id.
	 */
	private void handleManyToOne(
			FieldInfo fieldInfo, EntityInfo entityInfo,
			Map<String, FieldInfo> columnFields, StringMap referencedColumns) {
		ManyToOne anManyToOne = fieldInfo.getAnnotation(ManyToOne.class);
		if (anManyToOne != null) {
			IdInfo refIdInfo = entityInfo.getIdInfo(); // PK
			if (EntityIdType.EMBEDDED == refIdInfo.getIdType()) {
				EntityInfo embeddedInfo = refIdInfo.getEmbeddedEntityInfo();
				// With an embedded id, each field of the embeddable supplies one column instead of
				// the id fields of the entity.
				for (String name : embeddedInfo.getFieldInfoNames()) {
					FieldInfo feInfo = embeddedInfo.getFieldInfo(name);
					columnFields.put(fieldInfo.getName() + "_" + feInfo.getColumn().getName(), feInfo);
					referencedColumns.put(fieldInfo.getName() + "_" + feInfo.getColumn().getName(), feInfo.getColumn().getName());
				}
			} else {
				for (String name : refIdInfo.getFields()) {
					FieldInfo feInfo = entityInfo.getFieldInfo(name);
					columnFields.put(fieldInfo.getName() + "_" + feInfo.getColumn().getName(), feInfo);
					referencedColumns.put(fieldInfo.getName() + "_" + feInfo.getColumn().getName(), feInfo.getColumn().getName());
				}
			}
		}
	}
	
	/**
	 * Both methods take the first id field of the target as its embedded id holder, so the
	 * embedded id must be declared as a single field.
	 */
	private ColumnValue getEmbeddedIdColumnValue(IdInfo idInfo) {
		return new ColumnValue() {
			
			@Override
			public boolean setValue(Object object, String column, Object value) throws Exception {
				FieldInfo colInfo = colums.get(column);
				if (colInfo != null) {
					// The id object is created on demand and written back, so setting the first
					// column of a fresh target also builds its id.
					FieldInfo fid = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
					Object oid = fid.getValue(object);
					if (oid == null) {
						oid = idInfo.getEmbeddedEntityInfo().createEntity();
					}
					colInfo.setValue(oid, colInfo.convert(value));
					fid.setValue(object, oid);
					return true;
				}
				return false;
			}
			
			@Override
			public EntityNative.Parameter getParameter(Object object, String column) throws Exception {
				FieldInfo finfo = colums.get(column);
				Object value = fieldInfo.getValue(object);
				EntityNative.Parameter parameter;
				if (value != null) {
					FieldInfo fid = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
					// The column value is read from the embedded id object of the related entity,
					// not from the entity directly.
					Object oid = fid.getValue(value);
					parameter = EntityNative.Parameter.of(
						finfo.getHibernateType(),
						finfo.getValue(oid)
					);
				} else {
					parameter = EntityNative.Parameter.of(
						finfo.getHibernateType(),
						null
					);
				}
				return parameter;
			}
		};
		
	}
	
	private InternalClass.JoinObject populate(
			FieldInfo fieldInfo, EntityInfo entityInfo,
			Map<String, FieldInfo> columnFields, StringMap referencedColumns, JoinColumn[] joinColumns) {
		InternalClass.JoinObject newJoinObject = null;
		if (joinColumns != null && joinColumns.length != 0) {

			// Attribute overrides on an embedded id let join column names resolve to fields nested
			// inside the id.
			EntityInfo sourceEntityInfo = fieldInfo.getEntityInfo();
			IdInfo sourceIdInfo = sourceEntityInfo.getIdInfo();
			FieldInfo sourceEmbeddedInfo = null;
			AttributeOverrides sourceAttrOvers = null;
			if (EntityIdType.EMBEDDED == sourceIdInfo.getIdType()) {
				sourceEmbeddedInfo = sourceEntityInfo.getFieldInfo(sourceIdInfo.getFields().iterator().next());
				if (sourceEmbeddedInfo.hasAttributeOverrides()) {
					sourceAttrOvers = sourceEmbeddedInfo.getAttributeOverrides();
				}
			}
			
			EntityInfo targetEntityInfo = entityInfo;
			IdInfo targetIdInfo = targetEntityInfo.getIdInfo();
			FieldInfo targetEmbeddedInfo = null;
			AttributeOverrides targetAttrOvers = null;
			if (EntityIdType.EMBEDDED == targetIdInfo.getIdType()) {
				targetEmbeddedInfo = targetEntityInfo.getFieldInfo(targetIdInfo.getFields().iterator().next());
				if (targetEmbeddedInfo.hasAttributeOverrides()) {
					targetAttrOvers = targetEmbeddedInfo.getAttributeOverrides();
				}
			}
			
			newJoinObject = new InternalClass.JoinObject();
			newJoinObject.sourceObject = sourceEntityInfo;
			newJoinObject.targetObject = targetEntityInfo;
			
			// Ends true only when every named join column allows null; one non-nullable column
			// makes the relationship field non-nullable.
			boolean nullable = true;
			for (JoinColumn joinColumn : joinColumns) {
				nullable = populateJoinColumn(
					entityInfo, 
					columnFields, 
					referencedColumns, 
					joinColumn, 
					newJoinObject, 
					nullable, 
					sourceEntityInfo, 
					sourceEmbeddedInfo, 
					sourceAttrOvers, 
					targetEntityInfo, 
					targetEmbeddedInfo, 
					targetAttrOvers
				);
			}
			// Written only when at least one @JoinColumn was given; otherwise params.nullable
			// keeps its previous value.
			fieldInfo.params.nullable = nullable;
		}
		return newJoinObject;
	}
	
	private boolean populateJoinColumn(
			EntityInfo entityInfo,
			Map<String, FieldInfo> columnFields, StringMap referencedColumns, 
			JoinColumn joinColumn, InternalClass.JoinObject newJoinObject, boolean nullable, Object... args) {
		EntityInfo sourceEntityInfo = (EntityInfo)args[0];
		FieldInfo sourceEmbeddedInfo = (FieldInfo)args[1];
		AttributeOverrides sourceAttrOvers = (AttributeOverrides)args[2];
		EntityInfo targetEntityInfo = (EntityInfo)args[3];
		FieldInfo targetEmbeddedInfo = (FieldInfo)args[4];
		AttributeOverrides targetAttrOvers = (AttributeOverrides)args[5];
		
		String name = joinColumn.name();
		// A column without a name adds no join field and leaves nullable unchanged.
		if (!name.isEmpty()) {
			
			InternalClass.JoinField joinField = new InternalClass.JoinField();
			if (nullable && !joinColumn.nullable()) {
				nullable = false;
			}
			
			String refName = joinColumn.referencedColumnName();
			// With no referencedColumnName, the target column is looked up under the join column's
			// own name, so order_id is matched to a target column order_id.
			if (refName.isEmpty()) {
				refName = name;
			}
			
			populateJoinColumnForTarget(
				entityInfo, 
				columnFields, 
				referencedColumns, 
				joinColumn, 
				joinField, 
				refName, 
				targetEntityInfo, 
				targetEmbeddedInfo,
				targetAttrOvers
			);
			
			populateJoinColumnForSource(
				sourceEntityInfo, 
				sourceEmbeddedInfo, 
				sourceAttrOvers, 
				joinField, 
				name
			);
			
			newJoinObject.joinFields.add(joinField);
		}
		return nullable;
	}
	
	
	private void populateJoinColumnForTarget(
			EntityInfo entityInfo,
			Map<String, FieldInfo> columnFields, StringMap referencedColumns, 
			JoinColumn joinColumn, InternalClass.JoinField joinField, String refName, Object... args) {
		EntityInfo targetEntityInfo = (EntityInfo)args[0];
		FieldInfo targetEmbeddedInfo = (FieldInfo)args[1];
		AttributeOverrides targetAttrOvers = (AttributeOverrides)args[2];
		
		String name = joinColumn.name();
		
		FieldInfo tgtFieldInfo = null;
		boolean isTgtAttrOvers = false;
		// With target overrides present the column is searched only among them, and the resulting
		// path becomes embedded id field then inner field.
		if (targetAttrOvers != null) {
			tgtFieldInfo = targetAttrOvers.getFieldInfo(refName);
			isTgtAttrOvers = true;
		} else {
			tgtFieldInfo = entityInfo.getColumnInfo(refName);
		}
		IdInfo targetIdInfo = targetEntityInfo.getIdInfo();
		// An unresolved name still falls back to the first id field when the target has a standard
		// id.
		if (tgtFieldInfo == null && EntityIdType.STANDARD == targetIdInfo.getIdType()) {
			tgtFieldInfo = targetEntityInfo.getFieldInfo(targetIdInfo.getFields().iterator().next());
		}
		if (tgtFieldInfo != null) {
			if (isTgtAttrOvers) {
				joinField.targetFields.add(targetEmbeddedInfo);
			}
			joinField.targetFields.add(tgtFieldInfo);
			
			// Read-only join columns (not insertable or not updatable) are kept out of the
			// writable column map but still recorded as relations.
			if (joinColumn.insertable() && joinColumn.updatable()) {						
				columnFields.put(name, tgtFieldInfo);
			}
			referencedColumns.put(name, refName);
		}
	}
	
	private void populateJoinColumnForSource(
			EntityInfo sourceEntityInfo, FieldInfo sourceEmbeddedInfo,
			AttributeOverrides sourceAttrOvers, InternalClass.JoinField joinField, String name) {
		boolean isSrcAttrOvers = false;
		// Unlike the target side, the plain column lookup comes first and overrides are tried only
		// when it fails.
		FieldInfo srcFieldInfo = sourceEntityInfo.getColumnInfo(name);
		if (srcFieldInfo == null && sourceAttrOvers != null) {
			srcFieldInfo = sourceAttrOvers.getFieldInfo(name);
			isSrcAttrOvers = true;
		}
		if (srcFieldInfo != null) {
			if (isSrcAttrOvers) {
				joinField.sourceFields.add(sourceEmbeddedInfo);
			}
			joinField.sourceFields.add(srcFieldInfo);
		}
	}
	
	private InternalClass.JoinObject populate(
			FieldInfo fieldInfo, EntityInfo entityInfo, PrimaryKeyJoinColumn[] pkJoinColumns) {
		InternalClass.JoinObject newJoinObject = null;
		// Zero or several primary-key join columns give no join object at all.
		if (pkJoinColumns != null && pkJoinColumns.length == 1) {
			PrimaryKeyJoinColumn pkJoinColumn = pkJoinColumns[0];
			EntityInfo sourceEntityInfo = fieldInfo.getEntityInfo();
			EntityInfo targetEntityInfo = entityInfo;
			newJoinObject = new InternalClass.JoinObject();
			newJoinObject.sourceObject = sourceEntityInfo;
			newJoinObject.targetObject = targetEntityInfo;
			
			FieldInfo srcFieldInfo = sourceEntityInfo.getColumnInfo(pkJoinColumn.name());
			if (srcFieldInfo == null) {
				srcFieldInfo = sourceEntityInfo.getFieldInfo(
					sourceEntityInfo.getIdInfo().getFields().iterator().next()
				);
			}
			// The target side always joins on its first id field, whatever the annotation names.
			FieldInfo tgtFieldInfo = targetEntityInfo.getFieldInfo(
				targetEntityInfo.getIdInfo().getFields().iterator().next()
			);
			
			InternalClass.JoinField joinField = new InternalClass.JoinField();
			joinField.sourceFields.add(srcFieldInfo);
			joinField.targetFields.add(tgtFieldInfo);
			
			newJoinObject.joinFields.add(joinField);
			// A primary-key join is always marked non-nullable.
			fieldInfo.params.nullable = false;
		}
		return newJoinObject;
	}
	
	public boolean isColumnEmpty() {
		return colums.isEmpty();
	}
	
	public Set<String> getColums() {
		return colums.keySet();
	}
	
	public FieldInfo getFieldInfo(String column) {
		return colums.get(column);
	}
	
	public boolean isRelationEmpty() {
		return relations.isEmpty();
	}
	
	public StringMap getRelations() {
		return relations;
	}
	
	public boolean hasJoinObject() {
		return joinObject != null;
	}
	
	public Object createObject() throws Exception {
		return entityInfo.createEntity();
	}
	
	public boolean setValue(Object object, String column, Object value) throws Exception {
		// A null object or null value is ignored and reported as not set.
		if (object != null && value != null) {
			return columnValue.setValue(object, column, value);
		}
		return false;
	}
	
	public EntityNative.Parameter getParameter(Object object, String column) throws Exception {
		if (object != null) {
			return columnValue.getParameter(object, column);
		}
		return null;
	}
	
	public void writeToObject(Object object) throws Exception {
		// Applies only when the object is an instance of the source entity class; any other object
		// is left untouched.
		if (joinObject != null && joinObject.sourceObject.getEntityClass().isAssignableFrom(object.getClass())) {
			EntityInfo targetObject = joinObject.targetObject;
			for (InternalClass.JoinField joinField : joinObject.joinFields) {
				List<FieldInfo> sourceFields = joinField.sourceFields;
				List<FieldInfo> targetFields = joinField.targetFields;
				// A join field whose source or target path was not resolved is skipped.
				if (sourceFields.isEmpty() || targetFields.isEmpty()) {
					continue;
				}
				Object sourceValue = writeToObjectGetSourceValue(sourceFields, object);
				if (sourceValue != null) {
					// The related object is reread from the field on each pass, so a second join
					// field fills the object created or stored by the first.
					Object targetValue = writeToObjectGetTargetValue(targetObject, object);
					writeToObjectFields(targetValue, targetFields, sourceValue);
					fieldInfo.setValue(object, targetValue);
				}
			}
		}
	}
	
	/**
	 * Walks the source path from the entity, such as embedded id then column field, returning null
	 * as soon as a step is null.
	 */
	private Object writeToObjectGetSourceValue(List<FieldInfo> sourceFields, Object object) throws Exception {
		Object sourceValue = object;
		for (FieldInfo sourceField : sourceFields) {
			sourceValue = sourceField.getValue(sourceValue);
			if (sourceValue == null) {
				break;
			}
		}
		return sourceValue;
	}
	
	private Object writeToObjectGetTargetValue(EntityInfo targetObject, Object object) throws Exception {
		Object targetValue = fieldInfo.getValue(object);
		if (targetValue == null) {
			targetValue = targetObject.createEntity();
		}
		return targetValue;
	}
	
	private void writeToObjectFields(Object targetValue, List<FieldInfo> targetFields, Object sourceValue) throws Exception  {
		Object prevValue = targetValue;
		for (FieldInfo targetField : targetFields) {
			// Entity and embedded steps are descended, creating missing objects; for target path
			// [embeddedId, orderNo] a null embeddedId is created and then orderNo receives the
			// source value unconverted.
			if (Converter.isEntity(targetField.getConverter()) || targetField.isEmbedded()) {
				Object nextValue = targetField.getValue(prevValue);
				if (nextValue == null) {
					nextValue = targetField.createEntity();
				}
				targetField.setValue(prevValue, nextValue);
				prevValue = nextValue;
			} else {
				if (prevValue != null) {
					targetField.setValue(prevValue, sourceValue);
				}
			}
		}
	}
	
}
