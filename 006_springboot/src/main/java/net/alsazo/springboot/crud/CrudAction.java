/*
 * Maps each CRUD action name to an executor that wraps the request in a select or update object,
 * runs one operation on it, and then destroys that object. Five constants route through selectOf
 * with a CrudSelect method and five through updateOf with a CrudUpdate method. Callers fetch the
 * executor with getExecutor and pass it a CrudRequest, and of resolves a name after trimming it
 * and ignoring case.
 */
package net.alsazo.springboot.crud;

import net.alsazo.springboot.object.Result;

/**
 * <code>Enumeration</code> of CRUD Action.
 * 
 */
public enum CrudAction { 
	
	/**
	 * Each constant's lambda is the Executor stored in the field, and the method reference adapts
	 * to the private Select or Update interface.
	 */
	UNIQUE(
		crudRequest -> selectOf(crudRequest, CrudSelect::unique)
	), 
	
	SINGLE(
		crudRequest -> selectOf(crudRequest, CrudSelect::single)
	),
	
	PAGE(
		crudRequest -> selectOf(crudRequest, CrudSelect::page)
	),
	
	LIST(
		crudRequest -> selectOf(crudRequest, CrudSelect::list)
	),
	
	MAP(
		crudRequest -> selectOf(crudRequest, CrudSelect::map)
	), 
	
	CREATE(
		crudRequest -> updateOf(crudRequest, CrudUpdate::create)
	), 
	
	UPDATE(
		crudRequest -> updateOf(crudRequest, CrudUpdate::update)
	), 
	
	SAVE(
		crudRequest -> updateOf(crudRequest, CrudUpdate::save)
	), 
	
	DELETE(
		crudRequest -> updateOf(crudRequest, CrudUpdate::delete)
	), 
	
	DELETES(
		crudRequest -> updateOf(crudRequest, CrudUpdate::deletes)
	);
	
	// ------------------------------------------------------------------------
	
	private final Executor executor;
	
	private CrudAction(Executor executor) {
		this.executor = executor;
	}
	
	public Executor getExecutor() {
		return executor;
	}
	
	// ------------------------------------------------------------------------
	
	private static interface Select {
		Result doSelect(CrudSelect crudSelect);
	}
	
	private static interface Update {
		Result doUpdate(CrudUpdate crudUpdate);
	}
	
	/**
	 * Builds a CrudSelect from the request and runs the given operation on it, destroying it in
	 * finally so it is released whether the operation returns or throws; updateOf below does the
	 * same with CrudUpdate.
	 */
	private static Result selectOf(CrudRequest crudRequest, Select select) {
		CrudSelect crudSelect = CrudSelect.of(crudRequest);
		try {
			return select.doSelect(crudSelect);
		} finally {
			crudSelect.destroy();
		}
	}
	
	private static Result updateOf(CrudRequest crudRequest, Update update) {
		CrudUpdate crudUpdate = CrudUpdate.of(crudRequest);
		try {
			return update.doUpdate(crudUpdate);
		} finally {
			crudUpdate.destroy();
		}
	}
	
	/**
	 * Trims and upper-cases the name, so " page " resolves to PAGE. A null name, or one matching
	 * no constant, throws inside the try and yields null rather than an exception, so callers must
	 * check for null.
	 */
	public static CrudAction of(String name) {	
		try {
			return CrudAction.valueOf(name.trim().toUpperCase());
		} catch (Exception e) {
			return null;
		}
    }
	
	// ------------------------------------------------------------------------
	
	@FunctionalInterface
	public interface Executor {
		Result execute(CrudRequest crudRequest);
	}
	
}
