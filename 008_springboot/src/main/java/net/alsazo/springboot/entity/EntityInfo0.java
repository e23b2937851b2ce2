/*
 * Builds per-entity metadata from JPA annotations and Hibernate mapping columns, and merges values
 * into entity instances. collectField is called per reflected field and sorts each field into the
 * maps and sets of a shared EntityParams (transients, field infos, column infos, ids, unique
 * names, collection element types, lazy or eager relations). getIdInfo reads the id and
 * embedded-id results that collectField left in EntityParams, so it depends on field collection
 * having run first. getColumnConverters walks the finished FieldInfos to map property paths to
 * column converters. The two merge overloads copy values from another entity or from a
 * string-keyed map into a target and report whether any written value differed.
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

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor prevents instances, and every member works on an
 * EntityInfo or EntityParams passed in.
 */
final class EntityInfo0 {
	
	private EntityInfo0() {}

	private static final Logger log = LoggerFactory.getLogger(EntityInfo0.class);
	
	/*
	 *********************************************************************
	 *********************************************************************
	 * ENTITY INFO
	 *********************************************************************
	 * 
	 */
	static final DataMapper mapper = new DataMapperImpl(true);
	
	// Preparing Mapper
	static void prepareMapper(EntityInfo entityInfo) {
		// Serializes a freshly created entity and reads it back, first through mapper(0) as JSON
		// and then through mapper(1) as XML; the results are discarded, so only the round trip
		// itself matters.
		try {
			Object entity = entityInfo.createEntity();
			String str = ((ObjectMapper) mapper.mapper(0)).writeValueAsString(entity);
			((ObjectMapper) mapper.mapper(0)).readValue(str, entityInfo.getEntityClass());
			str = ((XmlMapper) mapper.mapper(1)).writeValueAsString(entity);
			((XmlMapper) mapper.mapper(1)).readValue(str, entityInfo.getEntityClass());
		} 
		catch (Exception e) {
			// A failure is only logged, so an entity that cannot round-trip still keeps its
			// EntityInfo.
			log.warn("EntityInfo-PrepareMapper - {}: {}", entityInfo.getEntityClass(), e.getMessage());
		}
	}
	
    // Collect Field
	static void collectField(EntityInfo entityInfo, InternalClass.EntityParams entityParams, Field field) {
		// Made accessible up front so later FieldInfo reads and writes work on private fields.
		ObjectHelper.setAccessible(field, true);
		InternalClass.FieldParams fieldParams = new InternalClass.FieldParams();
    	fieldParams.field = field;
    	Transient annotTransient = EntityHelper0.getAnnotation(Transient.class, field);
    	// ------- //
		// Transient //
		// ------- //
		if (annotTransient != null) {
			// Transient fields get a FieldInfo but skip relation, column and table handling, and
			// go only into fieldTransients.
			FieldInfo fieldInfo = new FieldInfo(entityInfo, fieldParams);
			entityParams.fieldTransients.put(field.getName(), fieldInfo);
			return;
		}
    	// -------- //
    	// Relation //
    	// -------- //
		collectFieldByRelation(fieldParams);
		// ------ //
		// Column //
		// ------ //
		Object[] byColumn = collectFieldByColumn(fieldParams);
		// Unpacks the triple returned by collectFieldByColumn: inclusion flag, column name (may be
		// null), unique flag.
		boolean included = (boolean) byColumn[0];
		String colname = (String) byColumn[1];
		boolean isUnique = (boolean) byColumn[2];
		//
		EmbeddedId annotEmbeddedId = EntityHelper0.getAnnotation(EmbeddedId.class, field);
		// field tidak termasuk
		if (!included && annotEmbeddedId == null) {
			return; 
		}
		// Unique
		if (isUnique) {	
			entityParams.uniqueFields.add(field.getName());
		}
		// ----- //
		// Table //
		// ----- //
		collectFieldByTable(entityInfo, entityParams, fieldParams, annotEmbeddedId, colname);
		//
		FieldInfo fieldInfo = new FieldInfo(entityInfo, fieldParams);
		// Built after collectFieldByTable so the FieldInfo sees any length, nullability, precision
		// and scale taken from the Hibernate column.
		entityParams.fieldInfos.put(field.getName(), fieldInfo);
		//
		if (colname != null && !entityParams.columnInfos.containsKey(colname)) {
			// The first field that claims a column name keeps it; a later field with the same
			// column name is not added to columnInfos.
			entityParams.columnInfos.put(colname, fieldInfo);
		}
		//
		if (fieldParams.collectionGenericType != null) {
			entityParams.collectionGenericTypes.put(field.getName(), fieldInfo);
		}
		//
		if (fieldInfo.isLazyObject()) {	// ManyToOne, OneToOne dengan FetchType = Lazy
			// The else-if chain puts a field in at most one of the three relation maps, checked
			// lazy object first, then lazy collection, then eager object.
			entityParams.lazyObjectFields.put(field.getName(), fieldInfo);
		}
		else if (fieldInfo.isLazyCollection()) {	// OneToMany, ManyToMany
			entityParams.lazyCollectionFields.put(field.getName(), fieldInfo);
		}
		else if (fieldInfo.isEagerObject()) {	// ManyToOne, OneToOne dengan FetchType = Eager
			entityParams.eagerObjectFields.put(field.getName(), fieldInfo);
		}
	}
	
	// CollectFieldByRelation
	@SuppressWarnings("unchecked")
	private static void collectFieldByRelation(InternalClass.FieldParams fieldParams) {
		Field field = fieldParams.field;
    	// Collection fields read fetch type from OneToMany, else ManyToMany; with neither
    	// annotation lazyCollection keeps its default.
    	if (ObjectHelper.isAssignable(Collection.class, field.getType())) {
    		OneToMany 	oneToMany 	= EntityHelper0.getAnnotation(OneToMany.class, field);
    		ManyToMany 	manyToMany 	= EntityHelper0.getAnnotation(ManyToMany.class, field);
    		if (oneToMany != null) {
    			fieldParams.lazyCollection = FetchType.LAZY == oneToMany.fetch();
    		}
    		else if (manyToMany != null) {
    			fieldParams.lazyCollection = FetchType.LAZY == manyToMany.fetch();
    		}
    		Type genericType = field.getGenericType();
    		// parameterized type?
    		if (ObjectHelper.isInstance(ParameterizedType.class, genericType)) {
    			ParameterizedType parameterizedType = (ParameterizedType) genericType;
				// The first type argument becomes the element type, e.g. List<Order> gives Order;
				// a raw collection leaves collectionGenericType null.
				fieldParams.collectionGenericType = (Class<Object>) parameterizedType.getActualTypeArguments()[0];
    		}
    	}
    	else {
    		// For single-valued relations the lazy and eager flags are opposites, since FetchType
    		// has only LAZY and EAGER; unannotated fields leave both at their defaults.
    		ManyToOne 	manyToOne 	= EntityHelper0.getAnnotation(ManyToOne.class, field);
    		OneToOne 	oneToOne 	= EntityHelper0.getAnnotation(OneToOne.class, field);
    		if (manyToOne != null) {
    			fieldParams.lazyObject 	= FetchType.LAZY == manyToOne.fetch();
    			fieldParams.eagerObject = FetchType.EAGER == manyToOne.fetch();
    		}
    		else if (oneToOne != null) {
    			fieldParams.lazyObject  = FetchType.LAZY == oneToOne.fetch();	
    			fieldParams.eagerObject	= FetchType.EAGER == oneToOne.fetch();
    		}
    	}
	}
	
	// CollectFieldByColumn
	private static Object[] collectFieldByColumn(InternalClass.FieldParams fieldParams) {
		Field field = fieldParams.field;
		boolean included = false; 
		String colname = null;
		boolean isUnique = false;
		Column 				annotColumn 				= EntityHelper0.getAnnotation(Column.class, field);
		JoinColumn 			annotJoinColumn 			= EntityHelper0.getAnnotation(JoinColumn.class, field);
		jakarta.persistence.JoinColumns annotJoinColumns = EntityHelper0.getAnnotation(jakarta.persistence.JoinColumns.class, field);
		PrimaryKeyJoinColumn annotPrimaryKeyJoinColumn 	= EntityHelper0.getAnnotation(PrimaryKeyJoinColumn.class, field);
		PrimaryKeyJoinColumns annotPrimaryKeyJoinColumns = EntityHelper0.getAnnotation(PrimaryKeyJoinColumns.class, field);
		if (annotColumn != null) {
        	// An empty @Column name falls back to the field name, so @Column on a field price maps
        	// to column price.
        	if (!annotColumn.name().isEmpty()) {
        		colname = annotColumn.name();
        	}
        	else {
        		colname = field.getName();	// default field name = column name
        	}
        	// These annotation values are defaults; collectFieldByTable replaces them when a
        	// matching Hibernate column is found.
        	fieldParams.nullable = annotColumn.nullable();
        	fieldParams.length = (long) annotColumn.length();
        	fieldParams.scale = annotColumn.scale();
        	fieldParams.precision = annotColumn.precision();
        	//
        	isUnique = annotColumn.unique();
        	//
        	included = true;
		}
		else if (annotJoinColumn == null && annotJoinColumns == null && annotPrimaryKeyJoinColumn == null && annotPrimaryKeyJoinColumns == null || Collection.class.isAssignableFrom(field.getType())) {
			colname = field.getName();	// default field name = column name
			included = true;
		}
		else {
			// Join-annotated single-valued fields are included but keep colname null, so they get
			// no Hibernate column lookup and no columnInfos entry.
			included = true;
		}
		return new Object[] {included, colname, isUnique};
	}
	
	private static void collectFieldByTable(
		EntityInfo entityInfo, 
		InternalClass.EntityParams entityParams, 
		InternalClass.FieldParams fieldParams,
		EmbeddedId annotEmbeddedId,
		String colname
	) {	
		Field field = fieldParams.field;
		org.hibernate.mapping.Column column = null;
		// The Hibernate column is looked up only when both the entity table and a column name are
		// known.
		if (entityInfo.getTable() != null && colname != null) {
			column = EntityHelper.findColumn(entityInfo.getTable(), colname);
		}
		if (column != null) {
			fieldParams.column 	 = column;
			fieldParams.length 	 = column.getLength();
			// Nullability is overwritten only when the column reports a setting; otherwise the
			// @Column value stays.
			if (column.getNullable() != null) {
				fieldParams.nullable = column.getNullable().toBoolean(false);
			}
			fieldParams.precision = column.getPrecision();
			fieldParams.scale 	  = column.getScale();
		}
		//
		if (annotEmbeddedId != null) {
			// An embedded id gets its own nested EntityInfo for the id type, sharing the
			// transaction manager info and table, and linked back through parentInfo.
			EntityInfo embeddedEntityInfo = new EntityInfo(entityInfo.getTrxManagerInfo(), field.getType(), entityInfo.getTable());
			embeddedEntityInfo.parentInfo = entityInfo;
			entityParams.embeddedEntityInfo = embeddedEntityInfo;
			entityParams.idFields.add(field.getName());
		}
		else {
			// @Id is checked only when there is no @EmbeddedId on the field.
			Id id = EntityHelper0.getAnnotation(Id.class, field);
			if (id != null) {
				entityParams.idFields.add(field.getName());
			}
		}
	}
	
	static IdInfo getIdInfo(InternalClass.EntityParams entityParams) {
		IdInfo idInfo = new IdInfo();
		idInfo.setFields(entityParams.idFields);
		// Two or more id fields give COMPOSITE; exactly one is also added to uniqueFields and
		// becomes EMBEDDED or STANDARD; none gives NONE.
		if (entityParams.idFields.size() > 1) {
			idInfo.setIdType(EntityIdType.COMPOSITE);
		}
		else if (entityParams.idFields.size() == 1) {
			// unique ditambahkan
			entityParams.uniqueFields.add(entityParams.idFields.iterator().next());
			// An embedded id is recorded as a single id field, so it takes this branch and reuses
			// the EntityInfo made in collectFieldByTable.
			if (entityParams.embeddedEntityInfo != null) {
				idInfo.setEmbeddedEntityInfo(entityParams.embeddedEntityInfo);
				idInfo.setIdType(EntityIdType.EMBEDDED);
			}
			else {
				idInfo.setIdType(EntityIdType.STANDARD);
				// The single id name is looked up in fieldInfos to read its @GeneratedValue and
				// identifier generator from the reflected field.
				FieldInfo field = entityParams.fieldInfos.get(entityParams.idFields.iterator().next());
				GeneratedValue generatedValue = field.<GeneratedValue>getAnnotation(GeneratedValue.class);
				idInfo.setGeneratedValue(generatedValue);
				idInfo.setIdentifierGenerator(EntityHelper0.getIdentifierGenerator(field.params.field));
			}
		}
		else {
			idInfo.setIdType(EntityIdType.NONE);
		}
		return idInfo;
	}
		
	/*
			jakarta.persistence.AttributeOverrides
			jakarta.persistence.AttributeOverride
			jakarta.persistence.JoinColumn	
	 */
	static Map<String, EntityNative.ColumnConverter> getColumnConverters(EntityInfo entityInfo) {
		// LinkedHashMap keeps field order; keys are property paths and values carry the column
		// name and converter.
		Map<String, EntityNative.ColumnConverter> columnConverters = new LinkedHashMap<>();
		for (String name : entityInfo.getFieldInfoNames()) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			// Attribute overrides take precedence over join columns, which take precedence over a
			// plain column; fields with none of these get no entry.
			if (fieldInfo.hasAttributeOverrides()) {
				columnConvertersByAttributes(columnConverters, fieldInfo);
			}
			else if (fieldInfo.hasJoinColumns()) {
				columnConvertersByJoinColumn(columnConverters, entityInfo, fieldInfo);
			}
			else if (fieldInfo.getColumn() != null) {	
				EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(fieldInfo.getColumn().getName(), fieldInfo.getConverter());
				columnConverters.put(fieldInfo.getName(), columnConverter);
			}
		}
		return columnConverters;
	}
	
	private static void columnConvertersByAttributes(Map<String, EntityNative.ColumnConverter> columnConverters, FieldInfo fieldInfo) {
		AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
		for (String column : attributeOverrides.getColums()) {
			FieldInfo cinfo = attributeOverrides.getFieldInfo(column);
			EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(column, cinfo.getConverter());
			// Keys join the field and sub-field names, e.g. field address with override city gives
			// address.city.
			columnConverters.put(fieldInfo.getName() + "." + cinfo.getName(), columnConverter);
		}
	}
	
	private static void columnConvertersByJoinColumn(Map<String, EntityNative.ColumnConverter> columnConverters, EntityInfo entityInfo, FieldInfo fieldInfo) {
		// The related entity's EntityInfo comes from the transaction manager registry by the
		// field's type.
		EntityInfo childInfo = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
		JoinColumns joinColumns = fieldInfo.getJoinColumns();
		// When the related entity has an embedded id, the path inserts that id field's name, e.g.
		// customer.key.code instead of customer.code.
		if (EntityIdType.EMBEDDED == childInfo.getIdInfo().getIdType()) {
			// EMBEDDED is set only with exactly one id field, so the first name is the embedded
			// id.
			String idName = childInfo.getIdInfo().getFields().iterator().next();
			for (String column : joinColumns.getColums()) {
				FieldInfo cinfo = joinColumns.getFieldInfo(column);
				EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(column, cinfo.getConverter());
				columnConverters.put(fieldInfo.getName() + "." + idName + "." + cinfo.getName(), columnConverter);
			}
		}
		else {
			for (String column : joinColumns.getColums()) {
				FieldInfo cinfo = joinColumns.getFieldInfo(column);
				EntityNative.ColumnConverter columnConverter = EntityNative.ColumnConverter.of(column, cinfo.getConverter());
				columnConverters.put(fieldInfo.getName() + "." + cinfo.getName(), columnConverter);
			}	
		}
	}

	// MERGE - E E B
	static <T> boolean merge(EntityInfo entityInfo, T source, T target, boolean skipNull, Collection<String> skipFields) {
		boolean changed = false;
		// A null source or target returns false and writes nothing.
		if (source == null || target == null) {
			return changed;
		}
		// harus sama
		if (!source.getClass().equals(target.getClass())) {
			throw ResultRuntimeException.of("Invalid entity type: {} != {}", source.getClass().getName(), target.getClass().getName());
		}
		if (!ObjectHelper.isAssignable(entityInfo.getEntityClass(), source.getClass())) {
			throw ResultRuntimeException.of("Entity type must '{}'", entityInfo.getEntityClass().getName());
		}
		// Candidate names are all known fields minus those ignored by the entity params and the
		// caller's skipFields.
		StringSet fieldNames = new StringSet(entityInfo.getFieldInfoNames());
		fieldNames.removeAll(entityInfo.getParams().mergeIgnoredFields);
		if (skipFields != null) {
			fieldNames.removeAll(skipFields);
		}
		// data dari entity 
		changed = mergeEntityToEntity(entityInfo, fieldNames, source, target, skipNull);
		return changed;
	}
	
	private static <T> boolean mergeEntityToEntity(EntityInfo entityInfo, StringSet fieldNames, T source, T target, boolean skipNull) {
		boolean changed = false;
		try {
			for (String name : fieldNames) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
				Object value = fieldInfo.getValue(source);
				// A non-null source value is always written; equality is compared only until the
				// first difference, after which changed stays true.
				if (value != null) {
					if (!changed) {
						Object tgtval = fieldInfo.getValue(target);
						changed = !value.equals(tgtval);
					}
				}
				else if (!skipNull && Boolean.TRUE.equals(fieldInfo.getNullable())) {
					changed = isMergeNullChanged(fieldInfo, target, changed);
				}
				else {
					// Otherwise the target field keeps its current value.
					continue;
				}
				fieldInfo.setValue(target, value);
			}
			return changed;
		}
		catch (Exception e) {
			// Reflection failures are rethrown wrapped in ResultRuntimeException.
			throw ResultRuntimeException.of(e);
		}
	}
	
	private static boolean isMergeNullChanged(FieldInfo fieldInfo, Object target, boolean changed) throws Exception {
		// Writing null counts as a change only if the target held a non-null value and no earlier
		// field already changed.
		if (!changed) {
			Object tgtval = fieldInfo.getValue(target);
			return tgtval != null;
		}
		return changed;
	}

	// MERGE - V E B
	static <T> boolean merge(EntityInfo entityInfo, MapStringObject source, T target, Collection<String> skipFields) throws Exception {
		boolean changed = false;
		if (target == null || source == null) {
			return changed;
		}
		// harus sama atau turunan
		if (!entityInfo.getEntityClass().isAssignableFrom(target.getClass())) {
			throw ResultRuntimeException.of("Target type must {}", entityInfo.getEntityClass());
		}
		// Only keys present in the map are considered, so absent keys leave target fields
		// untouched.
		StringSet fieldNames = new StringSet(source.keySet());
		fieldNames.removeAll(entityInfo.getParams().mergeIgnoredFields);
		if (skipFields != null) {
			fieldNames.removeAll(skipFields);
		}
		// data dari model ke entity
		changed = mergeValueToEntity(entityInfo, fieldNames, source, target);
		return changed;
	}
	
	private static <T> boolean mergeValueToEntity(EntityInfo entityInfo, StringSet fieldNames, MapStringObject source, T target) throws Exception {
		boolean changed = false;
		for (String name : fieldNames) {
			FieldInfo fieldInfo = entityInfo.getFieldInfo(name);
			// Map keys that match no field are skipped.
			if (fieldInfo != null) {
				Object value = source.get(name);
				if (value != null) {
					Object[] objs = mergeValueToEntityNotNull(fieldInfo, value, target, changed);
					value = objs[0];
					changed = (boolean) objs[1];
				}
				else if (fieldInfo.hasJoinRelations() || Boolean.TRUE.equals(fieldInfo.getNullable())) {
					changed = isMergeNullChanged(fieldInfo, target, changed);
				}
				else {
					continue;	// not-null field tanpa relation
				}
				fieldInfo.setValue(target, value);
			}
		}
		return changed;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> Object[] mergeValueToEntityNotNull(FieldInfo fieldInfo, Object value, T target, boolean changed) throws Exception {
		// Fields with an entity converter are converted through the shared mapper into the field
		// type; all others use the field's own converter.
		if (Converter.isEntity(fieldInfo.getConverter())) {
			value = mapper.convert(value, fieldInfo.getType());
		}
		else {
			value = fieldInfo.convert(value);
		}
		if (!changed) {
			Object fntval = fieldInfo.getValue(target);
			// Conversion may produce null; then the change test falls back to whether the target
			// held a value.
			if (value != null) {
				changed = !value.equals(fntval);
			}
			else {
				changed = fntval != null;
			}
		}
		// Returns the converted value and updated flag as a pair, since both feed the caller's
		// write and change tracking.
		return new Object[] {value, changed};
	}
	
}
