/*
 * Describes one named transaction manager and the entities its Hibernate setup maps, and runs
 * session or stateless-session work against it. The constructor discovers annotated classes
 * through EntityIntegrator and builds lookup maps by class and by schema plus table name. It then
 * runs the EntityInfo preparation phases in a fixed order, ending with foreign keys when they are
 * enabled. Each transaction call opens a fresh session, may commit or roll back, closes the
 * session, and applies post listeners only when the work succeeded. The lookup maps and class sets
 * cannot be modified after construction.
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
import org.hibernate.mapping.Table;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.Assert;

public class TrxManagerInfo {

	private final String 							name;
	private final EntityTrxManager 					entityTrxManager;
	private final PlatformTransactionManager 		transactionManager;
	private final EntityIntegrator 					integrator;
	private final Map<Class<?>, EntityInfo> 		entityInfos;
	private final Map<String, EntityInfo> 			entityTables;
	private final EntityForeignKeyParam 			foreignKeyParam;	
	private final Set<Class<?>>						apiExcludeEntityClasses;
	private final Set<Class<?>>						auditEntityClasses;
	private final BinarySerializer					binarySerializer;
	
	TrxManagerInfo(
		String name, 
		EntityTrxManager entityTrxManager, 
		PlatformTransactionManager transactionManager,
		EntityForeignKeyParam foreignKeyParam,
		Collection<Class<?>> apiExcludeEntityClasses,
		Collection<Class<?>> auditEntityClasses,
		BinarySerializer binarySerializer
	) {
		// A null collection becomes an empty set. Duplicates collapse while first-seen order is
		// kept, and the unmodifiable wrappers below block changes made through the getters.
		Set<Class<?>> apiExcludeEntityClassSet	= apiExcludeEntityClasses != null ? new LinkedHashSet<Class<?>>(apiExcludeEntityClasses) : new LinkedHashSet<Class<?>>();
		Set<Class<?>> auditEntityClassSet		= auditEntityClasses != null ? new LinkedHashSet<Class<?>>(auditEntityClasses) : new LinkedHashSet<Class<?>>();
		
		this.name 						= name;
		this.entityTrxManager 			= entityTrxManager;
		this.transactionManager 		= transactionManager;
		this.apiExcludeEntityClasses	= Collections.unmodifiableSet(apiExcludeEntityClassSet);
		this.auditEntityClasses			= Collections.unmodifiableSet(auditEntityClassSet);
		this.foreignKeyParam			= foreignKeyParam;
		this.binarySerializer			= binarySerializer;
		
		this.integrator = EntityIntegrator.of(transactionManager);
		
		Map<Class<?>, EntityInfo> entityInfosTmp = new HashMap<>();
		Map<String, EntityInfo> entityTablesTmp = new HashMap<>();
		
		// EntityInfo receives this object before entityInfos and entityTables are assigned, so an
		// EntityInfo constructor cannot look up other entities here. Cross-entity work belongs in
		// the prepare phases below.
		Collection<Class<?>> entityClasses = integrator.getAnnotatedClasses();
		for (Class<?> entityClass : entityClasses) {
			EntityInfo entityInfo = new EntityInfo(this, entityClass);
			entityInfosTmp.put(entityClass, entityInfo);
			Table table = entityInfo.getTable();
			if (table != null) {
				String schema = table.getSchema() != null ? table.getSchema() : "";
				// The key is schema, underscore, table name: schema app with table user gives
				// "app_user", and a null schema gives "_user". A later entity with the same key
				// replaces the earlier one.
				entityTablesTmp.put(schema + "_" + table.getName(), entityInfo);
			}
		}
		
		entityInfos		= Collections.unmodifiableMap(entityInfosTmp);
		entityTables 	= Collections.unmodifiableMap(entityTablesTmp);
		
		// Each phase finishes for all entities before the next starts. So when join columns are
		// prepared, every entity already has its converters and attribute overrides.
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
		// Concatenating with "" turns a missing setting into the text "null" rather than a null
		// reference, so trim and toLowerCase cannot fail. For example, " NONE " becomes "none".
		String hbm2ddlAuto = ("" + integrator.getSettings().get("hibernate.hbm2ddl.auto")).trim().toLowerCase();
		// Foreign keys are skipped when schema generation is "none" or execution is explicitly
		// FALSE; a null enableExecution does not skip them.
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
		
	/**
	 * Returns the key view of an unmodifiable map, so callers cannot add or remove classes through
	 * it.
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
	
	/**
	 * Builds the same key as the constructor, so a null schema matches tables that had none.
	 */
	public EntityInfo getEntityInfo(String tableSchema, String tableName) {
		tableSchema = tableSchema != null ? tableSchema : "";
		return entityTables.get(tableSchema + "_" + tableName);
	}
	
	public TrxManagerInfo loadLazy(Object object, Class<?> entityClass, Collection<String> fields) {
		EntityInfo entityInfo = getEntityInfo(entityClass);
        // Spring's Assert.notNull throws IllegalArgumentException when the class is not mapped by
        // this manager.
        Assert.notNull(entityInfo, "Entity info is not found for class: " + entityClass);
        EntityHelper.loadLazy(object, entityInfo, fields);
        return this;
    }
    
    public TrxManagerInfo loadLazy(Object object, Class<?> entityClass) {
    	return loadLazy(object, entityClass, null);
    }
    
    /**
     * Clears all four audit fields only when the object is an EntityAudit; any other object is
     * left unchanged. Returns this so calls can be chained.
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
     * Opens a new Session and transaction for this call; with autoCommit false, the transaction is
     * neither committed nor rolled back here before the session is closed. A failure whose direct
     * cause is an OptimisticLockException during a delete stage is treated as success and returns
     * null, but only when its message contains "actual row count: 0; expected: 1". That case means
     * the row to delete was already missing.
     */
    public <T> T transaction(boolean autoCommit, SessionCallable<T> callable) {
		SessionFactory factory	= integrator.getSessionFactory();
		Transaction trx 		= null;
		Session session 		= null;
		Exception exception		= null;
		T result				= null;
		try {
			session 	= factory.openSession();
        	trx			= session.beginTransaction();
            result		= callable.call(session);
            if (autoCommit) {
            	EntityHelper.commit(trx);
            }
        } catch (Exception e) {
        	// trx is null when openSession or beginTransaction failed, so rollback is tried only
        	// once a transaction exists.
        	if (autoCommit && trx != null) {
        		EntityHelper.rollback(trx);
        	}
        	exception = e;
        	// Only the immediate cause is examined; a lock exception wrapped one level deeper is
        	// rethrown.
        	Throwable cause = e.getCause();
        	if (ObjectHelper.isInstance(OptimisticLockException.class, cause) && InternalClass.Stage.isDelete(session)) {
        		String message = cause.getMessage();
        		if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
        			result		= null;
        			exception	= null;
        		}
        	}
        } finally {
        	// The session is closed on every path, before any rethrow and before post listeners
        	// run.
        	EntityHelper.close(session);        	
        }
        if (exception != null) {
        	throw ErrorHelper.exception(exception);
        }
        // Reached only when no exception remains, including the swallowed delete case; listeners
        // receive the already closed session.
        InternalClass.PostListener.apply(session, factory);
        return result;
    }
    
    public <T> T transaction(SessionCallable<T> callable) {
    	return transaction(false, callable);
    }
    
    /**
     * Stateless counterpart of the Session version, with the same commit, rollback, missing-delete
     * and closing rules.
     */
    public <T> T transaction(boolean autoCommit, StatelessSessionCallable<T> callable) {
		SessionFactory factory			= integrator.getSessionFactory();
		Transaction trx 				= null;
		StatelessSession statelessSession 	= null;
		Exception exception				= null;
		T result						= null;
		try {
			statelessSession 	= factory.openStatelessSession();
			trx					= statelessSession.beginTransaction();
            result				= callable.call(statelessSession);
            if (autoCommit) {
            	EntityHelper.commit(trx);
            }
        } catch (Exception e) {
        	if (autoCommit && trx != null) {
        		EntityHelper.rollback(trx);
        	}
        	exception = e;
        	Throwable cause = e.getCause();
        	if (ObjectHelper.isInstance(OptimisticLockException.class, cause) && InternalClass.Stage.isDelete(statelessSession)) {
        		String message = cause.getMessage();
        		if (message != null && message.indexOf("actual row count: 0; expected: 1") != -1) {
        			result		= null;
        			exception	= null;
        		}
        	}
        } finally {
        	EntityHelper.close(statelessSession);        	
        }
        if (exception != null) {
        	throw ErrorHelper.exception(exception);
        }
        InternalClass.PostListener.apply(statelessSession, factory);
        return result;
    }
    
    public <T> T transaction(StatelessSessionCallable<T> callable) {
    	return transaction(false, callable);
    }
    
   
    /**
     * Static form of nullAudit for callers that already hold an EntityAudit; a null argument does
     * nothing.
     */
    public static <T extends EntityAudit> void nullEntityAudit(T audit) {
    	if (audit != null) {
    		audit.setCreatedBy(null);
    		audit.setCreatedOn(null);
    		audit.setUpdatedBy(null);
    		audit.setUpdatedOn(null);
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
