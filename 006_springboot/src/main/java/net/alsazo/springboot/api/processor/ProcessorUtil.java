/*
 * Fetches an access record from a remote endpoint whose address, method and timeouts come from the
 * API configuration's key-value settings. getRemoteApiAccess builds the request, copies the
 * caller's headers and adds Access-Token and Access-From, then hands the response to getApiAccess
 * and always closes it afterwards. getApiAccess reads a JSON envelope of status, error and data,
 * and turns an error status into an exception. The agent helpers compare or store the request's
 * user agent as an "agent" attribute.
 */
package net.alsazo.springboot.api.processor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiConfiguration;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.util.FrameworkUtil;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;

final class ProcessorUtil {

	private ProcessorUtil() {}
	
	protected static final class TypeRef {
		
		private TypeRef() {}
		
		/**
		 * Target type for the envelope's "error" node in getApiAccess.
		 */
		protected static final TypeReference<List<Message>> ERROR_LIST = new TypeReference<List<Message>>() {};
		
	}
	
	protected static final class Config {
				
		private Config() {}
		
		/**
		 * Keys read by getRemoteApiAccess from the configuration's key-value map; both timeouts
		 * are in seconds.
		 */
		protected static final class RemoteAccess {
			
			protected static final String ENDPOINT 			= "ENDPOINT";
			
			protected static final String METHOD 			= "METHOD";
			
			protected static final String CONNECT_TIMEOUT 	= "CONNECT_TIMEOUT";
			
			protected static final String CALL_TIMEOUT 		= "CALL_TIMEOUT";
			
			private RemoteAccess() {}
			
		}
		
		protected static final class JwtToken {
			
			protected static final String SIGNATURE_ALGORITHM = "SIGNATURE_ALGORITHM";
			
			protected static final String SIGNATURE_SECRET 	  = "SIGNATURE_SECRET";
			
			protected static final String TOKEN_EXPIRY 		  = "TOKEN_EXPIRY";
			
			private JwtToken() {}
			
		}
		
	}
	
	/**
	 * Closes the body and then the response, each in its own try, so a failure in the first still
	 * lets the second run; null means execute never returned a response.
	 */
	private static void close(Response response) {
		if (response != null) {
			try { 
				response.body().close(); 
			} catch (Exception ign) {}
			try { 
				response.close(); 
			} catch (Exception ign) {}
		}
	}
	
	/**
	 * Only HTTP 200 is parsed, and any other code fails as "HTTP-" plus the code, e.g. "HTTP-404".
	 * In the envelope, status 1 is an error and uses the last entry of "error", so code E1 with
	 * text Bad becomes "E1: Bad", or "REQ-00" when the list is empty. Any other status converts
	 * "data".
	 */
	private static ApiAccess getApiAccess(DataMapper dataMapper, Response response) throws Exception {
        int status 			= response.code();
        ResponseBody body 	= response.body();
        if (HttpStatus.OK.value() == status) {
        	JsonNode data = dataMapper.read(body.byteStream(), JsonNode.class); 
        	int rstat = data.get("status").asInt();
        	if (1 == rstat) {
                String errmsg = "REQ-00";
                List<Message> errors = dataMapper.convert(data.get("error"), TypeRef.ERROR_LIST); 
                if (errors != null && !errors.isEmpty()) {
                	Message ssem = errors.get(errors.size() - 1);
                    errmsg = ssem.getCode() + ": " + ssem.getText();
                }
                throw new Exception(errmsg);
        	}
        	return dataMapper.convert(data.get("data"), ApiAccess.class);
        } else {
            throw new Exception("HTTP-" + status);
        }
	}
	
	// Get remote API Access
	protected static ApiAccess getRemoteApiAccess(
		DataMapper dataMapper,
		ApiConfiguration configuration,
		ApiParameter parameter
	) throws Exception {
		// A missing key-value map becomes an empty one, so the endpoint check below fails with its
		// message instead of a null dereference.
		StringMap keyValue 	= FrameworkUtil.getOrDefault(configuration.getKeyValue(), new StringMap());
		String endpoint 	= keyValue.getOrDefault(Config.RemoteAccess.ENDPOINT, "").trim();
		Assert.hasLength(endpoint, "Configuration " + Config.RemoteAccess.ENDPOINT + " is required");
		String method 		= keyValue.getOrDefault(Config.RemoteAccess.METHOD, "").trim();
		if (method.isEmpty()) {
			method = "GET";
		}
		// The connect timeout defaults to 10 seconds and the whole-call timeout to 60.
		Integer connectTimeout 	= keyValue.getValue(Integer.class, Config.RemoteAccess.CONNECT_TIMEOUT, 10);
		Integer callTimeout 	= keyValue.getValue(Integer.class, Config.RemoteAccess.CALL_TIMEOUT, 60);
		Response response = null;
		try {
			OkHttpClient client = new OkHttpClient().newBuilder()
				.connectTimeout(connectTimeout, TimeUnit.SECONDS)
				.callTimeout(callTimeout, TimeUnit.SECONDS)
				.build();	
			// The request carries no content: GET and HEAD go without a body, other methods with
			// an empty one, as the client requires a body for POST.
			Request.Builder builder = new Request.Builder()
				.url(endpoint)
				.method(method, "GET".equals(method) || "HEAD".equals(method) ? null : RequestBody.create(new byte[0]));
			
			// Without a request there are no headers to forward, and only the two access headers
			// are sent.
			ApiRequest apiRequest = FrameworkUtil.getOrDefault(parameter.getRequest(), new ApiRequest());
			Map<String, List<String>> headers = apiRequest.getHeaders();
			if (headers != null) {
				for(Map.Entry<String, List<String>> entry : headers.entrySet()) {
					if (entry.getValue() != null && !entry.getValue().isEmpty()
						&& !"Host".equalsIgnoreCase(entry.getKey())
						&& !"Accept-Encoding".equalsIgnoreCase(entry.getKey())) {
						// Only the first value of each incoming header is forwarded; Host and
						// Accept-Encoding are left to the client.
						builder.header(entry.getKey(), entry.getValue().get(0));
					}
				}
			}	
			// These are set after the forwarded headers, and header() replaces earlier values, so
			// an incoming Access-Token or Access-From is overwritten.
			builder
				.header("Access-Token", parameter.getToken())
				.header("Access-From", configuration.getApiName());
			
			Request request = builder.build();
			Call call = client.newCall(request);
			
			// The response is assigned before parsing so the finally block closes it even when
			// getApiAccess throws.
			response = call.execute();
			return getApiAccess(dataMapper, response);
		} finally {
			close(response);
		}
	}
	
	/**
	 * An access record with no or empty agent never validates; otherwise the agent must equal the
	 * request's user agent exactly, so a null user agent fails.
	 */
	protected static boolean isAgentValid(ApiParameter parameter, ApiAccess access) {
		ApiRequest request 	= FrameworkUtil.getOrDefault(parameter.getRequest(), new ApiRequest());
		String agent 		= access.getAttribute(String.class, "agent", "");
		return !agent.isEmpty() && agent.equals(request.getUserAgent());
	}
	
	/**
	 * A missing user agent becomes empty and fails the assertion with an IllegalArgumentException,
	 * so an empty agent is never stored.
	 */
	protected static ApiAuth setAgentAuth(ApiParameter parameter, ApiAuth auth) {
		ApiRequest request 	= FrameworkUtil.getOrDefault(parameter.getRequest(), new ApiRequest());
		String agent = request.getUserAgent() != null? request.getUserAgent() : "";
		Assert.hasLength(agent, "agent is required");
		return auth.setAttribute("agent", agent);
	}
	
}
