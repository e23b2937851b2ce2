/*
 * Writes and reads audit records for every transaction manager that reports an audit identifier,
 * keeping one audit table per entity marked with Audit and one shared table for all other objects.
 * The setters inject the collaborators, afterPropertiesSet builds the setting holders, and the
 * Callable from onConfigureBean runs reconfigure to fill trxManagerAccessibles, then sets
 * configured. save, getList and getBytes each call checkBeanConfigure first. They then turn an
 * audit identifier into a TrxManagerAccessible and pick either the table registered for the
 * object's class or the shared table under Void.class. save hands the write to the TaskHandler,
 * while getList and getBytes call the helpers directly.
 */
package net.alsazo.springboot.audit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.audit.AuditHelper.AColumn;
import net.alsazo.springboot.audit.AuditHelper.AEnable;
import net.alsazo.springboot.audit.AuditHelper.AGenerate;
import net.alsazo.springboot.audit.AuditHelper.ALength;
import net.alsazo.springboot.audit.AuditHelper.ATable;
import net.alsazo.springboot.audit.AuditHelper.Mapper;
import net.alsazo.springboot.audit.AuditHelper.TableAccessible;
import net.alsazo.springboot.audit.AuditHelper.TrxManagerAccessible;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.entity.EntityBase;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.SessionFactory;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class DatabaseMultiAuditHandler implements AuditHandler, InitializingBean, InitMapper, BeanConfigure<AuditHandler> {

	private static final Logger log = LoggerFactory.getLogger(DatabaseMultiAuditHandler.class);
	
	// Audit identifier to integrator and table accessors. Only reconfigure fills it, and save's
	// queued task reads it. The LinkedHashMap keeps manager order, so tables are created in that
	// order.
	private final Map<String, TrxManagerAccessible> trxManagerAccessibles = new LinkedHashMap<>();
	
	// Set by the configure Callable even when auditing is off. isBeanConfigured returns it to
	// checkBeanConfigure.
	private boolean configured = false;
	// Setting holders built from properties in afterPropertiesSet. A null tenable tells the
	// configure Callable that afterPropertiesSet has not run yet.
	private AEnable tenable;
	private ATable ttable;
	private AGenerate tgenerate;
	private ALength tlength;
	private AColumn tcolumn;
	
	private EntityTrxManager entityTrxManager;
	private TaskHandler taskHandler;
	private DatabaseAuditProperties properties;
	// Only Boolean.TRUE makes save drop EntityBase objects that have no table of their own. Null
	// and FALSE send them to the shared table.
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
		Assert.notNull(entityTrxManager, "entityTrxManager is required");
		Assert.notNull(taskHandler, "taskHandler is required");
		if (properties == null) {
			properties = new DatabaseAuditProperties();
		}

		tenable = new AEnable(properties);
		ttable = new ATable(properties);
		tgenerate = new AGenerate(properties);
		tlength = new ALength(properties);
		tcolumn = new AColumn(properties);
		
	}
	
	@Override
	public void onInitMapper() throws Exception {
		Mapper.initialize(trxManagerAccessibles);
	}

	@Override
	public Callable<AuditHandler> onConfigureBean(final ApplicationContext applicationContext) {
		final DatabaseMultiAuditHandler self = this;
		return new Callable<AuditHandler>() {
			@Override
			public AuditHandler call() throws Exception {
				if (tenable == null) {
					self.afterPropertiesSet();
				}
				// With auditing disabled the map stays empty, but configured is still set, so
				// later calls pass the check and save returns at once.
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
	
	// For each manager with a non-empty audit identifier, builds a separate audit integrator, one
	// copied table per entity marked Audit(true), and the shared table under Void.class.
	private void reconfigure() throws Exception {
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			String auditIdentifier = EntityIntegrator.getAuditIdentifier(trxIntegrator.getSessionFactory());
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.getOrDefault(auditIdentifier, null);
			// If two managers report the same identifier, this fails with IllegalArgumentException
			// before the second one can overwrite the first.
			Assert.isNull(trxManagerAccessible, "Duplicate trxManagerAccessible for audit id: " + auditIdentifier);
			
			SessionFactory auditSessionFactory = EntityIntegrator.getAuditSessionFactory(trxIntegrator.getSessionFactory());
			EntityIntegrator auditIntegrator;
			if (auditSessionFactory != null) {
				// An hbm2ddl.auto value that is present is set to none before the audit integrator
				// is built from these properties. Tables are created by the explicit loop at the
				// end instead.
				if (auditSessionFactory.getProperties().get("hibernate.hbm2ddl.auto") != null) {
					auditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
				}
				auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties(), trxIntegrator.getAnnotatedClasses());
			} else {
				auditIntegrator = EntityIntegrator.of(trxIntegrator.getSettings(), trxIntegrator.getAnnotatedClasses());
			}
			trxManagerAccessible = new TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
			trxManagerAccessible.setTableAccessibles(new LinkedHashMap<Class<?>, TableAccessible>());
			
			Database database = trxIntegrator.getMetadata().getDatabase();
			Namespace namespace = database.getDefaultNamespace();
			
			// Only tables in the default namespace are scanned. A table is skipped when its entity
			// is unknown, has no Audit annotation, or has Audit(false).
			for (Table table : namespace.getTables()) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(table.getSchema(), table.getName());
				Audit annotAudit 	 = (entityInfo != null ? entityInfo.getAnnotation(Audit.class) : null);
				
				if (annotAudit == null || !annotAudit.value()) {
					continue;
				}
				
				Table newTable = AuditHelper.copyTable(auditIntegrator, table, ttable, tenable);
				// Each column is cloned, and its precision and scale are capped at the generate
				// limits. For example, with a max precision of 19, a precision of 38 becomes 19
				// and 10 stays 10. Unique is cleared because repeated audit rows for one record
				// would violate it.
				for (Column column : table.getColumns()) {
				    Column newColumn = column.clone();
				    if (newColumn.getPrecision() != null) {
				    	if (newColumn.getPrecision() > tgenerate.getMaxPrecision()) {
				    		newColumn.setPrecision(tgenerate.getMaxPrecision());
				    	}
				    }
				    if (newColumn.getScale() != null) {
				    	if (newColumn.getScale() > tgenerate.getMaxScale()) {
				    		newColumn.setScale(tgenerate.getMaxScale());
				    	}
				    }
			    	newColumn.setUnique(false); // harus false
			    	newColumn.setNullable(true); // harus true
			    	newTable.addColumn(newColumn);
				}
				
				// Indexes are copied only when enabled. Each name is wrapped in the table prefix
				// and suffix, so with prefix "a_" and an empty suffix, "idx_code" becomes
				// "a_idx_code". Cloned index columns also lose unique.
				if (tenable.isIndex()) {
					for (Index index : table.getIndexes().values()) {
						Index newIndex = new Index();
						newIndex.setName(ttable.getPrefix() + index.getName() + ttable.getSuffix());
						newIndex.setTable(newTable);
						List<Column> columns = DepreHelper.getIndexColumns(index);
						
						for (Column column : columns) {
							Column newColumn = column.clone();
							newColumn.setUnique(false); // harus false
							newIndex.addColumn(newColumn);
						}
						newTable.addIndex(newIndex);
					}
					MultiTableHelper.createIdIndex(entityInfo, newTable);
				}
				
				// The key is the exact entity class. save looks it up by object.getClass(), so a
				// subclass instance falls through to the Void.class table.
				TableAccessible tableAccessible = MultiTableHelper.createTableAccessible(auditIntegrator, entityInfo, newTable, tcolumn, tlength);
				tableAccessible.setAuditIntegrator(auditIntegrator);
				trxManagerAccessible.getTableAccessibles().put(entityInfo.getEntityClass(), tableAccessible);
			}
			
			// Every manager that has an identifier also gets the shared table. It is the fallback
			// for save and getList, and the only table getBytes uses.
			TableAccessible tableAccessible = SingleTableHelper.createTableAccessible(auditIntegrator, auditIdentifier, ttable, tlength);
			tableAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		
		// Tables are created only after every manager is processed, so a duplicate identifier
		// aborts before any table is created.
		if (tgenerate.isTable()) { // Create tabel jika belum ada
			for (Entry<String, TrxManagerAccessible> manager : trxManagerAccessibles.entrySet()) {
				for (Entry<Class<?>, TableAccessible> table : manager.getValue().getTableAccessibles().entrySet()) {
					EntityHelper.createTable(manager.getValue().getAuditIntegrator(), table.getValue().getTable(), false);
				}
			}
		}
	}

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	// Returns without auditing when auditing is off, the object is null, the context's skip flag
	// is TRUE, or neither the context nor EntityIntegrator gives an identifier. auditInfo is read
	// here, before execute, and the task uses that captured value.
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
			// A null or empty id in the context falls back to the no-argument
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
				// The lookup runs inside the task, so an unknown identifier only logs a warning
				// instead of failing the caller.
				TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(fAuditId);
				if (trxManagerAccessible == null) {
					log.warn("TrxManagerAccessible is not found, for audit id: {}", fAuditId);
					return;
				}
				TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(object.getClass());
				if (tableAccessible == null) {
					if (object instanceof EntityBase && Boolean.TRUE.equals(rejectNonAuditEntity)) {
						return;
					}
					tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
				}
				
				// A non-null entityInfo marks a per-entity table from reconfigure. Exceptions from
				// MultiTableHelper.save are passed through FrameworkUtil.exception and rethrown.
				EntityInfo entityInfo = tableAccessible.getEntityInfo();
				if (entityInfo != null) {
					try {
						MultiTableHelper.save(tableAccessible, auditInfo, action, object);
					} catch (Exception e) {
						throw FrameworkUtil.exception(e);
					}
				} else {
					SingleTableHelper.save(tableAccessible, auditInfo, action, object);
				}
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
		
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(auditRequest.getClassOfEntity());
		if (tableAccessible == null) {
			tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
		}

		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		if (entityInfo != null) {
			return MultiTableHelper.list(tableAccessible, auditRequest);
		}
		return SingleTableHelper.list(tableAccessible, auditRequest);
	}

	// Unlike getList, an empty audit identifier returns null instead of throwing. The lookup
	// always uses the shared Void.class table.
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
