/*
 * Holds one Hibernate-backed transaction manager together with metadata for every entity it maps,
 * indexed by class and by schema-qualified table name. The constructor builds all `EntityInfo`
 * objects, then runs the preparation steps in separate passes over all entities. `transaction`
 * opens a session, runs a callback, optionally commits, and closes the session.
 * Pre-insert/update/delete hooks forward at once to `InternalHelper.Stage`. Post hooks are queued
 * per session in the current `RequestContext` and dispatched to the entity post listeners only
 * after the transaction method returns without error.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.OptimisticLockException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionContract;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.mapping.Table;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.Assert;

/**
 * <p>
 * <b>TrxManagerInfo</b> adalah representasi dari transaction manager.
 * Hanya digunakan pada <u>Hibernate</u> dan <u>Spring Transaction Manager</u>
 * </p>
 */
@SuppressWarnings("deprecation")
public class TrxManagerInfo {
	
	/**
	 * Integer codes stored in queued post events and switched on when they are dispatched.
	 */
	static final class Action {
		static final int INSERT = 1;
		static final int UPDATE = 2;
		static final int DELETE = 3;
		private Action() {}	
	}
	
	/**
	 * One queued post-operation event: which action happened and the entity it happened to.
	 */
	private static final class PostObject {
		
		private final int action;
		private final Object entity;
		
		private PostObject(int action, Object entity) {
			this.action = action;
			this.entity = entity;
		}
	}
	
	private static final class PostListener {
		
		/**
		 * Key under which the per-request map of session to queued events is stored in
		 * `RequestContext`.
		 */
		private static final String ATTR_NAME = PostListener.class.getName();

		/**
		 * Queues an event for `session` in the current request's context. It lazily creates the
		 * session map on first use and the set for that session on first event.
		 */
		private static void add(SharedSessionContract session, int action, Object entity) {
			RequestContext context = RequestContext.currentContext();
			@SuppressWarnings("unchecked")
			Map<SharedSessionContract, Set<PostObject>> sessions = (Map<SharedSessionContract, Set<PostObject>>) context.getAttribute(ATTR_NAME);
			if (sessions == null) {
				sessions = new HashMap<SharedSessionContract, Set<PostObject>>();
				context.setAttribute(ATTR_NAME, sessions);
			}
			// `getOrDefault` followed by `put` both creates the set for a new session and
			// re-stores an existing one, so later events for the same session join the same set.
			Set<PostObject> posts = sessions.getOrDefault(session, new HashSet<PostObject>());
			sessions.put(session, posts);
			posts.add(new PostObject(action, entity));
		}
		
		/**
		 * Does nothing when the session or factory is null, or when no events were queued in this
		 * request.
		 */
		private static void apply(SharedSessionContract session, SessionFactory factory) {
			if (session == null || factory == null) {
				return;
			}
			RequestContext context = RequestContext.currentContext();
			@SuppressWarnings("unchecked")
			Map<SharedSessionContract, Set<PostObject>> sessions = (Map<SharedSessionContract, Set<PostObject>>) context.getAttribute(ATTR_NAME);
			if (sessions == null) {
				return;
			}
			// Removing the entry means a session's events are dispatched at most once, even if
			// `apply` is called again for it.
			Set<PostObject> posts = sessions.remove(session);
			if (posts == null || posts.isEmpty()) {
				return;
			}
			// Each event is passed to every registered post listener; events are visited in
			// `HashSet` iteration order, not in the order they were recorded.
			List<EntityPostListener> listeners = EntityIntegrator.getEntityPostListeners(factory);
			if (listeners != null) {
				for (PostObject post : posts) {
					switch (post.action) {
						case Action.INSERT: for (EntityPostListener listener : listeners) { listener.onPostInsert(post.entity); }	break;
						case Action.UPDATE: for (EntityPostListener listener : listeners) { listener.onPostUpdate(post.entity); }	break;
						case Action.DELETE: for (EntityPostListener listener : listeners) { listener.onPostDelete(post.entity); }	break;
						default: continue;
					}
				}
			}
			// Empties the set even when no listeners were registered, so its entity references are
			// not kept.
			posts.clear();
		}
		
	}
	
	/**
	 * Pre hooks run synchronously inside the session, unlike post hooks which are deferred.
	 */
	static void onPreInsert(SessionFactory sessionFactory, Object entity) {
		InternalHelper.Stage.onPreInsert(sessionFactory, entity);
	}
	
	/**
	 * Post hooks only queue the entity; listeners see it after `transaction` finishes
	 * successfully.
	 */
	static void onPostInsert(Session session, Object entity) {
		PostListener.add(session, Action.INSERT, entity);
	}
	
	static void onPreUpdate(SessionFactory sessionFactory, Object entity) {
		InternalHelper.Stage.onPreUpdate(sessionFactory, entity);
	}
	
	static void onPostUpdate(Session session, Object entity) {
		PostListener.add(session, Action.UPDATE, entity);
	}
	
	static void onPreDelete(SessionFactory sessionFactory, Object entity) {
		InternalHelper.Stage.onPreDelete(sessionFactory, entity);
	}
	
	static void onPostDelete(Session session, Object entity) {
		PostListener.add(session, Action.DELETE, entity);
	}
	
	private final String name;
	private final EntityTrxManager entityTrxManager;
	private final PlatformTransactionManager transactionManager;
	private final EntityIntegrator integrator;
	
	/**
	 * Every annotated entity class of this manager, mapped to its metadata; read-only after
	 * construction.
	 */
	private final Map<Class<?>, EntityInfo> entityInfos;
	/**
	 * Entities keyed as `schema + "_" + tableName`, with a null schema treated as empty, so table
	 * `USERS` without a schema is stored as `_USERS`.
	 */
	private final Map<String, EntityInfo> entityTables;

	public TrxManagerInfo(String name, EntityTrxManager entityTrxManager, PlatformTransactionManager transactionManager) throws Exception {
		this.name = name;
		this.entityTrxManager = entityTrxManager;
		this.transactionManager = transactionManager;
		// The integrator must exist before entity scanning, since it supplies the annotated
		// classes and later the session factory.
		this.integrator = EntityIntegrator.of(transactionManager);
		// Entity Info
		Map<Class<?>, EntityInfo> entityInfosTmi = new HashMap<Class<?>, EntityInfo>();
		Map<String, EntityInfo> entityTablesTmi = new HashMap<String, EntityInfo>();
		Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			EntityInfo entityInfo = new EntityInfo(this, entityClass);
			entityInfosTmi.put(entityClass, entityInfo);
			Table table = entityInfo.getTable();
			if (table != null) {
				String schema = (table.getSchema() != null ? table.getSchema() : "");
				entityTablesTmi.put(schema + "_" + table.getName(), entityInfo);
			}
		}
		// Both maps are frozen before the preparation passes, which only iterate the values.
		this.entityInfos = Collections.unmodifiableMap(entityInfosTmi);
		this.entityTables = Collections.unmodifiableMap(entityTablesTmi);
		// Prepare Utama
		for (EntityInfo entityInfo : entityInfos.values()) {
			// Each preparation step runs for all entities before the next step begins. This lets a
			// later step for one entity rely on earlier steps having finished for every other
			// entity.
			EntityInfo0.prepareMapper(entityInfo);
			entityInfo.prepareConverters();
		}
		// Prepare AttributeOverrides
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareAttributeOverrides();
		}
		// Prepare JoinColumns
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareJoinColumns();
		}
		// Prepare Definitions
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareDefinition();
		}
	}
	
	public String getName() {
		return name;
	}
	
	public EntityTrxManager getEntityTrxManager() {
		return entityTrxManager;
	}
	
	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}
	
	public EntityIntegrator getIntegrator() {
		return integrator;
	}
	
	public Set<Class<?>> getEntityClasses() {
		return entityInfos.keySet();
	}
	
	public EntityInfo getEntityInfo(Class<?> entityClass) {
		return entityInfos.get(entityClass);
	}
	
	/**
	 * Applies the same key rule as the constructor, so a null schema matches entries stored with
	 * an empty schema.
	 */
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		tableSchema = (tableSchema != null ? tableSchema : "");
		return entityTables.get(tableSchema + "_" + tableName);
	}
	
	/**
	 * Fails with `IllegalArgumentException` from `Assert.notNull` when `entityClass` is not mapped
	 * by this manager; returns `this` for chaining.
	 */
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass, Collection<String> fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		Assert.notNull(entityInfo, "Entity info is not found for class: " + entityClass);
		EntityHelper.loadLazy(object, entityInfo, fields);
		return this;
	}
	
	/*
	 * ALIAS
	 */
	
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass) {
		// Delegates with `fields` as null; what null means is decided by `EntityHelper.loadLazy`.
		return loadLazy(object, entityClass, null);
	}
	
	/**
	 * Clears the four audit fields on entities implementing `EntityAudit`; any other object,
	 * including null, is left alone.
	 */
	public TrxManagerInfo nullAudit(Object object) {
		if (object instanceof EntityAudit) {
			((EntityAudit) object).setCreatedBy(null);
			((EntityAudit) object).setCreatedOn(null);
			((EntityAudit) object).setUpdatedBy(null);
			((EntityAudit) object).setUpdatedOn(null);
		}
		return this;	
	}
	
	/**
	 * Static, typed counterpart of `nullAudit`; returns the same entity, and a null entity is
	 * returned unchanged.
	 */
	public static <T extends EntityAudit> T nullEntityAudit(T entity) {
		if (entity != null) {
			entity.setCreatedBy(null);
			entity.setCreatedOn(null);
			entity.setUpdatedBy(null);
			entity.setUpdatedOn(null);
		}
		return entity;
	}
	
	/**
	 * Runs `callable` in a new `Session` with an open transaction. With `autoCommit` false the
	 * transaction is neither committed nor rolled back here.
	 */
	public <T> T transaction(boolean autoCommit, SessionCallable<T> callable) {
		SessionFactory factory = integrator.getSessionFactory();
		Transaction transaction = null;
		Session session = null;
		Exception exception = null;
		T result = null;
		try {
			session = factory.openSession();
			transaction = session.beginTransaction();
			result = callable.call(session);
			// Commit happens only after the callable returns, so an exception from the callable
			// skips it.
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
		} catch (Exception e) {
			// Rollback is tied to `autoCommit`, mirroring the commit above; a transaction that was
			// never begun is not rolled back.
			if (autoCommit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			exception = e;
			Throwable cause = e.getCause();
			// A failed optimistic lock during a delete stage whose message reports 0 rows affected
			// where 1 was expected is treated as success with a null result. For example, deleting
			// a row that is already gone does not raise an error.
			if (cause instanceof OptimisticLockException) {
				if (InternalHelper.Stage.isDelete(session)) {
					String message = cause.getMessage();
					if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
						result = null;
						exception = null;
					}
				}
			}
		} finally {
			// The session is closed on every path before any error is rethrown or post events are
			// dispatched.
			EntityHelper.close(session);
		}
		if (exception != null) {
			throw FrameworkUtil.exception(exception);
		}
		// Reached only when no exception remains, so queued post events are dispatched only for
		// transactions that did not fail; the closed session is used here only as the map key.
		PostListener.apply(session, factory);
		return result;
	}
	
	public <T> T transaction(SessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	/**
	 * Same flow as the `Session` variant but with a `StatelessSession`; both are
	 * `SharedSessionContract`, so they share the post-event queue.
	 */
	public <T> T transaction(boolean autoCommit, StatelessSessionCallable<T> callable) {
		SessionFactory factory = integrator.getSessionFactory();
		Transaction transaction = null;
		StatelessSession session = null;
		Exception exception = null;
		T result = null;
		try {
			session = factory.openStatelessSession();
			transaction = session.beginTransaction();
			result = callable.call(session);
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
		} catch (Exception e) {
			if (autoCommit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			exception = e;
			Throwable cause = e.getCause();
			if (cause instanceof OptimisticLockException) {
				if (InternalHelper.Stage.isDelete(session)) {
					String message = cause.getMessage();
					if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
						result = null;
						exception = null;
					}
				}
			}
		} finally {
			EntityHelper.close(session);
		}
		if (exception != null) {
			throw FrameworkUtil.exception(exception);
		}
		PostListener.apply(session, factory);
		return result;
	}
	
	public <T> T transaction(StatelessSessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
}
