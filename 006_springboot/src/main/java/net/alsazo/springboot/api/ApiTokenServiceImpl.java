/*
 * Issues and checks HMAC-signed JWTs for API consumers and processors, checks request signatures,
 * and fetches or stores per-API tokens. afterPropertiesSet must run before any other method. It
 * fills in the data mapper, both JWT parameter sets, the flags, the signature window and the token
 * retriever. createConsumerApiToken issues a token only after the source, host and
 * validateSignature checks pass. Consumer and processor tokens each use a key built by
 * getJwtSecretKey from their own secret and digest. Both kinds serialize ApiAccess through
 * createJwtToken and read it back through getJwtPayload.
 */
package net.alsazo.springboot.api;

import com.fasterxml.jackson.core.type.TypeReference;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.sysparam.SysParamHandler;
import net.alsazo.springboot.sysparam.SysParamUpdater;
import net.alsazo.springboot.sysparam.dto.SysParamDto;

import org.springframework.beans.factory.InitializingBean;

/**
 * Configured through chained setters, then completed by afterPropertiesSet; the setters return
 * this so they can be chained.
 */
public class ApiTokenServiceImpl implements ApiTokenService, ApiTokenInternal, ApiTokenSysParam, InitializingBean {

	
	/**
	 * System code under which tokens are kept in the sys-param handler, keyed by API name.
	 */
	private static final String API_TOKEN_SYSTEM_CODE = "API_TOKEN";
	
	private DataMapper dataMapper;
	/**
	 * Secret, digest and expiry for processor access tokens; made unmodifiable in
	 * afterPropertiesSet.
	 */
	private ApiJwtParam processorJwtParam;
	/**
	 * Secret, digest and expiry for consumer tokens, kept apart from the processor key so each
	 * token type verifies only with its own key.
	 */
	private ApiJwtParam consumerJwtParam;	
	/**
	 * Half-width of the accepted timestamp window around the current time in validateSignature.
	 */
	private TimeValue signatureTimeSpan;
	private SysParamHandler sysParamHandler;
	private ApiTokenRetriever apiTokenRetriever;
	private Boolean useApiTokenInProcessor; 
	/**
	 * Returned unchanged by getApiTokenStorageIndex; defaults to 1.
	 */
	private Integer consumerTokenStorageIndex;
	
	public ApiTokenServiceImpl() {}

	public ApiTokenServiceImpl setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public ApiTokenServiceImpl setProcessorJwtParam(ApiJwtParam processorJwtParam) {
		this.processorJwtParam = processorJwtParam;
		return this;
	}

	public ApiTokenServiceImpl setConsumerJwtParam(ApiJwtParam consumerJwtParam) {
		this.consumerJwtParam = consumerJwtParam;
		return this;
	}

	public ApiTokenServiceImpl setSignatureTimeSpan(TimeValue signatureTimeSpan) {
		this.signatureTimeSpan = signatureTimeSpan;
		return this;
	}
	
	public ApiTokenServiceImpl setSysParamHandler(SysParamHandler sysParamHandler) {
		this.sysParamHandler = sysParamHandler;
		return this;
	}

	public ApiTokenServiceImpl setApiTokenRetriever(ApiTokenRetriever apiTokenRetriever) {
		this.apiTokenRetriever = apiTokenRetriever;
		return this;
	}

	public ApiTokenServiceImpl setUseApiTokenInProcessor(Boolean useApiTokenInProcessor) {
		this.useApiTokenInProcessor = useApiTokenInProcessor;
		return this;
	}

	public ApiTokenServiceImpl setConsumerTokenStorageIndex(Integer consumerTokenStorageIndex) {
		this.consumerTokenStorageIndex = consumerTokenStorageIndex;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		dataMapper = ObjectHelper.useOrDefault(dataMapper, FrameworkHelper::defaultDataMapper);
		
		consumerJwtParam = ObjectHelper.useOrDefault(consumerJwtParam, ApiJwtParam::new);
		// Throws at startup if the consumer secret is blank, because getJwtSecretKey needs a
		// usable secret.
		ErrorHelper.throwBlank(consumerJwtParam.getSecret(), "consumerJwtParam.secret required");
		
		consumerJwtParam.setDigest(ApiHelper.fixDigest(consumerJwtParam.getDigest(), "sha256"));
		// A zero expiry is not greater than zero, so by default consumer tokens carry a null
		// expiredOn.
		consumerJwtParam.setExpiry(ObjectHelper.useOrDefault(consumerJwtParam.getExpiry(), () -> TimeValue.of(TimeUnit.SECONDS, 0L)));
		// Wrapped only after setDigest and setExpiry have run on the mutable instance.
		consumerJwtParam = ApiJwtParam.unmodifiable(consumerJwtParam);

		processorJwtParam = ObjectHelper.useOrDefault(processorJwtParam, ApiJwtParam::new);
		ErrorHelper.throwBlank(processorJwtParam.getSecret(), "processorJwtParam.secret required");
		
		processorJwtParam.setDigest(ApiHelper.fixDigest(processorJwtParam.getDigest(), "sha256"));
		// By default processor tokens get one hour (3,600,000 ms) when the incoming access has no
		// future expiry.
		processorJwtParam.setExpiry(ObjectHelper.useOrDefault(processorJwtParam.getExpiry(), () -> TimeValue.of(TimeUnit.HOURS, 1L)));
		processorJwtParam = ApiJwtParam.unmodifiable(processorJwtParam);
		
		useApiTokenInProcessor = ObjectHelper.useOrDefault(useApiTokenInProcessor, Boolean.TRUE);
		consumerTokenStorageIndex = ObjectHelper.useOrDefault(consumerTokenStorageIndex, Integer.valueOf(1));
		
		// A null or non-positive span becomes two minutes, so timestamps within 120,000 ms of now
		// are accepted.
		if (!TimeValue.isGreaterThanZero(signatureTimeSpan)) {
			signatureTimeSpan = TimeValue.of(TimeUnit.MINUTES, 2L);
		}

		if (apiTokenRetriever == null) {
			// Default retriever: a trimmed token URL is required. A URL that StringHelper.isHttp
			// accepts is used as is; any other URL, such as "/token", is appended to the base URL.
			// The response must be free of errors and OK, and its body is read as a String.
			// Checked failures are rethrown as ResultRuntimeException.
			apiTokenRetriever = (apiService, apiSource) -> {
				String tokenUrl	= ObjectHelper.useOrDefault(apiSource.getTokenUrl(), "").trim();
				ErrorMessage.throwIf(tokenUrl.isEmpty(), ErrorMessage.Api.SOURCE_TOKEN_URL_REQUIRED, apiSource.getApiName());
				String endpoint = ObjectHelper.callOrElse(
					StringHelper.isHttp(tokenUrl),
					() -> tokenUrl,
					() -> apiSource.getBaseUrl() +  tokenUrl
				);
				RestRequest restRequest	= new RestRequest().setUrl(endpoint);
				RestResponse restResponse = apiService.callApiEndpoint(apiSource, restRequest, null);
				restResponse.throwError().throwNotOK();
				try {
					return restResponse.getBodyAsData(String.class);
				} catch (Exception e) {
					throw ResultRuntimeException.of(e);
				}
			};
		}
	}

	@Override
	public String createConsumerApiToken(ApiSource apiSource, ApiRequest apiRequest) {
		// The checks run in order: the source is active, the host is allowed, a signature is
		// present, and the signature is valid. The first failure throws.
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiSource.getApiName());
		
		StringSet hosts	= apiSource.getHosts();
		// A null or empty host set allows any remote host.
		if (hosts != null && !hosts.isEmpty()) {
			ErrorMessage.throwIf(!hosts.contains(apiRequest.getRemoteHost()), ErrorMessage.Api.HOST_NOT_VALID, apiSource.getApiName() + "@" + apiRequest.getRemoteHost());
		}
		ApiHeaderValue apiHeaderValue = apiRequest.getApiHeaderValue();
		
		String signature = ObjectHelper.useOrDefault(apiHeaderValue.getSignature(), "");
		ErrorMessage.throwIf(signature.isEmpty(), ErrorMessage.Api.SIGNATURE_REQUIRED);
		Message message = validateSignature(apiSource, apiHeaderValue);
		ErrorMessage.throwIf(message != null, message);
		
		String secret	= consumerJwtParam.getSecret();
		String digest	= consumerJwtParam.getDigest();
		TimeValue expiry = consumerJwtParam.getExpiry();
		
		SecretKey secretKey	= getJwtSecretKey(secret, digest);
		Long createdOn = TimeHelper.currentEpochMillis();
		Long expiredOn = null;
		// With a 30-minute expiry, expiredOn is createdOn + 1,800,000. With the default zero it
		// stays null.
		if (TimeValue.isGreaterThanZero(expiry)) {
			expiredOn = createdOn + expiry.toMillis();
		}
		// The token payload names the consumer by the source's API name.
		ApiAccess apiAccess = new ApiAccess()
			.setConsumerId(apiSource.getApiName())
			.setCreatedOn(createdOn)
			.setExpiredOn(expiredOn);
		
		String apiToken	= createJwtToken(secretKey, apiAccess);
		
		return apiToken;
	}
	
	@Override
	public ApiAccess getConsumerApiAccess(String apiToken) {
		String secret	= consumerJwtParam.getSecret();
		String digest	= consumerJwtParam.getDigest();
		SecretKey secretKey	= getJwtSecretKey(secret, digest);
		return getJwtPayload(ApiAccess.class, secretKey, apiToken);
	}
	
	@Override
	public String createJwtProcessorAccessToken(ApiAccess apiAccess) {
		String secret	= processorJwtParam.getSecret();
		String digest	= processorJwtParam.getDigest();
		Long createdOn = TimeHelper.currentEpochMillis();
		Long expiredOn = apiAccess.getExpiredOn();
		if (expiredOn == null || expiredOn <= createdOn) {
			TimeValue expiry = processorJwtParam.getExpiry();
			if (TimeValue.isGreaterThanZero(expiry)) {
				expiredOn = createdOn + expiry.toMillis();
			}
		}
		apiAccess.setCreatedOn(createdOn).setExpiredOn(expiredOn);
		SecretKey secretKey	= getJwtSecretKey(secret, digest);
		String apiToken	= createJwtToken(secretKey, apiAccess); 
		return apiToken;
	}

	@Override
	public ApiAccess getJwtProcessorApiAccess(String accessToken) {
		String secret	= processorJwtParam.getSecret();
		String digest	= processorJwtParam.getDigest();
		SecretKey secretKey	= getJwtSecretKey(secret, digest);
		return getJwtPayload(ApiAccess.class, secretKey, accessToken);
	}
	
	@Override
	public SecretKey getJwtSecretKey(String secret, String digest) {
		int keyLength	= 0;
		String keyDigest = digest != null ? digest.toUpperCase().replace("-", "") : "";
		if ("SHA512".equals(keyDigest)) {
			keyLength = 64;
		} else if ("SHA384".equals(keyDigest)) {
			keyLength = 48;
		} else {
			keyLength = 32;
		}
		String keySecret = secret;
		if (keySecret.length() < keyLength) {
			keySecret = StringHelper.rightPad(keySecret, keyLength, " ");
		}
		byte[] keyBytes	= keySecret.getBytes();
		return Keys.hmacShaKeyFor(keyBytes);
	}
	
	@Override
	public <T> T getJwtPayload(Class<T> type, SecretKey secretKey, String jwtToken) {
		JwtParser jwtParser	= Jwts.parser().verifyWith(secretKey).build();
		Object payload = jwtParser.parse(jwtToken).getPayload();
		return dataMapper.copy(payload, type);
	}

	@Override
	public <T> T getJwtPayload(TypeReference<T> typeRef, SecretKey secretKey, String jwtToken) {
		JwtParser jwtParser	= Jwts.parser().verifyWith(secretKey).build();
		Object payload = jwtParser.parse(jwtToken).getPayload();
		return dataMapper.copy(payload, typeRef);
	}
	
	@Override
	public Message validateSignature(ApiSource apiSource, ApiHeaderValue apiHeaderValue) {
		Long timestamp = apiHeaderValue.getTimestamp();
		if (timestamp == null) {
			return ErrorMessage.Api.TIMESTAMP_REQUIRED; 
		}
		Long[] timespan = getTimespan();
		if (timestamp < timespan[0] || timestamp > timespan[1]) {
			return ErrorMessage.Api.TIMESTAMP_NOT_VALID;
		}
		String hash = FrameworkHelper.digest(apiSource.getDigest(), apiSource.getSecret() + apiSource.getApiName() + timestamp);
		if (!hash.equals(apiHeaderValue.getSignature())) {
			return ErrorMessage.Api.SIGNATURE_NOT_VALID;
		}
		return null;
	}

	@Override
	public String retrieveApiToken(ApiService apiService, String apiName) {
		ErrorMessage.throwIf(apiName == null || apiName.isEmpty(), ErrorMessage.Api.NAME_REQUIRED);
		ApiSource apiSource	= apiService.getApiSource(apiName);
		ErrorMessage.throwIf(apiSource == null, ErrorMessage.Api.SOURCE_NOT_FOUND, apiName);
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiName);
		return apiTokenRetriever.retrieveApiToken(apiService, apiSource);
	}

	@Override
	public boolean isUseApiTokenInProcessor() {
		// A null flag counts as false, though afterPropertiesSet defaults it to true.
		return Boolean.TRUE.equals(useApiTokenInProcessor);
	}
	
	@Override
	public Integer getApiTokenStorageIndex() {
		return consumerTokenStorageIndex;
	}

	// for updating system parameters
	@Override
	public StringSet getSysParamApiNames() {
		// Returns an empty set when no handler is configured.
		return ObjectHelper.callOrElse(
			sysParamHandler != null,
			() -> new StringSet(sysParamHandler.getSysParamMap(API_TOKEN_SYSTEM_CODE).keySet()),
			StringSet::empty
		);
	}
	
	@Override
	public String getSysParamApiToken(String apiName) {
		return ObjectHelper.callIf(
			sysParamHandler != null,
			() -> sysParamHandler.getValue(String.class, API_TOKEN_SYSTEM_CODE, apiName)
		);
	}
	
	@Override
	public void updateSysParamApiToken(String apiName, String apiToken) {
		// Writes only when the handler is also a SysParamUpdater and a parameter already exists
		// for apiName. No new parameter is created.
		if (ObjectHelper.isInstance(SysParamUpdater.class, sysParamHandler)) {
			SysParamDto sysParam = sysParamHandler.getSysParam(API_TOKEN_SYSTEM_CODE, apiName);
			if (sysParam != null) {
				sysParam.setSysCode(API_TOKEN_SYSTEM_CODE).setParamCode(apiName).setValue(apiToken);
				AuditInfo auditInfo = AuditInfo.fromContext();
				// Auditing is switched off around the update only if it was not already skipped.
				// The finally block restores only what this method changed, so an outer skip stays
				// in place.
				boolean skip = Boolean.TRUE.equals(auditInfo.getSkip());
				ObjectHelper.runIf(
					!skip,
					() -> auditInfo.setSkip(true)
				);
				try {
					((SysParamUpdater) sysParamHandler).updateSysParam(sysParam);
				} catch (Exception e) {
					throw ResultRuntimeException.of(e);
				} finally {
					ObjectHelper.runIf(
						!skip,
						() -> auditInfo.setSkip(false)
					);
				}
			}
		}
	}
	
	private Long[] getTimespan() {
		// Returns {now - span, now + span}; with the default two minutes that is now ± 120,000 ms.
		Long timeSpanMillis = signatureTimeSpan.toMillis();
		Long now = TimeHelper.currentEpochMillis();
		Long min = now - timeSpanMillis;
		Long max = now + timeSpanMillis;
		return new Long[] {min, max};
	}
	
	private String createJwtToken(SecretKey secretKey, Object payload) {
		// The payload is serialized to bytes and signed as JWT content rather than as claims, with
		// the algorithm chosen by the library from the key.
		byte[] content = dataMapper.writeAsBytes(payload, 0);
		JwtBuilder builder = Jwts.builder().content(content);
		return builder.signWith(secretKey).compact();
	}

	
}
