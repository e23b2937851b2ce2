package net.alsazo.springboot.entity;

/**
 * Enumerasi tipe id
 *
 */
public enum EntityIdType {
	
	/**
	 * Tidak ada field id
	 */
	NONE, 
	
	/**
	 * satu field id dengan anotation @Id
	 */
	STANDARD, 
	
	/**
	 * lebih dari satu field id dengan anotation @Id
	 */
	COMPOSITE, 
	
	/**
	 * satu field id dengan anotation @EmbeddedId
	 */
	EMBEDDED; 
}
