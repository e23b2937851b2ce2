/*
 * Builds NativeUpdateAppender objects that turn one mapped entity field into pieces of a native
 * INSERT or UPDATE statement. Each appender writes column text into the caller's builders and adds
 * exactly one Parameter for every column it names, so placeholders and parameters stay aligned by
 * position. appenderForAnyType picks a value conversion from the field's hibernate data type and
 * Java type. When no conversion fits, it falls back to defaultAppender, which itself hands
 * enum-converted fields to enumAppender. Column metadata is read from FieldInfo each time a
 * statement is built, and every fragment ends in a trailing comma that nothing here removes.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EnumType;

import java.lang.reflect.Method;
import java.util.List;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityNative.Parameter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

final class NativeUpdateAppender0 {

    private NativeUpdateAppender0() {
        // EMPTY
    }
    
    /**
     * Writes one column per overridden attribute, in the order getColums returns them. The value
     * for each column comes from AttributeOverrides.getParameter, so the parameter's type and
     * conversion are decided there, not here.
     */
    static NativeUpdateAppender appenderForAttributeOverrides(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                // Looked up on every call rather than captured when the appender is created, so
                // the appender uses whatever overrides FieldInfo holds at append time.
                AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
                for (String column : attributeOverrides.getColums()) {
                    appendString(sqlInto, column, sqlValues);
                    // Added right after its column, so the i-th parameter matches the i-th '?'
                    // written by appendString.
                    parameters.add(attributeOverrides.getParameter(entity, column));
                }
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                AttributeOverrides attributeOverrides = fieldInfo.getAttributeOverrides();
                for (String column : attributeOverrides.getColums()) {
                    // UPDATE form writes 'col=?,' per column; for example, columns a and b give
                    // 'a=?,b=?,' and add two parameters.
                    query.append(column).append("=?,");
                    parameters.add(attributeOverrides.getParameter(entity, column));
                }
            }
        };
    }
    
    /**
     * Uses the same scheme as the attribute-override appender, but the column list and per-column
     * values come from the field's JoinColumns. A relation spanning several key columns therefore
     * writes one placeholder and one parameter for each column.
     */
    static NativeUpdateAppender appenderForJoinColumns(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                JoinColumns joinColumns = fieldInfo.getJoinColumns();
                for (String column : joinColumns.getColums()) {
                    appendString(sqlInto, column, sqlValues);
                    parameters.add(joinColumns.getParameter(entity, column));
                }
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                JoinColumns joinColumns = fieldInfo.getJoinColumns();
                for (String column : joinColumns.getColums()) {
                    query.append(column).append("=?,");
                    parameters.add(joinColumns.getParameter(entity, column));				
                }
            }
        };
    }
    
    /**
     * Blob, Binary and Clob data types each get a String or byte[] variant, chosen by the field's
     * Java type. Any other combination, such as Blob on an Integer field or a plain data type,
     * gets defaultAppender. Example: Clob with a String field yields stringClobAppender.
     */
    static NativeUpdateAppender appenderForAnyType(final FieldInfo fieldInfo) {
        NativeUpdateAppender appender = null;
        if (DataType.Blob.equals(fieldInfo.getHibernateType())) {
            // String is tested before byte[]. A Java type matching neither leaves appender null,
            // so it drops to the default below.
            if (ObjectHelper.isAssignable(String.class, fieldInfo.getType())) {
                appender = stringBlobAppender(fieldInfo); 
            } else if (ObjectHelper.isAssignable(byte[].class, fieldInfo.getType())) {
                appender = bytesBlobAppender(fieldInfo);				 
            }
        } else if (DataType.Binary.equals(fieldInfo.getHibernateType())) {
            if (ObjectHelper.isAssignable(String.class, fieldInfo.getType())) {
                appender = stringBinaryAppender(fieldInfo); 
            } else if(ObjectHelper.isAssignable(byte[].class, fieldInfo.getType())) {
                appender = bytesBinaryAppender(fieldInfo);				 
            }
        } else if (DataType.Clob.equals(fieldInfo.getHibernateType())) {
            if (ObjectHelper.isAssignable(String.class, fieldInfo.getType())) {
                appender = stringClobAppender(fieldInfo);
            } else if(ObjectHelper.isAssignable(byte[].class, fieldInfo.getType())) {
                appender = bytesClobAppender(fieldInfo);				 
            }
        } 
        if (appender == null) {
            appender = defaultAppender(fieldInfo);
        }
        return appender;
    }
    
    /**
     * Writes nothing and adds no parameter, so a field handled by this appender is left out of the
     * statement entirely.
     */
    static NativeUpdateAppender appenderForUnknown() {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                // EMPTY
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                // EMPTY
            }
        };
    }
    
    /**
     * Adds the column to the INSERT column list and one '?' to the VALUES list, each followed by a
     * comma; for example, two calls give 'a,b,' and '?,?,'.
     */
    private static void appendString(StringBuilder sqlInto, String column, StringBuilder sqlValues) {
        sqlInto.append(column).append(",");
        sqlValues.append("?,");
    }
    
    /**
     * Enum-converted fields are routed to enumAppender. Every other field binds its raw
     * FieldInfo.getValue result under the field's hibernate type, with no conversion, and a null
     * value binds as null.
     */
    static NativeUpdateAppender defaultAppender(final FieldInfo fieldInfo) {
        if (Converter.isEnum(fieldInfo.getConverter())) {
            return enumAppender(fieldInfo);
        }
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value));
            }
        };
    }
    
    /**
     * Resolves the accessor once, when the appender is built: name() when the field's enum type is
     * EnumType.STRING, otherwise ordinal(), which also covers a null enum type. A lookup failure
     * is rethrown through ErrorHelper at creation, not at append time. Example: a constant GREEN
     * declared third binds "GREEN" under STRING and 2 otherwise.
     */
    static NativeUpdateAppender enumAppender(final FieldInfo fieldInfo) {
        final Method method;
        try {
            method = fieldInfo.getType().getMethod(EnumType.STRING == fieldInfo.getEnumType() ? "name" : "ordinal");
        } catch (Exception e) {
            throw ErrorHelper.exception(e);
        }
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                // A null field value skips the reflective call and binds null instead of failing
                // inside invoke.
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? method.invoke(value) : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? method.invoke(value) : null));
            }
        };
    }

    /**
     * Wraps a String field value in FieldBlob; a null value stays null.
     */
    static NativeUpdateAppender stringBlobAppender(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldBlob((String) value) : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldBlob((String) value) : null));
            }
        };
    }

    static NativeUpdateAppender stringBinaryAppender(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                // String.getBytes() without a charset encodes with the JVM's default charset, so
                // the stored bytes depend on the platform the code runs on.
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? ((String) value).getBytes() : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? ((String) value).getBytes() : null));
            }
        };
    }
    
    /**
     * Wraps a String field value in FieldClob; a null value stays null.
     */
    static NativeUpdateAppender stringClobAppender(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldClob((String) value) : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldClob((String) value) : null));
            }
        };
    }
    
    /**
     * Wraps a byte[] field value in FieldBlob; a null value stays null.
     */
    static NativeUpdateAppender bytesBlobAppender(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldBlob((byte[]) value) : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldBlob((byte[]) value) : null));
            }
        };
    }
    
    static NativeUpdateAppender bytesBinaryAppender(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                // Binary columns take the byte array itself, with no wrapper object.
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? (byte[]) value : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? (byte[]) value : null));
            }
        };
    }

    /**
     * Wraps a byte[] value in FieldClob; how the bytes become characters is left to FieldClob.
     */
    static NativeUpdateAppender bytesClobAppender(final FieldInfo fieldInfo) {
        return new NativeUpdateAppender() {
            @Override
            public void appendInsert(StringBuilder sqlInto, StringBuilder sqlValues, List<Parameter> parameters, Object entity) throws Exception {
                appendString(sqlInto, fieldInfo.getColumn().getName(), sqlValues);
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldClob((byte[]) value) : null));
            }
            @Override
            public void appendUpdate(StringBuilder query, List<Parameter> parameters, Object entity) throws Exception {
                query.append(fieldInfo.getColumn().getName()).append("=?,");
                Object value = fieldInfo.getValue(entity);
                parameters.add(Parameter.of(fieldInfo.getHibernateType(), value != null ? new FieldClob((byte[]) value) : null));
            }
        };
    }

}
