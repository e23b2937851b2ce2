/*
 * Field annotation that has Hibernate generate the annotated entity id with
 * Serial20DigitGenerator. NAME holds that generator's name as a constant.
 */
package net.alsazo.springboot.generator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.hibernate.annotations.IdGeneratorType;

@IdGeneratorType(Serial20DigitGenerator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GeneratorSerial20Digit {

	public static final String NAME = "Serial20DigitGenerator";
	
}
