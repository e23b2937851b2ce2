/*
 * Keeps a Redis list per API name of unlock requests that still need sending, and resends them.
 * add serializes one object and pushes it on the tail. get pops up to a given count from the head
 * and deserializes it, so entries leave Redis first-in-first-out as they are read. resend takes a
 * batch with get and calls JobRemoteHelper.unlock for each entry on a background TaskRun. A failed
 * entry with retries left goes back on the tail with its count raised, to be picked up by a later
 * resend.
 */
package net.alsazo.springboot.job;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskRun;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;

public final class JobUnlockHelper {

	private static final Logger log = LoggerFactory.getLogger(JobUnlockHelper.class);
	
	private JobUnlockHelper() {}

	/**
	 * Used when the caller's prefix is null or empty. The key is the prefix joined directly to the
	 * API name with no separator, so add and get must be given the same prefix.
	 */
	private static final String DEFAULT_KEY_PREFIX = "JobUnlock";
	
	public static void add(
		final RedisTemplate<String, byte[]> redisTemplate,
		final String redisKeyPrefix,
		final BinarySerializer binarySerializer,
		final JobUnlockObject object
	) {
		String lpre = ObjectHelper.useOrElse(redisKeyPrefix != null && !redisKeyPrefix.isEmpty(), redisKeyPrefix, DEFAULT_KEY_PREFIX);
		String lkey = lpre + object.getApiName();
		// A null serializer falls back to the framework default; writer and reader must resolve to
		// the same serializer for stored bytes to read back.
		BinarySerializer lbis = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		byte[] lval = lbis.serialize(JobUnlockObject.class, object);
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		lisops.rightPush(lkey, lval);
	}
	
	public static List<JobUnlockObject> get(
		final RedisTemplate<String, byte[]> redisTemplate,
		final String redisKeyPrefix,
		final BinarySerializer binarySerializer, 
		final Long maxSize,
		final String apiName
	) {
		String lpre = ObjectHelper.useOrElse(redisKeyPrefix != null && !redisKeyPrefix.isEmpty(), redisKeyPrefix, DEFAULT_KEY_PREFIX);
		String lkey = lpre + apiName;
		BinarySerializer lbis = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		// A null or non-positive maxSize takes the whole list at its size at this moment, e.g.
		// maxSize 0 with 5 entries pops all 5.
		Long lsize = ObjectHelper.useOrElse(maxSize != null && maxSize > 0, maxSize, () -> lisops.size(lkey));
		List<JobUnlockObject> objects = new ArrayList<>();
		// A null or zero size returns an empty list without popping anything.
		if (lsize != null && lsize > 0) {
			final List<byte[]> lvals = lisops.leftPop(lkey, lsize);
			if (lvals != null) {
				while (!lvals.isEmpty()) {
					byte[] lval = lvals.remove(0);
					JobUnlockObject object = lbis.deserialize(JobUnlockObject.class, lval);
					objects.add(object);
				}
			}
		}
		return objects;
	}
	
	public static void resend(
		final ApiService apiService,
		final RedisTemplate<String, byte[]> redisTemplate,
		final String redisKeyPrefix,
		final BinarySerializer binarySerializer,
		final Long maxSize,
		final String apiName,
		final Integer maxRetry
	) {
		final List<JobUnlockObject> objects = JobUnlockHelper.get(redisTemplate, redisKeyPrefix, binarySerializer, maxSize, apiName);
		// When nothing was popped, no background task is started.
		ObjectHelper.runIf(!objects.isEmpty(), () -> {
			TaskRun.run(() -> {
				// The default is 3 retries. An entry that starts at count 0 and keeps failing is
				// re-queued at counts 1, 2 and 3, then dropped, which gives four sends in all.
				Integer retryMax = ObjectHelper.useOrElse(maxRetry != null && maxRetry > 0, maxRetry, (Integer) 3);
				while (!objects.isEmpty()) {
					final JobUnlockObject object = objects.remove(0);
					final ApiAccess apiAccess = new ApiAccess()
						.setIsConsumer(true)
						.setConsumerId(object.getApiName());
					
					// Each entry is sent as the consumer named by its own API name.
					JobRemoteHelper.unlock(object.getJobTrigger(), apiAccess, apiService, new JobUnlockInterceptor() {
						@Override
						public void beforeUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess) {
						}
						@Override
						public void afterUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess, RestResponse restResponse) {
							// A failed entry is appended back to Redis instead of being sent again
							// in this loop, and it is logged only when its trigger has remote
							// debug set.
							ObjectHelper.runIf(!JobRemoteHelper.isSuccess(restResponse) && object.getRetryCount() < retryMax, () -> {
								object.setRetryCount(object.getRetryCount() + 1);
								JobUnlockHelper.add(redisTemplate, redisKeyPrefix, binarySerializer, object);
								ObjectHelper.runIf(jobTrigger.isRemoteDebug(), () -> {
									log.info("JobUnlock-Store: {}", FrameworkHelper.defaultDataMapper().writeAsString(object, 0));
								});
							});
						}
					});
				}
			});
		});
	}

	
}
