/*
 * Field annotation that has Hibernate generate the annotated entity id with OdtIdGenerator. NAME
 * holds that generator's name as a constant.
 */
package net.alsazo.springboot.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.hibernate.annotations.IdGeneratorType;

@IdGeneratorType(OdtIdGenerator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratorOdtId {

	public static final String NAME = "OdtIdGenerator";
	
}
