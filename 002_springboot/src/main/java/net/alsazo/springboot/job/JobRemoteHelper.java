/*
 * Coordinates remote job calls: it fetches API tokens for a set of API names in parallel, posts
 * trigger unlock requests, and makes endpoint calls that retry once without a token when the
 * stored token is rejected. The trigger-based apiTokens refreshes each stored token through a
 * JobApiTokenCallback that writes non-empty tokens back to ApiTokenSysParam, and by default it
 * then calls unlock. unlock builds a JSON POST from the trigger and sends it through call, with an
 * optional interceptor around the call. isSuccess decides whether an unlock response counts as
 * done.
 */
package net.alsazo.springboot.job;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;
import net.alsazo.springboot.api.ApiTokenSysParam;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.job.dto.JobTriggerDto;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.rest.RestMethod;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;
import net.alsazo.springboot.task.TaskRun;

import org.springframework.http.HttpStatus;

@Slf4j
public final class JobRemoteHelper {

	private JobRemoteHelper() {}
	
	/**
	 * Pool size for token retrieval when the caller passes a null or non-positive thread count.
	 */
	private static final Integer THREADS = 3;
	/**
	 * Error codes that mark the stored token as unusable; call clears the token and repeats the
	 * request without one when the first error in a response body has one of these codes.
	 */
	private static final List<String> UNLOCK_RESET_ERROR_CODES = Arrays.asList(
		ErrorMessage.Api.TOKEN_EXPIRED.getCode(),
		ErrorMessage.Api.TOKEN_NOT_VALID.getCode(),
		ErrorMessage.Api.TOKEN_EMPTY.getCode()
	);
		
	/**
	 * True only when there is no transport error, the HTTP status is 200, and the body read as a
	 * Result reports SUCCESS; a 200 whose Result status is ERROR still counts as a failure.
	 */
	public static boolean isSuccess(RestResponse restResponse) {
		boolean success = restResponse.getError() == null && HttpStatus.OK.value() == restResponse.getStatus();
		if (success) {
			Result result = restResponse.getBodyAsResult(JsonNode.class);
			success = Result.Status.SUCCESS == result.getStatus();
		}
		return success;
	}
	
	public static void apiTokens(
		StringSet apiNames,
		ApiService apiService, 
		Integer threads,
		JobApiTokenCallback jobApiTokenCallback
	) {
		// A null or empty set does nothing, so the callback is checked only when there is work to
		// do.
		ObjectHelper.runIf(
			apiNames != null && !apiNames.isEmpty(), 
			() -> {
				ErrorHelper.throwNull(jobApiTokenCallback, () -> "JobApiTokenCallback required");
				// For example, threads of 0 or null gives 3 workers, and threads of 5 gives 5.
				Integer fixThreads = ObjectHelper.useOrElse(
					(threads != null && threads > 0),
					threads,
					THREADS
				); 
				TaskListExecutor executor = TaskListExecutor.of(fixThreads);
				for (String apiName : apiNames) {
					// Each name gets its own task, and the callable catches its own exceptions, so
					// a failing API reports through onError without stopping the others.
					executor.add(
						callableApiToken(apiName, apiService, jobApiTokenCallback)
					);
				}
				executor.collectObject(TaskListObjectCollector.EMPTY);
			}
		);
	}
	
	public static void apiTokens(
		StringSet apiNames, 
		ApiService apiService,
		JobApiTokenCallback jobApiTokenCallback
	) {
		apiTokens(apiNames, apiService, null, jobApiTokenCallback);
	}
	
	public static Result apiTokens(
		JobTriggerDto jobTrigger, 
		ApiAccess apiAccess,
		ApiService apiService,
		Boolean runUnlock,
		Integer threads
	) {
		// Fails fast unless the token service is an ApiTokenSysParam, because both the API name
		// list and the token write-back come from it.
		ErrorHelper.throwIf(
			!ObjectHelper.isInstance(ApiTokenSysParam.class, apiService.getApiTokenService()), 
			() -> StringHelper.format("ApiService.ApiTokenService not instance of {}", ApiTokenSysParam.class.getName())
		);
		final ApiTokenSysParam apiTokenSysParam = (ApiTokenSysParam)apiService.getApiTokenService();
		StringSet apiNames = apiTokenSysParam.getSysParamApiNames();
		// With no configured APIs there is nothing to refresh, and no unlock is sent.
		if (apiNames.isEmpty()) {
			return Result.success();
		}
		// The token refresh and the unlock run inside TaskRun.run, and any exception there is only
		// logged; the caller gets INPROGRESS rather than the outcome.
		TaskRun.run(() -> {
			try {
				apiTokens(
					apiNames,
					apiService,
					threads,
					new JobApiTokenCallback() {
						@Override
						public void onSuccess(String apiName, String apiToken) {
							ObjectHelper.runIf(
								jobTrigger.isRemoteDebug(),
								() -> log.info("{}", StringHelper.lazy(() -> StringHelper.format("ApiToken '{}': {}", apiName, apiToken)))
							);
							// Null or empty tokens are not written, so a failed retrieval leaves
							// the previously stored token in place.
							ObjectHelper.runIf(
								(apiToken != null && !apiToken.isEmpty()),
								() -> apiTokenSysParam.updateSysParamApiToken(apiName, apiToken)
							);
						}

						@Override
						public void onError(String apiName, Throwable throwable) {
							log.error(StringHelper.format("ApiToken '{}'", apiName), throwable);
						}
					}
				);
				// Only an explicit FALSE skips the unlock; null counts as run.
				ObjectHelper.runIf(
					!Boolean.FALSE.equals(runUnlock),
					() -> unlock(jobTrigger, apiAccess, apiService, null)
				);
			} catch (Exception e) {
				log.error("GetApiTokens", e);
			}
		});
		return Result.status(Result.Status.INPROGRESS);
	}
	
	public static Result apiTokens(
		JobTriggerDto jobTrigger, 
		ApiAccess apiAccess,
		ApiService apiService
	) {
		return apiTokens(jobTrigger, apiAccess, apiService, null, null);
	}
	
	private static Callable<Void> callableApiToken(
		String apiName,
		ApiService apiService,
		JobApiTokenCallback jobApiTokenCallback
	) {
		return () -> {
			try {
				// The token service is read here without a cast, so this callable works with any
				// token service, not only ApiTokenSysParam.
				String apiToken = apiService.getApiTokenService().retrieveApiToken(apiService, apiName);
				jobApiTokenCallback.onSuccess(apiName, apiToken);
			} catch (Exception e) {
				jobApiTokenCallback.onError(apiName, e);
			}
			return null;
		};
	}
	
	public static void unlock(
		JobTriggerDto jobTrigger, 
		ApiAccess apiAccess, 
		ApiService apiService,
		JobUnlockInterceptor jobUnlockInterceptor
	) {
		// The consumer id serves as the API name that call uses to find both the source and the
		// stored token.
		final String apiName = apiAccess.getConsumerId();
		final String endpoint = jobTrigger.getUnlockUrl();	
		final boolean debug = jobTrigger.isRemoteDebug();	
		final RestRequest restRequest = new RestRequest()
			.setBody(jobTrigger)
			.setContentType("application/json")
			.setMethod(RestMethod.POST)
			.setUrl(endpoint);
		// Log label: group "G" with trigger "T" gives "G::T"; no group or an empty group name
		// gives just "T", and a null trigger name becomes "".
		final String title = ObjectHelper.callOrElse(
			(jobTrigger.getGroup() != null),
			() -> {
				String groupName = ObjectHelper.useOrDefault(jobTrigger.getGroup().getName(), "");
				return ((!groupName.isEmpty() ? groupName + "::" : "") + ObjectHelper.useOrDefault(jobTrigger.getName(), ""));
			},
			() -> ObjectHelper.useOrDefault(jobTrigger.getName(), "")
		);
		ObjectHelper.runIf(
			debug,
			() -> log.info("{}", StringHelper.lazy(() -> StringHelper.format("JobUnlock REQUEST '{}'-'{}' ({}): {}", apiName, title, endpoint, FrameworkHelper.defaultDataMapper().writeAsString(restRequest, DataMapper.JSON))))
		);
		// When an interceptor is given, it sees the trigger before the request and sees the
		// response once call returns, including responses that carry an error.
		ObjectHelper.runIf(
			(jobUnlockInterceptor != null), 
			() -> jobUnlockInterceptor.beforeUnlock(jobTrigger, apiAccess)
		);
		RestResponse restResponse = call(
			apiService, 
			apiName, 
			restRequest
		);
		ObjectHelper.runIf(
			debug, 
			() -> ObjectHelper.runOrElse(
				(restResponse.getError() != null), 
				() -> log.error("{}", StringHelper.lazy(() -> StringHelper.format("JobUnlock ERROR '{}'-'{}' ({})", apiName, title, endpoint)), restResponse.getError()), 
				() -> log.info("{}", StringHelper.lazy(() -> StringHelper.format("JobUnlock RESPONSE '{}'-'{}' ({}): {}", apiName, title, endpoint, restResponse.getBodyAsString())))
			)
		);
		ObjectHelper.runIf(
			(jobUnlockInterceptor != null), 
			() -> jobUnlockInterceptor.afterUnlock(jobTrigger, apiAccess, restResponse)
		);
	}
	
	public static RestResponse call(
		ApiService apiService, 
		String apiName, 
		RestRequest restRequest) 
	{
		// An unknown API name throws SOURCE_NOT_FOUND before any request is made.
		ApiSource apiSource = apiService.getApiSource(apiName);
		ErrorMessage.throwIf(
			(null == apiSource), 
			() -> ErrorMessage.Api.SOURCE_NOT_FOUND, 
			() -> apiName
		);
		// Token lookup works only with ApiTokenSysParam; with any other token service the request
		// goes out with a null token.
		final ApiTokenSysParam apiTokenSysParam = ObjectHelper.callIf(
			ObjectHelper.isInstance(ApiTokenSysParam.class, apiService.getApiTokenService()),
			() -> (ApiTokenSysParam)apiService.getApiTokenService()
		);
		String apiToken = ObjectHelper.callIf(
			(apiTokenSysParam != null),
			() -> apiTokenSysParam.getSysParamApiToken(apiName)
		);
		RestResponse restResponse = apiService.callApiEndpoint(apiSource, restRequest, apiToken);
		Result result = restResponse.getBodyAsResult(String.class);
		// Only the first error message is checked against the reset codes.
		if (result != null && Result.Status.ERROR == result.getStatus()) {
			Message error = (result.getError() != null && !result.getError().isEmpty()) ? result.getError().get(0) : null;
			if (error != null && UNLOCK_RESET_ERROR_CODES.contains(error.getCode())) {
				// The stored token is cleared before the retry, so later calls also go out without
				// it until a refresh stores a new one; the retry happens at most once, and its
				// response is returned whatever it holds.
				ObjectHelper.runIf(
					(apiTokenSysParam != null),
					() -> apiTokenSysParam.updateSysParamApiToken(apiName, null)
				);
				restResponse = apiService.callApiEndpoint(apiSource, restRequest, null);
			}
		}
		return restResponse;
	}

	
}
