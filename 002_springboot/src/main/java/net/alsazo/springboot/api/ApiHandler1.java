/*
 * Rebuilds two catalog tables from the running application. The CRUD item table gets one row per
 * entity class that is not marked API-excluded, for each transaction manager. The request item
 * table gets one row per request mapping that is neither public nor excluded. The delete methods
 * empty each table in a transaction on handler.trxManagerInfo. The save methods queue tasks on a
 * TaskListExecutor, and each task persists its rows in its own transaction. syncEntities then
 * deletes rows in the dependent tables whose keys no longer appear in the item tables, so it must
 * run after the saved tasks have finished.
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
	
	private ApiHandler1() {}
	
	/**
	 * Flushing writes the pending inserts, and clearing detaches the persisted entities so the
	 * session does not keep growing across a long loop.
	 */
	private static void flushAndClear(Session session) {
		session.flush();
		session.clear();
	}
	
	static void deleteItemCrud(ApiHandlerImpl handler) {
		handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
			EntityHelper.createQuery(session, DELETE_FROM + handler.entityClass.getApiItemCrud().getName()).executeUpdate();
			return null;
		});
	}
	
	private static void saveItemCrud(
		ApiHandlerImpl handler, 
		TrxManagerInfo trxManagerInfo, 
		Session session
	) {
		// Counts persists since the last flush: with 120 classes the session is flushed at 50 and
		// 100, and the check after the loop flushes the last 20.
		int i = 0;
		for (Class<?> clazz : trxManagerInfo.getEntityClasses()) {
			EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
			// Excluded classes are skipped before the counter moves, so they do not count toward
			// the batch of 50.
			if (entityInfo.isApiExclude()) {
				continue;
			}
			ApiItemCrudDto dto = new ApiItemCrudDto()
				.setClassName(clazz.getSimpleName())
				.setManager(trxManagerInfo.getName())
				.setPackageName(clazz.getPackage().getName());
			// The DTO is copied into whatever entity class ApiEntityClass configures for CRUD
			// items, so the persisted type is not fixed here.
			Object entity = FrameworkHelper.defaultDataMapper().copy(dto, handler.entityClass.getApiItemCrud());
			session.persist(entity);
			if (++i >= 50) {
				flushAndClear(session);
				i = 0;
			}
		}
		if (i != 0) {
			flushAndClear(session);
		}
	}
	
	static void saveItemCrud(
		ApiHandlerImpl handler, 
		TaskListExecutor executor
	) {
		// One task per transaction manager; the manager being listed only supplies the entity
		// classes, while the rows are always written through handler.trxManagerInfo.
		for (final TrxManagerInfo trxManagerInfo : handler.entityTrxManager.getTrxManagerInfos()) {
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
			EntityHelper.createQuery(session, DELETE_FROM + handler.entityClass.getApiItemRequest().getName()).executeUpdate();
			return null;
		});
	}
	
	private static void saveItemRequest(
		ApiHandlerImpl handler,
		List<RequestInfo> requestInfos,
		Session session
	) {
		int i = 0;
		for (RequestInfo requestInfo : requestInfos) {
			// Boolean.TRUE.equals treats a null flag as false, so a request with no flags set is
			// stored.
			if (Boolean.TRUE.equals(requestInfo.getIsPublic()) || Boolean.TRUE.equals(requestInfo.getIsExclude())) {
				continue;
			}
			RequestInfo.Handler requestHandler = requestInfo.getHandler();
			MethodInfo method = requestHandler.getMethod();
			String packageName = StringUtils.EMPTY;
			String className = requestHandler.getBean();
			// Splits a qualified bean name at its last dot: "a.b.FooController" gives package
			// "a.b" and class "FooController", and a name with no dot keeps an empty package.
			int idx = className.lastIndexOf(".");
			if (idx != -1) {
				packageName = className.substring(0, idx);
				className = className.substring(idx + 1);
			}
			String patterns = StringUtils.join(requestInfo.getPatternValues(), ",");
			// Only the joined patterns are cut to 1024 characters, so a 1500-character list keeps
			// its first 1024; the other joined fields are stored at full length.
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
	 * Unlike the CRUD items, all request rows go through a single task and a single transaction.
	 */
	static void saveItemRequest(
		ApiHandlerImpl handler,
		TaskListExecutor executor,
		List<RequestInfo> requestInfos
	) {
		executor.add(() -> {
			ObjectHelper.skip();
			return handler.trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
				saveItemRequest(handler, requestInfos, session);
				return null;
			});
		});
	}
	
	static void syncEntities(
		ApiHandlerImpl handler,
		boolean isCrudEnabled
	) {
		if (isCrudEnabled) {
			long records = handler.trxManagerInfo.transaction((SessionCallable<Long>) session -> {
				Object count = EntityHelper
					.createQuery(session, "select count(1) from " + handler.entityClass.getApiItemCrud().getName())
					.uniqueResult();
				// The count is converted through its string form, so any numeric type the query
				// returns becomes a long.
				return Long.parseLong(count + "");
			});
			// With an empty item table the NOT IN subquery would match every row and delete the
			// whole CRUD table, so the delete runs only when items exist.
			if (records > 0) {
				handler.trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
					return EntityHelper.createQuery(session, 
						DELETE_FROM + handler.entityClass.getApiCrud().getName() + 
						" where (manager, packageName, className) not in (" +
						"select manager, packageName, className from " + handler.entityClass.getApiItemCrud().getName() +
						")"
					).executeUpdate();
				});
			}
			// Role CRUD action rows are deleted when their action is not the name of a current
			// CrudAction constant.
			StringSet actions = new StringSet();
			for (CrudAction action : CrudAction.values()) {
				actions.add(action.name());
			}
			handler.trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
				return EntityHelper.createQuery(session, 
					DELETE_FROM + handler.entityClass.getApiRoleCrudAction().getName() + 
					" where action not in (?1)"
				).setParameter(1, actions).executeUpdate();
			});
		}
		long records = handler.trxManagerInfo.transaction((SessionCallable<Long>) session -> {
			Object count = EntityHelper
				.createQuery(session, "select count(1) from " + handler.entityClass.getApiItemRequest().getName())
				.uniqueResult();
			return Long.parseLong(count + "");
		});
		// The same empty-table guard protects both the role request and the provider request
		// deletes, which share one transaction.
		if (records > 0) {
			handler.trxManagerInfo.transaction(true, (SessionCallable<Integer>) session -> {
				EntityHelper.createQuery(session, 
					DELETE_FROM + handler.entityClass.getApiRoleRequest().getName() + 
					" where (packageName, className, functionName, parameterCount) not in (" +
					"select packageName, className, functionName, parameterCount from " + handler.entityClass.getApiItemRequest().getName() +
					")"
				).executeUpdate();
				return EntityHelper.createQuery(session, 
					DELETE_FROM + handler.entityClass.getApiProviderRequest().getName() + 
					" where (packageName, className, functionName, parameterCount) not in (" +
					"select packageName, className, functionName, parameterCount from " + handler.entityClass.getApiItemRequest().getName() +
					")"
				).executeUpdate();
			});
		}
	}

}
