/*
 * Runtime marker that can sit on types, methods or fields; value defaults to true, so a bare use
 * switches the flag on.
 */
package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CompareIgnore {
	boolean value() default true;
}
