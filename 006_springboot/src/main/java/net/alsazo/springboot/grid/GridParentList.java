/*
 * Serializable wrapper around a list of GridParent values whose getter returns an empty list
 * instead of null.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class GridParentList implements Serializable {
	
	private static final long serialVersionUID = 8324563194239399937L;
	
	/**
	 * GridHelper0.parents uses this type reference to copy the definition's parents node into a
	 * generic List<GridParent>.
	 */
	public static final TypeReference<List<GridParent>> TypeRef = new TypeReference<List<GridParent>>() {};
	
	private List<GridParent> value;

	public List<GridParent> getValue() {
		return value != null ? value : Collections.emptyList();
	}

	public GridParentList setValue(List<GridParent> value) {
		this.value = value;
		return this;
	}

	
}
