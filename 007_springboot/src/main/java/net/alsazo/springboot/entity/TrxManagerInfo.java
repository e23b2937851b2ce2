/*
 * Builds, for one transaction manager, a registry of entity metadata keyed both by entity class
 * and by schema-plus-table name, then runs transactional work in Hibernate sessions opened from
 * the integrator's session factory. The constructor creates an EntityInfo for every class the
 * integrator reports, freezes both maps, and only then prepares each entry. Both transaction
 * methods follow one pattern: open a session, begin a transaction, run the callback, commit or
 * roll back only when autoCommit is set, and on every path close the session and clear the
 * InternalHelper.Listener state.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.OptimisticLockException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.Assert;

public class TrxManagerInfo {
	
	private final String name;
	private final PlatformTransactionManager transactionManager;
	private final EntityIntegrator integrator;
	private final Map<Class<?>, EntityInfo> entityInfos;
	/**
	 * The key is the schema, an underscore, then the table name; for example, schema "hr" and
	 * table "staff" give "hr_staff".
	 */
	private final Map<String, EntityInfo> entityTables;
	
	public TrxManagerInfo(String name, PlatformTransactionManager transactionManager) throws Exception {
		this.name = name;
		this.transactionManager = transactionManager;
		this.integrator	= EntityIntegrator.of(transactionManager);
		
		Map<Class<?>, EntityInfo> entityInfosTmi = new HashMap<>();
		Map<String, EntityInfo> entityTablesTmi = new HashMap<>();
		Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			EntityInfo entityInfo = new EntityInfo(this, entityClass);
			entityInfosTmi.put(entityClass, entityInfo);
			entityTablesTmi.put(entityInfo.getTableSchema() + "_" + entityInfo.getTableName(), entityInfo);
		}
		this.entityInfos = Collections.unmodifiableMap(entityInfosTmi);
		this.entityTables = Collections.unmodifiableMap(entityTablesTmi);
		// Preparation waits until both unmodifiable maps are assigned, so each prepare call runs
		// with the registry fully populated.
		for (EntityInfo entityInfo : entityInfos.values()) {
			entityInfo.prepare();
		}
	}
	
	public String getName() {
		return name;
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
	
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		// A null schema is read as empty, so (null, "users") looks up "_users". An unknown table
		// returns null.
		tableSchema = tableSchema != null ? tableSchema : "";
		return entityTables.get(tableSchema + "_" + tableName);
	}
	
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass, Collection<String> fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
		// Spring's Assert throws IllegalArgumentException here when the class has no registered
		// entity info.
		Assert.notNull(entityInfo, "Entity info is not found for class: " + entityClass);
		EntityHelper.loadLazy(object, entityInfo, fields);
		return this;
	}
	
	public TrxManagerInfo loadLazy(Object object, Collection<String> fields) {
		// A null object is skipped quietly, and this instance is still returned for chaining.
		if (object != null) {
			loadLazy(object, object.getClass(), fields);
		}
		return this;
	}
	
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass) {
		return loadLazy(object, entityClass, null);
	}
	
	public TrxManagerInfo loadLazy(Object object) {
		if (object != null) {
			loadLazy(object, object.getClass(), null);	
		}
		return this;
	}
	
	public TrxManagerInfo nullAudit(Object object) {
		// Only EntityAudit objects are changed; anything else, including null, is left as it is.
		if (object instanceof EntityAudit) {
			((EntityAudit) object).setCreatedBy(null);
			((EntityAudit) object).setCreatedOn(null);
			((EntityAudit) object).setUpdatedBy(null);
			((EntityAudit) object).setUpdatedOn(null);
		}
		return this;
	}
	
	@SuppressWarnings("deprecation")
	public <T> T transaction(boolean autoCommit, SessionCallable<T> callable) {
		Transaction transaction = null;
		Session session = null;
		try {			
			session = integrator.getSessionFactory().openSession();
			transaction = session.beginTransaction();
			T result = callable.call(session);
			// Without autoCommit, this method neither commits nor rolls back.
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
			return result;
		} catch (Exception e) {
			// Rollback also requires autoCommit, and it is skipped when no transaction was begun.
			if (autoCommit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			Throwable cause = e.getCause();
			// A delete that matched no row yields null instead of an exception. This is the case
			// when the listener flags a delete and the optimistic lock message reports row count 0
			// where 1 was expected.
			if (cause instanceof OptimisticLockException && InternalHelper.Listener.isDelete()) {
				String message = cause.getMessage();
				if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
					return null; // NOSONAR
				}
			}
			throw BeanUtil.exception(e);
		} finally {
			// Runs on a normal return, on the null path and on a throw, so the session and
			// listener state never outlive the call.
			EntityHelper.close(session);
			InternalHelper.Listener.destroy();
		}
	}
	
	public <T> T transaction(SessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	/**
	 * Same flow as the Session variant, but it uses a stateless session from the same factory.
	 */
	public <T> T transaction(boolean autoCommit, StatelessSessionCallable<T> callable) {
		Transaction transaction = null;
		StatelessSession session = null;
		try {
			
			session = integrator.getSessionFactory().openStatelessSession();
			transaction = session.beginTransaction();
			T result = callable.call(session);
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
			return result;
		} catch (Exception e) {
			if (autoCommit && transaction != null) {
				EntityHelper.rollback(transaction);
			}
			Throwable cause = e.getCause();
			if (cause instanceof OptimisticLockException && InternalHelper.Listener.isDelete()) {
				String message = cause.getMessage();
				if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
					return null; // NOSONAR
				}
			}
			throw BeanUtil.exception(e);
		} finally {
			EntityHelper.close(session);
			InternalHelper.Listener.destroy();
		}
	}
	
}
