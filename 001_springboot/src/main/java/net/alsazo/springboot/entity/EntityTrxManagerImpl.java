/*
 * Keeps one TrxManagerInfo for each PlatformTransactionManager bean, indexed both by bean name and
 * by manager instance. afterPropertiesSet fills in default foreign-key and listener settings, then
 * groups the API-exclude and audit entity classes by manager name. onConfigureBean stores the
 * context and returns deferred work; when that work runs, it collects listeners, picks the unique
 * manager as the default and builds every TrxManagerInfo in parallel tasks. The Callable reads the
 * parameters and maps built by afterPropertiesSet, so that method must run first. The public
 * lookups go through BeanConfigure.checkBeanConfigure, and onInitMapper prepares mappers only for
 * entities of managers already registered.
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

@Slf4j
public class EntityTrxManagerImpl implements EntityTrxManager, InitializingBean, InitMapper, BeanConfigure<EntityTrxManager> {

	/**
	 * Set to true only at the end of a configuration run that had no task errors, and reported by
	 * isBeanConfigured.
	 */
	private boolean configured = false;
	private ApplicationContext applicationContext;
	
	/**
	 * Both maps point to the same TrxManagerInfo objects, one keyed by bean name and one by
	 * manager instance. Configuration tasks fill them inside synchronized(this), and each new
	 * configuration run clears them first.
	 */
	private Map<String, TrxManagerInfo> trxManagerInfoNames = new HashMap<>();
	private Map<PlatformTransactionManager, TrxManagerInfo> trxManagerInfoManagers = new HashMap<>();
	/**
	 * Info of the manager returned by getIfUnique; it is null when the context yields no such
	 * manager.
	 */
	private TrxManagerInfo defaultTrxManagerInfo;
	
	/**
	 * Entity classes keyed by manager bean name, where "" holds the entries from params that named
	 * no manager until they are moved onto the default manager.
	 */
	private Map<String, Set<Class<?>>> apiExcludeEntities;
	private Map<String, Set<Class<?>>> auditEntities;
	
	private EntityForeignKeyParam foreignKeyParam;
	private EntityListenerParam entityListenerParam;
	private Collection<EntityApiExcludeParam> apiExcludeParams;
	private Collection<EntityAuditParam> auditParams;
	private BinarySerializer binarySerializer;
	
	public EntityTrxManagerImpl setForeignKeyParam(EntityForeignKeyParam foreignKeyParam) {
		this.foreignKeyParam = foreignKeyParam;
		return this;
	}
	
	public EntityTrxManagerImpl setEntityListenerParam(EntityListenerParam entityListenerParam) {
		this.entityListenerParam = entityListenerParam;
		return this;
	}
	
	/**
	 * A null array leaves the earlier value in place, and a call with no arguments stores an empty
	 * list.
	 */
	public EntityTrxManagerImpl setApiExcludeParams(EntityApiExcludeParam... apiExcludeParams) {
		if (apiExcludeParams != null) {
			this.apiExcludeParams = Arrays.asList(apiExcludeParams);
		}
		return this;
	}

	public EntityTrxManagerImpl setAuditParams(EntityAuditParam... auditParams) {
		if (auditParams != null) {
			this.auditParams = Arrays.asList(auditParams);
		}
		return this;
	}
	
	public EntityTrxManagerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		foreignKeyParam = ObjectHelper.useOrDefault(this.foreignKeyParam, () -> new EntityForeignKeyParam());
		foreignKeyParam.setEnableExecution(ObjectHelper.useOrDefault(foreignKeyParam.getEnableExecution(), Boolean.FALSE));
		foreignKeyParam.setDropBeforeCreate(ObjectHelper.useOrDefault(foreignKeyParam.getDropBeforeCreate(), Boolean.TRUE));
		foreignKeyParam.setOnUpdateAction(ObjectHelper.useOrDefault(foreignKeyParam.getOnUpdateAction(), Boolean.FALSE));
		
		entityListenerParam = ObjectHelper.useOrDefault(this.entityListenerParam, () -> new EntityListenerParam());
		entityListenerParam.setAutoDetect(ObjectHelper.useOrDefault(entityListenerParam.getAutoDetect(), Boolean.TRUE));
		entityListenerParam.setPostListeners(ObjectHelper.useOrDefault(entityListenerParam.getPostListeners(), HashSet::new));
		entityListenerParam.setPreListeners(ObjectHelper.useOrDefault(entityListenerParam.getPreListeners(), HashSet::new));
		
		apiExcludeEntities = new HashMap<>();
		apiExcludeParams = ObjectHelper.useOrDefault(this.apiExcludeParams, HashSet::new);
		// Params sharing a manager name merge into one set. For example, two params with no name
		// and classes {A} and {B} give "" -> {A, B}. A param whose class list is null still
		// creates an empty entry for its name.
		for (EntityApiExcludeParam apiExcludeParam : apiExcludeParams) {
			String trxManagerName = ObjectHelper.useOrDefault(apiExcludeParam.getTrxManagerName(), "");
			Set<Class<?>> entities = apiExcludeEntities.getOrDefault(
				trxManagerName, 
				new HashSet<Class<?>>()
			);
			if (apiExcludeParam.getEntityClasses() != null) {
				entities.addAll(apiExcludeParam.getEntityClasses());
			}
			apiExcludeEntities.put(trxManagerName, entities);
		}
		
		auditEntities = new HashMap<>();
		auditParams = ObjectHelper.useOrDefault(this.auditParams, HashSet::new);
		for (EntityAuditParam auditParam : auditParams) {
			String trxManagerName = ObjectHelper.useOrDefault(auditParam.getTrxManagerName(), ""); 
			Set<Class<?>> entities = auditEntities.getOrDefault(
				trxManagerName, 
				new HashSet<Class<?>>()
			);
			if (auditParam.getEntityClasses() != null) {
				entities.addAll(auditParam.getEntityClasses());
			}
			auditEntities.put(trxManagerName, entities);
		}
		
	}

	@SuppressWarnings("unused")
	@Override
	public void onInitMapper() throws Exception {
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
		
		// Fresh instances of the parameter and property types are loaded into the shared mapper.
		// Before configuration has run, the manager map is empty and the entity loop does nothing.
		DataMapper mapper = EntityInfo0.mapper;
		InitMapper.loadObject(mapper, new DatabaseProperties());
		InitMapper.loadObject(mapper, new DatasourceProperties());
		InitMapper.loadObject(mapper, new EntityApiExcludeParam());
		InitMapper.loadObject(mapper, new EntityAuditParam());
		InitMapper.loadObject(mapper, new EntityForeignKeyParam());
		InitMapper.loadObject(mapper, new JpaProperties());
		for (TrxManagerInfo trxManagerInfo : trxManagerInfoManagers.values()) {
			for (Class<?> entityClass : trxManagerInfo.getEntityClasses()) {
				EntityInfo0.prepareMapper(trxManagerInfo.getEntityInfo(entityClass));
			}
		}
	}
	
	@Override
	public Callable<EntityTrxManager> onConfigureBean(ApplicationContext applicationContext) {
		final EntityTrxManagerImpl self = this;
		this.applicationContext = applicationContext;
		return () -> {
			trxManagerInfoNames.clear();
			trxManagerInfoManagers.clear();
			
			// listeners utk entity
			ObjectHelper.runIf(!Boolean.FALSE.equals(entityListenerParam.getAutoDetect()), () -> {
				Map<String, EntityPreListener> mapEntityPreListeners = applicationContext.getBeansOfType(EntityPreListener.class);
				entityListenerParam.setPreListeners(new HashSet<>(mapEntityPreListeners.values()));
				Map<String, EntityPostListener> mapEntityPostListeners = applicationContext.getBeansOfType(EntityPostListener.class);
				entityListenerParam.setPostListeners(new HashSet<>(mapEntityPostListeners.values()));
			});
			
			// default TransactionManager: the single (or primary) one, else none
			PlatformTransactionManager defaultTransactionManager = applicationContext.getBeanProvider(PlatformTransactionManager.class).getIfUnique();
			Map<String, PlatformTransactionManager> mapContextTrxManager = applicationContext.getBeansOfType(PlatformTransactionManager.class);
			// The executor is sized to one task per transaction manager bean.
			TaskListExecutor executor = TaskListExecutor.of(mapContextTrxManager.size());
			for (java.util.Map.Entry<String, PlatformTransactionManager> entry : mapContextTrxManager.entrySet()) {
				// jika defaultTransactionManager == transactionManager
				// Penyesuaian pada apiExcludeEntities & auditEntities
				final String trxManagerName = entry.getKey();
				final PlatformTransactionManager trxManagerObject = entry.getValue();
				// Only for the default manager, the classes under "" are merged into its own
				// name's set and the "" key is removed, so unnamed params apply to the default.
				// With no unique default, equals(null) is false for each manager and the ""
				// entries reach no manager. The merge for the default manager happens before its
				// own task is added.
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
				executor.add(configureTrxManagerInfo(entry));
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			boolean isError = false;
			// Null slots in the error list are skipped. Each real error is logged, then one
			// exception is thrown, so configured stays false and no default is set.
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> o != null)) {
				log.error("EntityTrxManager-ConfigureTrxManagerInfo", error);
				isError = true;
			}
			if (isError) {
				throw new Exception("Failed to configure EntityTrxManager");
			}
			// The default is looked up by instance, so a null default manager gives a null default
			// info.
			defaultTrxManagerInfo = trxManagerInfoManagers.get(defaultTransactionManager);
			configured = true;
			return self;
		};
	}
	
	/**
	 * Builds one manager's info with the exclude and audit sets for its bean name, each null when
	 * no param named it. It uses the manager's EntityManagerFactory, or falls back to its
	 * SessionFactory. In the fallback, listeners are registered only when that factory is a
	 * SessionFactoryImplementor. The listener sets are installed on both that factory and the
	 * info's own session factory.
	 */
	private Callable<Void> configureTrxManagerInfo(final java.util.Map.Entry<String, PlatformTransactionManager> entry) {
		final EntityTrxManagerImpl self = this;
		return () -> {
			TrxManagerInfo trxManagerInfo = new TrxManagerInfo(
				entry.getKey(), 
				self, 
				entry.getValue(), 
				foreignKeyParam, 
				apiExcludeEntities.get(entry.getKey()),
				auditEntities.get(entry.getKey()),
				binarySerializer
			);
			EntityManagerFactory platformEmf = EntityIntegrator.entityManagerFactory(entry.getValue());
			if (platformEmf == null) {
				platformEmf = EntityIntegrator.sessionFactory(entry.getValue());
				if (ObjectHelper.isInstance(SessionFactoryImplementor.class, platformEmf)) {
					InternalHelper.registerListeners((SessionFactoryImplementor) platformEmf);
				}
			} else {
				InternalHelper.registerListeners(platformEmf);
			}
			if (platformEmf != null) {
				// entity listeners
				EntityIntegrator.setEntityPreListeners(platformEmf, entityListenerParam.getPreListeners());
				EntityIntegrator.setEntityPostListeners(platformEmf, entityListenerParam.getPostListeners());
			}
			SessionFactory trxSessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxSessionFactory);
			String auditId = EntityIntegrator.getAuditIdentifier(trxSessionFactory);
			// The audit link is made after the platform factory is resolved, so it can be attached
			// to both factories.
			setAuditSessionFactory(platformEmf, auditSessionFactory, auditId, trxSessionFactory);
			// entity listeners
			EntityIntegrator.setEntityPreListeners(trxSessionFactory, entityListenerParam.getPreListeners());
			EntityIntegrator.setEntityPostListeners(trxSessionFactory, entityListenerParam.getPostListeners());
			InternalHelper.registerListeners(trxSessionFactory);
			// Tasks may run on several threads and both maps are plain HashMaps, so the two puts
			// are guarded together.
			synchronized (this) {
				trxManagerInfoNames.put(entry.getKey(), trxManagerInfo);
				trxManagerInfoManagers.put(entry.getValue(), trxManagerInfo);
			}
			return null;
		};
	}
	
	/**
	 * Acts only when no audit session factory is attached yet and an audit identifier exists. The
	 * factory is then fetched from the context by the bean name the integrator reports and
	 * attached to the transaction session factory, and to the platform factory when there is one.
	 * An empty or null bean name leaves everything unchanged, and getBean throws if no bean has
	 * that name.
	 */
	private void setAuditSessionFactory(
		EntityManagerFactory platformEmf,
		SessionFactory auditSessionFactory, String auditId, 
		SessionFactory trxSessionFactory
	) {
		// jika belum ada auditSessionFactory dan ada auditId
		if (auditSessionFactory == null && !(auditId == null || auditId.isEmpty())) {
			String auditBeanName = EntityIntegrator.getAuditBeanName(trxSessionFactory);
			if (!(auditBeanName == null || auditBeanName.isEmpty())) {
				auditSessionFactory = (SessionFactory) applicationContext.getBean(auditBeanName);
				EntityIntegrator.setAuditSessionFactory(auditId, trxSessionFactory, auditSessionFactory);
				if (platformEmf != null) {
					EntityIntegrator.setAuditSessionFactory(auditId, platformEmf, auditSessionFactory);
				}
			}
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public TrxManagerInfo getTrxManagerInfo(String name) {
		BeanConfigure.checkBeanConfigure(this);
		return trxManagerInfoNames.get(name);
	}
	
	@Override
	public TrxManagerInfo getTrxManagerInfo(PlatformTransactionManager transactionManager) {
		BeanConfigure.checkBeanConfigure(this);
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
		// HashMap.values returns a live view, so a later configuration run changes what callers
		// see.
		return trxManagerInfoManagers.values();
	}
	
}
