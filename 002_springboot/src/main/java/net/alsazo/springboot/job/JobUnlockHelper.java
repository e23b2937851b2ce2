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

/**
 * Stores pending unlock requests in one Redis list per API name, so they can be resent later.
 */
@Slf4j
public final class JobUnlockHelper {

	private JobUnlockHelper() {}
	
	private static final String DEFAULT_KEY_PREFIX = "JobUnlock";
	
	public static void add(
		RedisTemplate<String, byte[]> redisTemplate,
		String redisKeyPrefix,
		BinarySerializer binarySerializer,
		JobUnlockObject object
	) {
		String lpre = ObjectHelper.useOrElse(
			redisKeyPrefix != null && !redisKeyPrefix.isEmpty(),
			redisKeyPrefix,
			DEFAULT_KEY_PREFIX
		);
		// The key is the prefix joined directly to the API name with no separator. For example,
		// the default prefix and "billing" give "JobUnlockbilling".
		String lkey = lpre + object.getApiName();
		BinarySerializer lbis = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		byte[] lval = lbis.serialize(JobUnlockObject.class, object);
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		// Pushing right and popping left keeps the queue first in, first out.
		lisops.rightPush(lkey, lval);
	}
	
	public static List<JobUnlockObject> get(
		RedisTemplate<String, byte[]> redisTemplate,
		String redisKeyPrefix,
		BinarySerializer binarySerializer,
		Long maxSize,
		String apiName
	) {
		String lpre = ObjectHelper.useOrElse(
			redisKeyPrefix != null && !redisKeyPrefix.isEmpty(),
			redisKeyPrefix,
			DEFAULT_KEY_PREFIX
		);
		String lkey = lpre + apiName;
		BinarySerializer lbis = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		// A null or non-positive maxSize takes the list length at this moment, so entries pushed
		// afterwards stay queued.
		Long lsize = ObjectHelper.useOrElse(
			maxSize != null && maxSize > 0,
			maxSize,
			() -> lisops.size(lkey)
		);
		List<JobUnlockObject> objects = new ArrayList<>();
		if (lsize != null && lsize > 0) {
			// Popping removes the entries from Redis, so afterwards they exist only in the
			// returned list.
			List<byte[]> lvals = lisops.leftPop(lkey, lsize);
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
		// The entries are popped before the background task starts. Re-queued failures therefore
		// wait for the next resend call and are not retried in this run.
		ObjectHelper.runIf(
			!objects.isEmpty(),
			() -> TaskRun.run(
				() -> {
					Integer retryMax = ObjectHelper.useOrElse(
						maxRetry != null && maxRetry > 0,
						maxRetry,
						3
					);
					while (!objects.isEmpty()) {
						JobUnlockObject object = objects.remove(0);
						// The consumer id is set to the stored API name so that unlock resolves
						// the same API source and token.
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
