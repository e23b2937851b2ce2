/*
 * Static registry that builds the framework's built-in lookup tables, each keyed by an upper-case
 * name: grid options, grid additionals and CRUD specific value getters. The entries come from the
 * module factory classes. Each call creates a new map, so a caller may change what it gets without
 * affecting later calls.
 */
package net.alsazo.springboot.module;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.crud.CrudSpecificValueGetter;
import net.alsazo.springboot.grid.GridAdditional;
import net.alsazo.springboot.grid.GridOption;

@Slf4j
public final class FrameworkModules {

	private FrameworkModules() {}

	// modules				
	public static Map<String, GridOption> getGridOptions() {
		// LinkedHashMap keeps insertion order, so iterating yields the options in exactly the
		// order they are put here.
		Map<String, GridOption> options = new LinkedHashMap<>();
		// option
		options.put("YES_NO", ModuleGrid.getYesNoGridOption());
		options.put("DIGEST", ModuleGrid.getDigestGridOption());
		// -- module api
		options.put("API_TYPE", ModuleApi.getApiTypeGridOption());
		// -- module crud
		options.put("CRUD_ACTION", ModuleCrud.getCrudActionGridOption());
		options.put("CRUD_CONDITION", ModuleCrud.getCrudConditionGridOption());
		options.put("SPECIFIC_CONDITION", ModuleCrud.getSpecificConditionGridOption());
		// return
		return options;
	}
	
	public static Map<String, GridAdditional> getGridAdditionals() {
		// Also insertion ordered, so DAYS always iterates before MONTHS.
		Map<String, GridAdditional> additionals = new LinkedHashMap<>();
		additionals.put("DAYS",   ModuleGrid.getDaysGridAdditional());
		additionals.put("MONTHS", ModuleGrid.getMonthsGridAdditional());
		return additionals;
	}
	
	public static Map<String, CrudSpecificValueGetter> getCrudSpesificValueGetters() {
		// A plain HashMap, so unlike the two grid maps, iteration order of these getters is
		// unspecified.
		Map<String, CrudSpecificValueGetter> specifics = new HashMap<>();
		// module crud
		specifics.put("APP_ID",		ModuleCrud.getAppIdCrudSpecificValueGetter());
		specifics.put("APP_ROLE",	ModuleCrud.getAppRoleCrudSpecificValueGetter());
		specifics.put("USER_ID",	ModuleCrud.getUserIdCrudSpecificValueGetter());
		specifics.put("USER_NAME",	ModuleCrud.getUserNameCrudSpecificValueGetter());
		specifics.put("API_ROLE",	ModuleCrud.getApiRoleCrudSpecificValueGetter());
		return specifics;
	}
}
