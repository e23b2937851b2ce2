/*
 * Records audited objects into one database table per audit identifier and reads them back as
 * paged JSON. Setup runs in order: afterPropertiesSet checks the required collaborators and fills
 * defaults, then the Callable from reconfigureBean walks every transaction manager's session
 * factory when auditing is enabled. For each hibernate.audit_identifier property it finds, it
 * locates or builds the matching table and stores the result in trxManagerAccessibles. saveAudit
 * resolves an identifier and hands a native insert to the task handler. getAuditList maps a
 * request to a manager, then to its identifier, then to its table, and issues count and select
 * queries. Both paths read the map filled during reconfiguration.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.audit.AuditHelper.AEnable;
import net.alsazo.springboot.audit.AuditHelper.AGenerate;
import net.alsazo.springboot.audit.AuditHelper.ATable;
import net.alsazo.springboot.audit.AuditHelper.TableAccessible;
import net.alsazo.springboot.audit.AuditHelper.TrxManagerAccessible;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityHelper.Where;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.generator.OdtIdGenerator;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.BeanUtil;
import net.alsazo.springboot.util.BeanUtil.BeanConfigure;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.mapping.Table;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * 
 * Default Audit Handler dengan storage Database berbasis single table per auditIdentifier, single column audit.
 * <br/>
 * Akses menggunakan native query.
 * 
 */
public class DatabaseSingleAuditHandler implements AuditHandler, InitializingBean, BeanConfigure<AuditHandler> {
	
	private final static Logger log = LoggerFactory.getLogger(DatabaseSingleAuditHandler.class);
	
	/**
	 * Keyed by audit identifier. Each entry holds table descriptors keyed by type, but reconfigure
	 * puts only a Void.class entry. Only reconfigure writes this map; storeAudit and getAuditList
	 * read it.
	 */
	private final Map<String, TrxManagerAccessible> trxManagerAccessibles = new HashMap<>();
	
	/**
	 * Set to true once the reconfigureBean Callable has run, even when auditing is disabled and
	 * the map stays empty; isBeanConfigured reports it.
	 */
	private boolean reconfigured = false;
	private AEnable tenable;
	/**
	 * ttable and tgenerate are assigned only in reconfigure, so they stay null when auditing is
	 * disabled.
	 */
	private ATable ttable;
	private AGenerate tgenerate;	
	
	private EntityTrxManager entityTrxManager;
		
	private TaskHandler taskHandler;
	private DataMapper dataMapper;
	private SessionFactory auditSessionFactory;
	
	/**
	 * When true and auditSessionFactory is set, every audit table is resolved against the audit
	 * session factory's settings instead of each manager's own settings.
	 */
	private Boolean onlyOneDatabase = false;
	
	private DatabaseAuditProperties properties;
		
	public DatabaseSingleAuditHandler() {
	}

	public DatabaseSingleAuditHandler setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}

	public DatabaseSingleAuditHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public DatabaseSingleAuditHandler setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}	
	
	public DatabaseSingleAuditHandler setAuditSessionFactory(SessionFactory auditSessionFactory) {
		this.auditSessionFactory = auditSessionFactory;
		return this;
	}	

	public DatabaseSingleAuditHandler setOnlyOneDatabase(Boolean onlyOneDatabase) {
		this.onlyOneDatabase = onlyOneDatabase;
		return this;
	}

	public DatabaseSingleAuditHandler setProperties(DatabaseAuditProperties properties) {
		this.properties = properties;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// entityTrxManager and taskHandler have no fallback, so a missing one fails here, while
		// dataMapper and properties receive defaults.
		Assert.notNull(entityTrxManager, "entityTrxManager is required");
		Assert.notNull(taskHandler, "taskHandler is required");
		if (dataMapper == null) {
			dataMapper = AuditHelper.getMapper();
		}
		if (properties == null) {
			properties = new DatabaseAuditProperties();
		}
		// Built after the properties default so the enable flag always has a properties object to
		// read.
		tenable = new AEnable(properties);
	}
	
	@Override
	public Callable<AuditHandler> reconfigureBean(final Collection<Object> arguments) {
		final DatabaseSingleAuditHandler self = this;
		return new Callable<AuditHandler>() {

			@Override
			public AuditHandler call() throws Exception {
				// A null tenable means afterPropertiesSet has not run yet, so it is invoked here
				// before the enable check.
				if (tenable == null) {
					self.afterPropertiesSet();	
				}
				if (tenable != null && tenable.isAudit()) {
					reconfigure();
				}
				// Marked even when auditing is off, in which case later lookups find no registered
				// identifier.
				reconfigured = true;
				return self;
			}
		};
		
	}
	
	private void reconfigure() throws CommonException {
		ttable = new ATable(properties);
		tgenerate = new AGenerate(properties);
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			final EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			// Session factories without an audit identifier are not audited and get no entry.
			final String auditIdentifier = (String) trxIntegrator.getSessionFactory().getProperties().getOrDefault("hibernate.audit_identifier", "");
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.getOrDefault(auditIdentifier, null);
			// Two managers declaring the same identifier fail here with IllegalArgumentException.
			// Running reconfigure a second time would also fail, because the map is never cleared.
			Assert.isNull(trxManagerAccessible, "Duplicate trxManagerAccessible for audit id: " + auditIdentifier);
			trxManagerAccessible = new TrxManagerAccessible();
			trxManagerAccessible.setAuditIdentifier(auditIdentifier);
			trxManagerAccessible.setTableAccessibles(new HashMap<>());
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);			
			final EntityIntegrator auditIntegrator;
			// With a shared audit database, the table is looked up in the audit factory's metadata
			// even though the entry stays tied to this manager.
			if (Boolean.TRUE.equals(onlyOneDatabase) && auditSessionFactory != null) {
				auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties());
			} else {
				auditIntegrator = EntityIntegrator.of(trxIntegrator.getSettings());
			}
			final TableAccessible tableAccessible = createTableAccessible(auditIntegrator, auditIdentifier);
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		// Registers the audit session factory's own identifier when no manager has already claimed
		// it. That entry has no TrxManagerInfo.
		if (Boolean.TRUE.equals(onlyOneDatabase) && auditSessionFactory != null) {
			final String auditIdentifier = (String) auditSessionFactory.getProperties().getOrDefault("hibernate.audit_identifier", "");
			if (trxManagerAccessibles.getOrDefault(auditIdentifier, null) == null) {
				final EntityIntegrator auditIntegrator = EntityIntegrator.of(auditSessionFactory.getProperties());
				final TrxManagerAccessible trxManagerAccessible = new TrxManagerAccessible();				
				trxManagerAccessible.setAuditIdentifier(auditIdentifier);
				trxManagerAccessible.setTableAccessibles(new HashMap<>());
				trxManagerAccessible.setTrxManagerInfo(null);
				final TableAccessible tableAccessible = createTableAccessible(auditIntegrator, auditIdentifier);
				trxManagerAccessible.setAuditIntegrator(auditIntegrator);
				trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
				trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
			}
		}
	}
	
	private TableAccessible createTableAccessible(final EntityIntegrator auditIntegrator, final String auditIdentifier) throws CommonException {
		final TableAccessible tableAccessible = new TableAccessible();
		// The name is prefix + identifier + suffix. For example, prefix "aud_", identifier "crm"
		// and suffix "_log" give "aud_crm_log".
		final String tblname = ttable.getPrefix() + auditIdentifier + ttable.getSuffix();
		final Database database = auditIntegrator.getMetadata().getDatabase();
		final Namespace namespace = database.getDefaultNamespace();
		final Identifier identifier = database.toIdentifier(tblname);
		// locateTable only confirms the table exists; the loop then fetches the Table object whose
		// identifier matches.
		if (namespace.locateTable(identifier) != null) {
			for (Table table : namespace.getTables()) {
				if (table.getNameIdentifier().equals(identifier)) {
					tableAccessible.setTable(table);
					break;
				}
			}
		} else {
			// A table missing from the metadata gets a model built for it, but it is created
			// physically only when the generate flag allows it. Otherwise the table is expected to
			// exist already.
			final Table table = AuditHelper.createAuditTable(auditIntegrator, namespace, identifier);
			if (tgenerate.isTable()) {
				EntityHelper.createTable(auditIntegrator, table);
			}
			tableAccessible.setTable(table);				
		}
		// The order of selectSql and selectFields must match column for column. getAuditList
		// relies on bytes being the last entry in both.
		tableAccessible.setSelectSql("id,type,action,actor,info,content,entry,bytes");
		tableAccessible.setSelectFields(Arrays.asList("id", "type", "action", "actor", "info", "content", "entry", "bytes"));
		return tableAccessible;
	}

	@Override
	public boolean isBeanConfigured() {
		return reconfigured;
	}

	@Override
	public void saveAudit(String action, Object object) {
		if (!tenable.isAudit()) {
			return;
		}
		if (object == null) {
			return;
		}
		BeanUtil.checkBeanConfigure(this);
		final AuditInfo auditInfo = AuditInfo.context();
		if (Boolean.TRUE.equals(auditInfo.getSkip())) {
			log.debug("Skip audit {}", auditInfo);
			return;
		}
		// The identifier comes first from the AuditInfo context, then from the session factory
		// stored in the request context. If neither gives one, nothing is recorded.
		String auditId = auditInfo.getId() != null ? auditInfo.getId() : ""; 
		if (auditId.isEmpty()) {
			final SessionFactoryImpl requestSessionFactory = (SessionFactoryImpl) RequestContext.currentContext().getAttribute(EntityIntegrator.SESSION_FACTORY);
			auditId = requestSessionFactory != null ? (String) requestSessionFactory.getProperties().getOrDefault("hibernate.audit_identifier", "") : "";
			if (auditId.isEmpty()) {
				return;
			}
		}
		final String fAuditId = auditId;
		// The insert runs through the task handler. The AuditInfo read above is captured by
		// reference and passed along.
		taskHandler.execute(() -> {
			storeAudit(fAuditId, object, auditInfo, action);
		});
	}
	
    private void storeAudit(final String auditId, final Object object, AuditInfo auditInfo, String action) {
    	// An unregistered identifier is only logged, so the write is dropped without an error.
    	final TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
    	if (trxManagerAccessible == null) {
			log.warn("TrxManagerAccessible is not found, for audit id: {}", auditId);
			return;
    	}
		final TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().getOrDefault(Void.class, null);
		Session session = null;
		try {
			final String id = OdtIdGenerator.createId("AUD");
			// Each write opens its own session and transaction, separate from any transaction of
			// the caller.
			session = trxManagerAccessible.getAuditIntegrator().getSessionFactory().openSession();
			session.beginTransaction();
			// Insert parameters follow the column order written here, which differs from the
			// select order: bytes is 7 and entry is 8.
			final Query<?> query = session.createNativeQuery("insert into " + tableAccessible.getTable().getQualifiedTableName().render() + " (id, type, action, actor, info, content, bytes, entry) values (?,?,?,?,?,?,?,?)")
			.setParameter(1, id)
			.setParameter(2, auditInfo.getType() != null ? auditInfo.getType() : object.getClass().getName())
			.setParameter(3, action != null ? action : "")
			.setParameter(4, auditInfo.getActor())
			.setParameter(5, auditInfo.getInfo())
			;
			// Raw byte arrays go into bytes with content null. Any other object is serialized by
			// dataMapper into content with bytes null.
			if (object instanceof byte[]) {
				query.setParameter(6, null).setParameter(7, object);
			} else {
				final String content = dataMapper.writeAsString(object, 1);
				query.setParameter(6, content).setParameter(7, null);
			}
			final Long now = TimeUtil.currentEpochMillis();
			query.setParameter(8, now);
			query.executeUpdate();
			EntityHelper.commit(session);
		} catch (Exception e) {
			// A failure rolls back and rethrows a wrapped exception, and finally closes the
			// session on every path.
			EntityHelper.rollback(session);
			throw BeanUtil.exception(e);
		} finally {
			EntityHelper.close(session);				
		}	
	}
    
    @Override
	public AuditRequest getAuditRequest(byte[] data) throws CommonException {
		return AuditHelper.getAuditRequest(data);
	}
    
    @Override
	public Page<JsonNode> getAuditList(final AuditRequest auditRequest) {
		Page<JsonNode> page = Page.empty();
		// A null request yields an empty page without touching the database.
		if (auditRequest == null) {
			return page;
		}
		final String manager = auditRequest.getManager();
		// An unknown or null manager name falls back to the default manager.
		TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
		if (trxManagerInfo == null) {
			trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		}
		final SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		final String auditId = (String) sessionFactory.getProperties().getOrDefault("hibernate.audit_identifier", "");
		if (auditId.isEmpty()) {
			return Page.empty();
		}
		final TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		// Fails with IllegalArgumentException when the manager's identifier was never registered,
		// for example if auditing was disabled at reconfiguration.
		Assert.notNull(trxManagerAccessible, "trxManagerAccessible is not found, for auditId: " + auditId);
		TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(auditRequest.getType());
		boolean isAnonymous = false;
		// Any request type without its own entry falls back to the shared Void.class table, and
		// the query is then built in anonymous mode.
		if (tableAccessible == null) {
			tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
			isAnonymous = true;
		}
		// Starts from Page.of(1). Index and size are overridden only by positive request values,
		// while count is copied as given.
		page = Page.of(1);
		final Page<?> inPage = auditRequest.getPage();
		if (inPage != null) {
			if (inPage.getIndex() != null && inPage.getIndex() > 0) {
				page.setIndex(inPage.getIndex());
			}
			if (inPage.getSize() != null && inPage.getSize() > 0) {
				page.setSize(inPage.getSize());
			}
			if (inPage.getCount() != null) {
				page.setCount(inPage.getCount());
			}
		}			
		final Where where = AuditHelper.where(tableAccessible, null, auditRequest, isAnonymous);
		final String orderBy = AuditHelper.orderBy(tableAccessible, auditRequest);
		Session session = null;
		try {
			session = trxManagerAccessible.getAuditIntegrator().getSessionFactory().openSession();
			// Counting happens only when count is explicitly true. A zero count returns the page
			// with records set and no data.
			if (Boolean.TRUE.equals(page.getCount())) {
				final Query<?> query = session.createNativeQuery("select count(1) from " + tableAccessible.getTable().getQualifiedTableName() + " " + where.getQuery());
				for (int i = 0; i < where.getParameters().size(); i++) {
					query.setParameter(i + 1, where.getParameters().get(i));
				}
				// Parsing through a string copes with native count results whose numeric type
				// depends on the database driver.
				final Long records = Long.valueOf("" + query.getSingleResult());
				page.setRecords(records);
				if (records == 0) {
					return page;
				}
			}
			// Bytes are ignored unless the request explicitly sets ignoreBytes to false.
			boolean isIgnoreBytes = !Boolean.FALSE.equals(auditRequest.getIgnoreBytes()); 
			String sql = tableAccessible.getSelectSql();
			// the bytes column is last in the select list
			if (isAnonymous && isIgnoreBytes) {
				// For example, "id,type,action,actor,info,content,entry,bytes" becomes
				// "id,type,action,actor,info,content,entry".
				sql = sql.substring(0, sql.lastIndexOf(","));
			}
			final Query<?> query = session.createNativeQuery("select " + sql + " from " + tableAccessible.getTable().getQualifiedTableName() + " " + where.getQuery() + " " + orderBy);
			for (int i = 0; i < where.getParameters().size(); i++) {
				query.setParameter(i + 1, where.getParameters().get(i));
			}
			// Page index is 1-based, so index 3 with size 20 skips the first 40 rows.
			query.setFirstResult((page.getIndex() - 1) * page.getSize());
			query.setMaxResults(page.getSize());
			List<JsonNode> data = new ArrayList<>();
			int size = tableAccessible.getSelectFields().size();
			// Shrinks the loop bound to match the shortened select, so array.get never reads past
			// the returned columns.
			if (isAnonymous && isIgnoreBytes) {
				size = size - 1;
			}
			List<?> items = query.getResultList();
			while (!items.isEmpty()) {
				Object[] item = (Object[]) items.remove(0);
				ArrayNode array = dataMapper.convert(item, ArrayNode.class);
				ObjectNode node = dataMapper.createObjectNode();
				for (int i = 0; i < size; i++) {
					String fieldName = tableAccessible.getSelectFields().get(i);
					JsonNode row = array.get(i);
					// In non-anonymous mode the bytes column is still selected, so binary values
					// are dropped here when bytes are ignored.
					if (isIgnoreBytes && row.isBinary()) {
						continue;
					}
					if (row.isNull()) {
						node.putNull(fieldName);
					} else {
						// Every non-null value is written as text, so the numeric entry timestamp
						// appears as a string.
						node.put(fieldName, row.asText());
					}
				}
				data.add(node);
			}
			page.setData(data);			
		} catch (Exception e) {
			throw BeanUtil.exception(e);
		} finally {
			EntityHelper.close(session);
		}		
		return page;
	}
}
