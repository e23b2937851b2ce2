/*
 * Rebuilds the API catalogue tables from what the running application exposes, then prunes
 * configuration rows that no longer match it. The delete methods empty the crud-item and
 * request-item tables. The save methods queue transactional tasks on a TaskListExecutor: one per
 * transaction manager for entity classes, and one for all request mappings. syncEntities removes
 * crud, role-action, role-request and provider-request rows whose keys are absent from the item
 * tables. Because it compares against whatever those tables hold at that moment, the deletes and
 * queued saves must finish before syncEntities runs.
 */
package net.alsazo.springboot.api;

import java.util.List;

import net.alsazo.springboot.api.dto.ApiItemCrudDto;
import net.alsazo.springboot.api.dto.ApiItemRequestDto;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskListExecutor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;

final class ApiHandler1 {

	private static final String DELETE_FROM = "delete from ";
	
	private ApiHandler1() {
		super();
	}
		
	/**
	 * Flushing writes the pending inserts to the database before clear detaches them, so entities
	 * already persisted are not lost when the session cache is emptied.
	 */
	private static void flushAndClear(Session session) {
		session.flush();
		session.clear();
	}
	
	/**
	 * Removes every crud-item row in a single bulk statement, in its own transaction on the
	 * handler's manager.
	 */
	static void deleteItemCrud(ApiHandlerImpl handler) {
		handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {			
			EntityHelper.createQuery(
				session,
				DELETE_FROM + handler.entityClass.getApiItemCrud().getName()
			).executeUpdate();
			return null;
		});
	}
	
	/**
	 * Writes one crud-item row for each entity class of the given manager, skipping classes marked
	 * API-excluded; each DTO is copied into the configured crud-item entity class before it is
	 * persisted. With 120 included classes the session is flushed and cleared after the 50th and
	 * 100th rows, and the trailing check flushes the last 20.
	 */
	private static void saveItemCrud(final ApiHandlerImpl handler, TrxManagerInfo trxManagerInfo, Session session) {
		int i = 0;
		for (Class<?> clazz : trxManagerInfo.getEntityClasses()) {
			EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
			if (entityInfo.isApiExclude()) {
				continue;
			}
			ApiItemCrudDto dto = new ApiItemCrudDto()
				.setClassName(clazz.getSimpleName())
				.setManager(trxManagerInfo.getName())
				.setPackageName(clazz.getPackage().getName());
			Object entity = FrameworkHelper.defaultDataMapper().copy(dto, handler.entityClass.getApiItemCrud());
			session.persist(entity);
			// flush in batches of 50 to keep the session small
			if (++i >= 50) {
				flushAndClear(session);
				i = 0;
			}
		}
		if (i != 0) {
			flushAndClear(session);
		}
	}
	
	/**
	 * Each queued task opens its transaction on handler.trxManagerInfo; the loop variable only
	 * supplies the entity classes to list, so every manager's classes land in the same crud-item
	 * entity class.
	 */
	static void saveItemCrud(final ApiHandlerImpl handler, TaskListExecutor executor) {
		for (TrxManagerInfo trxManagerInfo : handler.entityTrxManager.getTrxManagerInfos()) {		
			executor.add(() -> {
				ObjectHelper.skip();
				return handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {					
					saveItemCrud(handler, trxManagerInfo, session);
					return null;
				});
			});
		}
	}
	
	static void deleteItemRequest(ApiHandlerImpl handler) {
		handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {			
			EntityHelper.createQuery(
				session,
				DELETE_FROM + handler.entityClass.getApiItemRequest().getName()
			).executeUpdate();
			return null;
		});
	}
	
	/**
	 * Applies the same batching as the crud-item save to request mappings; mappings flagged public
	 * or excluded are not recorded.
	 */
	private static void saveItemRequest(final ApiHandlerImpl handler, List<RequestInfo> requestInfos, Session session) {
		int i = 0;
		for (RequestInfo requestInfo : requestInfos) {
			if (Boolean.TRUE.equals(requestInfo.getIsPublic()) || Boolean.TRUE.equals(requestInfo.getIsExclude())) {
				continue;
			}
			RequestInfo.Handler rhandler = requestInfo.getHandler();
			MethodInfo method = rhandler.getMethod();
			String packageName = "";
			String className = rhandler.getBean();
			// The bean name is split at its last dot, so "a.b.UserController" gives package "a.b"
			// and class "UserController". A name without a dot keeps the empty package.
			int idx = className.lastIndexOf(".");
			if (idx != -1) {
				packageName = className.substring(0, idx);
				className = className.substring(idx + 1);
			}
			String patterns = StringUtils.join(requestInfo.getPatternValues(), ",");
			// Only the joined patterns are cut, to 1024 characters; the methods and media-type
			// lists below are stored at full length.
			if (patterns.length() > 1024) {
				patterns = patterns.substring(0, 1024);
			}
			String methods = StringUtils.join(requestInfo.getMethods(), ",");
			String consumes = StringUtils.join(requestInfo.getConsumableMediaTypes(), ",");
			String produces = StringUtils.join(requestInfo.getProducibleMediaTypes(), ",");
			ApiItemRequestDto dto = new ApiItemRequestDto()
				.setClassName(className)
				.setConsumes(consumes)
				.setFunctionName(method.getName())
				.setMethods(methods)
				.setPackageName(packageName)
				.setParameterCount(method.getParameterCount())
				.setPatterns(patterns)
				.setProduces(produces);
			Object entity = FrameworkHelper.defaultDataMapper().copy(dto, handler.entityClass.getApiItemRequest());
			session.persist(entity);
			// flush in batches of 50 to keep the session small
			if (++i >= 50) {
				flushAndClear(session);
				i = 0;
			}
		}
		if (i != 0) {
			flushAndClear(session);
		}
	}
	
	static void saveItemRequest(final ApiHandlerImpl handler, TaskListExecutor executor, List<RequestInfo> requestInfos) {
		executor.add(() -> {
			ObjectHelper.skip();
			return handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {					
				saveItemRequest(handler, requestInfos, session);
				return null;
			});
		});
	}

	/**
	 * Each prune below only runs when its item table has rows. A "not in" over an empty subquery
	 * matches every row, so an empty catalogue would otherwise wipe all the settings.
	 */
	static void syncEntities(final ApiHandlerImpl handler, boolean isCrudEnabled) {
		handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			if (isCrudEnabled) {
				Object count = EntityHelper.createQuery(
					session,
					"select count(1) from " + handler.entityClass.getApiItemCrud().getName()
				).uniqueResult();
				// The count arrives as an untyped object, so it is turned into a Long through its
				// string form, whatever numeric type the query returns.
				Long records = Long.parseLong(count + "");
				if (records > 0) {
					EntityHelper.createQuery(
						session,
						DELETE_FROM + handler.entityClass.getApiCrud().getName() + 
						" where (manager, packageName, className) not in (" +
						"select manager, packageName, className from " + handler.entityClass.getApiItemCrud().getName() + 
						")"
					).executeUpdate();
				}
				// Role-action rows whose action is not the name of a current CrudAction constant
				// are removed on every crud sync, regardless of the item count.
				StringSet actions = new StringSet();
				for (CrudAction action : CrudAction.values()) {
					actions.add(action.name());
				}
				EntityHelper.createQuery(
					session, 
					DELETE_FROM + handler.entityClass.getApiRoleCrudAction().getName() + " where action not in (?1)"
				)
				.setParameter(1, actions)
				.executeUpdate();
			}
			Object count = EntityHelper.createQuery(
				session,
				"select count(1) from " + handler.entityClass.getApiItemRequest().getName()
			).uniqueResult();
			Long records = Long.parseLong(count + "");
			// Role and provider request rows are matched to catalogue requests on the four-column
			// key of package, class, function name and parameter count.
			if (records > 0) {
				EntityHelper.createQuery(
					session,
					DELETE_FROM + handler.entityClass.getApiRoleRequest().getName() + 
					" where (packageName, className, functionName, parameterCount) not in (" +
					"select packageName, className, functionName, parameterCount from " + handler.entityClass.getApiItemRequest().getName() + 
					")"
				).executeUpdate();				
				EntityHelper.createQuery(
					session,
					DELETE_FROM + handler.entityClass.getApiProviderRequest().getName() + 
					" where (packageName, className, functionName, parameterCount) not in (" +
					"select packageName, className, functionName, parameterCount from " + handler.entityClass.getApiItemRequest().getName() + 
					")"
				).executeUpdate();				
			}
			return null;
		});
	}

}
