/*
 * Copies one native query result row, an Object[], onto an entity's fields. of() picks a reader
 * once per field from its mapping. Attribute overrides and join columns consume several
 * consecutive columns. Entity-typed and basic fields consume one column. Each reader returns an
 * Nsv saying whether the field was set and which column comes next, so callers walk the row by
 * passing getLast() as the next reader's start. For basic fields, the JDBC type and database type
 * choose between raw byte handling, LOB proxy unwrapping and plain conversion.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EnumType;

import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;

import net.alsazo.springboot.converter.Converter;

import org.apache.commons.io.IOUtils;
import org.hibernate.engine.jdbc.SerializableBlobProxy;
import org.hibernate.engine.jdbc.SerializableClobProxy;

interface NativeSelectValue {
	
	/**
	 * Result of reading one field: setted is true only if the entity field was assigned, and last
	 * is the index just past the columns consumed.
	 */
	static class Nsv {
		private int last;
		private boolean setted;
		
		private Nsv() {}
		
		static Nsv of(boolean setted, int last) {
			Nsv nsv = new Nsv();
			nsv.setted = setted;
			nsv.last = last;
			return nsv;
		}
		
		public int getLast() {
			return last;
		}
		
		public boolean isSetted() {
			return setted;
		}
	}
	
	/**
	 * start is the index of the field's first column in data. The returned last must point just
	 * past the columns this reader consumed.
	 */
	Nsv valueOf(Object[] data, Object entity, int start) throws Exception;
	
	static NativeSelectValue of(FieldInfo info) {
		NativeSelectValue selectValue = null;
		// Attribute overrides take precedence over join columns, which take precedence over entity
		// conversion.
		if (info.hasAttributeOverrides()) {
			selectValue = new NativeSelectValue() {
				public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
					AttributeOverrides attributeOverrides = info.getAttributeOverrides();
					Object value = attributeOverrides.createObject();
					boolean setted = false;
					int i = start;
					// Every listed column is consumed even when its value is not applied. For
					// example, start 3 with two columns returns last 5. The field is assigned only
					// if at least one setValue call reports success, so a composite whose values
					// were all rejected leaves the field untouched.
					for (String column : attributeOverrides.getColums()) {
						if (attributeOverrides.setValue(value, column, data[i])) {
							setted = true;
						}
						i++;
					}
					if (setted) {
						info.setValue(entity, value);
					}
					return Nsv.of(setted, i);
				}
			};
		} else if (info.hasJoinColumns()) {
			selectValue = new NativeSelectValue() {
				public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
					JoinColumns joinColumns = info.getJoinColumns();
					Object value = joinColumns.createObject();
					boolean setted = false;
					int i = start;
					for (String column : joinColumns.getColums()) {
						if (joinColumns.setValue(value, column, data[i])) {
							setted = true;
						}
						i++;
					}
					if (setted) {
						info.setValue(entity, value);
					}
					return Nsv.of(setted, i);
				}
			};
		} else if (Converter.isEntity(info.getConverter())) {
			selectValue = new NativeSelectValue() {
				public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
					boolean setted = false;
					int i = start;
					Object value = data[i];
					// The column is applied only when it already holds an instance of the field
					// type. Otherwise it is skipped with setted false, but the index still
					// advances.
					if (value != null && info.getType().isAssignableFrom(value.getClass())) {
						info.setValue(entity, value);
						setted = true;
					}
					i++;
					return Nsv.of(setted, i);
				}
			};
		} else {
			boolean isString = String.class.isAssignableFrom(info.getType());
			DatabaseType databaseType = info.getEntityInfo().getTrxManagerInfo().getIntegrator().getDatabaseType();
			// BINARY columns go through proxy unwrapping on Oracle and through raw byte handling
			// elsewhere.
			if (BasicDataType.isEqualJdbcType(info.getHibernateType(), BasicDataType.BINARY_TYPE)) {
				if (DatabaseType.Oracle == databaseType) {
					selectValue = lobProxySelectValue(info, isString);
				} else {
					selectValue = binarySelectValue(info, isString);
				}
			} else if (BasicDataType.isEqualJdbcType(info.getHibernateType(), BasicDataType.BLOB_TYPE) || 
					   BasicDataType.isEqualJdbcType(info.getHibernateType(), BasicDataType.CLOB_TYPE)) {
				// BLOB and CLOB columns are unwrapped from LOB proxies on Oracle, H2, HSQL and
				// Derby. Other databases use plain conversion.
				if (DatabaseType.Oracle == databaseType) {
					selectValue = lobProxySelectValue(info, isString);
				} else if (DatabaseType.H2 == databaseType) {
					selectValue = lobProxySelectValue(info, isString);
				} else if (DatabaseType.HSQL == databaseType) {
					selectValue = lobProxySelectValue(info, isString);
				} else if (DatabaseType.Derby == databaseType) {
					selectValue = lobProxySelectValue(info, isString);
				} else {
					selectValue = defaultSelectValue(info);
				}
			} else {
				selectValue = defaultSelectValue(info);
			}
		}
		return selectValue;
	}
	
	static NativeSelectValue defaultSelectValue(FieldInfo info) {
		if (Converter.isEnum(info.getConverter())) {
			return enumSelectValue(info);
		}
		return defaultSelectValue0(info);
	}
	
	static NativeSelectValue defaultSelectValue0(FieldInfo info) {
		NativeSelectValue selectValue = new NativeSelectValue() {
			public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
				boolean setted = false;
				int i = start;
				Object value = data[i];
				// A null column leaves the field unchanged and reports setted false. The index
				// still advances by one.
				if (value != null) {
					Object fconv = info.convert(value);
					info.setValue(entity, fconv);
					setted = true;
				}
				i++;
				return Nsv.of(setted, i);
			}
		};	
		return selectValue;
	}
	
	static NativeSelectValue enumSelectValue(FieldInfo info) {
		// Enum types other than ORDINAL fall back to plain conversion of the stored value.
		if (EnumType.ORDINAL.equals(info.getEnumType())) {
			return new NativeSelectValue() {
				public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
					boolean setted = false;
					int i = start;
					Object value = data[i];
					if (value != null) {
						// ORDINAL enum columns hold the ordinal, which is mapped to the constant's
						// name before conversion. For example, ordinal 2 gives the third
						// constant's name. The driver must return a numeric value here, and an
						// unknown ordinal passes null to convert.
						Object fconv = info.convert(info.getNativeDefinition().getEnumDefinition().getOrdinalNameMap().get(((Number)value).intValue()));
						info.setValue(entity, fconv);
						setted = true;
					}
					i++;
					return Nsv.of(setted, i);
				}
			};
		} else {
			return defaultSelectValue0(info);
		}
	}
	
	static NativeSelectValue binarySelectValue(FieldInfo info, boolean isString) {
		return new NativeSelectValue() {
			public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
				boolean setted = false;
				int i = start;
				Object value = data[i];
				if (value != null) {
					if (isString) {
						// new String(byte[]) decodes with the platform default charset.
						value = new String((byte[])value);
					}
					Object fconv = info.convert(value);
					info.setValue(entity, fconv);
					setted = true;
				}
				i++;
				return Nsv.of(setted, i);
			}
		};	
	}
	
	static NativeSelectValue lobProxySelectValue(FieldInfo info, boolean isString) {
		return new NativeSelectValue() {
			public Nsv valueOf(Object[] data, Object entity, int start) throws Exception {
				boolean setted = false;
				int i = start;
				Object value = data[i];
				if (value != null) {
					// Hibernate's serializable Blob and Clob proxies are unwrapped and read fully.
					// Proxies with any other handler pass through to convert unchanged.
					if (Proxy.isProxyClass(value.getClass())) {
						InvocationHandler handler = Proxy.getInvocationHandler(value);
						if (handler instanceof SerializableBlobProxy) {
							try {
								SerializableBlobProxy blobProxy = (SerializableBlobProxy)handler;
								Blob blob = blobProxy.getWrappedBlob();
								// Blob positions are 1-based, so (1, length) reads the whole blob.
								// A length beyond the int range fails in parseInt and is rethrown
								// as a RuntimeException.
								value = blob.getBytes(1, Integer.parseInt(""+blob.length()));
								if (isString) {
									value = new String((byte[])value);
								}
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						} else if (handler instanceof SerializableClobProxy) {
							try {
								SerializableClobProxy clobProxy = (SerializableClobProxy)handler;
								Clob clob = clobProxy.getWrappedClob();
								// The whole character stream is read into one String, and
								// try-with-resources closes the reader even if reading fails.
								try (Reader reader = clob.getCharacterStream()) {
									value = IOUtils.toString(reader);
								}
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					} else if (value instanceof byte[] && isString) {
						value = new String((byte[])value);
					}
					Object fconv = info.convert(value);
					info.setValue(entity, fconv);
					setted = true;
				}
				i++;
				return Nsv.of(setted, i);
			}
		};
	}
	
}
