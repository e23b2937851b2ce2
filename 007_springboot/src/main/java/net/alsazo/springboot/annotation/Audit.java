package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <b>Audit</b> adalah anotasi untuk menyatakan apakah suatu classs atau field adalah audit.
 */
@Target({ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Audit {
	/**
	 * Nilai mengenai apakah suatu class atau field adalah audit.
	 * <p>
	 * Default-nya <b>true</b>.
	 * @return nilai audit
	 */
	boolean value() default true;
}
