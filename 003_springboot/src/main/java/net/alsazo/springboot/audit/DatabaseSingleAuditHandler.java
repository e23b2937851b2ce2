/*
 * Writes and reads audit records through a single shared table for each transaction manager that
 * reports an audit identifier. The setters inject the collaborators, afterPropertiesSet builds the
 * setting holders, and the Callable from onConfigureBean runs reconfigure to fill
 * trxManagerAccessibles, then sets configured. save, getList and getBytes call checkBeanConfigure
 * first, then resolve an audit identifier and always use the TableAccessible stored under
 * Void.class. save queues its write on the TaskHandler, while reads call SingleTableHelper
 * directly.
 */
package net.alsazo.springboot.audit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import net.alsazo.springboot.audit.AuditHelper.AEnable;
import net.alsazo.springboot.audit.AuditHelper.AGenerate;
import net.alsazo.springboot.audit.AuditHelper.ALength;
import net.alsazo.springboot.audit.AuditHelper.ATable;
import net.alsazo.springboot.audit.AuditHelper.Mapper;
import net.alsazo.springboot.audit.AuditHelper.TableAccessible;
import net.alsazo.springboot.audit.AuditHelper.TrxManagerAccessible;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DatabaseSingleAuditHandler implements AuditHandler, InitializingBean, BeanConfigure<AuditHandler>, InitMapper {

	private static final Logger log = LoggerFactory.getLogger(DatabaseSingleAuditHandler.class);
	
	// Audit identifier to accessor. Each value holds exactly one table, under Void.class. Only
	// reconfigure fills it, and save's queued task reads it.
	private final Map<String, TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();

	// Set by the configure Callable whether or not auditing is enabled, and returned by
	// isBeanConfigured.
	private boolean configured = false;
	// Null until afterPropertiesSet runs, which is how the configure Callable knows to call it.
	private AEnable tenable;
	private ATable ttable;
	private AGenerate tgenerate;
	private ALength tlength;
	private EntityTrxManager entityTrxManager;
	private TaskHandler taskHandler;
	private DatabaseAuditProperties properties;
	
	public DatabaseSingleAuditHandler setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}

	public DatabaseSingleAuditHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public DatabaseSingleAuditHandler setProperties(DatabaseAuditProperties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(entityTrxManager, "entityTrxManager is required");
		Assert.notNull(taskHandler, "taskHandler is required");
		if (properties == null) {
			properties = new DatabaseAuditProperties();
		}
		tenable = new AEnable(properties);
		ttable = new ATable(properties);
		tgenerate = new AGenerate(properties);
		tlength = new ALength(properties);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		Mapper.initialize(trxManagerAccessibles);
	}
	
	@Override
	public Callable<AuditHandler> onConfigureBean(final ApplicationContext applicationContext) {
		final DatabaseSingleAuditHandler self = this;
		return new Callable<AuditHandler>() {
			@Override
			public AuditHandler call() throws Exception {
				if (tenable == null) {
					self.afterPropertiesSet();
				}
				if (tenable != null) {
					if (tenable.isAudit()) {
						reconfigure();
					} 
				}
				configured = true;
				return self;
			}
		};
	}
	
	// For each manager with a non-empty identifier, builds a separate audit integrator and one
	// shared audit table. Managers with an empty identifier get no entry.
	private void reconfigure() throws Exception {
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			String auditIdentifier = EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.getOrDefault(auditIdentifier, null);
			// A second manager with the same identifier throws IllegalArgumentException before the
			// first entry is replaced.
			Assert.isNull(trxManagerAccessible, "Duplicate trxManagerAccessible for audit id: " + auditIdentifier);
			
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			EntityIntegrator auditIntegrator;
			if (auditSessionFactory != null) {
				// A present hbm2ddl.auto value is set to none before the audit integrator is built
				// from these properties. Table creation is left to the loop below.
				if (auditSessionFactory.getProperties().get("hibernate.hbm2ddl.auto") != null) {
					auditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
				}
				auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
			} else {
				// Without a dedicated audit session factory, the transaction integrator's own
				// settings are reused.
				auditIntegrator = EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses());
			}
			trxManagerAccessible = new TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<Class<?>, TableAccessible>());
			
			TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(auditIntegrator, auditIdentifier, ttable, tlength);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		
		// Creation starts only after all managers are registered, so a duplicate identifier aborts
		// before any table is created.
		if (tgenerate.isTable()) { // Create tabel jika belum ada
			for (Entry<String, TrxManagerAccessible> entry : trxManagerAccessibles.entrySet()) {
				for (Entry<Class<?>, TableAccessible> table : entry.getValue().getTableAccessibles().entrySet()) {
					EntityHelper.createTable(entry.getValue().getAuditIntegrator(), table.getValue().getTable(), false);
				}
			}
		}
	}

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}

	// Returns early when auditing is off, the object is null, the context asks to skip, or no
	// identifier is found. auditInfo is read here, before execute, and the task uses that captured
	// value.
	public void save(final String action, final Object object) {
		BeanConfigure.checkBeanConfigure(this);
		if (tenable.isAudit()) {
			if (object == null) {
				return;
			}
			final AuditInfo auditInfo = AuditInfo.context();
			if (Boolean.TRUE.equals(auditInfo.getSkip())) {
				log.debug("Skip audit {}", auditInfo);
				return;
			}
			// A null or empty context id falls back to the no-argument
			// EntityIntegrator.getAuditIdentifier().
			String auditId = (auditInfo.getId() != null ? auditInfo.getId() : "");
			if (auditId.isEmpty()) {
				auditId = EntityIntegrator.getAuditIdentifier();
				if (auditId.isEmpty()) {
					return;
				}
			}
			final String fAuditId = auditId;
			taskHandler.execute(() -> {
				// The lookup happens inside the task, so an unknown identifier is only logged as a
				// warning, not thrown to the caller.
				TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(fAuditId);
				if (trxManagerAccessible == null) {
					log.warn("TrxManagerAccessible is not found, for audit id: {}", fAuditId);
					return;
				}
				TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
				SingleTableHelper.save(tableAccessible, auditInfo, action, object);
			});
		}
	}

	@Override
	public AuditRequest getRequest(byte[] data) {
		return AuditHelper.getAuditRequest(data);
	}
	
	@Override
	public Page getList(AuditRequest auditRequest) {
		BeanConfigure.checkBeanConfigure(this);
		Assert.notNull(auditRequest, "Audit request required");
		String manager = auditRequest.getManager();
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		if (trxManagerInfo == null) {
			trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		}
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		Assert.hasLength(auditId, "Audit ID is not found");
		
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		Assert.notNull(trxManagerAccessible, "TrxManagerAccessible is not found, for auditId: " + auditId);
		
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.list(tableAccessible, auditRequest);
	}
	
	// An empty audit identifier returns null instead of throwing, while a missing accessible still
	// fails the Assert.
	public byte[] getBytes(final String manager, final String id) {
		BeanConfigure.checkBeanConfigure(this);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		if (trxManagerInfo == null) {
			trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		}
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		if (auditId.isEmpty()) {
			return null;
		}
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		Assert.notNull(trxManagerAccessible, "trxManagerAccessible is not found, for auditId: " + auditId);
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.bytes(tableAccessible, id);
	}
	
	@Override
	public Map<String, AuditAccessible> getAccessibles() {
		return AuditHelper.getAccessibles(trxManagerAccessibles);
	}
	
}
