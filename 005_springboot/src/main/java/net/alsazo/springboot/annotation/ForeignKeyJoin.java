/*
 * Pairs one local field name with a referenced field name; used as an element of
 * ForeignKeyEntity.fieldJoins, with both names required.
 */
package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.ANNOTATION_TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ForeignKeyJoin {
	String field();
	String referencedField();
}
