/*
 * Helper routines behind a Quartz-based scheduler handler. They default and check the job entity
 * classes, resolve job classes by name, and turn group/trigger DTOs into Quartz jobs with cron
 * triggers. They also start the scheduler and read back a trigger's runtime status. The handler's
 * fields (scheduler, jobService, instanceId, jobPackages, applicationContext, dataMapper) are the
 * shared state every routine reads. getTrigger needs a started scheduler, and getTriggerKey and
 * updateStatus look up keys that start created.
 */
package net.alsazo.springboot.job;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobInstanceDto;
import net.alsazo.springboot.job.dto.JobTriggerConfigDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.JobTypeDto;
import net.alsazo.springboot.job.dto.JobTypeParamDto;
import net.alsazo.springboot.job.dto.TriggerStatus;
import net.alsazo.springboot.job.entity.JobGroup;
import net.alsazo.springboot.job.entity.JobInstance;
import net.alsazo.springboot.job.entity.JobTrigger;
import net.alsazo.springboot.job.entity.JobTriggerConfig;
import net.alsazo.springboot.job.entity.JobType;
import net.alsazo.springboot.job.entity.JobTypeParam;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HelperScheduler {
	
	private static final Logger log = LoggerFactory.getLogger(HelperScheduler.class);
	
	private HelperScheduler() {}
	
	/**
	 * Pairs a JobDetail with its cron Trigger so start can schedule both in one scheduleJob call.
	 */
	static class SchedulerJob {
		
		private final JobDetail jobDetail;
		private final Trigger jobTrigger;
		
		SchedulerJob(final JobDetail jobDetail, final Trigger jobTrigger) {
			this.jobDetail = jobDetail;
			this.jobTrigger = jobTrigger;
		}
		
		public JobDetail getJobDetail() {
			return jobDetail;
		}
		
		public Trigger getJobTrigger() {
			return jobTrigger;
		}
		
	}
	
	static final class TypeRef {
		
		private TypeRef() {}
		
		/**
		 * Jackson type token for reading JSON into List<String>; the anonymous subclass keeps the
		 * generic argument available at runtime.
		 */
		static final TypeReference<List<String>> STRING_LIST = new TypeReference<List<String>>() {};
		
	}
	
	/**
	 * A null entityClass is replaced by a new instance, so callers must use the returned object.
	 * Each of the six entity slots falls back to its built-in entity class and is then checked
	 * against its DTO, using the TrxManagerInfo resolved from the (possibly empty) manager name.
	 */
	static JobEntityClass fixEntityClass(final EntityTrxManager entityTrxManager, JobEntityClass entityClass) {
		// Class Entity harus ada
		entityClass = ObjectHelper.useOrDefault(entityClass, JobEntityClass::new);
		// trxManagerName
		entityClass.setTrxManagerName(ObjectHelper.useOrDefault(entityClass.getTrxManagerName(), ""));
		// TrxManagerInfo will throw Exception if null
		final TrxManagerInfo trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
		ErrorHelper.throwNull(trxManagerInfo, "TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName());
		// group default JobGroup.class
		entityClass.setGroup(ObjectHelper.useOrDefault(entityClass.getGroup(), JobGroup.class));
		EntityHelper.compareDtoAndEntity(JobGroupDto.class, trxManagerInfo, entityClass.getGroup());
		// instance default JobInstance.class
		entityClass.setInstance(ObjectHelper.useOrDefault(entityClass.getInstance(), JobInstance.class));
		EntityHelper.compareDtoAndEntity(JobInstanceDto.class, trxManagerInfo, entityClass.getInstance());
		// trigger default JobTrigger.class
		entityClass.setTrigger(ObjectHelper.useOrDefault(entityClass.getTrigger(), JobTrigger.class));
		EntityHelper.compareDtoAndEntity(JobTriggerDto.class, trxManagerInfo, entityClass.getTrigger());
		// triggerConfig default JobTriggerConfig.class
		entityClass.setTriggerConfig(ObjectHelper.useOrDefault(entityClass.getTriggerConfig(), JobTriggerConfig.class));
		EntityHelper.compareDtoAndEntity(JobTriggerConfigDto.class, trxManagerInfo, entityClass.getTriggerConfig());
		// type default JobType.class
		entityClass.setType(ObjectHelper.useOrDefault(entityClass.getType(), JobType.class));
		EntityHelper.compareDtoAndEntity(JobTypeDto.class, trxManagerInfo, entityClass.getType());
		// typeParam default JobTypeParam.class
		entityClass.setTypeParam(ObjectHelper.useOrDefault(entityClass.getTypeParam(), JobTypeParam.class));
		EntityHelper.compareDtoAndEntity(JobTypeParamDto.class, trxManagerInfo, entityClass.getTypeParam());
		return entityClass;
	}
	
	@SuppressWarnings("unchecked")
	static <T extends Job> Class<T> getJobClass(final StringSet jobPackages, final String classname) {
		Class<T> jobClass = (Class<T>) ObjectHelper.safeClassOf(classname);
		if (jobClass == null && jobPackages != null) {
			for (final String jobPackage : jobPackages) {
				jobClass = (Class<T>) ObjectHelper.safeClassOf(jobPackage + "." + classname);
				if (jobClass != null) {
					break;
				}
			}
		}
		return jobClass;
	}
	
	static void start(final SchedulerHandlerImpl handler) throws Exception {
		// Groups for this handler's instanceId, each carrying its list of triggers.
		final List<JobGroupDto> groups = handler.jobService.getGroupsWithTriggers(handler.instanceId, true, null, true);
		final List<HelperScheduler.SchedulerJob> candidates = new ArrayList<>();
		final List<JobDetail> startups = new ArrayList<>();
		while (!groups.isEmpty()) {
			final JobGroupDto group = groups.remove(0);
			for (final JobTriggerDto trigger : group.getTriggers()) {
				// Every job is built before the scheduler is touched, so an invalid cron
				// expression throws here and leaves the current schedule in place.
				final HelperScheduler.SchedulerJob schedulerJob = HelperScheduler.createSchedulerJob(handler, group, trigger);
				candidates.add(schedulerJob);
				ObjectHelper.runIf(ObjectHelper.isTrue(trigger.getIsRunOnStartup()), () -> { 
					startups.add(schedulerJob.getJobDetail());
				});
			}
		}
		// Wipes all existing jobs and triggers, so the stored definitions become the whole
		// schedule.
		handler.scheduler.clear();
		while (!candidates.isEmpty()) {
			final SchedulerJob scJob = candidates.remove(0);
			// Removing any job with the same key first keeps scheduleJob from failing on a key
			// that already exists.
			handler.scheduler.deleteJob(scJob.getJobDetail().getKey());
			handler.scheduler.scheduleJob(scJob.getJobDetail(), scJob.getJobTrigger());
		}
		// Startup jobs are fired only after start, so they run immediately instead of waiting in a
		// standby scheduler.
		handler.scheduler.start();
		ObjectHelper.runIf(!startups.isEmpty(), () -> {
			// Pool size is the startup count capped at 4: two startup jobs give 2 workers, nine
			// give 4.
			final TaskListExecutor executor = TaskListExecutor.of(startups.size() > 4 ? 4 : startups.size());
			while (!startups.isEmpty()) {
				final JobDetail jobDetail = startups.remove(0);
				executor.add(() -> {
					// Fires the stored job once now, with its own data map, independently of its
					// cron schedule.
					handler.scheduler.triggerJob(jobDetail.getKey(), jobDetail.getJobDataMap());
					return null;
				});
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// Failures of startup runs are logged one by one rather than rethrown, so start still
			// completes.
			for (final Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> { return o != null; })) {
				log.error("Scheduler-Startups", error);
			}
		});
	}
	
	/**
	 * Builds a job and a cron trigger that share the identity (triggerId, groupId), so one
	 * TriggerKey finds both later.
	 */
	static HelperScheduler.SchedulerJob createSchedulerJob(final SchedulerHandlerImpl handler, final JobGroupDto group, final JobTriggerDto trigger) throws Exception {
		final String cronExpression = trigger.getCronExpression();
		if (!CronExpression.isValidExpression(cronExpression)) {
			throw new Exception("Invalid cron expression: " + cronExpression);
		}
		final JobTypeDto type = trigger.getType();
		final Class<? extends Job> jobClass = HelperScheduler.getJobClass(handler.jobPackages, type.getClassname());
		final CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cronExpression);
		// Offset precedence is the trigger's seconds, then the group's, then null. For example, a
		// null trigger value with a group value of 25200 gives +07:00.
		final ZoneOffset zoneOffset = ObjectHelper.callOrElse(
			trigger.getZoneOffsetSeconds() != null, 
			() -> ZoneOffset.ofTotalSeconds(trigger.getZoneOffsetSeconds()),
			() -> ObjectHelper.callIf(
				group.getZoneOffsetSeconds() != null, 
				() -> ZoneOffset.ofTotalSeconds(group.getZoneOffsetSeconds())
			)
		);
		// A null offset means the cron expression is evaluated in the JVM default time zone.
		final TimeZone timeZone = ObjectHelper.callOrElse(zoneOffset != null, () ->  TimeZone.getTimeZone(zoneOffset), TimeZone::getDefault);
		schedule.inTimeZone(timeZone);
		final TriggerBuilder<CronTrigger> triggerBuilder = TriggerBuilder.newTrigger()
			.withIdentity(trigger.getTriggerId(), group.getGroupId())
			.withSchedule(schedule);
		final Trigger cronTrigger = triggerBuilder.build();
		final JobBuilder jobBuilder = JobBuilder.newJob(jobClass)
			.withIdentity(trigger.getTriggerId(), group.getGroupId());
		final JobDetail jobDetail = jobBuilder.build();
		final JobDataMap jobDataMap = jobDetail.getJobDataMap();
		// These entries travel with the job to execution time, giving the job the trigger DTO and
		// the handler's context, service and mapper under fixed $-prefixed keys.
		jobDataMap.put("$TRIGGER", trigger);
		jobDataMap.put("$APPCTX", handler.applicationContext);
		jobDataMap.put("$SERVICE", handler.jobService);
		jobDataMap.put("$MAPPER", handler.dataMapper);
		return new SchedulerJob(jobDetail, cronTrigger);
	}
	
	static void checkScheduler(final SchedulerHandlerImpl handler) throws Exception {
		// Covers both an absent scheduler and one that exists but was never started or is in
		// standby.
		if (handler.scheduler == null || !handler.scheduler.isStarted()) {
			throw new Exception("Scheduler is not available");
		}
	}
	
	static JobTriggerDto getTrigger(final SchedulerHandlerImpl handler, final String triggerId, final Boolean includeConfigs) throws Exception {
		checkScheduler(handler);
		// A null includeConfigs is treated as false.
		final JobTriggerDto trigger = handler.jobService.getTrigger(triggerId, Boolean.TRUE.equals(includeConfigs));
		ErrorHelper.throwNull(trigger, "Trigger not found, triggerId: {}", triggerId);
		// The service's trigger gets a fresh status object, and none of its fields are filled
		// here.
		trigger.setStatus(new TriggerStatus());
		return trigger;
	}
	
	static TriggerKey getTriggerKey(final SchedulerHandlerImpl handler, final JobTriggerDto trigger) throws Exception {
		// The key matches the identity given in createSchedulerJob. An exception is thrown when
		// the running scheduler has no such trigger, for example one added to storage after start.
		final TriggerKey triggerKey = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
		ErrorHelper.throwIf(
			!handler.scheduler.checkExists(triggerKey), 
			() -> ErrorHelper.exception("TriggerKey not found, triggerId: {}, groupId: {}", trigger.getTriggerId(), trigger.getGroupId())
		);
		return triggerKey;
	}
	
	/**
	 * Does nothing when there is no scheduler. The scheduled flag is always set, while state and
	 * times are filled only for a scheduled trigger. Date values are stored as epoch milliseconds,
	 * and null dates leave their fields unset. Any checked failure from the scheduler is rethrown
	 * wrapped by ErrorHelper.exception.
	 */
	static void updateStatus(final SchedulerHandlerImpl handler, final TriggerKey key, final TriggerStatus status) {
		if (handler.scheduler != null) {
			try {
				status.setScheduled(handler.scheduler.checkExists(key));
				if (Boolean.TRUE.equals(status.getScheduled())) {
					final Trigger.TriggerState state = handler.scheduler.getTriggerState(key);
					ObjectHelper.runIf(state != null, () -> { status.setState(state.name()); });
					final Trigger trigger = handler.scheduler.getTrigger(key);
					if (trigger != null) {
						ObjectHelper.runIf(trigger.getEndTime() != null, () -> { status.setEndTime(trigger.getEndTime().getTime()); });
						ObjectHelper.runIf(trigger.getFinalFireTime() != null, () -> { status.setFinalFireTime(trigger.getFinalFireTime().getTime()); });
						status.setMayFireAgain(trigger.mayFireAgain());
						ObjectHelper.runIf(trigger.getNextFireTime() != null, () -> { status.setNextFireTime(trigger.getNextFireTime().getTime()); });
						ObjectHelper.runIf(trigger.getPreviousFireTime() != null, () -> { status.setPreviousFireTime(trigger.getPreviousFireTime().getTime()); });
						status.setPriority(trigger.getPriority());
						ObjectHelper.runIf(trigger.getStartTime() != null, () -> { status.setStartTime(trigger.getStartTime().getTime()); });
					}
				}
			} catch (final Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
	}
	
}
