/*
 * Token and signature operations for the API layer: creating and reading consumer tokens and JWT
 * processor access tokens, deriving JWT secret keys, decoding typed payloads, validating request
 * signatures, and retrieving tokens by API name.
 */
package net.alsazo.springboot.api;

import com.fasterxml.jackson.core.type.TypeReference;

import javax.crypto.SecretKey;

import net.alsazo.springboot.object.Message;

public interface ApiTokenService {
	
	String createConsumerApiToken(ApiSource apiSource, ApiRequest apiRequest);
	
	ApiAccess getConsumerApiAccess(String apiToken);
	
	String createJwtProcessorAccessToken(ApiAccess apiAccess);
	
	ApiAccess getJwtProcessorApiAccess(String accessToken);
	
	SecretKey getJwtSecretKey(String secret, String digest);
	
	<T> T getJwtPayload(Class<T> payloadClass, SecretKey secretKey, String accessToken);
	
	<T> T getJwtPayload(TypeReference<T> typeReference, SecretKey secretKey, String accessToken);
	
	Message validateSignature(ApiSource apiSource, ApiHeaderValue headerValue);
	
	String retrieveApiToken(ApiService apiService, String apiName);
	
	String getSysParamApiToken(String apiName);
}
