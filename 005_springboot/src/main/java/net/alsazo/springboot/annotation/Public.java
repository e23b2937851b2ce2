/*
 * Runtime annotation for types and methods with two flags: value defaults to true and always
 * defaults to false, so always must be set explicitly.
 */
package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Public {
	boolean value() default true;
	boolean always() default false;
}
