/*
 * Marker annotation for types and methods, kept at runtime so reflection can read it; value
 * defaults to true, letting a use set it false explicitly.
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
public @interface ApiExclude {
	boolean value() default true;
}
