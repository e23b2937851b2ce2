/*
 * Reuses the servlet example's static builders for the Redis template, the system-parameter
 * handler and the REST client, and feeds them into a WebFluxApiServiceImpl. That service also
 * takes the token service, the access store and the processors of ApiExampleConfig. The login
 * endpoint creates an authorization and stores its access under the API key. ApiInterceptor later
 * resolves a call's access through the service, which was given the same store. An allowed call's
 * access is then read back from the request context by hello.
 */
package net.alsazo.springboot.example.flux.api;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.advice.WebFluxAdvice;
import net.alsazo.springboot.annotation.Public;
import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAuth;
import net.alsazo.springboot.api.ApiHandlerImpl;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiTokenServiceImpl;
import net.alsazo.springboot.api.WebFluxApiService;
import net.alsazo.springboot.api.WebFluxApiServiceImpl;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.example.api.ApiExampleConfig;
import net.alsazo.springboot.example.integ.IntegExampleConfig;
import net.alsazo.springboot.example.redis.RedisExampleConfig;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.WebFluxHelper;
import net.alsazo.springboot.interceptor.WebFluxHandlerInterceptor;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.rest.ApacheHttpClient4xRestHandler;
import net.alsazo.springboot.sysparam.SysParamHandlerImpl;
import net.alsazo.springboot.sysparam.entity.SysParam;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * The API gateway of the reactive example: that of the servlet example (ApiExampleConfig.Shared,
 * its tables and rows, the Redis template, system parameters and REST client of RedisExampleConfig
 * and IntegExampleConfig) with the reactive call checks of WebFluxApiServiceImpl. ApiInterceptor,
 * given to the request filter in web/FluxWebConfig, checks each call of /api-example/**.
 */
@Configuration
@PropertySource("classpath:redis.properties")
@AutoConfigurationPackage(basePackageClasses = SysParam.class)
@Import(ApiExampleConfig.Shared.class)
public class FluxApiConfig {

	@Bean
	public RedisTemplate<String, byte[]> redisTemplate(Environment environment) throws Exception {
		// Delegates to the servlet example's static builder, so both examples configure the
		// template identically.
		return RedisExampleConfig.redisTemplate(environment);
	}

	@Bean
	public SysParamHandlerImpl sysParamHandler(RedisTemplate<String, byte[]> redisTemplate, EntityTrxManager entityTrxManager) {
		return RedisExampleConfig.sysParamHandler(redisTemplate, entityTrxManager);
	}

	@Bean
	public ApacheHttpClient4xRestHandler restHandler(TaskHandler taskHandler) {
		return IntegExampleConfig.restHandler(taskHandler);
	}

	@Bean
	public WebFluxApiServiceImpl apiService(ApiHandlerImpl apiHandler, ApiTokenServiceImpl apiTokenService, ApiExampleConfig.ApiAccessStore apiAccessStore,
			ApacheHttpClient4xRestHandler restHandler, RedisTemplate<String, byte[]> redisTemplate) {
		// ApiExampleConfig.PROCESSORS is what getApiProcessor in login chooses from by apiType.
		// Service state kept in Redis is stored under the "apiservice" prefix.
		return new WebFluxApiServiceImpl()
			.setApiName(ApiExampleConfig.API_NAME)
			.setApiHandler(apiHandler)
			.setApiTokenService(apiTokenService)
			.setApiAccessInternalService(apiAccessStore)
			.setRestHandler(restHandler)
			.setRedisParam(new RedisParam<String, byte[]>().setPrefix("apiservice").setRedisTemplate(redisTemplate))
			.setApiProcessors(ApiExampleConfig.PROCESSORS);
	}

	@Bean
	public ApiExampleConfig.ApiExampleData apiExampleData(EntityTrxManager entityTrxManager, Environment environment) {
		return new ApiExampleConfig.ApiExampleData(entityTrxManager, environment, FluxApiController.class);
	}

	/**
	 * Every call of /api-example/** except the @Public ones must carry an access that is allowed
	 * for the method; a refused call is answered with the error as Result. An allowed call finds
	 * its ApiRequest and ApiAccess in the request context.
	 */
	public static class ApiInterceptor implements WebFluxHandlerInterceptor {

		private final WebFluxApiService apiService;

		public ApiInterceptor(WebFluxApiService apiService) {
			this.apiService = apiService;
		}

		@Override
		public StringSet allowPaths() {
			// Only paths under /api-example are checked; the admin and flux routes never reach
			// preHandle.
			return new StringSet(List.of("/api-example/**"));
		}

		@Override
		public Mono<Void> preHandle(ServerWebExchange exchange, Object handler) {
			// A null return lets the request proceed. Handlers that are not controller methods,
			// and methods FrameworkHelper.isApiSkip flags, bypass every check below.
			if (!(handler instanceof HandlerMethod hm) || FrameworkHelper.isApiSkip(hm)) {
				return null;
			}
			try {
				Public anPublic = FrameworkHelper.getAnnotation(Public.class, hm);
				// @Public(false) counts the same as no annotation, so that method is checked.
				boolean isPublic = anPublic != null && anPublic.value();
				ApiRequest apiRequest = apiService.getApiRequest(exchange.getRequest(), isPublic);
				// Three cases. Public with always: no access lookup at all. Public without always:
				// a lookup is made, but its result is never checked. Not public: a lookup is made
				// and then checked on the next lines.
				ApiAccess reqAccess = isPublic && anPublic.always() ? null : apiService.getApiAccess(apiRequest);
				// An empty ApiAccess stands in when none was found, so the check and the request
				// context never see null.
				ApiAccess apiAccess = reqAccess != null ? reqAccess : new ApiAccess();
				if (!isPublic && !apiService.isApiAccessAllowed(apiAccess, hm)) {
					// The refusal names the consumer id for consumer access and the role
					// otherwise.
					String target = Boolean.TRUE.equals(apiAccess.getIsConsumer()) ? "ApiName: " + apiAccess.getConsumerId() : "ApiRole: " + apiAccess.getApiRole();
					return refuse(exchange, Result.error("REQ-00", "Request not allowed " + target));
				}
				// These attributes are stored only for calls that are let through. hello depends
				// on them through ApiAccess.fromContext.
				RequestContext.currentContext().setAttribute(ApiRequest.class, apiRequest).setAttribute(ApiAccess.class, apiAccess);
				return null;
			} catch (RuntimeException e) {
				// Any RuntimeException from the lookups or the check becomes a Result error
				// response, instead of propagating out of the filter.
				return refuse(exchange, ResultRuntimeException.of(e).getResult());
			}
		}

		private static Mono<Void> refuse(ServerWebExchange exchange, Result result) {
			return WebFluxHelper.createResponse(result, exchange, null, true);
		}

	}

	/**
	 * Error handling of this advice applies only to FluxApiController.
	 */
	@RestControllerAdvice(assignableTypes = FluxApiController.class)
	public static class FluxApiAdvice extends WebFluxAdvice {
	}

	/**
	 * A public login that issues an authorization of any api type for role USER, and two checked
	 * methods: hello is granted to role USER, other to nobody.
	 */
	@RestController
	@RequestMapping("/api-example")
	public static class FluxApiController {

		private final WebFluxApiServiceImpl apiService;
		private final ApiExampleConfig.ApiAccessStore apiAccessStore;

		public FluxApiController(WebFluxApiServiceImpl apiService, ApiExampleConfig.ApiAccessStore apiAccessStore) {
			this.apiService = apiService;
			this.apiAccessStore = apiAccessStore;
		}

		@Public
		@PostMapping("/login")
		public ApiAuth login(ServerHttpRequest request, @RequestParam String apiType) {
			ApiParameter apiParameter = new ApiParameter()
				.setApiType(apiType)
				.setApiName(apiService.getApiName())
				.setApiRequest(apiService.getApiRequest(request, true));
			ApiAuth apiAuth = apiService.getApiProcessor(apiType).createApiAuth(apiParameter, new ApiAccess().setApiRole(ApiExampleConfig.ROLE));
			// Storing the access under the new API key is what lets later calls carrying that key
			// resolve to role USER. Without it every checked call would be refused.
			apiAccessStore.put(apiAuth.getApiKey(), apiAuth.getApiAccess());
			return apiAuth;
		}

		@GetMapping("/hello")
		public Map<String, Object> hello() {
			// String.valueOf turns a null role into "null"; Map.of would otherwise throw
			// NullPointerException on a null value.
			return Map.of("role", String.valueOf(ApiAccess.fromContext().getApiRole()));
		}

		@GetMapping("/other")
		public String other() {
			return "other";
		}

	}

}
