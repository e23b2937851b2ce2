/*
 * Builds the CrudProperties a role gets for one crud code by running five lookups as separate
 * tasks. The lookups are the base crud definition joined to the role grant, the role's row
 * filters, its allowed actions, and the select and exclude field lists. Each lookup opens its own
 * transaction, and the results are attached to the properties object in the order the tasks were
 * queued.
 */
package net.alsazo.springboot.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.api.dto.ApiRoleCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudFilterDto;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.crud.SpecificCondition;
import net.alsazo.springboot.crud.SpecificFilter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskListExecutor;

final class ApiHandler4 {

	private ApiHandler4() {
		super();
	}
	
	static CrudProperties getCrudPropertiesByApiRole(final ApiHandlerImpl handler, final ApiRoleCrudDto apiRoleCrud) {
		TaskListExecutor executor = TaskListExecutor.of(handler.taskHandler);
		executor.add(callableProperties(handler, apiRoleCrud));
		executor.add(callableSpecifics(handler, apiRoleCrud));
		executor.add(callableActions(handler, apiRoleCrud));
		executor.add(ApiHandler3.callableFields(handler, apiRoleCrud.getApiCrudCode()));
		executor.add(ApiHandler3.callableExcludes(handler, apiRoleCrud.getApiCrudCode()));
		// Index 0 holds the properties, followed by the filters, actions, select fields and
		// exclude fields. Reordering the add calls above would break these casts.
		List<Object> objects = executor.getObjects();
		executor.throwErrorIfExists();
		CrudProperties properties = (CrudProperties)objects.remove(0);
		// When no crud row is joined to a grant for this role, the base is null and the other four
		// results are dropped.
		if (properties != null) {
			properties
				.setSpecificFilters((List<SpecificFilter>)objects.remove(0))
				.setActions((Set<CrudAction>)objects.remove(0))
				.setSelectFields((StringSet)objects.remove(0))
				.setExcludeFields((StringSet)objects.remove(0));
		}
		objects.clear();
		return properties;		
	}

	private static Callable<CrudProperties> callableProperties(final ApiHandlerImpl handler, final ApiRoleCrudDto apiRoleCrud) {
		return () -> {
			Object object = handler.trxManagerInfo.transaction((SessionCallable<Object>) session -> {
				// The inner join returns the crud row only when a role-crud row links this role
				// code to this crud code; otherwise uniqueResult gives null.
				Object entity = EntityHelper.createQuery(
					session, 
					"select a from " +
					handler.entityClass.getApiCrud().getName() + " a inner join " +
					handler.entityClass.getApiRoleCrud().getName() + " b on b.apiCrudCode = a.apiCrudCode " +
					"where b.apiRoleCode = ?1 and a.apiCrudCode = ?2 ", 
					Object.class
				)
				.setParameter(1, apiRoleCrud.getApiRoleCode())
				.setParameter(2, apiRoleCrud.getApiCrudCode())
				.uniqueResult();
				handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiCrud());
				return entity;
			});
			return ApiHandler3.getProperties(object);
		};
	}
	
	private static Callable<List<SpecificFilter>> callableSpecifics(final ApiHandlerImpl handler, final ApiRoleCrudDto apiRoleCrud) {
		return () -> {
			List<Object> items = handler.trxManagerInfo.transaction((SessionCallable<List<Object>>) session -> {
				List<Object> list = EntityHelper.createQuery(
					session, 
					"from " + handler.entityClass.getApiRoleCrudFilter().getName() + " " +					
					"where apiRoleCode = ?1 and apiCrudCode = ?2 ", 
					Object.class
				)
				.setParameter(1, apiRoleCrud.getApiRoleCode())
				.setParameter(2, apiRoleCrud.getApiCrudCode())
				.getResultList();
				// Lazy fields of every filter are loaded inside the session, before the list is
				// drained outside it.
				handler.trxManagerInfo.loadLazy(list, handler.entityClass.getApiRoleCrudFilter());
				return list;
			});
			
			List<SpecificFilter> specifics = new ArrayList<>();
			while (!items.isEmpty()) {
				Object item = items.remove(0);
				ApiRoleCrudFilterDto filter = FrameworkHelper.defaultDataMapper().copy(item, ApiRoleCrudFilterDto.class);	
				// Each filter row becomes a SpecificFilter. SpecificCondition.of receives the
				// stored condition together with EQUAL, and the plain-value flag goes through
				// ObjectHelper.isTrue.
				SpecificFilter specific = new SpecificFilter()
					.setCondition(SpecificCondition.of(filter.getFilterCondition(), SpecificCondition.EQUAL))
					.setField(filter.getFieldName())
					.setPlain(ObjectHelper.isTrue(filter.getIsPlainValue()))
					.setValue(filter.getFilterValue());
				specifics.add(specific);
			}
			return specifics;
		};
	}
	
	private static Callable<Set<CrudAction>> callableActions(final ApiHandlerImpl handler, final ApiRoleCrudDto apiRoleCrud) {
		return () -> {
			List<String> items = handler.trxManagerInfo.transaction((SessionCallable<List<String>>) session -> EntityHelper.createQuery(
				session, 
				"select action from " + handler.entityClass.getApiRoleCrudAction().getName() + " " +
				"where apiRoleCode = ?1 and apiCrudCode = ?2 ", 
				String.class
			)
			.setParameter(1, apiRoleCrud.getApiRoleCode())
			.setParameter(2, apiRoleCrud.getApiCrudCode())
			.getResultList());
			
			Set<CrudAction> actions = new HashSet<CrudAction>();
			while (!items.isEmpty()) {
				// Stored action names that CrudAction.of maps to null are skipped, and the set
				// collapses repeated actions.
				CrudAction action = CrudAction.of(items.remove(0));
				if (action != null) {
					actions.add(action);
				}
			}
			return actions;
		};
	}
	
}
