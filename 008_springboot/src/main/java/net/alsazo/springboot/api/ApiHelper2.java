/*
 * Static helpers that keep database catalogues of entity classes and request handlers in step with
 * the running application, and that read per-role CRUD settings. deleteCrudItems empties both item
 * tables. The saveCrudItems and saveRequestItems methods submit tasks that refill those tables in
 * batches of 50 and add each task's Future to the caller's list. syncEntities then deletes crud,
 * action and request-role rows that no longer match the item tables, so it relies on those tables
 * having been filled first. getCrudProperties starts four queries as concurrent tasks and joins
 * their results into one CrudProperties.
 */
package net.alsazo.springboot.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import net.alsazo.springboot.annotation.ApiExclude;
import net.alsazo.springboot.api.ApiHandlerImpl.EntityClass;
import net.alsazo.springboot.api.entity.EntCrud;
import net.alsazo.springboot.api.entity.EntCrudActionId;
import net.alsazo.springboot.api.entity.EntCrudFilter;
import net.alsazo.springboot.api.entity.EntCrudItem;
import net.alsazo.springboot.api.entity.EntCrudRoleId;
import net.alsazo.springboot.api.entity.EntRequestItem;
import net.alsazo.springboot.api.entity.EntRequestRole;
import net.alsazo.springboot.api.entity.EntRequestRoleId;
import net.alsazo.springboot.crud.CrudAction;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.crud.CrudProperties.SpecificFilter;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MethodInfo;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.FrameworkUtil;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;

final class ApiHelper2 {

	/**
	 * Prefix for the HQL bulk deletes below; the entity name from EntityClass is appended to it.
	 */
	private static final String DELETE_FROM = "delete from ";

	private ApiHelper2() {}
	
	/**
	 * Flushing writes the pending inserts, and clearing detaches every entity so the persistence
	 * context stays small during the batch loops, which call this after each 50 persists.
	 */
	protected static void flushAndClear(Session session) {
		session.flush();
		session.clear();
	}

	/**
	 * Both bulk deletes run in the same callable, so they share one session and one transaction on
	 * execTrxManager. Bulk HQL deletes go straight to the database and skip the session's entity
	 * state.
	 */
	protected static void deleteCrudItems(
		TrxManagerInfo	execTrxManager, 
		EntityClass     entityClass
	) throws Exception {
		execTrxManager.transaction(true, new SessionCallable<Void>(){
			@Override
			public Void call(Session session) throws Exception {
				// Delete CrudItem
				session
				.createQuery(
					DELETE_FROM + entityClass.getCrudItem().getName(), 
					null
				)
				.executeUpdate();
				// Delete RequestItem
				session
				.createQuery(
					DELETE_FROM + entityClass.getRequestItem().getName(), 
					null
				)
				.executeUpdate();
				return null;
			}});
	}

	/**
	 * Writes one EntCrudItem per entity class of the given manager. A class annotated with
	 * ApiExclude whose value is true is skipped, and an annotation with value false does not
	 * exclude it. The counter flushes after every 50 persists: with 120 classes it flushes at 50
	 * and 100, and the trailing check handles the last 20.
	 */
	private static void saveCrudItems(
		TrxManagerInfo 	trxManagerInfo, 
		EntityClass   	entityClass, 
		String         	manager, 
		Session        	session
	) throws Exception {
		int i = 0;
		for (Class<?> clazz : trxManagerInfo.getEntityClasses()) {
			ApiExclude apiExclude = clazz.getAnnotation(ApiExclude.class);
			if (apiExclude != null && apiExclude.value()) {
				continue;
			}
			EntCrudItem item = (EntCrudItem)FrameworkUtil.newInstance(entityClass.getCrudItem());
			item.setClassName(clazz.getSimpleName());
			item.setManager(manager);
			item.setPackageName(clazz.getPackageName());
			session.persist(item);
			if (++i >= 50) {
				flushAndClear(session);
				i = 0;
			}
		}
		// A zero counter means the last batch was already flushed inside the loop, or that nothing
		// was persisted.
		if (i != 0) {
			flushAndClear(session);
		}
	}
	
	/**
	 * Submits one task per manager and returns without waiting, so the caller must wait on the
	 * futures. Each task reads the classes of its own trxManagerInfo but writes them through
	 * execTrxManager's transaction.
	 */
	protected static void saveCrudItems(
		final TrxManagerInfo         	execTrxManager, 
		final String			        defaultManagerName, 
		final EntityClass            	entityClass, 
		final TaskHandler            	taskHandler, 
		final List<Future<Void>>     	futures,
		final Collection<TrxManagerInfo>	trxManagerInfos
	) throws Exception {
		for (final TrxManagerInfo trxManagerInfo : trxManagerInfos) {
			// The default manager is stored as an empty string and any other manager by its name:
			// with default "main", manager "main" becomes "" and "report" stays "report".
			final String manager = defaultManagerName.equals(trxManagerInfo.getName()) ? "" : trxManagerInfo.getName();
			Future<Void> future = taskHandler.submit(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					return execTrxManager.transaction(true, new SessionCallable<Void>() {
						@Override
						public Void call(Session session) throws Exception {
							saveCrudItems(trxManagerInfo, entityClass, manager, session);
							return null;
						}});
				}});
			futures.add(future);
		}
	}
	
	/**
	 * Writes one EntRequestItem per request mapping that is neither public nor excluded, flushing
	 * and clearing in batches of 50 as saveCrudItems does.
	 */
	private static void saveRequestItems(
		List<RequestInfo>  requestInfos,
		EntityClass       	entityClass, 
		Session           	session
	) throws Exception {
		int i = 0;
		for (RequestInfo requestInfo : requestInfos) {
			if (requestInfo.isPublic() || requestInfo.isExclude()) {
				continue;
			}
			RequestInfo.Handler handler = requestInfo.getHandler();
			MethodInfo methodInfo = handler.getMethod();

			// Splits the bean name at its last dot: "a.b.MyCtrl" gives package "a.b" and class
			// "MyCtrl". A name without a dot keeps an empty package and the whole name as the
			// class.
			String packageName = "";
			String className = handler.getBean();
			int idx = className.lastIndexOf(".");
			if (idx != -1) {
				packageName = className.substring(0, idx);
				className = className.substring(idx + 1);
			}
			
			// Joined patterns are cut to their first 1024 characters, so a 1030-character join
			// keeps only 1024.
			String patterns = StringUtils.join(requestInfo.getPatternValues(), ",");
			if (patterns.length() > 1024) {
				patterns = patterns.substring(0, 1024);
			}
			String methods = StringUtils.join(requestInfo.getMethods(), ",");
			String consumes = StringUtils.join(requestInfo.getConsumableMediaTypes(), ",");
			String produces = StringUtils.join(requestInfo.getProducibleMediaTypes(), ",");

			EntRequestItem item = (EntRequestItem)FrameworkUtil.newInstance(entityClass.getRequestItem());
			item.setClassName(className);
			item.setConsumes(consumes);
			item.setFunctionName(methodInfo.getName());
			item.setMethods(methods);
			item.setPackageName(packageName);
			item.setParameterLength(methodInfo.getParameterCount());
			item.setPatterns(patterns);
			item.setProduces(produces);
			
			session.persist(item);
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
	 * Submits a single task that stores all request items in one transaction, and adds its Future
	 * to the caller's list.
	 */
	protected static void saveRequestItems(
		final TrxManagerInfo         execTrxManager, 
		final EntityClass            entityClass,
		final TaskHandler            taskHandler, 
		final List<Future<Void>> 	 futures,
		final List<RequestInfo>      requestInfos
	) throws Exception {
		Future<Void> future = taskHandler.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				return execTrxManager.transaction(true, new SessionCallable<Void>() {
					@Override
					public Void call(Session session) throws Exception {
						saveRequestItems(requestInfos, entityClass, session);
						return null;
					}});
			}});
		futures.add(future);
	}

	/**
	 * Runs through execute and returns no Future, so the caller cannot wait on this work.
	 * Request-role pruning runs whether or not CRUD is enabled.
	 */
	protected static void syncEntities(
		final TrxManagerInfo execTrxManager, 
		final EntityClass    entityClass,
		final TaskHandler    taskHandler,
		final boolean        isCrudEnabled
	) {
		// Sync role dengan requestItems
		taskHandler.execute(() -> 
			execTrxManager.transaction(true, new SessionCallable<Void>() {
				@Override
				public Void call(Session session) throws Exception {
					if (isCrudEnabled) {
						// The count guard skips the delete when the item table is empty, because
						// "not in" over an empty subquery matches every row and would remove all
						// crud rows. Concatenating the count with "" and parsing accepts whatever
						// numeric type the count query returns.
						Object count = session.createQuery("select count(1) from " + entityClass.getCrudItem().getName(), Object.class).uniqueResult();
						Long records = Long.parseLong(count + "");
						if (records > 0) {
							session.createQuery(
								DELETE_FROM + entityClass.getCrud().getName() +
								" where (manager, packageName, className) not in (select manager, packageName, className from " + entityClass.getCrudItem().getName() + ")", 
								null
							)
							.executeUpdate();
						}
						// Action rows whose action name is not a current CrudAction constant are
						// deleted.
						Set<String> actions = new HashSet<String>();
						for (CrudAction action : CrudAction.values()) {
							actions.add(action.name());
						}
						session.createQuery(
							DELETE_FROM + entityClass.getCrudAction().getName() + " where id.action not in (?1)",
							null
						)
						.setParameter(1, actions)
						.executeUpdate();
					}
					// Role rows are kept only when their four-part key (package, class, function,
					// parameter count) matches a request item. The same empty-table guard applies.
					Object count = session.createQuery("select count(1) from " + entityClass.getRequestItem().getName(), Object.class).uniqueResult();
					Long records = Long.parseLong(count + "");
					if (records > 0) {
						session.createQuery(
							DELETE_FROM + entityClass.getRequestRole().getName() +
							" where (id.packageName, id.className, id.functionName, id.parameterLength) not in (" +
							"select packageName, className, functionName, parameterLength from " + entityClass.getRequestItem().getName() + 
							")",
							null
						)
						.executeUpdate();
					}
					return null;
				}
			})
		);
	}
	
	/**
	 * A null or empty manager name on the entity class selects the default transaction manager;
	 * any other name is looked up.
	 */
	protected static TrxManagerInfo getTrxManagerInfo(
		EntityTrxManager  entityTrxManager,
		EntityClass       entityClass
	) {
		return (entityClass.getTrxManagerName() == null || entityClass.getTrxManagerName().isEmpty()) ?
				entityTrxManager.getDefaultTrxManagerInfo() :
				entityTrxManager.getTrxManagerInfo(entityClass.getTrxManagerName());
	}
	
	/**
	 * Loads the crud row joined to its crud-role row for this role and code. Lazy parts are loaded
	 * while the session is open. With no matching row, the task yields null and getCrudProperties
	 * returns null. The class name is qualified by the trimmed package: "x.y" and "Z" give
	 * "x.y.Z", and a blank package leaves "Z".
	 */
	private static Future<CrudProperties> futureProperties(
		final DataMapper 		dataMapper,
		final TaskHandler       taskHandler,
		final TrxManagerInfo    trxManagerInfo,
		final EntityClass       entityClass,
		final String            roleCode,
		final String  			crudCode
	) {
		return taskHandler.submit(new Callable<CrudProperties>() {
			@Override public CrudProperties call() throws Exception {
				Object object = trxManagerInfo.transaction(new SessionCallable<Object>(){
					@Override
					public Object call(Session session) throws Exception {
						Object object = session.createQuery(
							"select a" +
							" from " + entityClass.getCrud().getName() + " a" +
							" join " + entityClass.getCrudRole().getName() + " b on b.id.crudCode = a.crudCode" +
							" where b.id.roleCode = ?1" +
							" and a.crudCode = ?2 ",
						Object.class)
						.setParameter(1, roleCode)
						.setParameter(2, crudCode)
						.uniqueResult();
						trxManagerInfo.loadLazy(object, entityClass.getCrud());
						return object;
					}});
				if (object == null) {
					return null;
				}
				EntCrud crud = dataMapper.convert(object, EntCrud.class);
				String packageName = (crud.getPackageName() != null) ? crud.getPackageName().trim() : "";
				String className = crud.getClassName();
				if (!packageName.isEmpty()) {
					className = packageName + "." + className;
				}
				CrudProperties properties = new CrudProperties();
				
				properties.setClassName(className);
				properties.setEnableLoad(FrameworkUtil.isTrue(crud.getIsLoadEnabled()));
				properties.setEnableStack(FrameworkUtil.isTrue(crud.getIsStackEnabled()));
				properties.setManagerName(crud.getManager());
				properties.setMaxLimit(crud.getMaxLimit());
				properties.setUseNative(FrameworkUtil.isTrue(crud.getIsUseNative()));
				
				return properties;
			}
		});
	}

	/**
	 * Selected field names depend only on crudCode, not on the role.
	 */
	private static Future<List<String>> futureFields(
		final TaskHandler       taskHandler,
		final TrxManagerInfo    trxManagerInfo,
		final EntityClass       entityClass,
		final String  			crudCode
	) {
		return taskHandler.submit(new Callable<List<String>>() {
			@Override
			public List<String> call() throws Exception {
				return trxManagerInfo.transaction(new SessionCallable<List<String>>(){
					@Override
					public List<String> call(Session session) throws Exception {
						return session.createQuery(
							"select id.fieldName from " + entityClass.getCrudField().getName() + " where id.crudCode = ?1 ",
							String.class
						)
						.setParameter(1, crudCode)
						.getResultList();
					}});
			}
		});
	}

	/**
	 * Loads the filters for the composite crud-role id, using the property name supplied by
	 * getFieldNameForCrudRole. Each row is cast to EntCrudFilter and copied into a SpecificFilter.
	 * Removing from the front keeps the query order.
	 */
	private static Future<List<SpecificFilter>> futureSpecifics(
		final TaskHandler       taskHandler,
		final TrxManagerInfo    trxManagerInfo,
		final EntityClass       entityClass,
		final String            roleCode,
		final String  			crudCode
	) {
		return taskHandler.submit(new Callable<List<SpecificFilter>>() {
			@Override
			public List<SpecificFilter> call() throws Exception {
				List<Object> items = trxManagerInfo.transaction(new SessionCallable<List<Object>>(){
					@SuppressWarnings("unchecked")
					@Override
					public List<Object> call(Session session) throws Exception {
						String name = entityClass.getFieldNameForCrudRole();
						return session.createQuery(
							"from " + entityClass.getCrudFilter().getName() + " where " + name + ".id = ?1 ",
							Object.class
						)
						.setParameter(1, new EntCrudRoleId(roleCode, crudCode))
						.getResultList();
					}});
				List<SpecificFilter> specifics = new ArrayList<SpecificFilter>();
				while (!items.isEmpty()) {
					EntCrudFilter filter = (EntCrudFilter)items.remove(0);
					SpecificFilter specific = new SpecificFilter();
					specific.setField(filter.getFieldName());
					specific.setPlain(FrameworkUtil.isTrue(filter.getIsPlainValue()));
					specific.setValue(filter.getFilterValue());
					specifics.add(specific);
				}
				return specifics;
			}
		});
	}

	/**
	 * Action ids for this role and crud are mapped through CrudAction.of. Null results, meaning
	 * names with no matching constant, are dropped, and the set removes duplicates.
	 */
	private static Future<Set<CrudAction>> futureActions(
		final TaskHandler       taskHandler,
		final TrxManagerInfo    trxManagerInfo,
		final EntityClass       entityClass,
		final String            roleCode,
		final String  			crudCode
	) {
		return taskHandler.submit(new Callable<Set<CrudAction>>() {
			@Override
			public Set<CrudAction> call() throws Exception {
				List<EntCrudActionId> ids = trxManagerInfo.transaction(new SessionCallable<List<EntCrudActionId>>(){
					@SuppressWarnings("unchecked")
					@Override
					public List<EntCrudActionId> call(Session session) throws Exception {
						return session.createQuery(
							"select id from " + entityClass.getCrudAction().getName() + " where id.roleCode = ?1 and id.crudCode = ?2 ",
							EntCrudActionId.class
						)
						.setParameter(1, roleCode)
						.setParameter(2, crudCode)
						.getResultList();
					}});
				Set<CrudAction> actions = new HashSet<CrudAction>();
				while (!ids.isEmpty()) {
					EntCrudActionId id = ids.remove(0);
					CrudAction action = CrudAction.of(id.getAction());
					if (action != null) {
						actions.add(action);
					}
				}
				return actions;
			}
		});
	}

	/**
	 * All four futures are submitted before any get, so the queries can overlap when the task
	 * handler has free threads. If properties is null, the other three results are discarded. An
	 * interrupt restores the thread's interrupt flag before wrapping; any other failure, including
	 * a task's exception, is wrapped by FrameworkUtil.exception.
	 */
	protected static CrudProperties getCrudProperties(
		final ApiHandlerImpl	handler,
		final String            roleCode,
		final String  			crudCode
	) {
		final DataMapper          dataMapper        = handler.dataMapper;
		final EntityTrxManager    entityTrxManager  = handler.entityTrxManager;
		final EntityClass         entityClass       = handler.entityClass;
		final TaskHandler         taskHandler       = handler.taskHandler;
		
		final TrxManagerInfo 	trxManagerInfo = getTrxManagerInfo(entityTrxManager, entityClass);
		final Future<CrudProperties> futureProperties  = futureProperties(dataMapper, taskHandler, trxManagerInfo, entityClass, roleCode, crudCode);
		final Future<List<String>>   futureFields      = futureFields(taskHandler, trxManagerInfo, entityClass, crudCode);
		final Future<List<SpecificFilter>> futureSpecifics = futureSpecifics(taskHandler, trxManagerInfo, entityClass, roleCode, crudCode);
		final Future<Set<CrudAction>>      futureActions   = futureActions(taskHandler, trxManagerInfo, entityClass, roleCode, crudCode);
		try {
			CrudProperties             properties = futureProperties.get();
			List<String>               fields     = futureFields.get();
			List<SpecificFilter>       specifics  = futureSpecifics.get();
			Set<CrudAction>            actions    = futureActions.get();
			
			if (properties != null) {
				properties.setSelectFields(fields);
				properties.setSpecificFilters(specifics);
				properties.setActions(actions);
			}
			
			return properties;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw FrameworkUtil.exception(e);
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
	}
	
	/**
	 * Looks up by primary key with session.get and loads lazy parts before the session closes. The
	 * cast assumes the configured request-role class implements EntRequestRole.
	 */
	protected static EntRequestRole getRequestRole(final ApiHandlerImpl handler, final EntRequestRoleId id) {
		final EntityTrxManager    entityTrxManager  = handler.entityTrxManager;
		final EntityClass         entityClass       = handler.entityClass;
		final TrxManagerInfo 	  trxManagerInfo    = getTrxManagerInfo(entityTrxManager, entityClass);
		return trxManagerInfo.transaction(new SessionCallable<EntRequestRole>(){
			@Override
			public EntRequestRole call(Session session) throws Exception {
				Object result = session.get(entityClass.getRequestRole(), id);
				trxManagerInfo.loadLazy(result, entityClass.getRequestRole());
				return (EntRequestRole) result;
			}});
	}
	
}
