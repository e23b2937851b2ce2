/*
 * Keeps two snapshot tables up to date, one for CRUD entity classes and one for web request
 * handlers, and prunes role rows that point at entries no longer in them. The delete methods clear
 * a snapshot table. The public saveItem methods only queue Callables on a TaskListExecutor, and
 * each task opens its own transaction through handler.trxManagerInfo when the executor runs it.
 * syncEntities deletes ApiCrud, role-action and role-request rows that no longer match the
 * snapshot tables or the CrudAction enum.
 */
package net.alsazo.springboot.api;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.api.dto.ApiItemCrudDto;
import net.alsazo.springboot.api.dto.ApiItemRequestDto;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.task.TaskListExecutor;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;

final class ApiHandler1 {
	
	private static final String DELETE_FROM = "delete from ";

	/**
	 * Only static helpers live here, so the private constructor blocks instantiation.
	 */
	private ApiHandler1() {}
	
	/**
	 * Flush must come before clear: clearing first would detach the persisted entities before
	 * their inserts were written, and they would be lost.
	 */
	private static void flushAndClear(Session session) {
		session.flush();
		session.clear();
	}
	
	/**
	 * Bulk HQL delete of every row in the CRUD snapshot table; it runs in the database and skips
	 * the session cache.
	 */
	static void deleteItemCrud(final ApiHandlerImpl handler) throws Exception {
		handler.trxManagerInfo.transaction(true, new SessionCallable<Void>() {
			@Override
			public Void call(Session session) throws Exception {
				session.createQuery(DELETE_FROM + handler.entityClass.getApiItemCrud().getName(), null).executeUpdate();
				return null;
			}
		});
	}
	
	/**
	 * Persists one snapshot row per entity class of the given manager and flushes every 50 rows.
	 * For 120 classes it flushes at 50 and 100, and the tail check flushes the last 20.
	 */
	private static void saveItemCrud(final ApiHandlerImpl handler, final TrxManagerInfo trxManagerInfo, final String manager, Session session) throws Exception {
		int i = 0;
		for (Class<?> clazz : trxManagerInfo.getEntityClasses()) {
			ApiExclude apiExclude = clazz.getAnnotation(ApiExclude.class);
			// Only an annotation whose value() is true excludes a class; an annotation with value
			// false still gets a row.
			if (apiExclude != null && apiExclude.value()) {
				continue;
			}
			ApiItemCrudDto dto = ApiItemCrudDto
				.create()
				.setClassName(clazz.getSimpleName())
				.setManager(manager)
				.setPackageName(clazz.getPackageName())
			;
			// dataMapper.copy turns the DTO into an instance of the configured snapshot entity
			// type, so the field names must line up.
			Object entity = handler.dataMapper.copy(dto, handler.entityClass.getApiItemCrud());
			session.persist(entity);
			if (++i >= 50) {
				flushAndClear(session);
				i = 0;
			}
		}
		// Flushes the remainder below 50; when the count is an exact multiple of 50, the loop has
		// already flushed it.
		if (i != 0) {
			flushAndClear(session);
		}
	}
	
	static void saveItemCrud(final ApiHandlerImpl handler, TaskListExecutor executor) throws Exception {
		final String defaultManagerName = handler.entityTrxManager.getDefaultTrxManagerInfo().getName();
		for (final TrxManagerInfo trxManagerInfo : handler.entityTrxManager.getTrxManagerInfos()) {
			// The default manager is stored as an empty string and the others by name, so
			// "manager" values must follow this rule wherever rows are compared.
			final String manager = !defaultManagerName.equals(trxManagerInfo.getName()) ? trxManagerInfo.getName() : "";
			// One task per manager; each reads that manager's entity classes but writes through
			// handler.trxManagerInfo.
			executor.add(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					return handler.trxManagerInfo.transaction(true, new SessionCallable<Void>() {
						@Override
						public Void call(Session session) throws Exception {
							saveItemCrud(handler, trxManagerInfo, manager, session);
							return null;
						}
					});
				}
			});
		}
	}
	
	static void deleteItemRequest(final ApiHandlerImpl handler) throws Exception {
		handler.trxManagerInfo.transaction(true, new SessionCallable<Void>() {
			@Override
			public Void call(Session session) throws Exception {
				session.createQuery(DELETE_FROM + handler.entityClass.getApiItemRequest().getName(), null).executeUpdate();
				return null;
			}
		});
	}
	
	/**
	 * Same batching scheme as the CRUD snapshot: flush and clear every 50 persisted rows, then
	 * once more for any remainder.
	 */
	private static void saveItemRequest(final ApiHandlerImpl handler, List<RequestInfo> requestInfos, Session session) throws Exception {
		int i = 0;
		for (RequestInfo requestInfo : requestInfos) {
			// Public and excluded mappings get no snapshot row.
			if (requestInfo.isPublic() || requestInfo.isExclude()) {
				continue;
			}
			RequestInfo.Handler rhandler = requestInfo.getHandler();
			MethodInfo method = rhandler.getMethod();
			String packageName = "";
			String className = rhandler.getBean();
			// Splits the bean name at its last dot: "a.b.Ctrl" gives package "a.b" and class
			// "Ctrl". A name with no dot keeps package "".
			int idx = className.lastIndexOf(".");
			if (idx != -1) {
				packageName = className.substring(0, idx);
				className = className.substring(idx + 1);
			}
			String patterns = StringUtils.join(requestInfo.getPatternValues(), ",");
			// Caps the joined patterns at the 1024-character length of the patterns column.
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
				.setProduces(produces)
			;
			Object entity = handler.dataMapper.copy(dto, handler.entityClass.getApiItemRequest());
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
	 * Queues a single task that stores the whole request list in one transaction.
	 */
	static void saveItemRequest(final ApiHandlerImpl handler, TaskListExecutor executor, final List<RequestInfo> requestInfos) throws Exception {
		executor.add(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				return handler.trxManagerInfo.transaction(true, new SessionCallable<Void>() {
					@Override
					public Void call(Session session) throws Exception {
						saveItemRequest(handler, requestInfos, session);
						return null;
					}
				});
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	static void syncEntities(final ApiHandlerImpl handler, final boolean isCrudEnabled) {
		handler.trxManagerInfo.transaction(true, new SessionCallable<Void>() {
			@Override
			public Void call(Session session) throws Exception {
				if (isCrudEnabled) {
					Object count = session
						.createQuery("select count(1) from " + handler.entityClass.getApiItemCrud().getName(), Object.class)
						.uniqueResult()
					;
					// The count comes back as Object, so it is converted through its string form.
					Long records = Long.parseLong("" + count);
					// Pruning runs only when the snapshot has rows; an empty snapshot would match
					// nothing and so would delete every ApiCrud row.
					if (records > 0) {
						// A row survives only if its (manager, packageName, className) tuple is
						// present in the CRUD snapshot.
						session.createQuery(
								DELETE_FROM + handler.entityClass.getApiCrud().getName() + " where (manager, packageName, className) not in (" +
								"select manager, packageName, className from " + handler.entityClass.getApiItemCrud().getName() + 
								")", null
						).executeUpdate();
					}
					// The names of all CrudAction constants; role-action rows with any other
					// action are deleted.
					Set<String> actions = new HashSet<String>();
					for (CrudAction action : CrudAction.values()) {
						actions.add(action.name());
					}
					session.createQuery(
							DELETE_FROM + handler.entityClass.getApiRoleCrudAction().getName() + 
							" where action not in (?1)", null
					).setParameter(1, actions).executeUpdate();
				}
				Object count = session
					.createQuery("select count(1) from " + handler.entityClass.getApiItemRequest().getName(), Object.class)
					.uniqueResult()
				;
				Long records = Long.parseLong("" + count);
				// Skipped on an empty request snapshot for the same reason as above; otherwise
				// role-request rows match the snapshot on package, class, function name and
				// parameter count.
				if (records > 0) {
					session.createQuery(
							DELETE_FROM + handler.entityClass.getApiRoleRequest().getName() + " where (packageName, className, functionName, parameterCount) not in (" +
							"select packageName, className, functionName, parameterCount from " + handler.entityClass.getApiItemRequest().getName() + 
							")", null
					).executeUpdate();
				}
				return null;
			}
		});
	}
	
}
