/*
 * Reads a field's value from a native result row, starting at a given index, into the entity. The
 * factory checks attribute overrides first, then join columns, and otherwise uses the plain
 * reader.
 */
package net.alsazo.springboot.entity;

@FunctionalInterface
interface NativeSelectValue {
		
		/**
		 * Holds the result of one read: the setted flag and the last index, both fixed at creation
		 * by of().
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
		 * values is the result row and index is the position where this field's columns start.
		 */
		Nsv valueOf(Object[] values, Object entity, int index) throws Exception;
		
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
