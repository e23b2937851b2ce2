package net.alsazo.springboot.example.job;

import java.util.Properties;
import java.util.UUID;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.SchedulerHandlerImpl;
import net.alsazo.springboot.job.entity.JobGroup;
import net.alsazo.springboot.job.entity.JobTrigger;
import net.alsazo.springboot.job.entity.JobTriggerConfig;
import net.alsazo.springboot.job.entity.JobType;
import net.alsazo.springboot.job.entity.JobTypeParam;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.task.TaskHandler;

import org.hibernate.Session;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The scheduler on the job tables (job.entity, added to the JPA entities here) with Quartz in
 * memory. schedulerHandler must be configured after entityTrxManager and before jobExampleStart,
 * which stores the demo rows, starts the scheduler and stops it on shutdown.
 */
@Configuration
@AutoConfigurationPackage(basePackageClasses = JobTrigger.class)
public class JobExampleConfig {

	/**
	 * A Quartz scheduler of its own name, so two applications in one JVM do not share one.
	 */
	@Bean
	public SchedulerHandlerImpl schedulerHandler(EntityTrxManager entityTrxManager, TaskHandler taskHandler) throws Exception {
		Properties quartz = new Properties();
		quartz.setProperty("org.quartz.scheduler.instanceName", "example-" + UUID.randomUUID());
		quartz.setProperty("org.quartz.threadPool.threadCount", "4");
		return new SchedulerHandlerImpl()
			.setSchedulerFactory(new StdSchedulerFactory(quartz))
			.setEntityTrxManager(entityTrxManager)
			.setTaskHandler(taskHandler)
			.setInstanceId("example")
			.setJobPackages(ExampleJob.class.getPackageName());
	}

	@Bean
	public JobExampleStart jobExampleStart(SchedulerHandler schedulerHandler, EntityTrxManager entityTrxManager) {
		return new JobExampleStart(schedulerHandler, entityTrxManager);
	}

	public static class JobExampleStart implements BeanConfigure, BeanShutdown {

		private final SchedulerHandler schedulerHandler;
		private final EntityTrxManager entityTrxManager;
		private final StringMap ids = new StringMap();

		public JobExampleStart(SchedulerHandler schedulerHandler, EntityTrxManager entityTrxManager) {
			this.schedulerHandler = schedulerHandler;
			this.entityTrxManager = entityTrxManager;
		}

		/**
		 * Stores group "example" with three job types and their triggers: ExampleJob every two
		 * seconds, ExampleRemoteJob every five seconds (unlocked through this application's
		 * /example/job/unlock, kept in config "unlockUrl"; inactive, so it runs once added with
		 * POST /example/job/triggers/{id}/add), ExampleUnlockResendJob every three seconds. Then
		 * starts the scheduler.
		 */
		@Override
		public void onConfigureBean(ApplicationContext context) throws Exception {
			String unlockUrl = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + "/example/job/unlock";
			entityTrxManager.getDefaultTrxManagerInfo().transaction(true, (SessionCallable<Object>) session -> {
				JobGroup group = new JobGroup();
				group.setName("example");
				group.setIsActive('Y');
				group.setZoneOffsetSeconds(0);
				session.persist(group);
				ids.put("group", group.getGroupId());
				ids.put("type", type(session, ExampleJob.class, 'N', 'Y'));
				ids.put("trigger", trigger(session, ids.get("type"), "every two seconds", "0/2 * * * * ?", 'Y'));
				ids.put("remoteType", type(session, ExampleRemoteJob.class, 'Y', 'Y'));
				ids.put("remoteTrigger", trigger(session, ids.get("remoteType"), "remote", "0/5 * * * * ?", 'N'));
				JobTypeParam param = new JobTypeParam(ids.get("remoteType"), "unlockUrl");
				session.persist(param);
				JobTriggerConfig config = new JobTriggerConfig(ids.get("remoteTrigger"), param);
				config.setValue(unlockUrl);
				session.persist(config);
				ids.put("resendType", type(session, ExampleUnlockResendJob.class, 'Y', 'N'));
				ids.put("resendTrigger", trigger(session, ids.get("resendType"), "unlock resend", "0/3 * * * * ?", 'Y'));
				return null;
			});
			schedulerHandler.start();
		}

		private String type(Session session, Class<?> jobClass, char isSingleRun, char isSaveResult) {
			JobType type = new JobType();
			type.setName(jobClass.getSimpleName());
			type.setClassname(jobClass.getSimpleName());
			type.setIsSingleRun(isSingleRun);
			type.setIsRunning('N');
			type.setIsSaveResult(isSaveResult);
			session.persist(type);
			return type.getTypeId();
		}

		private String trigger(Session session, String typeId, String name, String cronExpression, char isActive) {
			JobTrigger trigger = new JobTrigger();
			trigger.setGroupId(ids.get("group"));
			trigger.setTypeId(typeId);
			trigger.setName(name);
			trigger.setCronExpression(cronExpression);
			trigger.setIsRunOnStartup('N');
			trigger.setIsActive(isActive);
			trigger.setIsSaveResult('Y');
			trigger.setIsLocking('N');
			session.persist(trigger);
			return trigger.getTriggerId();
		}

		/**
		 * Quartz threads outlive the context unless the scheduler is stopped.
		 */
		@Override
		public void onShutdownBean() {
			try {
				schedulerHandler.stop(true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Ids of the stored demo rows: group, type, trigger.
		 */
		public StringMap getIds() {
			return ids;
		}

	}

}
