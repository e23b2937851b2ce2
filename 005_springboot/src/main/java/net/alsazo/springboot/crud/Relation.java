package net.alsazo.springboot.crud;

import java.io.Serializable;

import lombok.Getter;

/**
 * Relation. Contoh:
 * <li>field1 = user.field1 (posisi value di sebelah kanan)</li>
 * <li>field1 = role.field1 (posisi value di sebelah kanan)</li>
 * <li>user.field1 = role.field1 (posisi value di tengah)</li>
 * <li>roles.field1 = auth.field1 (posisi value di sebelah kiri)</li>
 */

@Getter
public class Relation implements Serializable {

	private static final long serialVersionUID = -1127549967900235645L;
	
	private String source;
	private String target;
	/**
	 * Transient, so value is lost on serialization while source and target are kept.
	 */
	private transient Object value;
	
	public Relation setSource(String source) {
		this.source = source;
		return this;
	}
	
	public Relation setTarget(String target) {
		this.target = target;
		return this;
	}

	public Relation setValue(Object value) {
		this.value = value;
		return this;
	}
	
	/**
	 * Creates a relation without a value; set one through setValue when needed.
	 */
	public static Relation of(String source, String target) {
		return new Relation().setSource(source).setTarget(target);
	}
	
}
