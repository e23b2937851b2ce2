package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Crud</b> adalah anotasi yang digunakan dengan class entity untuk menyatakan 
 * bahwa entity tersebut akan digunakan dalam <b>CRUD</b> controller.
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Crud {
	/**
	 * Nama class controller
	 * @return nama class controller
	 */
	String name() default "";
	
	/**
	 * Enable atau tidak CRUD Controller
	 * @return enable atau disable CRUD Controller
	 */
	boolean enable() default true;
}
