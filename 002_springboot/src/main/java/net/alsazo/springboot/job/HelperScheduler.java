/*
 * Static helpers used by SchedulerHandlerImpl to drive a Quartz scheduler from job groups and
 * triggers read through the handler's jobService. start builds a job and a cron trigger for every
 * stored trigger, replaces the whole schedule with them, starts the scheduler and then fires the
 * triggers marked to run on startup. The handler's scheduler, jobService, jobPackages, instanceId,
 * applicationContext and dataMapper fields are the shared state. getTrigger checks that the
 * scheduler is running, getTriggerKey checks that the key exists in Quartz, and updateStatus
 * copies live Quartz trigger data into a TriggerStatus.
 */
package net.alsazo.springboot.job;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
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

@Slf4j
@SuppressWarnings("unchecked")
final class HelperScheduler {

    private HelperScheduler() {}
    
    /**
     * Pairs a JobDetail with the cron trigger built for it. Both carry the same identity,
     * triggerId within groupId.
     */
    @AllArgsConstructor
    @Getter
	static class SchedulerJob {
		private final JobDetail jobDetail;
		private final Trigger jobTrigger;
	}
	
	static final class TypeRef {
	
		private TypeRef() {}
	
		/**
		 * Reusable type token for reading a JSON array into List<String>.
		 */
		final static TypeReference<List<String>> STRING_LIST = new TypeReference<>() {};
	
	}
    
	/**
	 * Returns the given instance, or a new one when it is null, with every missing part filled in.
	 * A null transaction manager name becomes "", and a missing entity class falls back to the
	 * matching Job* entity. Each entity is then checked against its DTO with the named
	 * TrxManagerInfo. If no TrxManagerInfo exists for that name, it throws before any entity is
	 * touched.
	 */
	static JobEntityClass fixEntityClass(EntityTrxManager entityTrxManager, JobEntityClass jobEntityClass) {
		final JobEntityClass entityClass = ObjectHelper.useOrDefault(jobEntityClass, JobEntityClass::new);
		entityClass.setTrxManagerName(ObjectHelper.useOrDefault(entityClass.getTrxManagerName(), ""));
		final TrxManagerInfo trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
		ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format("TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName()));
		entityClass.setGroup(ObjectHelper.useOrDefault(entityClass.getGroup(), JobGroup.class)); 
		EntityHelper.compareDtoAndEntity(JobGroupDto.class, trxManagerInfo, entityClass.getGroup());
		entityClass.setInstance(ObjectHelper.useOrDefault(entityClass.getInstance(), JobInstance.class)); 
		EntityHelper.compareDtoAndEntity(JobInstanceDto.class, trxManagerInfo, entityClass.getInstance());
		entityClass.setTrigger(ObjectHelper.useOrDefault(entityClass.getTrigger(), JobTrigger.class)); 
		EntityHelper.compareDtoAndEntity(JobTriggerDto.class, trxManagerInfo, entityClass.getTrigger());
		entityClass.setTriggerConfig(ObjectHelper.useOrDefault(entityClass.getTriggerConfig(), JobTriggerConfig.class)); 
		EntityHelper.compareDtoAndEntity(JobTriggerConfigDto.class, trxManagerInfo, entityClass.getTriggerConfig());
		entityClass.setType(ObjectHelper.useOrDefault(entityClass.getType(), JobType.class)); 
		EntityHelper.compareDtoAndEntity(JobTypeDto.class, trxManagerInfo, entityClass.getType());
		entityClass.setTypeParam(ObjectHelper.useOrDefault(entityClass.getTypeParam(), JobTypeParam.class)); 
		EntityHelper.compareDtoAndEntity(JobTypeParamDto.class, trxManagerInfo, entityClass.getTypeParam());
		return entityClass;
	}
	
	/**
	 * Tries the name as given first, then each package prefix in the set's iteration order, and
	 * stops at the first hit. For "CleanupJob" with packages a.jobs and b.jobs, it tries
	 * "CleanupJob", then "a.jobs.CleanupJob", then "b.jobs.CleanupJob". It returns null when none
	 * resolves.
	 */
	static <T extends Job> Class<T> getJobClass(StringSet jobPackages, String classname) {
		Class<T> jobClass = ObjectHelper.safeClassOf(classname);
		if (jobClass == null && jobPackages != null) {
			for (String jobPackage : jobPackages) {
				jobClass = ObjectHelper.safeClassOf(jobPackage + "." + classname);
				if (jobClass != null) {
					break;
				}
			}
		}
		return jobClass;
	}
	
	static void start(SchedulerHandlerImpl handler) throws Exception {
		// The returned list is drained by remove(0) below, so the caller must not rely on its
		// contents afterwards.
		List<JobGroupDto> groups = handler.jobService.getGroupsWithTriggers(handler.instanceId, true, null, true);
		
		// Every SchedulerJob is built before the scheduler is touched. An invalid cron in any
		// trigger throws here, leaving the existing schedule as it was.
		List<SchedulerJob> candidates = new ArrayList<>();
		List<JobDetail> startups = new ArrayList<>();
		while (!groups.isEmpty()) {
			JobGroupDto group = groups.remove(0);
			for (JobTriggerDto trigger : group.getTriggers()) {
				SchedulerJob scJob = createSchedulerJob(handler, group, trigger);
				candidates.add(scJob);
				ObjectHelper.runIf(ObjectHelper.isTrue(trigger.getIsRunOnStartup()), () -> {
					startups.add(scJob.getJobDetail());							
				});	
			}
		}
		
		// clear drops all existing jobs and triggers, so the scheduler ends up holding exactly the
		// candidates built above.
		handler.scheduler.clear();
		while (!candidates.isEmpty()) {
			SchedulerJob scJob = candidates.remove(0);
			handler.scheduler.deleteJob(scJob.getJobDetail().getKey());
			handler.scheduler.scheduleJob(scJob.getJobDetail(), scJob.getJobTrigger());
		}
		
		// Startup jobs are fired only after start, once the scheduler is running and every job is
		// registered.
		handler.scheduler.start();
		
		ObjectHelper.runIf(!startups.isEmpty(), () -> {
			// Runs at most four startup jobs in parallel: 10 startup triggers give a pool of 4,
			// while 2 give a pool of 2.
			TaskListExecutor executor = TaskListExecutor.of(startups.size() > 4 ? 4 : startups.size());
			while (!startups.isEmpty()) {
				JobDetail jobDetail = startups.remove(0);
				executor.add(() -> {
					// Fires the job with its own data map, so a manual run sees the same $TRIGGER,
					// $APPCTX, $SERVICE and $MAPPER entries as a scheduled one.
					handler.scheduler.triggerJob(jobDetail.getKey(), jobDetail.getJobDataMap());
					return null;
				});	
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// Only non-null errors are logged. A failing startup job neither stops the others nor
			// makes start throw.
			List<Throwable> errors = ObjectHelper.filterList(executor.getErrors(), o -> o != null);
			for (Throwable error : errors) {
				log.error("Scheduler-Startups", error);
			}
		});
	}
	
	static SchedulerJob createSchedulerJob(SchedulerHandlerImpl handler, JobGroupDto group, JobTriggerDto trigger) throws Exception {
		final String cronExpression = trigger.getCronExpression();
		// Rejects the expression before any builder is created, and the message includes the bad
		// text.
		if (!CronExpression.isValidExpression(cronExpression)) {
			throw new Exception("Invalid cron expression: " + cronExpression);
		}
		final JobTypeDto type = trigger.getType();
		final Class<? extends Job> jobClass = getJobClass(handler.jobPackages, type.getClassname());
		
		final CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cronExpression);
		
		// Zone precedence: the trigger's offset, then the group's offset, then the JVM default
		// zone. For example, a null trigger offset with a group offset of 3600 gives +01:00.
		final ZoneOffset zoneOffset = ObjectHelper.callOrElse(trigger.getZoneOffsetSeconds() != null, 
			() -> {
				return ZoneOffset.ofTotalSeconds(trigger.getZoneOffsetSeconds());
			}, 
			() -> {
				return ObjectHelper.callIf(group.getZoneOffsetSeconds() != null, 
					() -> {
						return ZoneOffset.ofTotalSeconds(group.getZoneOffsetSeconds());
					}
				);
			}
		);
		final TimeZone timeZone = ObjectHelper.callOrElse(zoneOffset != null, 
			() -> {
				return TimeZone.getTimeZone(zoneOffset);
			},
			() -> {
				return TimeZone.getDefault();
			}
		);
		schedule.inTimeZone(timeZone);
		
		// The trigger and the job share the key (triggerId, groupId). This is what lets
		// getTriggerKey rebuild the key from a trigger DTO and lets start delete the earlier job
		// with the same key.
		final TriggerBuilder<CronTrigger> triggerBuilder = TriggerBuilder.newTrigger()
				.withIdentity(trigger.getTriggerId(), group.getGroupId())
				.withSchedule(schedule);
				
		final CronTrigger cronTrigger = triggerBuilder.build();		
		final JobBuilder jobBuilder = JobBuilder.newJob(jobClass)
				.withIdentity(trigger.getTriggerId(), group.getGroupId());
		final JobDetail jobDetail = jobBuilder.build();
		final JobDataMap jobDataMap = jobDetail.getJobDataMap();
		// The job receives the trigger DTO, the Spring context, the job service and the data
		// mapper under these fixed keys, and the startup run in start passes along this same map.
		jobDataMap.put("$TRIGGER", trigger);
		jobDataMap.put("$APPCTX", handler.applicationContext);
		jobDataMap.put("$SERVICE", handler.jobService);
		jobDataMap.put("$MAPPER", handler.dataMapper); 
		
		return new SchedulerJob(jobDetail, cronTrigger);
	}
	
	static void checkScheduler(SchedulerHandlerImpl handler) throws Exception {
		// Fails when the scheduler is missing or has not been started yet.
		if (handler.scheduler == null || !handler.scheduler.isStarted()) {
			throw new Exception("Scheduler is not available");
		}
	}
	
	static JobTriggerDto getTrigger(SchedulerHandlerImpl handler, String triggerId, Boolean includeConfigs) throws Exception {
		checkScheduler(handler);
		// A null includeConfigs is treated as false.
		final JobTriggerDto trigger = handler.jobService.getTrigger(triggerId, Boolean.TRUE.equals(includeConfigs));
		ErrorHelper.throwNull(trigger, () -> StringHelper.format("Trigger not found, triggerId: {}", triggerId));
		// Any earlier status is replaced with an empty one, ready for updateStatus to fill.
		trigger.setStatus(new TriggerStatus());
		return trigger;
	}
	
	static TriggerKey getTriggerKey(SchedulerHandlerImpl handler, JobTriggerDto trigger) throws Exception {
		TriggerKey triggerKey = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
		// Throws when Quartz holds no trigger under this key, for example when the trigger was not
		// scheduled by start.
		ErrorHelper.throwIf(!handler.scheduler.checkExists(triggerKey), () -> StringHelper.format("TriggerKey not found, triggerId: {}, groupId: {}", trigger.getTriggerId(), trigger.getGroupId()));
		return triggerKey;
	}
	
	static void updateStatus(SchedulerHandlerImpl handler, TriggerKey key, TriggerStatus status) {
		// With no scheduler, the status is left untouched and no error is raised.
		if (handler.scheduler != null) {
			try {
				status.setScheduled(handler.scheduler.checkExists(key));
				// State and times are filled only for a scheduled key. Each time is stored as
				// epoch milliseconds and only when Quartz returns a non-null value, so absent
				// fields keep their previous value.
				if (Boolean.TRUE.equals(status.getScheduled())) {
					final Trigger.TriggerState state = handler.scheduler.getTriggerState(key);
					ObjectHelper.runIf(state != null, () -> {
						status.setState(state.name());	
					});
					final Trigger trigger = handler.scheduler.getTrigger(key);
					if (trigger != null) {
						ObjectHelper.runIf(trigger.getEndTime() != null, () -> {
							status.setEndTime(trigger.getEndTime().getTime());
						});	
						ObjectHelper.runIf(trigger.getFinalFireTime() != null, () -> {
							status.setFinalFireTime(trigger.getFinalFireTime().getTime());
						});	
						status.setMayFireAgain(trigger.mayFireAgain());
						ObjectHelper.runIf(trigger.getNextFireTime() != null, () -> {
							status.setNextFireTime(trigger.getNextFireTime().getTime());
						});	
						ObjectHelper.runIf(trigger.getPreviousFireTime() != null, () -> {
							status.setPreviousFireTime(trigger.getPreviousFireTime().getTime());
						});	
						status.setPriority(trigger.getPriority());
						ObjectHelper.runIf(trigger.getStartTime() != null, () -> {
							status.setStartTime(trigger.getStartTime().getTime());
						});	
					}
				}
			} catch (Exception e) {
				// Any scheduler exception is converted by ErrorHelper.exception and rethrown, so
				// updateStatus declares no checked exception.
				throw ErrorHelper.exception(e);
			}
		}
	}
	
}
