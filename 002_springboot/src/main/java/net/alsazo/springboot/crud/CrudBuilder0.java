package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.Callable;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;

/**
 * Validation and value conversion shared by CrudBuilder.
 */
final class CrudBuilder0 {

	private static class Strings {
		private static final String INVALID_ID_CLASS = "Invalid id class, required: {}, expected: {}";
	}

	private CrudBuilder0() { }

	/**
	 * The id must match the id kind. Composite ids are instances of the entity class itself,
	 * embedded ids of the embedded class, and standard ids of the first id field's type. Other
	 * kinds pass unchecked.
	 */
	static void checkId(EntityInfo entityInfo, Object id) {
		IdInfo idInfo = entityInfo.getIdInfo();
		switch (idInfo.getIdType()) {
			case COMPOSITE:
				ErrorHelper.throwIf(
					!ObjectHelper.isInstance(entityInfo.getEntityClass(), id),
					(Callable<CharSequence>) () -> StringHelper.format(
						Strings.INVALID_ID_CLASS, entityInfo.getEntityClass().getName(), id
					)
				);
				break;
			case EMBEDDED:
				ErrorHelper.throwIf(
					!ObjectHelper.isInstance(idInfo.getEmbeddedEntityInfo().getEntityClass(), id),
					(Callable<CharSequence>) () -> StringHelper.format(
						Strings.INVALID_ID_CLASS, idInfo.getEmbeddedEntityInfo().getEntityClass().getName(), id
					)
				);
				break;
			case STANDARD:
				// Only the first id field is checked.
				FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
				ErrorHelper.throwIf(
					!ObjectHelper.isInstance(fieldInfo.getType(), id),
					(Callable<CharSequence>) () -> StringHelper.format(
						Strings.INVALID_ID_CLASS, fieldInfo.getType().getName(), id
					)
				);
				break;
			default:
				break;
		}
	}

	static void checkValue(EntityInfo entityInfo, Object value) {
		// Null is rejected even without entity info. With entity info, the value must be the
		// entity type or a MapStringObject.
		ErrorHelper.throwNull(value, () -> "Value cannot be null");
		if (entityInfo != null) {
			ErrorHelper.throwIf(
				!ObjectHelper.isAssignable(entityInfo.getEntityClass(), value) &&
				!ObjectHelper.isInstance(MapStringObject.class, value),
				(Callable<CharSequence>) () -> StringHelper.format(
					"Invalid value class, required: {} or {}, expected: {}",
					entityInfo.getEntityClass().getName(), MapStringObject.class.getName(), value
				)
			);
		}
	}

	static void checkJoin(EntityInfo entityInfo, Join join) {
		ErrorHelper.throwNull(join, () -> "Join cannot be null");
		ErrorHelper.throwNull(join.getEntityInfo(), () -> "Join EntityInfo required");
		ErrorHelper.throwNull(join.getRelations(), () -> "Join relations required");
		// The relations list may be empty but must not contain null.
		for (Relation relation : join.getRelations()) {
			ErrorHelper.throwNull(relation, () -> "Join relation cannot be null");
		}
		// The store must name an existing field of the base entity, either persistent or
		// transient.
		if (join.getStore() != null) {
			FieldInfo store = ObjectHelper.useOrDefault(
				entityInfo.getFieldInfo(join.getStore()),
				() -> entityInfo.getFieldTransient(join.getStore())
			);
			ErrorHelper.throwNull(store, () -> StringHelper.format(
				"Invalid join store: {}", join.getStore()
			));
		}
	}

	static void checkJoin(Join join) {
		ErrorHelper.throwNull(join, () -> "Join cannot be null");
		ErrorHelper.throwBlank(join.getName(), () -> "Join name required");
	}

	static void checkStack(Stack stack) {
		ErrorHelper.throwNull(stack, () -> "Stack cannot be null");
		ErrorHelper.throwNull(stack.getEntityInfo(), () -> "Stack EntityInfo required");
		ErrorHelper.throwNull(stack.getRelations(), () -> "Stack relations required");
		for (Relation relation : stack.getRelations()) {
			ErrorHelper.throwNull(relation, () -> "Stack relation cannot be null");
		}
	}

	static void checkStackName(Stack stack) {
		ErrorHelper.throwNull(stack, () -> "Stack cannot be null");
		ErrorHelper.throwBlank(stack.getName(), () -> "Stack name required");
	}

	/**
	 * A MapStringObject is returned as the same instance. Anything else is converted to JsonNode
	 * with the nonull mapper and then turned into a map.
	 */
	static MapStringObject convertValue(Object value) {
		if (ObjectHelper.isInstance(MapStringObject.class, value)) {
			return (MapStringObject) value;
		}
		else {
			return CrudHelperNode.nodeToValue(CrudHelper0.Mapper.nonull.convert(value, JsonNode.class));
		}
	}

}
