/*
 * Describes how a relation field maps onto database columns, built once from its JPA annotations.
 * The constructor tries the annotations in order: @JoinColumns or repeated @JoinColumn, then the
 * primary-key join columns, then a default for @ManyToOne. It records a column-to-target-field
 * map, a column-to-referenced-column map and a JoinObject of source and target field paths. A
 * ColumnValue strategy, chosen by the target's id type, turns a source object into query
 * parameters and writes column values onto a target object. writeToObject copies foreign-key
 * values from a source object into its related object.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.PrimaryKeyJoinColumns;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityNative.Parameter;

@SuppressWarnings("unchecked")
public class JoinColumns {

	/**
	 * Relation field on the source entity whose value is the related object.
	 */
	private final FieldInfo fieldInfo;

	/**
	 * The related target entity; Jackson leaves it out of JSON output.
	 */
	@JsonIgnore
	private final EntityInfo entityInfo;

	/**
	 * Maps a join column name to the target field that holds its value; unmodifiable after
	 * construction.
	 */
	private final Map<String, FieldInfo> colums;

	/**
	 * Maps a join column name to its referenced target column, including columns that are not both
	 * insertable and updatable.
	 */
	private final Map<String, String> relations;

	/**
	 * Fixed in the constructor by whether the target id is embedded.
	 */
	private final ColumnValue columnValue;

	private JoinObject joinObject;


	protected JoinColumns(FieldInfo fieldInfoEi, EntityInfo entityInfoEi) {
		Map<String, FieldInfo> columsEi = new LinkedHashMap<String, FieldInfo>();
		Map<String, String> relationsEi = new LinkedHashMap<String, String>();

		boolean hasJoinColumns = false;
		jakarta.persistence.JoinColumns anJoinColumns = fieldInfoEi.getAnnotation(jakarta.persistence.JoinColumns.class);
		// A @JoinColumns container counts as declared join columns even if none of its entries has
		// a name, and that rules out the @ManyToOne default below.
		if (anJoinColumns != null) {
			hasJoinColumns = true;
			joinObject = populate(fieldInfoEi, entityInfoEi, columsEi, relationsEi, anJoinColumns.value());
		} else {
			JoinColumn anJcolumns[] = fieldInfoEi.getAnnotationsByType(JoinColumn.class);
			hasJoinColumns = (anJcolumns != null && anJcolumns.length != 0);
			joinObject = populate(fieldInfoEi, entityInfoEi, columsEi, relationsEi, anJcolumns);
		}

		// The primary-key join annotations are consulted only when the join-column annotations
		// produced neither columns nor a join object.
		if (columsEi.isEmpty() && joinObject == null) {
			PrimaryKeyJoinColumns anPkJoinColumns = fieldInfoEi.getAnnotation(PrimaryKeyJoinColumns.class);
			if (anPkJoinColumns != null) {
				joinObject = populate(fieldInfoEi, entityInfoEi, columsEi, anPkJoinColumns.value());
			} else {
				PrimaryKeyJoinColumn anPkColumns[] = fieldInfoEi.getAnnotationsByType(PrimaryKeyJoinColumn.class);
				if (anPkColumns != null) {
					joinObject = populate(fieldInfoEi, entityInfoEi, columsEi, anPkColumns);
				}
			}
		}

		if (columsEi.isEmpty() && joinObject == null) {
			// The default applies only when no join column was declared. Example: field customer,
			// whose target id column is id, yields column customer_id mapped to the id field and
			// related to id.
			if (!hasJoinColumns) {
				ManyToOne anManyToOne = fieldInfoEi.getAnnotation(ManyToOne.class);
				if (anManyToOne != null) {
					IdInfo refIdInfo = entityInfoEi.getIdInfo();
					// With an embedded target id, each field of the embeddable becomes one default
					// column.
					if (EntityIdType.EMBEDDED == refIdInfo.getIdType()) {
						EntityInfo embeddedInfo = refIdInfo.getEmbeddedEntityInfo();
						for (String name : embeddedInfo.getFieldInfoNames()) {
							FieldInfo feInfo = embeddedInfo.getFieldInfo(name);
							columsEi.put(fieldInfoEi.getName() + "_" + feInfo.getColumn().getName(), feInfo);
							relationsEi.put(fieldInfoEi.getName() + "_" + feInfo.getColumn().getName(), feInfo.getColumn().getName());
						}
					} else {
						for (String name : refIdInfo.getFields()) {
							FieldInfo feInfo = entityInfoEi.getFieldInfo(name);
							columsEi.put(fieldInfoEi.getName() + "_" + feInfo.getColumn().getName(), feInfo);
							relationsEi.put(fieldInfoEi.getName() + "_" + feInfo.getColumn().getName(), feInfo.getColumn().getName());
						}
					}
				}
			}
		}

		this.fieldInfo	= fieldInfoEi;
		this.entityInfo	= entityInfoEi;
		this.colums 	= Collections.unmodifiableMap(columsEi);
		this.relations 	= Collections.unmodifiableMap(relationsEi);

		final IdInfo idInfo = entityInfoEi.getIdInfo();
		ColumnValue columnValueEi = null;
		// The target id type decides whether column values sit directly on the target object or
		// inside its embedded id object.
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			columnValueEi = new ColumnValue() {
				@Override
				public boolean setValue(Object object, String column, Object value) throws Exception {
					FieldInfo colInfo = colums.get(column);
					if (colInfo != null) {
						// The embedded id is the target's first id field. It is created when
						// absent so the value has a home, then set back on the object.
						FieldInfo fid = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
						Object oid = fid.getValue(object);
						if (oid == null) {
							oid = idInfo.getEmbeddedEntityInfo().createEntity();
						}
						// convert adapts the raw column value to the field's type before it is
						// stored.
						colInfo.setValue(oid, colInfo.convert(value));
						fid.setValue(object, oid);
						return true;
					}
					return false;
				}
				@Override
				public Parameter getParameter(Object object, String column) throws Exception {
					Parameter parameter = null;
					FieldInfo finfo = colums.get(column);
					// Here object is the source entity. Its relation field yields the related
					// object, whose embedded id holds the column value; a null relation gives a
					// null parameter of the column's Hibernate type.
					Object value = fieldInfo.getValue(object);
					if (value != null) {
						FieldInfo fid = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
						Object oid = fid.getValue(value);
						parameter = Parameter.of(finfo.getHibernateType(), finfo.getValue(oid));
					} else {
						parameter = Parameter.of(finfo.getHibernateType(), null);
					}
					return parameter;
				}
			};
		} else {
			columnValueEi = new ColumnValue() {
				@Override
				public boolean setValue(Object object, String column, Object value) throws Exception {
					FieldInfo colInfo = colums.get(column);
					if (colInfo != null) {
						// Without an embedded id, the column's field is set directly on the target
						// object.
						colInfo.setValue(object, colInfo.convert(value));
						return true;
					}
					return false;
				}
				@Override
				public Parameter getParameter(Object object, String column) throws Exception {
					// Reads the related object from the source, then that column's field on it; a
					// null relation gives a typed null parameter.
					FieldInfo finfo = colums.get(column);
					Object value = fieldInfo.getValue(object);
					return Parameter.of(finfo.getHibernateType(), (value != null) ? finfo.getValue(value) : null);
				}
			};
		}
		columnValue = columnValueEi;
	}

	/**
	 * Resolves each named join column to a target field path and a source field path, filling
	 * columsEi and relationsEi along the way. Entries with an empty name are skipped. The relation
	 * field becomes non-nullable if any column declares nullable=false. Returns null for a null or
	 * empty array.
	 */
	private JoinObject populate(FieldInfo fieldInfoEi, EntityInfo entityInfoEi, Map<String, FieldInfo> columsEi, Map<String, String> relationsEi, JoinColumn[] joinColumns) {
		JoinObject joinObject = null;
		if (joinColumns != null && joinColumns.length != 0) {
			final EntityInfo sourceEntityInfo = fieldInfoEi.getEntityInfo();
			final IdInfo sourceIdInfo = sourceEntityInfo.getIdInfo();
			FieldInfo sourceEmbeddedInfo = null;
			AttributeOverrides sourceAttrOvers = null;
			// When the source id is embedded and carries attribute overrides, source columns that
			// are not plain fields can be found through those overrides.
			if (EntityIdType.EMBEDDED == sourceIdInfo.getIdType()) {
				sourceEmbeddedInfo = sourceEntityInfo.getFieldInfo(sourceIdInfo.getFields().iterator().next());
				if (sourceEmbeddedInfo.hasAttributeOverrides()) {
					sourceAttrOvers = sourceEmbeddedInfo.getAttributeOverrides();
				}
			}

			final EntityInfo targetEntityInfo = entityInfoEi;
			final IdInfo targetIdInfo = targetEntityInfo.getIdInfo();
			FieldInfo targetEmbeddedInfo = null;
			AttributeOverrides targetAttrOvers = null;
			if (EntityIdType.EMBEDDED == targetIdInfo.getIdType()) {
				targetEmbeddedInfo = targetEntityInfo.getFieldInfo(targetIdInfo.getFields().iterator().next());
				if (targetEmbeddedInfo.hasAttributeOverrides()) {
					targetAttrOvers = targetEmbeddedInfo.getAttributeOverrides();
				}
			}

			joinObject = new JoinObject();
			joinObject.sourceObject = sourceEntityInfo;
			joinObject.targetObject = targetEntityInfo;

			boolean nullable = true;
			for (JoinColumn joinColumn : joinColumns) {
				String name = joinColumn.name();
				if (!name.isEmpty()) {
					JoinField joinField = new JoinField();
					if (nullable && !joinColumn.nullable()) {
						nullable = false;
					}
					String refName = joinColumn.referencedColumnName();
					// The referenced column defaults to the join column's own name.
					if (refName.isEmpty()) {
						refName = name;
					}
					FieldInfo tgtFieldInfo = null;
					boolean isTgtAttrOvers = false;
					// When the target's embedded id has overrides, the column is resolved through
					// them and the path becomes the embedded id field followed by the overridden
					// field.
					if (targetAttrOvers != null) {
						tgtFieldInfo = targetAttrOvers.getFieldInfo(refName);
						isTgtAttrOvers = true;
					} else {
						tgtFieldInfo = entityInfoEi.getColumnInfo(refName);
					}
					// For a standard id, a name that cannot be resolved falls back to the target's
					// first id field.
					if (tgtFieldInfo == null && EntityIdType.STANDARD == targetIdInfo.getIdType()) {
						tgtFieldInfo = targetEntityInfo.getFieldInfo(targetIdInfo.getFields().iterator().next());
					}
					if (tgtFieldInfo != null) {
						if (isTgtAttrOvers) {
							joinField.targetFields.add(targetEmbeddedInfo);
						}
						joinField.targetFields.add(tgtFieldInfo);
						// Only columns that are both insertable and updatable can be set through
						// colums, while every resolved column goes into relations.
						if (joinColumn.insertable() && joinColumn.updatable()) {
							columsEi.put(name, tgtFieldInfo);
						}
						relationsEi.put(name, refName);
					}

					boolean isSrcAttrOvers = false;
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
					// A JoinField is kept even when one of its paths is empty; writeToObject skips
					// such entries.
					joinObject.joinFields.add(joinField);
				}
			}
			// Written onto the passed FieldInfo, so populating changes that field's nullability as
			// a side effect.
			fieldInfoEi.nullable = nullable;
		}
		return joinObject;
	}

	/**
	 * Handles exactly one primary-key join column; zero or several give null. The source side is
	 * the column by name, or else the source's first id field, and the target side is the target's
	 * first id field. The relation is marked non-nullable, and no column or relation entries are
	 * added.
	 */
	private JoinObject populate(FieldInfo fieldInfoEi, EntityInfo entityInfoEi, Map<String, FieldInfo> columsEi, PrimaryKeyJoinColumn[] pkJoinColumns) {
		JoinObject joinObject = null;
		if (pkJoinColumns != null && pkJoinColumns.length != 0) {
			if (pkJoinColumns.length == 1) {
				PrimaryKeyJoinColumn pkJoinColumn = pkJoinColumns[0];
				final EntityInfo sourceEntityInfo = fieldInfoEi.getEntityInfo();
				final EntityInfo targetEntityInfo = entityInfoEi;
				joinObject = new JoinObject();
				joinObject.sourceObject = sourceEntityInfo;
				joinObject.targetObject = targetEntityInfo;
				FieldInfo srcFieldInfo = sourceEntityInfo.getColumnInfo(pkJoinColumn.name());
				if (srcFieldInfo == null) {
					srcFieldInfo = sourceEntityInfo.getFieldInfo(sourceEntityInfo.getIdInfo().getFields().iterator().next());
				}
				FieldInfo tgtFieldInfo = targetEntityInfo.getFieldInfo(targetEntityInfo.getIdInfo().getFields().iterator().next());
				JoinField joinField = new JoinField();
				joinField.sourceFields.add(srcFieldInfo);
				joinField.targetFields.add(tgtFieldInfo);
				joinObject.joinFields.add(joinField);
				fieldInfoEi.nullable = false;
			}
		}
		return joinObject;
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

	public Map<String, String> getRelations() {
		return relations;
	}

	public boolean hasJoinObject() {
		return joinObject != null;
	}

	public Object createObject() throws Exception {
		return entityInfo.createEntity();
	}

	/**
	 * A null object or value does nothing and returns false. Otherwise the result reports whether
	 * colums knows the column.
	 */
	public boolean setValue(Object object, String column, Object value) throws Exception{
		if (object != null && value != null) {
			return columnValue.setValue(object, column, value);
		}
		return false;
	}

	/**
	 * Returns null for a null object. The object is the source entity whose relation supplies the
	 * value.
	 */
	public Parameter getParameter(Object object, String column) throws Exception {
		if (object != null) {
			return columnValue.getParameter(object, column);
		}
		return null;
	}

	/**
	 * Runs only when a join object exists and object is an instance of the source entity class.
	 */
	@SuppressWarnings("rawtypes")
	public void writeToObject(Object object) throws Exception {
		if (joinObject != null && joinObject.sourceObject.getEntityClass().isAssignableFrom(object.getClass())) {
			EntityInfo targetObject = joinObject.targetObject;
			for (JoinField joinField : joinObject.joinFields) {
				List<FieldInfo> sourceFields = joinField.sourceFields;
				List<FieldInfo> targetFields = joinField.targetFields;
				if (!sourceFields.isEmpty() && !targetFields.isEmpty()) {
					// Walks the source path, for example the embedded id and then the column
					// field. A null at any step leaves this join column untouched.
					Object sourceValue = object;
					for (FieldInfo sourceField : sourceFields) {
						sourceValue = sourceField.getValue(sourceValue);
						if (sourceValue == null) {
							break;
						}
					}
					if (sourceValue != null) {
						// The related object is read afresh for each join column. Once the first
						// column attaches it, later columns write into the same instance, so
						// multi-column keys build up together.
						Object targetValue = fieldInfo.getValue(object);
						if (targetValue == null) {
							targetValue = targetObject.createEntity();
						}
						Object prevValue = targetValue;
						for (FieldInfo targetField : targetFields) {
							// Entity or embedded steps are fetched, or created if missing, and
							// attached to their parent so the path exists; a plain field step
							// receives the source value.
							if (Converter.isEntity(targetField.getConverter()) || targetField.isEmbedded()) {
								Object nextValue = targetField.getValue(prevValue);
								if (nextValue == null) {
									nextValue = targetField.createEntity();
								}
								targetField.setValue(prevValue, nextValue);
								prevValue = nextValue;
							} else if (prevValue != null){
								targetField.setValue(prevValue, sourceValue);
							}
						}
						fieldInfo.setValue(object, targetValue);
					}
				}
			}
		}
	}

}
