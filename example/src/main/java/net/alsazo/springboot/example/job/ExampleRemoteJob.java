package net.alsazo.springboot.example.job;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.job.JobBase;
import net.alsazo.springboot.job.JobRemoteHelper;
import net.alsazo.springboot.job.JobUnlockHelper;
import net.alsazo.springboot.job.JobUnlockInterceptor;
import net.alsazo.springboot.job.JobUnlockObject;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.quartz.JobExecutionContext;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * A job whose work is done by a remote side: it locks its trigger, and the trigger stays locked
 * until the remote side posts it back to the trigger's unlockUrl (config "unlockUrl", here this
 * application's /example/job/unlock, called as API provider "example"). A failed unlock is kept
 * in Redis for ExampleUnlockResendJob.
 */
public class ExampleRemoteJob extends JobBase {

	static final String API_NAME = "example";

	@Override
	protected void run(JobExecutionContext context) throws Exception {
		lockTrigger(context, true);
		ApplicationContext app = getApplicationContext(context);
		RedisTemplate<String, byte[]> redisTemplate = redisTemplate(app);
		BinarySerializer binarySerializer = app.getBean(BinarySerializer.class);
		JobTriggerDto trigger = getTrigger(context)
			.setUnlockUrl(getConfigValue(context, String.class, "unlockUrl"))
			.setLastRunData("done remotely");
		JobRemoteHelper.unlock(trigger, new ApiAccess().setIsConsumer(true).setConsumerId(API_NAME), app.getBean(ApiService.class), new JobUnlockInterceptor() {
			@Override
			public void beforeUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess) {
			}
			@Override
			public void afterUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess, RestResponse restResponse) {
				if (!JobRemoteHelper.isSuccess(restResponse)) {
					JobUnlockHelper.add(redisTemplate, null, binarySerializer, new JobUnlockObject().setApiName(apiAccess.getConsumerId()).setJobTrigger(jobTrigger));
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	static RedisTemplate<String, byte[]> redisTemplate(ApplicationContext app) {
		return app.getBean(RedisTemplate.class);
	}

}
