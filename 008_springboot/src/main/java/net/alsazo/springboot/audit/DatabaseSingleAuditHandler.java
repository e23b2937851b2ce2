/*
 * Records audited objects in a single audit table per audit identifier, and serves listing and
 * raw-byte lookups from that table. Once the required collaborators are set, afterPropertiesSet
 * builds the option holders from the properties. The callable from onConfigureBean then builds one
 * TrxManagerAccessible for each transaction manager that has an audit identifier, but only when
 * auditing is enabled, and may create the tables in parallel. save, getList and getBytes first
 * call checkBeanConfigure, then resolve an entry of the shared map and use the TableAccessible
 * stored under Void.class.
 */
package net.alsazo.springboot.audit;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.audit.InternalClass.AColumn;
import net.alsazo.springboot.audit.InternalClass.AEnable;
import net.alsazo.springboot.audit.InternalClass.AGenerate;
import net.alsazo.springboot.audit.InternalClass.ALength;
import net.alsazo.springboot.audit.InternalClass.ATable;
import net.alsazo.springboot.audit.InternalClass.Mapper;
import net.alsazo.springboot.audit.InternalClass.TableAccessible;
import net.alsazo.springboot.audit.InternalClass.TrxManagerAccessible;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class DatabaseSingleAuditHandler implements AuditHandler, InitializingBean, InitMapper, BeanConfigure<AuditHandler> {
	
	private static final Logger log = LoggerFactory.getLogger(DatabaseSingleAuditHandler.class);
	
	/**
	 * Keyed by audit identifier and filled only by reconfigure; the LinkedHashMap keeps the order
	 * of the transaction managers. The same map is handed to Mapper.initialize and
	 * AuditHelper.getAccessibles.
	 */
	private final Map<String, TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();
	
	/**
	 * Reported by isBeanConfigured; it becomes true only at the end of the onConfigureBean
	 * callable, even when auditing is disabled.
	 */
	private boolean configured = false;
	
	/**
	 * These holders stay null until afterPropertiesSet runs, which the onConfigureBean callable
	 * tests through tenable.
	 */
	private AEnable tenable;
	private ATable ttable;
	private AGenerate tgenerate;
	private ALength tlength;
	private AColumn tcolumn;
	
	private EntityTrxManager entityTrxManager;
	private TaskHandler taskHandler;
	
	private DatabaseAuditProperties properties;
	
	/**
	 * A Boolean, so null acts like false: only Boolean.TRUE turns on the entity check in save0.
	 */
	private Boolean rejectNonAuditEntity;
	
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
	
	public DatabaseSingleAuditHandler setRejectNonAuditEntity(Boolean rejectNonAuditEntity) {
		this.rejectNonAuditEntity = rejectNonAuditEntity;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(entityTrxManager, "entityTrxManager required");
		ErrorHelper.throwNull(taskHandler, "taskHandler required");
		// Missing properties fall back to a new DatabaseAuditProperties, so the five holders below
		// always get a non-null source.
		properties 	= ObjectHelper.useOrDefault(properties, DatabaseAuditProperties::new);
		tenable 	= new AEnable(properties);
		ttable 		= new ATable(properties);
		tgenerate 	= new AGenerate(properties);
		tlength 	= new ALength(properties);
		tcolumn 	= new AColumn(properties);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		Mapper.initialize(trxManagerAccessibles);
	}
	
	@Override
	public Callable<AuditHandler> onConfigureBean(ApplicationContext applicationContext) {
		final DatabaseSingleAuditHandler self = this;
		return () -> {
			// When afterPropertiesSet has not run yet, it runs here, and it throws if
			// entityTrxManager or taskHandler is missing.
			if (tenable == null) {
				self.afterPropertiesSet();
			}
			// With auditing off no accessibles are built, yet the bean is still marked configured;
			// save then returns early on tenable.isAudit().
			if (tenable != null && tenable.isAudit()) {
				reconfigure();
			}
			this.configured = true;
			return self;
		};
	}
	
	/**
	 * Builds the audit map from every TrxManagerInfo, skipping those whose SessionFactory has an
	 * empty audit identifier, and then optionally creates the audit tables.
	 */
	private void reconfigure() throws Exception {
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			String auditIdentifier = EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			// Audit ID tidak terdefinisi
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditIdentifier);
			// Two transaction managers sharing one audit identifier would overwrite each other's
			// entry, so the second one aborts configuration.
			ErrorHelper.throwIf(
				null != trxManagerAccessible, 
				"Duplicate trxManagerAccessible, auditId: {}", auditIdentifier
			);
			// Integrator untuk audit
			EntityIntegrator auditIntegrator = null;
			// Hibernate properties dari SessionFactory config audit
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			if (auditSessionFactory != null) {
				// Schema generation is switched off in the audit factory's properties before the
				// integrator is built from them; audit tables are created below only when
				// tgenerate.isTable().
				auditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
				auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
			} else {
				// Without a dedicated audit SessionFactory, the audit integrator is built from the
				// transaction integrator's own settings and annotated classes.
				auditIntegrator = EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses());
			}
			// TrxManagerAccessible
			trxManagerAccessible = new TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<>());
			// AuditTable
			TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(
				auditIntegrator, 
				auditIdentifier, 
				ttable, 
				tcolumn, 
				tlength, 
				trxManagerInfo.getBinarySerializer()
			);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			// Void.class is the key of the handler's one table; save0, getList and getBytes all
			// look up this same key.
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		if (tgenerate.isTable()) {
			// Each table creation is a separate task on an executor sized by getThreads; with one
			// table per identifier, two identifiers give two tasks.
			TaskListExecutor executor = TaskListExecutor.of(tgenerate.getThreads());
			for (Map.Entry<String, TrxManagerAccessible> entry : trxManagerAccessibles.entrySet()) {
				for (Map.Entry<Class<?>, TableAccessible> table : entry.getValue().getTableAccessibles().entrySet()) {
					executor.add(() -> {
						EntityHelper.createTable(
							entry.getValue().getAuditIntegrator(),
							table.getValue().getTable(),
							false
						);
						return null;
					});
				}
			}
			// The tasks return null, so the empty collector is passed; errors are then read from
			// getErrors, null entries are filtered out, and each is only logged, so a failed table
			// creation does not stop configuration.
			executor.collectObject(TaskListObjectCollector.EMPTY);
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> { return o != null; })) {
				log.warn("DatabaseSingleAuditHandler-CreateAuditTable: {}", error.getMessage());
			}
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	/**
	 * Returns without saving for a null object, a TRUE skip flag in the context AuditInfo, or when
	 * no identifier is found. For example, a null context id becomes "", which falls back to
	 * EntityIntegrator.getAuditIdentifier(); if that is also empty nothing is saved.
	 */
	public void save(String action, Object object) {
		BeanConfigure.checkBeanConfigure(this);
		if (tenable.isAudit()) {
			if (object == null) {
				return;
			}
			AuditInfo auditInfo = AuditInfo.fromContext();
			if (Boolean.TRUE.equals(auditInfo.getSkip())) {
				log.debug("Skip audit {}", auditInfo);
				return;
			}
			String auditId = ObjectHelper.useOrDefault(auditInfo.getId(), "");
			if (auditId.isEmpty()) {
				auditId = EntityIntegrator.getAuditIdentifier();
				if (auditId.isEmpty()) {
					return;
				}
			}
			save0(auditId, auditInfo, action, object);
		}
	}
	
	private void save0(String auditId, AuditInfo auditInfo, String action, Object object) {
		// The map lookup runs inside the task, so an unknown identifier only logs a warning
		// instead of failing the caller.
		taskHandler.execute(() -> {
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
			if (trxManagerAccessible == null) {
				log.warn("TrxManagerAccessible not found, for audit id: {}", auditId);
				return;
			}
			// Only EntityBase instances are checked, and only when rejectNonAuditEntity is TRUE;
			// an entity whose info reports audit as FALSE is dropped, while null still gets saved.
			if (ObjectHelper.isInstance(EntityBase.class, object) && Boolean.TRUE.equals(rejectNonAuditEntity)) {
				EntityInfo entityInfo = trxManagerAccessible.getTrxManagerInfo().getEntityInfo(object.getClass());
				if (Boolean.FALSE.equals(entityInfo.isAuditEnabled())) {
					return;
				}
			}
			TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
			SingleTableHelper.save(tableAccessible, auditInfo, action, object);
		});
	}

	@Override
	public AuditRequest getRequest(byte[] data) {
		return AuditHelper.getAuditRequest(data);
	}
	
	@Override
	public Page getList(AuditRequest auditRequest) {
		BeanConfigure.checkBeanConfigure(this);
		ErrorHelper.throwNull(auditRequest, "auditRequest required");
		String manager = auditRequest.getManager();
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		// When no TrxManagerInfo is found for the given name, the default transaction manager is
		// used.
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> { return entityTrxManager.getDefaultTrxManagerInfo(); });
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// A blank identifier throws here, whereas getBytes returns null for an empty one.
		ErrorHelper.throwBlank(auditId, "Audit ID not found");
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, "TrxManagerAccessible not found, auditId: {}", auditId);
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.list(tableAccessible, auditRequest);
	}
	
	@Nullable
	public byte[] getBytes(String manager, String id) {
		BeanConfigure.checkBeanConfigure(this);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> { return entityTrxManager.getDefaultTrxManagerInfo(); });
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// A manager without an audit identifier yields null, as the @Nullable return allows.
		if (auditId.isEmpty()) {
			return null;
		}
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, "trxManagerAccessible not found, auditId: {}", auditId);
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.bytes(tableAccessible, id);
	}
	
	@Override
	public Map<String, AuditAccessible> getAccessibles() {
		// Builds the view from the same map that reconfigure fills, so it is empty before
		// configuration or when auditing is off.
		return AuditHelper.getAccessibles(trxManagerAccessibles);
	}
	
}
