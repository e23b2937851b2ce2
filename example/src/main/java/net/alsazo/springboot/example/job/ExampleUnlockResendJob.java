/*
 * Each run fetches the ApiService and BinarySerializer from the context and asks JobUnlockHelper
 * to resend. It uses the Redis template and API name of ExampleRemoteJob, so it reads exactly the
 * entries that job stores after a failed unlock. The last argument, 3, is the retry limit.
 */
package net.alsazo.springboot.example.job;

import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.job.JobBase;
import net.alsazo.springboot.job.JobUnlockHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.quartz.JobExecutionContext;
import org.springframework.context.ApplicationContext;

/**
 * Resends the unlocks kept in Redis for API "example", each at most three times.
 */
public class ExampleUnlockResendJob extends JobBase {

	@Override
	protected void run(JobExecutionContext context) throws Exception {
		ApplicationContext app = getApplicationContext(context);
		JobUnlockHelper.resend(app.getBean(ApiService.class), ExampleRemoteJob.redisTemplate(app), null, app.getBean(BinarySerializer.class), null, ExampleRemoteJob.API_NAME, 3);
	}

}
