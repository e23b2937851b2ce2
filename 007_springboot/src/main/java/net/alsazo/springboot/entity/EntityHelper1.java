/*
 * Resolves a field path given as a string to its FieldInfo and turns string filter values into
 * objects of that field's type. getFieldInfo walks the path one segment at a time through the
 * registered EntityInfo of each field's type. getFieldValue first checks for a path into an
 * embedded id, then falls back to getFieldInfo, and uses the field's converter to choose how the
 * value is built.
 */
package net.alsazo.springboot.entity;

import java.util.Arrays;
import java.util.Collection;

import net.alsazo.springboot.converter.CollectionConverter;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.util.BeanUtil;

final class EntityHelper1 {
	
	private EntityHelper1() {}
	
	public static FieldInfo getFieldInfo(EntityInfo entityInfo, String anyFieldName, String fieldNameSplitter) {
		// String.split treats the splitter as a regular expression. For example,
		// customer.address.city with a splitter matching the dot resolves customer on this entity,
		// address on the customer entity and city on the address entity, and returns the city
		// FieldInfo.
		String[] fields 			= anyFieldName.split(fieldNameSplitter);
		TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
		FieldInfo fieldInfo			= entityInfo.getFieldInfo(fields[0]);
		if (fields.length > 1) {
			EntityInfo nextEntityInfo = fieldInfo != null ? trxManagerInfo.getEntityInfo(fieldInfo.getType()) : null;
			if (nextEntityInfo == null) {
				return null;
			}
			String[] nextFields = Arrays.copyOfRange(fields, 1, fields.length);
			for (String nextAnyField : nextFields) {
				// Each remaining segment is resolved by a recursive call with that single segment.
				// An unknown segment makes fieldInfo and then nextEntityInfo null, and the result
				// stays null to the end.
				fieldInfo = nextEntityInfo != null ? getFieldInfo(nextEntityInfo, nextAnyField, fieldNameSplitter) : null;
				nextEntityInfo = fieldInfo != null ? trxManagerInfo.getEntityInfo(fieldInfo.getType()) : null;
			}
		} else if (fieldInfo == null) {
			// A single name not found on the entity is tried on the embedded id's fields, so a key
			// column can be named without its id prefix.
			IdInfo idInfo = entityInfo.getIdInfo();
			if (idInfo != null && idInfo.getEmbeddedEntityInfo() != null) {
				fieldInfo = idInfo.getEmbeddedEntityInfo().getFieldInfo(fields[0]);
			} 
		}
		return fieldInfo;
	}
	
	public static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String fieldNameSplitter, String value) {
		return getFieldValue(entityInfo, anyFieldName, fieldNameSplitter, Arrays.asList(value));
	}
	
	public static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String fieldNameSplitter, Collection<String> value) {
		try {
			FieldInfo fieldInfo = null;
			// Check khusus filter ke id field untuk kasus embedded id
			IdInfo idInfo = entityInfo.getIdInfo();
			boolean isEmbeddedId = EntityIdType.EMBEDDED == idInfo.getIdType();
			if (isEmbeddedId) {
				String idField = idInfo.getFields().iterator().next();
				// A path such as id.year, where id is the embedded id field, is resolved directly
				// on the embedded id's EntityInfo using the rest of the path.
				if (anyFieldName.startsWith(idField + ".")) {
					fieldInfo = idInfo.getEmbeddedEntityInfo().getFieldInfo(anyFieldName.substring((idField + ".").length()));
				}
			}
			if (fieldInfo == null) {
				fieldInfo = getFieldInfo(entityInfo, anyFieldName, fieldNameSplitter);
				if (fieldInfo == null) {
					return null;
				}
			}
			Converter converter = fieldInfo.getConverter();
			Object object = null;
			// Entity fields yield an empty new instance of the field type. Collection fields and
			// fields without a converter yield null, and every other converter receives the whole
			// value list.
			if (converter != null) {
				if (converter instanceof EntityConverter) {
					object = BeanUtil.newInstance(fieldInfo.getType());
				} else if (converter instanceof CollectionConverter) {
					object = null;
				} else {
					object = converter.convert(value);
				}
			}
			return object; 
		} catch (Exception e) {
			throw BeanUtil.exception(e);
		}
	}
	
}
