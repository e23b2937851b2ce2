package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>IdPrefix</b> adalah anotasi yang digunakan dengan class entity untuk menyatakan 
 * bahwa entity tersebut mempunyai prefix tertentu untuk primary key nya.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface IdPrefix {
	/**
	 * Nama prefix
	 * @return nama prefix
	 */
	String value() default "";
}
