/*
 * Builds per-field entity metadata by reading JPA annotations through reflection, and merges
 * values into entities. collectField inspects one field and fills the maps the caller passes in.
 * Transient fields go to a separate map. Other fields are sorted into relation maps, their column
 * name and size limits are resolved, and id, unique and extra annotation fields are recorded.
 * getIdInfo then works out the id kind from the collected id fields, and getColumnConverters walks
 * the finished field infos to key converters by dotted property path. The two merge methods copy
 * values from an entity or a string-keyed map into a target and report whether anything changed;
 * annotation lookups fall back from a field to its public getter.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.PrimaryKeyJoinColumns;
import jakarta.persistence.Transient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.annotations.GenericGenerator;

/**
 * 
 * INTERNAL CLASS - JANGAN DIGUNAKAN<br>
 * Class yang digunakan oleh EntityInfo
 *
 */
final class EntityInfo0 {
	
	private EntityInfo0() {}
	
	/**
	 * Annotation types left out of annotationFields, along with everything in jakarta.persistence.
	 */
	private static final List<Class<?>> FIELD_ANNOTATIONS = Arrays.asList(
		GenericGenerator.class
	);
	
	/**
	 * Shared by every entity: mapper(1) is used as the JSON ObjectMapper and mapper(2) as the
	 * XmlMapper.
	 */
	static final DataMapper mapper = new DataMapperImpl(true);
	
	// prepare data mapper (1: JSON, 2: XML)
	static void prepareMapper(EntityInfo entityInfo) throws Exception {
		// A fresh instance is written and read back in JSON and then XML; the results are
		// discarded, so a mapping problem for the entity class shows up only as the thrown
		// exception.
		Object entity = entityInfo.createEntity();
		String text = ((ObjectMapper)mapper.mapper(1)).writeValueAsString(entity);
		((ObjectMapper)mapper.mapper(1)).readValue(text, entityInfo.getEntityClass());
		text = ((XmlMapper)mapper.mapper(2)).writeValueAsString(entity);
		((XmlMapper)mapper.mapper(2)).readValue(text, entityInfo.getEntityClass());
	}
	
	// collect fields
	static EntityInfo collectField(
		EntityInfo entityInfo,
		Field field,
		// transient
		Map<String, FieldInfo> fieldTransients,
		Map<String, FieldInfo> fieldInfos, Map<String, FieldInfo> columnInfos,
		// lazy
		Map<String, FieldInfo> eagerObjectFields, Map<String, FieldInfo> lazyObjectFields, Map<String, FieldInfo> lazyCollectionFields,
		Map<String, FieldInfo> collectionGenericTypes,
		// id
		Set<String> idFields,	
		// unique
		Set<String> uniqueFields,
		// annotations
		Map<Class<? extends Annotation>, Set<String>> annotationFields
	) throws Exception {

		// Set before any value access so that private fields can be read and written through
		// reflection.
		field.setAccessible(true);
		Transient annotTransient = getAnnotation(Transient.class, field);
		if (annotTransient != null) {
			// A transient field gets a FieldInfo with no column and no limits, is stored only in
			// fieldTransients, and the method returns null.
			FieldInfo fieldInfo = new FieldInfo(entityInfo, field, null, false, false, null, false, null, null, null, null, false);
			fieldTransients.put(field.getName(), fieldInfo);
		} else {
			String colname = null;
			String name = field.getName();	
			Boolean nullable = null;
			Long length = null;
			Integer scale = null;
			Integer precision = null;
			boolean included = false;
	
			// collection
			Class<?> type = field.getType();
			
			boolean eagerObject = false;
			boolean lazyObject = false;
			boolean lazyCollection = false;
			Class<?> collectionGenericType = null;

			// For a collection, only a fetch of LAZY on OneToMany or ManyToMany marks it lazy;
			// with neither annotation it stays non-lazy. The element type is the first type
			// argument, so List<Order> gives Order.
			if (Collection.class.isAssignableFrom(type)) {
				OneToMany oneToMany = getAnnotation(OneToMany.class, field);
				ManyToMany manyToMany = getAnnotation(ManyToMany.class, field);
				if (oneToMany != null) {
					lazyCollection = FetchType.LAZY == oneToMany.fetch();
				} else if (manyToMany != null) {
					lazyCollection = FetchType.LAZY == manyToMany.fetch();
				}
				// generic type java.util.Collection<?>
				Type genericType = field.getGenericType();
				if (genericType instanceof ParameterizedType) {
					ParameterizedType pType = (ParameterizedType) genericType;
					collectionGenericType = (Class<?>) pType.getActualTypeArguments()[0];
				}
			} else {
				// A single-valued field with neither ManyToOne nor OneToOne is neither lazy nor
				// eager, so it lands in none of the three relation maps.
				ManyToOne manyToOne = getAnnotation(ManyToOne.class, field);
				OneToOne oneToOne = getAnnotation(OneToOne.class, field);
				if (manyToOne != null) {
					lazyObject = FetchType.LAZY == manyToOne.fetch();
					eagerObject = FetchType.EAGER == manyToOne.fetch();
				} else if (oneToOne != null) {
					lazyObject = FetchType.LAZY == oneToOne.fetch();
					eagerObject = FetchType.EAGER == oneToOne.fetch();
				}
			}
			// column
			Column annotColumn = getAnnotation(Column.class, field);
			JoinColumn annotJoinColumn = getAnnotation(JoinColumn.class, field);
			jakarta.persistence.JoinColumns annotJoinColumns = getAnnotation(jakarta.persistence.JoinColumns.class, field);
			PrimaryKeyJoinColumn annotPrimaryKeyJoinColumn = getAnnotation(PrimaryKeyJoinColumn.class, field);
			PrimaryKeyJoinColumns annotPrimaryKeyJoinColumns = getAnnotation(PrimaryKeyJoinColumns.class, field);
			// @Column supplies the name (or the field name when blank) and the limits. A
			// single-valued field with join columns keeps colname null, so it gets no columnInfos
			// entry and no table lookup. Any other field uses its own name as the column.
			if (annotColumn != null) {
				if (!annotColumn.name().isEmpty()) {
					colname = annotColumn.name();
				} else {
					colname = field.getName();
				}
				nullable = annotColumn.nullable();
				length = (long)annotColumn.length();
				scale = annotColumn.scale();
				precision = annotColumn.precision();
				if (annotColumn.unique()) {
					uniqueFields.add(name);
				}
				included = true;
			} else if ((annotJoinColumn != null || annotJoinColumns != null || 
					   annotPrimaryKeyJoinColumn != null || annotPrimaryKeyJoinColumns != null) 
					  && !Collection.class.isAssignableFrom(type)) {
				// join column on a single-valued field: no own column name
				included = true;
			} else {
				colname = field.getName();
				included = true;
			}
			// exclude
			EmbeddedId annotEmbeddedId = getAnnotation(EmbeddedId.class, field);
			if (!included && annotEmbeddedId == null) {
				return null; // tidak disertakan dalam field
			}

			// annotation, untuk mapping tabel anotasi
			Annotation[] annotations = getAnnotations(field);
			// Groups fields by each annotation type outside jakarta.persistence and
			// FIELD_ANNOTATIONS, for example an annotation type mapped to the set of field names
			// carrying it.
			if (annotations != null) {
				for (Annotation annotation : annotations) {
					Class<? extends Annotation> annotationType = annotation.annotationType();
					if (!annotationType.getName().startsWith("jakarta.persistence.") && !FIELD_ANNOTATIONS.contains(annotationType)) {
						Set<String> fields = annotationFields.get(annotationType);
						if (fields == null) {
							fields = new HashSet<>();
							annotationFields.put(annotationType, fields);
						}
						fields.add(field.getName());
					}
				}
			}
			
			org.hibernate.mapping.Column column = null;
			// When the mapped table has a column with this name, its length, precision, scale and,
			// if reported, nullability replace the values taken from @Column.
			if (entityInfo.getTable() != null && colname != null) {
				column = EntityHelper1.findColumn(entityInfo.getTable(), colname);
			}
			if (column != null) {
				length = column.getLength();
				if (column.getNullable() != null) {
					nullable = column.getNullable().toBoolean(false);
				}
				precision = column.getPrecision();
				scale = column.getScale();
			}
			// embedded
			EntityInfo embeddedIdInfo = null;
			// An embedded id becomes a nested EntityInfo over the id class that shares this table
			// and points back through parentInfo. It is returned so that the caller can hand it to
			// getIdInfo.
			if (annotEmbeddedId != null) {
				embeddedIdInfo = new EntityInfo(entityInfo.getTrxManagerInfo(), field.getType(), entityInfo.getTable());
				embeddedIdInfo.parentInfo = entityInfo;
				idFields.add(name);
			} else {
				Id id = getAnnotation(Id.class, field);
				if (id != null) {
					idFields.add(name);
				}
			}
			
			FieldInfo fieldInfo = new FieldInfo(
				entityInfo,
				field, 
				column, 
				lazyObject, 
				lazyCollection, 
				collectionGenericType, 
				eagerObject, 
				nullable, 
				length, 
				scale, 
				precision, 
				(embeddedIdInfo != null)
			);
			
			fieldInfos.put(name, fieldInfo);
			// When two fields claim one column name, the first field collected keeps the
			// columnInfos entry.
			if (colname != null && !columnInfos.containsKey(colname)) {
				columnInfos.put(colname, fieldInfo);
			}
			if (collectionGenericType != null) {
				collectionGenericTypes.put(name, fieldInfo);
			}
			
			// The else-if order places a field in at most one relation map; a lazy flag wins over
			// the eager one.
			if (fieldInfo.isLazyObject()) {
				lazyObjectFields.put(name, fieldInfo);
			} else if (fieldInfo.isLazyCollection()) {
				lazyCollectionFields.put(name, fieldInfo);
			} else if (fieldInfo.isEagerObject()) {
				eagerObjectFields.put(name, fieldInfo);
			}
			return embeddedIdInfo;
		}
		return null;
	}

	// get IdInfo
	static IdInfo getIdInfo(
		Set<String> idFieldsEi, 
		Set<String> uniqueFieldsEi, 
		Map<String, FieldInfo> fieldInfosEi, 
		EntityInfo embeddedEntityInfo
	) throws Exception {
		// Two or more id fields give COMPOSITE, with no unique field added. Exactly one is also
		// added to the unique fields and gives EMBEDDED when an embedded id info was collected,
		// otherwise STANDARD. None gives NONE.
		IdInfo idInfo = new IdInfo();
		idInfo.setFields(idFieldsEi);
		if (idFieldsEi.size() > 1) {
			idInfo.setIdType(EntityIdType.COMPOSITE);
		} else if (idFieldsEi.size() == 1) {
			// add as unique field
			uniqueFieldsEi.add(idFieldsEi.iterator().next());
			if (embeddedEntityInfo != null) { // Embedded ID
				idInfo.setEmbeddedEntityInfo(embeddedEntityInfo);
				idInfo.setIdType(EntityIdType.EMBEDDED);
			} else {
				idInfo.setIdType(EntityIdType.STANDARD);
				// The id name must have an entry in fieldInfosEi, which holds for ids gathered by
				// collectField because it fills both at once. The generator settings come from
				// this field's annotations.
				FieldInfo field = fieldInfosEi.get(idFieldsEi.iterator().next());
				GeneratedValue generatedValue = field.getAnnotation(GeneratedValue.class);
				GenericGenerator genericGenerator = field.getAnnotation(GenericGenerator.class);
				idInfo.setGeneratedValue(generatedValue);
				idInfo.setGenericGenerator(genericGenerator);
				idInfo.setIdentifierGenerator(EntityHelper0.getIdentifierGenerator(genericGenerator));
			}
		} else {
			idInfo.setIdType(EntityIdType.NONE);
		}
		return idInfo;
	}
	
	/**
	 * Maps property paths to converters, keeping the order of getFieldInfoNames. Attribute
	 * overrides give "field.sub", join columns give "field.sub", or "field.idName.sub" when the
	 * child has an embedded id (for example customer.pk.code), and a plain column gives the field
	 * name. A field with none of these is skipped.
	 */
	static Map<String, EntityNative.ColumnConverter> getColumnConverters(EntityInfo entityInfo) {
		Map<String, EntityNative.ColumnConverter> columnConverters = new LinkedHashMap<>();
		// root field
		for (String name : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			if (fieldInfo.hasAttributeOverrides()) {
				AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
				for (String column : attributeOverrides.getColums()) {
					FieldInfo cinfo = attributeOverrides.getFieldInfo(column);
					EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(column, cinfo.getConverter());
					columnConverters.put(fieldInfo.getName() + "." + cinfo.getName(), columnConverter);
				}
			} else if (fieldInfo.hasJoinColumns()) {
				// The related entity is found by the field's type; its id kind decides whether the
				// embedded id name goes into the path.
				EntityInfo childInfo = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
				JoinColumns joinColumns = fieldInfo.getJoinColumns();
				if (EntityIdType.EMBEDDED == childInfo.getIdInfo().getIdType()) {
					String idName = childInfo.getIdInfo().getFields().iterator().next();
					for (String column : joinColumns.getColums()) {
						FieldInfo cinfo = joinColumns.getFieldInfo(column);
						EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(column, cinfo.getConverter());
						columnConverters.put(fieldInfo.getName() + "." + idName + "." + cinfo.getName(), columnConverter);
					}
				} else {
					for (String column : joinColumns.getColums()) {
						FieldInfo cinfo = joinColumns.getFieldInfo(column);
						EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(column, cinfo.getConverter());
						columnConverters.put(fieldInfo.getName() + "." + cinfo.getName(), columnConverter);
					}
				}
			} else if (fieldInfo.getColumn() != null) {
				EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(fieldInfo.getColumn().getName(), fieldInfo.getConverter());
				columnConverters.put(fieldInfo.getName(), columnConverter);
			}
		} // end for: root field
		return columnConverters;
	}
	
	/* ***************************************************************************
	 * 
	 * Merge Entitas
	 *  
	 *************************************************************************** */
	static <T> boolean merge(EntityInfo entityInfo, T source, T target, boolean skipNull, Collection<String> skipFields) {		
		// Source and target must be exactly the same class and must be assignable to the entity
		// class, otherwise it throws. Fields in mergeIgnoredFields or skipFields are left alone.
		boolean changed = false;
		if (source != null && target != null) {
			// check entity type
			if (!source.getClass().equals(target.getClass())) {
				throw FrameworkUtil.exception("Invalid entity type: " + source.getClass().getName() + " != " + target.getClass().getName());
			} else if (!entityInfo.getEntityClass().isAssignableFrom(source.getClass())) {
				throw FrameworkUtil.exception("Entity type must " + entityInfo.getEntityClass().getName());
			}
			Set<String> fieldNames = new HashSet<>(entityInfo.getFieldInfoNames());
			fieldNames.removeAll(entityInfo.mergeIgnoredFields);
			if (skipFields != null) {
				fieldNames.removeAll(skipFields);
			}
			try {
				for (String name : fieldNames) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
					Object value = fieldInfo.getValue(source);
					// A non-null source value is always copied. A null is copied only when
					// skipNull is false and nullable is explicitly TRUE; an unknown nullability
					// counts as not nullable. Once changed is true, no further comparisons are
					// made but copying goes on. Example: skipNull false, nullable TRUE, source
					// null and target "x" gives changed true and a null target value.
					if (value != null) {
						if (!changed) {
							Object tgtval = fieldInfo.getValue(target);
							changed = !value.equals(tgtval);
						}
					} else {
						if (skipNull || !Boolean.TRUE.equals(fieldInfo.getNullable())) {
							continue;
						} else if (!changed) {
							Object tgtval = fieldInfo.getValue(target);
							changed = (tgtval != null);
						}
					}
					fieldInfo.setValue(target, value);
				}
			} catch (Exception e) {
				// Any reflection failure inside the loop is rethrown through
				// FrameworkUtil.exception.
				throw FrameworkUtil.exception(e);
			}
		}
		return changed;
	}
	
	/**
	 * Only the map's keys are visited, minus ignored and skipped names. A key with no matching
	 * field is dropped silently, and there is no skipNull switch.
	 */
	static <T> boolean merge(EntityInfo entityInfo, MapStringObject source, T target, Collection<String> skipFields) throws Exception {
		boolean changed = false;
		if (target != null && source != null) {
			if (!entityInfo.getEntityClass().isAssignableFrom(target.getClass())) {
				throw FrameworkUtil.exception("Target type must " + entityInfo.getEntityClass());
			}
			Set<String> fieldNames = new HashSet<>(source.keySet());
			fieldNames.removeAll(entityInfo.mergeIgnoredFields);
			if (skipFields != null) {
				fieldNames.removeAll(skipFields);
			}
			for (String name : fieldNames) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				if (fieldInfo != null) {
					Object value = source.get(name);
					if (value != null) {
						// Values for entity-typed fields are converted by the shared mapper into
						// the field type; all others go through the field's own converter. Either
						// may yield null, which then counts as a change only if the target held a
						// value.
						if (Converter.isEntity(fieldInfo.getConverter())) {
							value = mapper.convert(value, fieldInfo.getType());
						} else {
							value = fieldInfo.convert(value);
						}
					
						if (!changed) {
							Object fntval = fieldInfo.getValue(target);
							if (value != null) {
								changed = !value.equals(fntval);
							} else {
								changed = (fntval != null);
							}
						}
					} else {
						// A null in the map is written only for fields with join relations or with
						// nullable explicitly TRUE.
						if (!fieldInfo.hasJoinRelations() && !Boolean.TRUE.equals(fieldInfo.getNullable())){
							continue;
						} else if (!changed) {
							Object tgtval = fieldInfo.getValue(target);
							changed = (tgtval != null);
						}
					}
					
					fieldInfo.setValue(target, value);
				}
			}
		}
		return changed;
	}
	
	/* ***********************************************************************************************
	 * Annotation
	 *************************************************************************************************/
	private static Method getMethod(Field field) {
		try {
			// Builds the getter name by capitalising the first letter with Locale.ROOT, so
			// "amount" becomes "getAmount" whatever the default locale. Only public no-argument
			// methods are found, and a return type that differs from the field type gives null.
			String name = "get" + field.getName().substring(0, 1).toUpperCase(Locale.ROOT) + field.getName().substring(1);
			Method method = field.getDeclaringClass().getMethod(name);
			if (!method.getReturnType().equals(field.getType())){
				return null;
			}
			return method;
		} catch (Exception e) {
			return null;
		}
	}
	
	static <A extends Annotation> A getAnnotation(Class<A> clazz, Field field) {
		// The field's own annotation wins; the getter is consulted only when the field lacks this
		// annotation.
		A annotation = field.getAnnotation(clazz);
		if (annotation == null) {
			Method method = getMethod(field);
			if (method != null) {
				annotation = method.getAnnotation(clazz);
			}
		}
		return annotation;
	}
	
	static Annotation[] getAnnotations(Field field) {
		// The getter's annotations are used only when the field has none at all, and they are
		// never combined with the field's own.
		Annotation[] annotations = field.getAnnotations();
		if (annotations == null || annotations.length == 0) {
			Method method = getMethod(field);
			if (method != null) {
				annotations = method.getAnnotations();
			}
		}
		return annotations;
	}
	
}
