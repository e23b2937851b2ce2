/*
 * Turns raw inputs into entity id values, switching on the id type recorded in the entity's
 * IdInfo. A STANDARD id goes through the single id field's own conversion. An EMBEDDED id is built
 * as the embedded entity class. A COMPOSITE id is built as an instance of the entity class itself,
 * carrying the id fields. idFromAny, idFromNode and idFromString differ only in the source they
 * read; idFromEntity pulls the id out of an entity, and idReplaceSpecifics overwrites parts of an
 * existing id with values from a map of specifics.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;

import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;

final class CrudHelperId {

	private CrudHelperId() {}
	
	/**
	 * Converts an already parsed value by copying it into the id class through the nuller mapper;
	 * for STANDARD only the first name in the id field set is read.
	 */
	static Object idFromAny(final EntityInfo entityInfo, final Object any) {
		return ObjectHelper.callIf(entityInfo != null && any != null, () -> {
			Object id = null;
			IdInfo idInfo = entityInfo.getIdInfo();	
			switch (idInfo.getIdType()) {
				case EMBEDDED:
					id = CrudHelper0.Mapper.nuller.copy(any, idInfo.getEmbeddedEntityInfo().getEntityClass());
					break;
				case COMPOSITE:
					id = CrudHelper0.Mapper.nuller.copy(any, entityInfo.getEntityClass());
					break;
				case STANDARD:
					id = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).convert(any);
					break;
				// Any other id type leaves id null.
				default:
					break;
			}
			return id;
		});
	}
	
	static Object idFromNode(final EntityInfo entityInfo, final JsonNode node) {
		return ObjectHelper.callIf(entityInfo != null && node != null, () -> {
			Object id = null;
			IdInfo idInfo = entityInfo.getIdInfo();	
			switch (idInfo.getIdType()) {
				case EMBEDDED:
					id = CrudHelper0.Mapper.nuller.convert(node, idInfo.getEmbeddedEntityInfo().getEntityClass());
					break;
				case COMPOSITE:
					id = CrudHelper0.Mapper.nuller.convert(node, entityInfo.getEntityClass());
					break;
				case STANDARD:
					// STANDARD uses the node's text form, so a numeric node 42 reaches the field
					// conversion as "42".
					id = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).convert(node.asText());
					break;
				default:
					break;
			}
			return id;
		});
	}
	
	static Object idFromString(final EntityInfo entityInfo, final String value) {
		return ObjectHelper.callIf(entityInfo != null && value != null, () -> {
			Object id = null;
			IdInfo idInfo = entityInfo.getIdInfo();	
			switch (idInfo.getIdType()) {
				case EMBEDDED:
					id = CrudHelperString.stringToObject(value, idInfo.getEmbeddedEntityInfo().getEntityClass());
					break;
				case COMPOSITE:
					// A composite id string is first read as a map (JSON object or key:value pairs
					// joined by ~~) and then mapped onto the entity class, e.g. "a:1~~b:2" gives
					// {a=1, b=2} before mapping.
					MapStringObject map =CrudHelperString.stringToMap(value);
					id = CrudHelper0.mapToObject(map, entityInfo.getEntityClass());
					break;
				case STANDARD:
					id = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).convert(value);
					break;
				default:
					break;
			}
			return id;
		});
	}
	
	static Object idFromEntity(final EntityInfo entityInfo, final Object entity) {
		return ObjectHelper.callIf(entityInfo != null && entity != null && ObjectHelper.isAssignable(entityInfo.getEntityClass(), entity.getClass()), () -> {
			Object idValue = null;
			IdInfo idInfo = entityInfo.getIdInfo();	
			if (EntityIdType.COMPOSITE.equals(idInfo.getIdType())) {
				// For COMPOSITE a fresh entity is created and only the id fields are copied into
				// it from the source entity, so the id is itself entity-typed.
				idValue = entityInfo.createEntity();
				for (String field : idInfo.getFields()) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(field);
					fieldInfo.setValue(idValue, fieldInfo.getValue(entity));
				}
			} else {
				// STANDARD and EMBEDDED both read the single id field; for EMBEDDED that field
				// holds the embedded id object.
				idValue = entityInfo.getFieldInfo(idInfo.getFields().iterator().next()).getValue(entity);
			}
			return idValue;
		});
	}
	
	/**
	 * Copies entries whose keys equal id field names onto the composite id object in place; absent
	 * keys leave those fields untouched.
	 */
	private static void idCompositeReplace(final EntityInfo entityInfo, final MapStringObject specifics, final Object idObject) throws Exception {
		for (String field : entityInfo.getIdInfo().getFields()) {
			if (specifics.containsKey(field)) {
				entityInfo.getFieldInfo(field).setValue(idObject, specifics.get(field));
			}
		}
	}
	
	private static void idEmbeddedReplace(final EntityInfo entityInfo, final MapStringObject specifics, final Object idObject) throws Exception {
		IdInfo idInfo = entityInfo.getIdInfo();
		String idField = idInfo.getFields().iterator().next();
		EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
		for (String field : embeddedInfo.getFieldInfoNames()) {
			// Embedded keys are qualified by the id field name: with id field pk, the key
			// "pk.code" sets field code of the embedded object.
			if (specifics.containsKey(idField + "." + field)) {
				embeddedInfo.getFieldInfo(field).setValue(idObject, specifics.get(idField + "." + field));
			}
		}
	}
	
	/**
	 * STANDARD replaces the whole value, while COMPOSITE and EMBEDDED mutate the passed object and
	 * return that same instance. If any argument is null, the else supplier returns idValue
	 * unchanged.
	 */
	static Object idReplaceSpecifics(final EntityInfo entityInfo, final MapStringObject specifics, final Object idValue) {
		return ObjectHelper.callOrElse(entityInfo != null && specifics != null && idValue != null, () -> {
			IdInfo idInfo = entityInfo.getIdInfo();
			Object idObject = idValue;
			if (EntityIdType.STANDARD == idInfo.getIdType()) {
				String field = idInfo.getFields().iterator().next();
				if (specifics.containsKey(field)) {
					// A key present with a null value still replaces the id with null.
					idObject = specifics.get(field);
				}
			} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
				CrudHelperId.idCompositeReplace(entityInfo, specifics, idObject);
			} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
				CrudHelperId.idEmbeddedReplace(entityInfo, specifics, idObject);
			}
			return idObject;
		}, () -> idValue);
	}
	
}
