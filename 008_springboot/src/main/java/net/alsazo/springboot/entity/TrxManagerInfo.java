/*
 * A registry of entity metadata for one transaction manager, plus helpers that run work in a
 * Hibernate session. The constructor obtains the EntityIntegrator for the transaction manager,
 * creates an EntityInfo for each annotated class, and indexes them by class and by a
 * schema-qualified table key. It then runs the preparation passes across all of them in a fixed
 * order, ending with foreign keys. Each transaction method opens a fresh session per call,
 * optionally commits, closes the session, and runs post listeners only when no error is left to
 * rethrow.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.OptimisticLockException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.mapping.Table;
import org.springframework.transaction.PlatformTransactionManager;

public class TrxManagerInfo {

	private final String name;
	private final EntityTrxManager entityTrxManager;
	private final PlatformTransactionManager transactionManager;
	private final EntityIntegrator integrator;
	private final Map<Class<?>, EntityInfo> entityInfos;
	/**
	 * Keyed by schema + "_" + table name, with a null schema treated as empty, so a table orders
	 * without a schema has the key _orders.
	 */
	private final Map<String, EntityInfo> entityTables;
	private final EntityForeignKeyParam foreignKeyParam;
	private final Set<Class<?>> apiExcludeEntityClasses;
	private final Set<Class<?>> auditEntityClasses;
	private final BinarySerializer binarySerializer;
	
	TrxManagerInfo(
		String name,
		EntityTrxManager entityTrxManager,
		PlatformTransactionManager transactionManager,
		EntityForeignKeyParam foreignKeyParam,
		Collection<Class<?>> apiExcludeEntityClasses,
		Collection<Class<?>> auditEntityClasses,
		BinarySerializer binarySerializer
	) {
		// Copies into insertion-ordered sets, so later changes to the caller's collections are not
		// seen here; a null argument becomes an empty set.
		Set<Class<?>> apiExcludeEntityClassesEi = apiExcludeEntityClasses != null ? new LinkedHashSet<>(apiExcludeEntityClasses) : new LinkedHashSet<Class<?>>();
		Set<Class<?>> auditEntityClassesEi 		= auditEntityClasses 		!= null ? new LinkedHashSet<>(auditEntityClasses) 	: new LinkedHashSet<Class<?>>();
		
		this.name 						= name;
		this.entityTrxManager 			= entityTrxManager;
		this.transactionManager 		= transactionManager;
		this.apiExcludeEntityClasses 	= Collections.unmodifiableSet(apiExcludeEntityClassesEi);
		this.auditEntityClasses			= Collections.unmodifiableSet(auditEntityClassesEi);
		this.foreignKeyParam			= foreignKeyParam;
		this.binarySerializer 			= binarySerializer;
		
		this.integrator 		= EntityIntegrator.of(transactionManager);
		
		Map<Class<?>, EntityInfo> entityInfosTmi = new HashMap<>();
		Map<String, EntityInfo> entityTablesTmi = new HashMap<>();
				
		Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			// Each EntityInfo receives this object; entities whose getTable is null can be found
			// only by class, not by table key.
			EntityInfo entityInfo = new EntityInfo( this, entityClass);	
			entityInfosTmi.put(entityClass, entityInfo);
			Table table = entityInfo.getTable();
			if (table != null) {
				String schema = table.getSchema() != null ? table.getSchema() : "";
				entityTablesTmi.put(schema + "_" + table.getName(), entityInfo);
			}
		}
		
		// Both maps are assigned before the preparation passes, so any lookup through
		// getEntityInfo during those passes sees every entity.
		this.entityInfos 		= Collections.unmodifiableMap(entityInfosTmi);
		this.entityTables		= Collections.unmodifiableMap(entityTablesTmi);
		
		// Each pass completes for all entities before the next one starts: converters, then
		// attribute overrides, join columns and definitions, and finally foreign keys.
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
		// The setting is concatenated into a string, so an absent value becomes "null" and does
		// not count as none. Only an explicit none or an enable flag of FALSE skips the pass; a
		// null flag leaves it enabled.
		String hbm2ddlAuto = (""+integrator.getSettings().get(AvailableSettings.HBM2DDL_AUTO)).trim().toLowerCase();
		if ("none".equals(hbm2ddlAuto) || Boolean.FALSE.equals(foreignKeyParam.getEnableExecution())) {
			return;
		}
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepareForeignKeys();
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
	
	public BinarySerializer getBinarySerializer() {
		return binarySerializer;
	}
	
	public EntityInfo getEntityInfo(Class<?> entityClass) {
		return entityInfos.get(entityClass);
	}

	/**
	 * Builds the same key as the constructor; for example, schema null and name orders gives
	 * _orders.
	 */
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		tableSchema = tableSchema != null ? tableSchema : "";
		return entityTables.get(tableSchema + "_" + tableName);
	}

	/**
	 * Throws through ErrorHelper when the class is not registered here; fields is passed on
	 * unchanged, and the overload below passes null for it.
	 */
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass, Collection<String> fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		ErrorHelper.throwNull(entityInfo, "EntityInfo not found for class: {}", entityClass);
		
		EntityHelper.loadLazy(object, entityInfo, fields);
		return this;
	}
	
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass) {
		return loadLazy(object, entityClass, null);
	}

	/**
	 * Clears the four audit fields only when the object implements EntityAudit; any other object
	 * is left untouched. Returns this so calls can be chained.
	 */
	public TrxManagerInfo nullAudit(Object object) {			
		if (ObjectHelper.isInstance(EntityAudit.class, object)) {
			((EntityAudit) object).setCreatedBy(null);
			((EntityAudit) object).setCreatedOn(null);
			((EntityAudit) object).setUpdatedBy(null);
			((EntityAudit) object).setUpdatedOn(null);
		}
		return this;
	}
	
	/**
	 * Opens a new session and begins a transaction on every call before invoking the callable.
	 * Without autoCommit, this method issues no commit or rollback.
	 */
	public <T> T transaction(boolean autoCommit, SessionCallable<T> callable) {
		SessionFactory factory  = integrator.getSessionFactory();
		
		Transaction transaction = null;
		Session session = null;
		Exception exception = null;
		T result = null;
		try {
			session 	= factory.openSession();
			transaction = session.beginTransaction();
			result = callable.call(session);
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
		} catch (Exception e) {
			// Rolls back only when this method owns the commit and the transaction was actually
			// begun.
			if (autoCommit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			exception = e;
			Throwable cause = e.getCause();
			// A delete that finds its row already gone is treated as success and returns null
			// instead of an error. That case shows up as an OptimisticLockException cause carrying
			// the quoted row-count message.
			if (ObjectHelper.isInstance(OptimisticLockException.class, cause) && InternalClass.Stage.isDelete(session)) {
				String message = cause.getMessage();
				if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
					result = null;
					exception = null;
				}
			}
		} finally {
			// The session is closed on both the success and the failure path, before any error is
			// rethrown.
			EntityHelper.close(session);
		}
		if (exception != null) {
			throw ErrorHelper.exception(exception);
		}
		// Reached only when no error remains, and it runs after the session has been closed.
		InternalClass.PostListener.apply(session, factory);
		return result;
	}
	
	public <T> T transaction(SessionCallable<T> callable) {
		return transaction(false, callable);
	}

	/**
	 * Same flow as the Session variant, including the already-deleted-row handling, but with a
	 * stateless session.
	 */
	public <T> T transaction(boolean autoCommit, StatelessSessionCallable<T> callable) {
		SessionFactory factory  = integrator.getSessionFactory();
		
		Transaction transaction = null;
		StatelessSession session = null;
		Exception exception = null;
		T result = null;
		try {
			session 	= factory.openStatelessSession();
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
			if (ObjectHelper.isInstance(OptimisticLockException.class, cause) && InternalClass.Stage.isDelete(session)) {
				String message = cause.getMessage();
				if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
					result = null;
					exception = null;
				}
			}
		} finally {
			EntityHelper.close(session);
		}
		if (exception != null) {
			throw ErrorHelper.exception(exception);
		}
		InternalClass.PostListener.apply(session, factory);
		return result;
	}
	
	public <T> T transaction(StatelessSessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	/**
	 * Static counterpart of nullAudit for typed entities; a null entity is ignored.
	 */
	public static <T extends EntityAudit> void nullEntityAudit(T entity) {
		if (entity != null) {
			entity.setCreatedBy(null);
			entity.setCreatedOn(null);
			entity.setUpdatedBy(null);
			entity.setUpdatedOn(null);
		}
	}
	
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
