/*
 * Writes audit records for entities into one audit table per audit identifier, and reads them back
 * as pages or raw bytes. The setters supply the transaction manager, the task handler and the
 * properties, and afterPropertiesSet builds the settings objects from them. The callable from
 * onConfigureBean runs reconfigure when auditing is enabled. That fills trxManagerAccessibles with
 * one TrxManagerAccessible per audit identifier, each holding its single TableAccessible under the
 * Void.class key. save, getList and getBytes first check the configured flag, then look up that
 * map by the audit identifier of the current context or of a session factory.
 */
package net.alsazo.springboot.audit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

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
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;

@Slf4j
public class DatabaseSingleAuditHandler implements AuditHandler, InitializingBean, BeanConfigure<AuditHandler>, InitMapper {
	
	/**
	 * Keyed by audit identifier, in the order getTrxManagerInfos returns the managers;
	 * onInitMapper hands this same map to Mapper.
	 */
	private final Map<String, TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();
	
	/**
	 * isBeanConfigured reports this flag, which turns true at the end of the configure callable
	 * even when auditing is disabled and reconfigure was skipped.
	 */
	private boolean 	configured 				= false;
	private AEnable 	tenable;
	private ATable 		ttable;
	private AGenerate 	tgenerate;
	private ALength 	tlength;
	private AColumn 	tcolumn;
	
	private EntityTrxManager 	entityTrxManager;
	private TaskHandler 		taskHandler;
	private DatabaseAuditProperties properties;
	
	/**
	 * Boxed: only Boolean.TRUE makes save0 drop entities whose EntityInfo reports audit as
	 * disabled, while null and false behave alike.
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
		// Both collaborators must be set before the settings objects are built; the properties may
		// be null and fall back to a new default instance.
		Assert.notNull(entityTrxManager, "entityTrxManager is required");
		Assert.notNull(taskHandler, "taskHandler is required");
		
		properties = ObjectHelper.useOrDefault(properties, DatabaseAuditProperties::new);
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
			// tenable is still null only if afterPropertiesSet has not run yet, so it is run here
			// before the enable check.
			if (tenable == null) {
				self.afterPropertiesSet();
			}
			if (tenable != null && tenable.isAudit()) {
				reconfigure();
			}
			// Set whether or not auditing is on, so the public methods pass their configuration
			// check either way.
			configured = true;
			return self;
		};
	}
	
	/**
	 * For each transaction manager with a non-empty audit identifier, builds an audit integrator
	 * and its single table, then optionally creates the tables in parallel.
	 */
	private void reconfigure() throws Exception { 
		
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			String auditIdentifier = EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			// An empty identifier means this manager is not audited, so it gets no entry in the
			// map.
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.getOrDefault(auditIdentifier, null);
			// Two managers sharing one audit identifier fail configuration instead of one entry
			// silently replacing the other.
			Assert.isNull(trxManagerAccessible, "Duplicate trxManagerAccessible for audit id: " + auditIdentifier);
			
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			EntityIntegrator auditIntegrator;
			if (auditSessionFactory != null) {
				// Schema auto-generation is switched off in the separate audit session factory's
				// properties before the integrator is built from them.
				auditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
				auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
			} else {
				// Without a separate audit session factory, the audit integrator reuses the
				// manager's own settings and annotated classes.
				auditIntegrator = EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses());
			}
			
			trxManagerAccessible = new TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<>());
			
			TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(
				auditIntegrator,
				auditIdentifier,
				ttable,
				tcolumn,
				tlength,
				trxManagerInfo.getBinarySerializer()
			);
			
			tableAccessible.setAuditIntegrator(auditIntegrator);
			
			// The single audit table is stored under the Void.class key
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		
		if (tgenerate.isTable()) {
			// Each table creation is one task on an executor sized by the generate settings, so
			// tables for different identifiers can be created concurrently.
			TaskListExecutor executor = TaskListExecutor.of(tgenerate.getThreads());
			for (Map.Entry<String, TrxManagerAccessible> entry : trxManagerAccessibles.entrySet()) {
				for (Map.Entry<Class<?>, TableAccessible> table : entry.getValue().getTableAccessibles().entrySet()) {
					executor.add(() -> {
						EntityHelper.createTable(entry.getValue().getAuditIntegrator(), table.getValue().getTable(), false);
						return null;
					});
				}
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// Failed creations are only logged as warnings, so configuration still completes when
			// a table cannot be created.
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> o != null)) {
				log.warn("DatabaseSingleAuditHandler-CreateAuditTable: {}", error.getMessage());
			}					
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	/**
	 * Nothing is written when auditing is off, the object is null, or the context marks the audit
	 * as skipped.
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
			// A blank id in the context falls back to EntityIntegrator's default audit identifier;
			// if that is also empty, the record is dropped.
			String auditId = ObjectHelper.useOrDefault(auditInfo.getId(), "");
			if (auditId.isEmpty()) {
				auditId = EntityIntegrator.getAuditIdentifier();
				if (auditId.isEmpty()) {
					return; 
				}
			}
			// Context and identifier are resolved on the calling thread, while the write itself is
			// handed to the task handler.
			save0(auditId, auditInfo, action, object);
		}
	}
	
	private void save0(String auditId, AuditInfo auditInfo, String action, Object object) {
		// Runs inside the task handler, so an unknown identifier only logs a warning and never
		// reaches the caller.
		taskHandler.execute(() -> {
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
			if (trxManagerAccessible == null) {
				log.warn("TrxManagerAccessible not found, for audit id: {}", auditId);
				return;
			} else {
				// The audit-enabled check applies only to EntityBase instances; other objects skip
				// it.
				if (ObjectHelper.isInstance(EntityBase.class, object)) {
					if (Boolean.TRUE.equals(rejectNonAuditEntity)) {
						EntityInfo entityInfo = trxManagerAccessible.getTrxManagerInfo().getEntityInfo(object.getClass());
						// Only an explicit FALSE drops the record, so a null result still gets
						// written.
						if (Boolean.FALSE.equals(entityInfo.isAuditEnabled())) {
							return;
						}
					}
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
		Assert.notNull(auditRequest, "Audit request required");
		
		String manager = auditRequest.getManager();
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		// An unknown or null manager name falls back to the default transaction manager.
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// Unlike getBytes, an empty audit identifier here raises an exception instead of returning
		// null.
		Assert.hasLength(auditId,  "Audit ID is not found");
		
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		Assert.notNull(trxManagerAccessible,  "TrxManagerAccessible is not found, for auditId: " + auditId);
		
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.list(tableAccessible, auditRequest);
	}
	
	@Nullable
	public byte[] getBytes(String manager, String id) {
		BeanConfigure.checkBeanConfigure(this);
		
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId =
			EntityIntegrator.getAuditIdentifier(sessionFactory);
		// A manager without an audit identifier yields null rather than an error.
		if (auditId.isEmpty()) {
			return null;
		}
		
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		Assert.notNull(trxManagerAccessible,  "trxManagerAccessible is not found, for auditId: " + auditId);
		
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.bytes(tableAccessible, id);
	}

	@Override
	public Map<String, AuditAccessible> getAccessibles() {
		// Built from the map filled by reconfigure; unlike the other read methods, this one does
		// not check the configured flag.
		return AuditHelper.getAccessibles(trxManagerAccessibles);
	}
	
}
