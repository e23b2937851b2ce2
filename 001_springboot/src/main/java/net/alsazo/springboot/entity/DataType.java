/*
 * Holds shared Hibernate basic types, each pairing a Java type descriptor with the JDBC type its
 * values are bound as, plus a helper that binds a positional query parameter through such a type.
 * Callers pick one of these constants as the Type argument, and applyParameter relies on it being
 * a BasicType, which every constant declared here is.
 */
package net.alsazo.springboot.entity;

import org.hibernate.query.Query;
import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.BigDecimalJavaType;
import org.hibernate.type.descriptor.java.BigIntegerJavaType;
import org.hibernate.type.descriptor.java.BlobJavaType;
import org.hibernate.type.descriptor.java.BooleanJavaType;
import org.hibernate.type.descriptor.java.ByteJavaType;
import org.hibernate.type.descriptor.java.CharacterJavaType;
import org.hibernate.type.descriptor.java.ClobJavaType;
import org.hibernate.type.descriptor.java.DateJavaType;
import org.hibernate.type.descriptor.java.DoubleJavaType;
import org.hibernate.type.descriptor.java.FloatJavaType;
import org.hibernate.type.descriptor.java.IntegerJavaType;
import org.hibernate.type.descriptor.java.LocalDateJavaType;
import org.hibernate.type.descriptor.java.LocalDateTimeJavaType;
import org.hibernate.type.descriptor.java.LocalTimeJavaType;
import org.hibernate.type.descriptor.java.LongJavaType;
import org.hibernate.type.descriptor.java.PrimitiveByteArrayJavaType;
import org.hibernate.type.descriptor.java.ShortJavaType;
import org.hibernate.type.descriptor.java.StringJavaType;
import org.hibernate.type.descriptor.java.UUIDJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;
import org.hibernate.type.descriptor.jdbc.BinaryJdbcType;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.BooleanJdbcType;
import org.hibernate.type.descriptor.jdbc.CharJdbcType;
import org.hibernate.type.descriptor.jdbc.ClobJdbcType;
import org.hibernate.type.descriptor.jdbc.DateJdbcType;
import org.hibernate.type.descriptor.jdbc.DoubleJdbcType;
import org.hibernate.type.descriptor.jdbc.FloatJdbcType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.NumericJdbcType;
import org.hibernate.type.descriptor.jdbc.SmallIntJdbcType;
import org.hibernate.type.descriptor.jdbc.TimeJdbcType;
import org.hibernate.type.descriptor.jdbc.TimestampJdbcType;
import org.hibernate.type.descriptor.jdbc.TinyIntJdbcType;
import org.hibernate.type.descriptor.jdbc.UUIDJdbcType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

@SuppressWarnings("deprecation")
public interface DataType {

	/**
	 * Interface fields are implicitly public, static and final, so each type object is built once
	 * when the interface initialises and then shared; BigDecimal binds as NUMERIC.
	 */
	Type BigDecimal			= new BasicTypeImpl(BigDecimalJavaType.INSTANCE, NumericJdbcType.INSTANCE);
	Type BigInteger			= new BasicTypeImpl(BigIntegerJavaType.INSTANCE, BigIntJdbcType.INSTANCE);
	Type Boolean			= new BasicTypeImpl(BooleanJavaType.INSTANCE, BooleanJdbcType.INSTANCE);
	Type Binary 			= new BasicTypeImpl(PrimitiveByteArrayJavaType.INSTANCE, BinaryJdbcType.INSTANCE);
	Type Byte				= new BasicTypeImpl(ByteJavaType.INSTANCE, TinyIntJdbcType.INSTANCE); 
	Type Character			= new BasicTypeImpl(CharacterJavaType.INSTANCE, CharJdbcType.INSTANCE);
	/**
	 * java.util.Date goes to a TIMESTAMP column and keeps the time of day, unlike LocalDate, which
	 * uses the DATE JDBC type.
	 */
	Type Date				= new BasicTypeImpl(DateJavaType.INSTANCE, TimestampJdbcType.INSTANCE);
	Type Double				= new BasicTypeImpl(DoubleJavaType.INSTANCE, DoubleJdbcType.INSTANCE);
	Type Float				= new BasicTypeImpl(FloatJavaType.INSTANCE, FloatJdbcType.INSTANCE);
	Type Integer			= new BasicTypeImpl(IntegerJavaType.INSTANCE, IntegerJdbcType.INSTANCE);
	Type LocalDate			= new BasicTypeImpl(LocalDateJavaType.INSTANCE, DateJdbcType.INSTANCE);
	Type LocalDateTime		= new BasicTypeImpl(LocalDateTimeJavaType.INSTANCE, TimestampJdbcType.INSTANCE);
	Type LocalTime			= new BasicTypeImpl(LocalTimeJavaType.INSTANCE, TimeJdbcType.INSTANCE);
	/**
	 * Long and BigInteger both bind as BIGINT, differing only in the Java type they produce.
	 */
	Type Long				= new BasicTypeImpl(LongJavaType.INSTANCE, BigIntJdbcType.INSTANCE);
	Type Short				= new BasicTypeImpl(ShortJavaType.INSTANCE, SmallIntJdbcType.INSTANCE);
	/**
	 * String binds as VARCHAR; Text below uses the same Java type but LONGVARCHAR for long text.
	 */
	Type String				= new BasicTypeImpl(StringJavaType.INSTANCE, VarcharJdbcType.INSTANCE);
	Type Uuid				= new BasicTypeImpl(UUIDJavaType.INSTANCE, UUIDJdbcType.INSTANCE);
	
	/**
	 * Blob and Clob take the DEFAULT descriptor of their JDBC type instead of an INSTANCE field.
	 */
	Type Blob				= new BasicTypeImpl(BlobJavaType.INSTANCE, BlobJdbcType.DEFAULT);
	Type Clob				= new BasicTypeImpl(ClobJavaType.INSTANCE, ClobJdbcType.DEFAULT);
	Type Text				= new BasicTypeImpl(StringJavaType.INSTANCE, LongVarcharJdbcType.INSTANCE);
	
	/**
	 * Binds argument at the given position with the Java class of type, e.g. applyParameter(q, 1,
	 * "x", DataType.String) binds "x" as java.lang.String at position 1. A Type that is not a
	 * BasicType makes the cast throw ClassCastException before anything is bound.
	 */
	public static void applyParameter(Query<?> query, int parameter, Object argument, Type type) {
		query.setParameter(parameter, argument, ((BasicType)type).getBindableJavaType());
	}
	
}
