/*
 * Builds the SQL fragments and bound parameters that write one mapped entity field in a native
 * INSERT or UPDATE. The static factory `of` chooses a strategy from the field's mapping: attribute
 * overrides, join columns, a plain column with LOB or binary handling, an enum, a default value
 * copy, or a no-op. Each strategy appends one column name plus placeholder per column, and adds
 * the matching `Parameter` to the shared list at the same moment. This keeps the list's order
 * aligned with the `?` markers. Every appended entry ends with a comma.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EnumType;

import java.lang.reflect.Method;
import java.util.List;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.helper.ErrorHelper;

/**
 * Strategy for writing one field; callers share the builders and the parameter list across all
 * fields of an entity, so each call must add exactly one parameter per placeholder it appends.
 */
interface NativeUpdateAppender {

	/**
	 * Appends column names to `sqlInto` and placeholders to `sqlValues` in the same order, adding
	 * one parameter per column read from `entity`.
	 */
	public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception;
	
	/**
	 * Appends `column=?,` pairs to `query` and adds one parameter per pair, in the same order.
	 */
	public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception;
	
	/**
	 * The checks run in order and the first match wins. Attribute overrides beat join columns, and
	 * both beat a plain column. A field with none of the three gets an appender that writes
	 * nothing.
	 */
	static NativeUpdateAppender of(FieldInfo info) {
		NativeUpdateAppender appender = null;
		if (info.hasAttributeOverrides()) {
			appender = new NativeUpdateAppender() {
					
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
					AttributeOverrides attributeOverrides = info.getAttributeOverrides();
					// An embedded field may map to several columns, so it expands to several
					// placeholders; each column's parameter comes from the overrides object for
					// that column name.
					for (String column : attributeOverrides.getColums()) {
						appendString(sqlInto, column, sqlValues);
						parameters.add(attributeOverrides.getParameter(entity, column));
					}
				}
				
				@Override
				public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
					AttributeOverrides attributeOverrides = info.getAttributeOverrides();
					for (String column : attributeOverrides.getColums()) {
						// Each column becomes `NAME=?,` in the SET list; the comma after the final
						// pair stays for whoever finishes the statement.
						query.append(column).append("=?,");
						parameters.add(attributeOverrides.getParameter(entity, column));
					}
				}
			};
		} else 
		if (info.hasJoinColumns()) {
			appender = new NativeUpdateAppender() {
					
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
					JoinColumns joinColumns = info.getJoinColumns();
					for (String column : joinColumns.getColums()) {
						appendString(sqlInto, column, sqlValues);
						parameters.add(joinColumns.getParameter(entity, column));
					}
				}
				
				@Override
				public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
					JoinColumns joinColumns = info.getJoinColumns();
					for (String column : joinColumns.getColums()) {
						query.append(column).append("=?,");
						parameters.add(joinColumns.getParameter(entity, column));
					}
				}
			};
		} else 
		if (info.getColumn() != null) {
			// The LOB and binary branches only match when the field's Java type is `String` or
			// `byte[]`. Any other Java type leaves `appender` null, and the check below then falls
			// back to `defaultAppender`.
			if (BasicDataType.isEqualJdbcType(info.getHibernateType(), BasicDataType.BLOB_TYPE)) {
				if (String.class.isAssignableFrom(info.getType())) {
					appender = stringBlobAppender(info);
				} else if (byte[].class.isAssignableFrom(info.getType())) {
					appender = bytesBlobAppender(info);
				}
			} 
			else if (BasicDataType.isEqualJdbcType(info.getHibernateType(), BasicDataType.BINARY_TYPE)) {
				if (String.class.isAssignableFrom(info.getType())) {
					appender = stringBinaryAppender(info);
				} else if (byte[].class.isAssignableFrom(info.getType())) {
					appender = bytesBinaryAppender(info);
				}
			}
			else if (BasicDataType.isEqualJdbcType(info.getHibernateType(), BasicDataType.CLOB_TYPE)) {
				if (String.class.isAssignableFrom(info.getType())) {
					appender = stringClobAppender(info);
				} else if (byte[].class.isAssignableFrom(info.getType())) {
					appender = bytesClobAppender(info);
				}
			}
			// Reached for non-LOB columns and for LOB/binary columns whose Java type matched no
			// specific branch.
			if (appender == null) {
				appender = defaultAppender(info);
			}
		} else {
			// A field with no column and no override or join mapping contributes nothing to either
			// statement and adds no parameters.
			appender = new NativeUpdateAppender() {
					
				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
					// Do Nothing
				}
				
				@Override
				public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
					// Do Nothing
				}
			};
		}
		return appender;
	}
	
	/**
	 * Keeps INSERT column list and VALUES list in step; for column `NAME` it appends `NAME,` and
	 * `?,`, so after two fields the lists read `A,B,` and `?,?,`.
	 */
	static void appendString(StringBuilder sqlInto, String column, StringBuilder sqlValues) {
		sqlInto.append(column).append(",");
		sqlValues.append("?,");
	}
	
	static NativeUpdateAppender defaultAppender(FieldInfo info) {
		// Fields whose converter is an enum converter are bound through the enum's name or ordinal
		// rather than the enum object itself.
		if (Converter.isEnum(info.getConverter())) {
			return enumAppender(info);
		} else {
			return new NativeUpdateAppender() {

				@Override
				public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
					// Binds the raw field value, typed by the field's Hibernate type, with no
					// conversion.
					appendString(sqlInto, info.getColumn().getName(), sqlValues);
					Object value = info.getValue(entity);
					parameters.add(Parameter.of(info.getHibernateType(), value));
				}
				
				@Override
				public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
					query.append(info.getColumn().getName()).append("=?,");
					Object value = info.getValue(entity);
					parameters.add(Parameter.of(info.getHibernateType(), value));
				}
			};
		}
	}
	
	@SuppressWarnings("unchecked")
	static NativeUpdateAppender enumAppender(FieldInfo info) {
		final Method method;
		try {
			// The accessor is looked up once when the appender is built, not per row.
			// `EnumType.STRING` selects `name()` and any other setting selects `ordinal()`. A
			// constant `ACTIVE` declared second would therefore bind `"ACTIVE"` or `1`. A lookup
			// failure is rethrown through `ErrorHelper`.
			method = ((Class<Enum<?>>) info.getType()).getMethod(EnumType.STRING == info.getEnumType() ? "name" : "ordinal");
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				// A null enum field binds SQL null instead of invoking the accessor on null.
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? method.invoke(value) : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? method.invoke(value) : null));
			}
		};
	}
	
	static NativeUpdateAppender stringBlobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				// A String destined for a BLOB column is wrapped in `FieldBlob`; null stays null
				// so the column is written as SQL null.
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((String) value) : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((String) value) : null));
			}
		};
	}
	
	static NativeUpdateAppender stringBinaryAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				// `getBytes()` with no argument encodes the string in the platform default
				// charset.
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? ((String) value).getBytes() : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? ((String) value).getBytes() : null));
			}
		};
	}
	
	static NativeUpdateAppender stringClobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldClob((String) value) : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldClob((String) value) : null));
			}
		};
	}
	
	static NativeUpdateAppender bytesBlobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				// Byte arrays for BLOB columns are wrapped in `FieldBlob` rather than bound
				// directly.
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((byte[]) value) : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldBlob((byte[]) value) : null));
			}
		};
	}
	
	static NativeUpdateAppender bytesBinaryAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				// Unlike the BLOB and CLOB variants, byte arrays for binary columns are bound
				// as-is with no wrapper.
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? (byte[]) value : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? (byte[]) value : null));
			}
		};
	}
	
	static NativeUpdateAppender bytesClobAppender(FieldInfo info) {
		return new NativeUpdateAppender() {
			
			@Override
			public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
				appendString(sqlInto, info.getColumn().getName(), sqlValues);
				Object value = info.getValue(entity);
				// Byte content for a CLOB column is wrapped in `FieldClob`, the same wrapper used
				// for String CLOB values.
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldClob((byte[]) value) : null));
			}
			
			@Override
			public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
				query.append(info.getColumn().getName()).append("=?,");
				Object value = info.getValue(entity);
				parameters.add(Parameter.of(info.getHibernateType(), value != null ? new FieldClob((byte[]) value) : null));
			}
		};
	}

}
