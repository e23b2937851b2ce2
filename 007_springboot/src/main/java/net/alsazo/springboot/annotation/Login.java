package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Login</b> adalah anotasi untuk menyatakan apakah suatu class controller 
 * atau endpoint (dalam class) memerlukan/membutuhkan token login.  
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Login {
	/**
	 * Status token login.
	 * <p>
	 * Default-nya adalah <b>true</b>.
	 * @return status token login
	 */
	boolean value() default true;
}
