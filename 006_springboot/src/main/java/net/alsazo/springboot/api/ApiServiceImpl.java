/*
 * Base implementation of ApiService, configured through chained setters that return self(). Spring
 * first calls afterPropertiesSet, which checks the required collaborators and fills defaults. The
 * Callable from onConfigureBean then finishes setup (serializer, Redis key prefix, API name,
 * processors) and only then sets the configured flag that checkBeanConfigure guards. Outgoing
 * calls resolve an active ApiSource, stamp the request with this service's name plus either a
 * token or a timestamped signature, and hand it to the RestHandler.
 */
package net.alsazo.springboot.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.dto.ApiProviderCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleDto;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.SelfReference;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.rest.RestClient;
import net.alsazo.springboot.rest.RestHandler;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;

abstract class ApiServiceImpl<T> extends SelfReference<T> implements ApiService, InitializingBean, BeanConfigure<ApiService> {

	private static final long serialVersionUID = 1838337944218017601L;
	
	/**
	 * Becomes true only as the last step of the onConfigureBean callable, so a failure there
	 * leaves it false.
	 */
	private boolean configured = false;
	
	/**
	 * Maps an api type to its processor; getApiProcessor reads it and returns null for an unknown
	 * type.
	 */
	transient Map<String, ApiProcessor> processors = new HashMap<>();

	/**
	 * Derived from redisParam and the application context during bean configuration, not through a
	 * setter.
	 */
	String redisPrefix;

	private transient RestHandler restHandler;
	
	String apiName;
	
	transient BinarySerializer binarySerializer;
	
	transient ApiRedisExpiry redisExpiry;
	
	transient RedisParam<String, byte[]> redisParam;
	
	transient ApiHeaderName headerName;
	
	transient ApiHandler apiHandler;
	
	transient ApiSourceService apiSourceService;
	
	transient ApiRestClientCreator apiRestClientCreator;
	
	transient ApiTokenService apiTokenService;
	
	transient ApiAccessInternalService apiAccessInternalService;
	
	transient ApiAccessRemoteService apiAccessRemoteService;
	
	transient Set<Class<? extends ApiProcessor>> processorClasses;
	
	Boolean debug; 
	
	Boolean throwApiAccessError;
	
	public T setApiHandler(ApiHandler apiHandler) {
		this.apiHandler = apiHandler;
		return self();
	}
	
	public T setApiSourceService(ApiSourceService apiSourceService) {
		this.apiSourceService = apiSourceService;
		return self();
	}
	
	public T setApiAccessRemoteService(ApiAccessRemoteService apiAccessRemoteService) {
		this.apiAccessRemoteService = apiAccessRemoteService;
		return self();
	}
	
	public T setRestHandler(RestHandler restHandler) {
		this.restHandler = restHandler;
		return self();
	}
	
	public T setApiRestClientCreator(ApiRestClientCreator apiRestClientCreator) {
		this.apiRestClientCreator = apiRestClientCreator;
		return self();
	}
	
	public T setApiName(String apiName) {
		this.apiName = apiName;
		return self();
	}
	
	public T setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return self();
	}
	
	public T setRedisExpiry(ApiRedisExpiry redisExpiry) {
		this.redisExpiry = redisExpiry;
		return self();
	}
	
	public T setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return self();
	}
	
	public T setHeaderName(ApiHeaderName headerName) {
		this.headerName = headerName;
		return self();
	}
	
	public T setApiTokenService(ApiTokenService apiTokenService) {
		this.apiTokenService = apiTokenService;
		return self();
	}
	
	public T setApiAccessInternalService(ApiAccessInternalService apiAccessInternalService) {
		this.apiAccessInternalService = apiAccessInternalService;
		return self();
	}
	
	public T setApiProcessors(Collection<Class<? extends ApiProcessor>> processors) {
		// Copying into a HashSet removes duplicate classes; null is kept as null rather than
		// turned into an empty set.
		processorClasses = processors != null ? new HashSet<>(processors) : null;
		return self();
	}
	
	public T setDebug(Boolean debug) {
		this.debug = debug;
		return self();
	}
	
	public T setThrowApiAccessError(Boolean throwApiAccessError) {
		this.throwApiAccessError = throwApiAccessError;
		return self();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(apiHandler, "apiHandler required");
		ErrorHelper.throwNull(apiTokenService, "apiTokenService required");	
		ErrorHelper.throwNull(restHandler, "restHandler required");
		// The defaults must be prepared before the template check below, so a RedisParam created
		// here can still pass it.
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		debug = ObjectHelper.useOrDefault(debug, Boolean.FALSE);
		throwApiAccessError = ObjectHelper.useOrDefault(throwApiAccessError, Boolean.FALSE);
		
		// These helpers run after the required checks and the defaults above, so they see the
		// final redisParam, debug and throwApiAccessError values.
		ApiService0.prepareRedisExpiry(this);
		ApiService0.prepareApiHeaderName(this);
		ApiService0.prepareApiSourceService(this);
		ApiService0.prepareApiRestClientCreator(this);
		ApiService0.prepareApiAccessRemoteService(this);
	}

	@Override
	public Callable<ApiService> onConfigureBean(ApplicationContext applicationContext) {
		ApiServiceImpl<T> self = this;
		return () -> {
			// Deferred into the Callable so the defaults depend on the application context given
			// at configuration time.
			binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
			redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			
			// A null name becomes "" so the blank check covers both cases; the context id is the
			// fallback, and if that is also missing the blank name throws.
			apiName = ObjectHelper.useOrDefault(apiName, "");
			if (StringHelper.isBlank(apiName)) {
				if (applicationContext != null && applicationContext.getId() != null) {
					apiName = applicationContext.getId() + "";
				}
				ErrorHelper.throwBlank(apiName, "apiName or applicationContext.name required");
			}
			
			// Processors are prepared before the flag is set, so getApiProcessor cannot run
			// against a half-filled map.
			ApiService0.prepareProcessors(self);
			
			configured = true;
			return self;
		};
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public ApiAccess getApiAccess(ApiRequest apiRequest) {
		// A missing header value is treated like an empty one. A non-empty "from" header, which
		// fixRestRequest sets on outgoing calls, selects lookup by API name; otherwise the
		// role-based lookup is used.
		ApiHeaderValue apiHeaderValue = ObjectHelper.useOrDefault(apiRequest.getApiHeaderValue(), ApiHeaderValue::new);
		String from = ObjectHelper.useOrDefault(apiHeaderValue.getFrom(), "");
		if (!from.isEmpty()) {
			return ApiService2.getApiAccessByApiName(this, apiRequest);
		} else {
			return ApiService2.getApiAccessByApiRole(this, apiRequest);
		}
	}
	
	@Override
	public ApiParameter getApiParameter(ApiRequest apiRequest) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiService2.getApiParameter(this, apiRequest);
	}
	
	@Override
	public void removeApiAccess(Integer keyIndex, String... apiKeys) {
		BeanConfigure.checkBeanConfigure(this);
		ApiService1.removeApiAccess(this, keyIndex, apiKeys);
	}
	
	@Override
	public ApiProcessor getApiProcessor(String apiType) {
		BeanConfigure.checkBeanConfigure(this);
		return processors.get(apiType);
	}
	
	@Override
	public String getApiName() {
		BeanConfigure.checkBeanConfigure(this);
		return apiName;
	}
	
	@Override
	public ApiHeaderName getApiHeaderName() {
		BeanConfigure.checkBeanConfigure(this);
		return headerName;
	}
	
	@Override
	public ApiSource getApiSource(String apiName) {	
		return apiSourceService.getApiSource(apiName);
	}
	
	@Override
	public boolean isApiAccessAllowed(ApiAccess apiAccess, HandlerMethod handlerMethod) {
		BeanConfigure.checkBeanConfigure(this);
		// A consumer is allowed only if its source exists and is active and the handler returns a
		// provider request for this handler method. Any other caller needs an existing role with a
		// role request for the method.
		if (Boolean.TRUE.equals(apiAccess.getIsConsumer())) {
			ApiSource apiSource = apiSourceOf(apiAccess.getConsumerId());
			ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiAccess.getConsumerId());
			return null != apiHandler.getApiProviderRequest(apiAccess.getConsumerId(), handlerMethod);
		} else {
			ApiRoleDto apiRole = apiHandler.getApiRole(apiAccess.getApiRole());
			ErrorMessage.throwIf(null == apiRole, ErrorMessage.Api.ROLE_NOT_FOUND, apiAccess.getApiRole());
			return null != apiHandler.getApiRoleRequest(apiAccess.getApiRole(), handlerMethod);
		}
	}
	
	@Override
	public CrudProperties getApiCrudProperties(ApiAccess apiAccess, String apiCrudCode) {
		BeanConfigure.checkBeanConfigure(this);
		// The consumer branch looks up crud properties by consumer API name. The other branch
		// requires the role to exist and be active, then looks them up by role code.
		return ObjectHelper.callOrElse(Boolean.TRUE.equals(apiAccess.getIsConsumer()), () -> {
			ApiSource apiSource = apiSourceOf(apiAccess.getConsumerId());
			ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiAccess.getConsumerId());
			return apiHandler.getCrudProperties(
				new ApiProviderCrudDto()
					.setApiName(apiAccess.getConsumerId())
					.setApiCrudCode(apiCrudCode)
			);
		}, () -> {
			ApiRoleDto apiRole = apiHandler.getApiRole(apiAccess.getApiRole());
			ErrorMessage.throwIf(null == apiRole, ErrorMessage.Api.ROLE_NOT_FOUND, apiAccess.getApiRole());
			ErrorMessage.throwIf(!ObjectHelper.isTrue(apiRole.getIsActive()), ErrorMessage.Api.ROLE_NOT_ACTIVE, apiAccess.getApiRole());
			return apiHandler.getCrudProperties(
				new ApiRoleCrudDto()
					.setApiRoleCode(apiAccess.getApiRole())
					.setApiCrudCode(apiCrudCode)
			);
		});
	}
	
	@Override
	public RestResponse callApiEndpoint(ApiSource apiSource, RestRequest restRequest, String apiToken) {
		// Every exception, including the ErrorMessage failures raised while preparing the request,
		// is rethrown wrapped by ResultRuntimeException.of.
		try {
			// The caller's RestRequest is changed in place; the returned reference is the same
			// object with URL and headers set.
			restRequest = fixRestRequest(restRequest, apiSource, apiToken);
			RestClient restClient = apiRestClientCreator.createRestClient(apiSource, restRequest);
			return restHandler.call(restClient, restRequest);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}

	@Override
	public RestResponse callApiEndpoint(String apiName, RestRequest restRequest, String apiToken) {
		ApiSource apiSource = apiSourceOf(apiName);
		return callApiEndpoint(apiSource, restRequest, apiToken);
	}
	
	@Override
	public ApiHandler getApiHandler() {
		return apiHandler;
	}
	
	@Override
	public ApiTokenService getApiTokenService() {
		return apiTokenService;
	}
	
	@Override
	public ApiAccessRemoteService getApiAccessRemoteService() {
		return apiAccessRemoteService;
	}
		
	/**
	 * Fails in order: missing name, unknown source, then inactive source. Callers therefore get
	 * only an existing, active source.
	 */
	private ApiSource apiSourceOf(String apiName) {
		ErrorMessage.throwIf(apiName == null || apiName.isEmpty(), ErrorMessage.Api.NAME_REQUIRED);
		ApiSource apiSource = getApiSource(apiName);
		ErrorMessage.throwIf(apiSource == null, ErrorMessage.Api.SOURCE_NOT_FOUND, apiName);
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiName);
		return apiSource;
	}
	
	private RestRequest fixRestRequest(RestRequest restRequest, ApiSource apiSource, String apiToken) {
		// An explicit URL wins; otherwise baseUrl and path are joined with no separator added. The
		// from header always carries this service's own apiName.
		restRequest
			.setUrl(ObjectHelper.useOrDefault(restRequest.getUrl(), apiSource.getBaseUrl() + restRequest.getPath())) 	
			.setHeaderValue(headerName.getFrom(), apiName)
		;
		apiToken = ObjectHelper.useOrDefault(apiToken, "");
		// With a token, any signature header left from an earlier use of the request is removed so
		// the two schemes are never sent together.
		if (!apiToken.isEmpty()) {
			restRequest
				.removeHeader(headerName.getSignature())
				.setHeaderValue(headerName.getToken(), apiToken)
			;
		} else {
			// Without a token, the source must supply both a secret and a digest name, or the call
			// fails before anything is sent.
			String secret = ObjectHelper.useOrDefault(apiSource.getSecret(), "");
			ErrorMessage.throwIf(secret.isEmpty(), ErrorMessage.Api.SOURCE_SECRET_REQUIRED, apiSource.getApiName());
			
			String digest = ObjectHelper.<String>useOrDefault(apiSource.getDigest(), "").trim();
			ErrorMessage.throwIf(digest.isEmpty(), ErrorMessage.Api.SOURCE_DIGEST_REQUIRED, apiSource.getApiName());
			
			String timestamp = TimeHelper.currentEpochMillis() + "";
			// The signed text is secret, then own apiName, then timestamp. For example, secret
			// "s", name "shop" and timestamp "123" give "sshop123", which is digested with the
			// source's digest setting.
			String signature = FrameworkHelper.digest(digest, secret + apiName + timestamp);
			// The token header is removed so only the signature and its timestamp identify this
			// caller.
			restRequest
				.removeHeader(headerName.getToken())
				.setHeaderValue(headerName.getSignature(), signature)
				.setHeaderValue(headerName.getTimestamp(), timestamp)
			;
		}
		return restRequest;
	}
}
