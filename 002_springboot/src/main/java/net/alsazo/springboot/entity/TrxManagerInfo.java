/*
 * Holds the entity metadata built for one named transaction manager and runs Hibernate work
 * against its session factory. The constructor gets an EntityIntegrator from the transaction
 * manager and creates an EntityInfo for each annotated class. It indexes them by class and by a
 * schema-plus-table key, then runs the preparation passes and, if enabled, foreign-key
 * preparation. After construction the maps and class sets are read-only. Each transaction call
 * opens a fresh session, runs a callback, closes the session and then applies post listeners.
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
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskRun;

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
		String name, 
		EntityTrxManager entityTrxManager,
		PlatformTransactionManager transactionManager,
		EntityForeignKeyParam foreignKeyParam,
		Collection<Class<?>> apiExcludeEntityClasses,
		Collection<Class<?>> auditEntityClasses,
		BinarySerializer binarySerializer
	) {
		// Copies the caller's collections so later changes to them are not seen here. A null
		// argument becomes an empty set, and LinkedHashSet keeps the caller's order while dropping
		// duplicates.
		final Set<Class<?>> apiExcludeEntityClassesCopy = apiExcludeEntityClasses != null ? new LinkedHashSet<>(apiExcludeEntityClasses) : new LinkedHashSet<>();
		final Set<Class<?>> auditEntityClassesCopy = auditEntityClasses != null ? new LinkedHashSet<>(auditEntityClasses) : new LinkedHashSet<>();
		
		this.name = name;
		this.entityTrxManager = entityTrxManager;
		this.transactionManager = transactionManager;
		this.apiExcludeEntityClasses = Collections.unmodifiableSet(apiExcludeEntityClassesCopy);
		this.auditEntityClasses = Collections.unmodifiableSet(auditEntityClassesCopy);
		this.foreignKeyParam = foreignKeyParam;
		this.binarySerializer = binarySerializer;
	
		// The integrator is derived from the transaction manager rather than passed in, and it
		// supplies the annotated classes, settings and session factory used below.
		this.integrator = EntityIntegrator.of(transactionManager);
		final Map<Class<?>, EntityInfo> entityInfoMap = new HashMap<>();
		final Map<String, EntityInfo> entityTableMap = new HashMap<>();
		final Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			final EntityInfo entityInfo = new EntityInfo(this, entityClass);
			entityInfoMap.put(entityClass, entityInfo);
			final Table table = entityInfo.getTable();
			if (table != null) {
				String schema = table.getSchema() != null ? table.getSchema() : "";
				// The key is schema, underscore, table name, and a null schema becomes empty, so
				// table users with no schema is stored as _users. If two entities produce the same
				// key, the one iterated later replaces the earlier.
				entityTableMap.put(schema + "_" + table.getName(), entityInfo);
			}
		}
		this.entityInfos = Collections.unmodifiableMap(entityInfoMap);
		this.entityTables = Collections.unmodifiableMap(entityTableMap);
		// Preparation runs as four separate passes, so each step finishes for every entity before
		// the next step starts for any of them. Merging them into one loop would change that
		// order.
		for (EntityInfo entityInfo : this.entityInfos.values()) {
			entityInfo.prepareConverters();
		}
		for (EntityInfo entityInfo : this.entityInfos.values()) {
			entityInfo.prepareAttributeOverrides();
		}
		for (EntityInfo entityInfo : this.entityInfos.values()) {
			entityInfo.prepareJoinColumns();
		}
		for (EntityInfo entityInfo : this.entityInfos.values()) {
			entityInfo.prepareDefinition();
		}

		prepareForeignKeys();
	}
	
	private void prepareForeignKeys() {
		// Concatenating with an empty string turns a missing setting into the text null. So only
		// an explicit none, in any case and ignoring surrounding spaces, skips foreign-key
		// preparation.
		final String hbm2ddlAuto = ("" + integrator.getSettings().get("hibernate.hbm2ddl.auto")).trim().toLowerCase();
		if ("none".equals(hbm2ddlAuto)) {
			return;
		}
		// Only an explicit FALSE disables this, and a null flag counts as enabled.
		if (Boolean.FALSE.equals(foreignKeyParam.getEnableExecution())) {
			return;
		}
		// Likewise a null async flag means asynchronous, so the work is handed to TaskRun.run
		// unless FALSE is set.
		boolean asyncExcecution = !Boolean.FALSE.equals(foreignKeyParam.getAsyncExecution());
		if (asyncExcecution) {
			TaskRun.run(() -> {
				for (EntityInfo entityInfo : entityInfos.values()) {
					entityInfo.prepareForeignKeys();
				}
			});
		} else {
			for (EntityInfo entityInfo : this.entityInfos.values()) {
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
	 * Key set of the read-only map, so callers cannot add or remove classes through it.
	 */
	public Set<Class<?>> getEntityClasses() {
		return this.entityInfos.keySet();
	}

	public BinarySerializer getBinarySerializer() {
		return binarySerializer;
	}
	
	public EntityInfo getEntityInfo(Class<?> entityClass) {
		return entityInfos.get(entityClass);
	}
	
	/**
	 * Builds the same key as the constructor, so a null schema matches entities whose table had no
	 * schema.
	 */
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		tableSchema = tableSchema != null ? tableSchema : "";
		return  entityTables.get(tableSchema + "_" + tableName);
	}

	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass, Collection<String> fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		// Fails through ErrorHelper.throwNull when the class has no EntityInfo under this manager;
		// returns this so calls can be chained.
		ErrorHelper.throwNull(entityInfo, () -> StringHelper.format("EntityInfo not found for class: {}", entityClass));
		EntityHelper.loadLazy(object, entityInfo, fields);
		return this;
	}
	
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass) {
		return loadLazy(object, entityClass, (Collection<String>) null);
	}

	/**
	 * Accepts any object and does nothing unless it is an EntityAudit; nullEntityAudit is the
	 * typed form and only skips null.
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
	 * Opens a new session and transaction on every call. Commit, and rollback on failure, happen
	 * only when autoCommit is true. The session is closed in every case before any exception is
	 * rethrown through ErrorHelper.exception, and PostListener.apply runs only when no exception
	 * remains.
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
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
		} catch (Exception e) {
			if (autoCommit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			exception = e;
			Throwable cause = e.getCause();
			// A delete whose target row is already gone shows up as an OptimisticLockException
			// cause with the quoted row-count message. When the session is in the delete stage,
			// this is treated as success and the call returns null instead of throwing.
			if (ObjectHelper.isInstance(OptimisticLockException.class, cause)) {
				if (InternalClass.Stage.isDelete(session)) {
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
			throw ErrorHelper.exception(exception);
		}
		InternalClass.PostListener.apply(session, factory);
		return result;
	}
	
	/**
	 * Defaults autoCommit to false, so this method issues neither commit nor rollback.
	 */
	public <T> T transaction(SessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	/**
	 * Same flow as the Session overload, using a stateless session from the same factory,
	 * including the already-deleted-row case.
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
			if (ObjectHelper.isInstance(OptimisticLockException.class, cause)) {
				if (InternalClass.Stage.isDelete(session)) {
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
			throw ErrorHelper.exception(exception);
		}
		InternalClass.PostListener.apply(session, factory);
		return result;
	}
	
	public <T> T transaction(StatelessSessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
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
