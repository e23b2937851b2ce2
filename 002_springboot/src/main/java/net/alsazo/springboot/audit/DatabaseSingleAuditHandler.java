/*
 * Records audit entries in one table per audit identifier and serves reads from it.
 * afterPropertiesSet checks the required collaborators and builds the settings objects from the
 * properties. onConfigureBean runs afterPropertiesSet first if needed and, when auditing is on,
 * registers one TrxManagerAccessible per audited transaction manager, each holding a single
 * TableAccessible. It can also create those tables in parallel. save queues writes on the task
 * handler, while getList and getBytes resolve a manager name to its audit id and read that table.
 * The trxManagerAccessibles map is shared by every path, and onInitMapper hands it to
 * InternalClass.Mapper.
 */
package net.alsazo.springboot.audit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * 
 * Database Audit Handler
 * Single Table version
 * 
 */
@Slf4j
public class DatabaseSingleAuditHandler implements AuditHandler, InitializingBean, InitMapper, BeanConfigure {

	/**
	 * Keyed by audit identifier and filled only by reconfigure. Insertion order follows
	 * getTrxManagerInfos, so table creation is queued in that order.
	 */
	private final Map<String, InternalClass.TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();
	
	/**
	 * Set to true at the end of onConfigureBean and exposed through isBeanConfigured. save,
	 * getList and getBytes pass this handler to checkBeanConfigure before doing anything else.
	 */
	private boolean configured = false;
	
	/**
	 * These settings objects stay null until afterPropertiesSet runs, and onConfigureBean treats a
	 * null tenable as the sign that it has not run yet.
	 */
	private InternalClass.AEnable		tenable;
	private InternalClass.ATable		ttable;
	private InternalClass.AGenerate	tgenerate;
	private InternalClass.ALength		tlength;
	private InternalClass.AColumn 	tcolumn;
	
	private EntityTrxManager 			entityTrxManager;
	private TaskHandler 				taskHandler;
	private DatabaseAuditProperties 	properties;
	/**
	 * Kept boxed: only an explicit TRUE turns on the check in save0, so null behaves like false.
	 */
	private Boolean 					rejectNonAuditEntity;
	
	/**
	 * Set Entity transaction manager
	 * @param entityTrxManager	Entity transaction manager
	 * @return {@link DatabaseSingleAuditHandler}
	 */
	public DatabaseSingleAuditHandler setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager; return this;
	}
	
	/**
	 * Set task handler
	 * @param taskHandler	Task handler
	 * @return {@link DatabaseSingleAuditHandler}
	 */
	public DatabaseSingleAuditHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler; return this;
	}
	
	/**
	 * Set Database audit properties
	 * @param properties	Database audit properties
	 * @return {@link DatabaseSingleAuditHandler}
	 */
	public DatabaseSingleAuditHandler setProperties(DatabaseAuditProperties properties) {
		this.properties = properties; return this;
	}
	
	/**
	 * Set whether to check if entity is non-audit
	 * @param rejectNonAuditEntity	Whether to check
	 * @return {@link DatabaseSingleAuditHandler}
	 */
	public DatabaseSingleAuditHandler setRejectNonAuditEntity(Boolean rejectNonAuditEntity) {
		this.rejectNonAuditEntity = rejectNonAuditEntity; return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(entityTrxManager, () -> "entityTrxManager required");
		ErrorHelper.throwNull(taskHandler, () -> "taskHandler required");

		// A null properties falls back to a fresh DatabaseAuditProperties, so each settings object
		// below always gets a source.
		this.properties 	= ObjectHelper.useOrDefault(this.properties, DatabaseAuditProperties::new);
		this.tenable		= new InternalClass.AEnable(properties);
		this.ttable			= new InternalClass.ATable(properties);
		this.tgenerate		= new InternalClass.AGenerate(properties);
		this.tlength		= new InternalClass.ALength(properties);
		this.tcolumn		= new InternalClass.AColumn(properties);

	}
	
	@Override
	public void onInitMapper() throws Exception {
		InternalClass.Mapper.initialize(trxManagerAccessibles);
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// Covers configuration happening before the container has called afterPropertiesSet.
		if (this.tenable == null) {
			afterPropertiesSet();
		}
		// With auditing off, nothing is registered and the map stays empty, yet configured is
		// still set; getList then fails its lookup and save returns early.
		if (this.tenable != null && this.tenable.isAudit()) {
			reconfigure();
		}
		this.configured = true;
	}
	
	/**
	 * Builds the accessibles for every transaction manager that has an audit identifier, then
	 * optionally creates their tables.
	 */
	private void reconfigure() {
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			String auditIdentifier = EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			// A session factory with an empty audit identifier is not audited and gets no entry.
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			InternalClass.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditIdentifier);
			// Two managers sharing one audit identifier abort configuration instead of one
			// silently replacing the other.
			ErrorHelper.throwIf(null != trxManagerAccessible, () -> StringHelper.format("Duplicate trxManagerAccessible, auditId: {}", auditIdentifier));
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			EntityIntegrator auditIntegrator;
			// With a dedicated audit session factory, schema auto-generation is switched to none
			// in that factory's own properties map before the integrator is built from it.
			// Otherwise the audit integrator reuses the manager's own settings. Both branches
			// reuse the manager's annotated classes.
			if (auditSessionFactory != null) {
				auditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
				auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
			} else {
				auditIntegrator = EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses());
			}
			trxManagerAccessible = new InternalClass.TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<>());
			InternalClass.TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(
				auditIntegrator, 
				auditIdentifier, 
				ttable, 
				tcolumn, 
				tlength, 
				trxManagerInfo.getBinarySerializer()
			);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			// Void.class is the single key this handler uses; every read and write below looks up
			// the table under it.
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		// One creation task is queued per table and run on tgenerate.getThreads() threads. A
		// failing table is only logged as a warning, so configuration still completes.
		if (tgenerate.isTable()) {
			TaskListExecutor executor = TaskListExecutor.of(tgenerate.getThreads());
			for (Entry<String, InternalClass.TrxManagerAccessible> entry : trxManagerAccessibles.entrySet()) {
				for (Entry<Class<?>, InternalClass.TableAccessible> table : entry.getValue().getTableAccessibles().entrySet()) {
					executor.add(() -> { 
						EntityHelper.createTable(entry.getValue().getAuditIntegrator(), table.getValue().getTable(), false); 
						return null;
					});
				}
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// Nulls are filtered out of the error list first, so only real failures are logged.
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> o != null)) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("DatabaseSingleAuditHandler-CreateAuditTable: {}", error.getMessage())));
			}
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return this.configured;
	}
	
	/**
	 * Returns without saving when auditing is off, the object is null, the context asks to skip,
	 * or no audit id can be found. For example, a context id of null becomes "", which falls back
	 * to EntityIntegrator.getAuditIdentifier(); if that is also "", nothing is saved.
	 */
	public void save(String action, Object object) {
		BeanConfigure.checkBeanConfigure(this);
		if (!this.tenable.isAudit()) {
			return;
		}
		if (object == null) {
			return;
		}
		AuditInfo auditInfo = AuditInfo.fromContext();
		if (Boolean.TRUE.equals(auditInfo.getSkip())) {
			log.debug("{}", StringHelper.lazy(() -> StringHelper.format("Skip audit {}", auditInfo)));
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
	
	/**
	 * The work runs inside taskHandler.execute, so the accessible lookup and the write happen in
	 * the task. A missing accessible is logged as a warning, not thrown to the caller of save.
	 */
	private void save0(final String auditId, final AuditInfo auditInfo, final String action, final Object object) {
		taskHandler.execute(() -> {
			InternalClass.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
			if (trxManagerAccessible == null) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("TrxManagerAccessible not found, for audit id: {}", auditId)));
				return;
			}
			// Only EntityBase instances are checked, and only when rejectNonAuditEntity is TRUE.
			// An entity is dropped only when its info reports FALSE; a null isAuditEnabled still
			// saves.
			if (ObjectHelper.isInstance(EntityBase.class, object) && Boolean.TRUE.equals(rejectNonAuditEntity)) {
				EntityInfo entityInfo = trxManagerAccessible.getTrxManagerInfo().getEntityInfo(object.getClass());
				if (Boolean.FALSE.equals(entityInfo.isAuditEnabled())) {
					return;
				}
			}
			InternalClass.TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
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
		ErrorHelper.throwNull(auditRequest, () -> "auditRequest required");
		String manager = auditRequest.getManager();
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		// A manager name with no match falls back to the default transaction manager.
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// Here a blank audit id is an error, whereas getBytes returns an empty array for an empty
		// one.
		ErrorHelper.throwBlank(auditId, () -> "Audit ID not found");
		InternalClass.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, () -> StringHelper.format("TrxManagerAccessible not found, auditId: {}", auditId));
		InternalClass.TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.list(tableAccessible, auditRequest);
	}
	
	public byte[] getBytes(String manager, String id) {
		BeanConfigure.checkBeanConfigure(this);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// A manager without auditing yields an empty byte array instead of an error.
		if (auditId.isEmpty()) {
			return ObjectHelper.emptyBinary();
		}
		InternalClass.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, () -> StringHelper.format("trxManagerAccessible not found, auditId: {}", auditId));
		InternalClass.TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.bytes(tableAccessible, id);
	}
	
	@Override
	public Map<String, AuditAccessible> getAccessibles() {
		// Built from the same map, so it is empty unless reconfigure ran with auditing enabled.
		return AuditHelper.getAccessibles(this.trxManagerAccessibles);
	}
	
}
