/*
 * Quartz job base that checks stored trigger and type state before each firing, runs the
 * subclass's run, then records the result. The trigger, service, mapper and application context
 * travel in the JobDetail's JobDataMap under the Context keys. isContinue refreshes the trigger
 * DTO from the service, and save writes it back after the run. A trace id sits in the MDC for the
 * whole run. Subclasses can read trigger configs and lock the trigger, and a locked trigger makes
 * save record nothing.
 */
package net.alsazo.springboot.job;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.job.dto.JobGroupDto;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.JobTypeDto;
import net.alsazo.springboot.mapper.DataMapper;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;

public abstract class JobBase implements Job {
	
	private static final Logger log = LoggerFactory.getLogger(JobBase.class);
	
	public static class Context {
		
		public static final String MAPPER 	= "$MAPPER";
		public static final String TRIGGER	= "$TRIGGER";
		public static final String SERVICE 	= "$SERVICE";
		public static final String APPCTX 	= "$APPCTX";
		
		private Context() {}
		
	}
	
	/**
	 * Returns quietly when isContinue refuses, so a locked trigger or an already running
	 * single-run type is skipped rather than failed.
	 */
	public void execute(JobExecutionContext context) throws JobExecutionException {
		boolean isContinue = isContinue(context);
		if (!isContinue) return;
		
		JobService service = getService(context);
		JobTriggerDto ctxTrigger = getTrigger(context);
		JobGroupDto ctxGroup = ObjectHelper.useOrDefault(ctxTrigger.getGroup(), JobGroupDto::new);
		
		// Example: group "billing" and trigger "nightly" give "billing::nightly::" followed by
		// eight random alphanumerics.
		String traceId = ctxGroup.getName() + "::" + ctxTrigger.getName() + "::" + FrameworkHelper.randomAlphanumeric(8);
		MDC.put(service.getTraceKey(), traceId);
		try {
			run(context);
		} catch (Exception e) {
			// Exceptions from run are wrapped for Quartz, but save still runs in finally, so
			// results and running flags are recorded after a failure too.
			throw new JobExecutionException(e);
		} finally {
			try {
				save(context);
			} finally {
				MDC.remove(service.getTraceKey());
			}
		}
	}
	
	protected abstract void run(JobExecutionContext context) throws Exception;
	
	/**
	 * Refuses when the context has no trigger or type, the stored trigger is gone or locked, or a
	 * single-run type is already running. Otherwise it marks a single-run type as running in
	 * storage before the job starts.
	 */
	private boolean isContinue(JobExecutionContext context) {
		JobTriggerDto ctxTrigger = getTrigger(context);
		if (ctxTrigger == null) return false;
		
		JobTypeDto ctxType = ctxTrigger.getType();
		if (ctxType == null) return false;
		
		JobService service = getService(context);
		// Reloads from storage so the lock and running checks use stored values rather than the
		// copy held in the context.
		JobTriggerDto trigger = service.getTrigger(ctxTrigger.getTriggerId(), true);
		if (trigger == null || ObjectHelper.isTrue(trigger.getIsLocking())) {
			return false;
		}

		JobTypeDto type = trigger.getType();
		if (ObjectHelper.isTrue(type.getIsSingleRun())) {
			if (ObjectHelper.isTrue(type.getIsRunning())) {
				return false;
			} else {
				service.setTypeIsRunning(type.getTypeId(), true);
			}
		}
		
		// Only status and last-run fields are copied onto the context DTOs; the rest of the
		// context trigger is kept.
		ctxType.setIsRunning(type.getIsRunning());
		ctxType.setIsSaveResult(type.getIsSaveResult());
		ctxType.setLastRunData(type.getLastRunData());
		ctxType.setLastRunTime(type.getLastRunTime());
		ctxType.setLastRunTriggerId(type.getLastRunTriggerId());
		
		ctxTrigger.setIsLocking(trigger.getIsLocking());
		ctxTrigger.setIsSaveResult(trigger.getIsSaveResult());
		ctxTrigger.setLastRunData(trigger.getLastRunData());
		ctxTrigger.setLastRunTime(trigger.getLastRunTime());
		
		updateJobTriggerContext(context, ctxTrigger);
		return true;
	}
	
	/**
	 * Does nothing while the context trigger is locked, so neither the results nor the type's
	 * running flag are written.
	 */
	private void save(JobExecutionContext context) {
		JobTriggerDto ctxTrigger = getTrigger(context);
		if (ctxTrigger != null && !ObjectHelper.isTrue(ctxTrigger.getIsLocking())) {
			JobService service = getService(context);
			
			final String lastRunTriggerId    	= ctxTrigger.getTriggerId();
			final Long lastRunTime            	= TimeHelper.currentEpochMillis();
			String lastRunData 					= ctxTrigger.getLastRunData();
			
			// A null result keeps the trigger's previous lastRunData. A String result is stored as
			// is, and any other object is written as JSON by the mapper.
			if (context.getResult() != null) {
				if (ObjectHelper.isInstance(String.class, context.getResult())) {
					lastRunData = (String) context.getResult();
				} else {
					lastRunData = getMapper(context).writeAsString(context.getResult(), DataMapper.JSON);
				}
			}
			final String fLastRunData    	  	= lastRunData;
			
			ObjectHelper.runIf(ObjectHelper.isTrue(ctxTrigger.getIsSaveResult()), () -> service.saveTriggerResult(lastRunTriggerId, lastRunTime, fLastRunData));
			ctxTrigger.setLastRunTime(lastRunTime).setLastRunData(lastRunData);
			
			JobTypeDto ctxType = ctxTrigger.getType();
			ObjectHelper.runIf(ctxType != null, () -> {
				// On a null result the type falls back to its own previous data, not the
				// trigger's.
				final String fTypeLastRunData = context.getResult() != null ? fLastRunData : ctxType.getLastRunData();
				
				// saveTypeResult also clears the running flag; otherwise only a single-run type
				// needs setTypeIsRunning false.
				ObjectHelper.runOrElse(ObjectHelper.isTrue(ctxType.getIsSaveResult()), 
				
					() ->  service.saveTypeResult(ctxType.getTypeId(), false, lastRunTime, lastRunTriggerId, fTypeLastRunData), 
				
					() -> ObjectHelper.runIf(ObjectHelper.isTrue(ctxType.getIsSingleRun()), () -> service.setTypeIsRunning(ctxType.getTypeId(), false))
					
				);
				
				// The context type is updated whether or not anything was stored.
				ctxType.setIsRunning(ObjectHelper.FALSE).setLastRunData(fTypeLastRunData).setLastRunTime(lastRunTime).setLastRunTriggerId(lastRunTriggerId);
				
			});
			updateJobTriggerContext(context, ctxTrigger);
		}
	}
	
	private void updateJobTriggerContext(JobExecutionContext context, JobTriggerDto trigger) {
		context.getJobDetail().getJobDataMap().put(Context.TRIGGER, trigger);
	}
	
	protected Logger logger() {
		return log;
	}
	
	protected ApplicationContext getApplicationContext(JobExecutionContext context) {
		return (ApplicationContext) context.getJobDetail().getJobDataMap().get(Context.APPCTX);
	}
	
	protected JobTriggerDto getTrigger(JobExecutionContext context) {
		return (JobTriggerDto) context.getJobDetail().getJobDataMap().get(Context.TRIGGER);
	}
	
	protected DataMapper getMapper(JobExecutionContext context) {
		return (DataMapper) context.getJobDetail().getJobDataMap().get(Context.MAPPER);
	}
	
	protected JobService getService(JobExecutionContext context) {
		return (JobService) context.getJobDetail().getJobDataMap().get(Context.SERVICE);
	}
	
	/**
	 * Returns the default when the context holds no trigger; otherwise the trigger's getConfig
	 * decides.
	 */
	protected <T> T getConfigValue(JobExecutionContext context, Class<T> type, String name, T defaultValue) {
		JobTriggerDto trigger = getTrigger(context);
		return ObjectHelper.callOrElse(trigger != null, () -> trigger.getConfig(type, name, defaultValue), () -> defaultValue);
	}
	
	protected <T> T getConfigValue(JobExecutionContext context, Class<T> type, String name) {
		return getConfigValue(context, type, name, null);
	}
	
	/**
	 * Does nothing when there is no trigger, isLocking is null, or the stored Character already
	 * matches. Otherwise it updates storage, the DTO and the job data map together, and a lock set
	 * during run makes save skip recording this run.
	 */
	protected void lockTrigger(JobExecutionContext context, Boolean isLocking) {
		JobTriggerDto ctxTrigger = getTrigger(context);
		
		ObjectHelper.runIf(
			ctxTrigger != null && isLocking != null && !ObjectHelper.characterOf(isLocking).equals(ctxTrigger.getIsLocking()), 
			
			() -> {
				JobService service = getService(context);
				service.setTriggerIsLocking(ctxTrigger.getTriggerId(), isLocking);
				ctxTrigger.setIsLocking(ObjectHelper.characterOf(isLocking));
				updateJobTriggerContext(context, ctxTrigger);
			}
			
		);
	}
	
}
