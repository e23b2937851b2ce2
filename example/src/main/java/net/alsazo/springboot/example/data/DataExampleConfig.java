/*
 * Builds two pools on the same JDBC URL and credentials read from the Environment: a primary
 * Agroal pool of up to 10 connections and a DBCP pool capped at 2. The transaction manager bean
 * turns foreign-key execution on, runs it synchronously and does not drop keys before creating
 * them. Both entity listeners append "phase:SimpleClassName" entries to one shared DataEvents
 * bean. Pre and post events therefore land interleaved in a single list, in the order the
 * callbacks fire.
 */
package net.alsazo.springboot.example.data;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import net.alsazo.springboot.definition.AgroalDefinition;
import net.alsazo.springboot.definition.DbcpDefinition;
import net.alsazo.springboot.entity.EntityForeignKeyParam;
import net.alsazo.springboot.entity.EntityPostListener;
import net.alsazo.springboot.entity.EntityPreListener;
import net.alsazo.springboot.entity.EntityTrxManagerImpl;
import net.alsazo.springboot.entity.replica.ReplicaInfo;
import net.alsazo.springboot.helper.AgroalHelper;
import net.alsazo.springboot.helper.DbcpHelper;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;

/**
 * The data layer: JPA runs on an Agroal pool built from AgroalDefinition (a second, DBCP pool from
 * DbcpDefinition reads the same database), the entity/transaction registry with foreign keys
 * executed at start, and entity listeners recording what they see. sys_replica_info
 * (ReplicaInfo) is added to the JPA entities here.
 */
@Configuration
@AutoConfigurationPackage(basePackageClasses = ReplicaInfo.class)
@PropertySource("classpath:data.properties")
public class DataExampleConfig {

	@Bean
	@Primary
	public DataSource dataSource(Environment environment) throws Exception {
		// Environment.getProperty returns null for a missing key, so the URL has no fallback and
		// an absent spring.datasource.url reaches setJdbcUrl as null; the username falls back to
		// "sa".
		return AgroalHelper.createDataSource(new AgroalDefinition()
			.setJdbcUrl(environment.getProperty("spring.datasource.url"))
			.setUsername(environment.getProperty("spring.datasource.username", "sa"))
			.setPassword(environment.getProperty("spring.datasource.password", ""))
			.setMaxSize(10));
	}

	@Bean
	public DataSource dbcpDataSource(Environment environment) {
		// The property keys are the same as in dataSource, so both pools reach the same database
		// with the same account.
		return DbcpHelper.createDataSource(new DbcpDefinition()
			.setJdbcUrl(environment.getProperty("spring.datasource.url"))
			.setUsername(environment.getProperty("spring.datasource.username", "sa"))
			.setPassword(environment.getProperty("spring.datasource.password", ""))
			.setMaxTotal(2));
	}

	@Bean
	public EntityTrxManagerImpl entityTrxManager() {
		// All three foreign-key flags are set explicitly here rather than left to their defaults.
		return new EntityTrxManagerImpl()
			.setForeignKeyParam(new EntityForeignKeyParam().setEnableExecution(true).setAsyncExecution(false).setDropBeforeCreate(false));
	}

	@Bean
	public DataEvents dataEvents() {
		// A single instance is created, and both listener beans receive it, so pre and post events
		// share one list.
		return new DataEvents();
	}

	@Bean
	public EntityPreListener dataPreListener(DataEvents events) {
		// getSimpleName drops both the package and the enclosing class, so inserting a
		// DataEntities.DemoItem records "preInsert:DemoItem".
		return new EntityPreListener() {
			@Override
			public void onPreInsert(Object entity) {
				events.add("preInsert:" + entity.getClass().getSimpleName());
			}
			@Override
			public void onPreUpdate(Object entity) {
				events.add("preUpdate:" + entity.getClass().getSimpleName());
			}
			@Override
			public void onPreDelete(Object entity) {
				events.add("preDelete:" + entity.getClass().getSimpleName());
			}
		};
	}

	@Bean
	public EntityPostListener dataPostListener(DataEvents events) {
		// Writes to the same DataEvents as dataPreListener, so a reader sees pre and post entries
		// mixed in one sequence.
		return new EntityPostListener() {
			@Override
			public void onPostInsert(Object entity) {
				events.add("postInsert:" + entity.getClass().getSimpleName());
			}
			@Override
			public void onPostUpdate(Object entity) {
				events.add("postUpdate:" + entity.getClass().getSimpleName());
			}
			@Override
			public void onPostDelete(Object entity) {
				events.add("postDelete:" + entity.getClass().getSimpleName());
			}
		};
	}

	/**
	 * What the entity listeners saw, in order.
	 */
	public static class DataEvents extends CopyOnWriteArrayList<String> {
		/**
		 * CopyOnWriteArrayList copies its array on each add, so a reader iterating the list sees a
		 * fixed snapshot while listeners keep appending, possibly from other threads.
		 */
		private static final long serialVersionUID = 1L;
	}

}
