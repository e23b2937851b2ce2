package net.alsazo.springboot.entity;

/**
 * Writes and reads one join column's value on an object.
 */
interface ColumnValue {
	
	boolean setValue(Object object, String column, Object value) throws Exception;
	
	EntityNative.Parameter getParameter(Object object, String column) throws Exception;
	
}
