/*
 * Builds a standalone Hibernate bootstrap (service registry, metadata, session factory, JDBC
 * environment, metadata building context and SQL string generation context) from a transaction
 * manager, an existing session factory, or a settings map with optional entity classes. While each
 * entity class is registered, it records in two static maps keyed by class the @Id fields of
 * entities that have more than one id, and which entities have an identifier generator. Audit
 * settings and entity pre/post listener collections are stored in factory property maps and read
 * back by static helpers. A listener lookup also marks its factory as active for the current
 * request, and the no-argument getAuditIdentifier reads from that factory. destroy closes the
 * session factory and releases the registry.
 */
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

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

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

public final class EntityIntegrator {

	/**
	 * Public settings key; the constructor always overrides it with "none" when building the
	 * registry, while getSettings still returns the caller's original value.
	 */
	public static final String HBM2DDL_AUTO					= "hibernate.hbm2ddl.auto";
	
	/**
	 * Listener collections are written under these keys into EntityManagerFactory properties and
	 * read back from SessionFactory properties by getEntityPreListeners and
	 * getEntityPostListeners.
	 */
	private static final String ENTITY_PRE_LISTENERS 		= "hibernate.entity_pre_listeners";
	private static final String ENTITY_POST_LISTENERS 		= "hibernate.entity_post_listeners";
	
	private static final String AUDIT_IDENTIFIER 			= "hibernate.audit_identifier";
	private static final String AUDIT_SESSION_FACTORY 		= "hibernate.audit_session_factory";
	/**
	 * Only read here, by getAuditBeanName; nothing in this class writes it.
	 */
	private static final String AUDIT_BEAN_NAME 			= "hibernate.audit_bean_name";
	
	/**
	 * Accepts runs of lowercase letters or digits joined by single underscores. For example
	 * "audit_db1" matches, while "_audit", "audit__x", "audit_" and "Audit" do not.
	 */
	private static final String REGEX_AUDIT_ID 				= ""
			+ "[a-z0-9]"				// 1 posisi: a-z or 0-9
			+ "+"						// 1 posisi atau lebih
			+ "(?:"						// General group, tidak di-capture
			+ "_"						// karakter '_'
			+ "[a-z0-9]"				// 1 posisi: a-z or 0-9
			+ "+)*";					// 1 posisi atau lebih
	
	private static Map<Class<?>, List<Field>> compositeIds 		= new HashMap<>();	
	/**
	 * Only key presence is read (hasIdGenerator); the stored list of field/generator pairs is
	 * never consulted by the shown code.
	 */
	private static Map<Class<?>, List<IdGenerator>> generatorIds 		= new HashMap<>();
	
	private final ServiceRegistry serviceRegistry;
	private final Map<String, Object> settings;
		
	private final MetadataBuildingContext metadataBuildingContext;
	private final Metadata metadata;
	private final MetadataSources metadataSources;
	private final SessionFactoryImplementor sessionFactory;
	
	private final Dialect dialect;
	private final DatabaseType databaseType;
	private final JdbcEnvironment jdbcEnvironment;
	private final SqlStringGenerationContext sqlStringGenerationContext;
		
	/**
	 * Sources are chosen in order of precedence: a non-null transactionManager wins over
	 * sessionFactory, and either one causes settings and annotatedClasses to be ignored.
	 */
	@SuppressWarnings("unchecked")
	private EntityIntegrator(
		PlatformTransactionManager transactionManager,
		SessionFactory sessionFactory,
		Map<String, Object> settings,
		Collection<Class<?>> annotatedClasses
	) {		
		Map<String, Object> settings0 = null;
		Collection<Class<?>> annotatedClasses0 = null;
		
		// Settings and entity classes are taken from the factory behind the transaction manager,
		// so the new bootstrap mirrors that existing configuration.
		if (transactionManager != null) {
			SettingsAndEntities se = new SettingsAndEntities(transactionManager);
			settings0 = se.settings;
			annotatedClasses0 = se.entities;
		} else if (sessionFactory != null) {
			SettingsAndEntities se = new SettingsAndEntities(sessionFactory);
			settings0 = se.settings;
			annotatedClasses0 = se.entities;
		} else {
			settings0 = settings;
			annotatedClasses0 = annotatedClasses;
		}
				
		// build the ServiceRegistry
		BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder().enableAutoClose().build();
		// With auto-close on, destroying the standard registry also closes this bootstrap
		// registry.
		// No schema generation on the database the settings point at; getSettings keeps the value.
		StandardServiceRegistry standardRegistry = new StandardServiceRegistryBuilder(bootstrapServiceRegistry)
				.applySettings(settings0)
				.applySetting(HBM2DDL_AUTO, "none")
				.build();

		// build the Metadata
		MetadataSources sources = new MetadataSources(standardRegistry);
		// A null collection registers no entities, so the metadata and session factory are built
		// with no mapped classes. The static id maps are updated here even if the build below
		// later fails.
		if (annotatedClasses0 != null) {
			for (Class<?> entity : annotatedClasses0) {
				sources.addAnnotatedClass(entity);
				findCompositeAndGeneratorId(entity);
			}
		}
		
		this.serviceRegistry 		= standardRegistry;	
		this.metadataSources 		= sources;
		// If building the metadata or the session factory throws, the registry is destroyed before
		// rethrowing, so the bootstrap registry it auto-closes is released as well.
		try {
			this.metadata 				= metadataSources.buildMetadata();
			this.sessionFactory 		= (SessionFactoryImplementor) metadata.getSessionFactoryBuilder().build();
		} catch (RuntimeException e) {
			StandardServiceRegistryBuilder.destroy(standardRegistry);
			throw e;
		}
		this.dialect 				= this.sessionFactory.getJdbcServices().getDialect();
		this.databaseType 			= DatabaseType.of(dialect);
		// Read-only view over the source map, not a copy, so later changes to that map stay
		// visible through getSettings.
		this.settings 				= (Map<String, Object>) Collections.unmodifiableMap(settings0);
		
		// JdbcEnvironment
		this.jdbcEnvironment = new JdbcEnvironmentImpl(
			(ServiceRegistryImplementor) serviceRegistry, 
			metadata.getDatabase().getDialect()
		);
		
		// MetadataBuildingContext
		MetadataBuilderImpl.MetadataBuildingOptionsImpl metadataBuildingOptions = new MetadataBuilderImpl.MetadataBuildingOptionsImpl(standardRegistry); 
		// The options and the bootstrap context refer to each other, so setBootstrapContext must
		// run before the collector and root context are created from them.
		BootstrapContext bootstrapContext = new BootstrapContextImpl(standardRegistry, metadataBuildingOptions);
		metadataBuildingOptions.setBootstrapContext(bootstrapContext);
		InFlightMetadataCollector metadataCollector = new InFlightMetadataCollectorImpl(bootstrapContext, metadataBuildingOptions);
		// This building context is separate from the one that produced the metadata above; it
		// shares only the same service registry.
		this.metadataBuildingContext = new MetadataBuildingContextRootImpl("", bootstrapContext, metadataBuildingOptions, metadataCollector);
		
		// SqlStringGenerationContext
		this.sqlStringGenerationContext = SqlStringGenerationContextImpl.fromConfigurationMap(
			this.jdbcEnvironment, 
			metadata.getDatabase(),
			this.settings
		);
				
	}
	
	public Metadata getMetadata() {
		return metadata;
	}
	
	public SessionFactoryImplementor getSessionFactory() {
		return sessionFactory;
	}
	
	public JdbcEnvironment getJdbcEnvironment() {
		return jdbcEnvironment;
	}
	
	public MetadataBuildingContext getMetadataBuildingContext() {
		return metadataBuildingContext;
	}
	
	public SqlStringGenerationContext getSqlStringGenerationContext() {
		return sqlStringGenerationContext;
	}
	
	public Map<String, Object> getSettings() {
		return settings;
	}

	public Collection<Class<?>> getAnnotatedClasses() {
		return metadataSources.getAnnotatedClasses();
	}
	
	/**
	 * Each call takes a fresh JDBC connection from the session factory's ConnectionProvider; the
	 * caller owns it and must close it.
	 */
	public Connection getConnection() throws SQLException {
		return sessionFactory.getSessionFactoryOptions()
				.getServiceRegistry()
				.getService(ConnectionProvider.class)
				.getConnection();
	}

	public Dialect getDialect() {
		return dialect;
	}

	protected DatabaseType getDatabaseType() {
		return databaseType;
	}

	/**
	 * The finally block destroys the registry even when closing the session factory throws.
	 */
	protected void destroy() {
		try {
			sessionFactory.close();
		} finally {
			StandardServiceRegistryBuilder.destroy(serviceRegistry);
		}
	}

	
	
	/**
	 * Settings and entity classes are read from the factory's properties and metamodel.
	 */
	public static EntityIntegrator of(SessionFactory sessionFactory) {
		return new EntityIntegrator(null, sessionFactory, null, null);
	}
	
	/**
	 * Builds from the caller's settings and registers each given class as an annotated entity.
	 */
	public static EntityIntegrator of(Map<String, Object> settings, Collection<Class<?>> annotatedClasses) {
		return new EntityIntegrator(null, null, settings, annotatedClasses);
	}
	
	/**
	 * Builds with no annotated entity classes.
	 */
	public static EntityIntegrator of(Map<String, Object> settings) {
		return new EntityIntegrator(null, null, settings, null);
	}
	
	/**
	 * The manager must expose getEntityManagerFactory or getSessionFactory; otherwise construction
	 * throws.
	 */
	public static EntityIntegrator of(PlatformTransactionManager transactionManager) {
		return new EntityIntegrator(transactionManager, null, null, null);
	}
	
	// List of composite @Id
	static List<Field> getCompositeIds(Class<?> entity) {
		// Returns null for a class that has zero or one @Id field, or that no instance has
		// registered yet.
		return compositeIds.get(entity);
	}

	// List of @Id with IdentifierGenerator
	static boolean hasIdGenerator(Class<?> entity) {
		// True only if at least one @Id field of the class, including inherited ones, had an
		// identifier generator at registration.
		return generatorIds.containsKey(entity);
	}

	// Listener
	static void setEntityPreListeners(EntityManagerFactory entityManagerFactory, Collection<EntityPreListener> entityPreListeners) {
		final String key = ENTITY_PRE_LISTENERS;
		// A null factory or null collection is ignored; otherwise any collection already stored
		// under the key is replaced.
		if (entityManagerFactory != null && entityPreListeners != null) {
			entityManagerFactory.getProperties().put(key, entityPreListeners);
		}
	}
	
	static void setEntityPostListeners(EntityManagerFactory entityManagerFactory, Collection<EntityPostListener> entityPostListeners) {
		final String key = ENTITY_POST_LISTENERS;
		if (entityManagerFactory != null && entityPostListeners != null) {
			entityManagerFactory.getProperties().put(key, entityPostListeners);
		}
	}
	
	private static void findCompositeAndGeneratorId(Class<?> entityClass) {
		Set<Field> compositeIds = new HashSet<>();
		Set<IdGenerator> generators = new HashSet<>();	
		Class<?> currentClass = entityClass;
		
		// get data from field, include superclass
		while (currentClass != null) { 
			Field[] fields = currentClass.getDeclaredFields();
            for (Field f : fields) {
            	findCompositeAndGeneratorIdByField(f, compositeIds, generators);
            }
            currentClass = currentClass.getSuperclass();
        }
		
		// Composite Id
		if (compositeIds.size() > 1 && EntityIntegrator.compositeIds.getOrDefault(entityClass, null) == null) {
			List<Field> fields = new ArrayList<>();
			for (Field field : compositeIds) {
				// Made accessible once here so callers of getCompositeIds can read private id
				// fields reflectively. Iteration order comes from a HashSet, so the list order is
				// not fixed.
				ObjectHelper.setAccessible(field, true);
				fields.add(field);
			}
			EntityIntegrator.compositeIds.put(entityClass, Collections.unmodifiableList(fields));
		}
		// IdentifierGenerator
		if (!generators.isEmpty() && EntityIntegrator.generatorIds.getOrDefault(entityClass, null) == null) {
			EntityIntegrator.generatorIds.put(entityClass, Collections.unmodifiableList(new ArrayList<>(generators)));
		}
	}
	
	private static void findCompositeAndGeneratorIdByField(Field field, Set<Field> compositeIds, Set<IdGenerator> generatorIds) {
		Id id = EntityHelper0.getAnnotation(Id.class, field);
		if (id != null) {
    		compositeIds.add(field);	
    		
    		final IdentifierGenerator identifierGenerator = EntityHelper0.getIdentifierGenerator(field);    		
    		ObjectHelper.runIf(
    			identifierGenerator != null, 
    			() -> generatorIds.add(new IdGenerator(field, identifierGenerator))
    		);
		}	
	}
		
	/**
	 * Any failure returns null, including a missing method, a result that is not an
	 * EntityManagerFactory (ClassCastException), or a null manager (NullPointerException).
	 */
	static EntityManagerFactory entityManagerFactory(PlatformTransactionManager transactionManager) {
		try {
			return (EntityManagerFactory) transactionManager.getClass()
					.getMethod("getEntityManagerFactory")
					.invoke(transactionManager);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Same reflective lookup as above, for getSessionFactory; every exception maps to null.
	 */
	static SessionFactory sessionFactory(PlatformTransactionManager transactionManager) {		
		try {
			return (SessionFactory) transactionManager.getClass()
					.getMethod("getSessionFactory")
					.invoke(transactionManager);
		} catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * Collects the configuration and the Java types of all mapped entities from an existing
	 * factory, for use by the constructor.
	 */
	private static final class SettingsAndEntities {
		
		private Map<String, Object> settings;
		private Set<Class<?>> entities = new HashSet<>();
		
		/**
		 * Tries the EntityManagerFactory first and falls back to the SessionFactory; if both are
		 * null, it throws with the manager's class in the message.
		 */
		private SettingsAndEntities(PlatformTransactionManager transactionManager) {
			Metamodel metamodel = null;
			EntityManagerFactory entityManagerFactory = EntityIntegrator.entityManagerFactory(transactionManager);
			if (entityManagerFactory != null) {
				this.settings = entityManagerFactory.getProperties();
				metamodel = entityManagerFactory.getMetamodel();
			} else {
				SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor)EntityIntegrator.sessionFactory(transactionManager);
				if (sessionFactory != null) {
					this.settings = sessionFactory.getProperties();
					metamodel = DepreHelper.getMetamodel(sessionFactory);
				} else {
					throw ErrorHelper.exception(
						"Unsupported Transaction Manager: " + transactionManager.getClass()
					);
				}
			}
			// Null properties become an empty map, so the constructor never receives null settings
			// from this path.
			this.settings = ObjectHelper.useOrDefault(this.settings, HashMap::new);
			if (metamodel != null) {
				for (EntityType<?> type : metamodel.getEntities()) {
					this.entities.add(type.getJavaType());
				}
			}
		}
		
		/**
		 * Assumes a non-null factory that is a SessionFactoryImplementor; the cast is unchecked
		 * here.
		 */
		private SettingsAndEntities(SessionFactory sessionFactory) {
			Metamodel metamodel = DepreHelper.getMetamodel((SessionFactoryImplementor)sessionFactory);
			this.settings = sessionFactory.getProperties();
			for (EntityType<?> type : metamodel.getEntities()) {
				this.entities.add(type.getJavaType());
			}
		}		
		
	}
	
	private static final class IdGenerator {
		private final Field field;
		private final IdentifierGenerator identifierGenerator;
		
		IdGenerator(Field field, IdentifierGenerator identifierGenerator) {
			this.field = field;
			this.identifierGenerator = identifierGenerator;
		}

		public Field getField() {
			return field;
		}

		public IdentifierGenerator getIdentifierGenerator() {
			return identifierGenerator;
		}
	
	}


	private static void setActiveSessionFactory(SessionFactory sessionFactory) {
		// Stored per RequestContext under a key prefixed with this class's name, so each request
		// sees only the factory it last touched.
		RequestContext.currentContext().setAttribute(EntityIntegrator.class.getName() + "::ActiveSessionFactory", sessionFactory);
	}
	
	public static SessionFactory getActiveSessionFactory() {
		// Returns whatever setActiveSessionFactory last stored in the current request, which
		// happens only when a listener lookup found a non-null collection.
		return (SessionFactory) RequestContext.currentContext().getAttribute(EntityIntegrator.class.getName() + "::ActiveSessionFactory");
	}

	// Kebutuhan Audit
	public static String getAuditIdentifier() {
		// Returns an empty string when no factory is active for the current request.
		return getAuditIdentifier(getActiveSessionFactory());
	}
	
	public static String getAuditIdentifier(SessionFactory sessionFactory) {
		if (sessionFactory == null) {
			// A null factory and a missing key both yield an empty string, so callers cannot tell
			// them apart.
			return "";
		}
		String identifier = (String) sessionFactory.getProperties().get(AUDIT_IDENTIFIER);
		return identifier != null ? identifier : "";
	}
	
	public static SessionFactory getAuditSessionFactory(SessionFactory sessionFactory) {
		if (sessionFactory == null) {
			return null;
		}
		// Null when no audit session factory was registered through setAuditSessionFactory.
		return (SessionFactory) sessionFactory.getProperties().get(AUDIT_SESSION_FACTORY);
	}
	
	public static void setAuditSessionFactory(String id, Map<String, Object> settings, SessionFactory auditSessionFactory) {
		// The id is trimmed before validation. For example, "  audit_1 " becomes "audit_1" and
		// passes, while null becomes "" and fails the blank check before the pattern check runs.
		final String ID = id != null ? String.valueOf(id).trim() : "";
		ErrorHelper.throwBlank(ID, "Audit ID required");
		ErrorHelper.throwIf(!Pattern.matches(REGEX_AUDIT_ID, ID), "Invalid Audit ID pattern: {}", ID);
		// The settings map must be mutable. When auditSessionFactory is null, any factory already
		// stored under its key is left as it was.
		settings.put(AUDIT_IDENTIFIER, ID);
		if (auditSessionFactory != null) {
			settings.put(AUDIT_SESSION_FACTORY, auditSessionFactory);
		}
	}
	
	public static void setAuditSessionFactory(String id, Map<String, Object> settings) {
		setAuditSessionFactory(id, settings, null);
	}
	
	public static void setAuditSessionFactory(String id, EntityManagerFactory entityManagerFactory, SessionFactory auditSessionFactory) {
		// Writes into the map returned by getProperties; whether that changes the factory's
		// effective configuration depends on that implementation.
		setAuditSessionFactory(id, entityManagerFactory.getProperties(), auditSessionFactory);
	}
	
	public static void setAuditSessionFactory(String id, EntityManagerFactory entityManagerFactory) {
		setAuditSessionFactory(id, entityManagerFactory, null);
	}
	
	public static String getAuditBeanName(SessionFactory sessionFactory) {
		if (sessionFactory == null) {
			return null;
		}
		return (String) sessionFactory.getProperties().get(AUDIT_BEAN_NAME);
	}
	
	public static Collection<EntityPreListener> getEntityPreListeners(SessionFactory sessionFactory) {
		final String key = ENTITY_PRE_LISTENERS;
		// Returning a non-null collection also marks this factory active for the current request,
		// which getAuditIdentifier() then relies on.
		Collection<EntityPreListener> entityPreListeners = (Collection<EntityPreListener>)sessionFactory.getProperties().get(key);
		if (entityPreListeners != null) {
			setActiveSessionFactory(sessionFactory);
		}
		return entityPreListeners;
	}
	
	public static Collection<EntityPostListener> getEntityPostListeners(SessionFactory sessionFactory) {
		final String key = ENTITY_POST_LISTENERS;
		// Same side effect as the pre-listener lookup: a found collection makes this factory the
		// request's active one.
		Collection<EntityPostListener> entityPostListeners = (Collection<EntityPostListener>)sessionFactory.getProperties().get(key);
		if (entityPostListeners != null) {
			setActiveSessionFactory(sessionFactory);
		}
		return entityPostListeners;
	}
	
	// PRE INSERT
	public static void applyPreInsertListener(SessionFactory sessionFactory, Object... entities) {
		// Runs pre-insert handling immediately for each given entity against the given factory.
		InternalClass.Stage.onPreInsert(sessionFactory, entities);
	}
	
	// POST INSERT
	public static void applyPostInsertListener(SessionFactory sessionFactory, Object... entities) {
		InternalClass.Stage.onPostInsert(sessionFactory, entities);
	}
	
	// queue type 1: insert
	public static void queuePostInsertListener(SharedSessionContract session, Object... entities) {
		// Defers post-insert handling by queueing the entities on the session with type code 1;
		// update uses 2 and delete uses 3.
		InternalClass.PostListener.queue(session, 1, entities);
	}
	
	// PRE UPDATE
	public static void applyPreUpdateListener(SessionFactory sessionFactory, Object... entities) {
		// Runs pre-update handling immediately for the given entities.
		InternalClass.Stage.onPreUpdate(sessionFactory, entities);
	}
	
	// POST UPDATE
	public static void applyPostUpdateListener(SessionFactory sessionFactory, Object... entities) {
		// Runs post-update handling immediately, unlike queuePostUpdateListener, which defers it
		// through the session.
		InternalClass.Stage.onPostUpdate(sessionFactory, entities);
	}
	
	// queue type 2: update
	public static void queuePostUpdateListener(SharedSessionContract session, Object... entities) {
		InternalClass.PostListener.queue(session, 2, entities);
	}

	// PRE DELETE
	public static void applyPreDeleteListener(SessionFactory sessionFactory, Object... entities) {
		// Runs pre-delete handling immediately for the given entities.
		InternalClass.Stage.onPreDelete(sessionFactory, entities);
	}
	
	// POST DELETE
	public static void applyPostDeleteListener(SessionFactory sessionFactory, Object... entities) {
		// Runs post-delete handling immediately for the given entities.
		InternalClass.Stage.onPostDelete(sessionFactory, entities);
	}
	
	// queue type 3: delete
	public static void queuePostDeleteListener(SharedSessionContract session, Object... entities) {
		InternalClass.PostListener.queue(session, 3, entities);
	}
	
}
