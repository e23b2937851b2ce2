package net.alsazo.springboot.entity;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.Id;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.Metamodel;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.Getter;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionContract;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.internal.BootstrapContextImpl;
import org.hibernate.boot.internal.InFlightMetadataCollectorImpl;
import org.hibernate.boot.internal.MetadataBuilderImpl;
import org.hibernate.boot.internal.MetadataBuildingContextRootImpl;
import org.hibernate.boot.model.relational.SqlStringGenerationContext;
import org.hibernate.boot.model.relational.internal.SqlStringGenerationContextImpl;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.boot.spi.InFlightMetadataCollector;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.jdbc.env.internal.JdbcEnvironmentImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * <p>
 * util class khusus Entity manipulation
 * seperti manipulasi sql script, ddl auto, dan lain-lain
 * </p>
 *
 */
public final class EntityIntegrator {

	/**
	 * key untuk value <code>hbm2ddl.auto</code>
	 */
	public static final String HBM2DDL_AUTO = "hibernate.hbm2ddl.auto";
	
	/**
	 * key untuk nilai pre listeners
	 */
	private static final String ENTITY_PRE_LISTENERS = "hibernate.entity_pre_listeners";
	
	/**
	 * key untuk nilai post listeners
	 */
	private static final String ENTITY_POST_LISTENERS = "hibernate.entity_post_listeners";

	/**
	 * key untuk nilai audit identifier
	 */
	private static final String AUDIT_IDENTIFIER = "hibernate.audit_identifier";

	/**
	 * key untuk nilai audit session factory
	 */
	private static final String AUDIT_SESSION_FACTORY = "hibernate.audit_session_factory";

	/**
	 * key untuk nilai audit bean name
	 */
	private static final String AUDIT_BEAN_NAME = "hibernate.audit_bean_name";
	
	/**
	 * Pattern untuk audit id
	 */
	private static final String REGEX_AUDIT_ID = new StringBuilder()
		.append("[a-z0-9]+")
		.append("(?:_[a-z0-9]+)*")
		.toString();

	/**
	 * daftar class (recursive) entity yang memiliki composite ids
	 */
	private static Map<Class<?>, List<Field>> compositeIds = new HashMap<>();
	
	/**
	 * daftar class (recursive) entity yang memiliki generator id
	 */
	private static Map<Class<?>, List<IdGenerator>> generatorIds = new HashMap<>();

	/**
	 * metadata (hibernate)
	 */
	private final Metadata metadata;

	/**
	 * metadata sources / builder
	 */
	private final MetadataSources metadataSources;

	/**
	 * sqlStringGenerationContext (hibernate)
	 */
	private final SqlStringGenerationContext sqlStringGenerationContext;

	/**
	 * session factory (hibernate)
	 */
	private final SessionFactoryImplementor sessionFactory;

	/**
	 * Dialect (hibernate)
	 */
	private final Dialect dialect;

	/**
	 * DatabaseType berdasarkan dialect
	 */
	private final DatabaseType databaseType;

	/**
	 * jdbc environment (hibernate)
	 */
	private final JdbcEnvironment jdbcEnvironment;

	/**
	 * metadata building context (hibernate)
	 */
	private final MetadataBuildingContext metadataBuildingContext;

	/**
	 * service registry (hibernate)
	 */
	private final ServiceRegistry serviceRegistry;

	/**
	 * settings
	 */
	private final Map<String, Object> settings;

	/**
	 * Constructor EntityIntegrator
	 * 
	 * @param transactionManager Platform Transaction Manager
	 * @param sessionFactory     Session Factory
	 * @param settings           settings
	 * @param annotatedClasses   annotated entity classes
	 */
	private EntityIntegrator(
		PlatformTransactionManager 	transactionManager, 
		SessionFactory 				sessionFactory, 
		Map<String, Object> 		settings, 
		Collection<Class<?>>		annotatedClasses
	) {
		// Sources are tried in a fixed order: transaction manager, then session factory, then the
		// explicit settings and classes. The explicit arguments are ignored whenever either of the
		// first two is non-null.
		Map<String, Object> effectiveSettings = null;
		Collection<Class<?>> effectiveAnnotatedClasses = null;
		if (transactionManager != null) {
			SettingsAndEntities sae = new SettingsAndEntities(transactionManager);
			effectiveSettings 			= sae.settings;
			effectiveAnnotatedClasses 	= sae.entities;
		} else if (sessionFactory != null) {
			SettingsAndEntities sae = new SettingsAndEntities(sessionFactory);
			effectiveSettings 			= sae.settings;
			effectiveAnnotatedClasses 	= sae.entities;
		} else {
			effectiveSettings 			= settings;
			effectiveAnnotatedClasses 	= annotatedClasses;
		}
		
		BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder()
			.enableAutoClose()
			.build();

		// The new factory works on the same database, so it must never generate the schema; the
		// settings it hands out keep the original value.
		StandardServiceRegistry standardServiceRegistry = new StandardServiceRegistryBuilder(bootstrapServiceRegistry)
			.applySettings(effectiveSettings)
			.applySetting(HBM2DDL_AUTO, "none")
			.build();
		
		MetadataSources newMetadataSources = new MetadataSources(standardServiceRegistry);
		if (effectiveAnnotatedClasses != null) {
			for (Class<?> annotatedClass : effectiveAnnotatedClasses) { 
				newMetadataSources.addAnnotatedClass(annotatedClass);
				findCompositeAndGeneratorId(annotatedClass);
			}
		}
		
		this.serviceRegistry = standardServiceRegistry;
		this.metadataSources = newMetadataSources;
		// A new metadata and a new session factory are built from the collected settings and
		// classes, even when a session factory or transaction manager was passed in. They live in
		// this integrator's own service registry, which destroy() tears down.
		try {
			this.metadata 	    = metadataSources.buildMetadata();
			this.sessionFactory = (SessionFactoryImplementor)this.metadata.getSessionFactoryBuilder().build();
		} catch (RuntimeException e) {
			StandardServiceRegistryBuilder.destroy(standardServiceRegistry);
			throw e;
		}
		this.dialect 		= this.sessionFactory.getJdbcServices().getDialect();
		this.databaseType 	= DatabaseType.of(this.dialect);
		// This is a read-only view, so writes through getSettings fail. Changes made to the
		// underlying map by its owner still show through.
		this.settings 		= Collections.unmodifiableMap(effectiveSettings);
		jdbcEnvironment = new JdbcEnvironmentImpl((ServiceRegistryImplementor)serviceRegistry, metadata.getDatabase().getDialect());

        // A separate bootstrap and building context is assembled here instead of reusing the one
        // behind the metadata above. Objects created from getMetadataBuildingContext therefore do
        // not add to that metadata.
        MetadataBuilderImpl.MetadataBuildingOptionsImpl metadataBuildingOptions = new MetadataBuilderImpl.MetadataBuildingOptionsImpl( standardServiceRegistry );
        BootstrapContext bootstrapContext = new BootstrapContextImpl( standardServiceRegistry, metadataBuildingOptions );
        metadataBuildingOptions.setBootstrapContext( bootstrapContext );
        InFlightMetadataCollector metadataCollector = new InFlightMetadataCollectorImpl( bootstrapContext, metadataBuildingOptions );
        metadataBuildingContext = new MetadataBuildingContextRootImpl("", bootstrapContext, metadataBuildingOptions, metadataCollector);
		// The default catalog and schema for generated SQL come from the same settings used to
		// build the metadata.
		sqlStringGenerationContext = SqlStringGenerationContextImpl.fromConfigurationMap(jdbcEnvironment, metadata.getDatabase(), this.settings);
	}

	/**
	 * metadata (hibernate)
	 * @return 	metadata
	 */
	public Metadata getMetadata() {
		return metadata;
	}

	/**
	 * SQL String generator context (hibernate)
	 * @return 	sql string generator context
	 */
	public SqlStringGenerationContext getSqlStringGenerationContext() {
		return sqlStringGenerationContext;
	}
	
	/**
	 * session factory (hibernate)
	 * @return session factory
	 */
	public SessionFactoryImplementor getSessionFactory() {
		return sessionFactory;
	}

	/**
	 * jdbc environment (hibernate)
	 * @return jdbc environment
	 */
	public JdbcEnvironment getJdbcEnvironment() {
		return jdbcEnvironment;
	}
	
	/**
	 * metadata building context (hibernate)
	 * @return 	metadata building context
	 */
	public MetadataBuildingContext getMetadataBuildingContext() {
		return metadataBuildingContext;
	}

	/**
	 * settings (hibernate)
	 * @return 	properties
	 */
	public Map<String, Object> getSettings() {
		return settings;
	}

	/**
	 * annotated classes (hibernate)
	 * @return 	collection class
	 */
	public Collection<Class<?>> getAnnotatedClasses() {
		return metadataSources.getAnnotatedClasses();
	}

	/**
	 * jdbc connection (hibernate)
	 * @return 	db connection
	 * @throws SQLException if any error occurred
	 */
	public Connection getConnection() throws SQLException {
		// The connection comes from the provider of this integrator's own session factory, not
		// from any factory passed to of(). The caller owns it and must close it.
		return sessionFactory.getSessionFactoryOptions().getServiceRegistry().getService(ConnectionProvider.class).getConnection();
	}

	/**
	 * dialect (hibernate)
	 * @return dialect
	 */
	public Dialect getDialect() {
		return dialect;
	}

	/**
	 * database type
	 * @return database type
	 */
	protected DatabaseType getDatabaseType() {
		return databaseType;
	}
	
	/**
	 * destroy integrator
	 */
	protected void destroy() {
		// Destroying the registry also closes resources opened through it, so the metadata,
		// session factory and connections from this integrator must not be used afterwards.
		try {
			sessionFactory.close();
		} finally {
			StandardServiceRegistryBuilder.destroy(serviceRegistry);
		}
	}

	/**
	 * get integrator by session factory
	 * @param sessionFactory Hibernate session factory
	 * @return EntityIntegrator instance
	 */
	public static EntityIntegrator of(SessionFactory sessionFactory) {
		return new EntityIntegrator(null, sessionFactory, null, null);
	}

	/**
	 * get integrator by setting and class list
	 * @param settings 			hibernate session factory properties
	 * @param annotatedClasses 	hibernate annotated entity classes
	 * @return 					EntityIntegrator instance
	 */
	public static EntityIntegrator of(Map<String, Object> settings, Collection<Class<?>> annotatedClasses) {
		return new EntityIntegrator(null, null, settings, annotatedClasses);
	}

	/**
	 * get integrator by setting
	 * @param settings hibernate session factory properties
	 * @return EntityIntegrator instance
	 */
	public static EntityIntegrator of(Map<String, Object> settings) {
		return new EntityIntegrator(null, null, settings, null);
	}

	/**
	 * get integrator by transaction manager
	 * @param transactionManager hibernate transaction manager
	 * @return EntityIntegrator instance
	 */
	public static EntityIntegrator of(PlatformTransactionManager transactionManager) {
		return new EntityIntegrator(transactionManager, null, null, null);
	}

	/**
	 * list field dari entity class yang id
	 * @param entityClass Entity Class
	 * @return Field List
	 */
	static List<Field> getCompositeIds(Class<?> entityClass) {
		// Returns null for classes never registered or having a single id field.
		return compositeIds.get(entityClass);	
	}
	
	/**
	 * apakah entity class memiliki anotasi generator id
	 * @param entityClass Entity Class
	 * @return boolean
	 */
	static boolean hasIdGenerator(Class<?> entityClass) {
		return generatorIds.containsKey(entityClass);
	}
	
	/**
	 * set entity pre listeners
	 * @param entityManagerFactory 	entity manager factory
	 * @param entityPreListeners pre-listeners
	 */
	static void setEntityPreListeners(EntityManagerFactory entityManagerFactory, Collection<EntityPreListener> entityPreListeners) {
		// Listeners are stored in the factory's property map and read back later by
		// getEntityPreListeners. A null factory or collection leaves the map untouched.
		if (entityManagerFactory != null && entityPreListeners != null) {
			entityManagerFactory.getProperties().put(EntityIntegrator.ENTITY_PRE_LISTENERS, entityPreListeners);
		}
	}

	/**
	 * set entity post listeners
	 * @param entityManagerFactory 	entity manager factory
	 * @param entityPostListeners post-listeners
	 */
	static void setEntityPostListeners(EntityManagerFactory entityManagerFactory, Collection<EntityPostListener> entityPostListeners) {
		// A null factory or collection leaves the map untouched, in the same way as the pre
		// listeners.
		if (entityManagerFactory != null && entityPostListeners != null) {
			entityManagerFactory.getProperties().put(EntityIntegrator.ENTITY_POST_LISTENERS, entityPostListeners);
		}
	}

	/**
	 * cari composite / generator id
	 * @param entityClass entity class
	 */
	private static void findCompositeAndGeneratorId(Class<?> entityClass) {
		// These maps are static and shared by every integrator in the process. Entries are added
		// and never removed, even after destroy.
		Set<Field> compositeIdFields = new HashSet<>();
		Set<IdGenerator> generatorIdFields = new HashSet<>();
		// Walks up to and including Object, so @Id fields declared in mapped superclasses are
		// found too.
		for (Class<?> theClass = entityClass; theClass != null; theClass = theClass.getSuperclass()) {
			for (Field field : theClass.getDeclaredFields()) {
				findCompositeAndGeneratorIdByField(field, compositeIdFields, generatorIdFields);
			}
		}
		// Only entities with more than one @Id field across the whole class chain are recorded as
		// composite. So getCompositeIds returns null for single-id entities. The first
		// registration of a class wins, and later integrators never replace it. The list order
		// comes from a HashSet, not from declaration order.
		if (compositeIdFields.size() > 1 && compositeIds.getOrDefault(entityClass, null) == null) {
			List<Field> fields = new ArrayList<Field>();
			for (Field field : compositeIdFields) {
				// Made accessible once here, so callers of getCompositeIds can read and write the
				// fields directly.
				ObjectHelper.setAccessible(field, true);
				fields.add(field);
			}
			compositeIds.put(entityClass, Collections.unmodifiableList(fields));
		}
		if (!generatorIdFields.isEmpty() && generatorIds.getOrDefault(entityClass, null) == null) {
			generatorIds.put(entityClass, Collections.unmodifiableList(new ArrayList<IdGenerator>(generatorIdFields)));
		}
	}
	
	/**
	 * cari composite / generator id
	 * @param field 			entity class field
	 * @param compositeIdFields composite id list
	 * @param generatorIdFields generator id list
	 */
	private static void findCompositeAndGeneratorIdByField(Field field, Set<Field> compositeIdFields, Set<IdGenerator> generatorIdFields) {
		Id id = EntityHelper0.getAnnotation(Id.class, field);
		if (id != null) {
			compositeIdFields.add(field);
			// An @Id field without a resolvable generator is still counted as an id field but is
			// not recorded as a generated one.
			IdentifierGenerator identifierGenerator = EntityHelper0.getIdentifierGenerator(field);
			ObjectHelper.runIf(identifierGenerator != null, () -> {
				generatorIdFields.add(new IdGenerator(field, identifierGenerator));
			});
		}
	}
	
	/**
	 * entity manager factory (hibernate)
	 * @param transactionManager	transaction manager
	 * @return 		entity manager factory
	 */
	static EntityManagerFactory entityManagerFactory(PlatformTransactionManager transactionManager) {
		try {
			// The method is looked up by name on the runtime class, so any transaction manager
			// exposing a public getEntityManagerFactory works. Any failure, including a missing
			// method or a wrong return type, yields null rather than an exception.
			return (EntityManagerFactory)transactionManager.getClass().getMethod("getEntityManagerFactory").invoke(transactionManager);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * session factory (hibernate)
	 * @param transactionManager	transaction manager
	 * @return 		session factory
	 */
	static SessionFactory sessionFactory(PlatformTransactionManager transactionManager) {
		try {
			// The same reflective lookup as above, for getSessionFactory. A null result lets the
			// caller report an unsupported manager.
			return (SessionFactory)transactionManager.getClass().getMethod("getSessionFactory").invoke(transactionManager);
		} catch (Exception e) {
			return null;
		}
	}

	private static final class SettingsAndEntities {
		
		private Map<String, Object> settings;
		
		private Set<Class<?>> entities = new HashSet<>();

		@SuppressWarnings("deprecation")
		private SettingsAndEntities(PlatformTransactionManager transactionManager) {
			EntityManagerFactory entityManagerFactory = EntityIntegrator.entityManagerFactory(transactionManager);
			Metamodel metamodel;
			if (entityManagerFactory != null) {
				settings = entityManagerFactory.getProperties();
				metamodel = entityManagerFactory.getMetamodel();
			} else {
				SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor)EntityIntegrator.sessionFactory(transactionManager);
				if (sessionFactory == null) {
					throw ErrorHelper.exception(() -> StringHelper.format("Unsupported Transaction Manager: {}", transactionManager.getClass()));
				}
				settings = sessionFactory.getProperties();
				Metamodel factoryMetamodel = DepreHelper.getMetamodel(sessionFactory);
				metamodel = factoryMetamodel;
			}
			// A null property map from the factory is replaced by an empty one, so the outer
			// constructor always receives a map.
			settings = ObjectHelper.useOrDefault(settings, HashMap::new);
			// With no metamodel the entity set stays empty, and the integrator is built with
			// settings only.
			if (metamodel != null) {
				for (EntityType<?> entityType : metamodel.getEntities()) {
					entities.add(entityType.getJavaType());
				}
			}
		}

		@SuppressWarnings("deprecation")
		private SettingsAndEntities(SessionFactory sessionFactory) {
			// Unlike the transaction-manager path, the metamodel and properties are used without a
			// null check here.
			Metamodel metamodel = DepreHelper.getMetamodel((SessionFactoryImplementor)sessionFactory);
			settings = sessionFactory.getProperties();
			for (EntityType<?> entityType : metamodel.getEntities()) {
				entities.add(entityType.getJavaType());
			}
		}
		
	}
	
	@Getter
	private static final class IdGenerator {

		private final Field field;
		private final IdentifierGenerator identifierGenerator;
		
		IdGenerator(Field field, IdentifierGenerator identifierGenerator) {
			this.field = field;
			this.identifierGenerator = identifierGenerator;
		}

	}

	/*
	--- ---------------------------------------------------------------------------
	|
	| Context interactions
	|
	--- ---------------------------------------------------------------------------
	*/

	/**
	 * Set Session Factory to context
	 * @param sessionFactory Session Factory
	 */
	private static void setActiveSessionFactory(SessionFactory sessionFactory) {
		// The key is scoped by class name, so only one active factory is held per request context,
		// and the last call wins.
		RequestContext.currentContext().setAttribute(EntityIntegrator.class.getName() + "::ActiveSessionFactory", sessionFactory);
	}

	/**
	 * Get Active Session Factory
	 * @return Active Session Factory
	 */
	public static SessionFactory getActiveSessionFactory() {
		return (SessionFactory)RequestContext.currentContext().getAttribute(EntityIntegrator.class.getName() + "::ActiveSessionFactory");
	}

	/**
	 * Get Audit ID from Active Session Factory
	 * @return Audit ID
	 */
	public static String getAuditIdentifier() {
		return getAuditIdentifier(getActiveSessionFactory());
	}

	/**
	 * Get Audit ID
	 * @param sessionFactory	Session Factory
	 * @return String 
	 */
	public static String getAuditIdentifier(SessionFactory sessionFactory) {
		// Returns an empty string, never null, when the factory is null or has no audit identifier
		// set.
		return ObjectHelper.callOrElse(
			null != sessionFactory, 
			() -> ObjectHelper.useOrDefault((String)sessionFactory.getProperties().get(EntityIntegrator.AUDIT_IDENTIFIER), ""), 
			() -> ""
		);
	}

	/**
	 * Get Audit Session Factory
	 * @param sessionFactory	Session Factory
	 * @return SessionFactory 
	 */
	public static SessionFactory getAuditSessionFactory(SessionFactory sessionFactory) {
		// Returns null when the factory is null or no audit session factory was stored.
		return ObjectHelper.callIf(null != sessionFactory, () -> (SessionFactory)sessionFactory.getProperties().get(EntityIntegrator.AUDIT_SESSION_FACTORY));
	}

	/**
	 * Set Audit ID to Properties
	 * @param auditId 			Audit ID
	 * @param settings			Settings
	 * @param auditSessionFactory	Audit Session Factory
	 */
	public static void setAuditSessionFactory(String auditId, Map<String, Object> settings, SessionFactory auditSessionFactory) {
		String idAudit = (auditId != null ? String.valueOf(auditId).trim() : "");
		ErrorHelper.throwBlank(idAudit, () -> "Audit ID required");
		// The trimmed ID must be one or more groups of lowercase letters and digits joined by
		// single underscores, matched against the whole string. For example "audit_log_2" passes,
		// while "Audit", "_log", "a__b" and "a-b" are rejected. A null or all-blank ID fails the
		// blank check before the pattern is tried.
		ErrorHelper.throwIf(!Pattern.matches(EntityIntegrator.REGEX_AUDIT_ID, idAudit), () -> StringHelper.format("Invalid Audit ID pattern: {}", idAudit));
		settings.put(EntityIntegrator.AUDIT_IDENTIFIER,idAudit);
		// The audit session factory is written only when given, so a value already in the map is
		// kept otherwise. The ID is always overwritten, and the map must accept puts.
		if (auditSessionFactory != null) {
			settings.put(EntityIntegrator.AUDIT_SESSION_FACTORY, auditSessionFactory);
		}
	}

	/**
	 * Set Audit ID to Properties
	 * @param auditId 			Audit ID
	 * @param settings			Settings
	 */
	public static void setAuditSessionFactory(String auditId, Map<String, Object> settings) {
		setAuditSessionFactory(auditId, settings, null);
	}

	/**
	 * Set Audit ID to Entity Manager Factory
	 * @param auditId 				Audit ID
	 * @param entityManagerFactory	Entity Manager Factory
	 * @param auditSessionFactory		Audit Session Factory
	 */
	public static void setAuditSessionFactory(String auditId, EntityManagerFactory entityManagerFactory, SessionFactory auditSessionFactory) {
		setAuditSessionFactory(auditId, entityManagerFactory.getProperties(), auditSessionFactory);
	}

	/**
	 * Set Audit ID to Entity Manager Factory
	 * @param auditId 				Audit ID
	 * @param entityManagerFactory	Entity Manager Factory
	 */
	public static void setAuditSessionFactory(String auditId, EntityManagerFactory entityManagerFactory) {
		setAuditSessionFactory(auditId, entityManagerFactory, null);
	}

	/**
	 * Get Audit Bean Name
	 * @param sessionFactory	Session Factory
	 * @return String 
	 */
	public static String getAuditBeanName(SessionFactory sessionFactory) {
		return ObjectHelper.callIf(null != sessionFactory, () -> (String)sessionFactory.getProperties().get(EntityIntegrator.AUDIT_BEAN_NAME));
	}

	/**
	 * Get Entity PRE Listener
	 * @param sessionFactory Session Factory
	 * @return Entity PRE Listeners
	 */
	public static Collection<EntityPreListener> getEntityPreListeners(SessionFactory sessionFactory) {
		// Finding listeners also records this factory as the active one in the current request
		// context. getAuditIdentifier() without arguments depends on that side effect.
		@SuppressWarnings("unchecked")
		Collection<EntityPreListener> listeners = (Collection<EntityPreListener>)sessionFactory.getProperties().get(EntityIntegrator.ENTITY_PRE_LISTENERS);
		if (listeners != null) {
			setActiveSessionFactory(sessionFactory);
		}
		return listeners;
	}

	/**
	 * Get Entity POST Listener
	 * @param sessionFactory Session Factory
	 * @return Entity POST Listeners
	 */
	public static Collection<EntityPostListener> getEntityPostListeners(SessionFactory sessionFactory) {
		@SuppressWarnings("unchecked")
		Collection<EntityPostListener> listeners = (Collection<EntityPostListener>)sessionFactory.getProperties().get(EntityIntegrator.ENTITY_POST_LISTENERS);
		if (listeners != null) {
			setActiveSessionFactory(sessionFactory);
		}
		return listeners;
	}

	/*
	--- ---------------------------------------------------------------------------
	|
	| Static accessor for ENTITY LISTENER
	|
	--- ---------------------------------------------------------------------------
	*/

	/**
	 * apply pre-insert listener
	 * <br><br>
	 * @param sessionFactory session factory
	 * @param entities 		 entity list
	 */
	public static void applyPreInsertListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPreInsert(sessionFactory, entities);
	}

	/**
	 * apply post-insert listener
	 * <br><br>
	 * @param sessionFactory 	session factory
	 * @param entities 			entity list
	 */
	public static void applyPostInsertListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPostInsert(sessionFactory, entities);
	}

	/**
	 * queue post-insert listener to current session
	 * <br><br>
	 * @param session 		session
	 * @param entities 		entity list
	 */
	public static void queuePostInsertListener(SharedSessionContract session, Object... entities) {
		// The code 1 marks insert here, 2 marks update and 3 marks delete. The queue interprets
		// these values.
		InternalClass.PostListener.queue(session, InternalClass.Action.INSERT, entities);
	}

	/**
	 * apply pre-update listener
	 * <br><br>
	 * @param sessionFactory 	session factory
	 * @param entities 			entity list
	 */
	public static void applyPreUpdateListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPreUpdate(sessionFactory, entities);
	}

	/**
	 * apply post-update listener
	 * <br><br>
	 * @param sessionFactory 	session factory
	 * @param entities 			entity list
	 */
	public static void applyPostUpdateListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPostUpdate(sessionFactory, entities);
	}

	/**
	 * queue post-update listener to current session
	 * <br><br>
	 * @param session 		session
	 * @param entities 		entity list
	 */
	public static void queuePostUpdateListener(SharedSessionContract session, Object... entities) {
		InternalClass.PostListener.queue(session, InternalClass.Action.UPDATE, entities);
	}

	/**
	 * apply pre-delete listener
	 * <br><br>
	 * @param sessionFactory session factory
	 * @param entities 		 entity list
	 */
	public static void applyPreDeleteListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPreDelete(sessionFactory, entities);
	}

	/**
	 * apply post-delete listener
	 * <br><br>
	 * @param sessionFactory session factory
	 * @param entities 		 entity list
	 */
	public static void applyPostDeleteListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPostDelete(sessionFactory, entities);
	}

	/**
	 * queue post-delete listener to current session
	 * <br><br>
	 * @param session 		session
	 * @param entities 		entity list
	 */
	public static void queuePostDeleteListener(SharedSessionContract session, Object... entities) {
		InternalClass.PostListener.queue(session, InternalClass.Action.DELETE, entities);
	}

}
