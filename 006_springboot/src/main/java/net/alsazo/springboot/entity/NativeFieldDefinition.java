/*
 * Groups the per-field helpers for native SQL: a select appender, a select value reader, an update
 * appender and an optional enum definition. All four are created together from one FieldInfo in
 * of() and then read back through getters.
 */
package net.alsazo.springboot.entity;

final class NativeFieldDefinition {
	
	private NativeSelectAppender selectAppender;
	private NativeSelectValue selectValue;
	private NativeUpdateAppender updateAppender;
	private NativeEnumDefinition enumDefinition;
	
	private NativeFieldDefinition() {}
	
	static NativeFieldDefinition of(FieldInfo info) {
		NativeFieldDefinition definition = new NativeFieldDefinition();
		definition.selectAppender = NativeSelectAppender.of(info);
		definition.selectValue = NativeSelectValue.of(info);
		definition.updateAppender = NativeUpdateAppender.of(info);
		// This is null for fields without an enum converter, so check it before use.
		definition.enumDefinition = NativeEnumDefinition.of(info);
		return definition;
	}
	
	public NativeSelectAppender getSelectAppender() {
		return selectAppender;
	}
	
	public NativeSelectValue getSelectValue() {
		return selectValue;
	}
	
	public NativeUpdateAppender getUpdateAppender() {
		return updateAppender;
	}
	
	public NativeEnumDefinition getEnumDefinition() {
		return enumDefinition;
	}
	
}
