package net.alsazo.springboot.entity;

import lombok.Getter;

/**
 * Readers consume columns of data from index start and return the next unread index in Nsv.last.
 * This lets the fields of one row be read one after another.
 */
interface NativeSelectValue {

	// Get value from Object array, and set it to entity field
	Nsv valueOf(Object[] data, Object result, int start) throws Exception;
	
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
	 * Attribute overrides are checked before join columns. Both span several columns, while the
	 * other kinds read exactly one.
	 */
	static NativeSelectValue of(FieldInfo fieldInfo) {
		if (fieldInfo.hasAttributeOverrides()) {
			return NativeSelectValue0.selectValueForAttributeOverrides(fieldInfo);
		} else if (fieldInfo.hasJoinColumns()) {
			return NativeSelectValue0.selectValueForJoinColumns(fieldInfo);
		} else {
			return NativeSelectValue0.selectValueForAnyType(fieldInfo);
		}
	}

}
