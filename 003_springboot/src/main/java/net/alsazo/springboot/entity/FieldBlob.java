package net.alsazo.springboot.entity;

import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Blob parameter value of a String (platform charset) or byte[] field.
 */
final class FieldBlob extends SerialBlob {
	
	private static final long serialVersionUID = 1L;
	
	FieldBlob(byte[] bytes) throws SQLException {
		super(bytes);
	}
	
	FieldBlob(String text) throws SQLException {
		super(text.getBytes());
	}
	
}
