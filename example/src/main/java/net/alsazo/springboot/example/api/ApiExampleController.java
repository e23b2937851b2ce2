package net.alsazo.springboot.example.api;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiSource;
import net.alsazo.springboot.api.ApiTokenServiceImpl;
import net.alsazo.springboot.api.WebMvcApiServiceImpl;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The provider side of the example: a login that issues an authorization of any api type, the
 * consumer token and access endpoints, and two checked methods (hello is granted to role USER and
 * to consumer "example", other to nobody).
 */
@RestController
@RequestMapping("/api-example")
public class ApiExampleController {

	private final WebMvcApiServiceImpl apiService;
	private final ApiTokenServiceImpl apiTokenService;
	private final ApiExampleConfig.ApiAccessStore apiAccessStore;

	public ApiExampleController(WebMvcApiServiceImpl apiService, ApiTokenServiceImpl apiTokenService, ApiExampleConfig.ApiAccessStore apiAccessStore) {
		this.apiService = apiService;
		this.apiTokenService = apiTokenService;
		this.apiAccessStore = apiAccessStore;
	}

	/**
	 * An authorization of the given type for role USER, issued by apiName (this application by
	 * default); expiry in milliseconds, none when absent.
	 */
	@Public
	@PostMapping("/login")
	public ApiAuth login(HttpServletRequest request, @RequestParam String apiType, @RequestParam(required = false) String apiName, @RequestParam(required = false) Long expiry) {
		ApiAccess apiAccess = new ApiAccess().setApiRole(ApiExampleConfig.ROLE).setExpiredOn(expiry != null ? TimeHelper.currentEpochMillis() + expiry : null);
		ApiParameter apiParameter = new ApiParameter()
			.setApiType(apiType)
			.setApiName(ObjectHelper.useOrDefault(apiName, apiService.getApiName()))
			.setApiRequest(apiService.getApiRequest(request, true));
		ApiAuth apiAuth = apiService.getApiProcessor(apiType).createApiAuth(apiParameter, apiAccess);
		apiAccessStore.put(apiAuth.getApiKey(), apiAuth.getApiAccess());
		return apiAuth;
	}

	/**
	 * A consumer token for the signed caller named by the from header.
	 */
	@Public
	@GetMapping("/token")
	public String token(HttpServletRequest request) {
		ApiRequest apiRequest = apiService.getApiRequest(request, true);
		ApiSource apiSource = apiService.getApiSource(apiRequest.getApiHeaderValue().getFrom());
		ErrorMessage.throwIf(apiSource == null, () -> ErrorMessage.Api.SOURCE_NOT_FOUND);
		return apiTokenService.createConsumerApiToken(apiSource, apiRequest);
	}

	/**
	 * For consumers: the access of the authorization they forward.
	 */
	@PostMapping("/access")
	public ApiAccess access(HttpServletRequest request) {
		ApiParameter apiParameter = apiService.getApiParameter(apiService.getApiRequest(request, true));
		return apiParameter != null ? apiAccessStore.get(apiParameter.getApiKey()) : null;
	}

	@GetMapping("/hello")
	public Map<String, Object> hello() {
		ApiAccess apiAccess = ApiAccess.fromContext();
		return Map.of("role", String.valueOf(apiAccess.getApiRole()), "consumer", String.valueOf(apiAccess.getConsumerId()));
	}

	@GetMapping("/other")
	public String other() {
		return "other";
	}

}
