/*
 * Reads one entity field from a row of a native query result, given as an Object array, and writes
 * it into the entity. Each reader consumes columns starting at a given index and returns an Nsv
 * holding the next unread index and whether the field was set, so readers can be chained across a
 * row. The factory picks a reader once per field: embedded attribute overrides, join columns,
 * entity values, binary and LOB columns (unwrapping Hibernate LOB proxies on some databases),
 * ordinal enums, or plain conversion. A null column value leaves the field untouched but still
 * consumes its column.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EnumType;

import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;

import lombok.Getter;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.apache.commons.io.IOUtils;
import org.hibernate.engine.jdbc.SerializableBlobProxy;
import org.hibernate.engine.jdbc.SerializableClobProxy;

interface NativeSelectValue {

	// Get value from Object array, and set it to entity field
	Nsv valueOf(Object[] data, Object result, int start) throws Exception;
	
	/**
	 * Result of one read: last is the index just past the consumed columns, and setted tells
	 * whether the field was assigned.
	 */
	@Getter
	static class Nsv {
		
		private int last;
		private boolean setted;
		
		private Nsv() { }
		
		static Nsv of(boolean setted, int last) {			
			Nsv nsv = new Nsv();
			nsv.setted = setted;
			nsv.last = last;
			return nsv;
		}
		
	}
	
	/**
	 * Attribute overrides take precedence over join columns; fields with neither get a reader
	 * chosen by type.
	 */
	static NativeSelectValue of(FieldInfo fieldInfo) {
		if (fieldInfo.hasAttributeOverrides()) {
			return selectValueForAttributeOverrides(fieldInfo);
		} else if (fieldInfo.hasJoinColumns()) {
			return selectValueForJoinColumns(fieldInfo);
		} else {
			return selectValueForAnyType(fieldInfo);
		}
	}

	/**
	 * Builds a fresh object and fills it column by column; for start 3 and two columns it reads
	 * data[3] and data[4] and returns last 5. The object is assigned only if at least one column
	 * set a value, so an all-null group leaves the field as it was.
	 */
	private static NativeSelectValue selectValueForAttributeOverrides(final FieldInfo fieldInfo) {
		return new NativeSelectValue() {
			@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
				final AttributeOverrides attributeOverrides= fieldInfo.getAttributeOverrides();
				final Object value = attributeOverrides.createObject();
				boolean setted = false;
				int i = start;
				for (String column : attributeOverrides.getColums()) {
					if (attributeOverrides.setValue(value, column, data[i])) {
						setted = true;
					}
					i++;
				}
				if (setted) {
					fieldInfo.setValue(result, value);
				}
				return Nsv.of(setted, i);
			}
		};
	}
	
	/**
	 * Same multi-column walk as for attribute overrides, using the join-column mapping to build
	 * the referenced object.
	 */
	private static NativeSelectValue selectValueForJoinColumns(final FieldInfo fieldInfo) {
		return new NativeSelectValue() {
			@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
				final JoinColumns joinColumns= fieldInfo.getJoinColumns();
				final Object value = joinColumns.createObject();
				boolean setted = false;
				int i = start;
				for (String column : joinColumns.getColums()) {
					if (joinColumns.setValue(value, column, data[i])) {
						setted = true;
					}
					i++;
				}
				if (setted) {
					fieldInfo.setValue(result, value);
				}
				return Nsv.of(setted, i);
			}
		};
	}
	
	private static NativeSelectValue selectValueForAnyType(final FieldInfo fieldInfo) {
		if (Converter.isEntity(fieldInfo.getConverter())) {
			return new NativeSelectValue() {
				@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
					boolean setted = false;
					int i = start;
					Object value = data[i];
					if (value != null) {							
						// The value is assigned only if it is already an instance of the field's
						// type; any other value still consumes its one column but is not set.
						if (fieldInfo.getType().isAssignableFrom(value.getClass())) {
							fieldInfo.setValue(result, value);
							setted = true;
						}
					}
					i++;
					return Nsv.of(setted, i);
				}
			};
		} else {
			final boolean isString = String.class.isAssignableFrom(fieldInfo.getType());
			DatabaseType databaseType = fieldInfo.getEntityInfo().getTrxManagerInfo().getIntegrator().getDatabaseType();
			// On Oracle, binary columns go through the proxy-aware reader; on other databases the
			// value is cast to byte[] when the field is a String.
			if (DataType.Binary.equals(fieldInfo.getHibernateType())) {
				if (DatabaseType.ORACLE == databaseType) {
					return lobProxySelectValue(fieldInfo, isString);
				} else {
					return binarySelectValue(fieldInfo, isString);
				}
			} else if (DataType.Blob.equals(fieldInfo.getHibernateType()) || DataType.Clob.equals(fieldInfo.getHibernateType())) {
				return selectValueForBlobOrClob(fieldInfo);
			} else {
				return defaultSelectValue(fieldInfo);
			}
		}
	}
	
	/**
	 * Oracle, H2, HSQL and Derby use the proxy-aware reader; every other database uses default
	 * conversion.
	 */
	private static NativeSelectValue selectValueForBlobOrClob(final FieldInfo fieldInfo) {
		final boolean isString = String.class.isAssignableFrom(fieldInfo.getType());
		DatabaseType databaseType = fieldInfo.getEntityInfo().getTrxManagerInfo().getIntegrator().getDatabaseType();
		if (DatabaseType.ORACLE == databaseType) {
			return lobProxySelectValue(fieldInfo, isString);
		} else if (DatabaseType.H2 == databaseType) {
			return lobProxySelectValue(fieldInfo, isString);
		} else if (DatabaseType.HSQL == databaseType) {
			return lobProxySelectValue(fieldInfo, isString);
		} else if (DatabaseType.DERBY == databaseType) {
			return lobProxySelectValue(fieldInfo, isString);
		} else {
			return defaultSelectValue(fieldInfo);
		}
	}
	
	private static NativeSelectValue defaultSelectValue(final FieldInfo fieldInfo) {
		if (Converter.isEnum(fieldInfo.getConverter())) {
			return enumSelectValue(fieldInfo);
		} else {
			return defaultSelectValue0(fieldInfo);
		}
	}
	
	private static NativeSelectValue defaultSelectValue0(final FieldInfo fieldInfo) {
		return new NativeSelectValue() {
			@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
				boolean setted = false;
				int i = start;
				Object value = data[i];
				if (value != null) {
					Object fconv = fieldInfo.convert(value);
					fieldInfo.setValue(result, fconv);
					setted = true;
				}
				i++;
				return Nsv.of(setted, i);
			}
		};
	}
	
	private static NativeSelectValue enumSelectValue(final FieldInfo fieldInfo) {
		// Ordinal enums map the stored number back to the constant name before conversion; other
		// enum types are converted directly from the column value.
		if (EnumType.ORDINAL.equals(fieldInfo.getEnumType())) {
			return new NativeSelectValue() {
				@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
					boolean setted = false;
					int i = start;
					Object value = data[i];
					if (value != null) {
						// Numbers of any width are normalized to Integer to match the ordinal
						// map's keys, so a Long 2 or a BigDecimal 2 becomes Integer 2; an ordinal
						// missing from the map passes null to convert.
						Object key = (value instanceof Number) ? Integer.valueOf(((Number) value).intValue()) : value;
						Object fconv = fieldInfo.convert(fieldInfo.getNativeDefinition().getEnumDefinition().getOrdinalNameMap().get(key));
						fieldInfo.setValue(result, fconv);
						setted = true;
					}
					i++;
					return Nsv.of(setted, i);
				}
			};
		} else {
			return defaultSelectValue0(fieldInfo);
		}
	}
	
	private static NativeSelectValue binarySelectValue(final FieldInfo fieldInfo, final boolean isString) {
		return new NativeSelectValue() {
			@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
				boolean setted = false;
				int i = start;
				Object value = data[i];
				if (value != null) {						
					if (isString) {
						// Bytes are decoded with the platform default charset when the field is a
						// String.
						value = new String((byte[])value);
					}
					Object fconv = fieldInfo.convert(value);
					fieldInfo.setValue(result, fconv);
					setted = true;
				}
				i++;
				return Nsv.of(setted, i);
			}
		};
	}
	
	private static NativeSelectValue lobProxySelectValue(final FieldInfo fieldInfo, final boolean isString) {
		return new NativeSelectValue() {
			@Override public Nsv valueOf(Object[] data, Object result, int start) throws Exception {
				boolean setted = false;
				int i = start;
				Object value = data[i];
				if (value != null) {
					// A JDK proxy is unwrapped to its Blob or Clob content; a plain byte array is
					// decoded only for String fields.
					if (Proxy.isProxyClass(value.getClass())) {
						value = getBlobOrClobValue(value, isString);
					} else if (ObjectHelper.isInstance(byte[].class, value) && isString) {
						value = new String((byte[])value);
					}
					Object fconv = fieldInfo.convert(value);
					fieldInfo.setValue(result, fconv);
					setted = true;
				}
				i++;
				return Nsv.of(setted, i);
			}
		};
	}
	
	private static Object getBlobOrClobValue(Object value, boolean isString) {
		InvocationHandler handler = Proxy.getInvocationHandler(value);
		if (ObjectHelper.isInstance(SerializableBlobProxy.class, handler)) {
			try {
				Blob blob = ((SerializableBlobProxy)handler).getWrappedBlob();
				// Blob positions start at 1, so this reads the whole blob; its long length goes
				// through a string to an int, and a length above Integer.MAX_VALUE fails to parse
				// and is rethrown.
				value = blob.getBytes(1, Integer.parseInt(blob.length() + ""));
				if (isString) {
					value = new String((byte[])value);
				}
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		} else if (ObjectHelper.isInstance(SerializableClobProxy.class, handler)) {
			try {
				Clob clob = ((SerializableClobProxy)handler).getWrappedClob();
				// The Clob text is read fully through its character stream, which
				// try-with-resources closes afterwards.
				try (Reader reader = clob.getCharacterStream()) {
					value = IOUtils.toString(reader);
				}
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		// A proxy with any other handler is returned unchanged.
		return value;
	}

}
