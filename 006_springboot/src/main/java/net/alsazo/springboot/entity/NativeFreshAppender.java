/*
 * Appends one "and column=? " clause per id column of an entity to a native query. For each clause
 * it adds the bound parameter to the list and also stores it in a map keyed by column name. The
 * factory of() picks an implementation by id type: composite ids walk the listed id fields, and
 * embedded ids read the embedded object and walk either its attribute overrides or its embedded
 * entity's fields. A standard id uses its single field, and entities with no id append nothing.
 * Each clause starts with "and ", so it extends whatever condition the query already holds, and
 * parameters are added in the same order as their "?" marks.
 */
package net.alsazo.springboot.entity;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityNative.Parameter;

@FunctionalInterface
interface NativeFreshAppender  {
	
	/**
	 * idColumsValues is keyed by column name, so a repeated column replaces the earlier map entry
	 * while both parameters stay in the list.
	 */
	void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception;
	
	static NativeFreshAppender of(EntityInfo entityInfo) {
		IdInfo idInfo = entityInfo.getIdInfo();
		// Any id type other than composite, embedded or standard falls through to forIdNone().
		if (EntityIdType.COMPOSITE.equals(idInfo.getIdType())) {
			return forIdComposite(entityInfo);
		} else if (EntityIdType.EMBEDDED.equals(idInfo.getIdType())) {
			return forIdEmbedded(entityInfo);
		} else if (EntityIdType.STANDARD.equals(idInfo.getIdType())) {
			return forIdStandard(entityInfo);
		} else {
			return forIdNone();
		}
	}
	
	private static NativeFreshAppender forIdComposite(EntityInfo entityInfo) {
		final IdInfo idInfo = entityInfo.getIdInfo();
		return new NativeFreshAppender() {
			@Override
			public void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception {
				// Each id field is read straight from the entity. For id fields a and b, the query
				// gains "and a=? and b=? " and the list gains two parameters in that order.
				for (String name: idInfo.getFields()) {
					FieldInfo field = entityInfo.getFieldInfo(name);
					Object value = field.getValue(entity);
					Parameter parameter = Parameter.of(field.getHibernateType(), value);
					idColumsValues.put(field.getColumn().getName(), parameter);
					query.append("and ").append(field.getColumn().getName()).append("=? ");
					parameters.add(parameter);
				}				
			}
		};
	}
	
	private static NativeFreshAppender forIdEmbedded(EntityInfo entityInfo) {
		final IdInfo idInfo = entityInfo.getIdInfo();
		// Only the first name from getFields() is used, so the id is treated as a single field
		// holding the embedded object.
		final FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
		// The choice between overrides and embedded fields is made once, when the appender is
		// built, not on each call.
		if (fieldInfo.hasAttributeOverrides()) {
			return new NativeFreshAppender() { 
				@Override
				public void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception {
					// Column values are read from the embedded id object, not from the entity
					// itself.
					Object embedValue = fieldInfo.getValue(entity);
					AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
					// With overrides, the overridden column names are used as given, and each one
					// maps to the FieldInfo that reads it from the embedded object.
					for (String column: attributeOverrides.getColums()) {
						FieldInfo field = attributeOverrides.getFieldInfo(column);
						Object value = field.getValue(embedValue);
						Parameter parameter = Parameter.of(field.getHibernateType(), value);
						idColumsValues.put(column, parameter);
						query.append("and ").append(column).append("=? ");
						parameters.add(parameter);
					}
				}
			};
		} else {
			return new NativeFreshAppender() { 
				@Override
				public void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception {
					Object embedValue = fieldInfo.getValue(entity);
					// Without overrides, each field of the embedded class supplies its own column
					// name.
					EntityInfo embedEntity = idInfo.getEmbeddedEntityInfo();
					for (String fname: embedEntity.getFieldInfoNames()) {
						FieldInfo field = embedEntity.getFieldInfo(fname);
						Object value = field.getValue(embedValue);
						Parameter parameter = Parameter.of(field.getHibernateType(), value);
						idColumsValues.put(field.getColumn().getName(), parameter);
						query.append("and ").append(field.getColumn().getName()).append("=? ");
						parameters.add(parameter);
					}
				}
			};
		}
	}
	
	private static NativeFreshAppender forIdStandard(EntityInfo entityInfo) {
		final IdInfo idInfo = entityInfo.getIdInfo();
		// A standard id is a single field, so this appender adds exactly one clause and one
		// parameter.
		final FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
		return new NativeFreshAppender() { 
			@Override
			public void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception {
				Object value = fieldInfo.getValue(entity);
				Parameter parameter = Parameter.of(fieldInfo.getHibernateType(), value);
				idColumsValues.put(fieldInfo.getColumn().getName(), parameter);
				query.append("and ").append(fieldInfo.getColumn().getName()).append("=? ");
				parameters.add(parameter);
			}
		};
	}
	
	/**
	 * Entities with no id add no clause, no parameter and no map entry.
	 */
	private static NativeFreshAppender forIdNone() {
		return new NativeFreshAppender() {
			@Override
			public void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception {
			}
		};
	}
	
}
