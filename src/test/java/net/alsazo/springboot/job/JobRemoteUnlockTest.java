/*
 * Starts the whole example web application on a random port and follows a remote trigger's lock
 * along three paths. First, a normal run is unlocked by its remote call. Second, an unlock object
 * pushed to the Redis list is resent to the example's unlock URL. Third, an unlock aimed at a dead
 * port stays queued with a raised retry count. The test waits for the example's "ready" event and
 * takes trigger ids from JobExampleStart.
 */
package net.alsazo.springboot.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;

import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.job.JobExampleConfig.JobExampleStart;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * ExampleRemoteJob locks its trigger and JobRemoteHelper posts it to the example's unlock endpoint;
 * an unlock kept in Redis is resent by ExampleUnlockResendJob, and one that fails is queued again.
 */
class JobRemoteUnlockTest {

	@Test
	@SuppressWarnings("unchecked")
	void remoteUnlockAndRedisRetry() throws Exception {
		ConfigurableApplicationContext context = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0");
		try {
			SchedulerHandler handler = context.getBean(SchedulerHandler.class);
			RedisTemplate<String, byte[]> redis = context.getBean(RedisTemplate.class);
			BinarySerializer serializer = context.getBean(BinarySerializer.class);
			String base = "http://127.0.0.1:" + context.getEnvironment().getProperty("local.server.port") + "/example/job/";
			String key = "JobUnlockexample";
			// The key is cleared first, so unlock objects left by an earlier run are not resent
			// during this test.
			redis.delete(key);
			StringMap ids = context.getBean(JobExampleStart.class).getIds();
			ExampleConfig.Events events = context.getBean(ExampleConfig.Events.class);
			await().atMost(Duration.ofSeconds(60)).until(() -> events.contains("ready"));
			String id = ids.get("remoteTrigger");
			JobService service = handler.jobService();

			handler.add(id);
			handler.trigger(id);
			// Done only when both hold: the remote run saved its data and the trigger's lock flag
			// is back to 'N'.
			await().atMost(Duration.ofSeconds(20)).until(() -> "done remotely".equals(service.getTrigger(id, false).getLastRunData())
				&& Character.valueOf('N').equals(service.getTrigger(id, false).getIsLocking()));

			// Pausing keeps the trigger's own schedule from running and changing lastRunData or
			// the lock while the resend is checked.
			handler.pause(id);
			service.setTriggerIsLocking(id, true);
			// Changes the DTO locally only: "resent" can reach the stored trigger only through the
			// unlock post, which the wait below checks.
			JobTriggerDto trigger = service.getTrigger(id, false).setUnlockUrl(base + "unlock").setLastRunData("resent");
			JobUnlockHelper.add(redis, null, serializer, new JobUnlockObject().setApiName("example").setJobTrigger(trigger));
			await().atMost(Duration.ofSeconds(20)).until(() -> "resent".equals(service.getTrigger(id, false).getLastRunData())
				&& Character.valueOf('N').equals(service.getTrigger(id, false).getIsLocking()));

			// Nothing is expected to listen on port 1, so the post fails and the object must go
			// back into the list.
			JobUnlockHelper.add(redis, null, serializer, new JobUnlockObject().setApiName("example").setJobTrigger(trigger.setUnlockUrl("http://127.0.0.1:1/unlock")));
			// A retry count above 0 shows that the failed unlock was pushed back rather than
			// dropped.
			await().atMost(Duration.ofSeconds(20)).until(() -> redis.opsForList().range(key, 0, -1).stream()
				.anyMatch(bytes -> serializer.deserialize(JobUnlockObject.class, bytes).getRetryCount() > 0));
			// The failed unlock left the stored data as the previous successful resend set it.
			assertThat(service.getTrigger(id, false).getLastRunData()).isEqualTo("resent");
			// nothing is left for the resend job of a later start
			handler.pause(ids.get("resendTrigger"));
			// The resend job is paused and given a second to finish a run already under way, so
			// the key cleared next stays empty.
			Thread.sleep(1000);
			redis.delete(key);
		} finally {
			context.close();
		}
	}

}
