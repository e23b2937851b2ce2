/*
 * Wraps a Quartz Scheduler for one application instance and combines the job definitions read
 * through a JobService with the live state of that scheduler. Spring calls afterPropertiesSet to
 * fill in defaults and onConfigureBean to settle instanceId and the JobService, and every public
 * query or command first passes BeanConfigure.checkBeanConfigure. start gets a scheduler from the
 * factory and hands it to HelperScheduler.start. stop shuts it down and keeps it as oldScheduler,
 * so that metadata and the next start can still see its running jobs. The trigger commands are
 * synchronized together with start and stop, look the trigger up through HelperScheduler, act on
 * it and then refresh its status.
 */
package net.alsazo.springboot.job;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobInstanceDto;
import net.alsazo.springboot.job.dto.JobTriggerConfigDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.JobTypeDto;
import net.alsazo.springboot.job.dto.JobTypeParamDto;
import net.alsazo.springboot.job.dto.SchedulerStatus;
import net.alsazo.springboot.job.dto.TriggerStatus;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.task.TaskHandler;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.core.QuartzScheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class SchedulerHandlerImpl 
implements SchedulerHandler, InitMapper, InitializingBean, BeanConfigure {

	/**
	 * Stays false until onConfigureBean finishes, and isBeanConfigured reports it to
	 * checkBeanConfigure.
	 */
	private boolean configured = false;
	
	protected ApplicationContext applicationContext;
	protected DataMapper dataMapper;
	protected JobService jobService;
	protected EntityTrxManager entityTrxManager;
	protected JobEntityClass entityClass;
	protected TaskHandler taskHandler;
	
	protected String traceKey;
	
	protected SchedulerFactory schedulerFactory;
	/**
	 * The live scheduler, or null while stopped. pause, resume, trigger, delete and add call it
	 * without a null check, so start must have run first.
	 */
	protected Scheduler scheduler;
	/**
	 * The scheduler most recently shut down by stop. start refuses to build a new scheduler while
	 * this one still reports executing jobs.
	 */
	private Scheduler oldScheduler;
	
	protected String instanceId;
	
	protected StringSet jobPackages;
	
	/**
	 * Runs inside start's try block, so a callback that throws also resets scheduler to null.
	 */
	private Runnable onStart;
	private Runnable onStop;	
	
	public SchedulerHandlerImpl() {
		
	}
	
	public SchedulerHandlerImpl setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public SchedulerHandlerImpl setJobService(JobService jobService) {
		this.jobService = jobService;
		return this;
	}
	
	public SchedulerHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	public SchedulerHandlerImpl setEntityClass(JobEntityClass entityClass) {
		this.entityClass = entityClass;
		return this;
	}
	
	public SchedulerHandlerImpl setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public SchedulerHandlerImpl setTraceKey(String traceKey) {
		this.traceKey = traceKey;
		return this;
	}
	
	public SchedulerHandlerImpl setSchedulerFactory(SchedulerFactory schedulerFactory) {
		this.schedulerFactory = schedulerFactory;
		return this;
	}
	
	public SchedulerHandlerImpl setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}
	
	public SchedulerHandlerImpl setJobPackages(StringSet jobPackages) {
		this.jobPackages = jobPackages;
		return this;
	}
	
	/**
	 * A null array leaves the current set unchanged. Any other array replaces the whole set.
	 */
	public SchedulerHandlerImpl setJobPackages(String... jobPackages) {
		if (jobPackages != null) {
			this.jobPackages = new StringSet(Arrays.asList(jobPackages));
		}
		return this;
	}
	
	public SchedulerHandlerImpl setOnStart(Runnable onStart) {
		this.onStart = onStart;
		return this;
	}
	
	public SchedulerHandlerImpl setOnStop(Runnable onStop) {
		this.onStop = onStop;
		return this;
	}
		
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		final SchedulerHandlerImpl self = this;
		this.applicationContext = applicationContext;
		// configured is set last, so isBeanConfigured is true only after instanceId and jobService
		// are both resolved.
		{
			// Null becomes "", so one blank check covers both cases. For example, "  " trims to ""
			// and falls back to the application context id; if that id is also missing or blank,
			// throwBlank raises "instanceId required".
			this.instanceId = this.instanceId != null ? this.instanceId.trim() : "";
			if (StringHelper.isBlank(this.instanceId)) {
				this.instanceId = ObjectHelper.useOrDefault(self.applicationContext.getId(), "");
				ErrorHelper.throwBlank(this.instanceId, () -> "instanceId required");
			}
			// A JobService given through setJobService is kept as is. Otherwise one is built from
			// entityClass, entityTrxManager, taskHandler and traceKey, so those setters must run
			// before this method.
			if (this.jobService == null) {
				this.jobService = new JobServiceImpl()
						.setEntityClass(entityClass)
						.setEntityTrxManager(entityTrxManager)
						.setTaskHandler(taskHandler)
						.setTraceKey(traceKey)
						.build();
			}
			this.configured = true;
		}
	}
	
	@Override
	public boolean isBeanConfigured() {
		return this.configured;
	}
		
	@Override
	public void afterPropertiesSet() throws Exception {
		// Each default only replaces a null, so values given to the setters are kept.
		this.jobPackages = ObjectHelper.useOrDefault(this.jobPackages, StringSet::new);
		this.schedulerFactory = ObjectHelper.useOrDefault(this.schedulerFactory, StdSchedulerFactory::new);
		this.dataMapper = ObjectHelper.useOrDefault(this.dataMapper, FrameworkHelper::defaultDataMapper);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Loads the job DTO types into the framework's default mapper rather than into
		// this.dataMapper.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new JobEntityClass());
		InitMapper.loadObject(mapper, new JobGroupDto());
		InitMapper.loadObject(mapper, new JobInstanceDto());
		InitMapper.loadObject(mapper, new JobTriggerConfigDto());
		InitMapper.loadObject(mapper, new JobTriggerDto());
		InitMapper.loadObject(mapper, new JobTypeDto());
		InitMapper.loadObject(mapper, new JobTypeParamDto());
		InitMapper.loadObject(mapper, new SchedulerStatus());
		InitMapper.loadObject(mapper, new TriggerStatus());
	}
	
	public String getInstanceId() {
		BeanConfigure.checkBeanConfigure(this);
		return this.instanceId;
	}
	
	@Override
	public JobService jobService() {
		BeanConfigure.checkBeanConfigure(this);
		return this.jobService;
	}
	
	@Override
	public StringSet packages() {
		BeanConfigure.checkBeanConfigure(this);
		return this.jobPackages;
	}
	
	/**
	 * Reads the groups and their triggers for this instance only. Scheduler status is merged in
	 * only while a scheduler exists; after stop the triggers come back as stored.
	 */
	public List<JobGroupDto> groupsWithTriggers(
			Boolean isActive, 
			Collection<String> groupIds
	) 
	{	
		BeanConfigure.checkBeanConfigure(this);
		List<JobGroupDto> groups = this.jobService.getGroupsWithTriggers(
				this.instanceId,
				isActive,
				groupIds,
				false
		);
		if (this.scheduler != null) {
			for (JobGroupDto group : groups) {
				for (JobTriggerDto trigger : group.getTriggers()) {
					TriggerKey key = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
					// Starts at "not scheduled", and updateStatus overwrites that from the live
					// scheduler. The next four setters strip run data, instanceId and config from
					// every returned trigger.
					TriggerStatus status = new TriggerStatus();
					status.setScheduled(false);
					HelperScheduler.updateStatus(this, key, status);
					trigger.setStatus(status);
					trigger.setLastRunData(null);
					trigger.setLastRunTime(null);
					trigger.setInstanceId(null);
					trigger.setConfig(null);
				}
			}
		}
		return groups;
	}
	
	@Override
	public synchronized boolean start() throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		// This guard runs before the already-running check. For example, after stop(false) with 2
		// jobs still running, start throws "Previous executing jobs: 2" until those jobs end.
		if (this.oldScheduler != null && !this.oldScheduler.getCurrentlyExecutingJobs().isEmpty()) {
			throw new Exception("Previous executing jobs: " + this.oldScheduler.getCurrentlyExecutingJobs().size());
		}
		// A repeated start returns true without running onStart again.
		if (this.scheduler != null) {
			return true;
		}
		this.scheduler = this.schedulerFactory.getScheduler();
		// oldScheduler is cleared only after getScheduler succeeds, so if the factory throws, the
		// old scheduler stays visible to metadata.
		this.oldScheduler = null;
		try {
			if (this.onStart != null) {
				this.onStart.run();
			}
			HelperScheduler.start(this);
		} catch (Exception e) {
			// A failed start leaves no scheduler, so the next start builds and starts one.
			this.scheduler = null;
			throw e;
		}
		return true; 
	}
	
	@Override
	public synchronized boolean stop(boolean waitForJobsToComplete) throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		if (this.scheduler == null) {
			return true;
		}
		// If shutdown throws, the field keeps the scheduler and onStop does not run.
		this.scheduler.shutdown(waitForJobsToComplete);
		// Keeping the stopped scheduler lets metadata count its jobs and lets start wait for them.
		this.oldScheduler = this.scheduler;
		this.scheduler = null;
		if (this.onStop != null) {
			this.onStop.run();
		}
		return true; 
	}
	
	@Override
	public boolean running() throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		// The field is read once into a local, so the null check and isStarted use the same
		// instance even if stop runs concurrently.
		Scheduler current = this.scheduler;
		return current != null && current.isStarted();
	}
	
	@Override 
	public MapStringObject metadata() throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		SchedulerMetaData metadata;
		Scheduler current = this.scheduler;
		Scheduler previous = this.oldScheduler;
		if (current != null) {
			metadata = current.getMetaData();
		} else {
			// With no scheduler, a placeholder SchedulerMetaData carrying the Quartz library
			// version is built, so callers still get a metadata map while stopped.
			String version = QuartzScheduler.getVersionMajor() + "." + QuartzScheduler.getVersionMinor() + "." + QuartzScheduler.getVersionIteration();
			metadata = new SchedulerMetaData(null, null, Void.class, false, false, false, true, null, 0, Void.class, false, false, Void.class, 0, version);
		}
		MapStringObject mso = this.dataMapper.copy(metadata, MapStringObject.class);
		// Job counts are added on top of the copied metadata, with 0 wherever a scheduler is
		// absent.
		mso.put("CurrentExecutingJobs", current != null ? current.getCurrentlyExecutingJobs().size() : 0);
		mso.put("PreviousExecutingJobs", previous != null ? previous.getCurrentlyExecutingJobs().size() : 0);
		return mso;
	}
	
	@Override
	public synchronized JobTriggerDto pause(String triggerId) throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		JobTriggerDto trigger = HelperScheduler.getTrigger(this, triggerId, false);
		TriggerKey key = HelperScheduler.getTriggerKey(this, trigger);
		// The trigger is paused only when it is not already PAUSED. Either way its status is
		// refreshed onto the returned DTO.
		Trigger.TriggerState state = this.scheduler.getTriggerState(key);
		if (Trigger.TriggerState.PAUSED != state) {
			this.scheduler.pauseTrigger(key);
		}
		HelperScheduler.updateStatus(this, key, trigger.getStatus());
		return trigger;
	}
	
	@Override
	public synchronized JobTriggerDto resume(String triggerId) throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		JobTriggerDto trigger = HelperScheduler.getTrigger(this, triggerId, false);
		TriggerKey key = HelperScheduler.getTriggerKey(this, trigger);
		Trigger.TriggerState state = this.scheduler.getTriggerState(key);
		// Only a PAUSED trigger is resumed. Any other state is left as it is, and the status is
		// still refreshed.
		if (Trigger.TriggerState.PAUSED == state) {
			this.scheduler.resumeTrigger(key);
		}
		HelperScheduler.updateStatus(this, key, trigger.getStatus());
		return trigger;
	}
	
	@Override
	public synchronized JobTriggerDto trigger(String triggerId) throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		JobTriggerDto trigger = HelperScheduler.getTrigger(this, triggerId, false);
		// The job key and the trigger key both use triggerId and groupId, so each trigger maps to
		// a job of the same name. A missing job raises an error naming both ids before triggerJob
		// is called.
		JobKey jobKey = new JobKey(trigger.getTriggerId(), trigger.getGroupId());
		ErrorHelper.throwIf(
				!scheduler.checkExists(jobKey),
				() -> StringHelper.format("JobKey not found, triggerId: {}, groupId: {}", trigger.getTriggerId(), trigger.getGroupId())
		);
		this.scheduler.triggerJob(jobKey);
		TriggerKey triggerKey = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
		HelperScheduler.updateStatus(this, triggerKey, trigger.getStatus());
		return trigger;
	}
	
	@Override
	public synchronized JobTriggerDto delete(String triggerId) throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		JobTriggerDto trigger = HelperScheduler.getTrigger(this, triggerId, false);
		JobKey jobKey = new JobKey(trigger.getTriggerId(), trigger.getGroupId());
		ErrorHelper.throwIf(
				!scheduler.checkExists(jobKey),
				() -> StringHelper.format("JobKey not found, triggerId: {}, groupId: {}", trigger.getTriggerId(), trigger.getGroupId())
		);
		// In Quartz, deleteJob also removes the job's triggers, so the refreshed status reflects
		// the removal.
		this.scheduler.deleteJob(jobKey);
		TriggerKey triggerKey = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
		HelperScheduler.updateStatus(this, triggerKey, trigger.getStatus());
		return trigger;
	}
	
	@Override
	public synchronized JobTriggerDto add(String triggerId) throws Exception {
		BeanConfigure.checkBeanConfigure(this);
		// The third argument is true here and false in the other trigger commands.
		JobTriggerDto trigger = HelperScheduler.getTrigger(this, triggerId, true);
		HelperScheduler.SchedulerJob schedulerJob = HelperScheduler.createSchedulerJob(this, trigger.getGroup(), trigger);
		// Deleting any existing job with the same key first makes add replace the definition.
		// Without it, Quartz's scheduleJob would reject the duplicate key.
		this.scheduler.deleteJob(schedulerJob.getJobDetail().getKey());
		this.scheduler.scheduleJob(schedulerJob.getJobDetail(), schedulerJob.getJobTrigger());
		// When run-on-startup is set, the job also fires once at once with its own JobDataMap.
		if (ObjectHelper.isTrue(trigger.getIsRunOnStartup())) {
			this.scheduler.triggerJob(schedulerJob.getJobDetail().getKey(), schedulerJob.getJobDetail().getJobDataMap());
		}
		TriggerKey triggerKey = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
		HelperScheduler.updateStatus(this, triggerKey, trigger.getStatus());
		return trigger;
	}
	
	/**
	 * StringSet collapses duplicate ids, and an id unknown to jobService still gets an entry that
	 * reads "not scheduled". For example, ["a","a","x"] with x unknown yields two entries, and x
	 * reads "not scheduled".
	 */
	public Map<String, TriggerStatus> status(Collection<String> triggerIds) {
		BeanConfigure.checkBeanConfigure(this);
		Map<String, TriggerStatus> statuses = new HashMap<String, TriggerStatus>();
		if (triggerIds != null && !triggerIds.isEmpty()) {
			StringSet ids = new StringSet(triggerIds);
			// The lookup uses the caller's collection, while the loop walks the de-duplicated set.
			Map<String, JobTriggerDto> map = this.jobService.getTriggerMap(triggerIds);
			for (String id : ids) {
				TriggerStatus status = new TriggerStatus();
				status.setScheduled(false);
				JobTriggerDto trigger = map.get(id);
				if (trigger != null) {
					TriggerKey key = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
					HelperScheduler.updateStatus(this, key, status);
				}
				statuses.put(id, status);
			}
		}
		return statuses;
	}
	
	@Override
	public Page getGroups(Page page, Boolean isActive, String order) {
		BeanConfigure.checkBeanConfigure(this);
		// Results are filtered to this instance's id.
		return this.jobService.getGroups(page, instanceId, isActive, order);
	}
	
	@Override
	public Page getTriggers(Page inPage, Boolean isActive, String groupId, String order) {
		BeanConfigure.checkBeanConfigure(this);
		Page page = jobService.getTriggers(inPage, instanceId, isActive, groupId, order);
		// Statuses are filled only while a scheduler exists. Unlike groupsWithTriggers, the status
		// is not preset to "not scheduled" and no trigger fields are cleared.
		if (this.scheduler != null && page != null && page.getData() != null) {
			for (Object item : page.getData()) {
				// The cast assumes the page data holds only JobTriggerDto items.
				JobTriggerDto trigger = (JobTriggerDto) item;
				TriggerKey key = new TriggerKey(trigger.getTriggerId(), trigger.getGroupId());
				TriggerStatus status = new TriggerStatus();
				HelperScheduler.updateStatus(this, key, status);
				trigger.setStatus(status);
			}
		}
		return page;
	}
}
