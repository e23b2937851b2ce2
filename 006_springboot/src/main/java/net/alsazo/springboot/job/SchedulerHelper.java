/*
 * Turns stored job groups and their triggers into Quartz jobs and reports trigger state from the
 * running scheduler, reading the handler's scheduler, jobService, jobPackages, applicationContext,
 * dataMapper and instanceId fields directly. fixEntityClass checks the configured entity classes
 * against a transaction manager. start loads groups with triggers for the handler's instance and
 * builds a JobDetail/CronTrigger pair per trigger through createSchedulerJob. It then clears and
 * refills the scheduler, starts it, and fires the run-on-startup jobs once. The lookup helpers
 * require a started scheduler and a trigger key that exists in it.
 */
package net.alsazo.springboot.job;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobInstanceDto;
import net.alsazo.springboot.job.dto.JobTriggerConfigDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.JobTypeDto;
import net.alsazo.springboot.job.dto.JobTypeParamDto;
import net.alsazo.springboot.job.dto.TriggerStatus;
import net.alsazo.springboot.support.CompareDtoAndEnt;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.util.FrameworkUtil;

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
import org.springframework.util.Assert;

final class SchedulerHelper {

	private static final Logger log = LoggerFactory.getLogger(SchedulerHelper.class);
	
	private SchedulerHelper() {}
	
	/**
	 * Holds a job definition together with the cron trigger that fires it, so start can schedule
	 * both in one call.
	 */
	static class SchedulerJob {
		private final JobDetail jobDetail;
		private final Trigger jobTrigger;
		
		SchedulerJob(JobDetail jobDetail, Trigger jobTrigger) {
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
		 * Shared Jackson type token for reading a JSON array into a List of String.
		 */
		static final TypeReference<List<String>> STRING_LIST = new TypeReference<List<String>>() {};
	}
	
	/**
	 * Fails with IllegalArgumentException when the entity class is not registered in the
	 * transaction manager, then lets CompareDtoAndEnt compare the DTO with the entity.
	 */
	private static void compareCheck(Class<?> dtoClass, TrxManagerInfo trxManagerInfo, Class<?> entClass) {
		Assert.notNull(trxManagerInfo.getEntityInfo(entClass), "Entity class '" + entClass.getName() + "' is not found in TrxManager: " + trxManagerInfo.getName());
		CompareDtoAndEnt.check(dtoClass, entClass);	
	}
	
	/**
	 * All six entity classes are required. The transaction manager name is normalized (null
	 * becomes empty, otherwise trimmed) and written back so later lookups use that exact value.
	 * Each DTO is then checked against its entity.
	 */
	static void fixEntityClass(EntityTrxManager entityTrxManager, JobEntityClass entityClass) {
		Assert.notNull(entityClass, "entityClass is required");
		Assert.notNull(entityClass.getGroup(), "entityClass.group is required");
		Assert.notNull(entityClass.getInstance(), "entityClass.instance is required");
		Assert.notNull(entityClass.getTrigger(), "entityClass.trigger is required");
		Assert.notNull(entityClass.getTriggerConfig(), "entityClass.triggerConfig is required");
		Assert.notNull(entityClass.getType(), "entityClass.type is required");
		Assert.notNull(entityClass.getTypeParam(), "entityClass.typeParam is required");
		
		String trxManagerName = entityClass.getTrxManagerName();	
		trxManagerName = trxManagerName != null ? trxManagerName.trim() : "";
		entityClass.setTrxManagerName(trxManagerName);
		
		TrxManagerInfo trxManagerInfo = FrameworkUtil.getTrxManagerInfo(entityTrxManager, trxManagerName);
		Assert.notNull(trxManagerInfo, "TrxManagerInfo is not found, for: " + trxManagerName);
		
		compareCheck(JobGroupDto.class, trxManagerInfo, entityClass.getGroup());
		compareCheck(JobInstanceDto.class, trxManagerInfo, entityClass.getInstance());
		
		compareCheck(JobTriggerDto.class, trxManagerInfo, entityClass.getTrigger());
		compareCheck(JobTriggerConfigDto.class, trxManagerInfo, entityClass.getTriggerConfig());
		
		compareCheck(JobTypeDto.class, trxManagerInfo, entityClass.getType());
		compareCheck(JobTypeParamDto.class, trxManagerInfo, entityClass.getTypeParam());
	}
	
	/**
	 * A null return means the class could not be loaded; the caller uses it to try the next
	 * package.
	 */
	private static <T extends Job> Class<T> getJobClass(String classname) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> klass = (Class<T>)Class.forName(classname);
			return klass;
		} catch (Exception e) {
			// do nothing
		}
		return null;
	}	
	
	/**
	 * Tries the bare name first, then each package prefix in the set's iteration order, and the
	 * first class that loads wins. For example, "MyJob" with packages {"app.jobs"} tries "MyJob"
	 * and then "app.jobs.MyJob". Returns null if none loads.
	 */
	static <T extends Job> Class<T> getJobClass(Set<String> jobPackages, String classname) {
		Class<T> jobClass = getJobClass(classname);
		if (jobClass == null && jobPackages != null) {
			for (String jobPackage : jobPackages) {
				jobClass = getJobClass(jobPackage + "." + classname);
				if (jobClass != null) {
					break;
				}
			}
		}
		return jobClass;
	}
	
	static void start(SchedulerHandlerImpl handler) throws Exception {
		List<JobGroupDto>	groups 		= handler.jobService.getGroupsWithTriggers(handler.instanceId, Boolean.TRUE, null, true);
		List<SchedulerJob> 	candidates 	= new ArrayList<>();
		List<JobDetail> 	startups	= new ArrayList<>();
		// Every job is built before the scheduler is touched, so an invalid cron expression throws
		// here, before clear() wipes the current schedule.
		while (!groups.isEmpty()) {
			JobGroupDto group = groups.remove(0);
			for (JobTriggerDto trigger : group.getTriggers()) {
				SchedulerJob schedulerJob = createSchedulerJob(handler, group, trigger);
				candidates.add(schedulerJob);
				if (FrameworkUtil.isTrue(trigger.getIsRunOnStartup())) {
					startups.add(schedulerJob.getJobDetail());
				}
			}
		}
		
		// Deleting by key before scheduling lets a later candidate with the same trigger and group
		// id replace an earlier one instead of failing as a duplicate.
		handler.scheduler.clear();
		while (!candidates.isEmpty()) {
			SchedulerJob scJob = candidates.remove(0);
			handler.scheduler.deleteJob(scJob.getJobDetail().getKey());
			handler.scheduler.scheduleJob(scJob.getJobDetail(), scJob.getJobTrigger());
		}
		
		handler.scheduler.start();
		
		if (!startups.isEmpty()) {
			// Pool size is the number of startup jobs capped at 3; for example, 5 startup jobs
			// give 3.
			TaskListExecutor executor = TaskListExecutor.of(startups.size() > 3 ? 3 : startups.size());
			while (!startups.isEmpty()) {
				final JobDetail jobDetail = startups.remove(0);
				executor.add(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						handler.scheduler.triggerJob(jobDetail.getKey(), jobDetail.getJobDataMap());
						return null;
					}
				});
			}
			// Startup firing errors are only logged, so the scheduler stays started even if one of
			// them fails.
			try {
				executor.getObjects();
				executor.throwErrorIfExists();
			} catch (Exception e) {
				log.error("Scheduler-Startups", e);
			}
		}
	}
	
	static SchedulerJob createSchedulerJob(SchedulerHandlerImpl handler, JobGroupDto group, JobTriggerDto trigger) throws Exception {
		String cronExpression = trigger.getCronExpression();					
		// validate cronExpression by quartz
		if (!CronExpression.isValidExpression(cronExpression)) {
			throw new Exception("Invalid cron expression: " + cronExpression);
		}
					
		JobTypeDto type = trigger.getType();
		Class<? extends Job> jobClass = getJobClass(handler.jobPackages, type.getClassname());
		CronScheduleBuilder schedule = CronScheduleBuilder.cronSchedule(cronExpression);
		ZoneOffset zoneOffset = null;
		// Zone precedence is the trigger's offset, then the group's, then the JVM default zone.
		// For example, 3600 seconds gives a fixed UTC+01:00 zone with no daylight-saving shifts.
		if (trigger.getZoneOffsetSeconds() != null) {
			zoneOffset = ZoneOffset.ofTotalSeconds(trigger.getZoneOffsetSeconds());
		} else {
			if (group.getZoneOffsetSeconds() != null) {
				zoneOffset = ZoneOffset.ofTotalSeconds(group.getZoneOffsetSeconds());
			}
		}
		TimeZone timeZone;
		if (zoneOffset != null) {
			timeZone = TimeZone.getTimeZone(zoneOffset);
		} else {
			timeZone = TimeZone.getDefault();
		}
		schedule.inTimeZone(timeZone);
		
		// The trigger and the job share the identity (triggerId, groupId), which getTriggerKey
		// relies on to rebuild the key.
		TriggerBuilder<CronTrigger> triggerBuilder = TriggerBuilder.newTrigger()
				.withIdentity(trigger.getTriggerId(), group.getGroupId())
				.withSchedule(schedule);
		CronTrigger cronTrigger = triggerBuilder.build();
		
		JobBuilder jobBuilder = JobBuilder.newJob(jobClass)
				.withIdentity(trigger.getTriggerId(), group.getGroupId());
		JobDetail jobDetail	= jobBuilder.build();
		
		// Jobs read these entries from their data map when they run; start also passes this map to
		// triggerJob for startup runs.
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		jobDataMap.put("$TRIGGER", 	trigger);
		jobDataMap.put("$CONTEXT", 	handler.applicationContext);
		jobDataMap.put("$SERVICE", 	handler.jobService);
		jobDataMap.put("$MAPPER", 	handler.dataMapper);
		
		return new SchedulerJob(jobDetail, cronTrigger);
	}
	
	/**
	 * Throws unless a scheduler exists and start() has been called on it.
	 */
	static void checkScheduler(SchedulerHandlerImpl handler) throws Exception {
		if (handler.scheduler == null || !handler.scheduler.isStarted()) {
			throw new Exception("Scheduler is not available");
		}
	}
	
	/**
	 * Loads the trigger and attaches an empty status for updateStatus to fill.
	 */
	static JobTriggerDto getTrigger(SchedulerHandlerImpl handler, String triggerId) throws Exception {
		checkScheduler(handler);
		JobTriggerDto trigger = handler.jobService.getTrigger(triggerId, false);
		Assert.notNull(trigger, "Trigger is not found");
		trigger.setStatus(new TriggerStatus());
		return trigger;
	}
	
	/**
	 * Rebuilds the key exactly as createSchedulerJob assigned it, and throws
	 * IllegalArgumentException when the scheduler does not hold it.
	 */
	static TriggerKey getTriggerKey(SchedulerHandlerImpl handler, JobTriggerDto trigger) throws Exception {
		TriggerKey triggerKey = new TriggerKey(trigger.getTriggerId(), trigger.getGroup().getGroupId());
		Assert.isTrue(handler.scheduler.checkExists(triggerKey), "TriggerKey is not available");
		return triggerKey;
	}
	
	/**
	 * Does nothing without a scheduler. When the key is not scheduled, only the scheduled flag is
	 * set. Times are epoch milliseconds, or null when Quartz has none. Checked exceptions are
	 * rethrown through FrameworkUtil.exception.
	 */
	static void updateStatus(SchedulerHandlerImpl handler, TriggerKey key, TriggerStatus status) {
		if (handler.scheduler != null) {
			try {
				status.setScheduled(handler.scheduler.checkExists(key));
				if (Boolean.TRUE.equals(status.getScheduled())) {
					Trigger.TriggerState state = handler.scheduler.getTriggerState(key);
					status.setState(state != null ? state.name() : null);
					Trigger trigger = handler.scheduler.getTrigger(key);
					status.setEndTime(trigger.getEndTime() != null ? trigger.getEndTime().getTime() : null);
					status.setFinalFireTime(trigger.getFinalFireTime() != null ? trigger.getFinalFireTime().getTime() : null);
					status.setMayFireAgain(trigger.mayFireAgain());
					status.setNextFireTime(trigger.getNextFireTime() != null ? trigger.getNextFireTime().getTime() : null);
					status.setPreviousFireTime(trigger.getPreviousFireTime() != null ? trigger.getPreviousFireTime().getTime() : null);
					status.setPriority(trigger.getPriority());
					status.setStartTime(trigger.getStartTime() != null ? trigger.getStartTime().getTime() : null);
				}
			} catch (Exception e) {
				throw FrameworkUtil.exception(e);
			}
		}
	}

}
