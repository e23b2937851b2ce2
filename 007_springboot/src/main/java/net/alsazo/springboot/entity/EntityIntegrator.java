/*
 * Builds a separate Hibernate SessionFactory over the same database as an existing persistence
 * setup, taking settings and entity classes from a Spring transaction manager, from an existing
 * SessionFactory, or from arguments passed in. The constructor registers every entity class and,
 * while doing so, records in static maps shared by all instances which classes have several @Id
 * fields and which have generated ids. The new factory never generates schema, and InternalHelper
 * listeners are registered on it. Callers run work through transaction(...) and call destroy() to
 * release the factory and its registry.
 */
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

import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.internal.BootstrapContextImpl;
import org.hibernate.boot.internal.InFlightMetadataCollectorImpl;
import org.hibernate.boot.internal.MetadataBuilderImpl;
import org.hibernate.boot.internal.MetadataBuildingContextRootImpl;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.BootstrapServiceRegistryBuilder;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.boot.spi.BootstrapContext;
import org.hibernate.boot.spi.InFlightMetadataCollector;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.jdbc.env.internal.JdbcEnvironmentImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.spi.ServiceRegistryImplementor;
import org.springframework.transaction.PlatformTransactionManager;

public final class EntityIntegrator {
	
	public static final String SESSION_FACTORY 			= EntityIntegrator.class.getName() + "_SESSION_FACTORY";
	
	/**
	 * Constanta untuk menampung kode fields yang digunakan
	 * untuk audit
	 */
	public static final String AUDIT_IDENTIFIER			= "hibernate.audit_identifier";
	
	/**
	 * Constanta untuk menampung daftar SessionFactory 
	 * yang digunakan untuk audit
	 */
	public static final String AUDIT_SESSION_FACTORY	= "hibernate.audit_session_factory";

	private static Map<Class<?>, List<Field>> compositeIds	= new HashMap<Class<?>, List<Field>>();
	
	private static Map<Class<?>, List<IdGenerator>> generatorIds	= new HashMap<Class<?>, List<IdGenerator>>();
	
	private final ServiceRegistry serviceRegistry;
	
	private final Map<String, Object> settings;
	
	private final MetadataBuildingContext metadataBuildingContext;
	
	private final Metadata metadata;
	
	private final MetadataSources metadataSources;
	
	private final SessionFactoryImplementor sessionFactory;
	
	private final JdbcEnvironment jdbcEnvironment;
	
	private EntityIntegrator(
		PlatformTransactionManager 	transactionManager,
		SessionFactory 				sessionFactory,
		Map<String, Object> 		settings,
		Collection<Class<?>> 		annotatedClasses
	) {
		// Sources are tried in order: transaction manager, then session factory, then the passed
		// classes. In the first two cases the settings argument is replaced by the source's
		// properties, so the settings passed in are used only by of(settings, ...).
		Collection<Class<?>> entityClasses = null;
		if (transactionManager != null) {
			SettingsAndEntities sae = new SettingsAndEntities(transactionManager);
			settings = sae.settings;
			entityClasses = sae.entities;
		} else if (sessionFactory != null) {
			SettingsAndEntities sae = new SettingsAndEntities(sessionFactory);
			settings = sae.settings;
			entityClasses = sae.entities;
		} else {
			entityClasses = annotatedClasses;
		}
		
		final BootstrapServiceRegistry bootstrapServiceRegistry = new BootstrapServiceRegistryBuilder().enableAutoClose().build();
		
		// The new factory never generates the schema of the database it shares.
		final StandardServiceRegistry registry = new StandardServiceRegistryBuilder(bootstrapServiceRegistry)
			.applySettings(settings)
			.applySetting("hibernate.hbm2ddl.auto", "none")
			.build();
		
		final MetadataSources sources = new MetadataSources(registry);
		// of(settings) passes no classes, so the metadata is built with no annotated entities.
		if (entityClasses != null) {
			for (Class<?> annotatedClass : entityClasses) {
				sources.addAnnotatedClass(annotatedClass);
				findCompositeAndGeneratorId(annotatedClass);
			}
		}
		this.serviceRegistry = registry;
		this.metadataSources = sources;
		// If building the metadata or factory fails, the registry is destroyed before rethrowing,
		// so a failed constructor does not leave the registry open.
		try {
			this.metadata = metadataSources.buildMetadata();
			this.sessionFactory = (SessionFactoryImplementor)metadata.getSessionFactoryBuilder().build();
		} catch (RuntimeException e) {
			StandardServiceRegistryBuilder.destroy(registry);
			throw e;
		}
		// Stored read-only so getSettings callers cannot change the map the registry was built
		// from.
		this.settings = Collections.unmodifiableMap(settings);
		
		this.jdbcEnvironment = new JdbcEnvironmentImpl((ServiceRegistryImplementor)this.serviceRegistry, this.metadata.getDatabase().getDialect());
		
		// Builds a second metadata building context with its own options, bootstrap context and
		// in-flight collector on the same registry. It is separate from this.metadata and is only
		// exposed through getMetadataBuildingContext.
		final MetadataBuilderImpl.MetadataBuildingOptionsImpl metadataBuildingOptions = new MetadataBuilderImpl.MetadataBuildingOptionsImpl(registry);
		final BootstrapContext bootstrapContext = new BootstrapContextImpl(registry, metadataBuildingOptions);
		metadataBuildingOptions.setBootstrapContext(bootstrapContext);
		final InFlightMetadataCollector metadataCollector = new InFlightMetadataCollectorImpl(bootstrapContext, metadataBuildingOptions);
		this.metadataBuildingContext = new MetadataBuildingContextRootImpl("", bootstrapContext, metadataBuildingOptions, metadataCollector);
		
		// Runs last, after the factory has been built successfully.
		InternalHelper.registerListeners(this.sessionFactory);
	}

	public JdbcEnvironment getJdbcEnvironment() {
		return jdbcEnvironment;
	}

	public Metadata getMetadata() {
		return metadata;
	}
	
	public MetadataBuildingContext getMetadataBuildingContext() {
		return metadataBuildingContext;
	}
	
	public SessionFactoryImplementor getSessionFactory() {
		return sessionFactory;
	}
	
	public Map<String, Object> getSettings() {
		return settings;
	}

	public Collection<Class<?>> getAnnotatedClasses() {
		return this.metadataSources.getAnnotatedClasses();
	}
	
	/**
	 * Takes a raw JDBC connection straight from the factory's ConnectionProvider, outside any
	 * Session; the caller is responsible for closing it.
	 */
	public Connection getConnection() throws SQLException {
		return this.sessionFactory.getSessionFactoryOptions().getServiceRegistry().getService(ConnectionProvider.class).getConnection();
	}
	
	/**
	 * Opens a new session and transaction for each call. With autoCommit true, a normal return
	 * commits and an exception rolls back. With autoCommit false, neither happens here, so the
	 * callable must commit itself; otherwise its work is dropped when the session closes. Every
	 * exception is rethrown through BeanUtil.exception, and the session is closed in every case.
	 */
	public <T> T transaction(boolean autoCommit, SessionCallable<T> callable) {
		Transaction transaction = null;
		Session session = null;
		try {
			session = this.sessionFactory.openSession();
			transaction = session.beginTransaction();
			T result = callable.call(session);
			if (autoCommit) {
				EntityHelper.commit(transaction);
			}
			return result;
		} catch (Exception e) {
			if (autoCommit) {
				EntityHelper.rollback(transaction);
			}
			throw BeanUtil.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}
	
	/**
	 * Defaults to autoCommit false, leaving commit to the callable.
	 */
	public <T> T transaction(SessionCallable<T> callable) {
		return transaction(false, callable);
	}
	
	/**
	 * Closes the session factory built in the constructor, then tears down its registry.
	 */
	public void destroy() {
		try {
			this.sessionFactory.close();
		} finally {
			StandardServiceRegistryBuilder.destroy(this.serviceRegistry);
		}
	}
	
	public static EntityIntegrator of(SessionFactory sessionFactory) {
		return new EntityIntegrator(null, sessionFactory, null, null);
	}
	
	public static EntityIntegrator of(Map<String, Object> settings, Collection<Class<?>> annotatedClasses) {
		return new EntityIntegrator(null, null, settings, annotatedClasses);
	}
	
	public static EntityIntegrator of(Map<String, Object> settings) {
		return new EntityIntegrator(null, null, settings, null);
	}
	
	public static EntityIntegrator of(PlatformTransactionManager transactionManager) {
		return new EntityIntegrator(transactionManager, null, null, null);
	}
	
	public static List<Field> getCompositeIds(Class<?> entityClass) {
		return compositeIds.get(entityClass);
	}
	
	public static boolean hasIdGenerator(Class<?> entityClass) {
		return generatorIds.containsKey(entityClass);
	}
	
	private static void findCompositeAndGeneratorId(Class<?> entityClass) {
		Set<Field> compositeIdFields = new HashSet<Field>();
		Set<IdGenerator> generatorIdFields = new HashSet<IdGenerator>();
		
		Class<?> theClass = entityClass;
		while (theClass != null) {
			for (Field field : theClass.getDeclaredFields()) {
				Id id = field.getAnnotation(Id.class);
				if (id != null) {
					compositeIdFields.add(field);
					GenericGenerator genericGenerator = field.getAnnotation(GenericGenerator.class);
					GeneratedValue generatedValue = field.getAnnotation(GeneratedValue.class);
					if (genericGenerator != null || generatedValue != null) {
						generatorIdFields.add(new IdGenerator(field, genericGenerator, generatedValue));
					}
				}
			}
			theClass = theClass.getSuperclass();
		}
		
		// An existing entry is never replaced, so the first integrator to register a class fixes
		// its id fields.
		if (compositeIdFields.size() > 1 && compositeIds.getOrDefault(entityClass, null) == null) {
			List<Field> fields = new ArrayList<Field>();
			for (Field field : compositeIdFields) {
				field.setAccessible(true);
				fields.add(field);
			}
			compositeIds.put(entityClass, Collections.unmodifiableList(fields));
		}
		
		if (!generatorIdFields.isEmpty() && generatorIds.getOrDefault(entityClass, null) == null) {
			generatorIds.put(entityClass, Collections.unmodifiableList(new ArrayList<IdGenerator>(generatorIdFields)));
		}
	}
	
	/**
	 * Gathers the configuration properties and entity Java types from an already running
	 * persistence unit so the constructor can rebuild them.
	 */
	private static final class SettingsAndEntities {
		
		private Map<String, Object> settings	;
		
		private Set<Class<?>> entities			= new HashSet<Class<?>>();
		
		@SuppressWarnings("rawtypes")
		private SettingsAndEntities(PlatformTransactionManager transactionManager) {
			final EntityManagerFactory entityManagerFactory = entityManagerFactory(transactionManager);
			final Metamodel metamodel;
			if (entityManagerFactory != null) {
				this.settings = entityManagerFactory.getProperties();
				metamodel = entityManagerFactory.getMetamodel();
				InternalHelper.registerListeners(entityManagerFactory);
			} else {
				final SessionFactoryImplementor sessionFactory = (SessionFactoryImplementor)sessionFactory(transactionManager);
				if (sessionFactory == null) {
					throw BeanUtil.exception("Unsupported Transaction Manager: " + transactionManager.getClass());
				}
				this.settings = sessionFactory.getProperties();
				metamodel = sessionFactory.getMetamodel();
			}
			if (this.settings == null) {
				this.settings = new HashMap<String, Object>();
			}
			if (metamodel != null) {
				for (EntityType entityType : metamodel.getEntities()) {
					this.entities.add(entityType.getJavaType());
				}
			}
		
		}
		
		@SuppressWarnings("rawtypes")
		private SettingsAndEntities(SessionFactory sessionFactory) {
			// Reads the entities from the factory's metamodel, so the cast requires a
			// SessionFactoryImplementor.
			final Metamodel metamodel = ((SessionFactoryImplementor)sessionFactory).getMetamodel();
			this.settings = sessionFactory.getProperties();
			for (EntityType entityType : metamodel.getEntities()) {
				this.entities.add(entityType.getJavaType());
			}
		}
		
		/**
		 * Looked up reflectively, so any transaction manager class with a public no-argument
		 * getEntityManagerFactory works. A missing method, an invocation failure or a wrong return
		 * type all yield null.
		 */
		private static EntityManagerFactory entityManagerFactory(PlatformTransactionManager transactionManager) {
			try {
				return (EntityManagerFactory)transactionManager.getClass().getMethod("getEntityManagerFactory").invoke(transactionManager);
			} catch (Exception e) {
				BeanUtil.nothing();
			}
			return null;
		}
		
		/**
		 * Same reflective lookup for getSessionFactory; any failure yields null, and the caller
		 * turns that into an exception.
		 */
		private static SessionFactory sessionFactory(PlatformTransactionManager transactionManager) {
			try {
				return  (SessionFactory)transactionManager.getClass().getMethod("getSessionFactory").invoke(transactionManager);
			} catch (Exception e) {
				BeanUtil.nothing();
			}
			return null;
		}
		
	}
	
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
	
}
