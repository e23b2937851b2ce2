package net.alsazo.springboot.entity;

import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.GeneratedValue;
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
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.SessionFactory;
import org.hibernate.annotations.GenericGenerator;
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
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.Assert;

/**
 * Integration access to EntityManagerFactory dan SessionFactory.
 */
public final class EntityIntegrator  {
	
	// =================== 
	// CONSTANTS 
	// ===================
	
	/**
	 * Property <code>hibernate.entity_pre_listeners</code>.
	 */
	private static final String ENTITY_PRE_LISTENERS = "hibernate.entity_pre_listeners";
	
	/**
	 * Property <code>hibernate.entity_post_listeners</code>.
	 */
	private static final String ENTITY_POST_LISTENERS = "hibernate.entity_post_listeners";
	
	/**
	 * Property <code>hibernate.audit_identifier</code>.
	 */
	private static final String AUDIT_IDENTIFIER = "hibernate.audit_identifier";
	
	/**
	 * Property <code>hibernate.audit_session_factory</code>.
	 */
	private static final String AUDIT_SESSION_FACTORY = "hibernate.audit_session_factory";
	
	/**
	 * Property <code>hibernate.audit_bean_name</code>.
	 */
	private static final String AUDIT_BEAN_NAME = "hibernate.audit_bean_name";
	
	
	
	// =================== 
	// STATIC FIELD 
	// ===================
	
	/**
	 * Objek <code>Map&lt;Class&lt;?&gt;, List&lt;Field&gt;&gt;</code> dengan key entity class dan value list field id.
	 */
	private static Map<Class<?>, List<Field>> compositeIds = new HashMap<>();
	
	/**
	 * Objek <code>Map&lt;Class&lt;?&gt;, List&lt;IdGenerator&gt;&gt;</code>.
	 */
	private static Map<Class<?>, List<IdGenerator>> generatorIds = new HashMap<>();
	

	
	// =================== 
	// FIELD 
	// ===================
	
	/**
	 * Instance dari <code>ServiceRegistry</code>.
	 */
	private final ServiceRegistry serviceRegistry;
	
	/**
	 * Instance dari <code>Map</code>&lt;String, Object&gt; berisi property hibernate
	 */
	private final Map<String, Object> settings;
	
	/**
	 * Instance dari <code>MetadataBuildingContext</code>.
	 */
	private final MetadataBuildingContext metadataBuildingContext;
	
	/**
	 * Instance dari <code>Metadata</code>.
	 */
	private final Metadata metadata;
	
	/**
	 * Instance dari <code>MetadataSources</code>.
	 */
	private final MetadataSources metadataSources;
	
	/**
	 * Instance dari <code>SessionFactoryImplementor</code>.
	 */
	private final SessionFactoryImplementor sessionFactory;
	
	/**
	 * Instance dari <code>Dialect</code>.
	 */
	private final Dialect dialect;
	
	/**
	 * Instance dari <code>DatabaseType</code>.
	 */
	private final DatabaseType databaseType;
	
	/**
	 * Instance dari <code>JdbcEnvironment</code>.
	 */
	private final JdbcEnvironment jdbcEnvironment;
	
	/**
	 * Instance dari <code>SqlStringGenerationContext</code>.
	 */
	private final SqlStringGenerationContext sqlStringGenerationContext;
	

	
	/**
	 * Constructor.
	 * 
	 * @param transactionManager instance dari {@link org.springframework.transaction.PlatformTransactionManager} atau <code>null</code>
	 * @param sessionFactory instance dari {@link org.hibernate.SessionFactory} atau <code>null</code>
	 * @param settings Object <code>Map</code> berisi property hibernate atau <code>null</code>
	 * @param annotatedClasses Object <code>Collection</code>&lt;{@link java.lang.Class}&lt;?&gt;&gt; atau <code>null</code>
	 */
	private EntityIntegrator(
		PlatformTransactionManager transactionManager, 
		SessionFactory sessionFactory, 
		Map<String, Object> settings,
		Collection<Class<?>> annotatedClasses
	) {
		
		// Sources are used in a fixed order: a transaction manager wins over a session factory,
		// which wins over the explicit settings and classes. Arguments from a lower source are
		// ignored when a higher one is given.
		Collection<Class<?>> annotatedClassesEi = null;
		Map<String, Object> settingsEi;
		if (transactionManager != null) {
			SettingsAndEntities sae = new SettingsAndEntities(transactionManager);
			settingsEi = sae.settings;
			annotatedClassesEi = sae.entities;
		} else if (sessionFactory != null) {
			SettingsAndEntities sae = new SettingsAndEntities(sessionFactory);
			settingsEi = sae.settings;
			annotatedClassesEi = sae.entities;
		} else {
			settingsEi = settings;
			annotatedClassesEi = annotatedClasses;
		}
				
        // With auto close, destroying the standard registry in destroy() also closes this
        // bootstrap registry.
        BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder()
            .enableAutoClose() /* enable auto close */
            .build();

        StandardServiceRegistry serviceRegistryEi = new StandardServiceRegistryBuilder(bootstrapServiceRegistry)
            .applySettings(settingsEi) /* configure hibernate */
            .applySetting("hibernate.hbm2ddl.auto", "none") /* no schema generation on the live database */
            .build();
        
        MetadataSources metadataSourcesEi = new MetadataSources(serviceRegistryEi);
		if (annotatedClassesEi != null) {
			for (Class<?> annotatedClass : annotatedClassesEi) {
				metadataSourcesEi.addAnnotatedClass(annotatedClass);
				// ----------- finds the composite id and id with generator
				findCompositeAndGeneratorId(annotatedClass);
			}
		}
		
        this.serviceRegistry = serviceRegistryEi;

        this.metadataSources = metadataSourcesEi;
        
        // Every annotated class must be added to the sources before this call; a class added
        // afterwards is in neither the metadata nor the session factory.
        try {
        this.metadata = metadataSources.buildMetadata(); /* build metadata */
        
        // A new SessionFactory is always built here from the rebuilt metadata, even when one was
        // passed in; a passed factory only supplies the settings and entity classes.
        this.sessionFactory = (SessionFactoryImplementor) metadata
        	.getSessionFactoryBuilder()
        	.build();
        } catch (RuntimeException e) {
        	StandardServiceRegistryBuilder.destroy(serviceRegistryEi);
        	throw e;
        }
        
        this.dialect = this.sessionFactory.getJdbcServices().getDialect();
        this.databaseType = DatabaseType.of(dialect);
        // An unmodifiable view, not a copy: later changes to the underlying map still show through
        // getSettings().
        this.settings = Collections.unmodifiableMap(settingsEi);
             
        // Built separately from the session factory's own JDBC environment, using the dialect
        // resolved for the metadata.
        this.jdbcEnvironment = new JdbcEnvironmentImpl((ServiceRegistryImplementor) serviceRegistry, metadata.getDatabase().getDialect());
        
        // ----------- Metadata Building
		MetadataBuilderImpl.MetadataBuildingOptionsImpl metadataBuildingOptions = new MetadataBuilderImpl.MetadataBuildingOptionsImpl(serviceRegistryEi);
        
		BootstrapContext bootstrapContext = new BootstrapContextImpl(serviceRegistryEi, metadataBuildingOptions);
		// The options must hold the bootstrap context before the collector and the building
		// context are created from them.
		metadataBuildingOptions.setBootstrapContext(bootstrapContext);
		
		InFlightMetadataCollector metadataCollector = new InFlightMetadataCollectorImpl(bootstrapContext, metadataBuildingOptions);
		
		MetadataBuildingContext metadataBuildingContextEi = new MetadataBuildingContextRootImpl(
			"", // persistence units name
			bootstrapContext, 
			metadataBuildingOptions, 
			metadataCollector
		);
		
        this.metadataBuildingContext = metadataBuildingContextEi;
        // ----------- sql string generation context
        this.sqlStringGenerationContext = SqlStringGenerationContextImpl.fromConfigurationMap(
        	jdbcEnvironment, 
        	metadata.getDatabase(),
        	this.settings
        );
        
	}
	
	
	// ===================
	// PUBLIC METHOD
	// ===================
	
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
	 * Each call takes a connection from the provider in the session factory's registry; the caller
	 * must close it.
	 */
	public Connection getConnection() throws SQLException {
		ConnectionProvider connectionProvider = sessionFactory
			.getSessionFactoryOptions()
			.getServiceRegistry()
			.getService(ConnectionProvider.class);
		return connectionProvider.getConnection();
	}
	
	public Dialect getDialect() {
		return dialect;
	}
	
	// ===================
	// PROTECTED METHOD 
	// ===================
	
	protected DatabaseType getDatabaseType() {
		return databaseType;
	}
	
	protected void destroy() {
		sessionFactory.close();
		StandardServiceRegistryBuilder.destroy(serviceRegistry);
	}
	
	
	// ==================
	// STATIC METHOD
	// ==================
	
	/**
	 * Membuat objek EntityIntegrator dari objek <code>SessionFactory</code>.
	 * 
	 * @param sessionFactory instance dari <code>SessionFactory</code>
	 * 
	 * @return instance dari {@link net.alsazo.springboot.entity.EntityIntegrator}
	 */
	public static EntityIntegrator of(SessionFactory sessionFactory) {
		return new EntityIntegrator(null, sessionFactory, null, null);
	}
	
	/**
	 * Membuat objek EntityIntegrator dari objek <code>Map</code>&lt;String, Object&gt; dan <code>Collection</code>&lt;{@link java.lang.Class}&lt;?&gt;&gt;. 
	 * Objek <code>Map</code> merupakan properti dari Hibernate, <code>Collection</code>&lt;{@link java.lang.Class}&lt;?&gt;&gt; merupakan Entity class
	 * yang bersifat {@link jakarta.persistence.Entity}.
	 * 
	 * @param settings Objek <code>Map</code>&lt;String, Object&gt;
	 * @param annotatedClasses Objek <code>Collection</code>&lt;{@link java.lang.Class}&lt;?&gt;&gt;
	 * 
	 * @return instance dari {@link net.alsazo.springboot.entity.EntityIntegrator}
	 */
	public static EntityIntegrator of(Map<String, Object> settings, Collection<Class<?>> annotatedClasses) {
		return new EntityIntegrator(null, null, settings, annotatedClasses);
	}
	
	/**
	 * Membuat objek EntityIntegrator dari objek <code>Map</code>&lt;String, Object&gt;. Objek <code>Map</code> merupakan properti
	 * dari Hibernate.
	 * 
	 * @param settings Objek <code>Map</code>&lt;String, Object&gt;
	 * 
	 * @return instance dari {@link net.alsazo.springboot.entity.EntityIntegrator}
	 */
	public static EntityIntegrator of(Map<String, Object> settings) {
		return new EntityIntegrator(null, null, settings, null);
	}
	
	/**
	 * Membuat objek EntityIntegrator dari objek {@link org.springframework.transaction.PlatformTransactionManager}.
	 * Transaction manager harus memiliki method <code>getEntityManagerFactory</code> atau <code>getSessionFactory</code>.
	 * 
	 * @param transactionManager instance {@link org.springframework.transaction.PlatformTransactionManager}
	 * 
	 * @return instance dari {@link net.alsazo.springboot.entity.EntityIntegrator}
	 */
	public static EntityIntegrator of(PlatformTransactionManager transactionManager) {
		return new EntityIntegrator(transactionManager, null, null, null);
	}
	
	
	static List<Field> getCompositeIds(Class<?> entityClass) {
		return compositeIds.get(entityClass);
	}
	
	static boolean hasIdGenerator(Class<?> entityClass) {
		return generatorIds.containsKey(entityClass);
	}
	
	@SuppressWarnings("unchecked")
	static void setEntityPreListeners(EntityManagerFactory entityManagerFactory, List<EntityPreListener> entityPreListeners) {
		// Does nothing when either argument is null; otherwise the factory's property map must
		// accept writes.
		if (entityManagerFactory != null && entityPreListeners != null) {
			entityManagerFactory
				.getProperties()
				.put(ENTITY_PRE_LISTENERS, entityPreListeners);
		}		
	}
	
	@SuppressWarnings("unchecked")
	static void setEntityPostListeners(EntityManagerFactory entityManagerFactory, List<EntityPostListener> entityPostListeners) {
		// Does nothing when either argument is null; otherwise the factory's property map must
		// accept writes.
		if (entityManagerFactory != null && entityPostListeners != null) {
			entityManagerFactory
				.getProperties()
				.put(ENTITY_POST_LISTENERS, entityPostListeners);
		}		
	}

	private static void findCompositeAndGeneratorId(Class<?> entityClass) {
		Set<Field> compositeIdFields = new HashSet<>();
		Set<IdGenerator> generatorIdFields = new HashSet<>();
		Class<?> theClass = entityClass;
		while (theClass != null) {
			for (Field field : theClass.getDeclaredFields()) {
				Id id = EntityInfo0.getAnnotation(Id.class, field);
				if (id != null) {
					compositeIdFields.add(field);
					GenericGenerator genericGenerator = EntityInfo0.getAnnotation(GenericGenerator.class, field);
		        	GeneratedValue generatedValue = EntityInfo0.getAnnotation(GeneratedValue.class, field);
		        	if (genericGenerator != null || generatedValue != null) {
		        		generatorIdFields.add(new IdGenerator(field, genericGenerator, generatedValue));
		        	}
				}
			}
			theClass = theClass.getSuperclass();
		}
		// Only an entity with two or more @Id fields, inherited ones included, is recorded as
		// composite. The first entry for a class is kept and later scans never replace it.
		if (compositeIdFields.size() > 1 && compositeIds.getOrDefault(entityClass, null) == null) {
			// Field order comes from a HashSet, so it is not declaration order and may differ
			// between runs.
			List<Field> fields = new ArrayList<>();
			for (Field field : compositeIdFields) {
				// Made accessible once here so users of getCompositeIds can read the id values
				// directly.
				field.setAccessible(true);
				fields.add(field);
			}
			compositeIds.put(entityClass, Collections.unmodifiableList(fields));
		}
		if (!generatorIdFields.isEmpty() && generatorIds.getOrDefault(entityClass, null) == null) {
			generatorIds.put(entityClass, Collections.unmodifiableList(new ArrayList<>(generatorIdFields)));
		}
	}
	
	
	static EntityManagerFactory entityManagerFactory(PlatformTransactionManager transactionManager) {
		// Looked up by reflection so any transaction manager exposing getEntityManagerFactory
		// works. A missing method, a failed call or a result of the wrong type all yield null.
		try {
			return (EntityManagerFactory) transactionManager.getClass()
				.getMethod("getEntityManagerFactory")
				.invoke(transactionManager);			
		} catch (Exception e) {
			// Nothing Todo
		}
		return null;
	}
	
	static SessionFactory sessionFactory(PlatformTransactionManager transactionManager) {
		// Looked up by reflection in the same way; a missing method, a failed call or a result of
		// the wrong type all yield null.
		try {
			return (SessionFactory) transactionManager.getClass()
				.getMethod("getSessionFactory")
				.invoke(transactionManager);			
		} catch (Exception e) {
			// Nothing Todo
		}
		return null;
	}
	
	/**
	 * Helper class untuk mengambil properties dan list Entity-Class dari objek 
	 * {@link org.springframework.transaction.PlatformTransactionManager}
	 */
	private static final class SettingsAndEntities {
		
		private Map<String, Object> settings;
		private Set<Class<?>> entities = new HashSet<>();
		
		private SettingsAndEntities(PlatformTransactionManager transactionManager) {
			EntityManagerFactory entityManagerFactory = entityManagerFactory(transactionManager);
			Metamodel metamodel;
			// The entity manager factory is tried first and the session factory only as a
			// fallback; a manager exposing neither is rejected.
			if (entityManagerFactory != null) {
				settings = entityManagerFactory.getProperties();
				metamodel = entityManagerFactory.getMetamodel();
			} else {
				SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor) sessionFactory(transactionManager);
				if (sessionFactory == null) {
					throw FrameworkUtil.exception("Unsupported Transaction Manager: " + transactionManager.getClass());
				}
				settings = sessionFactory.getProperties();
				Metamodel metamodelEi = DepreHelper.getMetamodel(sessionFactory);
				metamodel = metamodelEi;
			}
			// A factory without properties yields an empty map, so the registry builder always
			// receives a map.
			if (settings == null) {
				settings = new HashMap<>();
			}
			// Without a metamodel, no entity classes are collected and the metadata is built from
			// settings alone.
			if (metamodel != null) {
				for (EntityType<?> entityType : metamodel.getEntities()) {
					entities.add(entityType.getJavaType());
				}
			}			
		}
		
		private SettingsAndEntities(SessionFactory sessionFactory) {
			Metamodel metamodel = DepreHelper.getMetamodel((SessionFactoryImplementor) sessionFactory);			
			this.settings = sessionFactory.getProperties();
			for (EntityType<?> entityType : metamodel.getEntities()) {
				entities.add(entityType.getJavaType());
			}
		}		
	}
	
	/**
	 * Helper class yang merepresentasikan field id dengan generator
	 */
	private static final class IdGenerator {
		
		private final Field field;			
		private final GenericGenerator genericGenerator;			
		private final GeneratedValue generatedValue;			
		
		IdGenerator(Field field, GenericGenerator genericGenerator, GeneratedValue generatedValue) {
			this.field = field;
			this.genericGenerator = genericGenerator;
			this.generatedValue = generatedValue;
		}
		
		public Field getField() {
			return field;
		}
		
		public GenericGenerator getGenericGenerator() {
			return genericGenerator;
		}
		
		public GeneratedValue getGeneratedValue() {
			return generatedValue;
		}
		
	}
	
	
	private static void setActiveSessionFactory(SessionFactory sessionFactory) {
		// Stored per request context under a key made from this class name. getAuditIdentifier()
		// without arguments therefore uses the factory whose listeners were last found in the
		// current context.
		RequestContext.currentContext().setAttribute(EntityIntegrator.class.getName() + "::ActiveSessionFactory", sessionFactory);
	}
	
	public static SessionFactory getActiveSessionFactory() {
		// Null when no listener lookup has found listeners in the current request context.
		return (SessionFactory) RequestContext.currentContext().getAttribute(EntityIntegrator.class.getName() + "::ActiveSessionFactory");
	}
	
	/**
	 * Get Audit identifier dari Active SessionFactory.
	 * 
	 * @return nilai Audit Identifier
	 */
	public static String getAuditIdentifier() {
		return getAuditIdentifier(getActiveSessionFactory());
	}
	
	/**
	 * Get Audit Identifier dari {@link org.hibernate.SessionFactory}. 
	 * 
	 * @param sessionFactory instance dari {@link org.hibernate.SessionFactory}
	 * 
	 * @return nilai Audit Identifier
	 */
	public static String getAuditIdentifier(SessionFactory sessionFactory) {
		// A missing factory and a missing identifier both give an empty string, never null.
		if (sessionFactory == null) {
			return "";
		}
		String auditIdentifier = (String) sessionFactory.getProperties().get(AUDIT_IDENTIFIER);
		return auditIdentifier != null ? auditIdentifier : "";
	}
	
	/**
	 * Get Audit AuditSessionFactory dari {@link org.hibernate.SessionFactory}.
	 * 
	 * @param sessionFactory instance dari {@link org.hibernate.SessionFactory}
	 * 
	 * @return instance {@link org.hibernate.SessionFactory} atau <code>null</code>
	 */
	public static SessionFactory getAuditSessionFactory(SessionFactory sessionFactory) {
		if  (sessionFactory == null) {
			return null;
		}
		return (SessionFactory) sessionFactory.getProperties().get(AUDIT_SESSION_FACTORY);
	}
	
	/**
	 * Set Audit {@link org.hibernate.SessionFactory}.
	 * 
	 * @param auditId ID dari Audit persistence unit.
	 * @param settings properties Hibernate
	 * @param auditSessionFactory instance dari {@link org.hibernate.SessionFactory}. Parameter ini optional, bisa <code>null</code>
	 */
	public static void setAuditSessionFactory(String auditId, Map<String, Object> settings, SessionFactory auditSessionFactory) {
		// Surrounding whitespace is removed before the checks, so " audit " is stored as "audit".
		String idAudit = auditId != null ? String.valueOf(auditId).trim() : "";
		Assert.hasLength(idAudit, "Audit ID is required");
		// Lowercase letters and digits in groups joined by single underscores: "audit" and
		// "audit_2" pass; "Audit", "a__b", "_a" and "a_" fail. Both checks run before anything is
		// written to settings.
		Assert.isTrue(Pattern.matches("[a-z0-9]+(?:_[a-z0-9]+)*", idAudit), "Invalid Audit ID pattern");
		// settings must be a mutable map.
		settings.put(AUDIT_IDENTIFIER, idAudit);
		// A null audit factory leaves any factory already stored in settings unchanged.
		if (auditSessionFactory != null) {
			settings.put(AUDIT_SESSION_FACTORY, auditSessionFactory);
		}
	}
	
	/**
	 * Set Audit SessionFactory.
	 * 
	 * @param auditId ID dari Audit persistence unit.
	 * @param settings properties Hibernate
	 */
	public static void setAuditSessionFactory(String auditId, Map<String, Object> settings) {
		setAuditSessionFactory(auditId, settings, null);
	}
	
	/**
	 * Set Audit {@link org.hibernate.SessionFactory} dari {@link jakarta.persistence.EntityManagerFactory}.
	 * 
	 * @param auditId ID dari Audit persistence unit.
	 * @param entityManagerFactory instance dari {@link jakarta.persistence.EntityManagerFactory}
	 * @param auditSessionFactory instance dari {@link org.hibernate.SessionFactory}. Parameter ini optional, bisa <code>null</code>
	 */
	public static void setAuditSessionFactory(String auditId, EntityManagerFactory entityManagerFactory, SessionFactory auditSessionFactory) {
		// Writes into the entity manager factory's own property map, which must accept changes.
		setAuditSessionFactory(auditId, entityManagerFactory.getProperties(), auditSessionFactory);
	}
	
	/**
	 * Set Audit SessionFactory dari EntityManagerFactory.
	 * 
	 * @param auditId ID dari Audit persistence unit.
	 * @param entityManagerFactory instance dari {@link jakarta.persistence.EntityManagerFactory}
	 */
	public static void setAuditSessionFactory(String auditId, EntityManagerFactory entityManagerFactory) {
		setAuditSessionFactory(auditId, entityManagerFactory, null);
	}
	
	/**
	 * Audit Bean-Name dari <code>SessionFactory</code>.
	 * 
	 * @param sessionFactory instance dari {@link org.hibernate.SessionFactory}
	 * 
	 * @return nama bean
	 */
	public static String getAuditBeanName(SessionFactory sessionFactory) {
		// Returns null, not an empty string, unlike getAuditIdentifier.
		if (sessionFactory == null) {
			return null;
		}
		return (String) sessionFactory.getProperties().get(AUDIT_BEAN_NAME);
	}
	
	/**
	 * Get list EntityPreListener dari <code>SessionFactory</code>.
	 * 
	 * @param sessionFactory instance dari {@link org.hibernate.SessionFactory}
	 * 
	 * @return instance dari <code>List</code>&lt;{@link net.alsazo.springboot.entity.EntityPreListener}&gt; atau <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static List<EntityPreListener> getEntityPreListeners(SessionFactory sessionFactory) {
		// sessionFactory must not be null. Finding listeners also marks this factory as active for
		// the current request context.
		List<EntityPreListener> listeners = (List<EntityPreListener>) sessionFactory.getProperties().get(ENTITY_PRE_LISTENERS);
		if (listeners != null) {
			setActiveSessionFactory(sessionFactory);
		}
		return listeners;
	}
	
	/**
	 * Get list EntityPostListener dari <code>SessionFactory</code>.
	 * 
	 * @param sessionFactory instance dari {@link org.hibernate.SessionFactory}
	 * 
	 * @return instance dari <code>List</code>&lt;{@link net.alsazo.springboot.entity.EntityPostListener}&gt; atau <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static List<EntityPostListener> getEntityPostListeners(SessionFactory sessionFactory) {
		// sessionFactory must not be null. Finding listeners also marks this factory as active for
		// the current request context.
		List<EntityPostListener> listeners = (List<EntityPostListener>) sessionFactory.getProperties().get(ENTITY_POST_LISTENERS);
		if (listeners != null) {
			setActiveSessionFactory(sessionFactory);
		}
		return listeners;
	}

}
