/*
 * Builds per-field writers that add column text and bound parameters to a native SQL INSERT or
 * UPDATE being assembled in StringBuilders. The factory `of` reads a FieldInfo and picks one
 * strategy. Attribute overrides and join columns each expand into several columns. A plain column
 * gets a value conversion chosen from its Hibernate type and Java type, and a field with none of
 * these writes nothing. Each placeholder gets exactly one Parameter, added in the same order as
 * the placeholders, and every fragment ends with a comma that must be dropped before the statement
 * is complete.
 */
package net.alsazo.springboot.entity;

import java.lang.reflect.Method;
import java.util.List;

import javax.persistence.EnumType;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.type.BinaryType;
import org.hibernate.type.BlobType;
import org.hibernate.type.ClobType;

/**
 * Implementations hold no mutable state, only the captured FieldInfo and, for enums, a resolved
 * Method, so one appender can serve many entities of the same mapping.
 */
interface NativeUpdateAppender {
	
	/**
	 * Adds column names to sqlInto and "?" placeholders to sqlValues in matching pairs, and adds
	 * one parameter per pair so the bound values line up with the VALUES list.
	 */
	void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception;	
	
	/**
	 * Adds "column=?," fragments for a SET clause, with one parameter per fragment in the same
	 * order.
	 */
	void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception;
	
	/**
	 * Checks run in a fixed order and the first match wins: attribute overrides, then join
	 * columns, then a plain column, so a field with both overrides and join columns uses only the
	 * overrides.
	 */
	static NativeUpdateAppender of(FieldInfo info) {
		NativeUpdateAppender appender = null;
		if (info.hasAttributeOverrides()) {
			appender = new NativeUpdateAppender() {
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					AttributeOverrides attributeOverrides = info.getAttributeOverrides();
					// Each override column adds one placeholder and one parameter in the same
					// iteration, which keeps the SQL and the parameter list aligned.
					for (String column : attributeOverrides.getColums()) {
						appendString(sqlInto, column, sqlValues);
						parameters.add(attributeOverrides.getParameter(entity, column));
					}	
				}	
				@Override
				public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					AttributeOverrides attributeOverrides = info.getAttributeOverrides();
					for (String column : attributeOverrides.getColums()) {
						// For override columns a and b this adds "a=?,b=?," and two parameters, in
						// column order.
						query.append(column).append("=?,");
						parameters.add(attributeOverrides.getParameter(entity, column));					
					}
				}	
			};
		} else if (info.hasJoinColumns()) {
			appender = new NativeUpdateAppender() {
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					JoinColumns joinColumns = info.getJoinColumns();
					// Join columns follow the same pairing as overrides: one column, one
					// placeholder, one parameter per iteration.
					for (String column : joinColumns.getColums()) {
						appendString(sqlInto, column, sqlValues);
						parameters.add(joinColumns.getParameter(entity, column));
					}						
				}	
				@Override
				public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					JoinColumns joinColumns = info.getJoinColumns();
					for (String column : joinColumns.getColums()) {
						query.append(column).append("=?,");
						parameters.add(joinColumns.getParameter(entity, column));					
					}
				}	
			};
		} else if (info.getColumn() != null) {
			// The value conversion depends on both the Hibernate type and the Java field type; for
			// example a ClobType column on a String field uses stringClobAppender.
			if (info.getHibernateType() instanceof BlobType) {
				if (String.class.isAssignableFrom(info.getType())) {	
					appender = stringBlobAppender(info);
				} else if (byte[].class.isAssignableFrom(info.getType())) {
					appender = bytesBlobAppender(info);
				}
			} else if (info.getHibernateType() instanceof BinaryType) {
				if (String.class.isAssignableFrom(info.getType())) {	
					appender = stringBinaryAppender(info);
				} else if (byte[].class.isAssignableFrom(info.getType())) {
					appender = bytesBinaryAppender(info);
				}					
			} else if (info.getHibernateType() instanceof ClobType) {
				if (String.class.isAssignableFrom(info.getType())) {	
					appender = stringClobAppender(info);
				} else if (byte[].class.isAssignableFrom(info.getType())) {
					appender = bytesClobAppender(info);
				}					
			}
			// Covers any Hibernate type other than Blob, Binary or Clob, and a LOB or binary type
			// on a field that is neither String nor byte[].
			if (appender == null) {
				appender = defaultAppender(info);
			}
		} else {
			// A field with no column, overrides or join columns adds no SQL and no parameter, so
			// it is left out of both statements.
			appender = new NativeUpdateAppender() {
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					// nothing
				}	
				@Override
				public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					// nothing
				}	
			};
		}
		return appender;
	}
	
	/**
	 * For column "name" this adds "name," to sqlInto and "?," to sqlValues.
	 */
	static void appendString(StringBuilder sqlInto, String column, StringBuilder sqlValues) {
		sqlInto.append(column).append(",");
		sqlValues.append("?,");
	}
	
	// Column value passed as is; enums go through enumAppender
	static NativeUpdateAppender defaultAppender(FieldInfo info) {
		// Enum-backed fields are chosen by their converter, not by the field's Java type.
		if (Converter.isEnum(info.getConverter())) {
			return enumAppender(info);
		} else {
			return new NativeUpdateAppender() {
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					appendString(sqlInto, info.getColumn().getName(), sqlValues);
					
					// The value is read from the entity on every call and bound unchanged, null
					// included.
					Object value = info.getValue(entity);
					parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value));
				}	
				@Override
				public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
					query.append(info.getColumn().getName()).append("=?,");
					
					// The UPDATE path binds the same value as the INSERT path; only the SQL
					// fragment differs.
					Object value = info.getValue(entity);
					parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value));
				}	
			};								
		}
	}
	
	// Enum value stored by name or ordinal, depending on the enum type
	static NativeUpdateAppender enumAppender(FieldInfo info) {
		Method method;
		try {
			// The accessor is resolved once, when the appender is created. EnumType.STRING selects
			// name(), and any other enum type, including null, selects ordinal(). For enum {RED,
			// GREEN}, GREEN binds as "GREEN" or as 1. A lookup failure is rethrown through
			// FrameworkUtil.exception, so it surfaces when the appender is built, not when a row
			// is written.
			method = info.getType().getMethod(EnumType.STRING == info.getEnumType() ? "name" : "ordinal");
		} catch (Exception ex) {
			throw FrameworkUtil.exception(ex);
		}
		return new NativeUpdateAppender() {		
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// A null enum stays null instead of invoking the accessor on it; otherwise the
				// name or ordinal is bound in place of the constant.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? method.invoke(value) : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				// The update path converts the same way as the insert path, so both statements
				// store the same representation.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? method.invoke(value) : null));
			}
		};
	}
	
	static NativeUpdateAppender stringBlobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// A String is wrapped in a FieldBlob for BlobType columns, and null is bound as a
				// plain null.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((String)value) : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				// Same FieldBlob wrapping as the insert path, so inserts and updates bind the same
				// kind of value.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((String)value) : null));
			}
		};
	}
	
	static NativeUpdateAppender stringBinaryAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// getBytes() without a charset uses the JVM's default encoding, so the stored
				// bytes depend on that default.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? ((String)value).getBytes() : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				// The update path encodes with the same default charset as the insert path.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? ((String)value).getBytes() : null));
			}
		};
	}
	
	static NativeUpdateAppender stringClobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// A String bound to a ClobType column is wrapped in a FieldClob; null passes
				// through as null.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldClob((String)value) : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldClob((String)value) : null));
			}
		};
	}
	
	static NativeUpdateAppender bytesBlobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// A byte array for a BlobType column is wrapped in a FieldBlob rather than bound
				// directly.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((byte[])value) : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((byte[])value) : null));
			}
		};
	}
	
	static NativeUpdateAppender bytesBinaryAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// Binary bytes are bound as they are; the null check does not change the value,
				// because a null cast stays null.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? (byte[])value : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? (byte[])value : null));
			}
		};
	}
	
	static NativeUpdateAppender bytesClobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				
				Object value = info.getValue(entity);
				// A byte array on a ClobType column is wrapped in a FieldClob, the byte-array
				// counterpart of stringClobAppender.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldClob((byte[])value) : null));
			}
			@Override
			public void appendUpdate(StringBuilder query, List<EntityNative.Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				
				Object value = info.getValue(entity);
				// Same FieldClob wrapping as the insert path, keeping INSERT and UPDATE consistent
				// for this field.
				parameters.add(EntityNative.Parameter.of(info.getHibernateType(), value != null ? new FieldClob((byte[])value) : null));
			}
		};
	}
	
}
