/*
 * Hooks on either side of a trigger unlock: beforeUnlock gets the trigger and API access, and
 * afterUnlock also gets the response received.
 */
package net.alsazo.springboot.job;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.rest.RestResponse;

/**
 * Called by JobRemoteHelper.unlock around the unlock request.
 */
public interface JobUnlockInterceptor {

	void beforeUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess);

	void afterUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess, RestResponse restResponse);

}
