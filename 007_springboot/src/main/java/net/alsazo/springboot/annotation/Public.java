package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Public</b> adalah anotasi untuk menyatakan apakah suatu class controller 
 * atau endpoint (dalam class) adalah bersifat public.
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Public {
	/**
	 * Status public class controller
	 * <p>
	 * Default-nya adalah <b>true</b>.
	 * @return status public class controller
	 */
	boolean value() default true;
}
