/*
 * Builds, on demand, a registry of every PlatformTransactionManager in the Spring context, keyed
 * both by bean name and by manager instance. onConfigureBean returns a Callable that, when run,
 * collects entity pre/post listeners, attaches them to each manager's EntityManagerFactory or
 * SessionFactory, wires an audit SessionFactory when one is named, and records a default manager.
 * The getters must be called only after that Callable has completed; each one first runs
 * BeanConfigure.checkBeanConfigure, and configured becomes true only as the Callable's last step.
 * Listener lists can be given through the fluent setters before configuration.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.EntityManagerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.init.InitMapper;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.grammars.hql.HqlParser;
import org.springframework.context.ApplicationContext;
import org.springframework.data.repository.support.DomainClassConverter;
import org.springframework.transaction.PlatformTransactionManager;

public class EntityTrxManagerImpl implements EntityTrxManager, InitMapper, BeanConfigure<EntityTrxManager> {

	private boolean configured = false;
	/**
	 * Both maps hold the same TrxManagerInfo objects, one looked up by bean name, the other by
	 * manager instance; they are cleared and refilled on every configuration run.
	 */
	private Map<String, TrxManagerInfo> trxManagerInfoNames = new HashMap<String, TrxManagerInfo>();
	private Map<PlatformTransactionManager, TrxManagerInfo> trxManagerInfoManagers = new HashMap<PlatformTransactionManager, TrxManagerInfo>();
	private TrxManagerInfo defaultTrxManagerInfo;
	
	/**
	 * Null means auto-detect; only Boolean.FALSE keeps the lists set through the setters below.
	 */
	private Boolean autoDetectEntityListeners;
	private List<EntityPreListener> entityPreListeners;
	private List<EntityPostListener> entityPostListeners;
	
	/**
	 * Setters return this for chaining; they take effect only when the configuration Callable runs
	 * afterwards.
	 */
	public EntityTrxManagerImpl setAutoDetectEntityListeners(Boolean autoDetectEntityListeners) {
		this.autoDetectEntityListeners = autoDetectEntityListeners;
		return this;
	}

	public EntityTrxManagerImpl setEntityPreListeners(List<EntityPreListener> entityPreListeners) {
		this.entityPreListeners = entityPreListeners;
		return this;
	}

	public EntityTrxManagerImpl setEntityPostListeners(List<EntityPostListener> entityPostListeners) {
		this.entityPostListeners = entityPostListeners;
		return this;
	}

	@Override
	public void onInitMapper() throws Exception {
		// Only references these classes by their literals and discards the names; no field of this
		// object changes.
		EntityNative0.class.getName();
		EntityNative0.FreshEntity.class.getName();
		EntityNative1.class.getName();
		EntityReplica.class.getName();
		EntityReplica.Creation.class.getName();
		NativeSelectValue.Nsv.class.getName();
		DomainClassConverter.class.getName();
		HqlParser.class.getName();
	}
	
	@Override
	public Callable<EntityTrxManager> onConfigureBean(final ApplicationContext applicationContext) {
		final EntityTrxManagerImpl self = this;
		return new Callable<EntityTrxManager>() {
			@Override
			public EntityTrxManager call() throws Exception {
				trxManagerInfoNames.clear();
				trxManagerInfoManagers.clear();
				
				// When detection runs, the context's listener beans replace any lists given
				// through the setters, in the order getBeansOfType returns them.
				if (!Boolean.FALSE.equals(autoDetectEntityListeners)) {
					Map<String, EntityPreListener> mapEntityPreListeners = applicationContext.getBeansOfType(EntityPreListener.class);
					if (mapEntityPreListeners != null) {
						entityPreListeners = new ArrayList<EntityPreListener>(mapEntityPreListeners.values());
					}
					Map<String, EntityPostListener> mapEntityPostListeners = applicationContext.getBeansOfType(EntityPostListener.class);
					if (mapEntityPostListeners != null) {
						entityPostListeners = new ArrayList<EntityPostListener>(mapEntityPostListeners.values());
					}
				}		
				// Read-only views are shared with every factory, so listeners cannot be added
				// through a factory; a null list stays null.
				List<EntityPreListener> entityPreListenersEi = entityPreListeners != null ? 
						  Collections.unmodifiableList(entityPreListeners) 
						: null;
		
				List<EntityPostListener> entityPostListenersEi = entityPostListeners != null ? 
						  Collections.unmodifiableList(entityPostListeners) 
						: null;		
				
				Map<String, PlatformTransactionManager> mapContextTrxManager = applicationContext.getBeansOfType(PlatformTransactionManager.class);
				for (Map.Entry<String, PlatformTransactionManager> entry : mapContextTrxManager.entrySet()) {
					TrxManagerInfo trxManagerInfo = new TrxManagerInfo(entry.getKey(), self, entry.getValue());
					
					// EntityManagerFactory
					EntityManagerFactory platformEmf = EntityIntegrator.entityManagerFactory(entry.getValue());
					if (platformEmf == null) {
						platformEmf = EntityIntegrator.sessionFactory(entry.getValue());
						if (platformEmf instanceof SessionFactoryImplementor) {
							InternalHelper.registerListeners((SessionFactoryImplementor)platformEmf);
						}
					} else {
						InternalHelper.registerListeners(platformEmf);
					}
					if (platformEmf != null) {
						EntityIntegrator.setEntityPreListeners(platformEmf, entityPreListenersEi);
						EntityIntegrator.setEntityPostListeners(platformEmf, entityPostListenersEi);
					}
					
					SessionFactory trxSessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
					SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxSessionFactory);
					String auditId = EntityIntegrator.getAuditIdentifier(trxSessionFactory);
					
					// An audit SessionFactory is looked up only if none is attached yet and both
					// the audit identifier and bean name are non-empty; the bean is then attached
					// to the transaction SessionFactory and, if present, the platform factory.
					if (auditSessionFactory == null && auditId != null && !auditId.isEmpty()) {
						String auditBeanName = EntityIntegrator.getAuditBeanName(trxSessionFactory);
						if (auditBeanName != null && !auditBeanName.isEmpty()) {
							auditSessionFactory = (SessionFactory) applicationContext.getBean(auditBeanName);
							EntityIntegrator.setAuditSessionFactory(auditId, trxSessionFactory, auditSessionFactory);
							if (platformEmf != null) {
								EntityIntegrator.setAuditSessionFactory(auditId, platformEmf, auditSessionFactory);
							}
						}
					}
					
					EntityIntegrator.setEntityPreListeners(trxSessionFactory, entityPreListenersEi);
					EntityIntegrator.setEntityPostListeners(trxSessionFactory, entityPostListenersEi);
					InternalHelper.registerListeners(trxSessionFactory);
					
					trxManagerInfoNames.put(entry.getKey(), trxManagerInfo);
					trxManagerInfoManagers.put(entry.getValue(), trxManagerInfo);
				}
				// Several transaction managers with none primary leave no default.
				PlatformTransactionManager defaultTransactionManager = applicationContext.getBeanProvider(PlatformTransactionManager.class).getIfUnique();
				defaultTrxManagerInfo = trxManagerInfoManagers.get(defaultTransactionManager);
				// Set last, so a failure anywhere above leaves the registry reported as
				// unconfigured.
				configured = true;
				return self;
			}
		}; 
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
		// Returns the map's live values view: one entry per transaction manager found in the last
		// configuration run.
		return trxManagerInfoManagers.values();
	}
	
}
