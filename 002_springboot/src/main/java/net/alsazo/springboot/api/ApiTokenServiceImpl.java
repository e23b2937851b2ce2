/*
 * Issues and verifies HMAC-signed JWTs for two kinds of token. Consumer tokens are granted once a
 * caller proves it knows an API source's secret through a timestamped signature. Processor access
 * tokens carry an ApiAccess payload. The fluent setters must be called before afterPropertiesSet,
 * which fills defaults, rejects blank secrets, wraps both ApiJwtParam objects with
 * ApiJwtParam.unmodifiable and installs a default token retriever; the token methods then read
 * those fields without null checks. The class also fetches tokens from remote API sources and
 * reads or writes stored tokens through a system-parameter handler under one fixed system code.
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

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ApiTokenServiceImpl implements 
ApiTokenService, 
ApiTokenInternal, 
ApiTokenSysParam,
InitializingBean {

	// System code that groups every token entry read or written through sysParamHandler.
	private static final String API_TOKEN_SYSTEM_CODE = "API_TOKEN"; 
	
	private DataMapper dataMapper;
	
	private ApiJwtParam processorJwtParam;
	private ApiJwtParam consumerJwtParam;
	
	// Allowed clock skew on each side of now for signature timestamps, so the default of 2 minutes
	// gives a 4-minute acceptance window.
	private TimeValue signatureTimeSpan;
	
	private SysParamHandler sysParamHandler;
	
	private ApiTokenRetriever apiTokenRetriever;
	
	private Boolean useApiTokenInProcessor;
	// Returned by getApiTokenStorageIndex and set to 1 when left null.
	private Integer consumerTokenStorageIndex;
	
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
		
		this.dataMapper = ObjectHelper.useOrDefault(this.dataMapper, FrameworkHelper::defaultDataMapper);
		
		this.consumerJwtParam = ObjectHelper.useOrDefault(this.consumerJwtParam, ApiJwtParam::new);
		// Startup fails here if no consumer secret is configured, because every consumer token is
		// signed with it.
		ErrorHelper.throwBlank(this.consumerJwtParam.getSecret(), () -> "consumerJwtParam.secret required");
		this.consumerJwtParam.setDigest(ApiHelper.fixDigest(this.consumerJwtParam.getDigest(), "sha256"));
		// An expiry of zero means createConsumerApiToken leaves expiredOn null.
		this.consumerJwtParam.setExpiry(ObjectHelper.useOrDefault(this.consumerJwtParam.getExpiry(), () -> TimeValue.of(TimeUnit.SECONDS, 0L)));
		this.consumerJwtParam = ApiJwtParam.unmodifiable(this.consumerJwtParam);
		
		this.processorJwtParam = ObjectHelper.useOrDefault(this.processorJwtParam, ApiJwtParam::new);
		ErrorHelper.throwBlank(this.processorJwtParam.getSecret(), () -> "processorJwtParam.secret required");
		this.processorJwtParam.setDigest(ApiHelper.fixDigest(this.processorJwtParam.getDigest(), "sha256"));
		// Processor tokens fall back to one hour when the ApiAccess passed in has no future
		// expiry.
		this.processorJwtParam.setExpiry(ObjectHelper.useOrDefault(this.processorJwtParam.getExpiry(), () -> TimeValue.of(TimeUnit.HOURS, 1L)));
		this.processorJwtParam = ApiJwtParam.unmodifiable(this.processorJwtParam);
		
		this.useApiTokenInProcessor = ObjectHelper.useOrDefault(this.useApiTokenInProcessor, Boolean.TRUE);
		this.consumerTokenStorageIndex = ObjectHelper.useOrDefault(this.consumerTokenStorageIndex, Integer.valueOf(1));
		
		// A null or non-positive span is replaced by 2 minutes, which getTimespan relies on to
		// avoid a null dereference.
		if (!TimeValue.isGreaterThanZero(signatureTimeSpan)) {
			signatureTimeSpan = TimeValue.of(TimeUnit.MINUTES, 2L);
		}
		
		if (apiTokenRetriever == null) {
			apiTokenRetriever = (apiService, apiSource) -> {
				String tokenUrl = ObjectHelper.useOrDefault(apiSource.getTokenUrl(), "").trim();
				ErrorMessage.throwIf(tokenUrl.isEmpty(), () -> ErrorMessage.Api.SOURCE_TOKEN_URL_REQUIRED, apiSource::getApiName);
				String endpoint = ObjectHelper.callOrElse(
					StringHelper.isHttp(tokenUrl), 
					() -> tokenUrl,  
					() -> apiSource.getBaseUrl() + tokenUrl
				);
				RestRequest restRequest = new RestRequest().setUrl(endpoint);
				RestResponse restResponse = apiService.callApiEndpoint(apiSource, restRequest, null);
				// An error or non-OK response aborts before the body is read; body conversion
				// failures are wrapped in ResultRuntimeException.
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
		
		// Checks run in order: source active, remote host allowed, signature present, signature
		// valid; the first failure throws.
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), () -> ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiSource::getApiName);
		
		StringSet hosts = apiSource.getHosts();
		// A null or empty host set allows any remote host.
		if (hosts != null && !hosts.isEmpty()) {
			ErrorMessage.throwIf(!hosts.contains(apiRequest.getRemoteHost()), () -> ErrorMessage.Api.HOST_NOT_VALID, () -> apiSource.getApiName() + "@" + apiRequest.getRemoteHost());
		}
		
		ApiHeaderValue apiHeaderValue = apiRequest.getApiHeaderValue();
		String signature = ObjectHelper.useOrDefault(apiHeaderValue.getSignature(), "");
		ErrorMessage.throwIf(signature.isEmpty(), () -> ErrorMessage.Api.SIGNATURE_REQUIRED);
		
		// validateSignature returns null on success and the error message otherwise, which is
		// thrown as is.
		Message message = validateSignature(apiSource, apiHeaderValue);
		ErrorMessage.throwIf(message != null, () -> message);
		
		String secret = consumerJwtParam.getSecret();
		String digest = consumerJwtParam.getDigest();
		TimeValue expiry = consumerJwtParam.getExpiry();
		SecretKey secretKey = getJwtSecretKey(secret, digest);

		Long createdOn = TimeHelper.currentEpochMillis();
		Long expiredOn = null;
		if (TimeValue.isGreaterThanZero(expiry)) {
			expiredOn = createdOn + expiry.toMillis();
		}
		
		// The consumer id recorded in the token is the API name of the source that signed.
		ApiAccess apiAccess = new ApiAccess()
		.setConsumerId(apiSource.getApiName())
		.setCreatedOn(createdOn)
		.setExpiredOn(expiredOn);
		
		return createJwtToken(secretKey, apiAccess);
	}

	@Override
	public ApiAccess getConsumerApiAccess(String apiToken) {
		
		String secret = consumerJwtParam.getSecret();
		String digest = consumerJwtParam.getDigest();
		SecretKey secretKey = getJwtSecretKey(secret, digest);
		
		return getJwtPayload(ApiAccess.class, secretKey, apiToken);
	}
	
	@Override
	public String createJwtProcessorAccessToken(ApiAccess apiAccess) {
		
		String secret = processorJwtParam.getSecret();
		String digest = processorJwtParam.getDigest();
		
		Long createdOn = TimeHelper.currentEpochMillis();
		Long expiredOn = apiAccess.getExpiredOn();
		// A caller-supplied expiry still in the future is kept; a missing or elapsed one becomes
		// now plus the processor expiry. The ApiAccess passed in is modified in place and returned
		// inside the token.
		if ((expiredOn == null || expiredOn <= createdOn)) {
			TimeValue expiry = processorJwtParam.getExpiry();
			if (TimeValue.isGreaterThanZero(expiry)) {
				expiredOn = createdOn + expiry.toMillis();
			}
		}
		apiAccess.setCreatedOn(createdOn).setExpiredOn(expiredOn);
		SecretKey secretKey = getJwtSecretKey(secret, digest);
		
		return createJwtToken(secretKey, apiAccess);
	}
	
	@Override
	public ApiAccess getJwtProcessorApiAccess(String accessToken) {

		String secret = processorJwtParam.getSecret();
		String digest = processorJwtParam.getDigest();
		SecretKey secretKey = getJwtSecretKey(secret, digest);
		
		return getJwtPayload(ApiAccess.class, secretKey, accessToken);
	}
	
	@Override
	public SecretKey getJwtSecretKey(String secret, String digest) {
		// Key length in bytes follows the digest after upper-casing and removing dashes, so
		// "sha-512" gives 64, "SHA384" gives 48, and anything else, null included, gives 32.
		int keyLength = 0;
		digest = digest != null ? digest.toUpperCase().replace("-", "") : "";
		if ("SHA512".equals(digest)) {
			keyLength = 64;
		} else if ("SHA384".equals(digest)) {
			keyLength = 48;
		} else {
			keyLength = 32;
		}
		// Short secrets are right-padded with spaces, so "abc" under SHA256 becomes 32 characters;
		// longer secrets are kept whole.
		if (secret.length() < keyLength) {
			secret = StringHelper.rightPad(secret, keyLength, " ");
		}
		// getBytes uses the platform default charset, so non-ASCII secrets can yield more bytes
		// than characters; Keys.hmacShaKeyFor picks the HMAC algorithm from the byte length.
		byte[] keyBytes = secret.getBytes();
		return Keys.hmacShaKeyFor(keyBytes);
	}
	
	@Override
	public <T> T getJwtPayload(Class<T> type, SecretKey secretKey, String jwtToken) {
		// The parser verifies the signature with the given key before returning the payload, which
		// dataMapper then converts to the requested type.
		JwtParser jwtParser = Jwts.parser().verifyWith(secretKey).build();
		Object payload = jwtParser.parse(jwtToken).getPayload();
		return dataMapper.copy(payload, type);
	}
	
	@Override
	public <T> T getJwtPayload(TypeReference<T> typeRef, SecretKey secretKey, String jwtToken) {
		JwtParser jwtParser = Jwts.parser().verifyWith(secretKey).build();
		Object payload = jwtParser.parse(jwtToken).getPayload();
		return dataMapper.copy(payload, typeRef);
	}

	@Override
	public Message validateSignature(ApiSource apiSource, ApiHeaderValue apiHeaderValue) {	
		// The timestamp must fall within signatureTimeSpan of now: with now at 1,000,000 ms and a
		// 2-minute span, 880,000 to 1,120,000 is accepted.
		Long timestamp = apiHeaderValue.getTimestamp();
		if (timestamp == null) {
			return ErrorMessage.Api.TIMESTAMP_REQUIRED;
		}
		Long[] timespan = getTimespan();
		if (timestamp < timespan[0] || timestamp > timespan[1]) {
			return ErrorMessage.Api.TIMESTAMP_NOT_VALID;
		}
		// Expected signature is the source's digest of secret, API name and timestamp
		// concatenated, e.g. "s" + "a" + 5 gives "sa5". The comparison is an exact, case-sensitive
		// equals.
		String hash = FrameworkHelper.digest(apiSource.getDigest(), apiSource.getSecret() + apiSource.getApiName() + timestamp);
		return hash.equals(apiHeaderValue.getSignature()) ? null : ErrorMessage.Api.SIGNATURE_NOT_VALID;
	}

	@Override
	public String retrieveApiToken(ApiService apiService, String apiName) {
		
		// Name, existence and active state are checked before the retriever is called, so
		// retrievers can assume an active source.
		ErrorMessage.throwIf(apiName == null || apiName.isEmpty(), () -> ErrorMessage.Api.NAME_REQUIRED);
		
		ApiSource apiSource = apiService.getApiSource(apiName);
		ErrorMessage.throwIf(apiSource == null, () -> ErrorMessage.Api.SOURCE_NOT_FOUND, () -> apiName);
		
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), () -> ErrorMessage.Api.SOURCE_NOT_ACTIVE, () -> apiName);
		
		return apiTokenRetriever.retrieveApiToken(apiService, apiSource);
	}

	@Override
	public boolean isUseApiTokenInProcessor() {
		// A null flag counts as false, although afterPropertiesSet sets it to true by default.
		return Boolean.TRUE.equals(useApiTokenInProcessor);
	}

	@Override
	public Integer getApiTokenStorageIndex() {
		return consumerTokenStorageIndex;
	}

	@Override
	public StringSet getSysParamApiNames() {
		// Without a handler the result is an empty set; otherwise the names are the keys of the
		// API_TOKEN parameter map.
		return ObjectHelper.callOrElse(
			sysParamHandler != null,
			() -> new StringSet(sysParamHandler.getSysParamMap(API_TOKEN_SYSTEM_CODE).keySet()),
			StringSet::empty
		);
	}
	
	@Override
	public String getSysParamApiToken(String apiName) {
		// The handler is queried only when one is configured.
		return ObjectHelper.callIf(
			sysParamHandler != null, 
			() -> sysParamHandler.getValue(String.class, API_TOKEN_SYSTEM_CODE, apiName)
		);
	}
	
	@Override
	public void updateSysParamApiToken(String apiName, String apiToken) {
		
		// Writing needs a handler that also implements SysParamUpdater; otherwise the call does
		// nothing.
		if (ObjectHelper.isInstance(SysParamUpdater.class, sysParamHandler)) {
			
			SysParamDto sysParam = sysParamHandler.getSysParam(API_TOKEN_SYSTEM_CODE, apiName);
			// Only an existing parameter is updated; an unknown API name is not created.
			if (sysParam != null) {
				
				sysParam
				.setSysCode(API_TOKEN_SYSTEM_CODE)
				.setParamCode(apiName)
				.setValue(apiToken);
				
				AuditInfo auditInfo = AuditInfo.fromContext();
				// The audit skip flag is set for this update and cleared in finally, but only if
				// it was not already set, so a skip set by an outer caller is left in place.
				boolean skip = Boolean.TRUE.equals(auditInfo.getSkip());
				
				ObjectHelper.runIf(!skip, () -> auditInfo.setSkip(true));
				try {
					((SysParamUpdater) sysParamHandler).updateSysParam(sysParam);
				} catch (Exception e) {
					throw ResultRuntimeException.of(e);
				} finally {
					ObjectHelper.runIf(!skip, () -> auditInfo.setSkip(false));
				}
			}
		}
	}
	
	// Returns the window [now - span, now + span] in epoch milliseconds, used by
	// validateSignature.
	private Long[] getTimespan() {
		Long timeSpanMillis = signatureTimeSpan.toMillis();
		Long now = TimeHelper.currentEpochMillis();
		Long min = now - timeSpanMillis;
		Long max = now + timeSpanMillis;
		return new Long[] {
			min, max
		};
	}
	
	private String createJwtToken(SecretKey secretKey, Object payload) {
		// The payload is serialized to bytes and stored as raw JWT content, then signed with an
		// HMAC algorithm chosen by the key length.
		byte[] content = dataMapper.writeAsBytes(payload, 0);
		JwtBuilder builder = Jwts.builder().content(content);
		return builder.signWith(secretKey).compact();
	}
}
