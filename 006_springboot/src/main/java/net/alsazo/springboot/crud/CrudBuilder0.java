/*
 * Static validation and conversion helpers that CrudBuilder applies before data enters a
 * CrudRequest. The checks throw through ErrorHelper in four cases: an id does not match the
 * entity's id type, a value is neither the entity class nor a MapStringObject, or a join or a
 * stack lacks required parts. convertValue turns each accepted value into a MapStringObject,
 * passing maps through and round-tripping other objects through a JsonNode.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;

final class CrudBuilder0 {

	private CrudBuilder0() {}
	
	// -------------------------------------------------------------------------------------------
	
	static void checkId(EntityInfo entityInfo, Object id) {
		IdInfo idInfo = entityInfo.getIdInfo();
		// The expected id class depends on the id type. Composite ids must be instances of the
		// entity class itself, embedded ids of the embedded entity's class, and standard ids of
		// the first id field's type; any other id type passes unchecked.
		switch (idInfo.getIdType()) {
			case COMPOSITE :
				ErrorHelper.throwIf(!ObjectHelper.isInstance(entityInfo.getEntityClass(), id), Strings.INVALID_ID_CLASS, entityInfo.getEntityClass().getName(), id);
				break;
			case EMBEDDED :
				ErrorHelper.throwIf(!ObjectHelper.isInstance(idInfo.getEmbeddedEntityInfo().getEntityClass(), id), Strings.INVALID_ID_CLASS, idInfo.getEmbeddedEntityInfo().getEntityClass().getName(), id);
				break;
			case STANDARD :
				// Standard ids are treated as single-field, so only the first name in the id field
				// set is used.
				FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
				ErrorHelper.throwIf(!ObjectHelper.isInstance(fieldInfo.getType(), id), Strings.INVALID_ID_CLASS, fieldInfo.getType().getName(), id);
				break;
			default :
				break;
		}
	}
	
	static void checkValue(EntityInfo entityInfo, Object value) {
		// Null is rejected even without entity info. With entity info, the value must be
		// assignable to the entity class or already be a MapStringObject.
		ErrorHelper.throwNull(value, "Value cannot be null");
		if (entityInfo != null) {
			ErrorHelper.throwIf(
				!ObjectHelper.isAssignable(entityInfo.getEntityClass(), value) && 
				!ObjectHelper.isInstance(MapStringObject.class, value),
				"Invalid value class, required: {} or {}, expected: {}", entityInfo.getEntityClass().getName(), MapStringObject.class.getName(), value
			);
		}
	}
	
	static void checkJoin(EntityInfo entityInfo, Join join) {
		ErrorHelper.throwNull(join, "Join cannot be null");
		ErrorHelper.throwNull(join.getEntityInfo(), "Join EntityInfo required");
		ErrorHelper.throwNull(join.getRelations(), "Join relations required");
		for (Relation relation : join.getRelations()) {
			ErrorHelper.throwNull(relation, "Join relation cannot be null");
		}
		// An optional store name must resolve to a persistent field or, failing that, to a
		// transient field; a name matching neither is rejected.
		if (join.getStore() != null) {
			FieldInfo store = ObjectHelper.useOrDefault(
				entityInfo.getFieldInfo(join.getStore()),
				() -> entityInfo.getFieldTransient(join.getStore())
			);
			ErrorHelper.throwNull(store, "Invalid join store: {}", join.getStore());
		}
	}
	
	/**
	 * Lighter overload that only requires a non-blank join name, unlike the entity-bound check
	 * above; checkStackName applies the same rule to stacks.
	 */
	static void checkJoin(Join join) {
		ErrorHelper.throwNull(join, "Join cannot be null");
		ErrorHelper.throwBlank(join.getName(), "Join name required");
	}
	
	static void checkStack(Stack stack) {
		ErrorHelper.throwNull(stack, "Stack cannot be null");
		ErrorHelper.throwNull(stack.getEntityInfo(), "Stack EntityInfo required");
		ErrorHelper.throwNull(stack.getRelations(), "Stack relations required");
		for (Relation relation : stack.getRelations()) {
			ErrorHelper.throwNull(relation, "Stack relation cannot be null");
		}
	}
	
	static void checkStackName(Stack stack) {
		ErrorHelper.throwNull(stack, "Stack cannot be null");
		ErrorHelper.throwBlank(stack.getName(), "Stack name required");
	}
	
	static MapStringObject convertValue(Object value) {
		// Maps pass through as the same object rather than a copy. Other objects, such as entity
		// instances, are converted to JSON with the nonull mapper and read back into a map.
		if (ObjectHelper.isInstance(MapStringObject.class, value)) {
			return (MapStringObject)value;
		}
		return CrudHelperNode.nodeToValue(CrudHelper0.Mapper.nonull.convert(value, JsonNode.class));
	}
	
	// -------------------------------------------------------------------------------------------
	
	private static class Strings {
		private static final String INVALID_ID_CLASS = "Invalid id class, required: {}, expected: {}";
	}
	
}
