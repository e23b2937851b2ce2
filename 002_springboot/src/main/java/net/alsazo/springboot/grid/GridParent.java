package net.alsazo.springboot.grid;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.object.StringSet;

/**
 * A grid folder: its title and order (from the definition), and the grid sources under it.
 */
@Getter
@Setter
public class GridParent implements Serializable {

	private static final long serialVersionUID = 4619507252018357921L;

	private String name;
	private String title;
	private Integer order;
	private Boolean disable;
	private StringSet excludes;
	private List<GridSource> sources;

}
