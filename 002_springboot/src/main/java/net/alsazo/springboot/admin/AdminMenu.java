package net.alsazo.springboot.admin;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One entry of the admin menu tree. The parent is a copy without children, so the tree has no cycles.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AdminMenu implements Serializable {

	private static final long serialVersionUID = -2871530938106435126L;

	private String id;
	private String link;
	private String title;
	private Integer order;
	private Boolean badge;
	private AdminMenu parent;
	private List<AdminMenu> children;

}
