/*
 * Builds and holds the entity metadata for one transaction manager and runs Hibernate sessions on
 * its behalf. The constructor gets an EntityIntegrator from the transaction manager and creates an
 * EntityInfo for each annotated class. It indexes them by class and by a schema_table key, then
 * runs preparation steps over all entities in a fixed order. Foreign-key preparation runs last and
 * may be skipped by configuration. The transaction methods open a fresh session per call, run a
 * callback, optionally commit, always close the session, and apply the post listener only when no
 * error is left.
 */
package net.alsazo.springboot.entity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.OptimisticLockException;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.mapping.Table;
import org.springframework.transaction.PlatformTransactionManager;

public class TrxManagerInfo {
	private final String name;
	private final EntityTrxManager entityTrxManager;
	private final PlatformTransactionManager transactionManager;
	private final EntityIntegrator integrator;
	private final Map<Class<?>, EntityInfo> entityInfos;
	private final Map<String, EntityInfo> entityTables;
	private final EntityForeignKeyParam foreignKeyParam;
	private final Set<Class<?>> apiExcludeEntityClasses;
	private final Set<Class<?>> auditEntityClasses;
	private final BinarySerializer binarySerializer;
	
	TrxManagerInfo(
			final String name, 
			final EntityTrxManager entityTrxManager,
			final PlatformTransactionManager transactionManager,
			final EntityForeignKeyParam foreignKeyParam,
			Collection<Class<?>> apiExcludeEntityClasses,
			Collection<Class<?>> auditEntityClasses,
			BinarySerializer binarySerializer
		) {
		
		// Each collection is copied into a LinkedHashSet, which keeps the caller's order and drops
		// duplicates. A null argument becomes an empty set.
		apiExcludeEntityClasses = apiExcludeEntityClasses != null ? new LinkedHashSet<Class<?>>(apiExcludeEntityClasses) : new LinkedHashSet<Class<?>>();
		auditEntityClasses = auditEntityClasses != null ? new LinkedHashSet<Class<?>>(auditEntityClasses) : new LinkedHashSet<Class<?>>();
		
		this.name 					= name;
		this.entityTrxManager 		= entityTrxManager;
		this.transactionManager 	= transactionManager;
		// The cast holds because the parameter was reassigned to a LinkedHashSet just above. The
		// read-only view wraps that private copy.
		this.apiExcludeEntityClasses = Collections.unmodifiableSet((Set<Class<?>>) apiExcludeEntityClasses);
		this.auditEntityClasses 	= Collections.unmodifiableSet((Set<Class<?>>) auditEntityClasses);
		this.foreignKeyParam	 	= foreignKeyParam;
		this.binarySerializer		= binarySerializer;
		
		integrator = EntityIntegrator.of(this.transactionManager);
		
		Map<Class<?>, EntityInfo> map1 = new HashMap<Class<?>, EntityInfo>();
		Map<String, EntityInfo> map2 = new HashMap<String, EntityInfo>();
		Collection<Class<?>> classes = integrator.getAnnotatedClasses();
		for (Class<?> clazz : classes) {
			EntityInfo entity = new EntityInfo(this, clazz);
			map1.put(clazz, entity);

			Table table = entity.getTable();
			if (table != null) {
				String schema = table.getSchema() != null ? table.getSchema() : "";
				// The key is schema, underscore, table name. Schema "app" and table "users" give
				// "app_users", and a null schema gives "_users". A later entity with the same key
				// replaces the earlier one in map2.
				String key = schema + "_" + table.getName();
				map2.put(key, entity);
			}
		}
		entityInfos = Collections.unmodifiableMap(map1);
		entityTables = Collections.unmodifiableMap(map2);
		
		// Each step runs over every entity before the next step starts. Any step that reads
		// another entity therefore finds it already past the earlier steps.
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareConverters();
		}
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareAttributeOverrides();
		}
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareJoinColumns();
		}
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareDefinition();
		}
		prepareForeignKeys();
		
	}
	
	private void prepareForeignKeys() {
		// Appending "" turns a missing or null setting into the text "null". That is not "none",
		// so foreign keys are still prepared in that case.
		String hbm2ddlAuto = (integrator.getSettings().get("hibernate.hbm2ddl.auto") + "").trim().toLowerCase();
		// getEnableExecution is a Boolean. Only an explicit FALSE disables the step; null counts
		// as enabled.
		if (!"none".equals(hbm2ddlAuto) && !Boolean.FALSE.equals(foreignKeyParam.getEnableExecution())) {
			for (EntityInfo entityInfo : entityInfos.values()) {
				entityInfo.prepareForeignKeys();
			}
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
	
	/**
	 * The key set comes from an unmodifiable map, so callers cannot add or remove entity classes
	 * through it.
	 */
	public Set<Class<?>> getEntityClasses() {
		return entityInfos.keySet();
	}
	
	public BinarySerializer getBinarySerializer() {
		return binarySerializer;
	}
	
	public EntityInfo getEntityInfo(Class<?> entityClass) {
		return entityInfos.get(entityClass);
	}
	
	public EntityInfo getEntityInfo(String schema, String table) {
		schema = schema != null ? schema : "";
		// The lookup key must be built the same way as in the constructor, with null schema turned
		// into "". Otherwise table lookups miss.
		String id = schema + "_" + table;
		return entityTables.get(id);
	}
	
	public TrxManagerInfo loadLazy(Object instance, Class<?> entityClass, Collection<String> attributes) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		// An unknown class is reported through ErrorHelper.throwNull, with the class in the
		// message, before EntityHelper ever sees it.
		ErrorHelper.throwNull(entityInfo, "EntityInfo not found for class: {}", entityClass);
		EntityHelper.loadLazy(instance, entityInfo, attributes);
		return this;
	}
	
	public TrxManagerInfo loadLazy(Object instance, Class<?> entityClass) {
		return loadLazy(instance, entityClass, null);
	}
	
	public TrxManagerInfo nullAudit(Object instance) {
		// Instances that are not EntityAudit are returned untouched. The method returns this so
		// calls can be chained.
		if (ObjectHelper.isInstance(EntityAudit.class, instance)) {
			((EntityAudit)instance).setCreatedBy(null);
			((EntityAudit)instance).setCreatedOn(null);
			((EntityAudit)instance).setUpdatedBy(null);
			((EntityAudit)instance).setUpdatedOn(null);
		}
		return this;
	}
	
	
	// Query
	
	public <T> T transaction(boolean commit, SessionCallable<T> callable) {
		// With commit false, the transaction is neither committed nor rolled back here; only the
		// session is closed. Rollback happens only when commit is true.
		SessionFactory sessionFactory = integrator.getSessionFactory();
		Transaction transaction = null;
		Session session = null;
		Exception exception = null;
		T result = null;
		try {
			session = sessionFactory.openSession();
			transaction = session.beginTransaction();
			result = callable.call(session);
			if (commit) {
				EntityHelper.commit(transaction);
			}
		} 
		catch (Exception exc) {
			if (commit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			exception = exc;
			// Only the direct cause of the caught exception is checked. An OptimisticLockException
			// wrapped deeper is rethrown as usual.
			Throwable throwable = exc.getCause();
			// delete of a row that no longer exists is not treated as an error
			if (ObjectHelper.isInstance(OptimisticLockException.class, throwable) && InternalClass.Stage.isDelete(session)) {
				String message = throwable.getMessage();
				// The match is on Hibernate's message text. The error is cleared only when no row
				// was affected where one was expected, and the result is then null.
				if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
					result = null;
					exception = null;
				}
			}
		}
		finally {
			EntityHelper.close(session);
		}
		// The exception is held until the session has been closed, then rethrown through
		// ErrorHelper.exception.
		if (exception != null) {
			throw ErrorHelper.exception(exception);
		}
		// The listener runs after the session is closed, and only on success or a cleared delete
		// error.
		InternalClass.PostListener.apply(session, sessionFactory);
		return result;
	}
	
	/**
	 * Defaults to commit false.
	 */
	public <T> T transaction(SessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	public <T> T transaction(boolean commit, StatelessSessionCallable<T> callable) {
		// Mirrors the stateful version step for step, including rollback, the cleared delete error
		// and the post listener, but with a StatelessSession.
		SessionFactory sessionFactory = integrator.getSessionFactory();
		Transaction transaction = null;
		StatelessSession session = null;
		Exception exception = null;
		T result = null;
		try {
			session = sessionFactory.openStatelessSession();
			transaction = session.beginTransaction();
			result = callable.call(session);
			if (commit) {
				EntityHelper.commit(transaction);
			}
		} 
		catch (Exception exc) {
			if (commit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			exception = exc;
			Throwable throwable = exc.getCause();
			// delete of a row that no longer exists is not treated as an error
			if (ObjectHelper.isInstance(OptimisticLockException.class, throwable) && InternalClass.Stage.isDelete(session)) {
				String message = throwable.getMessage();
				if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
					result = null;
					exception = null;
				}
			}
		}
		finally {
			EntityHelper.close(session);
		}
		if (exception != null) {
			throw ErrorHelper.exception(exception);
		}
		InternalClass.PostListener.apply(session, sessionFactory);
		return result;
	}
	
	public <T> T transaction(StatelessSessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	/**
	 * A static, null-safe counterpart of nullAudit that is typed to EntityAudit, so no instance
	 * check is needed.
	 */
	public static <T extends EntityAudit> void nullEntityAudit(T entity) {
		if (entity != null) {
			entity.setCreatedBy(null);
			entity.setCreatedOn(null);
			entity.setUpdatedBy(null);
			entity.setUpdatedOn(null);
		}
	}
	
	// Internal use
	
	EntityForeignKeyParam getForeignKeyParam() {
		return foreignKeyParam;
	}
	
	Set<Class<?>> getApiExcludeEntityClasses() {
		return apiExcludeEntityClasses;
	}
	
	Set<Class<?>> getAuditEntityClasses() {
		return auditEntityClasses;
	}
	
}
