/*
 * Wraps a list of SecurityUser so that a null list reads back as empty, and provides the Jackson
 * type reference used to map JSON into a List<SecurityUser>.
 */
package net.alsazo.springboot.security;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class SecurityUserList implements Serializable {

	private static final long serialVersionUID = -3646442510419227002L;

	/**
	 * RedisMemoryCredential.onReloadBean passes this to the mapper so the "users" node keeps its
	 * generic element type.
	 */
	public static final TypeReference<List<SecurityUser>> TypeRef = new TypeReference<List<SecurityUser>>() {};
	
	private List<SecurityUser> value;
	
	public SecurityUserList() {		
	}
	
	public List<SecurityUser> getValue() {
		return value != null ? value : Collections.emptyList();
	}

	public SecurityUserList setValue(List<SecurityUser> value) {
		this.value = value;
		return this;
	}
	
}
