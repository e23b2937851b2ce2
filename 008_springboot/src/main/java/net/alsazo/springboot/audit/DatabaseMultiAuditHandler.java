/*
 * Records audit entries for objects handled by several transaction managers, each tied to its own
 * audit store by an audit identifier. afterPropertiesSet checks the required collaborators and
 * builds the settings objects. The configure callback then runs reconfigure, which maps each
 * audited manager to per-entity audit tables plus one shared fallback table, and can create those
 * tables in parallel. save, getList and getBytes require configuration to be finished. Each looks
 * up a manager entry by audit identifier and then a table by class, falling back to the shared
 * table. The trxManagerAccessibles map is filled during configuration and only read afterwards,
 * including from tasks run by taskHandler.
 */
package net.alsazo.springboot.audit;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.tool.schema.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class DatabaseMultiAuditHandler implements AuditHandler, InitializingBean, InitMapper, BeanConfigure<AuditHandler> {

	private static final Logger log = LoggerFactory.getLogger(DatabaseMultiAuditHandler.class);
	
	/**
	 * Keyed by audit identifier, with one entry per audited manager. Insertion order follows
	 * getTrxManagerInfos, which fixes the order in which tables are queued for creation. The same
	 * map is handed to Mapper.initialize.
	 */
	private final Map<String, TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();
	
	/**
	 * Set true only at the end of the configure callback. checkBeanConfigure in the public methods
	 * depends on it.
	 */
	private boolean configured = false;
	
	/**
	 * These five stay null until afterPropertiesSet derives them from properties. The configure
	 * callback uses a null tenable as its sign that this has not happened yet.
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
	 * Null acts like false, because save0 tests only for Boolean.TRUE.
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
		ErrorHelper.throwNull(entityTrxManager, "entityTrxManager required");
		ErrorHelper.throwNull(taskHandler, "taskHandler required");
		// Missing properties default to a fresh DatabaseAuditProperties, so the settings objects
		// below are never built from null.
		this.properties = ObjectHelper.useOrDefault(properties, DatabaseAuditProperties::new);
		this.tenable = new AEnable(properties);
		this.ttable = new ATable(properties);
		this.tgenerate = new AGenerate(properties);
		this.tlength = new ALength(properties);
		this.tcolumn = new AColumn(properties);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		Mapper.initialize(trxManagerAccessibles);
	}
	
	@Override
	public Callable<AuditHandler> onConfigureBean(ApplicationContext applicationContext) {
		final DatabaseMultiAuditHandler self = this;
		return () -> {
			// Covers a handler that never received afterPropertiesSet from the container.
			if (tenable == null) {
				self.afterPropertiesSet();
			}
			// With auditing off, no tables are mapped and the map stays empty, but configured
			// still becomes true.
			if (tenable != null && tenable.isAudit()) {
				reconfigure();
			}
			configured = true;
			return self;
		};
	}
	
	private void reconfigure() throws Exception {
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			final EntityIntegrator trxIntegrator		= trxManagerInfo.getIntegrator();
			final String auditIdentifier 				= EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			// A manager without an audit identifier gets no entry, so saves routed to it are
			// dropped with a warning in save0.
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditIdentifier);
			// Only one entry can exist per identifier, so two managers sharing an audit identifier
			// stop configuration.
			ErrorHelper.throwIf(null != trxManagerAccessible, "Duplicate trxManagerAccessible for audit id: {}", auditIdentifier);
			final SessionFactory auditSessionFactory	= EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			// If a separate audit SessionFactory exists, its schema action is set to none before
			// its properties go to EntityIntegrator.of. Table creation is left to the explicit
			// step below. Otherwise the manager's own settings are reused.
			final EntityIntegrator auditIntegrator		= ObjectHelper.callOrElse(auditSessionFactory != null, () -> {
				auditSessionFactory.getProperties().put(AvailableSettings.HBM2DDL_AUTO, Action.NONE.getExternalHbm2ddlName());
				return EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
			}, () -> EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses()));
			trxManagerAccessible = new TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<>());
			// Only tables in the default namespace are examined. Tables without a matching
			// EntityInfo are passed on as null and skipped in reconfigure0.
			final Database database = trxIntegrator.getMetadata().getDatabase();
			Namespace namespace = database.getDefaultNamespace();
			for (Table table : namespace.getTables()) {
				final EntityInfo entityInfo = trxManagerInfo.getEntityInfo(table.getSchema(), table.getName());
				reconfigure0(trxManagerAccessible, entityInfo);
			}
			final TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(
				auditIntegrator,
				auditIdentifier,
				ttable,
				tcolumn,
				tlength,
				trxManagerInfo.getBinarySerializer()
			);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			// Void.class keys the shared single table used for objects without their own audit table
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		// Runs once, after every manager is mapped, using tgenerate.getThreads() workers. Each
		// table, including the shared Void.class one, becomes one task.
		ObjectHelper.runIf(tgenerate.isTable(), () -> {
			final TaskListExecutor executor = TaskListExecutor.of(tgenerate.getThreads());
			for (Entry<String, TrxManagerAccessible> manager : trxManagerAccessibles.entrySet()) {
				for (Entry<Class<?>, TableAccessible> tableEntry: manager.getValue().getTableAccessibles().entrySet()) {
					executor.add(() -> {
						EntityHelper.createTable(manager.getValue().getAuditIntegrator(), tableEntry.getValue().getTable(), false);
						return null;
					});
				}
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// A table that fails to be created is only logged as a warning; configuration still
			// completes. Null entries in the error list are filtered out first.
			for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> o != null)) {
				log.warn("DatabaseMultiAuditHandler-CreateTable: {}", error.getMessage());
			}
		});
	}
	
	private void reconfigure0(TrxManagerAccessible trxManagerAccessible, EntityInfo entityInfo) throws Exception {
		// A null entityInfo means the table has no mapped entity, and nothing is added for it.
		final boolean isAuditEnabled = entityInfo != null && entityInfo.isAuditEnabled();
		if (isAuditEnabled) {
			final EntityIntegrator auditIntegrator 	= trxManagerAccessible.getAuditIntegrator();
			final Table table 						= entityInfo.getTable();
			final Table newTable 					= AuditHelper.copyTable(auditIntegrator, table, ttable, tenable);
			for (Column column : table.getColumns()) {
				// Edits go to a clone, leaving the entity's own mapping untouched. Precision and
				// scale are capped: a column of precision 38 with a max precision of 20 becomes
				// 20.
				final Column newColumn = column.clone();
				ObjectHelper.runIf(newColumn.getPrecision() != null && newColumn.getPrecision() > tgenerate.getMaxPrecision(), () -> newColumn.setPrecision(tgenerate.getMaxPrecision()));
				ObjectHelper.runIf(newColumn.getScale() != null && newColumn.getScale() > tgenerate.getMaxScale(), () -> newColumn.setScale(tgenerate.getMaxScale()));
				// Audit rows repeat the same entity's values, so unique constraints would reject
				// the second row for an entity. Columns are made nullable so partial rows are
				// accepted.
				newColumn.setUnique(false);
				newColumn.setNullable(true);
				newTable.addColumn(newColumn);
			}
			ObjectHelper.runIf(tenable.isIndex(), () -> {
				for (Index index : table.getIndexes().values()) {
					final Index newIndex = new Index();
					// The index name is wrapped like the table name: with prefix "aud_" and an
					// empty suffix, "idx_code" becomes "aud_idx_code".
					newIndex.setName(ttable.getPrefix() + index.getName() + ttable.getSuffix());
					newIndex.setTable(newTable);
					final List<Column> columns = DepreHelper.getIndexColumns(index);
					for (final Column indexColumn : columns) {
						final Column newIndexColumn = indexColumn.clone();
						newIndexColumn.setUnique(false);
						newIndex.addColumn(newIndexColumn);
					}
					newTable.addIndex(newIndex);
				}
				// The id index is added only when index copying is enabled.
				MultiTableHelper.createIdIndex(entityInfo, newTable);
			});
			TableAccessible tableAccessible = MultiTableHelper.createTableAccessible(auditIntegrator, entityInfo, newTable, tcolumn, tlength);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			// Keyed by the exact entity class; save0 looks it up with object.getClass(), so
			// subclass instances do not match this entry.
			trxManagerAccessible.getTableAccessibles().put(entityInfo.getEntityClass(), tableAccessible);
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	public void save(String action, Object object) {
		BeanConfigure.checkBeanConfigure(this);
		
		// Does nothing when auditing is off or the object is null.
		if (tenable.isAudit()) {
			if (object == null) {
				return;
			}
			AuditInfo auditInfo = AuditInfo.fromContext();
			if (Boolean.TRUE.equals(auditInfo.getSkip())) {
				log.debug("Skip audit {}", auditInfo);
				return;
			}
			// An identifier from the audit context takes precedence over the default from
			// EntityIntegrator. If both are empty, nothing is recorded.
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
	
	private void save0(final String auditId, final AuditInfo auditInfo, final String action, final Object object) {
		// AuditInfo is read in save before this hand-off, so the task uses the caller's context
		// values on whatever thread taskHandler runs it.
		taskHandler.execute(() -> {
			final TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
			if (trxManagerAccessible == null) {
				log.warn("TrxManagerAccessible not found, for audit id: {}", auditId);
				return;
			}
			TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(object.getClass());
			if (tableAccessible == null) {
				// An entity with no table of its own is dropped only when the reject flag is TRUE.
				// A non-entity object always goes to the shared table.
				if (ObjectHelper.isInstance(EntityBase.class, object) && Boolean.TRUE.equals(rejectNonAuditEntity)) {
					return;
				}
				tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
			}
			EntityInfo entityInfo = tableAccessible.getEntityInfo();
			// A present EntityInfo marks a per-entity table built by MultiTableHelper; the shared
			// table carries none. Checked exceptions from the multi-table save are rethrown
			// through ErrorHelper.exception.
			if (entityInfo != null) {
				try {
					MultiTableHelper.save(tableAccessible, auditInfo, action, object);
				} catch (Exception e) {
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
		
		ErrorHelper.throwNull(auditRequest, "auditRequest required");
		final String manager = auditRequest.getManager();
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		// An unknown or null manager name falls back to the default manager.
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		final SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		final String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// Unlike getBytes, a missing audit identifier is an error here.
		ErrorHelper.throwBlank(auditId, "Audit ID not found");
		TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, "TrxManagerAccessible not found, auditId: {}", auditId);
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(auditRequest.getClassOfEntity());
		// Uses the same shared-table fallback as save0, without the reject-flag check.
		tableAccessible = ObjectHelper.useOrDefault(tableAccessible, () -> trxManagerAccessible.getTableAccessibles().get(Void.class));
		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		if (entityInfo != null) {
			return MultiTableHelper.list(tableAccessible, auditRequest);
		} else {
			return SingleTableHelper.list(tableAccessible, auditRequest);
		}
	}
	
	@Nullable
	public byte[] getBytes(String manager, String id) {
		BeanConfigure.checkBeanConfigure(this);
		
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		trxManagerInfo = ObjectHelper.useOrDefault(trxManagerInfo, () -> entityTrxManager.getDefaultTrxManagerInfo());
		final SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		final String auditId = EntityIntegrator.getAuditIdentifier(sessionFactory);
		// Returns null rather than throwing when the manager has no audit identifier.
		if (auditId.isEmpty()) {
			return null;
		}
		final TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		ErrorHelper.throwNull(trxManagerAccessible, "trxManagerAccessible not found, auditId: {}", auditId);
		// Reads only the shared table, so only entries stored there can be returned by id.
		final TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		return SingleTableHelper.bytes(tableAccessible, id);
	}
	
	@Override
	public Map<String, AuditAccessible> getAccessibles() {
		return AuditHelper.getAccessibles(trxManagerAccessibles);
	}
	
	
}
