/*
 * Builds the admin Grid menu from the grid handler's tree and creates a GridHandlerImpl when a
 * grid storage location is configured. The menu has two levels: one item per GridParent and, under
 * it, one linked item per GridSource.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.grid.GridAdditional;
import net.alsazo.springboot.grid.GridHandler;
import net.alsazo.springboot.grid.GridHandlerImpl;
import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.grid.GridParent;
import net.alsazo.springboot.grid.GridSource;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StorageKeyParam;

final class HelperGrid {

	private HelperGrid() {}
	
	/**
	 * Returns null when there is no grid handler, the tree is null or empty, or the grid module is
	 * disabled. A link from isMenuEnable, if any, replaces "/grid" as the base path.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (handler.gridHandler == null) { 
			return null;
		}
		List<GridParent> grids = handler.gridHandler.getTree();
		if (grids == null || grids.isEmpty()) {
			return null;
		}
		String prefix = "grid";
		AdminMenu mroot = new AdminMenu()
			.setId(prefix)
			.setLink("")
			.setTitle("Grid");		
		if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getGrid())) {
			return null;
		}	
		String path = !mroot.getLink().isEmpty() ? mroot.getLink() : "/grid";
		mroot.setLink("");
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<>());
		int i = 0;
		for (GridParent parent : grids) {
			AdminMenu mmenu = new AdminMenu()
				.setId(prefix + "_" + i)
				.setLink("")
				.setTitle(parent.getTitle())
				.setParent(proot);
			// Copied before children are attached so each child's parent reference carries no
			// children list.
			AdminMenu pmenu = mapper.copy(mmenu, AdminMenu.class);
			mmenu.setChildren(new ArrayList<>());
			int j = 0;
			for (GridSource source : parent.getSources()) {
				// E.g. the second source of the first parent gets id "grid_0_1" and a link
				// carrying both its source name and its parent's name.
				AdminMenu child = new AdminMenu()
					.setId(prefix + "_" + i + "_" + j)
					.setLink(path + "?name=" + source.getName() + "&parent=" + parent.getName())
					.setTitle(source.getTitle())
					.setParent(pmenu);
				mmenu.getChildren().add(child);
				++j;
			}
			mroot.getChildren().add(mmenu);
			++i;
		}
		return mroot;
	}
	
	
	/**
	 * Returns null when the configured location is missing or blank; missing grid properties fall
	 * back to a new default Grid.
	 */
	static GridHandler getGridHandler(AdminHandlerImpl handler, Map<String, GridOption> options, Map<String, GridAdditional> additionals) throws Exception {
		AdminProperties.Grid grid = ObjectHelper.useOrDefault(handler.getProperties().getGrid(), AdminProperties.Grid::new);
		String location = ObjectHelper.useOrDefault(grid.getLocation(), "").trim();
		if (!location.isEmpty()) {
			// Grid storage keys use a copy of the handler's key parameter, its prefix followed by
			// "~GRID", e.g. "app" becomes "app~GRID".
			StorageKeyParam storageKeyParam = FrameworkHelper.defaultDataMapper().copy(handler.storageKeyParam, StorageKeyParam.class);
			storageKeyParam.setPrefix(storageKeyParam.getPrefix() + "~GRID");
			GridHandlerImpl gridHandler = 
			new GridHandlerImpl()
			.setAdditionals(additionals)
			.setBinarySerializer(handler.binarySerializer)
			.setDefinition(grid.getDefinition())
			.setLocation(location)
			.setMessageHandler(handler.messageHandler)
			.setOptions(options)
			.setRedisTemplate(handler.redisTemplate)
			.setStorageKeyParam(storageKeyParam);
			// The handler is built here with new rather than by Spring, so its initialization hook
			// is called directly before use.
			gridHandler.afterPropertiesSet();
			return gridHandler;
		}
		return null;
	}
	
}
