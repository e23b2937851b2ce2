/*
 * Builds a TrxManagerInfo record for each PlatformTransactionManager bean in the Spring context
 * and indexes each record both by bean name and by manager object. afterPropertiesSet fills
 * defaults for the foreign-key and listener parameters. It also groups API-exclude and audit
 * entity classes by transaction manager name, using "" for parameters that name none.
 * onConfigureBean then picks up listener beans and hands the "" groups to the default manager's
 * name. It builds every record through a Callable run by a TaskListExecutor, wiring listeners and
 * an audit session factory into each manager's factories. onInitMapper prepares the mapper for the
 * entity classes of the records built so far, and the getters first pass through
 * BeanConfigure.checkBeanConfigure.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EntityManagerFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.hibernate.SessionFactory;
import org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl;
import org.hibernate.engine.spi.SessionEventListenerManager;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.transaction.spi.TransactionImplementor;
import org.hibernate.grammars.hql.HqlParser;
import org.hibernate.query.spi.QueryImplementor;
import org.hibernate.query.sql.spi.NativeQueryImplementor;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.data.repository.support.DomainClassConverter;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Lifecycle bean: properties are set through the fluent setters, defaults are applied in
 * afterPropertiesSet, and the per-manager records are built in onConfigureBean.
 */
@Slf4j
public class EntityTrxManagerImpl implements EntityTrxManager, InitializingBean, InitMapper, BeanConfigure {
	
	/**
	 * Becomes true only after onConfigureBean finishes without a task error; isBeanConfigured
	 * reports it to the configuration check used by the getters.
	 */
	private boolean configured						= false;
	private ApplicationContext applicationContext;
	/**
	 * Keyed by the context bean name; it holds the same TrxManagerInfo objects as
	 * trxManagerInfoManagers, and both maps are written together under the lock on this instance.
	 */
	private Map<String, TrxManagerInfo> trxManagerInfoNames		= new HashMap<>();
	private Map<PlatformTransactionManager, TrxManagerInfo> trxManagerInfoManagers	= new HashMap<>();
	/**
	 * Stays null when the context has no unique or primary transaction manager, because the lookup
	 * by a null key finds nothing.
	 */
	private TrxManagerInfo defaultTrxManagerInfo;
	
	/**
	 * Keys are transaction manager names, and "" gathers the parameters without a name until
	 * onConfigureBean merges that group into the default manager's entry.
	 */
	private Map<String, Set<Class<?>>> apiExcludeEntities;
	private Map<String, Set<Class<?>>> auditEntities;
	
	private EntityForeignKeyParam foreignKeyParam;
	private EntityListenerParam entityListenerParam;
	private Collection<EntityApiExcludeParam> apiExcludeParams;
	private Collection<EntityAuditParam> auditParams;
	private BinarySerializer binarySerializer;
	
	/* ---------------------------------------------------------------------------------------------------------------------------------
	 * Public Setter Methods
	 * ---------------------------------------------------------------------------------------------------------------------------------
	 */
	
	/**
	 * Foreign key parameter definition
	 * 
	 * @param foreignKeyParam Foreign key parameter
	 * @return {@link EntityTrxManagerImpl}
	 */
	public EntityTrxManagerImpl setForeignKeyParam(EntityForeignKeyParam foreignKeyParam) {
		this.foreignKeyParam	= foreignKeyParam;
		return this;
	}
	
	/**
	 * Entity listener parameter definition
	 * 
	 * @param entityListenerParam Entity listener parameter
	 * @return {@link EntityTrxManagerImpl}
	 */
	public EntityTrxManagerImpl setEntityListenerParam(EntityListenerParam entityListenerParam) {
		this.entityListenerParam = entityListenerParam;
		return this;
	}
	
	/**
	 * Api excluded parameter definition
	 * 
	 * @param apiExcludeParams The parameters
	 * @return {@link EntityTrxManagerImpl}
	 */
	public EntityTrxManagerImpl setApiExcludeParams(EntityApiExcludeParam... apiExcludeParams) {
		// A null varargs array keeps whatever collection was set before; otherwise the stored list
		// is the fixed-size view that Arrays.asList returns over the given array.
		if (apiExcludeParams != null) {
			this.apiExcludeParams = Arrays.asList(apiExcludeParams);
		}
		return this;
	}
	
	/**
	 * Entity audit parameter definition
	 * 
	 * @param auditParams The parameters
	 * @return {@link EntityTrxManagerImpl}
	 */
	public EntityTrxManagerImpl setAuditParams(EntityAuditParam... auditParams) {
		// Same handling as setApiExcludeParams: null is ignored, and a non-null array replaces the
		// previous parameters.
		if (auditParams != null) {
			this.auditParams = Arrays.asList(auditParams);
		}
		return this;
	}
	
	/**
	 * Binary serializer
	 * 
	 * @param binarySerializer {@link BinarySerializer}
	 * @return {@link EntityTrxManagerImpl}
	 */
	public EntityTrxManagerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	/**
	 * Runs before onConfigureBean, which reads entityListenerParam and the grouped entity maps, so
	 * those fields must be non-null by then.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Foreign Key Param
		foreignKeyParam 		= ObjectHelper.useOrDefault(foreignKeyParam, EntityForeignKeyParam::new);
		// Unset flags get defaults: execution off, drop before create on, update action off;
		// values that were set explicitly are kept.
		foreignKeyParam.setEnableExecution(ObjectHelper.useOrDefault(foreignKeyParam.getEnableExecution(), Boolean.FALSE));
		foreignKeyParam.setDropBeforeCreate(ObjectHelper.useOrDefault(foreignKeyParam.getDropBeforeCreate(), Boolean.TRUE));
		foreignKeyParam.setOnUpdateAction(ObjectHelper.useOrDefault(foreignKeyParam.getOnUpdateAction(), Boolean.FALSE));
		
		// Entity Listener Param
		entityListenerParam		= ObjectHelper.useOrDefault(entityListenerParam, EntityListenerParam::new);
		// A null autoDetect becomes TRUE, and null listener collections become empty sets so that
		// later reads never see null.
		entityListenerParam.setAutoDetect(ObjectHelper.useOrDefault(entityListenerParam.getAutoDetect(), Boolean.TRUE));
		entityListenerParam.setPostListeners((Collection<EntityPostListener>)ObjectHelper.useOrDefault(entityListenerParam.getPostListeners(), HashSet::new));
		entityListenerParam.setPreListeners((Collection<EntityPreListener>)ObjectHelper.useOrDefault(entityListenerParam.getPreListeners(), HashSet::new));
		
		// API Exclude
		apiExcludeEntities = new HashMap<>();
		apiExcludeParams	= (Collection<EntityApiExcludeParam>)ObjectHelper.useOrDefault(apiExcludeParams, HashSet::new);
		for (EntityApiExcludeParam apiExcludeParam : apiExcludeParams) {
			// Example: two parameters with a null name holding {A} and {B} both land under "" and
			// merge into {A, B}.
			String trxManagerName = ObjectHelper.useOrDefault(apiExcludeParam.getTrxManagerName(), "");
			// The fresh set from getOrDefault is stored by the put below, so the first parameter
			// for a name creates the entry and later ones add to it.
			Set<Class<?>> entities = apiExcludeEntities.getOrDefault(trxManagerName, new HashSet<>());
			if (apiExcludeParam.getEntityClasses() != null) {
				// A parameter with null entity classes still creates an empty entry for its
				// manager name.
				entities.addAll(apiExcludeParam.getEntityClasses());
			}
			apiExcludeEntities.put(trxManagerName, entities);
		}
		
		// Audit Entities
		auditEntities = new HashMap<>();
		auditParams = (Collection<EntityAuditParam>)ObjectHelper.useOrDefault(auditParams, HashSet::new);
		for (EntityAuditParam auditParam : auditParams) {
			// Same grouping as the API-exclude loop, keyed by manager name with "" for parameters
			// that have no name.
			String trxManagerName = ObjectHelper.useOrDefault(auditParam.getTrxManagerName(), "");
			Set<Class<?>> entities = auditEntities.getOrDefault(trxManagerName, new HashSet<>());
			if (auditParam.getEntityClasses() != null) {
				entities.addAll(auditParam.getEntityClasses());
			}
			auditEntities.put(trxManagerName, entities);
		}
	}
	
	/* ---------------------------------------------------------------------------------------------------------------------------------
	 * Implementation for InitMapper
	 * ---------------------------------------------------------------------------------------------------------------------------------
	 */
	
	@Override
	public void onInitMapper() throws Exception {
		// Reference the classes so they are loaded before mapping
		EntityNative.class.getName();
		EntityNative.ColumnConverter.class.getName();
		EntityNative.LazyLoad.class.getName();
		EntityNative.Parameter.class.getName();
		EntityNative.Select.class.getName();
		EntityNative0.class.getName();
		EntityNative0.FreshEntity.class.getName();
		EntityNative1.class.getName();
		EntityReplica.class.getName();
		EntityReplica.Creation.class.getName();
		NativeSelectValue.Nsv.class.getName();
		
		DomainClassConverter.class.getName();
		HqlParser.class.getName();		
		JdbcCoordinatorImpl.class.getName();
		SessionEventListenerManager.class.getName();		
		QueryImplementor.class.getName();
		NativeQueryImplementor.class.getName();
		TransactionImplementor.class.getName();
		
		// Each parameter type is loaded into the shared EntityInfo0 mapper from a fresh default
		// instance.
		DataMapper mapper = EntityInfo0.mapper;
		InitMapper.loadObject(mapper, new EntityApiExcludeParam());
		InitMapper.loadObject(mapper, new EntityAuditParam());
		InitMapper.loadObject(mapper, new EntityForeignKeyParam());
		
		// Covers only the records built by onConfigureBean; if that has not run yet, the map is
		// empty and no entity is prepared.
		for (TrxManagerInfo trxManagerInfo : trxManagerInfoManagers.values()) {
			for (Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
				EntityInfo0.prepareMapper(trxManagerInfo.getEntityInfo(entityClass));
			}
		}
	}
	
	/* ---------------------------------------------------------------------------------------------------------------------------------
	 * Implementation for BeanConfigure
	 * ---------------------------------------------------------------------------------------------------------------------------------
	 */
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		this.applicationContext = applicationContext;
		// Both indexes are cleared so that a repeated configuration rebuilds them from the current
		// context rather than adding to stale entries.
		trxManagerInfoNames.clear();
		trxManagerInfoManagers.clear();
		
		// Only an explicit FALSE disables detection; detected listener beans replace any listeners
		// set through setEntityListenerParam.
		ObjectHelper.runIf(!Boolean.FALSE.equals(entityListenerParam.getAutoDetect()), () -> {
			// Pre Listeners
			Collection<EntityPreListener> preListeners = FrameworkHelper.getBeans(applicationContext, EntityPreListener.class, true);
			entityListenerParam.setPreListeners(preListeners);
			// Post Listeners
			Collection<EntityPostListener> postListeners = FrameworkHelper.getBeans(applicationContext, EntityPostListener.class, true);
			entityListenerParam.setPostListeners(postListeners);
		});
		
		// The default is the single (or primary) manager; several with none primary leave it null.
		PlatformTransactionManager defaultTransactionManager	= applicationContext.getBeanProvider(PlatformTransactionManager.class).getIfUnique();
		// With no transaction manager beans this block is skipped: defaultTrxManagerInfo keeps its
		// value and configured still becomes true.
		Map<String, PlatformTransactionManager> mapContextTrxManager = FrameworkHelper.getMapBean(applicationContext, PlatformTransactionManager.class);
		if (!mapContextTrxManager.isEmpty()) {
			TaskListExecutor executor = TaskListExecutor.of(mapContextTrxManager.size());
			for (Map.Entry<String, PlatformTransactionManager> entry : mapContextTrxManager.entrySet()) {
				String trxManagerName = entry.getKey();
				PlatformTransactionManager trxManagerObject = entry.getValue();
				// Only the default manager takes over the unnamed groups. Example: default "a"
				// with {Y} and "" with {X} gives "a" → {X, Y} and "" is removed. With no default,
				// the "" group reaches no record, because each record reads only its own name's
				// entry.
				ObjectHelper.runIf(trxManagerObject.equals(defaultTransactionManager), () -> {
					ObjectHelper.runIf(apiExcludeEntities.containsKey(""), () -> {
						Set<Class<?>> entities = apiExcludeEntities.getOrDefault(trxManagerName, new HashSet<>());
						entities.addAll(apiExcludeEntities.get(""));
						apiExcludeEntities.put(trxManagerName, entities);
						apiExcludeEntities.remove("");
					});
					ObjectHelper.runIf(auditEntities.containsKey(""), () -> {
						Set<Class<?>> entities = auditEntities.getOrDefault(trxManagerName, new HashSet<>());
						entities.addAll(auditEntities.get(""));
						auditEntities.put(trxManagerName, entities);
						auditEntities.remove("");
					});
				});
				// One task per manager; each task creates its own TrxManagerInfo and registers it
				// in both indexes.
				executor.add(configureTrxManagerInfo(entry));
			}
			// The tasks return null, so the EMPTY collector is passed and only the errors are
			// examined afterwards.
			executor.collectObject(TaskListObjectCollector.EMPTY);
			boolean isError = false;
			// Every non-null task error is logged before the single exception is thrown, so all
			// failures appear in the log and configured stays false.
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> o != null)) {
				log.error("EntityTrxManager-ConfigureTrxManagerInfo", error);
				isError = true;
			}
			if (isError) {
				throw new Exception("Failed to configure EntityTrxManager");
			}
			defaultTrxManagerInfo = trxManagerInfoManagers.get(defaultTransactionManager);
		}
		configured	= true;
	}
	
	/**
	 * Returns a deferred task so the executor decides when each manager is configured; captured
	 * fields are read when the task runs.
	 */
	private Callable<Void> configureTrxManagerInfo(Map.Entry<String, PlatformTransactionManager> entry) {
		// Captured so that the inner Callable can pass the outer instance to TrxManagerInfo and
		// lock on it.
		final EntityTrxManagerImpl	self = this;
		return new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				TrxManagerInfo trxManagerInfo = new TrxManagerInfo(
					entry.getKey(), 
					self, 
					entry.getValue(), 
					foreignKeyParam, 
					apiExcludeEntities.get(entry.getKey()),
					auditEntities.get(entry.getKey()),
					binarySerializer
				);				
				// Prefers the manager's EntityManagerFactory and falls back to its session
				// factory; for the fallback, listeners are registered only when it is a
				// SessionFactoryImplementor.
				EntityManagerFactory platformEmf = EntityIntegrator.entityManagerFactory(entry.getValue());
				if (platformEmf == null) {
					platformEmf = EntityIntegrator.sessionFactory(entry.getValue());
					if (ObjectHelper.isInstance(SessionFactoryImplementor.class, platformEmf)) {
						InternalHelper.registerListeners((SessionFactoryImplementor)platformEmf);
					}
				} else {
					InternalHelper.registerListeners(platformEmf);
				}
				// When neither factory is found, listener wiring is skipped here and applied only
				// to the integrator's session factory below.
				if (platformEmf != null) {
					EntityIntegrator.setEntityPreListeners(platformEmf, entityListenerParam.getPreListeners());
					EntityIntegrator.setEntityPostListeners(platformEmf, entityListenerParam.getPostListeners());
				}
				// The integrator's session factory is wired separately from platformEmf, so
				// listeners and the audit factory are attached to both objects.
				SessionFactory trxSessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
				SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxSessionFactory);
				String auditId = EntityIntegrator.getAuditIdentifier(trxSessionFactory);
				setAuditSessionFactory(platformEmf, auditSessionFactory, auditId, trxSessionFactory);
				
				EntityIntegrator.setEntityPreListeners(trxSessionFactory, entityListenerParam.getPreListeners());
				EntityIntegrator.setEntityPostListeners(trxSessionFactory, entityListenerParam.getPostListeners());
				InternalHelper.registerListeners(trxSessionFactory);
				
				// Both puts sit in one block on this instance, so the two HashMaps are updated
				// together even when several tasks finish.
				synchronized (self) {
					trxManagerInfoNames.put(entry.getKey(), trxManagerInfo);
					trxManagerInfoManagers.put(entry.getValue(), trxManagerInfo);
				}
				return null;
			}
		};
	}
	
	/**
	 * Acts only when no audit session factory is attached yet and both the audit id and the audit
	 * bean name are non-empty. In that case it looks up the SessionFactory bean by that name and
	 * records it against the transaction session factory and, when one exists, against
	 * platformEmf. Example: id "x" with an empty bean name changes nothing.
	 */
	private void setAuditSessionFactory(final EntityManagerFactory platformEmf, final SessionFactory auditSessionFactory, final String auditId, final SessionFactory trxSessionFactory) {
		SessionFactory sessionFactory = auditSessionFactory;
		if (sessionFactory == null) {
			if (auditId != null && !auditId.isEmpty()) {
				String auditBeanName = EntityIntegrator.getAuditBeanName(trxSessionFactory);
				if (auditBeanName != null && !auditBeanName.isEmpty()) {
					sessionFactory = FrameworkHelper.getBean(applicationContext, auditBeanName, SessionFactory.class);
					EntityIntegrator.setAuditSessionFactory(auditId, trxSessionFactory, sessionFactory);
					if (platformEmf != null) {
						EntityIntegrator.setAuditSessionFactory(auditId, platformEmf, sessionFactory);
					}
				}
			}
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	/* ---------------------------------------------------------------------------------------------------------------------------------
	 * Implementation for EntityTrxManager
	 * ---------------------------------------------------------------------------------------------------------------------------------
	 */

	@Override
	public TrxManagerInfo getTrxManagerInfo(String name) {
		BeanConfigure.checkBeanConfigure(this);
		return trxManagerInfoNames.get(name);
	}

	@Override
	public TrxManagerInfo getTrxManagerInfo(PlatformTransactionManager transactionManager) {
		BeanConfigure.checkBeanConfigure(this);
		// Lookup uses the manager object as key, so it needs the same instance found in the
		// context; an unknown manager yields null.
		return trxManagerInfoManagers.get(transactionManager);
	}

	@Override
	public TrxManagerInfo getDefaultTrxManagerInfo() {
		BeanConfigure.checkBeanConfigure(this);
		return defaultTrxManagerInfo;
	}
	
	@Override
	public Collection<TrxManagerInfo> getTrxManagerInfos() {
		BeanConfigure.checkBeanConfigure(this);
		// Returns the live values view of the manager index, so a later onConfigureBean changes
		// what a caller holding it sees.
		return trxManagerInfoManagers.values();
	}
	
}
