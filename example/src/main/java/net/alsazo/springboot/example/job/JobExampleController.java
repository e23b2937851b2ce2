/*
 * Thin HTTP front over SchedulerHandler. A GET joins the live scheduler status of one trigger with
 * its stored row. A POST turns a path word into one scheduler call. /unlock passes a posted
 * trigger to the job service, which clears the lock that ExampleRemoteJob set.
 */
package net.alsazo.springboot.example.job;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.SchedulerHandler;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.job.dto.TriggerStatus;
import net.alsazo.springboot.object.Result;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * /example/job/triggers/{id} shows a stored trigger, POST .../{action} pauses, resumes, triggers,
 * deletes or adds it in the scheduler; POST /example/job/unlock is the unlock endpoint a remote
 * unlock posts the trigger to.
 */
@RestController
@RequestMapping("/example/job")
public class JobExampleController {

	private final SchedulerHandler schedulerHandler;

	public JobExampleController(SchedulerHandler schedulerHandler) {
		this.schedulerHandler = schedulerHandler;
	}

	@GetMapping("/triggers/{triggerId}")
	public JobTriggerDto trigger(@PathVariable String triggerId) {
		// Status is asked for a one-element list; its answer is keyed by trigger id.
		Map<String, TriggerStatus> status = schedulerHandler.status(List.of(triggerId));
		JobTriggerDto trigger = schedulerHandler.jobService().getTrigger(triggerId, true);
		// The message supplier runs only when the row is missing, and then the request fails with
		// that message.
		ErrorHelper.throwNull(trigger, () -> StringHelper.format("Trigger not found, triggerId: {}", triggerId));
		// setStatus returns the DTO, so the filled DTO is the response.
		return trigger.setStatus(status.get(triggerId));
	}

	@PostMapping("/triggers/{triggerId}/{action}")
	public JobTriggerDto action(@PathVariable String triggerId, @PathVariable String action) throws Exception {
		// An exact, case-sensitive match: "Pause" does not match and ends in
		// IllegalArgumentException.
		switch (action) {
			case "pause": return schedulerHandler.pause(triggerId);
			case "resume": return schedulerHandler.resume(triggerId);
			case "trigger": return schedulerHandler.trigger(triggerId);
			case "delete": return schedulerHandler.delete(triggerId);
			case "add": return schedulerHandler.add(triggerId);
			default: throw new IllegalArgumentException("Unknown action: " + action);
		}
	}

	@PostMapping("/unlock")
	public Result unlock(@RequestBody JobTriggerDto trigger) {
		// The posted body is the trigger that the remote side sends back. Success is returned once
		// unlockTrigger comes back without an exception.
		schedulerHandler.jobService().unlockTrigger(trigger);
		return Result.success();
	}

}
