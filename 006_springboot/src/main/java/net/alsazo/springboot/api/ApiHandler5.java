/*
 * Builds the CRUD settings for one API provider and CRUD code by running five lookups at once on
 * the handler's task handler and merging their results. Three of the lookups are defined here.
 * Each opens its own transaction through the handler's trxManagerInfo and filters by the
 * provider's apiName and apiCrudCode. The field and exclude lookups come from ApiHandler3. The
 * merge takes results off by position, so the order of the add calls and the order of the casts
 * must stay the same.
 */
package net.alsazo.springboot.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.api.dto.ApiProviderCrudDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudFilterDto;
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

@SuppressWarnings({"unchecked"})
final class ApiHandler5 {

	private ApiHandler5() {}
	
	// Returns null when no CRUD row is joined to this apiName and code. In that case the filter,
	// action and field results are thrown away.
	static CrudProperties getCrudPropertiesByApiName(final ApiHandlerImpl handler, final ApiProviderCrudDto apiProviderCrud) {
		final TaskListExecutor executor = TaskListExecutor.of(handler.taskHandler);
		executor.add(callableProperties(handler, apiProviderCrud));
		executor.add(callableSpecifics(handler, apiProviderCrud));
		executor.add(callableActions(handler, apiProviderCrud));
		executor.add(ApiHandler3.callableFields(handler, apiProviderCrud.getApiCrudCode()));
		executor.add(ApiHandler3.callableExcludes(handler, apiProviderCrud.getApiCrudCode()));
		// All results are collected first, and errors are checked only after that, before anything
		// is cast or merged.
		final List<Object> objects = executor.getObjects();
		executor.throwErrorIfExists();
		// Removing index 0 each time walks the list in add order: properties, filters, actions,
		// select fields, then exclude fields.
		CrudProperties properties = (CrudProperties) objects.remove(0);
		if (properties != null) {
			properties
			.setSpecificFilters((List<SpecificFilter>) objects.remove(0))
			.setActions((Set<CrudAction>) objects.remove(0))
			.setSelectFields((StringSet) objects.remove(0))
			.setExcludeFields((StringSet) objects.remove(0));
		}
		// Clearing also drops the four unread results when properties is null.
		objects.clear();
		return properties;
	}
	
	private static Callable<CrudProperties> callableProperties(final ApiHandlerImpl handler, final ApiProviderCrudDto apiProviderCrud) {
		return () -> {
			Object object = handler.trxManagerInfo.transaction((SessionCallable<Object>) session -> {
				// The join limits the lookup to a CRUD code linked to this provider's apiName, and
				// uniqueResult expects at most one row.
				Object entity = EntityHelper.createQuery(session,
					"select a from " + handler.entityClass.getApiCrud().getName() + " a " +
					"join " + handler.entityClass.getApiProviderCrud().getName() + " b " +
					"on b.apiCrudCode = a.apiCrudCode " +
					"where b.apiName = ?1 " +
					"and a.apiCrudCode = ?2 ", 
					Object.class
				)
				.setParameter(1, apiProviderCrud.getApiName())
				.setParameter(2, apiProviderCrud.getApiCrudCode())
				.uniqueResult();
				// Lazy data is loaded inside the transaction, so the entity can still be read once
				// the session ends.
				handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiCrud());
				return entity;
			});
			return ApiHandler3.getProperties(object);
		};
	}
	
	private static Callable<List<SpecificFilter>> callableSpecifics(final ApiHandlerImpl handler, final ApiProviderCrudDto apiProviderCrud) {
		return () -> {
			List<Object> items = handler.trxManagerInfo.transaction((SessionCallable<List<Object>>) session -> {
				List<Object> list = EntityHelper.createQuery(session,
					"from " + handler.entityClass.getApiProviderCrudFilter().getName() + " " +
					"where apiName = ?1 " +
					"and apiCrudCode = ?2 ", 
					Object.class
				)
				.setParameter(1, apiProviderCrud.getApiName())
				.setParameter(2, apiProviderCrud.getApiCrudCode())
				.getResultList();
				handler.trxManagerInfo.loadLazy(list, handler.entityClass.getApiProviderCrudFilter());
				return list;
			});
			List<SpecificFilter> specifics = new ArrayList<>();
			// Draining with remove(0) empties the query result list as each row is converted.
			while (!items.isEmpty()) {
				Object item = items.remove(0);
				ApiProviderCrudFilterDto filter = FrameworkHelper.defaultDataMapper().copy(item, ApiProviderCrudFilterDto.class);
				// SpecificCondition.of gets EQUAL along with the stored condition, and isTrue
				// turns the stored plain flag into a boolean.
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
	
	private static Callable<Set<CrudAction>> callableActions(final ApiHandlerImpl handler, final ApiProviderCrudDto apiProviderCrud) {
		return () -> {
			List<String> items = handler.trxManagerInfo.transaction((SessionCallable<List<String>>) session -> {
				return EntityHelper.createQuery(session,
					"select action from " + handler.entityClass.getApiProviderCrudAction().getName() + " " +
					"where apiName = ?1 " +
					"and apiCrudCode = ?2 ", 
					String.class
				)
				.setParameter(1, apiProviderCrud.getApiName())
				.setParameter(2, apiProviderCrud.getApiCrudCode())
				.getResultList();
			});
			Set<CrudAction> actions = new HashSet<>();
			while (!items.isEmpty()) {
				// Strings that CrudAction.of maps to null are skipped. The Set collapses repeats,
				// so two rows with the same action give one entry.
				CrudAction action = CrudAction.of(items.remove(0));
				if (action != null) {
					actions.add(action);
				}
			}
			return actions;
		};
	}
	
}
