/*
 * Bundles the per-field native SQL helpers (select appender, select value reader, update appender,
 * enum definition), each built once from the same FieldInfo by its own factory; enumDefinition
 * stays null for non-enum fields.
 */
package net.alsazo.springboot.entity;

import lombok.Getter;

@Getter
final class NativeFieldDefinition {

	private NativeSelectAppender selectAppender;
	private NativeSelectValue selectValue;
	private NativeUpdateAppender updateAppender;
	private NativeEnumDefinition enumDefinition;
	
	private NativeFieldDefinition() { }
	
	static NativeFieldDefinition of(FieldInfo info) {
		NativeFieldDefinition definition = new NativeFieldDefinition();
		definition.selectAppender = NativeSelectAppender.of(info);
		definition.selectValue = NativeSelectValue.of(info);
		definition.updateAppender = NativeUpdateAppender.of(info);
		definition.enumDefinition = NativeEnumDefinition.of(info);
		return definition;
	}
	
}
