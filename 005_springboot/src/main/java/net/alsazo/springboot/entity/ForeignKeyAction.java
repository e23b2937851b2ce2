/*
 * Enumerates the five SQL referential actions a foreign key can specify.
 */
package net.alsazo.springboot.entity;

public enum ForeignKeyAction {
	NO_ACTION,
	CASCADE,
	RESTRICT,
	SET_NULL,
	SET_DEFAULT
}
