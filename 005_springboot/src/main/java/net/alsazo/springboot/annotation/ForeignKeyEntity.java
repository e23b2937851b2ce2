/*
 * Describes one named foreign key from the annotated type to referencedEntity, with delete and
 * update actions that both default to NO_ACTION. It is repeatable, so a type can declare several
 * keys, which the compiler wraps in ForeignKeyEntities.
 */
package net.alsazo.springboot.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.alsazo.springboot.entity.ForeignKeyAction;

@Target(ElementType.TYPE)
@Repeatable(ForeignKeyEntities.class)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ForeignKeyEntity {
	String name();
    Class<?> referencedEntity();
    ForeignKeyAction onDeleteAction() default ForeignKeyAction.NO_ACTION;
    ForeignKeyAction onUpdateAction() default ForeignKeyAction.NO_ACTION;
    /**
     * No default, so every use must list its field pairs, one ForeignKeyJoin per local field
     * matched to a referenced field.
     */
    ForeignKeyJoin[] fieldJoins();
}
