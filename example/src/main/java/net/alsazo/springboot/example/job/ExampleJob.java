package net.alsazo.springboot.example.job;

import java.util.concurrent.atomic.AtomicInteger;

import net.alsazo.springboot.job.JobBase;

import org.quartz.JobExecutionContext;

/**
 * The demo job type: each run returns a line that JobBase saves as the trigger's and type's last
 * run data.
 */
public class ExampleJob extends JobBase {

	static final AtomicInteger RUNS = new AtomicInteger();

	@Override
	protected void run(JobExecutionContext context) throws Exception {
		context.setResult("run " + RUNS.incrementAndGet() + " of " + getTrigger(context).getName());
	}

}
