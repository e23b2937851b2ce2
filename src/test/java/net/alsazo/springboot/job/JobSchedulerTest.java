/*
 * Shares one running example application among all tests through static fields set in @BeforeAll.
 * Start-up waits until JobExampleStart has stored its ids and the scheduler runs. Tests read the
 * stored trigger through stored() and change scheduler state through the handler. They put extra
 * rows straight into the database in a transaction to cover a bad cron, a failing start and a job
 * with no result. The tests that stop the scheduler start it again before they end.
 */
package net.alsazo.springboot.job;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.time.Duration;

import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.job.JobExampleController;
import net.alsazo.springboot.example.job.JobExampleConfig.JobExampleStart;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.entity.JobTrigger;
import net.alsazo.springboot.job.entity.JobType;
import net.alsazo.springboot.launcher.WebLauncher;
import net.alsazo.springboot.object.StringMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The example stores a job type (ExampleJob extends JobBase), a group and a trigger and starts the
 * scheduler; the job runs on its cron and its result is saved.
 */
class JobSchedulerTest {

	static ConfigurableApplicationContext context;
	static SchedulerHandler handler;
	static StringMap ids;

	@BeforeAll
	static void start() throws Exception {
		context = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0");
		handler = context.getBean(SchedulerHandler.class);
		ids = context.getBean(JobExampleStart.class).getIds();
		// Both must hold: the example has stored its ids, including the trigger, and the scheduler
		// is running.
		await().atMost(Duration.ofSeconds(30)).until(() -> ids.containsKey("trigger") && handler.running());
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	static JobTriggerDto stored() {
		return handler.jobService().getTrigger(ids.get("trigger"), false);
	}

	@Test
	void jobRunsOnItsCronAndItsResultIsSaved() {
		// lastRunData stays null until the first cron run has saved its result.
		await().atMost(Duration.ofSeconds(20)).until(() -> stored().getLastRunData() != null);
		JobTriggerDto trigger = stored();
		assertThat(trigger.getLastRunData()).startsWith("run ").endsWith("of every two seconds");
		// After a run, the job type records which trigger ran it last.
		assertThat(trigger.getType().getLastRunTriggerId()).isEqualTo(trigger.getTriggerId());
	}

	@Test
	void pauseTriggerNowResumeDeleteAdd() throws Exception {
		String triggerId = ids.get("trigger");
		assertThat(handler.pause(triggerId).getStatus().getState()).isEqualTo("PAUSED");
		// Waits so a cron run already under way ends before `before` is read; a later change then
		// comes from the manual trigger below.
		Thread.sleep(1000);
		Long before = stored().getLastRunTime();
		// A manual trigger runs the job even though its trigger is paused.
		handler.trigger(triggerId);
		await().atMost(Duration.ofSeconds(10)).until(() -> stored().getLastRunTime() != null && !stored().getLastRunTime().equals(before));
		assertThat(handler.resume(triggerId).getStatus().getState()).isEqualTo("NORMAL");
		// delete takes the trigger off the scheduler but keeps its row, so add can schedule the
		// same id again.
		assertThat(handler.delete(triggerId).getStatus().getScheduled()).isFalse();
		assertThat(handler.add(triggerId).getStatus().getScheduled()).isTrue();
	}

	/**
	 * The row is committed with the cron text "every minute", which is not a valid cron
	 * expression, so any attempt to schedule it fails.
	 */
	static String storeBadTrigger(char isActive) {
		return context.getBean(EntityTrxManager.class).getDefaultTrxManagerInfo().transaction(true, (SessionCallable<String>) session -> {
			JobTrigger trigger = new JobTrigger();
			trigger.setGroupId(ids.get("group"));
			trigger.setTypeId(ids.get("type"));
			trigger.setName("bad");
			trigger.setCronExpression("every minute");
			trigger.setIsRunOnStartup('N');
			trigger.setIsActive(isActive);
			trigger.setIsSaveResult('N');
			session.persist(trigger);
			return trigger.getTriggerId();
		});
	}

	@Test
	void badCronExpressionIsRefused() {
		// An inactive row is left alone by start, so it cannot break other tests; only an explicit
		// add reaches its cron.
		String triggerId = storeBadTrigger('N');
		assertThatThrownBy(() -> handler.add(triggerId)).hasMessageContaining("Invalid cron expression: every minute");
	}

	@Test
	void schedulerStartsAgainAfterAFailedStart() throws Exception {
		// An active bad row makes start fail; the row is deleted before the second start, which
		// must then succeed.
		String triggerId = storeBadTrigger('Y');
		handler.stop(true);
		assertThatThrownBy(handler::start).hasMessageContaining("Invalid cron expression: every minute");
		context.getBean(EntityTrxManager.class).getDefaultTrxManagerInfo().transaction(true, (SessionCallable<Object>) session -> {
			session.remove(session.find(JobTrigger.class, triggerId));
			return null;
		});
		assertThat(handler.start()).isTrue();
		assertThat(handler.running()).isTrue();
	}

	@Test
	void schedulerStartsAgainAfterAFailingOnStart() throws Exception {
		handler.stop(true);
		((SchedulerHandlerImpl) handler).setOnStart(() -> { throw new IllegalStateException("on start"); });
		// The failing hook makes start throw its exception unchanged.
		assertThatThrownBy(handler::start).hasMessage("on start");
		((SchedulerHandlerImpl) handler).setOnStart(null);
		// The hook was reset to null just above, so this start and the tests after it run without
		// it.
		assertThat(handler.start()).isTrue();
		assertThat(handler.running()).isTrue();
	}

	/**
	 * Public and static so it can be built from the class name stored in its job type; run does
	 * nothing, so the run yields no result.
	 */
	public static class NullResultJob extends JobBase {
		@Override
		protected void run(JobExecutionContext context) {
		}
	}

	@Test
	void nullResultKeepsTheTypeLastRunData() throws Exception {
		String triggerId = context.getBean(EntityTrxManager.class).getDefaultTrxManagerInfo().transaction(true, (SessionCallable<String>) session -> {
			JobType type = new JobType();
			type.setName("null result");
			// The job type stores the class name, not the class itself.
			type.setClassname(NullResultJob.class.getName());
			type.setIsSingleRun('N');
			type.setIsRunning('N');
			type.setIsSaveResult('Y');
			type.setLastRunData("type data");
			session.persist(type);
			JobTrigger trigger = new JobTrigger();
			trigger.setGroupId(ids.get("group"));
			trigger.setTypeId(type.getTypeId());
			trigger.setName("null result");
			// The cron only fires in 2099, so the job runs only through the manual trigger below.
			trigger.setCronExpression("0 0 0 1 1 ? 2099");
			trigger.setIsRunOnStartup('N');
			// Inactive, so a scheduler start in another test does not pick it up.
			trigger.setIsActive('N');
			trigger.setIsSaveResult('Y');
			trigger.setIsLocking('N');
			trigger.setLastRunData("trigger data");
			session.persist(trigger);
			return trigger.getTriggerId();
		});
		handler.add(triggerId);
		handler.trigger(triggerId);
		// The type's lastRunTriggerId is set once the run is saved, which marks that the run is
		// done.
		await().atMost(Duration.ofSeconds(10)).until(() -> triggerId.equals(handler.jobService().getTrigger(triggerId, false).getType().getLastRunTriggerId()));
		// A null result leaves the type's "type data" as it was instead of clearing it.
		assertThat(handler.jobService().getTrigger(triggerId, false).getType().getLastRunData()).isEqualTo("type data");
	}

	@Test
	void unknownTriggerIsNotFound() {
		JobExampleController controller = context.getBean(JobExampleController.class);
		// Both the action and the trigger endpoint report an unknown id with the same message.
		assertThatThrownBy(() -> controller.action("none", "pause")).hasMessage("Trigger not found, triggerId: none");
		assertThatThrownBy(() -> controller.trigger("none")).hasMessage("Trigger not found, triggerId: none");
	}

}
