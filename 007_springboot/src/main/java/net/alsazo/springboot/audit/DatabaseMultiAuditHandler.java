/*
 * Records audit rows for entities in per-entity copies of their tables, or in one generic table
 * per audit identifier, and reads them back as pages of JSON. The setters and afterPropertiesSet
 * prepare the collaborators; the Callable returned by reconfigureBean then runs reconfigure, which
 * builds the audit tables and their column mappings for every transaction manager whose session
 * factory has a "hibernate.audit_identifier" property. All of this is stored in
 * trxManagerAccessibles. saveAudit resolves the audit identifier on the calling thread and passes
 * storeAudit to the TaskHandler, which writes the row in its own session. getAuditList queries the
 * same tables, so both need reconfigure to have run first.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.annotation.Audit;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.generator.StringIdGenerator;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.BeanUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.internal.SessionFactoryImpl;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Index;
import org.hibernate.mapping.Table;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class DatabaseMultiAuditHandler implements AuditHandler, InitializingBean, BeanUtil.BeanConfigure<AuditHandler> {

	private static final Logger log = LoggerFactory.getLogger(DatabaseMultiAuditHandler.class);

	/**
	 * Keyed by the session factory's audit identifier; each value holds the audit integrator and
	 * one TableAccessible per audited entity class, plus the generic table under Void.class.
	 * Filled only by reconfigure, and read by storeAudit and getAuditList.
	 */
	private final Map<String, AuditHelper.TrxManagerAccessible> trxManagerAccessibles = new HashMap<>();
	
	/**
	 * Set by the reconfigure Callable even when auditing is disabled, so isBeanConfigured reports
	 * that configuration ran, not that tables exist.
	 */
	private boolean reconfigured = false;
	
	private AuditHelper.AEnable tenable;
	/**
	 * Built in reconfigure and kept as a field because getAuditList passes it to AuditHelper.where
	 * when it builds filters over the audit columns.
	 */
	private AuditHelper.AColumn tcolumn;

	private EntityTrxManager entityTrxManager;
	private TaskHandler taskHandler;
	private DatabaseAuditProperties properties;
	private DataMapper dataMapper;
	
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
	
	public DatabaseMultiAuditHandler setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(entityTrxManager, "entityTrxManager is required");
		Assert.notNull(taskHandler, "taskHandler is required");
		if (properties == null) {
			properties = new DatabaseAuditProperties();
		}
		if (dataMapper == null) {
			dataMapper = AuditHelper.getMapper();
		}
		tenable = new AuditHelper.AEnable(properties);
	}
	
	@Override
	public Callable<AuditHandler> reconfigureBean(Collection<Object> arguments) {
		DatabaseMultiAuditHandler self = this;
		return new Callable<>() {
			@Override
			public AuditHandler call() throws Exception {
				if (tenable == null) {
					self.afterPropertiesSet(); // prevent bean has not been initialized correctly
				}
				if (tenable != null && tenable.isAudit()) {
					reconfigure();
				}
				reconfigured = true;
				return self;
			}	
		};
	}
	
	private void reconfigure() throws CommonException {
		tcolumn	= new AuditHelper.AColumn(properties);
		final AuditHelper.ATable ttable = new AuditHelper.ATable(properties);
		final AuditHelper.AGenerate tgenerate = new AuditHelper.AGenerate(properties);
		
		for (TrxManagerInfo trxManagerInfo : entityTrxManager.getTrxManagerInfos()) {
			final EntityIntegrator trxIntegrator = trxManagerInfo.getIntegrator();
			final String auditIdentifier = (String)trxIntegrator.getSessionFactory().getProperties().getOrDefault("hibernate.audit_identifier", "");
			// Session factories without an audit identifier are not audited at all, and saveAudit
			// later drops objects that resolve to an empty identifier.
			if (auditIdentifier.isEmpty()) {
				continue;
			}
			AuditHelper.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.getOrDefault(auditIdentifier, null);
			Assert.isNull(trxManagerAccessible, "Duplicate trxManagerAccessible for session factory audit id: " + auditIdentifier);
			
			SessionFactoryImplementor externalAuditSessionFactory = (SessionFactoryImplementor)trxIntegrator.getSessionFactory().getProperties().getOrDefault("hibernate.audit_session_factory", null);
			final EntityIntegrator auditIntegrator;
			// When a separate audit session factory is configured, schema auto-generation is
			// switched off on it, and it is given the entity classes of the audited factory.
			// Otherwise the audit integrator is built from the audited factory's own properties.
			if (externalAuditSessionFactory != null) {
				if (externalAuditSessionFactory.getProperties().get("hibernate.hbm2ddl.auto") != null) {
					externalAuditSessionFactory.getProperties().put("hibernate.hbm2ddl.auto", "none");
				}
				auditIntegrator = EntityIntegrator.of(
					externalAuditSessionFactory.getProperties(),
					trxIntegrator.getAnnotatedClasses()
				);
			} else {
				auditIntegrator = EntityIntegrator.of(
					trxIntegrator.getSessionFactory().getProperties()
				);
			}
			
			// The audit database's dialect, not the source one, quotes column names, because the
			// SQL built here runs against the audit database.
			final Dialect auditDialect = auditIntegrator.getSessionFactory().getJdbcServices().getDialect();
			
			trxManagerAccessible = new AuditHelper.TrxManagerAccessible();
			trxManagerAccessible.setAuditIntegrator(auditIntegrator);
			trxManagerAccessible.setTableAccessibles(new HashMap<>());
			trxManagerAccessible.setTrxManagerInfo(trxManagerInfo);
						
			final Database database = trxIntegrator.getMetadata().getDatabase();
			final Namespace namespace = database.getDefaultNamespace();
			// Only tables in the default namespace are considered. A table with no EntityInfo, or
			// with @Audit(false), gets no copy.
			for (Table table : namespace.getTables()) {
				final EntityInfo entityInfo = trxManagerInfo.getEntityInfo(table.getSchema(), table.getName());
				final Audit annotAudit = entityInfo != null ? entityInfo.getAnnotation(Audit.class) : null;
				if (annotAudit != null && annotAudit.value()) {		
					IdInfo idInfo = entityInfo.getIdInfo();
					Table newTable = AuditHelper.copyTable(auditIntegrator, table, ttable, tenable);
					List<AuditHelper.ATableFieldInfo> fields 		= new ArrayList<>();
					List<AuditHelper.ATableFieldInfo> insertParams 	= new ArrayList<>();
					StringBuilder selectSql 	= new StringBuilder();
					List<String> selectFields 	= new ArrayList<>();
					StringBuilder insertSql 	= new StringBuilder().append("insert into ").append(newTable.getQualifiedTableName()).append("(");
					Iterator<Column> iterator 	= table.getColumns().iterator();
					int countparam = 0;
					Set<String> proceedColumns = new HashSet<>();
					while (iterator.hasNext()) {
						Column column = iterator.next();
						// The same physical column can appear more than once among the mapped
						// columns; only the first occurrence is copied, so the column list and the
						// parameter count stay aligned.
						if (proceedColumns.contains(column.getName())) {
							continue; // skip, because duplicate
						}
						AuditHelper.ATableFieldInfo tableFieldInfo = new AuditHelper.ATableFieldInfo();
						// Id columns are matched by exact name, then by lowercase name. For an
						// embedded id, the entity-level id field is stored as fieldInfo and the
						// embedded component as childInfo, so storeAudit can read the id object
						// first and then the component value from it. Each matched id column also
						// gets its own index.
						if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
							FieldInfo fieldInfo = idInfo.getEmbeddedEntityInfo().getColumnInfo(column.getName());
							if (fieldInfo == null) {
								fieldInfo = idInfo.getEmbeddedEntityInfo().getColumnInfo(column.getName().toLowerCase());
							}
							tableFieldInfo.setChildInfo(fieldInfo);
							if (tableFieldInfo.getChildInfo() != null) {
								tableFieldInfo.setFieldInfo(entityInfo.getFieldInfo(idInfo.getFields().iterator().next()));
								createIdIndex(newTable, column);
							}
						} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
							for (String fieldName : idInfo.getFields()) {
								FieldInfo fieldInfo = entityInfo.getFieldInfo(fieldName);
								if (
									fieldInfo.getColumn().equals(column.getName()) ||
									fieldInfo.getColumn().equals(column.getName().toLowerCase())
								) {
									tableFieldInfo.setFieldInfo(fieldInfo);
									createIdIndex(newTable, column);
									break;
								}
							}
						} else {
							FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
							if (
								fieldInfo.getColumn().equals(column.getName()) ||
								fieldInfo.getColumn().equals(column.getName().toLowerCase())
							) {
								createIdIndex(newTable, column);
							}
						}
						
						// Columns that are not id columns are looked up by column name. When
						// nothing matches, fieldInfo stays null and the column is still copied,
						// but storeAudit never writes a value to it.
						if (tableFieldInfo.getFieldInfo() == null) {
							tableFieldInfo.setFieldInfo(entityInfo.getColumnInfo(column.getName()));
						}
						
						// For a field mapped with @JoinColumns, this records which referenced
						// column this physical column points to and the related entity's info.
						// storeAudit uses them to store the foreign key value rather than the
						// related object.
						if (tableFieldInfo.getFieldInfo() != null) {
							JoinColumns jColumns = tableFieldInfo.getFieldInfo().getAnnotation(JoinColumns.class);
							if (jColumns != null) {
								for (JoinColumn jColumn : jColumns.value()) {
									if (column.getName().equals(jColumn.name())) {
										tableFieldInfo.setReferencedColumnName(jColumn.referencedColumnName());
										EntityInfo referencedEntityInfo = trxManagerInfo.getEntityInfo(tableFieldInfo.getFieldInfo().getType());
										tableFieldInfo.setReferencedEntityInfo(referencedEntityInfo);
										break;
									}
								}
							}
						}
						
						Audit fieldAuditAnnot = tableFieldInfo.getFieldInfo() != null ? tableFieldInfo.getFieldInfo().getAnnotation(Audit.class) : null;
						// A field marked @Audit(false) is left out of the audit table entirely: no
						// column, no insert parameter and no select field.
						if (fieldAuditAnnot != null && !fieldAuditAnnot.value()) {
							continue; // skip, because of Audit annotation
						}
						
						// The column is cloned so the source table's mapping is never changed.
						// Precision and scale are capped: with a max precision of 38, a precision
						// of 50 becomes 38. The copy is made non-unique and nullable, because the
						// audit table holds many versions of one row, and any value may be absent.
						Column newColumn = column.clone();						
						if (newColumn.getPrecision() != null && newColumn.getPrecision().intValue() > tgenerate.getMaxPrecision()) {
							newColumn.setPrecision(tgenerate.getMaxPrecision());
						}
						if (newColumn.getScale() != null && newColumn.getScale().intValue() > tgenerate.getMaxScale()) {
							newColumn.setScale(tgenerate.getMaxScale());
						}
						newColumn.setUnique(false);
						newColumn.setNullable(true);
						newTable.addColumn(newColumn);
						tableFieldInfo.setColumn(newColumn);
						
						insertSql.append(newColumn.getQuotedName(auditDialect)).append(",");
						insertParams.add(tableFieldInfo);
						
						fields.add(tableFieldInfo);
												
						selectSql.append(newColumn.getQuotedName(auditDialect)).append(",");
						// selectFields holds the JSON key for each selected column, in the same
						// order as selectSql. Embedded id columns use the component name, mapped
						// columns use the field name, and unmapped ones use the raw column name.
						if (tableFieldInfo.getFieldInfo() != null) {
							if (EntityIdType.EMBEDDED == idInfo.getIdType() && idInfo.getFields().contains(tableFieldInfo.getFieldInfo().getName())) {
								selectFields.add(tableFieldInfo.getChildInfo().getName());
							} else {
								selectFields.add(tableFieldInfo.getFieldInfo().getName());
							}
						} else {
							selectFields.add(newColumn.getName());
						}
						proceedColumns.add(column.getName());
						countparam++;
					}
									
					// The audit columns are appended after the entity columns. storeAudit reads
					// the last four entries of fields as action, actor, info and entry time, so
					// that tail order has to be kept.
					countparam += AuditHelper.addAuditColumn(auditIntegrator, newTable, tcolumn, insertSql, selectSql, selectFields, fields);
			
					// Each column was appended with a trailing comma, and the last one is removed
					// here. With countparam 5, the statement ends "... ) values (?,?,?,?,?)".
					selectSql.delete(selectSql.length() - 1, selectSql.length());
					insertSql.delete(insertSql.length() - 1, insertSql.length()).append(") values (");
					for (int i = 0; i < countparam; i++) {
						insertSql.append("?,");
					}
					insertSql.delete(insertSql.length() - 1, insertSql.length()).append(")");
					
					// The source table's indexes are copied under the table prefix and suffix.
					// Copies are made non-unique, so repeated audit rows for one entity do not
					// violate them.
					if (tenable.isIndex()) {
						Iterator<Index> iter = table.getIndexes().values().iterator();
						while (iter.hasNext()) {
							Index index = iter.next();
							Index newIndex = new Index();
							newIndex.setName(ttable.getPrefix() + index.getName() + ttable.getSuffix());
							newIndex.setTable(newTable);
							Iterator<Column> iterCol = index.getColumns().iterator();
							while (iterCol.hasNext()) {
								Column column = iterCol.next();
								Column newColumn = column.clone();
								newColumn.setUnique(false);
								newIndex.addColumn(newColumn);
							}
							newTable.addIndex(newIndex);
						}
					}
					AuditHelper.TableAccessible tableAccessible = new AuditHelper.TableAccessible();
					tableAccessible.setTable(newTable);
					tableAccessible.setSelectSql(selectSql.toString());
					tableAccessible.setSelectFields(selectFields);
					tableAccessible.setInsertSql(insertSql.toString());
					tableAccessible.setInsertParams(insertParams);
					tableAccessible.setEntityInfo(entityInfo);
					tableAccessible.setFields(fields);
					
					// Keyed by the exact entity class; storeAudit looks up with object.getClass(),
					// so an instance of a subclass falls through to the generic table.
					trxManagerAccessible.getTableAccessibles().put(entityInfo.getEntityClass(), tableAccessible);
				}
			}
		
			// register default audit trail table
			String name = (!ttable.getPrefix().isEmpty() ? ttable.getPrefix() : "_") + "_any_" + auditIdentifier + ttable.getSuffix();
			Identifier identifier = new Identifier(name, false);
			Table table = AuditHelper.createAuditTable(auditIntegrator, namespace, identifier);
			
			AuditHelper.TableAccessible tableAccessible = new AuditHelper.TableAccessible();
			tableAccessible.setTable(table);
			// "bytes" must stay last in this list, because getAuditList drops the final column to
			// skip binary content.
			tableAccessible.setSelectSql("id,type,action,actor,info,content,entry,bytes");
			tableAccessible.setSelectFields(Arrays.asList("id", "type", "action", "actor", "info", "content", "entry", "bytes"));
			trxManagerAccessible.getTableAccessibles().put(Void.class, tableAccessible);
			
			trxManagerAccessibles.put(auditIdentifier, trxManagerAccessible);
		}
		
		// Tables are created after all managers are registered; tables from one manager are
		// created through that manager's own audit integrator.
		if (tgenerate.isTable()) {
			for (Map.Entry<String, AuditHelper.TrxManagerAccessible> manager : trxManagerAccessibles.entrySet()) {
				for (Map.Entry<Class<?>, AuditHelper.TableAccessible> table : manager.getValue().getTableAccessibles().entrySet()) {
					EntityHelper.createTable(manager.getValue().getAuditIntegrator(), table.getValue().getTable());
				}
			}
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return reconfigured;
	}
	
	@Override
	public void saveAudit(final String action, final Object object) {
		// Checks and context are evaluated on the caller's thread before the task is handed off.
		// The AuditInfo captured here travels with the task, so storeAudit does not depend on the
		// worker thread's context.
		if (tenable.isAudit()) {
			if (object == null) {
				return;
			}
			BeanUtil.checkBeanConfigure(this);
			final AuditInfo auditInfo = AuditInfo.context();
			if (Boolean.TRUE.equals(auditInfo.getSkip())) {
				log.debug("Skip audit {}", auditInfo);
				return;
			}
			// An explicit id on the AuditInfo takes priority. Otherwise the id comes from the
			// session factory stored in the current request context, and if neither gives one,
			// nothing is recorded.
			String auditId = auditInfo.getId() != null ? auditInfo.getId() : "";
			if (auditId.isEmpty()) {
				SessionFactoryImpl requestSessionFactory = (SessionFactoryImpl)RequestContext.currentContext().getAttribute(EntityIntegrator.SESSION_FACTORY);
				auditId = requestSessionFactory != null ? (String)requestSessionFactory.getProperties().getOrDefault("hibernate.audit_identifier", "") : "";
				if (auditId.isEmpty()) {
					return;
				}
			}
			final String fAuditId = auditId;
			taskHandler.execute(() -> {
				storeAudit(fAuditId, object, auditInfo, action);
			});	
		}
	}
	
	/**
	 * Runs on the TaskHandler. A mapped object gets an insert that lists only the columns with
	 * non-null values, and any other object gets a row in the generic table. Both run in a fresh
	 * session and transaction on the audit session factory, committed on success and rolled back
	 * and rethrown on failure, and the session is closed either way.
	 */
	private void storeAudit(String auditId, Object object, AuditInfo auditInfo, String action) {
		AuditHelper.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
		if (trxManagerAccessible == null) {
			log.warn("TrxManagerAccessible is not found, for sessionFactory audit id: {}", auditId);
			return;
		}
		final Dialect auditDialect = trxManagerAccessible.getAuditIntegrator().getSessionFactory().getJdbcServices().getDialect();		
		// The lookup uses the exact runtime class. No match means the anonymous path, which stores
		// the whole object as serialized content.
		AuditHelper.TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().getOrDefault(object.getClass(), null);
		boolean isAnonymous = tableAccessible == null;
		Session session = null;
		try {
			if (!isAnonymous) {
				final StringBuilder insertSql = new StringBuilder("insert into ").append(tableAccessible.getTable().getQualifiedTableName()).append("(");
				final List<Object> parameters = new ArrayList<>();				
				
				for (int i = 0; i < tableAccessible.getInsertParams().size(); i++) {
					AuditHelper.ATableFieldInfo tableFieldInfo = tableAccessible.getInsertParams().get(i);
					FieldInfo fieldInfo = tableFieldInfo.getFieldInfo();
					if (fieldInfo == null) {
						continue;
					}
					EntityInfo entityInfo = fieldInfo.getEntityInfo();
					EntityInfo parentInfo = entityInfo != null ? entityInfo.getParentInfo() : null;
					Object value;
					// When the field belongs to an embedded id type (its EntityInfo has a parent),
					// the parent's id is read from the object first. The field's value is then
					// read from that id object.
					if (parentInfo != null) {
						Object idvalue = parentInfo.getFieldInfo(parentInfo.getIdInfo().getFields().iterator().next()).getValue(object);
						value = fieldInfo.getValue(idvalue);
					} else {
						value = fieldInfo.getValue(object);
					}
					if (value != null) {
						// Values are reduced to what the column stores: an embedded id component,
						// the referenced column of a related entity for join columns, or the id of
						// a value converted by an EntityConverter. A related entity that is not
						// registered with the manager gives null, and the column is then left out.
						if (tableFieldInfo.getChildInfo() != null) {
							value = tableFieldInfo.getChildInfo().getValue(value);
						} else if (tableFieldInfo.getReferencedEntityInfo() != null) {
							EntityInfo eiRef = tableFieldInfo.getReferencedEntityInfo();
							IdInfo idRef = eiRef.getIdInfo();
							if (EntityIdType.EMBEDDED == idRef.getIdType()) {
								Object id = eiRef.getFieldInfo(idRef.getFields().iterator().next()).getValue(value);
								value = id != null ? idRef.getEmbeddedEntityInfo().getColumnInfo(tableFieldInfo.getReferencedColumnName()).getValue(id) : null;
							} else {
								value = eiRef.getColumnInfo(tableFieldInfo.getReferencedColumnName()).getValue(value);
							}
							EntityInfo ecInfo = value != null ? entityInfo.getTrxManagerInfo().getEntityInfo(value.getClass()) : null;
							if (ecInfo != null) {
								FieldInfo efInfo = ecInfo.getColumnInfo(tableFieldInfo.getReferencedColumnName());
								if (efInfo != null) {
									value = efInfo.getValue(value);
								}
							}
						} else if (fieldInfo.getConverter() instanceof EntityConverter) {
							EntityInfo valEntityInfo = trxManagerAccessible.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
							if (valEntityInfo != null) {
								value = valEntityInfo.getFieldInfo(valEntityInfo.getIdInfo().getFields().iterator().next()).getValue(value);
							} else {
								value = null;
							}
						} else {
							BeanUtil.nothing();
						}
					}
					// Null values get no column and no parameter, so placeholders always match the
					// parameters collected, and the audit column stays null.
					if (value != null) {
						insertSql.append(tableFieldInfo.getColumn().getQuotedName(auditDialect)).append(",");
						parameters.add(value);
					}
				}
				
				// The last four entries of fields are action, actor, info and entry time, in that
				// order, as added by addAuditColumn. Action, actor and info are written only when
				// non-null, and the epoch-millisecond time is always written.
				int fsize = tableAccessible.getFields().size();
				if (action != null) {
					insertSql.append(tableAccessible.getFields().get(fsize - 4).getColumn().getQuotedName(auditDialect)).append(",");
					parameters.add(action);
				}
				if (auditInfo != null) {
					if (auditInfo.getActor() != null) {
						insertSql.append(tableAccessible.getFields().get(fsize - 3).getColumn().getQuotedName(auditDialect)).append(",");
						parameters.add(auditInfo.getActor());
					}
					if (auditInfo.getInfo() != null) {
						insertSql.append(tableAccessible.getFields().get(fsize - 2).getColumn().getQuotedName(auditDialect)).append(",");
						parameters.add(auditInfo.getInfo());
					}
				}
				insertSql.append(tableAccessible.getFields().get(fsize - 1).getColumn().getQuotedName(auditDialect)).append(",");
				parameters.add(TimeUtil.currentEpochMillis());

				insertSql.delete(insertSql.length() - 1, insertSql.length()).append(") values (");
				for (int i = 0; i < parameters.size(); i++) {
					insertSql.append("?,");
				}
				insertSql.delete(insertSql.length() - 1, insertSql.length()).append(")");
				session = trxManagerAccessible.getAuditIntegrator().getSessionFactory().openSession();
				session.beginTransaction();
				NativeQuery<?> query = session.createNativeQuery(insertSql.toString());
				// Native query parameters are 1-based, so list index i binds to position i + 1.
				for (int i = 0; i < parameters.size(); i++) {
					query.setParameter(i + 1, parameters.get(i));
				}
				query.executeUpdate();	
						
			} else {
				// Generic row: the type defaults to the object's class name, and the action
				// defaults to an empty string. A byte array goes to the bytes column, and anything
				// else is serialized by the data mapper into content. Parameters follow the
				// insert's column order, in which bytes comes before entry, unlike the select
				// list.
				String theid = StringIdGenerator.createId("AUD");
				tableAccessible = trxManagerAccessible.getTableAccessibles().getOrDefault(Void.class, null);
				session = trxManagerAccessible.getAuditIntegrator().getSessionFactory().openSession();
				session.beginTransaction();
				Query<?> query = session.createNativeQuery("insert into " + tableAccessible.getTable().getQualifiedTableName().render() + 
					" (id, type, action, actor, info, content, bytes, entry) values (?,?,?,?,?,?,?,?)")
					.setParameter(1, theid)
					.setParameter(2, auditInfo.getType() != null ? auditInfo.getType() : object.getClass().getName())
					.setParameter(3, action != null ? action : "")
					.setParameter(4, auditInfo.getActor())
					.setParameter(5, auditInfo.getInfo());
				
				if (object instanceof byte[]) {
					query.setParameter(6, null);
					query.setParameter(7, object);
				} else {
					String content = dataMapper.writeAsString(object, 1);
					query.setParameter(6, content);
					query.setParameter(7, null);	
				}
				
				Long now = TimeUtil.currentEpochMillis();
				query.setParameter(8, now);					

				query.executeUpdate();	
			}
			
			EntityHelper.commit(session);
			
		} catch (Exception e) {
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
	public Page<JsonNode> getAuditList(AuditRequest auditRequest) {
		Page<JsonNode> page = Page.empty();
		if (auditRequest != null) {
			String manager = auditRequest.getManager();
			TrxManagerInfo trxManagerInfo = entityTrxManager.getTrxManagerInfo(manager);
			if (trxManagerInfo == null) {
				trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
			}
			SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
			String auditId = (String)sessionFactory.getProperties().getOrDefault("hibernate.audit_identifier", "");
			if (!auditId.isEmpty()) {
				AuditHelper.TrxManagerAccessible trxManagerAccessible = trxManagerAccessibles.get(auditId);
				Assert.notNull(trxManagerAccessible, "trxManagerAccessible is not found, for auditId: " + auditId);
				AuditHelper.TableAccessible tableAccessible = trxManagerAccessible.getTableAccessibles().get(auditRequest.getType());
				boolean isAnonymous = false;
				if (tableAccessible == null) {
					tableAccessible = trxManagerAccessible.getTableAccessibles().get(Void.class);
					isAnonymous = true;
				}
				
				// Only positive index and size values from the request replace the defaults. The
				// count flag is copied as given, even when it is null.
				page = Page.of(1);
				Page<?> inPage = auditRequest.getPage();
				if (inPage != null) {
					if (inPage.getIndex() != null && inPage.getIndex().intValue() > 0) {
						page.setIndex(inPage.getIndex());
					}
					if (inPage.getSize() != null && inPage.getSize().intValue() > 0) {
						page.setSize(inPage.getSize());
					}
					if (inPage.getCount() != null) {
						page.setCount(inPage.getCount());
					}
				}
				
				EntityHelper.Where where = AuditHelper.where(tableAccessible, tcolumn, auditRequest, isAnonymous);
				String orderBy = AuditHelper.orderBy(tableAccessible, auditRequest);
				Session session = null;
				try {
					session = trxManagerAccessible.getAuditIntegrator().getSessionFactory().openSession();
					// The count runs only when requested, and zero records returns at once without
					// the data query.
					if (Boolean.TRUE.equals(page.getCount())) {
						Query<?> query = session.createNativeQuery("select count(1) from " + tableAccessible.getTable().getQualifiedTableName() + " " + where.getQuery());
						for (int i = 0; i < where.getParameters().size(); i++) {
							query.setParameter(i + 1, where.getParameters().get(i));
						}
						Long records = Long.valueOf("" + query.getSingleResult());
						page.setRecords(records);
						if (records == 0) {
							return page;
						}
					}
					
					// Bytes are ignored unless the request sets ignoreBytes explicitly to false,
					// so null means ignore. For the generic table, the last select column (bytes)
					// is cut from the SQL, and the loop limit is reduced to match.
					boolean isIgnoreBytes = !Boolean.FALSE.equals(auditRequest.getIgnoreBytes());
					String sql = tableAccessible.getSelectSql();
					if (isAnonymous && isIgnoreBytes) {
						sql = sql.substring(0, sql.lastIndexOf(","));
					} 
					Query<?> query = session.createNativeQuery("select " + sql + " from " + tableAccessible.getTable().getQualifiedTableName() + " " + where.getQuery() + " " + orderBy);
					for (int i = 0; i < where.getParameters().size(); i++) {
						query.setParameter(i + 1, where.getParameters().get(i));
					}
					// Index is 1-based: index 3 with size 20 skips 40 rows and returns at most 20.
					query.setFirstResult((page.getIndex() - 1) * page.getSize());
					query.setMaxResults(page.getSize());
					List<JsonNode> data = new ArrayList<>();
					int size = tableAccessible.getSelectFields().size();
					if (isAnonymous && isIgnoreBytes) {
						--size;
					}
					List<?> items = query.getResultList();
					// Each row array is matched to selectFields by position. Binary cells are
					// skipped when bytes are ignored, nulls stay JSON null, and every other value
					// becomes a text value.
					while (!items.isEmpty()) {
						Object[] item = (Object[])items.remove(0);
						ArrayNode array = dataMapper.convert(item, ArrayNode.class);
						ObjectNode node = dataMapper.createObjectNode();
						for (int i = 0; i < size; i++) {
							String fieldName = tableAccessible.getSelectFields().get(i);
							JsonNode row = array.get(i);
							if (isIgnoreBytes && row.isBinary()) {
								continue;
							}
							if (row.isNull()) {
								node.putNull(fieldName);
							} else {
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
			}
		}
		return page;
	}
	
	/**
	 * Adds a single-column index only when indexing is enabled. Table "aud_order" with column "id"
	 * gets the name "idx_aud_order_id".
	 */
	private void createIdIndex(Table table, Column column) {
		if (tenable.isIndex()) {
			Index index = new Index();
			index.setName("idx_" + table.getName() + "_" + column.getName());
			index.addColumn(column);
			index.setTable(table);
			table.addIndex(index);
		}
	}
	
}
