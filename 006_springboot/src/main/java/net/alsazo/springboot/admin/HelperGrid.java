/*
 * Builds the Grid admin menu from the grid handler's tree of parents and sources. It returns null
 * when there is no handler, the tree is empty, or the menu is disabled. One parent gives a flat
 * list of sources. Several parents give one submenu per parent.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.grid.GridHandler;
import net.alsazo.springboot.grid.GridParent;
import net.alsazo.springboot.grid.GridSource;
import net.alsazo.springboot.mapper.DataMapper;

final class HelperGrid {

	private HelperGrid() {}

	static AdminMenu getMenu(DataMapper dataMapper, GridHandler gridHandler, AdminProperties.Module module) {
		if (gridHandler == null) {
			return null;
		}
		List<GridParent> grids = gridHandler.getTree();
		if (grids == null || grids.isEmpty()) {
			return null;
		}
		String prefix = "grid";
		AdminMenu mroot = new AdminMenu();
		mroot.setId(prefix);
		mroot.setLink("");
		mroot.setTitle("Grid");
		if (!HelperMenu.isMenuEnable(mroot, module)) {
			return null;
		}
		// A link left on the root by isMenuEnable becomes the base path; otherwise /grid is used.
		String path = !mroot.getLink().isEmpty() ? mroot.getLink() : "/grid";
		
		mroot.setLink("");
		
		AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<>());
		
		// With a single parent, its sources hang directly under the root as grid_0, grid_1 and so
		// on, each linking with its name and its parent's name.
		if (grids.size() == 1) {
			
			GridParent parent = grids.get(0);
			List<GridSource> sources = parent.getSources();
			int i = 0;
			for (GridSource source : sources) {
				AdminMenu menu = new AdminMenu();
				menu.setId(prefix + "_" + i);
				menu.setLink(path + "?name=" + source.getName() + "&parent=" + parent.getName());
				menu.setTitle(source.getTitle());
				menu.setParent(proot);
				mroot.getChildren().add(menu);
				i++;
			}
		
		} else {
			
			int i = 0;
			for (GridParent parent : grids) {
				AdminMenu mmenu = new AdminMenu();
				mmenu.setId(prefix + "_" + i);
				mmenu.setLink("");
				mmenu.setTitle(parent.getTitle());
				mmenu.setParent(proot);
				// The copy is made before the children list is set, so children of parent 1 point
				// to it and get ids grid_1_0, grid_1_1.
				AdminMenu pmenu = dataMapper.copy(mmenu, AdminMenu.class);
				mmenu.setChildren(new ArrayList<>());
				int j = 0;
				for (GridSource source : parent.getSources()) {
					AdminMenu child = new AdminMenu();
					child.setId(prefix + "_" + i + "_" + j);
					child.setLink(path + "?name=" + source.getName() + "&parent=" + parent.getName());
					child.setTitle(source.getTitle());
					child.setParent(pmenu);
					mmenu.getChildren().add(child);
					j++;
				}
				mroot.getChildren().add(mmenu);
				i++;
			}
			
		}
		return mroot;
	}
	
}
