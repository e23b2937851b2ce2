/*
 * Queues trigger unlock requests per API in a Redis list and replays them later. add appends a
 * serialized JobUnlockObject to the list keyed by prefix plus API name. get pops from the front,
 * so entries come back oldest first. resend pops a batch, sends each entry through
 * JobRemoteHelper.unlock, and pushes failed entries back onto the end with a higher retry count
 * until the limit is reached. add and get must use the same prefix and serializer for entries to
 * round-trip.
 */
package net.alsazo.springboot.job;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskRun;

import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;

@Slf4j
public final class JobUnlockHelper {

	private JobUnlockHelper() {}
	
	/**
	 * Used when the prefix is null or empty; the API name is appended with no separator, so API
	 * "x" uses key "JobUnlockx".
	 */
	private static final String DEFAULT_KEY_PREFIX = "JobUnlock";
	
	public static void add(
		RedisTemplate<String, byte[]> redisTemplate,
		String redisKeyPrefix,
		BinarySerializer binarySerializer,
		JobUnlockObject object
	) {
		String keyPrefix = ObjectHelper.useOrElse(
			redisKeyPrefix != null && !redisKeyPrefix.isEmpty(),
			redisKeyPrefix,
			DEFAULT_KEY_PREFIX
		);
		String key = keyPrefix + object.getApiName();
		// A null serializer falls back to the framework default, and get must resolve the same one
		// to read the bytes back.
		BinarySerializer serializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		byte[] value = serializer.serialize(JobUnlockObject.class, object);
		ListOperations<String, byte[]> listOperations = redisTemplate.opsForList();
		listOperations.rightPush(key, value);
	}
	
	public static List<JobUnlockObject> get(
		RedisTemplate<String, byte[]> redisTemplate,
		String redisKeyPrefix,
		BinarySerializer binarySerializer,
		Long maxSize,
		String apiName
	) {
		String keyPrefix = ObjectHelper.useOrElse(
			redisKeyPrefix != null && !redisKeyPrefix.isEmpty(),
			redisKeyPrefix,
			DEFAULT_KEY_PREFIX
		);
		String key = keyPrefix + apiName;
		BinarySerializer serializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		ListOperations<String, byte[]> listOperations = redisTemplate.opsForList();
		// A positive maxSize caps how many entries are taken; otherwise the whole current list
		// length is popped, so maxSize 0 with 7 queued takes all 7.
		Long size = ObjectHelper.useOrElse(
			maxSize != null && maxSize > 0,
			maxSize,
			() -> listOperations.size(key)
		);
		List<JobUnlockObject> objects = new ArrayList<>();
		if (size != null && size > 0) {
			// Popping removes the entries from Redis at once, so the returned list is the only
			// copy until something adds them back.
			List<byte[]> values = listOperations.leftPop(key, size);
			if (values != null) {
				while (!values.isEmpty()) {
					byte[] value = values.remove(0);
					JobUnlockObject object = serializer.deserialize(JobUnlockObject.class, value);
					objects.add(object);
				}
			}
		}
		return objects;
	}
	
	public static void resend(
		ApiService apiService,
		RedisTemplate<String, byte[]> redisTemplate,
		String redisKeyPrefix,
		BinarySerializer binarySerializer,
		Long maxSize,
		String apiName,
		Integer maxRetry
	) {
		List<JobUnlockObject> objects = get(
			redisTemplate, 
			redisKeyPrefix, 
			binarySerializer, 
			maxSize, 
			apiName
		);
		// The entries are already off the Redis list at this point; the sending runs inside
		// TaskRun.run.
		ObjectHelper.runIf(
			!objects.isEmpty(),
			() -> TaskRun.run(
				() -> {
					// A null or non-positive maxRetry means 3.
					Integer retryMax = ObjectHelper.useOrElse(
						maxRetry != null && maxRetry > 0,
						maxRetry,
						3
					);
					while (!objects.isEmpty()) {
						JobUnlockObject object = objects.remove(0);
						// The queued API name becomes the consumer id, which unlock uses as the
						// API name for the call.
						ApiAccess apiAccess = new ApiAccess()
							.setIsConsumer(true)
							.setConsumerId(object.getApiName());
						JobRemoteHelper.unlock(
							object.getJobTrigger(), 
							apiAccess, 
							apiService, 
							new JobUnlockInterceptor() {
								@Override
								public void beforeUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess) {}
								
								@Override
								public void afterUnlock(JobTriggerDto jobTrigger, ApiAccess apiAccess, RestResponse restResponse) {
									// A failed unlock goes back to the tail of the Redis list, not
									// into this batch, so it waits for the next resend; with
									// retryMax 3, an entry at retryCount 2 is requeued with 3 and
									// dropped on its next failure.
									ObjectHelper.runIf(
										!JobRemoteHelper.isSuccess(restResponse) && object.getRetryCount() < retryMax, 
										() -> {
											object.setRetryCount(object.getRetryCount() + 1);
											add(
												redisTemplate, 
												redisKeyPrefix, 
												binarySerializer, 
												object
											);
											ObjectHelper.runIf(
												jobTrigger.isRemoteDebug(),
												() -> log.info("{}", StringHelper.lazy(() -> StringHelper.format("JobUnlock-Store: {}", FrameworkHelper.defaultDataMapper().writeAsString(object, DataMapper.JSON))))
											);
										}
									);
								}
							}
						);
					}
				}
			) 
		);
	}

}
