/*
 * Records audit entries for entities that are stored through several transaction managers, each
 * keyed by an audit identifier read from its session factory. Setup runs in order: the setters
 * inject collaborators, afterPropertiesSet checks them and builds option holders from the
 * properties, and onConfigureBean builds one map per manager from entity class to an audit table
 * copied from that entity's table, plus a shared master table under Void.class. It can then create
 * those tables in parallel. save hands each write to the task handler, which finds the manager by
 * audit id and the table by the object's class. getList and getBytes find a manager by name and
 * read through the same map.
 */
package net.alsazo.springboot.audit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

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
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.hibernate.SessionFactory;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

@Slf4j
public class DatabaseMultiAuditHandler implements 
	AuditHandler, 
	InitializingBean,
	InitMapper,
	BeanConfigure {

	/**
	 * Keyed by audit identifier in insertion order and filled only by reconfigure. save0, getList,
	 * getBytes and getAccessibles read it, and onInitMapper passes it to Mapper.initialize.
	 */
	private final Map<String, InternalClass.TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();
		
	/**
	 * Set only at the end of onConfigureBean and reported by isBeanConfigured, which the
	 * checkBeanConfigure calls in save, getList and getBytes consult.
	 */
	private boolean configured = false;
	/**
	 * These option holders stay null until afterPropertiesSet runs, and onConfigureBean treats a
	 * null tenable as the sign that it has not run yet.
	 */
	private InternalClass.AEnable tenable;
	private InternalClass.ATable ttable;
	private InternalClass.AGenerate tgenerate; 
	private InternalClass.ALength tlength;
	private InternalClass.AColumn tcolumn;
	
	private EntityTrxManager entityTrxManager;
	private TaskHandler taskHandler;
	private DatabaseAuditProperties properties;
	/**
	 * A Boolean, so null acts like false: only Boolean.TRUE drops entities that have no table of
	 * their own.
	 */
	private Boolean rejectNonAuditEntity;
	
	public DatabaseMultiAuditHandler setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	public DatabaseMultiAuditHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	} 
	
	public DatabaseMultiAuditHandler setProperties(DatabaseAuditProperties properties) {
		this.properties = properties;
		return this;
	}
	
	public DatabaseMultiAuditHandler setRejectNonAuditEntity(Boolean rejectNonAuditEntity) {
		this.rejectNonAuditEntity = rejectNonAuditEntity;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(entityTrxManager, () -> "entityTrxManager required");
		ErrorHelper.throwNull(taskHandler, () -> "taskHandler required");
		// The two collaborators above are mandatory, but properties may be omitted and then
		// default to a new DatabaseAuditProperties.
		this.properties = ObjectHelper.useOrDefault(properties, DatabaseAuditProperties::new);
		this.tenable 	= new InternalClass.AEnable(properties);
		this.ttable 	= new InternalClass.ATable(properties);
		this.tgenerate 	= new InternalClass.AGenerate(properties); 
		this.tlength	= new InternalClass.ALength(properties);
		this.tcolumn	= new InternalClass.AColumn(properties);	
	}

	@Override
	public void onInitMapper() throws Exception {
		InternalClass.Mapper.initialize(trxManagerAccessibles);
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// Runs afterPropertiesSet here when the container has not, so the option holders exist
		// before reconfigure reads them.
		if (tenable == null) {
			afterPropertiesSet();
		}
		if ((tenable != null) && (tenable.isAudit())) {
			reconfigure();
		}
		// Marked configured even when auditing is off; save then stops at its isAudit check.
		this.configured = true;
	}
	
	private void reconfigure() throws Exception {		
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			String auditIdentifier = EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			// A manager without an audit identifier gets no entry, so getList throws for it and
			// getBytes returns an empty array.
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			InternalClass.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditIdentifier);
			// Two managers reporting the same audit id would overwrite each other's entry, so
			// startup fails instead.
			ErrorHelper.throwIf(null != trxManagerAccessible, () -> StringHelper.format("Duplicate trxManagerAccessible for audit id: {}", auditIdentifier));
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			// A separate audit session factory gets hbm2ddl.auto set to "none" before its
			// integrator is built, so table creation is left to the step below. Without one, the
			// audit integrator reuses the manager's own settings and annotated classes.
			EntityIntegrator auditIntegrator = ObjectHelper.callOrElse(
				(auditSessionFactory != null), 
				() -> {
					auditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
					return EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
				}, 
				() -> EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses())
			);
			trxManagerAccessible = new InternalClass.TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<>());			
			// Per-entity table
			Database database = trxIntegrator.getMetadata().getDatabase();
			Namespace namespace = database.getDefaultNamespace();
			// Only tables of the default namespace are scanned. A table with no matching entity,
			// or one with audit disabled, is skipped by reconfigure0.
			for (Table table : namespace.getTables()) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(table.getSchema(), table.getName());
				reconfigure0(trxManagerAccessible, entityInfo);
			}
			// Master table
			InternalClass.TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(
				auditIntegrator, 
				auditIdentifier,
				ttable, 
				tcolumn, 
				tlength, 
				trxManagerInfo.getBinarySerializer()
			);
			// Stored under Void.class, which serves as the key for the shared master table that
			// takes objects whose class has no table of its own.
			tableAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}					
		// Create table
		ObjectHelper.runIf(tgenerate.isTable(), () -> {
			// One task per audit table, run on tgenerate.getThreads() threads.
			TaskListExecutor executor = TaskListExecutor.of(tgenerate.getThreads());
			for (Map.Entry<String, InternalClass.TrxManagerAccessible> manager : trxManagerAccessibles.entrySet()) {
				for (Map.Entry<Class<?>, InternalClass.TableAccessible> tableEntry : manager.getValue().getTableAccessibles().entrySet()) {
					executor.add(() -> {
						EntityHelper.createTable(manager.getValue().getAuditIntegrator(), tableEntry.getValue().getTable(), false);
						return null;
					});
				}
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// Null entries are filtered out; each real error is only logged as a warning, so a
			// failed create does not stop startup.
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), item -> (item != null))) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("DatabaseMultiAuditHandler-CreateTable: {}", error.getMessage())));
			}
		});
	}

	private void reconfigure0(TrxManagerAccessible trxManagerAccessible, EntityInfo entityInfo) throws Exception {		
		boolean isAuditEnabled = (entityInfo != null) && entityInfo.isAuditEnabled();
		if (isAuditEnabled) {		
			EntityIntegrator auditIntegrator = trxManagerAccessible.getAuditIntegrator();
			Table table = entityInfo.getTable();
			Table newTable = AuditHelper.copyTable(auditIntegrator, table, ttable, tenable);						
			for (Column column : table.getColumns()) {
				Column newColumn = column.clone();
				// Precision and scale are clamped to the configured maxima; for example, precision
				// 38 with a maximum of 20 becomes 20. A null value is left as it is.
				ObjectHelper.runIf(((newColumn.getPrecision() != null) && (newColumn.getPrecision() > tgenerate.getMaxPrecision())), () -> {
					newColumn.setPrecision(tgenerate.getMaxPrecision());
				});
				ObjectHelper.runIf(((newColumn.getScale() != null) && (newColumn.getScale() > tgenerate.getMaxScale())), () -> {
					newColumn.setScale(tgenerate.getMaxScale());
				});
				// Copied columns drop the unique and not-null constraints so that repeated audit
				// rows for one entity are not rejected.
				newColumn.setUnique(false);
				newColumn.setNullable(true);
				newTable.addColumn(newColumn);				
			}
			ObjectHelper.runIf(tenable.isIndex(), () -> {
				for (Index index : table.getIndexes().values()) {
					Index newIndex = new Index();
					// Index names take the table prefix and suffix. Indexed columns are cloned as
					// non-unique, and createIdIndex then adds the id index.
					newIndex.setName(ttable.getPrefix() + index.getName() + ttable.getSuffix());
					newIndex.setTable(newTable);
					List<Column> columns = DepreHelper.getIndexColumns(index);
					for (Column indexColumn : columns) {
						Column newIndexColumn = indexColumn.clone();
						newIndexColumn.setUnique(false);
						newIndex.addColumn(newIndexColumn);
					}
					newTable.addIndex(newIndex);
				}
				MultiTableHelper.createIdIndex(entityInfo, newTable);
			});			
			InternalClass.TableAccessible tableAccessible = MultiTableHelper.createTableAccessible(auditIntegrator, entityInfo, newTable, tcolumn, tlength);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			// Keyed by the entity class. save0 looks this up with object.getClass(), so an
			// instance of a subclass does not match its parent's entry.
			trxManagerAccessible.getTableAccessibles().put(entityInfo.getEntityClass(), tableAccessible);
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}

	/**
	 * Returns silently when auditing is off, the object is null, the context asks to skip, or no
	 * audit id can be found.
	 */
	public void save(String action, Object object) {
		BeanConfigure.checkBeanConfigure(this);
		if (!tenable.isAudit()) {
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
		// An id carried in the AuditInfo context wins; otherwise the current identifier from
		// EntityIntegrator is used.
		String auditId = ObjectHelper.useOrDefault(auditInfo.getId(), "");
		if (auditId.isEmpty()) {
			auditId = EntityIntegrator.getAuditIdentifier();
			if (auditId.isEmpty()) {
				return;
			}
		}
		save0(auditId, auditInfo, action, object);
	}
	
	private void save0(String auditId, AuditInfo auditInfo, String action, Object object) {
		// The lookups happen inside the task, so an unknown audit id is only logged and does not
		// surface to the caller of save.
		taskHandler.execute(() -> {
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
			if (trxManagerAccessible == null) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("TrxManagerAccessible not found, for audit id: {}", auditId)));
				return;
			}
			InternalClass.TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(object.getClass());
			if (tableAccessible == null) {
				// An EntityBase with no table of its own is dropped only when rejectNonAuditEntity
				// is TRUE. Every other object goes to the master table.
				if (ObjectHelper.isInstance(EntityBase.class, object) && Boolean.TRUE.equals(rejectNonAuditEntity)) {
					return;
				} else {
					tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
				}
			}
			// A table with entity info is written by MultiTableHelper; a null entity info is
			// handled as the master table by SingleTableHelper.
			EntityInfo entityInfo = tableAccessible.getEntityInfo();
			if (entityInfo != null) {
				try {
					MultiTableHelper.save(tableAccessible, auditInfo, action, object);
				} catch (Exception e) {
					// Failures from the per-entity save are wrapped by ErrorHelper.exception and
					// rethrown from inside the task.
					throw ErrorHelper.exception(e);
				}
			} else {
				SingleTableHelper.save(tableAccessible, auditInfo, action, object);
			}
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
		// An unknown or null manager name falls back to the default transaction manager.
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		ErrorHelper.throwBlank(auditId, () -> "Audit ID not found");
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, () -> StringHelper.format("TrxManagerAccessible not found, auditId: {}", auditId));
		// Falls back to the master table when the requested class has no audit table of its own.
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(auditRequest.getClassOfEntity());
		tableAccessible = ObjectHelper.useOrDefault(tableAccessible, () -> trxManagerAccessible.getTableAccessibles().get(Void.class));
		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		if (entityInfo != null) {
			return MultiTableHelper.list(tableAccessible, auditRequest);
		} else {
			return SingleTableHelper.list(tableAccessible, auditRequest);
		}
	}

	/**
	 * Always reads the master table. Unlike getList, a manager without an audit id yields an empty
	 * array rather than an error.
	 */
	public byte[] getBytes(String manager, String id) {
		BeanConfigure.checkBeanConfigure(this);
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		if (auditId.isEmpty()) {
			return ObjectHelper.emptyBinary();
		} 
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, () -> StringHelper.format("trxManagerAccessible not found, auditId: {}", auditId));
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.bytes(tableAccessible, id);
	}
	
	@Override
	public Map<String, AuditAccessible> getAccessibles() {
		// Built from the same map reconfigure fills, so it stays empty if auditing is disabled.
		return AuditHelper.getAccessibles(trxManagerAccessibles);
	}

}
