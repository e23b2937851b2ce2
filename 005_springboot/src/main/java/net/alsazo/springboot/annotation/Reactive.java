/*
 * Runtime-retained marker for classes and methods, so reflection can read it; request and response
 * both default to true when omitted.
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
public @interface Reactive {

	boolean request() default true;
	
	boolean response() default true;
	
}
