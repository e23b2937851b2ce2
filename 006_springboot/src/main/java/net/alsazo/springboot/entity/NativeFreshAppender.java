package net.alsazo.springboot.entity;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.entity.EntityNative.Parameter;

@FunctionalInterface
interface NativeFreshAppender  {
	
	/**
	 * Appends one "and column=? " per id column and adds the matching parameters in the same
	 * order. Each column's parameter is also recorded in idColumsValues.
	 */
	void append(Object entity, StringBuilder query, List<Parameter> parameters, Map<String, Parameter> idColumsValues) throws Exception;
	
	/**
	 * Any id type other than composite, embedded or standard gets an appender that adds nothing.
	 */
	static NativeFreshAppender of(EntityInfo entityInfo) {
		IdInfo idInfo = entityInfo.getIdInfo();
		if (EntityIdType.COMPOSITE.equals(idInfo.getIdType())) {
			return NativeFreshAppender0.forIdComposite(entityInfo);
		} else if (EntityIdType.EMBEDDED.equals(idInfo.getIdType())) {
			return NativeFreshAppender0.forIdEmbedded(entityInfo);
		} else if (EntityIdType.STANDARD.equals(idInfo.getIdType())) {
			return NativeFreshAppender0.forIdStandard(entityInfo);
		} else {
			return NativeFreshAppender0.forIdNone();
		}
	}
	
}
