package net.alsazo.springboot.entity;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

/**
 * Clob parameter value of a String or byte[] (platform charset) field.
 */
final class FieldClob extends SerialClob {
	
	private static final long serialVersionUID = 1L;
	
	FieldClob(String text) throws SQLException {
		super(text.toCharArray());
	}
	
	FieldClob(byte[] bytes) throws SQLException {
		this(new String(bytes));
	}
	
}
