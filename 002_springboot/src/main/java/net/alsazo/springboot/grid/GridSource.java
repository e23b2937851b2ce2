package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A grid template file: name, title and order read from it, the folder holding it, and its content.
 */
@Getter
@Setter
public class GridSource implements Serializable {

	private static final long serialVersionUID = -6043528807117539260L;

	private String name;
	private String title;
	private Integer order;
	private String parent;
	private JsonNode template;

}
