/*
 * Holds four preset Hibernate basic types that pair a Java type descriptor with a JDBC type
 * descriptor, for Blob, Clob, String as varchar and byte[] as binary. It also provides a helper
 * that checks whether two Hibernate types share the same JDBC type.
 */
package net.alsazo.springboot.entity;

import java.sql.Blob;
import java.sql.Clob;

import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.BlobJavaType;
import org.hibernate.type.descriptor.java.ClobJavaType;
import org.hibernate.type.descriptor.java.PrimitiveByteArrayJavaType;
import org.hibernate.type.descriptor.java.StringJavaType;
import org.hibernate.type.descriptor.jdbc.BinaryJdbcType;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class BasicDataType {
	
	/**
	 * Private constructor, as only the static members are meant to be used.
	 */
	private BasicDataType() {}
	
	static final BasicType<Blob> BLOB_TYPE = new BasicTypeImpl<Blob>(BlobJavaType.INSTANCE, BlobJdbcType.DEFAULT);
	static final BasicType<Clob> CLOB_TYPE = new BasicTypeImpl<Clob>(ClobJavaType.INSTANCE, ClobJdbcType.DEFAULT);
	static final BasicType<String> TEXT_TYPE = new BasicTypeImpl<String>(StringJavaType.INSTANCE, VarcharJdbcType.INSTANCE);
	static final BasicType<byte[]> BINARY_TYPE = new BasicTypeImpl<byte[]>(PrimitiveByteArrayJavaType.INSTANCE, BinaryJdbcType.INSTANCE);
	
	/**
	 * Returns false if either argument is null. Non-null arguments must be BasicType instances, or
	 * the casts throw ClassCastException.
	 */
	static boolean isEqualJdbcType(Type x, Type y) {
		if (x != null && y != null) {
			return ((BasicType<?>)x).getJdbcType().equals(((BasicType<?>)y).getJdbcType());
		}
		return false;
	}
	
}
